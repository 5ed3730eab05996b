/*
 * Mutable holder for one page highlight: rectangle, mode, color, flags, spec and page. Index
 * starts at -1.
 */
package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

public class PageHighlight {
    public RectF rect = new RectF(0, 0, 0, 0);
    public int mode = 1;
    public int color = Color.GREEN;
    public boolean selected = false;
    public PageSpec spec = new PageSpec();
    public boolean added = false;
    public int index = -1;
    public int page;
}
