package app.pdf;

import android.net.Uri;

import c.e.b.u0.x3;

import com.garsano.pdfview.MergePdfActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Joins the selected documents into "pdfmerged.pdf" in the app's external files folder,
 * overwriting any earlier result.
 */
public class MergeTask implements Runnable {
    
    public MergeTask(MergePdfActivity activity, String outputName) {
        this.activity = activity;
        this.outputName = outputName;
    }
    
 public void run(){MergePdfActivity activity = this.activity;
    // The outputName passed in is used as the password for every input document.
    String password = this.outputName;
             // With one selection or none, nothing is merged and only the cleanup runs.
             if(activity.selectedPaths.size()>1)
                try {
                    c.e.b.j document = new c.e.b.j();
                    c.e.b.u0.e1 copy = new c.e.b.u0.e1(document, new FileOutputStream(activity.getExternalFilesDir(null) + File.separator + "pdfmerged.pdf"));
                    document.b();
                    x3 reader;
                    for (String s : activity.selectedPaths) {

                        InputStream is = activity.getContentResolver().openInputStream(Uri.parse(s));
                        // The stream must be a FileInputStream, since its channel size picks the
                        // source.
                        FileChannel fc = ((FileInputStream) is).getChannel();
                        long size = fc.size();
                        final c.e.b.s0.l source;
                        // The limit is 64 * 1024 * 1024 = 67,108,864 bytes. Files up to that size
                        // take the first source type, larger ones the second.
                        if (size <= 64 * 1024 * 1024)
                            source = new c.e.b.s0.d_2(fc);
                        else
                            source = new c.e.b.s0.j(fc);
                        reader = new x3(new c.e.b.s0.e_2(source));

                        byte[] arr = password.equals("")?null:password.getBytes();
                        c.e.b.u0.c3 doc2 = new c.e.b.u0.c3(reader, arr);
                        copy.a0(doc2);
                    }
                    document.close();
                    activity.launchSaveDialog();
                } catch (c.e.b.k | IOException e) {
                    activity.runOnUiThread(new MergeErrorTask(activity, e));
                }
            // Posted in every case, so the selection is cleared after both success and failure.
            activity.runOnUiThread(new ClearFilesTask(this));
        }
    public final MergePdfActivity activity;
    public final String outputName;
}
