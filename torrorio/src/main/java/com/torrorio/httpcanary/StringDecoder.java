/*
 * Returns every text passed to decode unchanged.
 */
package com.torrorio.httpcanary;

/** The hidden strings stay hidden: each is returned as it is. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
