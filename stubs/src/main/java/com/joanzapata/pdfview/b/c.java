/*
 * Replacement for the PDF viewer library (not served): the page-change listener. PDFView calls
 * a(page, pageCount) with the 1-based page it shows, on load and after each page change.
 */
package com.joanzapata.pdfview.b;

public interface c {

    void a(int page, int pageCount);
}
