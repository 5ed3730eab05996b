/*
 * Shows the openerr string in the shared custom toast layout for ExtractImagesActivity.
 * ImageExtractTask posts it to the UI thread when reading the selected PDF throws an IOException.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.ExtractImagesActivity;
import com.garsano.pdfview.R;

public class OpenErrorToastTask implements Runnable {
    @Override
    public void run() {
        String txt = activity.getString(R.string.openerr);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, because the toast takes ownership of the view when setView is
        // called.
        View layout =inflater.inflate(R.layout.toast_layout,null );
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(txt);
        text.setTextColor(Color.WHITE);
        // Padding is 5 pixels on the left, top and right and 1 at the bottom, the same as the
        // other custom toasts.
        layout.setPadding(5,5,5,1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    
    public OpenErrorToastTask(ExtractImagesActivity activity) {
        this.activity = activity;
    }
    
    public final ExtractImagesActivity activity;
}
