package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public class AltViewModeClickListener implements View.OnClickListener{
    public final PdfViewActivity activity;
    public  AltViewModeClickListener(PdfViewActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View v) {
        PdfViewActivity act = activity;
        act.fillType = 2;
        act.pdfView.invalidate();
        act.snackbar.dismiss();
        act.groupMode = false;
    }
}
