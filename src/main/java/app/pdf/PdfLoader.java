package app.pdf;

import android.content.Context;

import com.garsano.pdfview.PDFView;
import com.shockwave.pdfium.PdfiumCore;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class PdfLoader {
    public Throwable error;
    public PageLayout pageLayout;
    public final Context context;
    public final PdfiumCore pdfium;
    public final ThreadPoolExecutor.DiscardPolicy rejectPolicy;
    public final RenderListeners.DocumentSource callback;
    public final int[] pages;
    public boolean cancelled;
    public final PDFView pdfView;
    public final ArrayBlockingQueue queue;
    public final String password;

    /**
     * Only stores its inputs. cancelled starts false and error stays null. The queue holds at most
     * two items, and DiscardPolicy silently drops tasks that an executor rejects.
     */
    public PdfLoader(final RenderListeners.DocumentSource callback, String password, final int[] pages, PDFView pdfView, PdfiumCore pdfium, Context context) {
        this.context = context;
        this.callback = callback;
        this.pages = pages;
        cancelled = false;
        this.pdfView = pdfView;
        this.password = password;
        this.pdfium = pdfium;
        rejectPolicy = new ThreadPoolExecutor.DiscardPolicy();
        queue = new ArrayBlockingQueue(2);
    }
}
