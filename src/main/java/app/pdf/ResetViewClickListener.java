package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public class ResetViewClickListener implements View.OnClickListener{
    public final PdfViewActivity activity;
    public  ResetViewClickListener(PdfViewActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        activity.groupMode = true;
        activity.fillType = 0;
        activity.snackbar.dismiss();
    }
}
