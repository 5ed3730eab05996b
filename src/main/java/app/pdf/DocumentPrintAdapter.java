/*
 * Print adapter driven by the framework in two steps: onLayout reports the document's name and
 * type, then onWrite streams the file into the descriptor the framework supplies. Both methods
 * read owner.printDocument when they are called, so it must be set before printing starts.
 */
package app.pdf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the list's printDocument to the print framework as it is: the PDF's own bytes are the
 * print job's content.
 */
public class DocumentPrintAdapter extends PrintDocumentAdapter {
    public final FileRecyclerAdapter owner;

    public DocumentPrintAdapter(FileRecyclerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {
        // A cancelled layout reports the cancellation and skips building the info.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // No page count is set, because the content is passed through without being measured.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(owner.printDocument.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // true marks the layout as changed, so the framework asks for a fresh write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // try-with-resources closes both streams on every exit, including the early cancel return.
        try (InputStream in = owner.activity.getContentResolver().openInputStream(owner.printDocument.getUri());
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                // Cancellation is checked once per 4096-byte chunk, so a cancelled job may already
                // have written part of the file to the destination.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buf, 0, len);
            }
            // All pages are reported whatever ranges were requested, because the whole file was
            // copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // Any failure, such as a URI that cannot be opened, reaches the framework only as its
            // message text, which may be null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
