/*
 * Snackbar action for highlighting. Unlike the copy-text action, it turns group mode off and also
 * redraws the view.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Sets markupType back to 0, redraws the view, dismisses the snackbar and clears groupMode.
 */
public class HighlightClickListener implements View.OnClickListener {

    public final PdfViewActivity activity;

    @Override
    public void onClick(View v) {
        // Set before invalidate so the redraw sees mode 0.
        activity.markupType = 0;

        activity.pdfView.invalidate();

        this.activity.snackbar.dismiss();
        // Cleared last, after the snackbar has been dismissed.
        this.activity.groupMode = false;
    }

    public HighlightClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }

}
