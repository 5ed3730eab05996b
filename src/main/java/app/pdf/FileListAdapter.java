/*
 * Supplies list rows for a list of file records. Each new row is inflated from the given layout
 * once, and its title view is cached in a holder stored as the row's tag. Later calls reuse that
 * holder to show the record's name without its extension. Count and item come straight from the
 * items list, and the position doubles as the id.
 */
package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garsano.pdfview.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter {
    public final LayoutInflater inflater;
    public final int resource;
    public final List<FileRecord> items;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its record when the list is reordered or
        // changed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every row has the same view type, so any recycled row is reused; getView sets its title.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileListAdapter.ViewHolder holder = null;

        try {
            // A new row is inflated and its title lookup cached; the cast in the other branch
            // relies on every recycled row carrying the holder set here.
            if (convertView == null) {
                holder = new FileListAdapter.ViewHolder();
                convertView = this.inflater.inflate(this.resource, parent, false);
                holder.title = convertView.findViewById(R.id.txt_title);
                convertView.setTag(holder);
            } else {
                holder = (FileListAdapter.ViewHolder) convertView.getTag();
            }

            String name = this.items.get(position).name;
            // Shows the name without its extension, so "report.v2.pdf" is shown as "report.v2". A
            // name without a dot is shown whole.
            String fname = name.replaceFirst("\\.[^.]*$", "");
            holder.title.setText(fname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public FileListAdapter(Context context, int resource, int textViewResourceId, List items) {
        super(context, resource, textViewResourceId, items);
        this.resource = resource;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        public TextView title;
    }
}
