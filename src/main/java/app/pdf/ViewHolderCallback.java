/*
 * Lets a list item ask its owner to start dragging that holder.
 */
package app.pdf;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderCallback {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
