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
        if (fitMode == PageFitMode.HEIGHT) {
            verticalSize = fitHeight(maxHeightPage, viewSize.b);
            heightRatio = verticalSize.b / maxHeightPage.b;
            horizontalSize = fitHeight(maxWidthPage, maxWidthPage.b * heightRatio);
        } else if (fitMode == PageFitMode.BOTH) {
            SizeF widest = fitBoth(maxWidthPage, viewSize.a, viewSize.b);
            float ratio = widest.a / maxWidthPage.a;
            verticalSize = fitBoth(maxHeightPage, maxHeightPage.a * ratio, viewSize.b);
            heightRatio = verticalSize.b / maxHeightPage.b;
            horizontalSize = fitBoth(maxWidthPage, viewSize.a, maxWidthPage.b * heightRatio);
            widthRatio = horizontalSize.a / maxWidthPage.a;
        } else {
            horizontalSize = fitWidth(maxWidthPage, viewSize.a);
            widthRatio = horizontalSize.a / maxWidthPage.a;
            verticalSize = fitWidth(maxHeightPage, maxHeightPage.a * widthRatio);
        }
    }

    public SizeF fitWidth(Size pageSize, float maxWidth) {
        float ratio = (float) pageSize.a / pageSize.b;
        return new SizeF(maxWidth, (float) Math.floor(maxWidth / ratio));
    }

    public SizeF fitHeight(Size pageSize, float maxHeight) {
        float ratio = (float) pageSize.b / pageSize.a;
        return new SizeF((float) Math.floor(maxHeight / ratio), maxHeight);
    }

    public SizeF fitBoth(Size pageSize, float maxWidth, float maxHeight) {
        float ratio = (float) pageSize.a / pageSize.b;
        float w = maxWidth;
        float h = (float) Math.floor(maxWidth / ratio);
        if (h > maxHeight) {
            h = maxHeight;
            w = (float) Math.floor(maxHeight * ratio);
        }
        return new SizeF(w, h);
    }
}
