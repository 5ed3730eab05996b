package app.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Collects text fragments, their colour, and any image from a content stream.
 */
public class TextExtractor implements c.e.b.u0.r4.q {

    public String text = "";
    public BitmapPair pageImages;
    public float lastY = 0f;
    public c.e.b.e_2 color = c.e.b.e_2.c_4;

    @Override
    public void e() {
    }

    @Override
    public void a() {
    }

    @Override
    public void c(c.e.b.u0.r4.d_2 event) {
        c.e.b.u0.r4.p imageData = null;
        try {
            // Each image replaces pageImages, so only the last one is kept. An IOException leaves
            // the earlier value in place.
            imageData = event.a();
            if (imageData != null) {
                BitmapPair bitmapPair = new BitmapPair();
                byte[] imageBytes = imageData.b;
                Bitmap imageBits = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                bitmapPair.first = imageBits;
                // A soft mask, if present, is decoded into the second bitmap.
                c.e.b.u0.l0 sMask = (c.e.b.u0.l0) imageData.a.c0(c.e.b.u0.f2.f6);
                if (sMask != null) {
                    c.e.b.u0.r4.p sMaskImageData = new c.e.b.u0.r4.p(sMask, c.e.b.u0.c3.y(sMask), null);
                    imageBytes = sMaskImageData.b;
                    imageBits = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    bitmapPair.second = imageBits;
                }
                pageImages = bitmapPair;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void f(c.e.b.u0.r4.r info) {
        c.e.b.u0.r4.s textMatrix = info.c().a;
        // a new line starts whenever the vertical position changes
        if (textMatrix.a[1] != lastY) {
            // A lastY of 0 counts as no previous line, so no newline is added then.
            if (lastY != 0) {
                text += "\n" + info.f();
            } else {
                text += info.f();
            }
        } else {
            text += info.f();
        }

        lastY = textMatrix.a[1];
        // The colour of the last fragment wins.
        color = info.d.m;
    }
}
