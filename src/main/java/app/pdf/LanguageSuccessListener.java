/*
 * Receives the language code from identifyLanguage and adds the annotation with it. The listener
 * is a raw type, so the result arrives as an Object and is cast to String.
 */
package app.pdf;

import com.garsano.pdfview.PdfViewActivity;

public class LanguageSuccessListener implements com.google.android.gms.tasks.OnSuccessListener {
    public LanguageSuccessListener(PdfViewActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
  public void onSuccess(Object obj) {
     String languageCode =  (String) obj;
         PdfViewActivity.addTextAnnot(activity, languageCode,text);
        }
    public final PdfViewActivity activity;
    public final String text;
}
