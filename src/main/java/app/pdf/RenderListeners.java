/*
 * Holds the DocumentSource callback, through which the renderer gets a pdfium document.
 */
package app.pdf;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public class RenderListeners {

    /**
     * Where a document comes from: opens it through pdfium with the password (null for none).
     */
    public interface DocumentSource {
        /**
         * Any I/O failure while opening reaches the caller as an IOException.
         */
        PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException;
    }
}
