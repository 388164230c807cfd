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

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Digits only, and at least one.
     */
    public static boolean isDigits(String str) {
        return !isEmpty(str) && str.matches("[0-9]+");
    }

    /**
     * The last part of a path or URL, e.g. "http://host/fw/AmbaSysFW.bin" gives "AmbaSysFW.bin".
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * A play time in seconds as "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(double seconds) {
        return formatSeconds((int) seconds);
    }

    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * A time in milliseconds in the given pattern.
     */
    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * A device file time in seconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(long seconds) {
        return formatTime(seconds * 1000, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024f * 1024 * 1024));
    }

    /**
     * A transfer speed given in bytes a second.
     */
    public static String formatSpeed(float bytesPerSecond) {
        return formatSize((long) bytesPerSecond) + "/s";
    }
}
