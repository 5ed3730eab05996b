/*
 * Lays the displayed pages of a Pdfium document end to end along one scroll axis and records their
 * sizes and positions at zoom 1.0. The constructor works out pageCount, reads each page's native
 * size under NATIVE_LOCK, keeps the widest and tallest pages, and then calls buildLayout.
 * buildLayout fits each page with PageSizeFitter, derives the per-page gaps, offsets and
 * totalLength from the fitted sizes, and can be run again with a new view size. The query methods
 * map a display index to a document page through pageIndexes and multiply the stored values by the
 * caller's zoom; vertical chooses whether heights or widths run along the scroll axis.
 */
package app.pdf;

import android.util.SparseBooleanArray;

import app.pdf.util.PageFitMode;
import app.pdf.util.PageSizeFitter;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent the PDF file
 */
public class PageLayout {

    /**
     * Static, so one lock serves every PageLayout; the constructor makes each of its native Pdfium
     * calls inside it.
     */
    public static final Object NATIVE_LOCK = new Object();

    public final PdfiumCore pdfiumCore;

    public PdfDocument document;

    public final PageFitMode fitPolicy;

    public final boolean vertical;

    public final int spacing;

    public int pageCount = 0;

    /**
     * True if every page should fit separately according to the fit mode,
     * otherwise the document will be fitted according to the fit mode
     * as a whole.
     */
    public final boolean fitEachPage;

    /**
     * Native page sizes in display order, one for each index from 0 to pageCount - 1; buildLayout
     * fits each one into layoutSizes at the same index.
     */
    public final List<Size> pageSizes = new ArrayList<>();

    /**
     * Fitted sizes at zoom 1.0, cleared and refilled by buildLayout; a page with a zero width or
     * height gets 0 x 0.
     */
    public final List<SizeF> layoutSizes = new ArrayList<>();

    public final SparseBooleanArray pageVisible = new SparseBooleanArray();

    /**
     * Computed values
     */
    public Size maxWidthPageSize = new Size(0, 0);

    public Size maxHeightPageSize = new Size(0, 0);

    /**
     * Both are copied from the PageSizeFitter in buildLayout; getWidth and getHeight read
     * horizontalSize when vertical is true and verticalSize otherwise.
     */
    public SizeF verticalSize = new SizeF(0, 0);

    public SizeF horizontalSize = new SizeF(0, 0);

    /**
     * Page offsets and spacing at zoom level 1.0.
     */
    public final List<Float> pageOffsets = new ArrayList<>();
    /**
     * pageSpacing holds one gap per page and is rebuilt only when autoSpacing is true; getPageAt
     * and buildLayout read it only in that case.
     */
    public final List<Float> pageSpacing = new ArrayList<>();

    /**
     * Length of all pages plus their gaps along the scroll axis at zoom 1.0, set by buildLayout.
     */
    public float totalLength = 0;

    /**
     * The pages the user want to display in order
     * (ex: 0, 2, 2, 8, 8, 1, 1, 1)
     */
    public int[] pageIndexes;

    public final boolean autoSpacing;

    public PageLayout(PdfiumCore pdfiumCore, PdfDocument pdfDocument, PageFitMode pageFitPolicy,
               Size viewSize, int[] pageIndexes, boolean vertical, int spacing,
               boolean autoSpacing, boolean fitEachPage) {
        this.pdfiumCore = pdfiumCore;
        document = pdfDocument;
        fitPolicy = pageFitPolicy;
        this.pageIndexes = pageIndexes;
        this.vertical = vertical;
        this.spacing = spacing;
        this.autoSpacing = autoSpacing;
        this.fitEachPage = fitEachPage;
        // With pageIndexes, the count is its length; otherwise it is the native page count. Native
        // calls hold the NATIVE_LOCK lock.
        if (pageIndexes != null) {
            pageCount = pageIndexes.length;
        } else {
            synchronized (NATIVE_LOCK) {
                pageCount = this.pdfiumCore.getPageCount(pdfDocument);
            }
        }

        for (int i = 0; i < pageCount; i++) {
            int documentPage = toDocumentPage(i);
            Size pageSize;
            synchronized (NATIVE_LOCK) {
                pageSize = this.pdfiumCore.getPageSize(document, documentPage);
            }
            // maxWidthPageSize keeps the page with the largest width, and maxHeightPageSize keeps
            // the one with the largest height. buildLayout fits against both.
            if (pageSize.getWidth() > maxWidthPageSize.getWidth()) {
                maxWidthPageSize = pageSize;
            }
            if (pageSize.getHeight() > maxHeightPageSize.getHeight()) {
                maxHeightPageSize = pageSize;
            }
            pageSizes.add(pageSize);
        }

        buildLayout(viewSize);

    }

