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

import c.c.a.h$a;

import com.garsano.pdfview.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Shows one thumbnail for each URI string in imageUris.
 */
public class ThumbnailAdapter extends RecyclerView.e_2 implements DragSwipeCallback.DragAdapterHost {

     public final ArrayList<String> imageUris;
      public final PageActions clickListener;
      public final GridLayoutManager layoutManager;
      public final Context context;

    public ThumbnailAdapter(Context context, ArrayList<String> imageUris, PageActions clickListener, GridLayoutManager layoutManager){
        this.clickListener = clickListener;
        this.imageUris = imageUris;
        this.layoutManager = layoutManager;
        this.context = context;
    }

    @Override
    public int a(){
        return imageUris.size();
    }

    /**
     * The view type is 1 for a single column and 2 otherwise; e inflates the same layout for both.
     */
    @Override
    public int c(int position) {
        if (getSpanCount() == 1) {
            return 1;
        }
        return 2;
    }

    private int getSpanCount(){
        return layoutManager.H;
    }

    @Override
    public RecyclerView.b0 e(ViewGroup parent, int viewType){
        View first_view = LayoutInflater.from(context).inflate(R.layout.card_image_row, parent, false);
        return new ThumbnailViewHolder(first_view);
    }


    @Override
    public void d(RecyclerView.b0 holder, int position){
        ThumbnailViewHolder vh = (ThumbnailViewHolder) holder;
        // The URI is loaded into imageView, with options picked from its scale type.
        c.c.a.i requestManager = c.c.a.b_2.d(context);
        Uri uri = Uri.parse(imageUris.get(position));
        c.c.a.h request = new c.c.a.h(requestManager.e, requestManager, Drawable.class, requestManager.f_3).w(uri);
        ImageView imageView = vh.imageView;
        c.c.a.s.j.a();
        // A layout without R.id.imageView fails here with NullPointerException.
        Objects.requireNonNull(imageView, "Argument must not be null");

        // Pick the request options that match the view's scale type.
        c.c.a.q.a_2 options = request;
        // The request keeps its own options when bit 2048 of request.e is set, when request.r is
        // false, or when no scale type is set.
        if (!c.c.a.q.a_2.e(request.e, 2048) && request.r && imageView.getScaleType() != null) {
            switch (h$a.$SwitchMap$android$widget$ImageView$ScaleType[imageView.getScaleType().ordinal()]) {
                case 1:
                    options = request.clone().f(c.c.a.m.w.c.l.c_4, new c.c.a.m.w.c.i());
                    break;
                case 2:
                    options = request.clone().f(c.c.a.m.w.c.l.b, new c.c.a.m.w.c.j());
                    options.C = true;
                    break;
                case 3:
                case 4:
                case 5:
                    options = request.clone().f(c.c.a.m.w.c.l.a, new c.c.a.m.w.c.q());
                    options.C = true;
                    break;
                case 6:
                    options = request.clone().f(c.c.a.m.w.c.l.b, new c.c.a.m.w.c.j());
                    options.C = true;
                    break;
                default:
                    break;
            }
        }

        Class transcodeClass = request.G;
        c.c.a.q.j.e_2 target;
        // The request was built for Drawable, so the d_2 branch is taken. A class that is neither
        // Bitmap nor a Drawable throws.
        if (Bitmap.class.equals(transcodeClass)) {
            target = new c.c.a.q.j.b_2(imageView);
        } else {
            if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                        + ", try .as*(Class).transcode(ResourceTranscoder)");
            }
            target = new c.c.a.q.j.d_2(imageView);
        }
        request.v(target, null, options, c.c.a.s.e_2.a);

        // position is the value bound with this row, and both handlers keep it until the row is
        // bound again.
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

    public class ThumbnailViewHolder extends RecyclerView.b0{
        public final ImageView imageView;
        public final ImageButton popupButton;


        public ThumbnailViewHolder(View itemView){
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.popupButton = itemView.findViewById(R.id.showpopup);
        }


    }
}
