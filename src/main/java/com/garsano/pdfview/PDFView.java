/*
 * Displays a PDF document in an Android view that scrolls and zooms along one axis. Configurator
 * collects settings and, once onSizeChanged has given the view a size, recycles the old state and
 * calls load, which opens the document on a one-thread executor and posts a PdfLoadTask back to
 * the UI thread. Offsets and zoom change through moveTo, zoomCenteredTo, jumpTo and the animator,
 * and each change leads to showPage or loadPages, which drop queued render messages and let the
 * planner request new parts. onDraw translates the canvas by the offsets and paints thumbnails,
 * then parts from tileCache, in document coordinates.
 */
package com.garsano.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.pdf.BitmapCache;
import app.pdf.PagePart;
import app.pdf.PageLayout;
import app.pdf.PagePlanner;
import app.pdf.PdfLoadTask;
import app.pdf.PdfLoader;
import app.pdf.PdfRenderHandler;
import app.pdf.RenderListeners;
import app.pdf.ScrollAnimator;
import app.pdf.TileCache;
import app.pdf.TouchManager;
import app.pdf.config.PdfViewConfig;
import app.pdf.listener.ErrorListener;
import app.pdf.listener.LoadCompleteListener;
import app.pdf.listener.PageChangeListener;
import app.pdf.listener.ViewCallback;
import app.pdf.scroll.ScrollHandle;
import app.pdf.util.PageFitMode;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows a PDF document as a strip of pages, vertical or horizontal, that scrolls and zooms. Pages
 * are rendered in parts on a renderer thread and drawn from the cache.
 */
public class PDFView extends RelativeLayout {
    public static final String TAG = "PDFView";

    /**
     * Lifecycle of the view: onDraw paints pages only in SHOWN, and recycle returns the state to
     * DEFAULT.
     */
    public enum State {DEFAULT, LOADED, SHOWN, ERROR}

    public State state = State.DEFAULT;
    public PdfViewConfig config = new PdfViewConfig();
    public PageLayout pdfFile;
    /**
     * Holds the thumbnails and page parts that onDraw paints. recycle empties it, and loadPages
     * starts a new set in it before the planner queues renders.
     */
    public final TileCache tileCache = new TileCache();
    public HandlerThread renderingThread;
    public PdfRenderHandler renderingHandler;
    public ScrollHandle scrollIndicator;
    /**
     * The handle is only moved or given the page number while this is true, so a handle that is
     * set but not yet laid out is left alone.
     */
    public boolean scrollIndicatorReady;
    public final ScrollAnimator animator;
    public final TouchManager touchManager;
    public final PagePlanner planner;
    public final PdfiumCore pdfiumCore;
    public PdfLoader loader;
    /**
     * A Configurator whose load was called before the view had a size. onSizeChanged runs it, and
     * recycle clears it.
     */
    public Configurator waitingConfigurator;
    /**
     * Set on the first onSizeChanged and never cleared, so load can read getWidth and getHeight
     * for the layout.
     */
    public boolean hasSize;

    public int defaultPage;
    public int currentPage;
    /**
     * The offsets are where the document's top-left corner sits in view pixels. While scrolling
     * they are zero or negative; they are positive only when moveTo centres content smaller than
     * the view.
     */
    public float currentXOffset;
    public float currentYOffset;
    /**
     * Scale applied to page sizes and offsets in every PageLayout call here; recycle resets it to
     * 1.
     */
    public float zoom = 1f;
    public float minZoom = 1f;
    public float midZoom = 1.75f;
    public float maxZoom = 3f;
    public boolean swipeVertical = true;
    public boolean nightMode;
    public boolean antialiasing = true;
    public boolean pageSnap;
    public boolean pageFling;
    public boolean annotationRendering;

