/*
 * Reads the organizer's source document fully into memory, opens it with iText using the stored
 * password, drops every page not in the list and stamps the result into the chosen output. Both
 * outcomes finish on the UI thread by dismissing the progress dialog.
 */
package app.pdf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.PageOrganizerActivity;
import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Worker that keeps the listed pages of the current document, writes the result to outputUri, then
 * opens it in the viewer. When that fails, the user is told and no viewer opens.
 */
public class SavePagesRunnable implements Runnable{

    public final PageOrganizerActivity.SaveDestinationListener owner;
    public final List pages;
    public final Uri outputUri;

    @Override
    public void run() {

        try {
            final InputStream inputStream = owner.activity.getContentResolver().openInputStream(Uri.parse(owner.activity.filePath));
            // Declared outside the try so the source built from the bytes is still reachable after
            // the finally block closes the stream.
            com.itextpdf.text.io.RandomAccessSource buffer = null;
            try {
                // The whole file is copied into a byte array, so memory use grows with the
                // document size.
                byte[] bytes = com.itextpdf.text.io.StreamUtil.inputStreamToArray(inputStream);
                buffer = new com.itextpdf.text.io.RandomAccessSourceFactory().createSource(bytes);
            } finally {
                // A failure while closing the input is ignored; the bytes already read are enough.
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    //do nothing
                }
            }
            final RandomAccessFileOrArray reader = new RandomAccessFileOrArray(buffer);
            final com.itextpdf.text.pdf.PdfReader doc = new com.itextpdf.text.pdf.PdfReader(reader, owner.activity.password.equals("") ? null : owner.activity.password.getBytes());
            // Keeps only the listed 1-based page numbers, in list order; for example, [3, 1]
            // yields a two-page file that starts with page 3.
            doc.selectPages(pages);
            // Closing the stamper writes the document; try-with-resources then closes the output
            // stream.
            try (OutputStream out = owner.activity.getContentResolver().openOutputStream(outputUri)) {
                final com.itextpdf.text.pdf.PdfStamper writer = new com.itextpdf.text.pdf.PdfStamper(doc, out);
                writer.close();
            }
        } catch (IOException | com.itextpdf.text.DocumentException e) {
            e.printStackTrace();
            owner.activity.runOnUiThread(() -> {
                owner.activity.progressDialog.dismiss();
                Toast.makeText(owner.activity, R.string.saverr, Toast.LENGTH_SHORT).show();
            });
            // Returning here keeps the success block below from opening a viewer after a failed
            // save.
            return;
        }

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

    public SavePagesRunnable(final PageOrganizerActivity.SaveDestinationListener owner, final List pages, final Uri outputUri)
    {
        this.owner = owner;
        this.pages = pages;
        this.outputUri = outputUri;
    }
}
