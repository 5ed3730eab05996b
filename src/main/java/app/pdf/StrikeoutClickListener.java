/*
 * Snackbar action that chooses markup type 1. It sets the type before the redraw, dismisses the
 * snackbar and turns group mode off.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public class StrikeoutClickListener implements View.OnClickListener{
    public final PdfViewActivity activity;
    public  StrikeoutClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.markupType = 1;
        activity.pdfView.invalidate();
        activity.snackbar.dismiss();
        activity.groupMode = false;
    }
}
