/*
 * Closes the progress dialog that the activity holds, reaching it through the owning extract
 * runnable; when no dialog is set, it does nothing.
 */
package app.pdf;

import android.app.ProgressDialog;

public final class DismissProgressTask implements Runnable {

   public final ExtractTextRunnable owner;

   @Override
   public final void run() {
      ProgressDialog progressDialog = owner.owner.activity.progressDialog;

      if (progressDialog != null) {
         progressDialog.dismiss();
      }
   }

   public DismissProgressTask(ExtractTextRunnable owner) {
      this.owner = owner;
   }
}
