package com.shockwave.pdfium.util;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.util.SizeF (see PdfiumCore): a float width
 * and height. The app's PageLayout reads the width and height as the fields a and b.
 */
public class SizeF {

    public final float a;

    public final float b;

    public SizeF(float width, float height) {
        this.a = width;
        this.b = height;
    }

    public float getWidth() {
        return a;
    }

    public float getHeight() {
        return b;
    }
}
