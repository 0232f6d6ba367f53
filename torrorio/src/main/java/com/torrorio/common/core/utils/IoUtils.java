/*
 * Stream helpers: copy drains in into out and flushes, but closes neither stream; closeQuietly
 * ignores null and swallows IOException.
 */
package com.torrorio.common.core.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    private IoUtils() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the bytes actually read are written; for example, a 20000-byte stream read in
            // full chunks goes out as 8192, 8192 and 3616 bytes.
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
