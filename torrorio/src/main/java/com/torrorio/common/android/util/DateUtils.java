/*
 * Formats a Date as UTC text with a fresh formatter on each call, so no formatter is shared
 * between threads; for example, pattern "HH:mm" on Date(3600000) gives "01:00".
 */
package com.torrorio.common.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }

    /** The date in UTC, in the pattern's form. */
    public static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
