/*
 * Stateless static helpers for page images: scaling by width, and merging a mask into an image's
 * alpha channel.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The app's bitmap helpers: scaling a page render to a width, and joining an image with its soft
 * mask.
 */
public final class BitmapHelper {
    /**
     * Scales to the given width and keeps the aspect ratio.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width, boolean filter) {
        // The float cast avoids integer division, and the result is clamped to at least 1. For
        // example, a 200x300 bitmap scaled to width 100 gives round(300*100/200) = 150, and a very
        // flat image still gets a 1-pixel height.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * The image with the mask's grey level as its alpha; the mask is scaled to the image's size.
     */
    public static Bitmap applyMask(Bitmap image, Bitmap mask) {
        int w = image.getWidth();
        int h = image.getHeight();
        // The mask is used as it is only when its size already matches; otherwise a filtered copy
        // is made at w by h.
        Bitmap scaledMask = mask.getWidth() == w && mask.getHeight() == h ? mask : Bitmap.createScaledBitmap(mask, w, h, true);
        int[] pixels = new int[w * h];
        int[] alpha = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        scaledMask.getPixels(alpha, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the image's RGB and uses the mask's red channel as alpha, so a grey mask pixel
            // of 128 gives alpha 128; the mask's own alpha is ignored.
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (Color.red(alpha[i]) << 24);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
