/*
 * Merges the selected PDFs, in list order, into pdfmerged.pdf in the app's external files folder
 * using iText PdfCopy. On success it asks the activity to show its save dialog. On failure it
 * deletes the partial file and posts MergeErrorTask. In every case it then posts ClearFilesTask.
 * Both tasks are posted from this thread in order, so the save dialog launches before the
 * selection is cleared.
 */
package app.pdf;

import android.net.Uri;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.MergePdfActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class MergeTask implements Runnable {
    
    public MergeTask(MergePdfActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }
    
 public void run(){
    // The password passed in is used for every input document.
             // With one selection or none, nothing is merged and only the cleanup runs.
             if(activity.selectedPaths.size()>1)
                try (FileOutputStream mergedOut = new FileOutputStream(activity.getExternalFilesDir(null) + File.separator + "pdfmerged.pdf")) {
                    // The document must be opened before addDocument is called and closed before
                    // the output is a complete PDF.
                    com.itextpdf.text.Document document = new com.itextpdf.text.Document();
                    com.itextpdf.text.pdf.PdfCopy copy = new com.itextpdf.text.pdf.PdfCopy(document, mergedOut);
                    document.open();
                    RandomAccessFileOrArray reader;
                    for (String s : activity.selectedPaths) {

                        InputStream is = activity.getContentResolver().openInputStream(Uri.parse(s));
                        // The channel gives the file size and random access without copying the
                        // whole file into memory.
                        FileChannel fc = ((FileInputStream) is).getChannel();
                        long size = fc.size();
                        final com.itextpdf.text.io.RandomAccessSource source;
                        // The limit is 64 × 1024 × 1024 = 67,108,864 bytes. Files up to that size
                        // use a channel source directly, and larger files go through the factory's
                        // createBestSource.
                        if (size <= 64 * 1024 * 1024)
                            source = new com.itextpdf.text.io.FileChannelRandomAccessSource(fc);
                        else
                            source = new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(fc);
                        reader = new RandomAccessFileOrArray(new com.itextpdf.text.io.GetBufferedRandomAccessSource(source));

                        // An empty password becomes null, so unprotected files open without a user
                        // password.
                        byte[] passwordBytes = password.equals("")?null:password.getBytes();
                        com.itextpdf.text.pdf.PdfReader pdfReader = new com.itextpdf.text.pdf.PdfReader(reader, passwordBytes);
                        // Each reader is closed right after its pages are copied, even when
                        // addDocument throws.
                        try { copy.addDocument(pdfReader); } finally { pdfReader.close(); }
                    }
                    // Closing the document writes the end of the PDF. The try-with-resources block
                    // then closes the file stream.
                    document.close();
                    // The save picker (or its fallback toast) must start on the UI thread.
                    activity.runOnUiThread(activity::launchSaveDialog);
                } catch (com.itextpdf.text.DocumentException | IOException e) {
                    // Deleting here means a failed merge never leaves a partial pdfmerged.pdf for
                    // a later save.
                    new File(activity.getExternalFilesDir(null), "pdfmerged.pdf").delete();
                    activity.runOnUiThread(new MergeErrorTask(activity, e));
                }
            // This runs after success, after failure, and when fewer than two files are selected.
            activity.runOnUiThread(new ClearFilesTask(this));
        }
    public final MergePdfActivity activity;
    public final String password;
}
