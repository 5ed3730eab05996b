package app.pdf.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stand-in helper (not Android, not the app): the PDF work shared by the two stand-in renderers
 * in stubs/, the pdfium stand-in (com.shockwave.pdfium.PdfiumCore) and the Robolectric shadow of
 * android.graphics.pdf.PdfRenderer (ShadowPdfRenderer). It opens the PDF behind a
 * ParcelFileDescriptor with Apache PDFBox and draws a page into an android.graphics.Bitmap.
 */
public final class PdfBoxPages {

    private PdfBoxPages() {
    }

    /**
     * Reads the whole file behind the descriptor (from its start, without moving its offset and
     * without closing it) and opens it with PDFBox. A wrong or missing password throws PDFBox's
     * InvalidPasswordException.
     */
    public static PDDocument open(ParcelFileDescriptor fd, String password) throws IOException {
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) {
            throw new IOException("file too large");
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, buffer.position()) < 0) {
                break;
            }
        }
        return Loader.loadPDF(buffer.array(), password == null ? "" : password);
    }

    /** Width and height in points of the page as shown (after its /Rotate). */
    public static float[] pageSize(PDDocument document, int pageIndex) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /**
     * Draws page pageIndex into the bitmap, over what the bitmap holds, inside clip only.
     * pageToBitmap maps page points (origin top left, y down) to bitmap pixels. With fillWhite the
     * page's own area (inside clip) is painted white first, as pdfium does.
     */
    public static void draw(PDDocument document, int pageIndex, Bitmap bitmap, Rect clip,
                            AffineTransform pageToBitmap, boolean annotations, boolean fillWhite)
            throws IOException {
        Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!area.intersect(clip)) {
            return;
        }
        int w = area.width();
        int h = area.height();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, area.left, area.top, w, h);
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        target.setRGB(0, 0, w, h, pixels, 0, w);

        AffineTransform transform = AffineTransform.getTranslateInstance(-area.left, -area.top);
        transform.concatenate(pageToBitmap);
        float[] size = pageSize(document, pageIndex);

        // The page goes to its own transparent layer first: PDFBox clears the page area before
        // drawing, which must not wipe what the bitmap already shows.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setTransform(transform);
        g.setBackground(fillWhite ? Color.WHITE : new Color(0, 0, 0, 0));
        PDFRenderer renderer = new PDFRenderer(document);
        if (!annotations) {
            renderer.setAnnotationsFilter(annotation -> false);
        }
        if (fillWhite) {
            g.setColor(Color.WHITE);
            g.fill(new java.awt.geom.Rectangle2D.Float(0, 0, size[0], size[1]));
        }
        renderer.renderPageToGraphics(pageIndex, g);
        g.dispose();

        Graphics2D out = target.createGraphics();
        out.setComposite(AlphaComposite.SrcOver);
        out.drawImage(layer, 0, 0, null);
        out.dispose();
        target.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, area.left, area.top, w, h);
    }
}
