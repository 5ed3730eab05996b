package app.pdf;

import android.view.MenuItem;
import android.view.View;

import b.b.i.r0;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

public final class FileMenuClickListener implements View.OnClickListener {
    public final FileListFragment adapter;
    public final RecentFile item;
    public final int position;
    public final String fileName;
    public FileMenuClickListener(FileListFragment a, RecentFile f, int p, String n) {
        adapter = a;
        item = f;
        position = p;
        fileName = n;
    }
    @Override
    public final void onClick(View v) {
        FileListFragment a = this.adapter;
        RecentFile f = this.item;
        int p = this.position;
        String n = this.fileName;
        r0 popmenu= new r0(a.activity, v);
        popmenu.a().inflate(R.menu.popmenu, popmenu.b);
        b.b.h.i.g m = popmenu.b;
        int defmode = MainActivity.defaultMode;
        if(defmode == 1) {
            MenuItem s = m.findItem(R.id.duplicate);
            s.setVisible(false);
        }
        popmenu.e = new FileMenuListener(a, f, p, n);
        popmenu.b();
    }
}
