/*
 * Opens a PDF through Pdfium from a uri: the content resolver supplies a file descriptor, which is
 * passed with the password to PdfiumCore.newDocument.
 */
package app.pdf;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

/**
 * A document read from a content or file uri.
 */
public class UriDocumentSource implements RenderListeners.DocumentSource {
    public final Uri uri;

    public UriDocumentSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException {
        // "r" opens the uri read-only; if the uri cannot be opened, the FileNotFoundException
        // thrown here is an IOException and reaches the caller.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        return core.newDocument(pfd, password);
    }
}
