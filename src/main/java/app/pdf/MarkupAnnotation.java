package app.pdf;

import android.graphics.Color;

/**
 * Defaults to yellow, fully opaque and visible. The constructor sets only position, size and page,
 * then copies the four values into left, top, bottom and right, the order callers pass them in.
 */
public class MarkupAnnotation {

    public float left;
    public float top;
    public float right;
    public float bottom;
    public float x;
    public float y;
    public float width;
    public float height;
    public float leftPercent;
    public float topPercent;
    public float rightPercent;
    public float bottomPercent;
    public int color = Color.YELLOW;
    public int page;
    public boolean hidden = false;
    public float strokeWidth = 1f;

    public MarkupAnnotation(float x, float y, float width, float height, int pageIndex, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.left = x;
        this.top = y;
        this.bottom = width;
        this.right = height;
        this.page = pageIndex;
    }
}
