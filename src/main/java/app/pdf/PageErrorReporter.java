/*
 * Reports a page that failed to render. The configured page error listener gets the page number
 * and the underlying cause; with no listener set, the failure is logged under the view's tag with
 * the same cause.
 */
package app.pdf;

import android.util.Log;

import app.pdf.exception.PageRenderException;
import app.pdf.listener.PageErrorListener;
import app.pdf.listener.PdfViewConfig;

import com.garsano.pdfview.PDFView;

public final class PageErrorReporter implements Runnable {

   public final PdfRenderHandler host;
   public final PageRenderException error;

   @Override
   public final void run() {
      PdfViewConfig config = host.pdfView.config;
      int page = error.page;
      Throwable cause = error.getCause();
      PageErrorListener listener = config.pageErrorListener;
      boolean handled;
      if (listener != null) {
         listener.onPageError(page, cause);
         handled = true;
      } else {
         handled = false;
      }

      // Without a listener, a failure on page 7 logs "Cannot open page 7" together with the cause.
      if (!handled) {
         StringBuilder message = new StringBuilder();
         message.append("Cannot open page ");
         message.append(error.page);
         Log.e(PDFView.TAG, message.toString(), error.getCause());
      }
   }

   public PageErrorReporter(PdfRenderHandler host, PageRenderException error) {
      this.host = host;
      this.error = error;
   }
}
