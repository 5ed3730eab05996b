/*
 * ArrayAdapter behind a single-choice file list. It inflates its own item layout and stores a
 * ViewHolder as the view's tag. Each record's name is shown without its extension. The radio
 * button is checked only where the position equals the public selectedPosition, which is set from
 * outside this class.
 */
package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsano.pdfview.R;

import java.util.List;

/**
 * Adapter that shows each FileRecord's name with a radio button. Only the row at selectedPosition
 * is checked.
 */
public class RadioFileListAdapter extends ArrayAdapter {

   /**
    * Obtained once in the constructor from the activity's system service.
    */
   public final LayoutInflater inflater;
    /**
     * The same list is given to the superclass, so both refer to one list of records.
     */
    public final List<FileRecord> items;
    public final int itemLayout;
    /**
     * -1 checks no row, because no position equals it.
     */
    public int selectedPosition = -1;
    public static class ViewHolder {
        public TextView titleView;
        public RadioButton radioButton;
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a record when the list changes.
        return position;
    }


    /**
     * Every row has the same view type, so a row's view is reused for any position; getView sets its
     * title and check state.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Counts the held list directly, so adding or removing records changes the row count at the
     * next refresh.
     */
    public int getCount() {
        return items.size();
    }

    public RadioFileListAdapter(androidx.appcompat.app.AppCompatActivity activity, int layoutResourceId,
                            int textViewResourceId, List<FileRecord> items) {
        // The text view id goes to the superclass, but getView inflates itemLayout itself and
        // looks up R.id.txt_title.
        super(activity, layoutResourceId, textViewResourceId, items);
        itemLayout = layoutResourceId;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder=null;
            // A fresh view gets its holder stored as a tag; recycled views bring that holder back,
            // which avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(itemLayout, parent, false);
                holder.titleView = convertView.findViewById(R.id.txt_title);
                holder.radioButton = convertView.findViewById(R.id.rb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String filename=items.get(position).name;
            // Drops the extension, so "report.v2.pdf" shows "report.v2". A name without a dot is
            // shown whole.
            filename = filename.replaceFirst("\\.[^.]*$", "");
            holder.titleView.setText(filename);
            // Both branches set the state, because a reused holder may carry another row's check.
            if (selectedPosition==position)
                holder.radioButton.setChecked(true);
            else
                holder.radioButton.setChecked(false);

        }catch (Exception e){
            // Errors while binding are only logged, and convertView is returned in whatever state
            // binding reached.
            e.printStackTrace();
        }
        return convertView;
    }


}
