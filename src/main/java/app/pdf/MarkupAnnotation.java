package app.pdf;

import android.graphics.Color;

/**
 * Defaults to yellow, stroke width 1 and visible. The constructor sets the box and the page; the
 * percentages stay 0 until set.
 */
public class MarkupAnnotation {

    public float left;
    public float top;
    public float right;
    public float bottom;
    public float leftPercent;
    public float topPercent;
    public float rightPercent;
    public float bottomPercent;
    public int color = Color.YELLOW;
    public int pageIndex;
    public boolean hidden = false;
    public float strokeWidth = 1f;

    public MarkupAnnotation(float left, float top, float bottom, float right, int pageIndex, String text) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.right = right;
        this.pageIndex = pageIndex;
    }
}