    public final Paint paint = new Paint();
    /**
     * Set on the canvas in onDraw when antialiasing is on. It clears no flags and adds
     * anti-aliasing and bitmap filtering to every draw.
     */
    public final PaintFlagsDrawFilter antialiasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        // A ViewGroup skips onDraw by default; without this call the pages would never be drawn.
        setWillNotDraw(false);
        animator = new ScrollAnimator(this);
        touchManager = new TouchManager(this, animator);
        planner = new PagePlanner(this);
        pdfiumCore = new PdfiumCore(context);
    }

    /**
     * Opens the document off the UI thread and hands the result to PdfLoadTask on the UI thread.
     */
    public void load(RenderListeners.DocumentSource source, String password, int[] pages) {
        // The field keeps the latest loader so recycle can flag it cancelled, while the task below
        // captures this local copy.
        final PdfLoader loader = new PdfLoader(source, password, pages, this, pdfiumCore, getContext());
        this.loader = loader;
        // A single-thread pool built on the loader's own queue and rejection policy runs the one
        // open task. The shutdown below lets that task finish and then ends the thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, loader.queue, loader.rejectPolicy);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PdfDocument document = loader.callback.createDocument(loader.context, loader.pdfium, loader.password);
                    // Pages are laid out fitted to width at the view's current size, which is why
                    // Configurator.load waits for hasSize.
                    loader.pageLayout = new PageLayout(loader.pdfium, document, PageFitMode.WIDTH,
                            new Size(getWidth(), getHeight()), loader.pages, swipeVertical, 0, false, false);
                } catch (Throwable t) {
                    // Any failure, including errors, is kept on the loader rather than thrown, so
                    // the posted task still runs and can report it.
                    loader.error = t;
                }
                // post moves the result to the UI thread in both the success and the failure case.
                post(new PdfLoadTask(loader));
            }
        });
        executor.shutdown();
    }

    /**
     * Stops rendering, drops the cache and closes the document. The listeners are cleared too.
     */
    public void recycle() {
        waitingConfigurator = null;
        // Animations and touches stop first, so nothing moves the offsets while the state is torn
        // down.
        animator.cancelAnimation();
        touchManager.enabled = false;
        if (loader != null) {
            // Marks the loader cancelled; the running open task itself is not interrupted here.
            loader.cancelled = true;
        }
        if (renderingHandler != null) {
            renderingHandler.running = false;
            // Rendering is switched off and queued render requests are dropped before the cache is
            // recycled and the document is closed.
            renderingHandler.removeMessages(PdfRenderHandler.MSG_RENDER);
        }
        tileCache.recycle();
        if (scrollIndicator != null && scrollIndicatorReady) {
            scrollIndicator.destroyLayout();
        }
        if (pdfFile != null) {
            // The native close runs while holding PageLayout.NATIVE_LOCK, so it cannot overlap
            // other blocks synchronized on that lock.
            synchronized (PageLayout.NATIVE_LOCK) {
                pdfFile.pdfiumCore.closeDocument(pdfFile.document);
            }
            pdfFile = null;
        }
        renderingHandler = null;
        scrollIndicator = null;
        scrollIndicatorReady = false;
        currentXOffset = currentYOffset = 0;
        zoom = 1f;
        currentPage = 0;
        // A fresh config drops every listener; Configurator.load sets them again after calling
        // this.
        config = new PdfViewConfig();
        state = State.DEFAULT;
    }

    /**
     * Moves to the start of the page (zero-based; clamped into the document).
     */
    public void jumpTo(int page, boolean animate) {
        if (pdfFile == null) {
            return;
        }
        page = pdfFile.clampPageIndex(page);
        // Page 0 maps straight to 0, and other pages to minus their start along the axis. For
        // example, a page starting 2000 px down gives offset -2000, which moveTo then clamps so
        // the last pages end flush with the view.
        float offset = page == 0 ? 0 : -pdfFile.getPageOffset(page, zoom);
        if (swipeVertical) {
            if (animate) {
                animator.animateVertical(currentYOffset, offset);
            } else {
                moveTo(currentXOffset, offset, true);
            }
        } else {
            if (animate) {
                animator.animateHorizontal(currentXOffset, offset);
            } else {
                moveTo(offset, currentYOffset, true);
            }
        }
        // The current page is set right away, even while an animation is still heading there.
        showPage(page);
    }

    /**
     * Makes the page the current one and tells the page change listener.
     */
    public void showPage(int page) {
        // Clamped again because callers such as updateCurrentPage pass computed indices. The
        // scroll handle shows the page one-based.
        currentPage = pdfFile.clampPageIndex(page);
        loadPages();
        if (scrollIndicator != null && scrollIndicatorReady) {
            scrollIndicator.setPageNum(currentPage + 1);
        }
        PageChangeListener listener = config.pageChangeListener;
        if (listener != null) {
            listener.onPageChanged(currentPage, pdfFile.pageCount);
        }
    }

    public int getPageCount() {
        return pdfFile == null ? 0 : pdfFile.pageCount;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Night mode draws the pages with their colours inverted.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // Each colour channel becomes 255 minus itself and alpha is kept, so white turns black and
        // black turns white. Null removes the filter.
        paint.setColorFilter(nightMode ? new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0})) : null);
        invalidate();
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public ScrollHandle getScrollHandle() {
        return scrollIndicator;
    }

    /**
     * Moves the document to the offsets, kept so that it covers the view, or centred where it is
     * smaller than the view.
     */
    public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
        if (pdfFile == null) {
            return;
        }
        // Along the scroll axis the content is the whole strip (totalLength); across it, the
        // content is the layout's width or height. Both are scaled by zoom.
        float contentWidth = (swipeVertical ? pdfFile.getWidth() : pdfFile.totalLength) * zoom;
        float contentHeight = (swipeVertical ? pdfFile.totalLength : pdfFile.getHeight()) * zoom;
        currentXOffset = clampOffset(offsetX, contentWidth, getWidth());
        currentYOffset = clampOffset(offsetY, contentHeight, getHeight());
        float length = swipeVertical ? contentHeight - getHeight() : contentWidth - getWidth();
        if (moveHandle && scrollIndicator != null && scrollIndicatorReady && length > 0) {
            // The handle gets a fraction from 0 to 1: offset -1000 with 2000 px of scrollable
            // length gives 0.5. A length of 0 or less skips this, which avoids dividing by zero.
            scrollIndicator.setScroll(-(swipeVertical ? currentYOffset : currentXOffset) / length);
        }
        invalidate();
    }

    private static float clampOffset(float offset, float content, float view) {
        // Content smaller than the view is centred: 800 in 1000 gives 100. Otherwise the offset is
        // held between view - content and 0: for content 3000 in view 1000, 500 becomes 0 and
        // -2500 becomes -2000.
        if (content < view) {
            return (view - content) / 2;
        }
        return Math.max(view - content, Math.min(0, offset));
    }

    /**
     * The page at the middle of the view becomes the current one.
     */
    public void updateCurrentPage() {
        if (pdfFile == null || pdfFile.pageCount == 0) {
            return;
        }
        int page = findFocusPage(swipeVertical ? currentYOffset : currentXOffset);
        if (page != currentPage) {
            showPage(page);
        } else {
            // The page is unchanged but the offset may have moved, so parts are still requested
            // again.
            loadPages();
        }
    }

    /**
     * The page at the middle of the view when the document is at the offset along the scroll axis.
     */
    public int findFocusPage(float offset) {
        // This finds the document position at the middle of the view: offset -1500 with height
        // 1000 gives 2000, and the layout returns the page at that point for the current zoom.
        return pdfFile.getPageAt(-offset + (swipeVertical ? getHeight() : getWidth()) / 2f, zoom);
    }

    /**
     * Queues the renders for the current offset and zoom. Parts still queued are dropped.
     */
    public void loadPages() {
        if (pdfFile == null || renderingHandler == null) {
            return;
        }
        // Requests still queued for an older offset or zoom are dropped before the planner queues
        // the new ones.
        renderingHandler.removeMessages(PdfRenderHandler.MSG_RENDER);
        tileCache.newSet();
        planner.loadPages();
        invalidate();
    }

    /**
     * With page snap, moves the page at the middle of the view to a rest: centred when it is
     * shorter than the view, else with its nearer edge at the view's edge.
     */
    public void snapToPage() {
        if (!pageSnap || pdfFile == null || pdfFile.pageCount == 0) {
            return;
        }
        float current = swipeVertical ? currentYOffset : currentXOffset;
        float target = snapOffset(findFocusPage(current));
        // Only animates when the page is not already at rest, so a repeated call does nothing.
        if (target != current) {
            animateTo(target);
        }
    }

    /**
     * Page fling: animates to the page (clamped into the document) as snap would place it.
     */
    public void flingToPage(int page) {
        animateTo(snapOffset(pdfFile.clampPageIndex(page)));
        animator.animating = true;
    }

    private void animateTo(float offset) {
        if (swipeVertical) {
            animator.animateVertical(currentYOffset, offset);
        } else {
            animator.animateHorizontal(currentXOffset, offset);
        }
    }

    private float snapOffset(int page) {
        float current = swipeVertical ? currentYOffset : currentXOffset;
        float length = swipeVertical ? getHeight() : getWidth();
        float start = pdfFile.getPageOffset(page, zoom);
        float pageLength = pdfFile.getScaledPageSize(page, zoom);
        if (pageLength <= length) {
            // Short pages are centred: start 2000, page length 800 and view 1000 give -1900, so
            // 100 px show above the page.
            return -(start - (length - pageLength) / 2);
        } else if (-current <= start) {
            // The view's top is above the page start, so the page start is aligned with the view's
            // top.
            return -start;
        } else if (-current + length >= start + pageLength) {
            // The view's bottom is past the page end, so the page end is aligned with the view's
            // bottom.
            return -(start + pageLength - length);
        }
        // The view lies inside a long page, so the offset is kept.
        return current;
    }

    /**
     * True when the current page covers the whole view along the scroll axis.
     */
    public boolean pageFillsScreen() {
        float start = -pdfFile.getPageOffset(currentPage, zoom);
        float end = start - pdfFile.getScaledPageSize(currentPage, zoom);
        // With page start 2000 and size 1500, start is -2000 and end is -3500. At offset -2100 and
        // height 1000, both -2000 > -2100 and -3500 < -3100 hold, so the page covers the view.
        return swipeVertical ? start > currentYOffset && end < currentYOffset - getHeight()
                : start > currentXOffset && end < currentXOffset - getWidth();
    }

    /**
     * Sets the zoom, keeping the pivot (in view pixels) at the same place of the document.
     */
    public void zoomCenteredTo(float zoom, PointF pivot) {
        float dzoom = zoom / this.zoom;
        this.zoom = zoom;
        // The new offset is pivot - (pivot - offset) * dzoom. Zooming from 1 to 2 at offset 0 with
        // pivot 100 gives -100, so the point that was 100 px in, now at 200, stays under the
        // pivot.
        float x = currentXOffset * dzoom + pivot.x - pivot.x * dzoom;
        float y = currentYOffset * dzoom + pivot.y - pivot.y * dzoom;
        moveTo(x, y, true);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances any running fling each time the system asks for scroll updates.
        animator.computeFling();
    }

    /**
     * A waiting load starts once the view has a size. A new size lays the pages out again and
     * keeps the current page.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Set before the waiting load runs; otherwise Configurator.load would only store itself
        // again.
        hasSize = true;
        if (waitingConfigurator != null) {
            waitingConfigurator.load();
        }
        // After a waiting load, recycle has cleared pdfFile, so this returns until the new
        // document arrives.
        if (pdfFile == null) {
            return;
        }
        animator.cancelAnimation();
        // The pages are laid out again for the new size, then the current page is jumped to
        // without animation so it stays in view.
        pdfFile.buildLayout(new Size(w, h));
        jumpTo(currentPage, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        // recycle does not stop the render thread. quitSafely lets messages that are already due
        // finish before the thread ends.
        if (renderingThread != null) {
            renderingThread.quitSafely();
            renderingThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws the thumbnails, then the parts over them, then the page layer of the view callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (antialiasing) {
            canvas.setDrawFilter(antialiasFilter);
        }
        // The page colour (black in night mode) is painted only when no background is set, and it
        // is painted even before a document is shown.
        if (getBackground() == null) {
            canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
        }
        if (state != State.SHOWN || pdfFile == null) {
            return;
        }
        // From here the canvas is in document coordinates, so parts are placed by the page layout
        // alone; the last translate undoes this.
        canvas.translate(currentXOffset, currentYOffset);
        // Thumbnails are drawn first so the sharper parts drawn after them cover them.
        for (BitmapCache.BitmapEntry part : tileCache.getThumbnails()) {
            drawPart(canvas, (PagePart) part);
        }
        for (BitmapCache.BitmapEntry part : tileCache.getPageParts()) {
            drawPart(canvas, (PagePart) part);
        }
        ViewCallback callback = config.viewCallback;
        if (callback != null) {
            float x = pageLeft(currentPage);
            float y = pageTop(currentPage);
            SizeF size = pdfFile.getScaledSize(currentPage, zoom);
            // The callback draws in the current page's own coordinates, using the page's scaled
            // size.
            canvas.translate(x, y);
            callback.onLayerDrawn(canvas, size.getWidth(), size.getHeight(), currentPage);
            canvas.translate(-x, -y);
        }
        canvas.translate(-currentXOffset, -currentYOffset);
    }

    private float pageLeft(int page) {
        // Along the scroll axis a page's position is its page offset; across it, the position is
        // its secondary offset.
        return swipeVertical ? pdfFile.getSecondaryOffset(page, zoom) : pdfFile.getPageOffset(page, zoom);
    }

    private float pageTop(int page) {
        return swipeVertical ? pdfFile.getPageOffset(page, zoom) : pdfFile.getSecondaryOffset(page, zoom);
    }

    private void drawPart(Canvas canvas, PagePart part) {
        Bitmap bitmap = part.bitmap;
        if (bitmap.isRecycled()) {
            return;
        }
        SizeF size = pdfFile.getScaledSize(part.page, zoom);
        // Part bounds are fractions of the page: bounds left 0.5 and width 0.5 on a page scaled to
        // 1000 px wide cover 500 to 1000 px past the page's left edge.
        float left = pageLeft(part.page) + part.bounds.left * size.getWidth();
        float top = pageTop(part.page) + part.bounds.top * size.getHeight();
        // The coordinates are truncated to whole pixels.
        RectF dst = new RectF((int) left, (int) top, (int) (left + part.bounds.width() * size.getWidth()), (int) (top + part.bounds.height() * size.getHeight()));
        // Parts wholly outside the view are skipped. The offsets shift document coordinates back
        // into view pixels for this test.
        if (currentXOffset + dst.left >= getWidth() || currentXOffset + dst.right <= 0
                || currentYOffset + dst.top >= getHeight() || currentYOffset + dst.bottom <= 0) {
            return;
        }
        // The whole bitmap is scaled into dst, so a part rendered at another zoom still fills its
        // place.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
    }

    /**
     * Collects the document and its settings; load() opens it in the view.
     */
    public class Configurator {
        /**
         * Everything except the source and page list can be changed before load; the defaults are
         * what a bare Configurator gives.
         */
        public final RenderListeners.DocumentSource source;
        public final int[] pageNumbers;
        public int defaultPage = 0;
        public PageChangeListener pageChangeListener;
        public boolean swipeEnabled = true;
        public boolean swipeHorizontal = false;
        public boolean nightMode = false;
        public ScrollHandle scrollHandle;
        public boolean antialiasing = true;
        public boolean pageSnap = false;
        public boolean pageFling = false;
        public String password;
        public ErrorListener errorListener;
        public boolean annotationRendering = false;
        public ViewCallback callback;
        public LoadCompleteListener loadListener;

        public Configurator(RenderListeners.DocumentSource source, int[] pageNumbers) {
            this.source = source;
            this.pageNumbers = pageNumbers;
        }

        /**
         * Waits for the view's size before it replaces any open document.
         */
        public void load() {
            if (!hasSize) {
                waitingConfigurator = this;
                return;
            }
            // recycle comes first because it replaces config and would otherwise wipe the
            // listeners set below.
            recycle();
            config.errorListener = errorListener;
            config.loadCompleteListener = loadListener;
            config.pageChangeListener = pageChangeListener;
            config.viewCallback = callback;
            PDFView.this.defaultPage = defaultPage;
            // The layout built in load reads swipeVertical, so the axis must be set before the
            // open starts.
            swipeVertical = !swipeHorizontal;
            // Goes through setNightMode so the paint's colour filter matches the flag.
            setNightMode(nightMode);
            PDFView.this.antialiasing = antialiasing;
            scrollIndicator = scrollHandle;
            PDFView.this.pageSnap = pageSnap;
            PDFView.this.pageFling = pageFling;
            PDFView.this.annotationRendering = annotationRendering;
            touchManager.swipeEnabled = swipeEnabled;
            PDFView.this.load(source, password, pageNumbers);
        }
    }
}
