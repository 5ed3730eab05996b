package app.pdf;

import com.garsano.pdfview.PDFView;

import app.pdf.config.PageListener;
import app.pdf.config.PdfViewConfig;
import app.pdf.BitmapEntry;

import java.util.Iterator;

/**
 * Hands a rendered tile to the view. It marks the first display, stores or drops the bitmap, and
 * redraws.
 */
public final class PostTileRunnable implements Runnable
{
    public final PdfRenderHandler owner;
    public final BitmapEntry tile;
    public PostTileRunnable(PdfRenderHandler owner, BitmapEntry model)
    {
        this.owner = owner;
        this.tile = model;
    }

    @Override
    public final void run()
    {
        PdfRenderHandler pdfRenderHandler = owner;
        BitmapEntry model = tile;
        PDFView pdfView = pdfRenderHandler.pdfView;
        // Only the first tile after loading moves the state to SHOWN, so the page listener fires
        // once per load.
        if (pdfView.state == PDFView.State.LOADED) {
            pdfView.state = PDFView.State.SHOWN;
            PdfViewConfig config = pdfView.config;
            int pageNumber = pdfView.pdfFile.pageCount;
            PageListener listener = config.pageListener;
            if (listener != null) {
                listener.onPageShown(pageNumber);
            }
        }
        boolean found = false;
        // Uncached tiles go to the primary queue under the pool lock, after a trim.
        if (!model.cached) {
            TileCache tileCache = pdfView.tileCache;
            synchronized (tileCache.lock) {
                tileCache.trimPool();
                tileCache.primaryQueue.offer(model);
            }
        } else {
            TileCache tileCache = pdfView.tileCache;
            synchronized (tileCache.entries) {
                // Trims to fewer than 8 before any add, recycling the oldest first, so the list
                // never holds more than 8.
                while (tileCache.entries.size() >= 8) {
                    tileCache.entries.remove(0).bitmap.recycle();
                }
                Iterator iterator = tileCache.entries.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        if (!((BitmapEntry) iterator.next()).equals(model)) {
                            continue;
                        }

                        found = true;
                    }
                    break;
                }
                // On a duplicate the stored entry is kept and the new bitmap is recycled, so an
                // equal tile is held only once.
                if (found) {
                    model.bitmap.recycle();
                } else {
                    tileCache.entries.add(model);
                }
            }
        }
        // The view redraws whether the tile was stored or dropped.
        pdfView.invalidate();
    }
}
