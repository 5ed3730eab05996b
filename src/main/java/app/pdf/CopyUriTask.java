/*
 * Copies the bytes of the host activity's pickedUri into the destination uri, then registers the
 * destination with MainActivity.addDocument and refreshes the file list on the UI thread. Any
 * exception instead posts the failcopy toast. The copy runs on whatever thread runs this task, and
 * only the list update and the toast are posted to the UI thread.
 */
package app.pdf;

import android.net.Uri;
import android.widget.Toast;

import com.garsano.pdfview.ActivityResultListener;
import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.io.InputStream;
import java.io.OutputStream;

public class CopyUriTask implements Runnable {

    public final ActivityResultListener host;
    public final Uri uri;

    @Override
    public void run() {
        // A null stream from the resolver throws inside the try and ends in the failcopy toast,
        // like a read or write error.
        try (InputStream in = host.activity.getContentResolver().openInputStream(host.activity.pickedUri);
             OutputStream out = host.activity.getContentResolver().openOutputStream(uri)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.addDocument(host.activity, uri);
                    host.activity.fileAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(host.activity, host.activity.getString(R.string.failcopy), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public CopyUriTask(ActivityResultListener host, Uri uri) {
        this.host = host;
        this.uri = uri;
    }
}
