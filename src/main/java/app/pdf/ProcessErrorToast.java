/*
 * Shows the processerr string in a custom toast layout with white text. It needs to run on the UI
 * thread, since it builds views and a Toast.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.R;
import com.garsano.pdfview.SelectFileActivity;

public class ProcessErrorToast implements Runnable {
    public final SelectFileActivity activity;
    public  ProcessErrorToast(SelectFileActivity act) {
        activity = act;
    }
    @Override
    public void run() {
        String sms;
        sms = activity.getString(R.string.processerr);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent, so the layout params of the layout's root are ignored.
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView txtInfo = view.findViewById(R.id.txtsms);
        txtInfo.setText(sms);
        txtInfo.setTextColor(Color.WHITE);
        view.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
