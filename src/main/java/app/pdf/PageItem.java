/*
 * Mutable pair of a page's display title and its thumbnail bitmap.
 */
package app.pdf;

import android.graphics.Bitmap;

public class PageItem {

    public String title;

    public Bitmap thumbnail;

    public PageItem(String title, Bitmap thumb)
    {
        this.title = title;
        this.thumbnail = thumb;
    }
}