    /**
     * Clamps into 0 to count - 1: with 5 pages, -2 gives 0 and 7 gives 4. With no pages, any
     * positive index gives -1.
     */
    public int clampPageIndex(int pageIndex) {
        return pageIndex <= 0 ? 0 : (
                pageIndexes != null ? (
                        pageIndex >= pageIndexes.length ? pageIndexes.length - 1 : pageIndex) : (
                        pageIndex >= pageCount ? pageCount - 1 : pageIndex)
        );
    }

    /**
     * Maps a display index to a document page, or to -1 when the index is outside 0 to pageCount -
     * 1 or pageIndexes holds a negative value there. With pageIndexes {0, 2, 2, 8}, index 2 gives
     * 2 and index 4 gives -1; without pageIndexes the index comes back unchanged.
     */
    public int toDocumentPage(int pageIndex) {
        int documentPage = pageIndexes != null ? (pageIndex < 0 || pageIndex >= pageIndexes.length ? -1 : pageIndexes[pageIndex]) : pageIndex;
        return documentPage >= 0 && pageIndex < pageCount ? documentPage : -1;
    }

    public float getHeight() {
        return vertical ? horizontalSize.getHeight() : verticalSize.getHeight();
    }

    public float getWidth() {
        return vertical ? horizontalSize.getWidth() : verticalSize.getWidth();
    }

    /**
     * Counts the pages whose scaled start, less half their gap, lies before offset, then steps
     * back one. With offsets 0, 110 and 220, spacing 10, zoom 1 and offset 150, pages 0 and 1
     * count (-5 and 105), page 2 stops the loop at 215, and the result is 1. An offset before the
     * first page gives 0.
     */
    public int getPageAt(float offset, float zoom) {
        int result = 0;
        for (int i = 0; i < pageCount; i++) {
            if ((pageOffsets.get(i) * zoom) - ((autoSpacing ? pageSpacing.get(i) : spacing) * zoom) / 2f >= offset) {
                break;
            }
            result++;
        }

        result--;
        return result >= 0 ? result : 0;
    }

    /**
     * Length along the scroll axis: the height when vertical, the width otherwise.
     */
    public float getScaledPageSize(int pageIndex, float zoom) {
        SizeF size = getPageSize(pageIndex);
        return (vertical ? size.getHeight() : size.getWidth()) * zoom;
    }

    /**
     * Get the size of the page at the given index, scaled by the zoom
     */
    public SizeF getScaledSize(int pageIndex, float zoom) {
        SizeF size = getPageSize(pageIndex);
        return new SizeF(size.getWidth() * zoom, size.getHeight() * zoom);
    }

    /**
     * Centres the page across the scroll axis: vertical, with a layout width of 400, a page width
     * of 300 and zoom 2, gives (400 - 300) * 2 / 2 = 100.
     */
    public float getSecondaryOffset(int pageIndex, float zoom) {
        SizeF pageSize = getPageSize(pageIndex);
        return vertical ? (getWidth() - pageSize.getWidth()) * zoom / 2f : (getHeight() - pageSize.getHeight()) * zoom / 2f;
    }

