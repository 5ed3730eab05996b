/*
 * Runnable meant for the UI thread that shows a short custom toast with the open-error text from
 * the activity's resources.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.ExtractTextActivity;
import com.garsano.pdfview.R;

public class OpenErrorToast implements Runnable{
    public final ExtractTextActivity activity;

    @Override
    public void run() {
        String message = activity.getString(R.string.openerr);
        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent, so the layout root's own layout parameters are ignored and
        // the toast supplies its own.
        final View toastLayout = inflater.inflate(R.layout.toast_layout, null);
        final TextView text = toastLayout.findViewById(R.id.txtsms);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        // Padding values are raw pixels, not density-independent units.
        toastLayout.setPadding(5, 5, 5, 1);
        final Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

    public OpenErrorToast(final ExtractTextActivity activity)
    {
        this.activity = activity;
    }
}
