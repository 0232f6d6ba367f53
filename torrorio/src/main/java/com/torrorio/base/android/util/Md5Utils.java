/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KB chunks and rendering the
 * 16-byte result as 32 hex digits.
 */
package com.torrorio.base.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
    private Md5Utils() {
    }

    /** The file's MD5 as 32 lower-case hex digits. */
    public static String compute(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this wrap only keeps
            // IOException as the single checked exception.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest.digest()) {
            // The mask maps a negative byte into 0 to 255, so -1 prints as ff rather than
            // sign-extended, and %02x pads 10 to 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
