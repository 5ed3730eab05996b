/*
 * Background step of a folder refresh. It loads the files at the activity's last URI into
 * allFiles, then posts UpdateViewTask, which gets this task so it can reach the activity.
 */
package app.pdf;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.ActivityResultListener;

/**
 * Reloads files off the UI thread, then hands the view update to UpdateViewTask on the UI thread.
 */
public class FolderReloadTask implements Runnable {

    public final ActivityResultListener owner;

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        // allFiles is written from the worker thread before the UI post is queued.
        activity.allFiles = activity.loadFiles(activity.lastUri);
        owner.activity.runOnUiThread(new UpdateViewTask(this));
    }

    public FolderReloadTask(ActivityResultListener owner) {
        this.owner = owner;
    }
}
