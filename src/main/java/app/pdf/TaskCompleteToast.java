/*
 * Given a PdfToImageTask, shows a short custom task-complete toast on the host activity, then
 * closes the host's progress dialog if one exists.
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

import java.util.Objects;

public final class TaskCompleteToast implements Runnable
{
    public final PdfToImageTask task;

    @Override
    public final void run()
    {
        final Activity activity = task.host.activity;
        // Fails fast with a NullPointerException if the host holds no activity, before any view
        // work.
        Objects.requireNonNull(activity);
        final String message = activity.getString(R.string.taskcomplete);
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View toastLayout = inflater.inflate(R.layout.toast_layout, null);
        final TextView text = toastLayout.findViewById(R.id.txtsms);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        toastLayout.setPadding(5,5,5,1);
        final Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
        final ProgressDialog dialog = task.host.activity.progressDialog;
        // The dialog may be null, so it is dismissed only when present; the toast is shown either
        // way.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    public TaskCompleteToast(final PdfToImageTask holder)
    {
        this.task = holder;
    }
}
