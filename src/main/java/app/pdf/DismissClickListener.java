/*
 * Click listener that dismisses the dialog it was built with, whatever view was clicked.
 */
package app.pdf;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener
{
    public final Dialog dialog;
    public DismissClickListener(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }
}
