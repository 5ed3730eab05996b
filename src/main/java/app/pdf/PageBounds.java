package app.pdf;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

/**
 * A rectangle and margins, both zero on every side until set.
 */
public class PageBounds {
    public RectF bounds = new RectF(0f, 0f, 0f, 0f);
    public Rectangle margins = new Rectangle(0f, 0f, 0f, 0f);
}
