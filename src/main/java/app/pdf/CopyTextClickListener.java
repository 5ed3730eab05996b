/*
 * Snackbar action that turns group mode on with markup type 0 and dismisses the snackbar, without
 * redrawing the view.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public class CopyTextClickListener implements View.OnClickListener{
    public final PdfViewActivity activity;
    public  CopyTextClickListener(PdfViewActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        activity.groupMode = true;
        activity.markupType = 0;
        activity.snackbar.dismiss();
    }
}
