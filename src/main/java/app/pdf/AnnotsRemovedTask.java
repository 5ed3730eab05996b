/*
 * Shows a short custom toast with the annotsremoved text, deletes the given file, then has the
 * activity reopen a document by calling openDocument with an empty string.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;

import java.io.File;

public class AnnotsRemovedTask implements Runnable {
    public final PdfViewActivity activity;
    public final File file;

    @Override
    public void run() {
        String message = activity.getString(R.string.annotsremoved);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.toast_layout, null);
        TextView tv = v.findViewById(R.id.txtsms);
        tv.setText(message);
        tv.setTextColor(Color.WHITE);
        v.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
        // The delete result is ignored, so openDocument runs whether or not the file was removed.
        file.delete();
        activity.openDocument("");
    }

    public AnnotsRemovedTask(PdfViewActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }
}
