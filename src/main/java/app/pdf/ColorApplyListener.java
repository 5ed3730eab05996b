/*
 * Handles the confirm button of a colour dialog: it copies the selected colour and the seek bar's
 * progress into the viewer activity's ink settings, restyles the newest highlight and the newest
 * ink annotation when each qualifies, and asks the page view to redraw.
 */
package app.pdf;

import android.content.DialogInterface;
import android.widget.SeekBar;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.colorview.CustomView;

import java.util.Objects;

public final class ColorApplyListener implements DialogInterface.OnClickListener
{
    public final PdfViewActivity activity;
    public final CustomView colorView;
    public final SeekBar thicknessBar;

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        Objects.requireNonNull(activity);
        dialog.dismiss();
        activity.inkColor = colorView.getColorSelected();
        // The raw progress value becomes the width, so a bar at 8 gives a stroke width of 8.
        activity.strokeWidth = thicknessBar.getProgress();
        if ((activity.highlights.size() > 0))
        {
            final int last = (activity.highlights.size() - 1);
            final MarkupAnnotation markup = activity.highlights.get(last);
            // Only the last highlight is touched, and only when it is not hidden; an empty list
            // skips this step.
            if (!(markup.hidden))
            {
                markup.color = activity.inkColor;
                markup.strokeWidth = activity.strokeWidth;
                activity.highlights.set(last, markup);
            }
        }
        if ((activity.inkAnnots.size() > 0))
        {
            final int lastInk = (activity.inkAnnots.size() - 1);
            final InkAnnotation ink = activity.inkAnnots.get(lastInk);
            // The newest ink stroke takes the new style only once it is closed and while it is not
            // selected.
            if ((ink.closed && !(ink.selected)))
            {
                ink.color = activity.inkColor;
                ink.strokeWidth = activity.strokeWidth;
            }
        }
        activity.pdfView.invalidate();
    }

    public ColorApplyListener(final PdfViewActivity activity, final CustomView colorView, final SeekBar thicknessBar)
    {
        this.activity = activity;
        this.colorView = colorView;
        this.thicknessBar = thicknessBar;
    }
}
