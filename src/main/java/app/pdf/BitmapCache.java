/*
 * Groups the cache's entry type: BitmapEntry pairs a bitmap with a usage count, and PagePart
 * extends it.
 */
package app.pdf;

import android.graphics.Bitmap;

public class BitmapCache {

    /**
     * A rendered bitmap in the cache. Entries with the lowest usage are recycled first.
     */
    public static class BitmapEntry {
        public Bitmap bitmap;
        public int usage;
    }
}
