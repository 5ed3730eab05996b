/*
 * Shows the taskcomplete message in a custom toast built from toast_layout with white text, then
 * dismisses the progress dialog of the extraction task's activity if one exists; it inflates views
 * and shows a toast, so it has to run on the UI thread.
 */
package app.pdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.R;

public final class ShowCompleteToast implements Runnable
{
    public final ImageExtractTask owner;
    public ShowCompleteToast(ImageExtractTask owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The activity is reached through the task's own owner, two hops from this runnable.
        Activity activityRef = owner.owner.activity;
        String taskcomplete=activityRef.getString(R.string.taskcomplete);
        View view;
        TextView text;
        LayoutInflater inflater = activityRef.getLayoutInflater();
        view = inflater.inflate(R.layout.toast_layout, null);
        text = view.findViewById(R.id.txtsms);
        text.setText(taskcomplete);
        text.setTextColor(Color.WHITE);
        view.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activityRef);
        toast.setDuration(Toast.LENGTH_SHORT);

        toast.setView(view);
        toast.show();

        // The null check covers the case where no progress dialog was ever created.
        ProgressDialog progressDialog = owner.owner.activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }
}
