/*
 * Positive-button handler for the text-entry dialog. It starts ML Kit language identification on
 * the entered text and attaches success and failure listeners. Each listener calls
 * PdfViewActivity.addTextAnnot with the same text. The task ends in either success or failure, so
 * the annotation is added once per click.
 */
package app.pdf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.nl.languageid.LanguageIdentification;

import com.garsano.pdfview.PdfViewActivity;

import java.util.concurrent.Executor;

public class LanguageIdClickListener implements DialogInterface.OnClickListener {
    public LanguageIdClickListener(PdfViewActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }
 // Identifies the language of the entered text and hands the result to the activity
 @Override
 public void onClick(DialogInterface dialog, int which){
         // The text is read at click time, so later edits to the field do not change what gets
         // annotated.
         String input = text.getText().toString();
         // The default client returns a Task that completes asynchronously, so this method returns
         // before any result arrives.
         Task<String> resultTask = LanguageIdentification.getClient().identifyLanguage(input);
         LanguageSuccessListener successListener = new LanguageSuccessListener(activity, input);
         // Both listeners run on the main thread, so addTextAnnot is called on the UI thread.
         Executor mainExecutor = TaskExecutors.MAIN_THREAD;
         resultTask.addOnSuccessListener(mainExecutor, successListener);
         LanguageFailureListener failureListener = new LanguageFailureListener(activity, input);
         resultTask.addOnFailureListener(mainExecutor, failureListener);
        }
    public final PdfViewActivity activity;
    public final EditText text;
}
