/*
 * Stateless button handler that only dismisses its dialog; the one shared instance can serve any
 * number of dialogs.
 */
package app.pdf;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener
{
    public static final DismissListener instance;

    static
    {
        instance = new DismissListener();
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
    }
}
