/*
 * Confirm handler for the page-range dialog. It stores the typed range on the activity, then asks
 * the system document picker to create a PDF whose result goes to pickFileLauncher. If no picker
 * exists, it extracts into the app's external files folder and reports the path in a toast.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garsano.pdfview.ExtractPdfPagesActivity;

import java.io.File;

public class SaveDocumentClickListener implements DialogInterface.OnClickListener {
    public SaveDocumentClickListener(ExtractPdfPagesActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }
 public void onClick(DialogInterface dialog, int button) {
        // The range is stored before either path below, so the extraction reads the text as it was
        // when the button was clicked.
        activity.pageRange =text.getText().toString();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // The millisecond timestamp gives each suggested file name a distinct value between saves.
        intent.putExtra(Intent.EXTRA_TITLE, "extract" + System.currentTimeMillis() + ".pdf");
        try {
            activity.pickFileLauncher.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            // No document picker available: save into the app's files folder instead
            File file = new File(activity.getExternalFilesDir(null) + File.separator + "extract" + System.currentTimeMillis()
                    + ".pdf");
            // FileProvider turns the private file into a content URI. getUriForFile throws
            // IllegalArgumentException if no provider with this authority covers that folder.
            activity.extractPages(FileProvider.getUriForFile(activity, "com.garsano.pdfview", file));
            Toast.makeText(activity, "Saved:" + file.getPath(), Toast.LENGTH_LONG).show();
        }
    }
    public final ExtractPdfPagesActivity activity;
    public final EditText text;
}
