/*
 * Checks the PDF-to-image conversion. A PDF is written with iText and registered, the activity
 * lists it, a tap on the entry asks for a folder tree, and the answer starts a conversion that
 * writes one PNG per page under pdftoimage in the picked folder. convert drives that flow and
 * reads the PNGs back with ImageIO, and rgb maps page points to pixels, so shapes placed in points
 * can be checked by colour. Native graphics mode makes the renderer produce real pixels.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfBorderDictionary;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfToImageActivityTest {

    /** Converts the only listed file into the picked folder and returns its page images. */
    private BufferedImage[] convert(int pages) throws Exception {
        PdfToImageActivity activity = Robolectric.buildActivity(PdfToImageActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        // Answering the folder request with the picked tree is what starts the conversion.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(activity, new Intent().setData(pickedTree())).getAction());
        // The conversion is finished once its progress dialog is gone, and only then are the files
        // complete.
        waitFor(() -> !activity.progressDialog.isShowing());
        BufferedImage[] images = new BufferedImage[pages];
        for (int i = 0; i < pages; i++) {
            // Page files are numbered from 1.
            images[i] = ImageIO.read(picked("pdftoimage/page_" + (i + 1) + ".png"));
        }
        return images;
    }

    /** The pixel at page point (x, y); A4 pages come out 1239 x 1754 (150 per inch). */
    private static int[] rgb(BufferedImage image, float x, float y) {
        // Points are 1/72 inch, so x * 150 / 72 gives pixels at 150 dpi, and because PDF y grows
        // upward it is subtracted from the image height; for (150, 700) that is x 312.5, rounded
        // to 313, and y 1754 - 1458.3 = 295.7, rounded to 296.
        int c = image.getRGB(Math.round(x * 150 / 72), Math.round(image.getHeight() - y * 150 / 72));
        // Splits the packed ARGB value into red, green and blue and drops alpha.
        return new int[]{(c >> 16) & 255, (c >> 8) & 255, c & 255};
    }

    private static boolean dark(int[] c) {
        // All three channels under 60 count as the filled black.
        return c[0] < 60 && c[1] < 60 && c[2] < 60;
    }

    @Test
    public void writesOnePngPerPageShowingThatPage() throws Exception {
        File file = new File(filesDir(), "shapes.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // Page 1's box spans x 50 to 250 and y 650 to 750 in points, near the top left of A4.
        writer.getDirectContent().rectangle(50, 650, 200, 100);
        writer.getDirectContent().fill();
        document.newPage();
        // Page 2's box spans x 350 to 550 and y 50 to 150, near the bottom right, so each probe
        // point is dark on one image and white on the other.
        writer.getDirectContent().rectangle(350, 50, 200, 100);
        writer.getDirectContent().fill();
        document.close();
        register(file);

        BufferedImage[] images = convert(2);
        // 595 x 842 points at 150/72 is 1239.6 x 1754.2 pixels, cut down to 1239 x 1754.
        assertEquals(1239, images[0].getWidth());
        assertEquals(1754, images[0].getHeight());
        assertTrue(dark(rgb(images[0], 150, 700)));
        assertEquals(255, rgb(images[0], 450, 100)[0]);
        assertTrue(dark(rgb(images[1], 450, 100)));
        assertEquals(255, rgb(images[1], 150, 700)[0]);
    }

    @Test
    public void aLongFileListScrolls() throws Exception {
        // 520 entries, far more than fit on screen; the files themselves are never written here.
        for (int i = 0; i < 520; i++) register(new File(filesDir(), "f" + i + ".pdf"));
        PdfToImageActivity activity = Robolectric.buildActivity(PdfToImageActivity.class).setup().get();
        // Reuses the scroll check from the image-extraction test on this list.
        ExtractImagesActivityTest.scrollEndAndBack(activity.findViewById(R.id.checkable_list));
    }

    @Test
    public void paintsTheSquareAndHighlightAnnotationsOverThePage() throws Exception {
        File file = new File(filesDir(), "notes.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        writer.getDirectContent().setLiteral("");
        // Hidden from the renderer, so only the app's own drawing can show them.
        PdfAnnotation square = PdfAnnotation.createSquareCircle(writer, new Rectangle(100, 600, 200, 700), "", true);
        // A red square with a 6 pt solid border centred on its edge, so the border covers x 100.
        square.setColor(BaseColor.RED);
        square.setBorderStyle(new PdfBorderDictionary(6, PdfBorderDictionary.STYLE_SOLID));
        square.setFlags(PdfAnnotation.FLAGS_HIDDEN);
        writer.addAnnotation(square);
        PdfAnnotation highlight = PdfAnnotation.createMarkup(writer, new Rectangle(300, 300, 400, 320), "",
                PdfAnnotation.MARKUP_HIGHLIGHT, new float[]{300, 320, 400, 320, 300, 300, 400, 300});
        highlight.setColor(BaseColor.BLUE);
        highlight.setFlags(PdfAnnotation.FLAGS_HIDDEN);
        writer.addAnnotation(highlight);
        // A free-text note with no appearance of its own, which must not stop the page.
        PdfAnnotation note = PdfAnnotation.createFreeText(writer, new Rectangle(400, 100, 500, 120), "note", new PdfContentByte(writer));
        note.setFlags(PdfAnnotation.FLAGS_HIDDEN);
        writer.addAnnotation(note);
        document.close();
        register(file);

        // One page gives one image.
        BufferedImage image = convert(1)[0];
        // At x 100, the square's left edge, the pixel must be red.
        int[] edge = rgb(image, 100, 650);
        assertTrue(edge[0] > 200 && edge[1] < 80 && edge[2] < 80);
        // At x 150, inside the square, green stays 255, so the square is outlined and not filled.
        assertEquals(255, rgb(image, 150, 650)[1]);
        // The middle of the highlight strip, which spans y 300 to 320.
        int[] marked = rgb(image, 350, 310);
        // Blue must dominate while red stays between 100 and 200: blue laid over the white page,
        // not solid blue.
        assertTrue(marked[2] > 200 && marked[0] < 200 && marked[0] > 100);
    }
}
