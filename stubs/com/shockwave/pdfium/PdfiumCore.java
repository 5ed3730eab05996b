package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.pdf.shadows.PdfBoxPages;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore, whose work is native Android
 * code (libpdfium) that cannot run on this JVM. It holds only the members the app calls and hands
 * the work to Apache PDFBox (through app.pdf.shadows.PdfBoxPages): open a document from a
 * descriptor with a password, page count, page sizes, open a page, render a page or part of it
 * into a Bitmap, close. As in the real library, page sizes are in pixels at the screen density
 * (points * densityDpi / 72), all calls hold one lock, and render errors are logged, not thrown.
 */
public class PdfiumCore {

    private static final String TAG = PdfiumCore.class.getName();

    private static final Object lock = new Object();

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    /** A wrong or missing password throws PdfPasswordException. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        synchronized (lock) {
            try {
                document.pdDocument = PdfBoxPages.open(fd, password);
            } catch (InvalidPasswordException e) {
                throw new PdfPasswordException("Password required or incorrect password.");
            }
        }
        return document;
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (lock) {
            return doc.pdDocument.getNumberOfPages();
        }
    }

    /**
     * Returns the page index as the page handle, where pdfium-android returns a native page
     * pointer that it keeps per index and hands back when the same page is opened again.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (lock) {
            doc.pdDocument.getPage(pageIndex);
            doc.openedPages.add(pageIndex);
            return pageIndex;
        }
    }

    /** Page size in pixels at the screen density. */
    public Size getPageSize(PdfDocument doc, int index) {
        synchronized (lock) {
            float[] points = PdfBoxPages.pageSize(doc.pdDocument, index);
            return new Size((int) (points[0] * mCurrentDpi / 72), (int) (points[1] * mCurrentDpi / 72));
        }
    }

    /**
     * Renders the page, scaled to drawSizeX x drawSizeY pixels with its top left corner at
     * (startX, startY) in the bitmap, into the part of the bitmap it covers (painted white first).
     * The page must have been opened with openPage.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        synchronized (lock) {
            try {
                if (!doc.openedPages.contains(pageIndex)) {
                    throw new IllegalStateException("page " + pageIndex + " is not open");
                }
                float[] points = PdfBoxPages.pageSize(doc.pdDocument, pageIndex);
                AffineTransform transform = AffineTransform.getTranslateInstance(startX, startY);
                transform.scale(drawSizeX / points[0], drawSizeY / points[1]);
                Rect clip = new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY);
                PdfBoxPages.draw(doc.pdDocument, pageIndex, bitmap, clip, transform, renderAnnot, true);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Exception throw from native", e);
            }
        }
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            doc.openedPages.clear();
            try {
                doc.pdDocument.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            if (doc.parcelFileDescriptor != null) {
                try {
                    doc.parcelFileDescriptor.close();
                } catch (IOException e) {
                    // ignored, as in the library
                }
                doc.parcelFileDescriptor = null;
            }
        }
    }
}
