package app.pdf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsano.pdfview.MainActivity;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final FileListFragment adapter;
    public final int position;
    public final String fileName;
    public DeleteFileListener(FileListFragment a, int p, String n) {
        adapter = a;
        position = p;
        fileName = n;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FileListFragment a = this.adapter;
        int p = this.position;
        String n = this.fileName;
        ((MainActivity) a.activity).allFiles.remove(a.files.get(p));
        if (MainActivity.defaultMode == 0) {
            a.files.remove(p);
            a.notifyDataSetChanged();
            SQLiteOpenHelper db = a.dbHelper;
            try {
                db.getWritableDatabase().delete("tblfiles", "filename=?", new String[]{n});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(MainActivity.defaultMode == 1) {
            a.files.remove(p);
            a.notifyDataSetChanged();
            SQLiteOpenHelper db = a.dbHelper;
            try {
                db.getWritableDatabase().delete("tblfilesce", "filename=?", new String[]{n});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(MainActivity.defaultMode == 2) {
            a.files.remove(p);
            a.notifyDataSetChanged();
            SQLiteOpenHelper db = a.dbHelper;
            try {
                db.getWritableDatabase().delete("tblfilesfa", "filename=?", new String[]{n});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
