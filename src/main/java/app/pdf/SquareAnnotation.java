/*
 * A rectangle annotation with stroke and colour defaults, a zero-based page, and empty view and
 * PDF rectangles that AnnotationLoader replaces.
 */
package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

public class SquareAnnotation {
    public float strokeWidth = 2f;
    public int color = Color.RED;
    public int pageIndex = 0;
    public RectF bounds = null;
    public com.itextpdf.text.Rectangle pdfRect;

    public SquareAnnotation() {
        bounds = new RectF(0, 0, 0, 0);
        pdfRect = new com.itextpdf.text.Rectangle(0, 0, 0, 0);
    }
}
