/*
 * Splits the selected PDF into chunks of splitPageCount pages, which the activity's
 * writeSplitPages writes into a split_files folder under the chosen tree. The file at
 * selectedPosition in filteredFiles is read through its FileChannel and opened by iText with the
 * pending password. A failure posts an error toast, and the completion notice is posted in either
 * case.
 */
package app.pdf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.SplitPdfActivity;
import com.garsano.pdfview.SplitPdfActivity.SplitPdfListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class SplitTask implements Runnable {
    public final SplitPdfListener owner;
    public final Uri uri;

    @Override
    public void run() {
        SplitPdfActivity activity = owner.activity;

        int splitPageCount = activity.splitPageCount;
        String password = activity.pendingPassword;
        // The tree URI's own path is kept if the document tree cannot be opened.
        String parentPathName = uri.getPath();

        try (InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(activity.filteredFiles.get(activity.selectedPosition).path))) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
            DocumentFile splitDir = documentFile.createDirectory("split_files");
            parentPathName = documentFile.getUri().getPath();
            // The content resolver's stream must be a FileInputStream so that its channel can be
            // reached.
            FileInputStream fileInputStream = (FileInputStream) inputStream;
            FileChannel fileChannel = fileInputStream.getChannel();


            // Channels of at most 67108864 bytes get a FileChannelRandomAccessSource; larger ones
            // use the factory's best source.
            com.itextpdf.text.io.RandomAccessSource byteSource = fileChannel.size() <= 67108864L ?
                    new com.itextpdf.text.io.FileChannelRandomAccessSource(fileChannel) : new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(fileChannel);

            com.itextpdf.text.io.GetBufferedRandomAccessSource bufferedSource = new com.itextpdf.text.io.GetBufferedRandomAccessSource(byteSource);
            RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(bufferedSource);
            // An empty password opens the file without one.
            com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(randomAccess, password.equals("") ? null : password.getBytes());

            // With 10 pages and a count of 3, chunks start at pages 1, 4, 7 and 10; the count must
            // be at least 1. A null split_files folder falls back to the tree root.
            for (int pageNum = 1; pageNum <= reader.getNumberOfPages(); pageNum+=splitPageCount) {
                activity.writeSplitPages(pageNum, splitPageCount, reader, splitDir != null ? splitDir : documentFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new ErrorToastTask(activity, e));
        }

        // Posted after any error toast, so both reach the UI thread in that order, and the
        // notifier gets the last known parent path.
        owner.activity.runOnUiThread(new TaskCompleteNotifier(this, parentPathName));
    }

    public SplitTask(SplitPdfListener owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }
}
