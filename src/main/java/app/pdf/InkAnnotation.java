package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor makes sure paths, bounds and pdfRect are never null. AnnotationLoader replaces
 * bounds and pdfRect.
 */
public class InkAnnotation {
    public float strokeWidth = 1f;
    public int color = Color.RED;
    public int pageIndex = 0;
    public List<InkPoint> paths = null;
    public boolean closed = false;
    public boolean selected = false;
    public RectF bounds;
    public com.itextpdf.text.Rectangle pdfRect;

    public InkAnnotation() {
        paths = new ArrayList<>();
        bounds = new RectF(0, 0, 0, 0);
        pdfRect = new com.itextpdf.text.Rectangle(0, 0, 0, 0);
    }
}
