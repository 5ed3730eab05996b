/*
 * Posted to the UI thread by MergeTask when a merge fails. It shows the processerr string in the
 * shared custom toast layout and prints the caught exception's stack trace.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.MergePdfActivity;
import com.garsano.pdfview.R;

public class MergeErrorTask implements Runnable {
    public MergeErrorTask(MergePdfActivity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }
    
    @Override
    public void run() {
        String txt = activity.getString(R.string.processerr);
        LayoutInflater inflater = activity.getLayoutInflater();
        // A null parent is passed because the toast view has no parent until the toast is shown.
        View layout =inflater.inflate(R.layout.toast_layout,null );
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(txt);
        text.setTextColor(Color.WHITE);
        // Padding is 5 pixels on three sides and 1 at the bottom, matching the other toast tasks.
        layout.setPadding(5,5,5,1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        
        // The trace is printed only after the toast is shown, so logging never delays the message.
        error.printStackTrace();
    }
public final MergePdfActivity activity;
public final Exception error;
}
