package app.pdf;

import android.net.Uri;

import c.e.b.u0.x3;

import com.garsano.pdfview.SplitPdfActivity;
import com.garsano.pdfview.SplitPdfActivity.SplitPdfListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Splits the selected file into chunks of splitPageCount pages. TaskCompleteNotifier is always
 * posted afterwards, even after an error.
 */
public class SplitTask implements Runnable {
    public final SplitPdfListener owner;
    public final Uri uri;

    @Override
    public void run() {
        SplitPdfActivity activity = owner.activity;
        Uri uri = this.uri;

        int splitPageCount = activity.splitPageCount;
        String password = activity.pendingPassword;
        String parentPathName = uri.getPath();

        try {
            b.l.a.a_2 documentFile = b.l.a.a_2.d(activity, uri);
            b.l.a.a_2 subDirs = documentFile.a("split_files");
            parentPathName = documentFile.f().getPath();
            InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(activity.filteredFiles.get(activity.selectedPosition).uri));
            FileInputStream inputStream1 = (FileInputStream) inputStream;
            FileChannel fileChannel = inputStream1.getChannel();


            // Sources of up to 67108864 bytes use one implementation and larger ones use the
            // other.
            c.e.b.s0.l byteSource = fileChannel.size() <= 67108864L ?
                    new c.e.b.s0.d_2(fileChannel) : new c.e.b.s0.j(fileChannel);

            c.e.b.s0.e_2 bufferedSource = new c.e.b.s0.e_2(byteSource);
            x3 pdfReader = new x3(bufferedSource);
            // An empty password is passed as null instead of as empty bytes.
            c.e.b.u0.c3 pdfDocument = new c.e.b.u0.c3(pdfReader, password.equals("") ? null : password.getBytes());

            // splitPageCount must be positive, because 0 never advances. For example, 10 pages
            // with a count of 3 start chunks at 1, 4, 7 and 10.
            for (int pageNum = 1; pageNum <= pdfDocument.k(); pageNum+=splitPageCount) {
                // Writes into split_files when that directory was created, otherwise next to the
                // document.
                activity.writeSplitPages(pageNum, splitPageCount, pdfDocument, subDirs != null ? subDirs : documentFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new ErrorToastTask(activity, e));
        }

        owner.activity.runOnUiThread(new TaskCompleteNotifier(this, parentPathName));
    }

    public SplitTask(SplitPdfListener owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }
}
