package app.pdf;

import android.content.Intent;
import android.net.Uri;

import c.e.b.u0.x3;

import com.garsano.pdfview.PageOrganizerActivity;
import com.garsano.pdfview.PdfViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Worker that keeps the listed pages of the current document, writes the result to outputUri, then
 * opens it in the viewer.
 */
public class SavePagesRunnable implements Runnable{

    public final PageOrganizerActivity.SaveDestinationListener owner;
    public final List pages;
    public final Uri outputUri;

    @Override
    public void run() {

        try {
            final InputStream inputStream = owner.activity.getContentResolver().openInputStream(Uri.parse(owner.activity.filePath));
            c.e.b.s0.a_2 buffer = null;
            // The whole input is read into memory; the stream is closed even when reading fails,
            // and a close error is ignored.
            try {
                byte[] bytes = c.e.b.s0.m.c(inputStream);
                buffer = new c.e.b.s0.a_2(bytes);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    //do nothing
                }
            }
            final x3 reader = new x3(buffer);
            // An empty password is passed as null, any other as its bytes.
            final c.e.b.u0.c3 doc = new c.e.b.u0.c3(reader, owner.activity.password.equals("") ? null : owner.activity.password.getBytes());
            // The page list is applied to the document before the writer is created.
            doc.T(pages);
            final c.e.b.u0.l3 writer = new c.e.b.u0.l3(doc, owner.activity.getContentResolver().openOutputStream(outputUri));
            writer.b();
        } catch (IOException | c.e.b.k e) {
            e.printStackTrace();
        }

        // Dialog and activity start are posted to the UI thread.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.progressDialog.dismiss();
                Intent pdfintent = new Intent(owner.activity, PdfViewActivity.class);
                pdfintent.setAction("viewpdf");
                pdfintent.putExtra("uri", outputUri.toString());
                owner.activity.startActivity(pdfintent);
            }
        });
    }

    public SavePagesRunnable(final PageOrganizerActivity.SaveDestinationListener s, final List l, final Uri uri)
    {
        owner = s;
        pages = l;
        outputUri = uri;
    }
}
