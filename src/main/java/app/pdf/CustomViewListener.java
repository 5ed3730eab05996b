/*
 * Pairs a viewer activity with a colour view as a colour change listener; both references are
 * fixed at construction.
 */
package app.pdf;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.colorview.CustomView;

public class CustomViewListener implements ColorPickerListeners.ColorChangeListener {
    public final CustomView view;
    public final PdfViewActivity activity;

    public CustomViewListener(PdfViewActivity activity, CustomView view) {
        this.activity = activity;
        this.view = view;
    }
}
