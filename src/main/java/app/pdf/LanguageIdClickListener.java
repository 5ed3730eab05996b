package app.pdf;

import android.content.DialogInterface;
import android.widget.EditText;

import c.d.b.b.f.g.c6;
import c.d.b.b.f.g.d5;
import c.d.b.b.f.g.e5;
import c.d.b.b.f.g.m7;
import c.d.b.b.f.g.q7;
import c.d.b.b.f.g.v5;

import com.garsano.pdfview.PdfViewActivity;
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierImpl;

import java.util.concurrent.Executor;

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
         LanguageIdentifierImpl.a_2 factory = c.d.e.a.d.g.c().a(LanguageIdentifierImpl.a_2.class);
         c.d.e.b.a.a_2 options = c.d.e.b.a.a_2.c_4;
         c.d.e.b.a.b.d_2 model = factory.b;
         // The options are set on the model before the identifier is built from it.
         model.f_3 = options;
         m7 logger = factory.a;
         c.d.e.a.d.d_2 executorSelector = factory.c_4;
         Executor executor = executorSelector.a.get();
         LanguageIdentifierImpl identifier = new LanguageIdentifierImpl(options, model, logger, executor);
         e5 event = new e5();
         event.c = identifier.k_2;
         v5 optionsLog = new v5();
         optionsLog.b = LanguageIdentifierImpl.r(null);
         event.d = new c6(optionsLog);
         logger.a(new q7(event, 1), d5.ON_DEVICE_LANGUAGE_IDENTIFICATION_CREATE);
         // Raises the count that the check before queuing requires to be above zero.
         identifier.i_2.get().b.incrementAndGet();
         c.d.b.b.c.k.g(input, "Text can not be null");
         c.d.e.b.a.b.d_2 loadedModel = identifier.i_2.get();
         c.d.b.b.c.k.i(loadedModel != null, "LanguageIdentification has been closed");
         boolean loaded = loadedModel.c_4.get();
         Executor callbackExecutor = identifier.h;
         // The task is told whether the model still has to be loaded.
         c.d.e.b.a.b.c_2 identifyTask = new c.d.e.b.a.b.c_2(identifier, loadedModel, input, !loaded);
         c.d.b.b.i.k token = identifier.j.a;
         c.d.b.b.c.k.h(loadedModel.b.get() > 0);
         c.d.b.b.i.x resultTask;
         // When token.a() holds, nothing is queued and a bare result task is made instead.
         if (token.a()) {
             resultTask = new c.d.b.b.i.x();
             resultTask.g();
         } else {
             c.d.b.b.i.a_2 tokenSource = new c.d.b.b.i.a_2();
             c.d.b.b.i.k sourceToken = tokenSource.a;
             c.d.b.b.i.h taskSource = new c.d.b.b.i.h<>(sourceToken);
             c.d.e.a.d.v cancelListener = new c.d.e.a.d.v(callbackExecutor, token, tokenSource, taskSource);
             loadedModel.a.a(cancelListener, new c.d.e.a.d.u(loadedModel, token, tokenSource, identifyTask, taskSource));
             resultTask = taskSource.a;
         }
         LanguageSuccessListener successListener = new LanguageSuccessListener(activity, input);
         Executor mainExecutor = c.d.b.b.i.i.a;
         // Both listeners run on mainExecutor. The text is annotated on success and on failure.
         resultTask.b.a(new c.d.b.b.i.s<>(mainExecutor, successListener));
         resultTask.i();
         LanguageFailureListener failureListener = new LanguageFailureListener(activity, input);
         resultTask.b.a(new c.d.b.b.i.q<>(mainExecutor, failureListener));
         resultTask.i();
        }
    public final PdfViewActivity activity;
    public final EditText text;
}
