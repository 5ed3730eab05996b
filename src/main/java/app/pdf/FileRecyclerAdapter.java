/*
 * Feeds the shared files list into the main RecyclerView. The view type follows the grid manager's
 * current span count, so a span change followed by notifyDataSetChanged inflates every item again
 * as a row or a card. Item clicks go to OpenFileListener, and the menu button goes to
 * FileMenuClickListener. printDocument and newName are public state that this class never writes.
 * dbHelper is taken from the activity.
 */
package app.pdf;

import android.app.Activity;
import android.print.PrintDocumentAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter of the main file list: a row per file with one column, a card per file with
 * two. Listeners are rebuilt on every bind, so they refer to the file and position of that bind.
 */
public class FileRecyclerAdapter extends RecyclerView.Adapter<FileRecyclerAdapter.FileViewHolder> {
    public final Activity activity;
    public final GridLayoutManager layoutManager;
    /**
     * This is the same list object the caller passed, not a copy, so changes made elsewhere show
     * up after a notify call.
     */
    public final List<FileRecord> files;
    public final FilesDbHelper dbHelper;
    /**
     * Last name typed in the rename dialog, without the ".pdf" suffix.
     */
    public String newName;
    /**
     * The document picked for printing; printAdapter writes its bytes.
     */
    public DocumentFile printDocument;
    /**
     * Created once with this adapter as its owner, so it always prints whatever printDocument
     * holds when the framework calls it.
     */
    public final PrintDocumentAdapter printAdapter = new DocumentPrintAdapter(this);
    /**
     * A fixed US locale gives English three-letter months, two-digit days and four-digit years on
     * every device.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    public FileRecyclerAdapter(MainActivity activity, GridLayoutManager layoutManager, ArrayList<FileRecord> files) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        this.files = files;
        this.dbHelper = activity.dbHelper;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the list row (one column), 2 the grid card.
        if (layoutManager.getSpanCount() == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.file_row : R.layout.file_card;
        // attachToRoot is false, because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileRecord file = files.get(position);
        holder.nameView.setText(file.name);
        holder.sizeView.setText(file.label);
        holder.dateView.setText(format.format(file.date.getTime()));
        holder.itemView.setOnClickListener(new OpenFileListener(this, file));
        // The file name is passed separately from the record, along with the bound position.
        holder.menuButton.setOnClickListener(new FileMenuClickListener(this, file, position, file.name));
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so any change to it needs a notify call before the next
        // layout.
        return files.size();
    }

    /**
     * Holds the name, size, date and menu button of one file_row or file_card.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView sizeView;
        public final TextView dateView;
        public final View menuButton;

        public FileViewHolder(View itemView) {
            super(itemView);
            // Both file_row and file_card must define these four ids, because one holder type
            // serves both layouts.
            nameView = itemView.findViewById(R.id.filename);
            sizeView = itemView.findViewById(R.id.filesize);
            dateView = itemView.findViewById(R.id.filedate);
            menuButton = itemView.findViewById(R.id.showpopup);
        }
    }
}