    /**
     * Recomputes every zoom-1.0 value from pageSizes for the given view size; it clears and
     * refills layoutSizes, pageSpacing (with autoSpacing) and pageOffsets, and resets totalLength.
     */
    public void buildLayout(Size viewSize) {
        layoutSizes.clear();

        PageSizeFitter helper = new PageSizeFitter(fitPolicy, maxWidthPageSize, maxHeightPageSize, viewSize, fitEachPage);
        horizontalSize = helper.horizontalSize;
        verticalSize = helper.verticalSize;
        for (Size pageSize : pageSizes) {
            SizeF layoutSize;
            if (pageSize.getWidth() > 0 && pageSize.getHeight() > 0) {
                // With fitEachPage each page is bounded by the view; otherwise by the page's own
                // size times the fitter's ratios.
                float maxWidth = helper.fitEachPage ? helper.viewSize.getWidth() : pageSize.getWidth() * helper.widthRatio;
                float maxHeight = helper.fitEachPage ? helper.viewSize.getHeight() : pageSize.getHeight() * helper.heightRatio;
                // Ordinal 1 fits by height, ordinal 2 fits both sides, and any other value fits by
                // width.
                int ordinal = helper.fitMode.ordinal();
                layoutSize = ordinal != 1 ? ordinal != 2 ? helper.fitWidth(pageSize, maxWidth)
                        : helper.fitBoth(pageSize, maxWidth, maxHeight) : helper.fitHeight(pageSize, maxHeight);
            } else {
                layoutSize = new SizeF(0, 0);
            }
            layoutSizes.add(layoutSize);
        }

        if (autoSpacing) {
            pageSpacing.clear();
            for (int i = 0; i < pageCount; i++) {
                SizeF pageSize = layoutSizes.get(i);
                // Each gap is the view space the page leaves free along the scroll axis, never
                // negative, plus the fixed spacing except after the last page: view height 1000,
                // page height 800 and spacing 10 give 210, or 200 for the last page.
                float spacing = Math.max(0, vertical ? viewSize.getHeight() - pageSize.getHeight() : viewSize.getWidth() - pageSize.getWidth());
                if (i < pageCount - 1) {
                    spacing += this.spacing;
                }
                pageSpacing.add(spacing);
            }
        }

        // Without autoSpacing there are pageCount - 1 gaps: three pages of 100 with spacing 10
        // give 320.
        float currentPageHeight = 0;
        for (int i = 0; i < pageCount; i++) {
            SizeF size = layoutSizes.get(i);
            currentPageHeight += vertical ? size.getHeight() : size.getWidth();
            if (autoSpacing) {
                currentPageHeight += pageSpacing.get(i);
            } else if (i < pageCount - 1) {
                currentPageHeight += this.spacing;
            }
        }
        totalLength = currentPageHeight;

        pageOffsets.clear();
        currentPageHeight = 0;
        for (int i = 0; i < pageCount; i++) {
            SizeF size = layoutSizes.get(i);
            float pageLength = vertical ? size.getHeight() : size.getWidth();
            if (autoSpacing) {
                // A page starts half its own gap past the previous page's end, so it sits centred
                // in that gap; the first page moves back and the last moves forward by half the
                // fixed spacing. Two pages of 800 with gaps 210 and 200 and spacing 10 start at
                // 100 and 1110.
                float pageOffset = pageSpacing.get(i) / 2f + currentPageHeight;
                if (i == 0) {
                    pageOffset -= this.spacing / 2f;
                } else if (i == pageCount - 1) {
                    pageOffset += this.spacing / 2f;
                }
                pageOffsets.add(pageOffset);
                currentPageHeight = pageSpacing.get(i) / 2f + pageLength + pageOffset;
            } else {
                // With fixed spacing, pages of 100 and spacing 10 start at 0, 110 and 220.
                pageOffsets.add(currentPageHeight);
                currentPageHeight = pageLength + this.spacing + currentPageHeight;
            }
        }
    }


    /**
     * Get page offset scaled by the zoom
     *
     * @param pageIndex page index
     * @return offset
     */
    public float getPageOffset(int pageIndex, float zoom) {
        // A display index that maps to no document page gives offset 0; pageOffsets is indexed by
        // display index, not by document page.
        int docIndex = toDocumentPage(pageIndex);
        if (docIndex < 0) {
            return 0;
        }
        return zoom * pageOffsets.get(pageIndex);
    }

    /**
     * Get the page's size at 1f zoom level, if you want to get the optimal size,
     * you need to multiple your zoom level
     */
    public SizeF getPageSize(int pageIndex) {
        // An unmapped index gives 0 x 0 instead of reading outside layoutSizes, which is indexed
        // by display index.
        int docIndex = toDocumentPage(pageIndex);
        if (docIndex < 0) {
            return new SizeF(0, 0);
        }
        return layoutSizes.get(pageIndex);
    }

}
