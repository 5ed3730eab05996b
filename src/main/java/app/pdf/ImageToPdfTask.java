/*
 * Writes the activity's selected images into one PDF at the given content URI, then opens the
 * result in PdfViewActivity. The page orientation is read from a radio group, and each image is
 * compressed to JPEG by the activity and scaled to fit the page. All UI work is posted with
 * runOnUiThread: dismissing the dialog, showing the error toast and launching the viewer. A
 * document or I/O error ends the run early with the processerr toast.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.itextpdf.text.pdf.PdfWriter;

import com.garsano.pdfview.ImageToPDFActivity;
import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;

import java.io.IOException;
import java.io.OutputStream;

public class ImageToPdfTask implements Runnable{
    public final ImageToPDFActivity activity;
    public final Uri uri;
    public ImageToPdfTask(ImageToPDFActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }
    @Override
    public void run() {

        RadioGroup rg = activity.findViewById(R.id.rgorien);
        // This is the checked button's position among the group's children, not its view id.
        // Position 1 takes the landscape (rotated) A4; any other position, including -1 when nothing
        // is checked, keeps portrait A4.
        int position = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
        com.itextpdf.text.Rectangle pageSize;
        if(position == 1) {
            pageSize = com.itextpdf.text.PageSize.A4.rotate();
        } else {
            pageSize = com.itextpdf.text.PageSize.A4;
        }
        // Margins in points are 36 left, 36 right, 0 top and 36 bottom.
        com.itextpdf.text.Document document = new com.itextpdf.text.Document(pageSize, 36, 36, 0, 36);
        OutputStream output = null;
        try {
            output = activity.getContentResolver().openOutputStream(uri);
            // attach a writer for the output stream to the document
            PdfWriter.getInstance(document, output);
            // The writer is attached before open, and open must come before any add.
            document.open();
            for (int i = 0; i < activity.imagePaths.size(); i++) {
                byte[] jpeg = activity.compressImage(Uri.parse(activity.imagePaths.get(i)));
                // Images whose compression returns null are skipped without notice.
                if(jpeg != null) {
                    com.itextpdf.text.Image img = new com.itextpdf.text.Jpeg(jpeg);
                    // Fits the image to the whole page, not the area inside the margins. Portrait
                    // A4 is 595 by 842 points, so a 1000 by 1000 image becomes 595 by 595.
                    img.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                    img.setAlignment(com.itextpdf.text.Image.MIDDLE);
                    document.add(img);
                    document.add(new com.itextpdf.text.Paragraph());
                }
            }
            document.close();
        } catch (com.itextpdf.text.DocumentException | IOException e) {
            e.printStackTrace();
            try {
                // The failure skipped document.close, so the stream is closed here, and any close
                // error is ignored.
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            activity.runOnUiThread(() -> {
                activity.progressDialog.dismiss();
                Toast.makeText(activity, R.string.processerr, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Reached only when the PDF was written; a failure above shows processerr instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.progressDialog.dismiss();
                try {
                    Intent intent = new Intent(activity, PdfViewActivity.class);
                    intent.setAction("viewpdf");
                    intent.putExtra("uri", uri.toString());
                    activity.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
