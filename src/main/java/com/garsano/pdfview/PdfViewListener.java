/*
 * Implements PdfViewer.Listener around the PdfViewActivity it is constructed with, which it keeps
 * in a final field.
 */
package com.garsano.pdfview;

import app.pdf.core.PdfViewer;

public class PdfViewListener implements PdfViewer.Listener {
    private final PdfViewActivity activity;

    public PdfViewListener(PdfViewActivity activity) {
        this.activity=activity;
    }
}
