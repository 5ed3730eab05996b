/*
 * Shows a popup menu for a file row, anchored on the tapped view. It hands item clicks to a
 * FileMenuListener built from the same adapter, record, position and name.
 */
package app.pdf;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

public final class FileMenuClickListener implements View.OnClickListener {
    public final FileRecyclerAdapter adapter;
    public final FileRecord item;
    public final int position;
    public final String fileName;
    public FileMenuClickListener(FileRecyclerAdapter adapter, FileRecord item, int position, String fileName) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
        this.fileName = fileName;
    }
    @Override
    public final void onClick(View v) {
        PopupMenu popmenu= new PopupMenu(adapter.activity, v);
        popmenu.inflate(R.menu.popmenu);
        android.view.Menu menu = popmenu.getMenu();
        // Mode 1 hides the duplicate action, and every other mode shows the full menu.
        if(MainActivity.defaultMode == 1) {
            MenuItem duplicateItem = menu.findItem(R.id.duplicate);
            duplicateItem.setVisible(false);
        }
        popmenu.setOnMenuItemClickListener(new FileMenuListener(adapter, item, position, fileName));
        popmenu.show();
    }
}
