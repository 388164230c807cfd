/*
 * Replacement for the PDF viewer library (not served): the page-change listener. PDFView calls
 * onPageChanged(page, pageCount) with the 1-based page it shows, on load and after each page
 * change.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
