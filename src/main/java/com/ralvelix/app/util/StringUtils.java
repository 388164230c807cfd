package com.ralvelix.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Null-safe, case-sensitive comparison: two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The text after the last dot, in lower case, so "A.MP4" gives "mp4"; "" without a dot.
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        int pos = name.lastIndexOf('.');
        return pos < 0 ? "" : name.substring(pos + 1).toLowerCase(Locale.US);
    }

    /**
     * The day of a device file time given in seconds, as "yyyy-MM-dd".
     */
    public static String toDirTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * A time sent by the camera in the given pattern. An unreadable time gives the epoch, so it
     * counts as far off.
     */
    public static Date parseServerTime(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(time);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
