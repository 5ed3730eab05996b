/*
 * Runnable that dismisses the owning activity's progress dialog if one exists, then opens
 * PdfViewActivity with action "viewpdf" and the URI passed as a string extra named "uri".
 */
package app.pdf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.garsano.pdfview.PdfViewActivity;

public final class OpenPdfTask implements Runnable
{
    public final EncryptPdfTask owner;
    public final Uri uri;
    public OpenPdfTask(EncryptPdfTask owner, Uri uri)
    {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public final void run()
    {
        ProgressDialog progressDialog = owner.host.activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(owner.host.activity, PdfViewActivity.class);
        intent.setAction("viewpdf");
        // Sent as text, so the receiving activity must parse it back into a Uri.
        intent.putExtra("uri", uri.toString());
        owner.host.activity.startActivity(intent);

    }
}
