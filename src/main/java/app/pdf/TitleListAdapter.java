package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garsano.pdfview.R;

import java.util.List;

/**
 * Adapter to bind a FileRecord List to a view
 * <p>
 */
public class TitleListAdapter extends ArrayAdapter {
    
    /**
     * Inflater used when constructing views.
     */
    public final LayoutInflater inflater;
    /**
     * The raw List from the constructor is stored unchecked, so its elements must be FileRecord.
     */
    public final List<FileRecord> items;
    public final int layoutRes;

    public TitleListAdapter(Context context, int layoutResourceId, int textViewResourceId, List items) {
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
     * Every row has the same view type, so row views are reused between positions; getView sets the
     * title each time.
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
            TitleViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new TitleViewHolder();
                convertView = inflater.inflate(layoutRes, parent, false);
                viewHolder.title = convertView.findViewById(R.id.txt_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TitleViewHolder) convertView.getTag();
            }
            FileRecord record = items.get(position);
            String title = record.name;
            title = title.replaceFirst("\\.[^.]*$", "");
            viewHolder.title.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * The one view type of getItemViewType.
     */
    @Override
    public int getViewTypeCount() {

        return 1;
    }

    /**
     * static Class to hold the views of a row
     * <p>
     *  Use this type for the convertView tag in getView in the adapter
     */

    public static class TitleViewHolder {
        public TextView title;
    }

}
