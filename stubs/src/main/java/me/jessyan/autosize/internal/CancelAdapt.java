/*
 * Replacement for the AutoSize screen-adaptation library (not served): a screen that implements
 * this keeps the system density, even if it also implements CustomAdapt.
 */
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
