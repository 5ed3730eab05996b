package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;

import c.e.b.u0.u3;

import com.garsano.pdfview.ImageToPDFActivity;
import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each listed image to the output URI, then, on the UI thread, dismisses the progress
 * dialog and opens PdfViewActivity on the same URI.
 */
public class ImageToPdfTask implements Runnable{
    public final ImageToPDFActivity activity;
    public final Uri uri;
    public ImageToPdfTask(ImageToPDFActivity a, Uri u) {
        activity = a;
        uri = u;
    }
    @Override
    public void run() {

        ImageToPDFActivity act = activity;
        Uri d = uri;
        AdView adView = ImageToPDFActivity.adView;
        RadioGroup rg = act.findViewById(R.id.rgorien);
        // This is the checked button's position among the group's children, not its view id.
        // Position 1 takes the value from v(); any other position, including -1 when nothing is
        // checked, keeps b.
        int id = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
        c.e.b.g0 s;
        if(id == 1) {
            s = c.e.b.d0.b.v();
        } else {
            s = c.e.b.d0.b;
        }
        c.e.b.j j = new c.e.b.j(s, 36, 36, 0, 36);
        try {
            OutputStream output = act.getContentResolver().openOutputStream(d);
            c.e.b.t0.a_2 writerDefaults = u3.d0;
            // attach a writer for the output stream to the document
            c.e.b.u0.l1 pdfDocument = new c.e.b.u0.l1();
            j.h(pdfDocument);
            pdfDocument.o(new u3(pdfDocument, output));
            j.b();
            for (int i = 0; i < act.imagePaths.size(); i++) {
                byte[] b = act.compressImage(Uri.parse(act.imagePaths.get(i)));
                // A null result skips that image, so there can be fewer added entries than
                // imagePaths.
                if(b != null) {
                    c.e.b.q img = new c.e.b.u(b);
                    img.M(j.h.l(), j.h.e());
                    img.B = 1;
                    j.a(img);
                    j.a(new c.e.b.e0());
                }
            }
            j.close();
        } catch (c.e.b.k | IOException e) {
            e.printStackTrace();
        }
        // This runs even when writing failed, because exceptions above are only logged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.progressDialog.dismiss();
                try {
                    Intent intent = new Intent(activity, PdfViewActivity.class);
                    intent.setAction("viewpdf");
                    intent.putExtra("uri", d.toString());
                    activity.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
