package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Sets mode back to 0, redraws the view, calls snackbar.b(3) and clears modeActive.
 */
public class ResetZoomListener implements View.OnClickListener {

    public final PdfViewActivity activity;

    @Override
    public void onClick(View v) {
        PdfViewActivity this_ = activity;
        // Set before invalidate so the redraw sees mode 0.
        this_.mode = 0;

        this_.pdfView.invalidate();

        this.activity.snackbar.b(3);
        this.activity.modeActive = false;
    }

    public ResetZoomListener(PdfViewActivity activity) {
        this.activity = activity;
    }

}
