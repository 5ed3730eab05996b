/*
 * For the first count items of the intent's clip data, takes persistable read and write permission
 * and registers each uri through MainActivity.addDocument. Afterwards, on the UI thread, it
 * refreshes the file list and dismisses the progress dialog if it is showing.
 */
package app.pdf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.garsano.pdfview.ActivityResultListener;
import com.garsano.pdfview.MainActivity;

public class UriPermissionTask implements Runnable {

    public final ActivityResultListener host;
    public final int count;
    public final Intent intent;

    @Override
    public void run() {
        // The clip data must be non-null and count must not exceed its item count, or getItemAt
        // throws outside the try.
        for (int i=0; i<count; i++) {
            ClipData cd = intent.getClipData();
            ClipData.Item item=cd.getItemAt(i);
            Uri uri = item.getUri();

            try {
                host.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (Exception e) {
                // A refused permission is only logged, and the uri is still added.
                e.printStackTrace();
            }
            MainActivity.addDocument(host.activity, uri);
        }
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.activity.fileAdapter.notifyDataSetChanged();

                if (host.activity.progressDialog!=null && host.activity.progressDialog.isShowing()){
                    host.activity.progressDialog.dismiss();
                }
            }
        });

    }

    public UriPermissionTask(ActivityResultListener host, int count, Intent intent) {
        this.host = host;
        this.count = count;
        this.intent = intent;
    }
}
