/*
 * Cache entry for one rendered tile or thumbnail. PdfRenderHandler builds it, and cache entries
 * are matched by page and bounds.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered part of a page. bounds are relative to the page (0 to 1 on both axes); thumbnail marks
 * a thumbnail of the whole page.
 */
public class PagePart extends BitmapCache.BitmapEntry {
    public final int page;
    public final RectF bounds;
    public final boolean thumbnail;

    public PagePart(int page, Bitmap bitmap, RectF bounds, boolean thumbnail, int usage) {
        this.page = page;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.thumbnail = thumbnail;
        this.usage = usage;
    }

    /**
     * Parts are equal when they show the same bounds of the same page.
     */
    @Override
    public boolean equals(Object obj) {
        // null and objects of other types are never equal.
        if (!(obj instanceof PagePart)) {
            return false;
        }
        PagePart other = (PagePart) obj;
        // The thumbnail flag, bitmap and usage are ignored. RectF.equals compares the four edges
        // exactly as floats, so a thumbnail and a full-page tile of the same page compare equal.
        return other.page == page && other.bounds.equals(bounds);
    }
}
