/*
 * Opens the tapped file in the PDF view screen. A click builds an explicit intent with a custom
 * action and the file record as the "fpath" extra; if the target activity is missing, the error is
 * only printed.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.garsano.pdfview.PdfViewActivity;

public final class OpenFileListener implements View.OnClickListener {

   public final FileRecyclerAdapter host;
   public final FileRecord file;

   @Override
   public final void onClick(View view) {
      Intent viewlist = new Intent(host.activity, PdfViewActivity.class);
      viewlist.setAction("com.garsano.pdfview_viewlistaction");
      // Putting the record object as an extra requires its class to be Serializable or Parcelable.
      viewlist.putExtra("fpath", file);

      try {
         host.activity.startActivity(viewlist);
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
      }
   }

   public OpenFileListener(FileRecyclerAdapter host, FileRecord file) {
      this.host = host;
      this.file = file;
   }
}
