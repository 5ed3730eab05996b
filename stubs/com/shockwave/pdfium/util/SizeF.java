/*
 * Unlike pdfium-android's SizeF, this one has no equals or hashCode, so two SizeFs compare by
 * identity.
 */
package com.shockwave.pdfium.util;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.util.SizeF (see PdfiumCore): a float width
 * and height.
 */
public class SizeF {

    private final float width;

    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
