/*
 * Shows the reloaded allFiles in the list and closes the progress dialog.
 */
package app.pdf;

import android.app.ProgressDialog;

import com.garsano.pdfview.MainActivity;

/**
 * FolderReloadTask posts this to the UI thread after allFiles has been reloaded.
 */
public final class UpdateViewTask implements Runnable {
    public final FolderReloadTask holder;

    @Override
    public final void run() {
        MainActivity activity = holder.owner.activity;

        activity.shownFiles.clear();
        activity.shownFiles.addAll(activity.allFiles);
        activity.fileAdapter.notifyDataSetChanged();
        ProgressDialog dialog = holder.owner.activity.progressDialog;
        // The dialog may be null or already dismissed, so it is checked before dismissing.
        if (dialog != null && dialog.isShowing()) {
            holder.owner.activity.progressDialog.dismiss();
        }
    }

    public UpdateViewTask(FolderReloadTask holder) {
        this.holder = holder;
    }
}
