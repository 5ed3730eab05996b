/*
 * Computes the on-screen sizes of the widest and tallest pages for a view size and a fit mode. The
 * constructor does all the work: it fits one reference page to the view and scales the other by
 * the same ratio, so both share one scale. The fit helpers keep a page's aspect ratio and round
 * the derived side down with floor.
 */
package app.pdf.util;

import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

/**
 * Fits the widest and the tallest page to the view by the fit mode. horizontalSize is the widest
 * page fitted and verticalSize the tallest; the ratios scale any other page the same way.
 */
public class PageSizeFitter {
    public final PageFitMode fitMode;
    public final Size viewSize;
    public final boolean fitEachPage;
    public SizeF horizontalSize;
    public SizeF verticalSize;
    public float widthRatio;
    public float heightRatio;

    public PageSizeFitter(PageFitMode fitMode, Size maxWidthPage, Size maxHeightPage, Size viewSize, boolean fitEachPage) {
        this.fitMode = fitMode;
        this.viewSize = viewSize;
        this.fitEachPage = fitEachPage;
        // The tallest page fills the view height, and the widest page is scaled by the same height
        // ratio; only heightRatio is computed in this mode.
        if (fitMode == PageFitMode.HEIGHT) {
            verticalSize = fitHeight(maxHeightPage, viewSize.getHeight());
            heightRatio = verticalSize.getHeight() / maxHeightPage.getHeight();
            horizontalSize = fitHeight(maxWidthPage, maxWidthPage.getHeight() * heightRatio);
        } else if (fitMode == PageFitMode.BOTH) {
            // The widest page is fitted first only to obtain a scale. The tallest page is then
            // fitted at that scale, capped by the view height. Finally, the widest page is
            // refitted so its height follows the tallest page's ratio, which keeps both pages on
            // one scale.
            SizeF widest = fitBoth(maxWidthPage, viewSize.getWidth(), viewSize.getHeight());
            float ratio = widest.getWidth() / maxWidthPage.getWidth();
            verticalSize = fitBoth(maxHeightPage, maxHeightPage.getWidth() * ratio, viewSize.getHeight());
            heightRatio = verticalSize.getHeight() / maxHeightPage.getHeight();
            horizontalSize = fitBoth(maxWidthPage, viewSize.getWidth(), maxWidthPage.getHeight() * heightRatio);
            widthRatio = horizontalSize.getWidth() / maxWidthPage.getWidth();
        } else {
            // With a view 1080 wide, a widest page of 540x720 becomes 1080x1440 with widthRatio 2;
            // a tallest page of 500x1000 then becomes 1000x2000.
            horizontalSize = fitWidth(maxWidthPage, viewSize.getWidth());
            widthRatio = horizontalSize.getWidth() / maxWidthPage.getWidth();
            verticalSize = fitWidth(maxHeightPage, maxHeightPage.getWidth() * widthRatio);
        }
    }

    public SizeF fitWidth(Size pageSize, float maxWidth) {
        float ratio = (float) pageSize.getWidth() / pageSize.getHeight();
        // Height is derived from width and floored, so 1080 at a ratio of 0.75 gives 1440, and a
        // fractional result such as 1439.9 becomes 1439.
        return new SizeF(maxWidth, (float) Math.floor(maxWidth / ratio));
    }

    public SizeF fitHeight(Size pageSize, float maxHeight) {
        float ratio = (float) pageSize.getHeight() / pageSize.getWidth();
        return new SizeF((float) Math.floor(maxHeight / ratio), maxHeight);
    }

    public SizeF fitBoth(Size pageSize, float maxWidth, float maxHeight) {
        float ratio = (float) pageSize.getWidth() / pageSize.getHeight();
        float w = maxWidth;
        float h = (float) Math.floor(maxWidth / ratio);
        // When the width-limited height exceeds maxHeight, the height becomes that limit and the
        // width is recomputed from it, again floored.
        if (h > maxHeight) {
            h = maxHeight;
            w = (float) Math.floor(maxHeight * ratio);
        }
        return new SizeF(w, h);
    }
}
