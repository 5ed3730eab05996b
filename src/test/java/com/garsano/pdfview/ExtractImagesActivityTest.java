/*
 * Checks that the image extraction screen writes every decodable image of a chosen PDF into an
 * imagesfrompdf folder under the picked tree. jpeg and pdfWithImages build the inputs with
 * javax.imageio and iText. pickFileAndFolder starts the activity, clicks the first row, answers
 * the password dialog when a password is given, answers the folder picker and waits for the
 * progress dialog to close. scrollEndAndBack is also used by the encryption test for lists of more
 * than 500 rows.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ExtractImagesActivityTest {

    /**
     * Encodes a black w by h RGB image; the first test tells its two files apart only by byte
     * length.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A PDF holding the two JPEGs, protected by password when it is not null. */
    static File pdfWithImages(byte[] a, byte[] b, String password) throws Exception {
        File f = new File(filesDir(), "images.pdf");
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        // The same bytes serve as user and owner password with a zero permission mask, so that one
        // password both opens and owns the file.
        if (password != null) w.setEncryption(password.getBytes(), password.getBytes(), 0, PdfWriter.ENCRYPTION_AES_128);
        d.open();
        d.add(Image.getInstance(a));
        d.add(Image.getInstance(b));
        d.close();
        return f;
    }

    static ExtractImagesActivity pickFileAndFolder(String password) throws Exception {
        ExtractImagesActivity activity = Robolectric.buildActivity(ExtractImagesActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        // The password dialog follows the row click and must be answered before the folder picker.
        if (password != null) answerDialog(password);
        answer(activity, new Intent().setData(pickedTree()));
        // Extraction runs off the main thread; waiting for the dialog to close keeps the later
        // asserts after it.
        waitFor(() -> !activity.progressDialog.isShowing());
        return activity;
    }

    /** Both images of the PDF are written, byte for byte, into imagesfrompdf. */
    @Test
    public void writesEachImageOfThePdfToThePickedFolder() throws Exception {
        byte[] a = jpeg(40, 30), b = jpeg(20, 60);
        register(pdfWithImages(a, b, null));
        pickFileAndFolder(null);
        File[] written = picked("imagesfrompdf").listFiles();
        assertEquals(2, written.length);
        // Only the .jpg ending of the names is checked, so files and inputs are both ordered by
        // length, e.g. if a is 700 bytes and b is 900, written[0] must equal a.
        java.util.Arrays.sort(written, (x, y) -> Long.compare(x.length(), y.length()));
        byte[][] expected = a.length < b.length ? new byte[][]{a, b} : new byte[][]{b, a};
        for (int i = 0; i < 2; i++) {
            assertEquals(true, written[i].getName().endsWith(".jpg"));
            // Byte-for-byte equality shows that the JPEG streams are copied rather than
            // re-encoded.
            assertArrayEquals(expected[i], Files.readAllBytes(written[i].toPath()));
        }
    }

    /** An image in Lab colours, which cannot be decoded, after a JPEG: only the JPEG is written. */
    @Test
    public void anUndecodableImageWritesNoFile() throws Exception {
        File f = new File(filesDir(), "lab.pdf");
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        d.add(Image.getInstance(jpeg(40, 30)));
        // 4 by 4 pixels with 3 components of 8 bits each make 48 zero bytes; the extra dictionary
        // gives the image a Lab colour space with a white point.
        Image lab = Image.getInstance(4, 4, 3, 8, new byte[48]);
        PdfDictionary white = new PdfDictionary(), extra = new PdfDictionary();
        white.put(PdfName.WHITEPOINT, new PdfArray(new float[]{0.95f, 1f, 1.09f}));
        PdfArray space = new PdfArray(PdfName.LAB);
        space.add(white);
        extra.put(PdfName.COLORSPACE, space);
        lab.setAdditional(extra);
        d.add(lab);
        d.close();
        register(f);
        pickFileAndFolder(null);
        // The JPEG added first still yields its file, so one failing image does not stop the
        // others.
        assertEquals(1, picked("imagesfrompdf").list().length);
    }

    /** A list of more than 500 files scrolls to its end and back. */
    @Test
    public void aLongFileListScrolls() throws Exception {
        for (int i = 0; i < 520; i++) register(new File(filesDir(), "f" + i + ".pdf"));
        ListView list = Robolectric.buildActivity(ExtractImagesActivity.class).setup().get().findViewById(R.id.checkable_list);
        scrollEndAndBack(list);
    }

    /** Scrolls the list to its last row and back to the first, as a user's fling would. */
    static void scrollEndAndBack(ListView list) {
        // Idling the main looper after setSelection lets the list lay out around the selected row
        // before the visible positions are read.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    /** A wrong password shows the error toast (from the UI thread), then the completion toast. */
    @Test
    public void wrongPasswordShowsProcessErrorThenCompletes() throws Exception {
        register(pdfWithImages(jpeg(10, 10), jpeg(12, 12), "secret"));
        // The wrong password is typed into the dialog, so opening the file must fail.
        ExtractImagesActivity activity = pickFileAndFolder("wrong");
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Exactly two toasts appear, with the error first, read from the custom view's txtsms
        // text; the folder gets no image.
        assertEquals(2, toasts.size());
        assertEquals(activity.getString(R.string.processerr), ((TextView) toasts.get(0).getView().findViewById(R.id.txtsms)).getText().toString());
        assertEquals(0, picked("imagesfrompdf").list().length);
    }
}
