/*
 * Shows an exception's message in a short toast built from the custom toast_layout, with white
 * text and small padding. SplitTask posts it with runOnUiThread, because the toast is built and
 * shown on the UI thread.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.R;
import com.garsano.pdfview.SplitPdfActivity;

public class ErrorToastTask implements Runnable {
    public final SplitPdfActivity activity;
    public final Exception error;

    @Override
    public void run() {
        // getMessage can be null, and then the toast shows empty text.
        String errorMessage = this.error.getMessage();
        LayoutInflater li = activity.getLayoutInflater();

        // Inflated without a parent, since the toast owns the view.
        View layout = li.inflate(R.layout.toast_layout, null);

        TextView tv = layout.findViewById(R.id.txtsms);

        tv.setText(errorMessage);
        tv.setTextColor(Color.WHITE);
        layout.setPadding(5, 5, 5, 1);

        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public ErrorToastTask(SplitPdfActivity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }
}
