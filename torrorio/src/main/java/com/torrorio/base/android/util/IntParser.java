/*
 * Reads an int from text, falling back to a caller-given default instead of throwing.
 */
package com.torrorio.base.android.util;

public final class IntParser {
    private IntParser() {
    }

    /** The number in text, or defValue when text is null or no number. */
    public static int parse(String text, int defValue) {
        if (text == null) {
            return defValue;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " gives 42, while "4.2", "" or a
            // value beyond the int range gives defValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
