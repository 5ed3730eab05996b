/*
 * A Handler bound to a renderer looper. addRenderingTask wraps its arguments in a RenderTask
 * message, handleMessage renders the task through pdfium, and either the part or an error is
 * posted back to pdfView. PagePlanner is the caller that queues tiles and thumbnails.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.pdf.exception.PageRenderException;

import com.garsano.pdfview.PDFView;

/**
 * Renders page parts and thumbnails on the renderer thread and posts each to the view. Nothing is
 * rendered while running is false.
 */
public class PdfRenderHandler extends Handler {
    public static final int MSG_RENDER = 1;

    public final PDFView pdfView;
    /**
     * Checked both before and after each render. A task still queued when this turns false is
     * dropped, and a bitmap finished after it turns false is recycled instead of posted.
     */
    public boolean running;

    public PdfRenderHandler(Looper looper, PDFView pdfView) {
        super(looper);
        this.pdfView = pdfView;
    }

    /**
     * Queues a render of the page's bounds (relative to the page) into a bitmap of width by
     * height pixels.
     */
    public void addRenderingTask(int page, float width, float height, RectF bounds, boolean thumbnail, int usage) {
        // Every call becomes its own message; repeated requests for the same part are not merged
        // here.
        sendMessage(obtainMessage(MSG_RENDER, new RenderTask(page, width, height, bounds, thumbnail, usage)));
    }

    @Override
    public void handleMessage(Message message) {
        RenderTask task = (RenderTask) message.obj;
        if (!running) {
            return;
        }
        try {
            PagePart part = render(task);
            // null means there is no document page or the size rounded to zero, so nothing is
            // posted.
            if (part == null) {
                return;
            }
            if (running) {
                pdfView.post(new PostTileRunnable(this, part));
            } else {
                part.bitmap.recycle();
            }
        } catch (Exception e) {
            // Any render failure is wrapped with the layout page index and reported on the view's
            // thread, and that message is then finished.
            pdfView.post(new PageErrorReporter(this, new PageRenderException(task.page, e)));
        }
    }

    /**
     * Renders the whole page scaled so that the bounds fill the bitmap, shifted so that the
     * bounds' corner is at the bitmap's origin.
     */
    private PagePart render(RenderTask task) {
        PageLayout layout = pdfView.pdfFile;
        int documentPage = layout.toDocumentPage(task.page);
        int w = Math.round(task.width);
        int h = Math.round(task.height);
        // A negative document page, or a width or height that rounds to 0 or less, skips the
        // render.
        if (documentPage < 0 || w <= 0 || h <= 0) {
            return null;
        }
        // The full page size at this scale is the tile size divided by its fraction. For example,
        // a 200x200 tile with bounds from 1/3 to 2/3 across gives a 600-pixel page, and x =
        // round(-1/3 * 600) = -200 shifts the second column into the bitmap.
        int pageWidth = Math.round(w / task.bounds.width());
        int pageHeight = Math.round(h / task.bounds.height());
        int x = Math.round(-task.bounds.left * pageWidth);
        int y = Math.round(-task.bounds.top * pageHeight);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // NATIVE_LOCK is static in PageLayout, so opening and rendering never overlap with other
        // code that holds the same lock.
        synchronized (PageLayout.NATIVE_LOCK) {
            layout.pdfiumCore.openPage(layout.document, documentPage);
            layout.pdfiumCore.renderPageBitmap(layout.document, bitmap, documentPage, x, y, pageWidth, pageHeight,
                    pdfView.annotationRendering);
        }
        // The task's layout page, bounds, thumbnail flag and usage go into the part unchanged, so
        // the cache can match the part with what was asked for.
        return new PagePart(task.page, bitmap, task.bounds, task.thumbnail, task.usage);
    }

    private static final class RenderTask {
        final int page;
        final float width;
        final float height;
        final RectF bounds;
        final boolean thumbnail;
        final int usage;

        RenderTask(int page, float width, float height, RectF bounds, boolean thumbnail, int usage) {
            this.page = page;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.thumbnail = thumbnail;
            this.usage = usage;
        }
    }
}
