package com.joanzapata.pdfview.util;

public class NumberUtils {

    /**
     * Clamps value into [min, max]. With min above max the min check wins, e.g. limit(5, 10, 0)
     * returns 10.
     */
    public static int limit(int value, int min, int max) {
        if(value <= min) return min;
        if(value >= max) return max;
        return value;
    }

}
