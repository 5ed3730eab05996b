package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (see PdfiumCore): an open
 * document. It holds the PDFBox document, the descriptor it was read from and the opened pages.
 */
public class PdfDocument {

    PDDocument pdDocument;

    ParcelFileDescriptor parcelFileDescriptor;

    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument() {
    }
}
