package app.pdf;

import android.net.Uri;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.ExtractPdfPagesActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the listed pages of the activity's selected PDF into a new document at outputUri, then
 * opens the output on the UI thread. When that fails, the user is told and the output is not opened.
 */
public final class ExtractPagesTask implements Runnable {
    public final ExtractPdfPagesActivity activity;
    public final List pageNumbers;
    public final Uri outputUri;

    public ExtractPagesTask(ExtractPdfPagesActivity activity, List pageNumbers, Uri outputUri) {
        this.activity = activity;
        this.pageNumbers = pageNumbers;
        this.outputUri = outputUri;
    }

    @Override
    public final void run() {
        String password = activity.password;
        com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4, 0f, 0f, 0f, 0f);
        try (FileInputStream is = (FileInputStream) activity.getContentResolver().openInputStream(activity.selectedUri);
             OutputStream os = activity.getContentResolver().openOutputStream(outputUri)) {
            FileChannel fc = is.getChannel();

            com.itextpdf.text.io.RandomAccessSource source;
            // Inputs of at most 67108864 bytes (64 MiB) use a file channel source and larger ones
            // the factory's best source.
            if (fc.size() <= 67108864) {
                source = new com.itextpdf.text.io.FileChannelRandomAccessSource(fc);
            } else {
                source = new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(fc);
            }

            com.itextpdf.text.io.GetBufferedRandomAccessSource bufSource = new com.itextpdf.text.io.GetBufferedRandomAccessSource(source);
            RandomAccessFileOrArray sourceReader = new RandomAccessFileOrArray(bufSource);
            // An empty password is passed as null, not as an empty array; getBytes uses the
            // platform default charset.
            byte[] pass = password.equals("") ? null : password.getBytes();
            PdfReader reader = new PdfReader(sourceReader, pass);
            int pageCount = reader.getNumberOfPages();
            PdfSmartCopy writer = new PdfSmartCopy(document, os);
            document.open();

            Iterator iterator = pageNumbers.iterator();

            while (iterator.hasNext()) {
                int pageNumber = (Integer) iterator.next();
                // Page numbers above pageCount are skipped without notice.
                if (pageNumber <= pageCount) {
                    writer.addPage(writer.getImportedPage(reader, pageNumber));
                }
            }
            document.close();

        } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
            // Every failure is reported to the user, and the output is not opened.
            activity.runOnUiThread(new ExtractErrorTask(activity));
            return;
        } catch (IOException e) {
            e.printStackTrace();
            activity.runOnUiThread(new ExtractErrorTask(activity));
            return;
        } catch (com.itextpdf.text.DocumentException | com.itextpdf.text.ExceptionConverter e) {
            e.printStackTrace();
            activity.runOnUiThread(new ExtractErrorTask(activity));
            return;
        }

        // Runs only after the pages were written.
        activity.runOnUiThread(new OpenPdfRunnable(activity, outputUri));
    }

}
