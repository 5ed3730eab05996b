package app.pdf;

import android.os.HandlerThread;
import android.util.Log;

import app.pdf.listener.ErrorListener;
import app.pdf.listener.LoadCompleteListener;

import c.e.b.u0.x3;

import com.garsano.pdfview.PDFView;
import com.garsano.pdfview.PdfViewActivity;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;

/**
 * Hands the result of loading a document over to its {@link PDFView}.
 */
public final class PdfLoadTask implements Runnable {

  public final PdfLoader state;

  public PdfLoadTask(PdfLoader state) {this.state = state;}

  /**
   * Runs once the load has finished. Nothing happens without a view. An error takes precedence
   * over cancellation, and a cancelled load without an error changes nothing.
   */
  @Override
  public void run() {
      if (state.pdfView == null) {return;}
      Throwable error = state.error;
      if (error != null) {
          PDFView view = state.pdfView;
          view.state = PDFView.State.ERROR;
          // The listener is read before the view is recycled and redrawn, and it is called only
          // after both.
          ErrorListener errorListener = view.callbacks.errorListener;
          view.recycle();
          view.invalidate();
          if (errorListener != null) {
              errorListener.onError(error);
          } else {
              // Without an error listener, the failure is only logged.
              Log.e("PDFView", "load pdf error", error);
          }
      } else if (!state.cancelled) {
          PageLayout doc = state.pageLayout;
          PDFView pdfView = state.pdfView;
          pdfView.state = PDFView.State.LOADED;
          pdfView.pageLayout = doc;
          if (pdfView.renderingThread == null) {
            pdfView.renderingThread = new HandlerThread("PDF renderer");
          }

          // A Thread may be started only once, so a live renderer thread is reused rather than
          // started again.
          if (!pdfView.renderingThread.isAlive()) {
            pdfView.renderingThread.start();
          }
          // This must come after start(), because HandlerThread.getLooper() waits for the started
          // thread's looper.
          pdfView.renderingHandler = new PdfRenderHandler(pdfView.renderingThread.getLooper(), pdfView);
          pdfView.renderingHandler.running = true;

          if (pdfView.scrollIndicator != null) {
            pdfView.scrollIndicator.setupLayout(pdfView);
            pdfView.scrollIndicatorReady = true;
          }

          if (doc != null) {
            pdfView.touchManager.enabled = true;

            LoadCompleteListener listener2 = pdfView.callbacks.loadCompleteListener;
            if (listener2 != null) {
              // Any other listener type throws ClassCastException here, which is outside the try.
              PdfViewActivity.LoadHandler handler = (PdfViewActivity.LoadHandler) listener2;
              try {
                PdfViewActivity activity = handler.activity;
                // The lists are emptied before the stored record and the file are read again, so
                // entries from a previous load do not remain.
                activity.annotationList.clear();
                activity.drawingList.clear();
                activity.highlightList.clear();
                activity.noteList.clear();
                activity.textList.clear();
                activity.shapeList.clear();
                activity.imageList.clear();
                activity.storedFirst = activity.recordStore.find(activity.documentKey).first;
                activity.storedSecond = activity.recordStore.find(activity.documentKey).second;
                FileChannel channel = ((FileInputStream) activity.getContentResolver()
                        .openInputStream(activity.fileUri)).getChannel();
                // Channels of at most 64 MiB get a different source than larger ones.
                c.e.b.s0.l source = channel.size() <= 67108864L ? new c.e.b.s0.d_2(channel)
                        : new c.e.b.s0.j(channel);
                c.e.b.s0.e_2 bufferedSource = new c.e.b.s0.e_2(source);
                x3 file = new x3(bufferedSource);
                // An empty password is passed as null. Any other password is passed as its bytes
                // in the platform charset.
                activity.pdfReader = new c.e.b.u0.c3(file, activity.password.equals("") ? null : activity.password.getBytes());
                Executors.newFixedThreadPool(1).execute(new ReaderTask(handler));
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            pdfView.jumpTo(pdfView.defaultPage, false);
          }
        }
      }

}
