package com.joanzapata.pdfview.d;

public class e {

    /**
     * Clamps value into [min, max]. With min above max the min check wins, e.g. a(5, 10, 0)
     * returns 10.
     */
    public static int a(int value, int min, int max) {
        if(value <= min) return min;
        if(value >= max) return max;
        return value;
    }

}
