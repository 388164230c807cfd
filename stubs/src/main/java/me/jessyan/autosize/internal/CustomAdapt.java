/*
 * Replacement for the AutoSize screen-adaptation library (not served): a screen that implements
 * this gets a density at which the screen's width (isBaseOnWidth) or height is getSizeInDp() dp.
 * AutoSizeConfig applies it.
 */
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    boolean isBaseOnWidth();

    float getSizeInDp();
}
