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
        PdfViewActivity act = activity;
        act.groupMode = true;
        act.fillType = 0;
        act.snackbar.dismiss();
    }
}
