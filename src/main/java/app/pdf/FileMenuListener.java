/*
 * Handles the popup menu for one file row. Depending on the chosen item, it asks the user to
 * confirm a delete, shares the file, starts a document picker to duplicate it, opens a rename
 * dialog, adds it to favourites, or checks it for encryption before printing. The record, its row
 * index and a path are fixed at construction and passed to the delete and rename listeners, which
 * make the change only after the user confirms. All feedback uses toasts built from the shared
 * toast layout, and every branch reports the click as handled.
 */
package app.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class FileMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

    public final FileRecyclerAdapter owner;
    public final FileRecord file;
    /**
     * Row position of the file, passed on to the delete and rename listeners.
     */
    public final int index;
    /**
     * Path handed only to the delete listener; the share, duplicate, rename and print cases use
     * file.path instead.
     */
    public final String path;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        Toast toast;
        View layout;
        switch (item.getItemId()) {
            case R.id.delete: {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
                alert.setTitle(owner.activity.getString(R.string.deldiatitle));
                // The confirmation text follows the app-wide default mode: 0 picks delconfirm, 1
                // picks delrconfirm and any other value picks delfconfirm.
                int mode = MainActivity.defaultMode;
                String message = mode == 0 ? owner.activity.getString(R.string.delconfirm) : (mode == 1 ? owner.activity.getString(R.string.delrconfirm) : owner.activity.getString(R.string.delfconfirm));
                alert.setMessage(message);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                // Deletion happens only in this listener when OK is pressed; Cancel has a null
                // listener, so it just closes the dialog.
                DeleteFileListener deleteListener = new DeleteFileListener(owner, index, this.path);
                alert.setPositiveButton(R.string.ok, deleteListener);
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
                break;
            }
            case R.id.share: {
                // file.path is parsed as a URI string and sent unchanged as the stream extra.
                Uri uri = Uri.parse(file.path);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The grants let the receiving app open the shared content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // If the chooser cannot start, the failure is only logged. A null exception
                // message becomes the text "null" through String.valueOf, so the log call always
                // gets a non-null string.
                try {
                    owner.activity.startActivity(Intent.createChooser(shareIntent, "Share file via"));
                } catch (Exception e) {
                    String message = String.valueOf(e.getMessage());
                    Objects.requireNonNull(message);
                    Log.e("error=", message);
                }
                break;
            }
            case R.id.duplicate: {
                // The adapter's activity must be a MainActivity; any other activity throws
                // ClassCastException here.
                MainActivity mainActivity = (MainActivity) owner.activity;

                // The picker returns its result asynchronously, so the source URI and request code
                // 40 are stored on the activity before launch, for the code that handles the
                // result.
                mainActivity.pickedUri = Uri.parse(file.path);
                Intent intentPick = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intentPick.addCategory(Intent.CATEGORY_OPENABLE);
                intentPick.setType("application/pdf");
                intentPick.putExtra(Intent.EXTRA_TITLE, "copy.pdf");
                mainActivity.pendingRequestCode = 40;

                mainActivity.pickerLauncher.launch(intentPick, null);
                break;
            }
            case R.id.rename: {
                // fromSingleUri only wraps the URI; getName below queries the provider and may
                // return null.
                androidx.documentfile.provider.DocumentFile docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(owner.activity, Uri.parse(file.path));
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(owner.activity, R.style.AlertDialogTheme);
                alert.setTitle(owner.activity.getString(R.string.renfile));

                EditText editText = new EditText(owner.activity);
                String name = docFile.getName();

                // With no name, a failure toast is shown and no dialog opens. Otherwise a
                // ".pdf" ending is cut, so "notes.pdf" shows as "notes".
                if (name == null) {
                    layout = owner.activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView textView = layout.findViewById(R.id.txtsms);
                    textView.setText(owner.activity.getString(R.string.updatefail));
                    textView.setTextColor(Color.WHITE);
                    layout.setPadding(5, 5, 5, 1);
                    toast = new Toast(owner.activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                } else {
                    // Drop the ".pdf" extension, if any, from the shown name
                    String filename = name.toLowerCase().endsWith(".pdf") ? name.substring(0, name.length() - 4) : name;
                    // The check ignores case, so "Scan.PDF" is shown as "Scan", while the name
                    // passed to the listener keeps its original case and extension.
                    editText.setText(filename);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    alert.setView(editText);
                    // The full current name goes to the listener alongside the edited text.
                    RenameFileListener renameListener = new RenameFileListener(owner, editText, docFile, index, file, name);
                    // The listener gets the edit box itself and reads the edited text only when OK
                    // is pressed.
                    alert.setPositiveButton("OK", renameListener);
                    alert.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                    alert.show();
                }
                break;
            }
            case R.id.addfav: {
                // Favourites are matched by name only, so a second file with the same name is
                // skipped silently, with no toast.
                if (!owner.dbHelper.existsFavorite(file.name)) {
                    // A result of -1 from insertFavorite marks a failed insert and shows the
                    // failure toast.
                    if (owner.dbHelper.insertFavorite(file) != -1L) {
                        layout = owner.activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        ((TextView) layout.findViewById(R.id.txtsms)).setText(owner.activity.getString(R.string.favadded));
                        ((TextView) layout.findViewById(R.id.txtsms)).setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        toast = new Toast(owner.activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    } else {
                        layout = owner.activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        ((TextView) layout.findViewById(R.id.txtsms)).setText(owner.activity.getString(R.string.favaddfail));
                        ((TextView) layout.findViewById(R.id.txtsms)).setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        toast = new Toast(owner.activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }
                }

                break;
            }
            case R.id.print: {
                androidx.documentfile.provider.DocumentFile printFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(owner.activity, Uri.parse(file.path));
                // Stored on the adapter, whose printDocument is checked below before a print job
                // is started.
                owner.printDocument = printFile;
                // Stays false when the file cannot be read; a password error marks it locked
                boolean isLocked = false;

                try {
                    // The whole file is read into memory and opened with no password, just to
                    // learn whether it is encrypted.
                    InputStream stream = owner.activity.getContentResolver().openInputStream(printFile.getUri());
                    com.itextpdf.text.io.RandomAccessSource source;

                    try {
                        byte[] docBytes = com.itextpdf.text.io.StreamUtil.inputStreamToArray(stream);
                        source = new com.itextpdf.text.io.RandomAccessSourceFactory().createSource(docBytes);
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // With no password, an encrypted file either fails with BadPasswordException
                    // or opens with isEncrypted true; both paths lead to the locked toast.
                    com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(new com.itextpdf.text.pdf.RandomAccessFileOrArray(source), null, false);
                    isLocked = reader.isEncrypted();
                    reader.close();
                } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
                    isLocked = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // An encrypted file is refused with a toast instead of a print job.
                if (isLocked) {
                    layout = owner.activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView textView = layout.findViewById(R.id.txtsms);
                    textView.setText(owner.activity.getString(R.string.printerrencrypted));
                    textView.setTextColor(Color.WHITE);
                    layout.setPadding(5, 5, 5, 1);
                    toast = new Toast(owner.activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                } else {
                    PrintManager printManager = (PrintManager) owner.activity.getSystemService(Context.PRINT_SERVICE);

                    StringBuilder jobNameBuilder = new StringBuilder();

                    // For an app name X, the job is named "X Document".
                    String jobName = jobNameBuilder.append(owner.activity.getString(R.string.app_name)).append(" Document").toString();
                    // Printing goes through the adapter's printAdapter; when no printDocument is
                    // set, the print-error toast is shown instead.
                    if (owner.printDocument != null) {
                        printManager.print(jobName, owner.printAdapter, null);
                    } else {
                        layout = owner.activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        TextView textView = layout.findViewById(R.id.txtsms);
                        textView.setText(owner.activity.getString(R.string.printerr));
                        textView.setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        toast = new Toast(owner.activity);

                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }
                }
                break;
            }
            default:
                return true;
        }

        return true;
    }

    public FileMenuListener(FileRecyclerAdapter owner, FileRecord file, int index, String path) {
        this.owner = owner;
        this.file = file;
        this.index = index;
        this.path = path;
    }

}
