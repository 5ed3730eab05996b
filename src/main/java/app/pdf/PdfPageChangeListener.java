/*
 * A page change listener that keeps only a reference to the viewer activity.
 */
package app.pdf;

import com.garsano.pdfview.PdfViewActivity;

public class PdfPageChangeListener implements ColorPickerListeners.PageChangeListener {
    public final PdfViewActivity activity;

    public PdfPageChangeListener(PdfViewActivity activity) {
        this.activity = activity;
    }
}
