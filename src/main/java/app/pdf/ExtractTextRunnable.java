/*
 * Background job that opens the PDF currently selected in the extract-text screen, pulls the text
 * of each page in order and writes it into a new extracted_text.txt inside the folder tree the
 * user picked. An I/O or null failure shows an error toast on the UI thread. After the try
 * finishes either way, DismissProgressTask is posted to the UI thread.
 */
package app.pdf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.ExtractTextActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class ExtractTextRunnable implements Runnable{

    public final ExtractTextActivity.SaveDestinationListener owner;
    public final Uri uri;

    @Override
    public void run() {
        ExtractTextActivity activity = owner.activity;
        Objects.requireNonNull(activity);

        final DocumentFile dir = DocumentFile.fromTreeUri(activity, uri);
        try {
            final FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(Uri.parse(
                    activity.visibleItems.get(activity.selectedIndex).path))).getChannel();

            final com.itextpdf.text.io.RandomAccessSource source;
            long size = channel.size();
            // Channels up to 64 MiB (67108864 bytes) are read through a plain channel source;
            // larger ones use whatever source the factory's createBestSource picks.
            if ((size <= 67108864L)) {
                source = new com.itextpdf.text.io.FileChannelRandomAccessSource(channel);
            } else {
                source = new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(channel);
            }
            final com.itextpdf.text.io.GetBufferedRandomAccessSource buffer = new com.itextpdf.text.io.GetBufferedRandomAccessSource(source);
            final RandomAccessFileOrArray reader = new RandomAccessFileOrArray(buffer);
            // An empty stored password is passed as null, so the document is opened without one.
            final com.itextpdf.text.pdf.PdfReader doc = new com.itextpdf.text.pdf.PdfReader(reader, activity.password.equals("") ? null : activity.password.getBytes());
            // A null tree from fromTreeUri or a failed createFile surfaces as a
            // NullPointerException and takes the error-toast path.
            final DocumentFile output = dir.createFile("text/plain", "extracted_text.txt");
            final FileOutputStream os = (FileOutputStream) activity.getContentResolver().openOutputStream(output.getUri());
            try {
                // Pages are numbered from 1 up to and including doc.getNumberOfPages().
                for (int i = 1; i <= doc.getNumberOfPages(); ++i) {
                    final String s = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(doc, i);
                    // Each page's text is followed by a newline and encoded with the platform
                    // default charset.
                    byte[] bytes = (s + "\n").getBytes();
                    os.write(bytes, 0, bytes.length);
                }
                os.flush();
            } finally {
                os.close();
                // Closing the reader also closes the channel and the input stream under it.
                doc.close();
            }
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
            activity.runOnUiThread(new OpenErrorToast(activity));
        }
        owner.activity.runOnUiThread(new DismissProgressTask(this));
    }

    public ExtractTextRunnable(final ExtractTextActivity.SaveDestinationListener owner, final Uri uri)
    {
        this.owner = owner;
        this.uri = uri;
    }
}
