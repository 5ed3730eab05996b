/*
 * Tells the user that a split task finished and closes its progress dialog. When run, it shows a
 * short custom toast with the taskcomplete string, a colon and the given message, then dismisses
 * the activity's progress dialog if one is set. The activity is reached through the owning split
 * task's owner.
 */
package app.pdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.R;

public final class TaskCompleteNotifier implements Runnable {

    public final SplitTask owner;
    public final String message;

    @Override
    public final void run() {
        Activity activity = owner.owner.activity;

        StringBuilder builder = new StringBuilder();

        // For the message "3 files", the toast reads the taskcomplete string followed by ": 3
        // files".
        String toastOut = builder.append(owner.owner.activity.getString(R.string.taskcomplete)).append(": ").append(message).toString();
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);

        TextView textView = layout.findViewById(R.id.txtsms);
        textView.setText(toastOut);
        textView.setTextColor(Color.WHITE);
        layout.setPadding(5, 5, 5, 1);
        // Toast creation needs a thread with a looper, so this runnable has to run on such a
        // thread, like the UI thread.
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        ProgressDialog progressDialog = owner.owner.activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public TaskCompleteNotifier(SplitTask owner, String message) {
        this.owner = owner;
        this.message = message;
    }
}
