/*
 * Click handler for the viewer's clear button. The removal is left to the activity's undoLast, and
 * the view is redrawn afterwards.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Removes the selected annotation, or the last one of the current mode, and clears the selection.
 * The clear button hides when there was nothing to remove.
 */
public class ClearClickListener implements View.OnClickListener {
    public final PdfViewActivity activity;

    public ClearClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean removed = activity.undoLast();
        // The selection is dropped, so a second click does not remove at the same index again.
        activity.selectedAnnot = null;
        // The redraw runs whether or not anything was removed, so a dropped selection's highlight
        // also goes away.
        activity.pdfView.invalidate();
        // undoLast returning false means nothing was left to undo.
        if (!removed) {
            activity.btClear.setVisibility(View.GONE);
        }
    }
}
