/*
 * Extracts positioned text from one page with iText and hands the pieces to the activity. A
 * TextCollector is set up with the page's size and number. The parser then feeds it the page's
 * content, and its fragments are sorted and passed to loadTextBoxes.
 */
package app.pdf;

import android.net.Uri;

import app.pdf.core.PageTextLoader;

import com.garsano.pdfview.PdfViewActivity;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;

import java.io.IOException;
import java.util.Collections;

/**
 * Readies one page for editing. The annotations of every page are already in the activity's
 * lists, put there by AnnotationLoader when the document loaded, so this adds the page's text
 * boxes (pageHighlights) for select-text mode, then redraws the view on the UI thread.
 */
public class PageTextBoxLoader {
    public final Uri fileUri;
    public final PdfViewActivity activity;
    public final String password;

    public PageTextBoxLoader(Uri fileUri, PdfViewActivity activity, String password) {
        this.fileUri = fileUri;
        this.activity = activity;
        this.password = password;
    }

    /**
     * The page is one-based.
     */
    public void load(PdfReader reader, int page) throws IOException {
        // TextCollector is an inner class, so it needs a PageTextLoader instance built from the
        // URI and the activity's preloaded pages.
        PageTextLoader.TextCollector collector = new PageTextLoader(fileUri, activity, activity.pagesPreloaded).new TextCollector();
        collector.enabled = true;
        // The size comes from the same page that processContent parses, so the collector's size
        // matches the content it receives.
        collector.pageWidth = reader.getPageSize(page).getWidth();
        collector.pageHeight = reader.getPageSize(page).getHeight();
        collector.pageNumber = page;
        new PdfReaderContentParser(reader).processContent(page, collector);
        // Sorted before the handover, so loadTextBoxes receives the fragments in
        // SearchMatchComparator's order.
        Collections.sort(collector.fragments, new SearchMatchComparator());
        activity.loadTextBoxes(collector.fragments);
        // load itself may run off the UI thread, so the redraw is posted rather than called
        // directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.pdfView.invalidate();
            }
        });
    }
}
