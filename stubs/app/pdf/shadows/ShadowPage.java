package app.pdf.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * Stand-in (a Robolectric shadow, registered with ShadowPdfRenderer) for Android's
 * android.graphics.pdf.PdfRenderer.Page: size in points and rendering of a page of the
 * renderer's PDFBox document into a Bitmap. As on Android, render draws over what the bitmap
 * holds (no white fill), into destClip (or the whole bitmap), with the page stretched to that
 * area unless a page-to-bitmap transform is given.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPage {

    private ShadowPdfRenderer renderer;

    private int index;

    private int width;

    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;
        float[] size = PdfBoxPages.pageSize(renderer.document, index);
        width = (int) size[0];
        height = (int) size[1];
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        // Android throws IllegalArgumentException when destClip reaches outside the bitmap or the
        // transform is not affine; this stub only cuts the clip to the bitmap (in
        // PdfBoxPages.draw) and drops the matrix's perspective values.
        Rect clip = destClip != null ? destClip
                : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        AffineTransform pageToBitmap;
        if (transform == null) {
            pageToBitmap = AffineTransform.getTranslateInstance(clip.left, clip.top);
            pageToBitmap.scale((float) clip.width() / width, (float) clip.height() / height);
        } else {
            float[] v = new float[9];
            transform.getValues(v);
            pageToBitmap = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y],
                    v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        }
        try {
            PdfBoxPages.draw(renderer.document, index, destination, clip, pageToBitmap, true, false);
        } catch (IOException e) {
            throw new IllegalStateException("cannot render page " + index, e);
        }
    }

    @Implementation
    protected void close() {
        if (renderer == null) {
            throw new IllegalStateException("Already closed");
        }
        renderer = null;
    }

    /**
     * Empty, unlike Android's Page.finalize, which warns through CloseGuard about a page left open
     * and then closes it.
     */
    @Implementation
    protected void finalize() {
    }

    private void throwIfClosed() {
        if (renderer == null) {
            throw new IllegalStateException("Already closed");
        }
        renderer.throwIfClosed();
    }
}
