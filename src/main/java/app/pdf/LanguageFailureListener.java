/*
 * Used when ML Kit cannot identify the language. The annotation is still added, with the
 * undetermined code "und" and the original text.
 */
package app.pdf;

import com.garsano.pdfview.PdfViewActivity;

public class LanguageFailureListener implements com.google.android.gms.tasks.OnFailureListener {
    public LanguageFailureListener(PdfViewActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
 public void onFailure(Exception e) {
          PdfViewActivity.addTextAnnot(activity, "und", text);
        }
    public final PdfViewActivity activity;
    public final String text;
}
