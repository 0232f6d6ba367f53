/*
 * Gives file helpers that create missing parent folders before writing and walk folders
 * recursively to delete or size them. copy throws IOException on failure. writeString returns
 * false after logging. Deleting and sizing report no failure.
 */
package com.torrorio.lib.core.util;

import com.torrorio.common.core.utils.IoUtils;
import com.torrorio.httpcanary.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {
    private FileUtils() {
    }

    /** Copies src to dst, making dst's parent folders. */
    public static void copy(File src, File dst) throws IOException {
        // Parent folders are made before the output stream opens, since FileOutputStream cannot
        // create them.
        makeParent(dst);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            IoUtils.copy(in, out);
        }
    }

    /** Writes the text as UTF-8; false when it could not be written. */
    public static boolean writeString(String path, String text) {
        File file = new File(path);
        // makeParent returns its argument, so the file is checked and opened in one expression; an
        // existing file is truncated.
        try (OutputStream out = new FileOutputStream(makeParent(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtils.log(e);
            return false;
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteFile(String path) {
        delete(new File(path));
    }

    /** The bytes of the file, or of all the files in the folder. */
    public static long getSize(File file) {
        // listFiles gives null for a plain file and for a folder that cannot be listed, and in
        // both cases the size is file.length(). A folder holding files of 10 and 20 bytes and a
        // subfolder with one 5-byte file sums to 35.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * Children are deleted before the folder itself, because File.delete removes only empty
     * folders.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static File makeParent(File file) throws IOException {
        File parent = file.getParentFile();
        // Throws only when the parent is missing and mkdirs fails. A path with no parent, such as
        // a bare file name, skips the check.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        return file;
    }
}
