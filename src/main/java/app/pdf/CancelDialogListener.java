/*
 * Dialog button listener that cancels its dialog for any button, so the dialog's cancel handling
 * runs before it is dismissed.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.pdfview.PdfViewActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public  CancelDialogListener(PdfViewActivity activity){

    }
    public void onClick(DialogInterface dialog, int button) {
        dialog.cancel();
    }
}
