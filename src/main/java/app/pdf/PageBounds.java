package app.pdf;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

/**
 * A box in page space (bounds) and in PDF units (pdfRect), both zero on every side until set.
 */
public class PageBounds {
    public RectF bounds = new RectF(0f, 0f, 0f, 0f);
    public Rectangle pdfRect = new Rectangle(0f, 0f, 0f, 0f);
}
