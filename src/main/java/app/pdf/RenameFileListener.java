/*
 * Applies a rename confirmed in a dialog. It takes the typed name and renames the document through
 * DocumentsContract with .pdf appended. On success it replaces the adapter's record at position,
 * swaps the new record into the activity's allFiles, updates the file and recent entries in the
 * database and refreshes the list. Every outcome shows the same custom toast layout: updatesucc on
 * success, and updatefail when the provider returns null or any exception is thrown. A blank or
 * whitespace-only name does nothing.
 */
package app.pdf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.util.Collections;

public final class RenameFileListener implements DialogInterface.OnClickListener {
    public final FileRecyclerAdapter adapter;
    public final EditText nameInput;
    public final DocumentFile document;
    public final int position;
    public final FileRecord item;
    public final String fileName;
    public RenameFileListener(FileRecyclerAdapter adapter, EditText nameInput, DocumentFile document, int position, FileRecord item, String fileName) {
        this.adapter = adapter;
        this.nameInput = nameInput;
        this.document = document;
        this.position = position;
        this.item = item;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The raw text is stored on the adapter before any check and trimmed at each later use, so
        // " report " becomes report.pdf.
        adapter.newName = nameInput.getText().toString();
        if(!adapter.newName.trim().equals("")) {
            Uri uri;
            try {
                // The new display name is the trimmed text plus .pdf, so typing report gives
                // report.pdf.
                uri = DocumentsContract.renameDocument(adapter.activity.getContentResolver(), document.getUri(), adapter.newName.trim() + ".pdf");
                if(uri != null) {
                    // On success the entry keeps its date and label but takes the new name and the
                    // returned URI, since a renamed document may get a new URI. Both helper
                    // updates are keyed by the old name fileName.
                    adapter.files.set(position, new FileRecord(item.date, adapter.newName.trim() + ".pdf", uri.toString(), item.label));
                    // replaceAll matches by equals against item, so every equal entry in allFiles
                    // is replaced, not only the first.
                    Collections.replaceAll(((MainActivity) adapter.activity).allFiles, item, adapter.files.get(position));
                    // These steps run only after the provider rename succeeded. If one throws, the
                    // catch shows updatefail even though the document and both lists already hold
                    // the new name.
                    adapter.dbHelper.updateFile(fileName, adapter.newName.trim() + ".pdf", uri.toString());
                    adapter.dbHelper.updateRecent(fileName, adapter.newName.trim() + ".pdf", uri.toString());
                    adapter.notifyDataSetChanged();
                    {
                        String sms;
                        sms = adapter.activity.getString(R.string.updatesucc);
                        LayoutInflater inflater = adapter.activity.getLayoutInflater();
                        View view = inflater.inflate(R.layout.toast_layout, null);
                        TextView txtInfo = view.findViewById(R.id.txtsms);
                        txtInfo.setText(sms);
                        txtInfo.setTextColor(Color.WHITE);
                        view.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(adapter.activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();
                    }
                } else {
                    // A null URI from renameDocument leaves the lists and database unchanged.
                    String sms;
                    sms = adapter.activity.getString(R.string.updatefail);
                    LayoutInflater inflater = adapter.activity.getLayoutInflater();
                    View view = inflater.inflate(R.layout.toast_layout, null);
                    TextView txtInfo = view.findViewById(R.id.txtsms);
                    txtInfo.setText(sms);
                    txtInfo.setTextColor(Color.WHITE);
                    view.setPadding(5, 5, 5, 1);
                    Toast toast = new Toast(adapter.activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                }
            } catch(Exception e) {
                // Reached on an exception from the rename itself or from any later update step.
                String sms;
                sms = adapter.activity.getString(R.string.updatefail);
                LayoutInflater inflater = adapter.activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.toast_layout, null);
                TextView txtInfo = view.findViewById(R.id.txtsms);
                txtInfo.setText(sms);
                txtInfo.setTextColor(Color.WHITE);
                view.setPadding(5, 5, 5, 1);
                Toast toast = new Toast(adapter.activity);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();
            }
        }
    }
}
