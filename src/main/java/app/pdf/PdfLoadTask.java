/*
 * Applies the outcome held by a PdfLoader to its PDFView. On error it puts the view in the ERROR
 * state, recycles and redraws it, and reports the error. On success, unless the load was
 * cancelled, it installs the PageLayout, makes sure the render thread runs and has a
 * PdfRenderHandler, and prepares the scroll indicator. When a layout exists it also enables touch,
 * reopens the file with iText for the activity's annotations, starts AnnotationLoader on its own
 * thread and jumps to the default page.
 */
package app.pdf;

import android.os.HandlerThread;
import android.util.Log;

import app.pdf.listener.ErrorListener;
import app.pdf.listener.LoadCompleteListener;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.PDFView;
import com.garsano.pdfview.PdfViewActivity;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands the result of loading a document over to its {@link PDFView}.
 */
public final class PdfLoadTask implements Runnable {

  public final PdfLoader loader;

  public PdfLoadTask(PdfLoader loader) {this.loader = loader;}

  @Override
  public void run() {
      // A loader with no view has nowhere to report, so the task ends.
      if (loader.pdfView == null) {return;}
      Throwable error = loader.error;
      if (error != null) {
          PDFView view = loader.pdfView;
          view.state = PDFView.State.ERROR;
          // The listener is read from config before the view is recycled; with no listener the
          // error is only logged under the PDFView tag.
          ErrorListener errorListener = view.config.errorListener;
          view.recycle();
          view.invalidate();
          if (errorListener != null) {
              errorListener.onError(error);
          } else {
              Log.e("PDFView", "load pdf error", error);
          }
      } else if (!loader.cancelled) {
          PageLayout doc = loader.pageLayout;
          PDFView pdfView = loader.pdfView;
          pdfView.state = PDFView.State.LOADED;
          pdfView.pdfFile = doc;
          // The render thread is created once and started only when it is not yet alive, because a
          // Thread cannot be started twice and getLooper returns null for a thread that has not
          // started.
          if (pdfView.renderingThread == null) {
            pdfView.renderingThread = new HandlerThread("PDF renderer");
          }

          if (!pdfView.renderingThread.isAlive()) {
            pdfView.renderingThread.start();
          }
          pdfView.renderingHandler = new PdfRenderHandler(pdfView.renderingThread.getLooper(), pdfView);
          pdfView.renderingHandler.running = true;

          if (pdfView.scrollIndicator != null) {
            pdfView.scrollIndicator.setupLayout(pdfView);
            pdfView.scrollIndicatorReady = true;
          }

          // A null layout leaves the view LOADED but skips touch, annotation loading and the jump.
          if (doc != null) {
            pdfView.touchManager.enabled = true;

            LoadCompleteListener listener = pdfView.config.loadCompleteListener;
            if (listener != null) {
              PdfViewActivity.LoadHandler handler = (PdfViewActivity.LoadHandler) listener;
              try {
                PdfViewActivity activity = handler.activity;
                // Annotation lists from any earlier document are emptied before the new one is
                // read.
                activity.textMarkups.clear();
                activity.inkAnnots.clear();
                activity.highlightInks.clear();
                activity.pendingTexts.clear();
                activity.textAnnots.clear();
                activity.squares.clear();
                activity.imageAnnots.clear();
                // Zoom-1.0 size of the activity's current page, or 0 x 0 if that index maps to no
                // page.
                activity.pageWidth = doc.getPageSize(activity.pageIndex).getWidth();
                activity.pageHeight = doc.getPageSize(activity.pageIndex).getHeight();
                FileChannel channel = ((FileInputStream) activity.getContentResolver()
                        .openInputStream(activity.fileUri)).getChannel();
                // Channels of at most 64 MiB get a different source than larger ones.
                com.itextpdf.text.io.RandomAccessSource source = channel.size() <= 67108864L ? new com.itextpdf.text.io.FileChannelRandomAccessSource(channel)
                        : new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(channel);
                com.itextpdf.text.io.GetBufferedRandomAccessSource bufferedSource = new com.itextpdf.text.io.GetBufferedRandomAccessSource(source);
                RandomAccessFileOrArray file = new RandomAccessFileOrArray(bufferedSource);
                // An empty password is passed to PdfReader as null.
                activity.pdfDocument = new com.itextpdf.text.pdf.PdfReader(file, activity.password.equals("") ? null : activity.password.getBytes());
                // A single-thread executor runs AnnotationLoader off this thread; shutdown lets
                // that task finish and then ends the thread.
                ExecutorService loader = Executors.newFixedThreadPool(1);
                loader.execute(new AnnotationLoader(handler));
                loader.shutdown();
              } catch (Exception e) {
                // Any failure while opening the file is only printed; the jump below still runs.
                e.printStackTrace();
              }
            }
            pdfView.jumpTo(pdfView.defaultPage, false);
          }
        }
      }

}
