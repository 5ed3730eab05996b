/*
 * Button listener for the extract dialog that cancels the dialog for whichever button it is
 * attached to.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.pdfview.ExtractPdfPagesActivity;

public class ExtractCancelClickListener implements DialogInterface.OnClickListener {
    public  ExtractCancelClickListener(ExtractPdfPagesActivity activity){

    }
    public void onClick(DialogInterface dialog, int button) {
        dialog.cancel();
    }
}
