package app.pdf;

import android.graphics.Color;

/**
 * Defaults to yellow, fully opaque and visible. The constructor sets only position, size and page,
 * so left, top, right and bottom start at 0.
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
    public int color = Color.YELLOW;
    public int pageIndex;
    public boolean hidden = false;
    public float opacity = 1f;

    public MarkupAnnotation(float x, float y, float width, float height, int pageIndex, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pageIndex = pageIndex;
    }
}
