/*
 * Shows a dialog built from rate_dialog. The no-thanks button gets a DismissClickListener, and the
 * OK button gets a PlayStoreClickListener holding this RateDialog and the dialog.
 */
package app.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.garsano.pdfview.R;

public class RateDialog {
    public RateDialog(Activity activity) {
        this.activity = activity;
    }
    
    public void show() {
       final Dialog dialog =new Dialog(activity);
        // The content view must be set first, because the button lookups below return null without
        // it.
        dialog.setContentView(R.layout.rate_dialog);
        Button noThanksButton =dialog.findViewById(R.id.btnothank);
        noThanksButton.setOnClickListener(new DismissClickListener(dialog));
        Button okButton=dialog.findViewById(R.id.btok);
        okButton.setOnClickListener(new PlayStoreClickListener(this, dialog));
            dialog.show();
    }
    
    public final Activity activity;
    
}
