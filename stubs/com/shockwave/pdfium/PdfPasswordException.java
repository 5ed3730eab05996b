package com.shockwave.pdfium;

import java.io.IOException;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfPasswordException (see PdfiumCore):
 * thrown by PdfiumCore.newDocument when the password is wrong or missing.
 */
public class PdfPasswordException extends IOException {

    public PdfPasswordException() {
        super();
    }

    public PdfPasswordException(String detailMessage) {
        super(detailMessage);
    }
}
