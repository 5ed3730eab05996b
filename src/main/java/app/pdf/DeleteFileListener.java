/*
 * Handles the confirm button of a delete dialog. It removes the record at position from the
 * activity's allFiles and, for modes 0 to 2, also from the adapter list and from that mode's
 * table.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.pdfview.MainActivity;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final FileRecyclerAdapter adapter;
    public final int position;
    public final String fileName;
    public DeleteFileListener(FileRecyclerAdapter adapter, int position, String fileName) {
        this.adapter = adapter;
        this.position = position;
        this.fileName = fileName;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((MainActivity) adapter.activity).allFiles.remove(adapter.files.get(position));
        // Each mode has its own table. Any other mode removes the record only from allFiles.
        if (MainActivity.defaultMode == 0) {
            adapter.files.remove(position);
            adapter.notifyDataSetChanged();
            try {
                // Deletes all rows with this name. The list changes first, so a database failure
                // is only logged and the row still disappears from the view.
                adapter.dbHelper.getWritableDatabase().delete("tblfiles", "filename=?", new String[]{fileName});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(MainActivity.defaultMode == 1) {
            adapter.files.remove(position);
            adapter.notifyDataSetChanged();
            try {
                adapter.dbHelper.getWritableDatabase().delete("tblfilesce", "filename=?", new String[]{fileName});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(MainActivity.defaultMode == 2) {
            adapter.files.remove(position);
            adapter.notifyDataSetChanged();
            try {
                adapter.dbHelper.getWritableDatabase().delete("tblfilesfa", "filename=?", new String[]{fileName});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
