/*
 * RecyclerView adapter that shows each PageItem as a card with its title, thumbnail and a menu
 * button, reading directly from the shared pages list. Binding wires three listeners per row: the
 * menu opens page options for that position, and touching the title or tapping the thumbnail
 * starts a drag through the PageActions callback.
 */
package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.core.PageActions;

import com.garsano.pdfview.R;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter implements ItemDragCallback.DragAdapter {
    /**
     * The caller's list itself is stored, so removals made elsewhere show up once the adapter is
     * notified.
     */
    public final ArrayList<PageItem> pages;
    public final PageActions actions;
    public final GridLayoutManager layoutManager;
    public final Context context;

    public PageAdapter(final Context context, final ArrayList<PageItem> pages, final PageActions actions, final GridLayoutManager layoutManager)
    {
        this.actions = actions;
        this.pages=pages;
        this.layoutManager = layoutManager;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position)
    {
        // View type is 1 when the span count is 1, otherwise 2; both use the same card_row
        // layout.
        if (layoutManager.getSpanCount() == 1)
        {
            return 1;
        }else
        {
            return 2;
        }
    }

    @Override
    public PageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // One card_row layout serves every view type; the type from getItemViewType is not used
        // here.
        final View view = LayoutInflater.from(context).inflate(R.layout.card_row, parent, false);
        PageViewHolder holder = new PageViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int p)
    {
        PageViewHolder h = (PageViewHolder) holder;
        // Titles are shown with a "p " prefix; for example, title 3 appears as "p 3".
        h.titleView.setText("p " + pages.get(p).title);
        h.imageView.setImageBitmap(pages.get(p).thumbnail);
        // The menu listener captures the bound position, so after pages are removed or moved the
        // rows must be rebound for positions to stay correct.
        h.menuButton.setOnClickListener(new PageMenuClickListener(this, p));
        h.titleView.setOnTouchListener(new PageTouchListener(this, h));
        h.imageView.setOnClickListener(new PageImageClickListener(this, h));
    }

    @Override
    public int getItemCount()
    {
        return pages.size();
    }


    public class PageViewHolder extends RecyclerView.ViewHolder {
        public final Button titleView;
        public final ImageView imageView;
        public final ImageButton menuButton;

        public PageViewHolder(final View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txtTitle);
            imageView = itemView.findViewById(R.id.imageView);
            menuButton = itemView.findViewById(R.id.showpopup);
        }
    }
}
