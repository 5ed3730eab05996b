/*
 * Handles a tap in a RateDialog by closing the dialog and then opening the app's Google Play
 * listing with an ACTION_VIEW intent from the host's activity, or by showing a toast when no app
 * can handle that intent.
 */
package app.pdf;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class PlayStoreClickListener implements View.OnClickListener {
    public final RateDialog host;
    public final Dialog dialog;

    public PlayStoreClickListener(RateDialog host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog closes even when the launch fails.
        dialog.dismiss();
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.garsano.pdfview");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            host.activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(host.activity, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
}
