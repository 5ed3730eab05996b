/*
 * On click, sets the activity's markupType to 2, redraws the PDF view, dismisses the snackbar and
 * turns group mode off.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public class UnderlineClickListener implements View.OnClickListener{
    public final PdfViewActivity activity;
    public  UnderlineClickListener(PdfViewActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View v) {
        activity.markupType = 2;
        activity.pdfView.invalidate();
        activity.snackbar.dismiss();
        activity.groupMode = false;
    }
}
