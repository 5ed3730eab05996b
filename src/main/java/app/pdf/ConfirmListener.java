package app.pdf;

import android.content.DialogInterface;
import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * After the clear is confirmed, the flag is set before PdfSaveTask is submitted, so the task sees
 * it; the clear button is then hidden.
 */
public final class ConfirmListener implements DialogInterface.OnClickListener
{
    public final PdfViewActivity activity;

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        Objects.requireNonNull(activity);
        dialog.dismiss();
        activity.shareAfterSave = true;
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new PdfSaveTask(activity));
        executor.shutdown();
        activity.btClear.setVisibility(View.GONE);
    }

    public ConfirmListener(final PdfViewActivity activity)
    {
        this.activity = activity;
    }
}
