/*
 * Reports a failed page extraction with the same custom toast that the merge and image error tasks
 * build.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.ExtractPdfPagesActivity;
import com.garsano.pdfview.R;

/**
 * Closes the progress dialog and shows processerr in the shared custom toast layout. It must run
 * on the UI thread.
 */
public class ExtractErrorTask implements Runnable {
    public ExtractErrorTask(ExtractPdfPagesActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // The dialog is dismissed with no null check, so progressDialog must already be set when
        // this task runs.
        activity.progressDialog.dismiss();
        String txt = activity.getString(R.string.processerr);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with a null parent because a toast view is not attached to any
        // parent before it is shown.
        View layout =inflater.inflate(R.layout.toast_layout,null );
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(txt);
        text.setTextColor(Color.WHITE);
        // Padding is 5 pixels on the left, top and right and 1 at the bottom, the same values the
        // other toast tasks use.
        layout.setPadding(5,5,5,1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        
    }
public final ExtractPdfPagesActivity activity;
}
