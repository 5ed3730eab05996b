/*
 * Passes the save picker's result on to the encryption task. It runs on the main thread when the
 * picker returns, reads both password fields at that moment, and hands them with the chosen uri to
 * EncryptPdfTask. The task also receives this worker, through which it can reach the activity.
 * Cancelled or empty results do nothing.
 */
package com.garsano.pdfview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.pdf.EncryptPdfTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Result callback of the save picker of EncryptPdfActivity: on RESULT_OK it shows the progress
 * dialog and writes the encrypted copy to the chosen document on a worker thread.
 */
public class EncryptPdfWorker implements ActivityResultCallback<ActivityResult> {
    public final EncryptPdfActivity activity;

    public EncryptPdfWorker(EncryptPdfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri uri = data.getData();
                // The dialog is shown on the main thread before the task starts, so it is already
                // up when the work begins.
                activity.progressDialog.show();
                // A one-thread pool is made for each result, so the file work stays off the main
                // thread.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new EncryptPdfTask(this, uri, activity.userPassword.getText().toString(),
                        activity.ownerPassword.getText().toString()));
                // shutdown lets the queued task finish, then the single thread ends.
                executor.shutdown();
            }
        }
    }
}
