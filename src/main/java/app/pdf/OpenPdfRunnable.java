/*
 * Closes the page-extraction progress dialog and opens the given URI in the PDF viewer, passing it
 * as the string extra "uri" with the action "viewpdf".
 */
package app.pdf;

import android.content.Intent;
import android.net.Uri;

import com.garsano.pdfview.ExtractPdfPagesActivity;
import com.garsano.pdfview.PdfViewActivity;

public class OpenPdfRunnable implements Runnable{

    public final ExtractPdfPagesActivity activity;
    public final Uri uri;

    @Override
    public void run() {
        try {
            activity.progressDialog.dismiss();
            final Intent pdfintent = new Intent(activity, PdfViewActivity.class);
            pdfintent.setAction("viewpdf");
            pdfintent.putExtra("uri", uri.toString());
            activity.startActivity(pdfintent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OpenPdfRunnable(final ExtractPdfPagesActivity activity, final Uri uri)
    {
        this.activity = activity;
        this.uri = uri;
    }
}
