/*
 * Shows each entry of a list of image URI strings as a grid cell in a RecyclerView, loading the
 * image with Glide and passing taps on the image or on its popup button to PageActions with the
 * cell's position. The cell count follows the list, and the view type follows the
 * GridLayoutManager's current span count.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.core.PageActions;

import com.bumptech.glide.Glide;

import com.garsano.pdfview.R;

import java.util.ArrayList;
import java.util.Objects;

public class ThumbnailAdapter extends RecyclerView.Adapter implements DragSwipeCallback.DragAdapterHost {

     /**
      * getItemCount reads this list directly, so the adapter's notify methods have to be called
      * after the list is changed.
      */
     public final ArrayList<String> imageUris;
      public final PageActions clickListener;
      /**
       * Only its span count is read, to choose the view type.
       */
      public final GridLayoutManager layoutManager;
      public final Context context;

    public ThumbnailAdapter(Context context, ArrayList<String> imageUris, PageActions clickListener, GridLayoutManager layoutManager){
        this.clickListener = clickListener;
        this.imageUris = imageUris;
        this.layoutManager = layoutManager;
        this.context = context;
    }

    @Override
    public int getItemCount(){
        return imageUris.size();
    }

    /**
     * The view type is 1 for a single column and 2 otherwise; onCreateViewHolder inflates the same
     * layout for both.
     */
    @Override
    public int getItemViewType(int position) {
        if (getSpanCount() == 1) {
            return 1;
        }
        return 2;
    }

    private int getSpanCount(){
        return layoutManager.getSpanCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.card_image_row, parent, false);
        return new ThumbnailViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        ThumbnailViewHolder vh = (ThumbnailViewHolder) holder;
        // Each string is parsed as a URI on every bind, and Glide loads it into the cell's image
        // view.
        Uri uri = Uri.parse(imageUris.get(position));

        Glide.with(context).load(uri).into(vh.imageView);

        // Both listeners are set again on every bind and carry the position passed to that bind.
        vh.popupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickListener.openPageActions(v, position);
            }

        });

        vh.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickListener.openImage(position, vh.imageView);
            }

        });
    }

    /**
     * Looks up the image view and the popup button once, when the cell is inflated.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder{
        public final ImageView imageView;
        public final ImageButton popupButton;


        public ThumbnailViewHolder(View itemView){
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.popupButton = itemView.findViewById(R.id.showpopup);
        }


    }
}
