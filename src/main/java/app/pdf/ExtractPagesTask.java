package app.pdf;

import android.net.Uri;

import c.e.b.d0;
import c.e.b.g0;
import c.e.b.u0.c3;
import c.e.b.u0.j3;
import c.e.b.u0.x3;

import com.garsano.pdfview.ExtractPdfPagesActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the listed pages of the activity's selected PDF into a new document at outputUri, then
 * opens the output on the UI thread.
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
        ExtractPdfPagesActivity this_ = this.activity;
        List pages = this.pageNumbers;
        Uri uri = this.outputUri;
        String password = this_.password;
        g0 pSize = d0.b;
        c.e.b.j document = new c.e.b.j(pSize, 0f, 0f, 0f, 0f);
        try {
            FileInputStream is = (FileInputStream) this_.getContentResolver().openInputStream(this_.selectedUri);
            FileChannel fc = is.getChannel();

            c.e.b.s0.l source;
            // Inputs of at most 67108864 bytes (64 MiB) use the d_2 source and larger ones use j.
            if (fc.size() <= (long) 67108864) {
                source = new c.e.b.s0.d_2(fc);
            } else {
                source = new c.e.b.s0.j(fc);
            }

            c.e.b.s0.l source1 = source;
            c.e.b.s0.e_2 bufSource = new c.e.b.s0.e_2(source1);
            x3 sourceReader = new x3(bufSource);
            // An empty password is passed as null, not as an empty array; getBytes uses the
            // platform default charset.
            byte[] pass = password.equals("") ? null : password.getBytes();
            c3 reader = new c3(sourceReader, pass);
            int pageCount = reader.k();
            j3 writer = new j3(document, this_.getContentResolver().openOutputStream(uri));
            document.b();

            Iterator iterator = pages.iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();
                int pageNumber = (Integer) element;
                // Page numbers above pageCount are skipped without notice.
                if (pageNumber <= pageCount) {
                    writer.b0(writer.n0(reader, pageNumber));
                }
            }
            document.close();

        } catch (c.e.b.r0.a_2 e) {
            // Only this exception type is reported to the user; the others are only logged.
            this_.runOnUiThread(new ExtractErrorTask(this_));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (c.e.b.k e) {
            e.printStackTrace();
        }

        // Runs on every path, including after a caught exception.
        this_.runOnUiThread(new OpenPdfRunnable(this_, uri));
    }

}
