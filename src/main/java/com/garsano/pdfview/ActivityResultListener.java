/*
 * Receives the results of the pickers that MainActivity launches and routes each one by the
 * request code MainActivity saved in pendingRequestCode before launching, because the launcher
 * callback itself carries no code. A picked folder (101) gets persistable access, is saved as
 * "lasturi" and is reloaded by FolderReloadTask. Picked documents (23) go through
 * UriPermissionTask when several are chosen, or are added directly when only one is. A single Uri
 * under code 40 is handed to CopyUriTask. Cancelled results and results without data are ignored.
 */
package com.garsano.pdfview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.pdf.FolderReloadTask;
import app.pdf.UriPermissionTask;
import app.pdf.CopyUriTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityResultListener implements ActivityResultCallback<ActivityResult>{

    public final MainActivity activity;

    public ActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                switch (activity.pendingRequestCode) {
                    case 101: {
                        // ADD PERSISTABLE PERMISSION TO THE URI AND RELOAD FILELIST
                        activity.lastUri = data.getData();
                        // Making the grant persistable keeps the folder readable after restarts,
                        // which onCreate relies on when it reloads the saved "lasturi".
                        activity.getContentResolver().takePersistableUriPermission(
                                activity.lastUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.rescanNeeded = true;  // TO RESCAN THE FILES LIST FOR THE CHOSEN FOLDER
                        String uriString = activity.lastUri.toString();
                        activity.prefs.edit().putString("lasturi", uriString).apply();

                        activity.progressDialog.show();
                        // Each background task gets its own one-thread pool. Calling shutdown
                        // right after execute still lets the queued task run, and the thread ends
                        // once that task finishes.
                        ExecutorService executorService = Executors.newFixedThreadPool(1);
                        executorService.execute(new FolderReloadTask(this));
                        executorService.shutdown();
                        break;
                    }
                    case 23: {
                        // ClipData is set when the user selected more than one document. Its item
                        // count is passed along so the task can go through every item off the UI
                        // thread.
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            activity.progressDialog.show();

                            ExecutorService executor = Executors.newFixedThreadPool(1);
                            executor.execute(new UriPermissionTask(this, count, data));
                            executor.shutdown();
                        } else {
                            Uri pickedUri = data.getData();
                            try {
                                activity.getContentResolver().takePersistableUriPermission(pickedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (Exception e) { e.printStackTrace(); }
                            // A single document is handled on the UI thread: addDocument puts it
                            // first in both lists and in the database, and then the adapter
                            // redraws.
                            MainActivity.addDocument(activity, pickedUri);
                            activity.fileAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 40: {
                        Uri pickedUri = data.getData();

                        ExecutorService executorService = Executors.newFixedThreadPool(1);
                        executorService.execute(new CopyUriTask(this, pickedUri));
                        executorService.shutdown();
                        break;
                    }
                }
            }
        }
    }
}
