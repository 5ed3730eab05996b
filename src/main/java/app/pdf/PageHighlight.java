package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * Defaults are empty bounds, mode 1, green and unselected. index starts at -1, outside any list
 * position.
 */
public class PageHighlight {
    public RectF bounds = new RectF(0, 0, 0, 0);
    public int mode = 1;
    public int color = Color.GREEN;
    public boolean sel = false;
    public PageSpec match = new PageSpec();
    public boolean isAnim = false;
    public int index = -1;
}
