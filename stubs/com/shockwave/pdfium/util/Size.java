package com.shockwave.pdfium.util;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.util.Size (see PdfiumCore): an int width
 * and height. The app's PageLayout reads the width and height as the fields a and b.
 */
public class Size {

    public final int a;

    public final int b;

    public Size(int width, int height) {
        this.a = width;
        this.b = height;
    }

    public int getWidth() {
        return a;
    }

    public int getHeight() {
        return b;
    }
}
