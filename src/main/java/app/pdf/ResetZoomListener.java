package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Sets fillType back to 0, redraws the view, dismisses the snackbar and clears groupMode.
 */
public class ResetZoomListener implements View.OnClickListener {

    public final PdfViewActivity activity;

    @Override
    public void onClick(View v) {
        PdfViewActivity this_ = activity;
        // Set before invalidate so the redraw sees mode 0.
        this_.fillType = 0;

        this_.pdfView.invalidate();

        this.activity.snackbar.dismiss();
        this.activity.groupMode = false;
    }

    public ResetZoomListener(PdfViewActivity activity) {
        this.activity = activity;
    }

}
