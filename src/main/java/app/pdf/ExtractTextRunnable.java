package app.pdf;

import android.net.Uri;

import c.e.b.u0.x3;

import com.garsano.pdfview.ExtractTextActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Objects;

/**
 * Worker that writes the text of every page of the selected PDF to extracted_text.txt in the
 * chosen folder, then dismisses progress on the UI thread.
 */
public class ExtractTextRunnable implements Runnable{

    public final ExtractTextActivity.SaveDestinationListener owner;
    public final Uri uri;

    @Override
    public void run() {
        ExtractTextActivity activity = owner.activity;
        Uri file = uri;
        int code = ExtractTextActivity.stateCode;
        Objects.requireNonNull(activity);

        final b.l.a.a_2 dir = b.l.a.a_2.d(activity, file);
        try {
            // The input is taken from the selected visible item and must open as a FileInputStream
            // for the channel cast.
            final FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(Uri.parse(
                    activity.visibleItems.get(activity.selectedIndex).path))).getChannel();

            final c.e.b.s0.l source;
            long size = channel.size();
            // Files of at most 67108864 bytes (64 MiB) use one source type, larger ones the other.
            if ((size <= 67108864L)) {
                source = new c.e.b.s0.d_2(channel);
            } else {
                source = new c.e.b.s0.j(channel);
            }
            final c.e.b.s0.e_2 buffer = new c.e.b.s0.e_2(source);
            final x3 reader = new x3(buffer);
            // An empty password is passed as null, any other as its default-charset bytes.
            final c.e.b.u0.c3 doc = new c.e.b.u0.c3(reader, activity.password.equals("") ? null : activity.password.getBytes());
            final b.l.a.a_2 output = dir.b("text/plain", "extracted_text.txt");
            final FileOutputStream os = (FileOutputStream) activity.getContentResolver().openOutputStream(((b.l.a.c_2) output).b_4);
            // Pages are numbered from 1 up to and including doc.k().
            for (int i = 1; i <= doc.k(); ++i) {
                final String s = c.d.b.c.a_2.w(doc, i);
                byte[] bytes = s.getBytes();
                os.write(bytes, 0, bytes.length);
            }
            os.flush();
            os.close();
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
