package app.pdf;

import com.garsano.pdfview.PdfViewActivity;

/**
 * Even when identification fails, the text is still annotated, with "und" as the language code.
 */
public class LanguageFailureListener implements c.d.b.b.i.e_2 {
    public LanguageFailureListener(PdfViewActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
 public void a(Exception e) {
          PdfViewActivity.addTextAnnot(activity, "und", text);
        }
    public final PdfViewActivity activity;
    public final String text;
}
