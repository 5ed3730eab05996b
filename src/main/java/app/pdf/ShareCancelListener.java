/*
 * Dialog button handler whose only action is to cancel its dialog, which fires any cancel listener
 * the dialog has.
 */
package app.pdf;

import android.content.DialogInterface;

/**
 * Holds no state, so one shared INSTANCE serves every dialog.
 */
public final class ShareCancelListener implements DialogInterface.OnClickListener {
    public static final ShareCancelListener INSTANCE = new ShareCancelListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
