/*
 * Delivers a rendered tile to a PDFView. The first delivery moves the view from LOADED to SHOWN
 * and reports the page count to any page listener. The tile then goes to the primary queue or, for
 * thumbnails, to a list of at most 8 entries, and the view is invalidated to redraw.
 */
package app.pdf;

import com.garsano.pdfview.PDFView;

import app.pdf.config.PageListener;
import app.pdf.PagePart;

import java.util.Iterator;

public final class PostTileRunnable implements Runnable
{
    public final PdfRenderHandler owner;
    public final PagePart tile;
    public PostTileRunnable(PdfRenderHandler owner, PagePart tile)
    {
        this.owner = owner;
        this.tile = tile;
    }

    @Override
    public final void run()
    {
        PDFView pdfView = owner.pdfView;
        if (pdfView.state == PDFView.State.LOADED) {
            pdfView.state = PDFView.State.SHOWN;
            int pageCount = pdfView.pdfFile.pageCount;
            PageListener listener = pdfView.config.pageListener;
            if (listener != null) {
                listener.onPageShown(pageCount);
            }
        }
        boolean found = false;
        if (!tile.thumbnail) {
            TileCache tileCache = pdfView.tileCache;
            synchronized (tileCache.lock) {
                tileCache.trimPool();
                tileCache.primaryQueue.offer(tile);
            }
        } else {
            TileCache tileCache = pdfView.tileCache;
            synchronized (tileCache.entries) {
                // Evicts from index 0, recycling each bitmap, until 7 entries remain, so adding
                // one more keeps the list at 8 or fewer.
                while (tileCache.entries.size() >= 8) {
                    tileCache.entries.remove(0).bitmap.recycle();
                }
                Iterator iterator = tileCache.entries.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        if (!((PagePart) iterator.next()).equals(tile)) {
                            continue;
                        }

                        found = true;
                    }
                    break;
                }
                if (found) {
                    // An equal tile is already cached, so the new duplicate's bitmap is recycled
                    // and the cached one is kept.
                    tile.bitmap.recycle();
                } else {
                    tileCache.entries.add(tile);
                }
            }
        }
        pdfView.invalidate();
    }
}
