package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.garsano.pdfview.R;

import java.util.List;

/**
 * Adapter to bind a FileRecord List to a view
 * <p>
 */
public class CheckableFileAdapter extends ArrayAdapter {

    /**
     * Inflater used when constructing views.
     */
    public final LayoutInflater inflater;
    /**
     * The raw List from the constructor is stored unchecked, so its elements must be FileRecord.
     */
    public final List<FileRecord> items;
    public final int layoutRes;

    public CheckableFileAdapter(Context context, int layoutResourceId, int textViewResourceId, List items) {
        super(context, layoutResourceId, textViewResourceId, items);
        layoutRes = layoutResourceId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * All rows share one view type; getView sets the title and check state of a reused row.
     */
    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    /*Return a view showing the title for the item in this position
     *Use a static class for the convertView for performance
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            CheckableViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new CheckableViewHolder();
                convertView = inflater.inflate(layoutRes, parent, false);
                viewHolder.title = convertView.findViewById(R.id.txt_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CheckableViewHolder) convertView.getTag();
            }
            FileRecord record = items.get(position);
            String nm = record.name;
            nm = nm.replaceFirst("\\.[^.]*$", "");
            viewHolder.title.setText(nm);
            // The row is checked only when the record has exactly one page.
            if (record.checked == 1) {
                viewHolder.title.setChecked(true);
            } else {
                viewHolder.title.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * The adapter contract needs view types below this count; the one type used is 0.
     */
    @Override
    public int getViewTypeCount() {

        return 500;
    }

    /**
     * static Class to hold the views of a row
     * <p>
     *  Use this type for the convertView tag in getView in the adapter
     */

    public static class CheckableViewHolder {
        public CheckedTextView title;
    }

}
