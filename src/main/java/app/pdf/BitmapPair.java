/*
 * Holds two bitmaps together as public, mutable fields; nothing sets or checks them here.
 */
package app.pdf;

import android.graphics.Bitmap;

public class BitmapPair {
    public Bitmap first;
    public Bitmap second;
}
