/*
 * Copies a seek bar's position straight into the activity's strokeWidthProgress field, so whatever
 * reads that field later sees the latest position.
 */
package app.pdf;

import android.widget.SeekBar;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Only records the latest progress as strokeWidthProgress. Changes from the user and from code are both
 * recorded, and touch start and stop do nothing.
 */
public class StrokeWidthSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PdfViewActivity activity;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value is stored as given, with no scaling or clamping, so it stays within whatever
        // range the seek bar was set to.
        activity.strokeWidthProgress = progress;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public StrokeWidthSeekListener(PdfViewActivity activity) {
        this.activity = activity;
    }
}
