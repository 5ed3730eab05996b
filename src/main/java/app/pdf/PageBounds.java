package app.pdf;

import android.graphics.RectF;

import c.e.b.g0;

/**
 * A rectangle and margins, both zero on every side until set.
 */
public class PageBounds {
    public RectF bounds = new RectF(0f, 0f, 0f, 0f);
    public g0 margins = new g0(0f, 0f, 0f, 0f);
}
