/*
 * Shows the generic processerr message in a custom toast built from toast_layout, then prints the
 * exception's stack trace; since it touches views, PdfToImageTask posts it with runOnUiThread.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.PdfToImageActivity;
import com.garsano.pdfview.R;

public class ShowErrorToast implements Runnable
{
    public final PdfToImageActivity activity;
    public final Exception error;
    public ShowErrorToast(PdfToImageActivity activity, Exception error)
    {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        String processerr=activity.getString(R.string.processerr);
        View view;
        TextView text;
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.toast_layout, null);
        text = view.findViewById(R.id.txtsms);
        text.setText(processerr);
        text.setTextColor(Color.WHITE);
        view.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);

        toast.setView(view);
        toast.show();
        // The toast never shows the exception's details; they reach only the stack-trace output.
        error.printStackTrace();
    }
}
