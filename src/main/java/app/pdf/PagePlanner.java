/*
 * Walks the pages between the view's leading and trailing edges and queues render work on the
 * view's renderingHandler. usage is reset to 1 on every loadPages call and increased for each
 * tile, so tiles earlier in the walk get lower numbers. The same numbers reach the cache through
 * upPartIfContained. Thumbnails are always queued with usage 0.
 */
package app.pdf;

import android.graphics.RectF;

import com.garsano.pdfview.PDFView;
import com.shockwave.pdfium.util.SizeF;

/**
 * Decides which parts of which pages to render for the view's offset and zoom: a thumbnail of
 * each visible page, and the tiles of at most PART_SIZE pixels that lie in the view. Parts that
 * are cached are kept rather than rendered again.
 */
public class PagePlanner {
    public static final float PART_SIZE = 256;
    public static final float THUMBNAIL_RATIO = 0.3f;

    private final PDFView pdfView;
    private int usage;

    public PagePlanner(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    public void loadPages() {
        PageLayout layout = pdfView.pdfFile;
        float zoom = pdfView.zoom;
        // Offsets are negative as the content scrolls, so negating gives the distance scrolled
        // along the swipe axis. For example, a Y offset of -1200 with an 800-pixel-tall view spans
        // 1200 to 2000.
        float viewStart = -(pdfView.swipeVertical ? pdfView.getCurrentYOffset() : pdfView.getCurrentXOffset());
        float viewEnd = viewStart + (pdfView.swipeVertical ? pdfView.getHeight() : pdfView.getWidth());
        // Both edges are looked up in the layout, so every page that crosses the view, even
        // partly, is visited.
        int first = layout.getPageAt(viewStart, zoom);
        int last = layout.getPageAt(viewEnd, zoom);
        usage = 1;
        for (int page = first; page <= last; page++) {
            loadThumbnail(layout, page);
            loadVisibleParts(layout, page, zoom);
        }
    }

    /**
     * The thumbnail uses the page's unscaled size times THUMBNAIL_RATIO whatever the zoom, so a
     * 600x800 page gives a 180x240 render.
     */
    private void loadThumbnail(PageLayout layout, int page) {
        SizeF size = layout.getPageSize(page);
        RectF bounds = new RectF(0, 0, 1, 1);
        // A cached thumbnail is only checked for presence; its usage is not refreshed.
        if (!pdfView.tileCache.containsThumbnail(page, bounds)) {
            pdfView.renderingHandler.addRenderingTask(page, size.getWidth() * THUMBNAIL_RATIO, size.getHeight() * THUMBNAIL_RATIO,
                    bounds, true, 0);
        }
    }

    /**
     * The page is cut into a grid of equal tiles at the current zoom; the tiles that meet the view
     * are queued, nearest the view's start first.
     */
    private void loadVisibleParts(PageLayout layout, int page, float zoom) {
        SizeF size = layout.getScaledSize(page, zoom);
        float along = layout.getPageOffset(page, zoom);
        float across = layout.getSecondaryOffset(page, zoom);
        float pageLeft = pdfView.swipeVertical ? across : along;
        float pageTop = pdfView.swipeVertical ? along : across;
        // The view's position inside the page, in scaled pixels. It is negative when the page
        // begins after the view's origin.
        float left = -pdfView.getCurrentXOffset() - pageLeft;
        float top = -pdfView.getCurrentYOffset() - pageTop;
        // The counts round up, and the tiles then shrink to split the page evenly. For example, a
        // page 600 pixels wide gives ceil(600/256) = 3 columns of 200.
        int cols = (int) Math.ceil(size.getWidth() / PART_SIZE);
        int rows = (int) Math.ceil(size.getHeight() / PART_SIZE);
        float tileWidth = size.getWidth() / cols;
        float tileHeight = size.getHeight() / rows;
        // Clamped to the grid, so a view that reaches past the page only queues tiles that exist.
        // With tiles 200 wide, left -100 gives column 0; left 350 with a view width of 1080 gives
        // min(2, 7) = 2.
        int firstCol = Math.max(0, (int) (left / tileWidth));
        int lastCol = Math.min(cols - 1, (int) ((left + pdfView.getWidth()) / tileWidth));
        int firstRow = Math.max(0, (int) (top / tileHeight));
        int lastRow = Math.min(rows - 1, (int) ((top + pdfView.getHeight()) / tileHeight));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Bounds are the tile's fraction of the page; for example, column 1 of 3 spans 1/3
                // to 2/3.
                RectF bounds = new RectF((float) col / cols, (float) row / rows, (float) (col + 1) / cols, (float) (row + 1) / rows);
                if (!pdfView.tileCache.upPartIfContained(page, bounds, usage)) {
                    pdfView.renderingHandler.addRenderingTask(page, tileWidth, tileHeight, bounds, false, usage);
                }
                // usage grows for every visited tile, whether it was cached or queued.
                usage++;
            }
        }
    }
}
