/*
 * Hook for drawing an extra layer on each page; the default draws nothing, so implementers
 * override only this method.
 */
package app.pdf.listener;

import android.graphics.Canvas;

/**
 * Draws over the current page. The canvas is translated to the page's top-left corner, and the
 * sizes are the page's size at the current zoom.
 */
public interface ViewCallback {
    default void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int page) {
    }
}
