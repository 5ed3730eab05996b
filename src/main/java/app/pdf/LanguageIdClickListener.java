package app.pdf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsano.pdfview.PdfViewActivity;
import com.google.mlkit.nl.languageid.LanguageIdentification;

/**
 * Identifies the language of the text typed in the dialog, then adds a text annotation tagged with
 * the result.
 */
public class LanguageIdClickListener implements DialogInterface.OnClickListener {
    public LanguageIdClickListener(PdfViewActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }
 // Identifies the language of the entered text and hands the result to the activity
 @Override
 public void onClick(DialogInterface dialog, int which){
         PdfViewActivity activity = this.activity;
         String input = text.getText().toString();
         // Both listeners run on the main thread. The text is annotated on success and on failure.
         LanguageIdentification.getClient().identifyLanguage(input)
                 .addOnSuccessListener(new LanguageSuccessListener(activity, input))
                 .addOnFailureListener(new LanguageFailureListener(activity, input));
        }
    public final PdfViewActivity activity;
    public final EditText text;
}
