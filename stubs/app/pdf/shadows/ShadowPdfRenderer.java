package app.pdf.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Stand-in (a Robolectric shadow, registered for every run in src/test/resources/
 * robolectric.properties) for Android's android.graphics.pdf.PdfRenderer, whose native pdfium
 * code does not run under Robolectric 4.18.1. It opens the descriptor's PDF with Apache PDFBox;
 * pages come from ShadowPdfRenderer.ShadowPage. As on Android (SDK 35), the renderer owns the
 * descriptor and closes it, and a file that needs a password throws SecurityException.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;

    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        try {
            document = PdfBoxPages.open(input, null);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("cannot create document: the file needs a password");
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    /**
     * Android also throws IllegalStateException when another page is still open; this stub lets
     * several pages be open at once.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        try {
            Constructor<PdfRenderer.Page> constructor =
                    PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(realRenderer, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's close also refuses while a page is open; this stub closes regardless.
     */
    @Implementation
    protected void close() {
        throwIfClosed();
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            // nothing to do, as on Android
        }
        document = null;
        input = null;
    }

    @Implementation
    protected void finalize() {
    }

    void throwIfClosed() {
        if (document == null) {
            throw new IllegalStateException("Already closed");
        }
    }
}
