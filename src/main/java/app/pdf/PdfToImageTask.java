/*
 * Converts each page of the activity's selected PDF into a PNG inside a new "pdftoimage" folder
 * under a document tree. Android's PdfRenderer draws the page pixels, while an iText PdfReader
 * over the same file feeds the activity's parseAnnotations and drawAnnotations, which paint onto
 * the scaled image. A failure shows an error toast, and a completion toast is posted afterwards in
 * every case.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.GetBufferedRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.PdfToImageActivity;
import com.garsano.pdfview.PdfToImageActivity.ConvertHost;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class PdfToImageTask implements Runnable {
    public final Uri uri;
    public final ConvertHost host;

    public PdfToImageTask(ConvertHost host, Uri uri)
    {
        this.host = host;
        this.uri = uri;

    }

    @Override
    public void run() {
        PdfToImageActivity activity = host.activity;

        Bitmap bitmap;
        DocumentFile documentFile;
        DocumentFile imageFile;
        FileOutputStream fileOutputStream;
        // The uri must be a document-tree URI, because it is opened with fromTreeUri to create the
        // output folder.
        documentFile = DocumentFile.fromTreeUri(activity, uri);

        documentFile = documentFile.createDirectory("pdftoimage");
        try {
            // The input comes from activity.selectedUri; this.uri is only passed to fromTreeUri.
            FileInputStream fileInputStream = ((FileInputStream) activity.getContentResolver().openInputStream(activity.selectedUri));
            FileChannel fc = fileInputStream.getChannel();
            // 67108864 bytes is 64 MiB: files up to that size are read straight through the file
            // channel, and larger ones go through the factory's chosen source.
            RandomAccessSource ras = fc.size() <= 67108864L ? new FileChannelRandomAccessSource(fc) : new RandomAccessSourceFactory().createBestSource(fc);

            GetBufferedRandomAccessSource buffered = new GetBufferedRandomAccessSource(ras);
            RandomAccessFileOrArray reader = new RandomAccessFileOrArray(buffered);
            PdfReader pdfDocument = new PdfReader(reader, null);
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(activity.selectedUri, "r");
            PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
            int n = renderer.getPageCount();

            PdfRenderer.Page page = null;
            for (int i = 0; i < n; i++) {
                // PdfRenderer allows only one open page at a time, so the previous page is closed
                // before the next one is opened.
                if (page != null)
                    page.close();
                page = renderer.openPage(i);
                // Page sizes are in points (1/72 inch), so this renders at 192 dpi: a
                // 612-point-wide page becomes 612 * 192 / 72 = 1632 pixels.
                int w = (int) (192 * page.getWidth() / 72.0);
                int h = (int) (192 * page.getHeight() / 72.0);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.drawColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // The target width is 150 dpi; the same 612-point page gives 612 * 150 / 72 = 1275
                // pixels, and the 192-dpi render is scaled to that width.
                int scaledWidth = page.getWidth() * 150 / 72;
                Bitmap scaledBitmap = BitmapHelper.scaleToWidth(bitmap, scaledWidth, false);
                // Page numbers passed to iText are 1-based, and the scaled size is given so that
                // annotation positions match the saved image.
                activity.parseAnnotations(pdfDocument, (i + 1), scaledBitmap.getWidth(), scaledBitmap.getHeight());
                activity.drawAnnotations(scaledBitmap, pdfDocument, (i + 1));
                imageFile = documentFile.createFile("image/*", "page_" + (i + 1) + ".png");
                fileOutputStream = ((FileOutputStream) activity.getContentResolver().openOutputStream(imageFile.getUri()));
                try {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 95, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
            }
            if (page != null)
                page.close();
            renderer.close();

            parcelFileDescriptor.close();
            // Closing the reader also closes the channel and the input stream under it.
            pdfDocument.close();
        } catch (Exception ex) {
            activity.runOnUiThread(new ShowErrorToast(activity, ex));
        }
        // Reached after the catch as well, so the completion toast also follows an error toast.
        host.activity.runOnUiThread(new TaskCompleteToast(this));
    }


}
