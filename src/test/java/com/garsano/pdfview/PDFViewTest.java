/*
 * Drives the viewer activity under Robolectric with native graphics, on PDFs that iText writes
 * into the cache folder, and checks what the PDF widget draws and reports. makePdf builds the file
 * and open starts the activity on its file URI through a "viewpdf" intent. waitFor then pumps the
 * main looper until the background load has shown tiles. The touch helpers hand synthetic
 * MotionEvents straight to the view, and draw renders the view into a bitmap so its pixels can be
 * sampled. Each test opens its own activity, so no state carries from one test to the next.
 */
package com.garsano.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The viewer activity with the PDF widget: first page drawn, scroll, jump and pinch zoom with the
 * page label following, and password-protected documents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewTest {

    /** A PDF of the given pages, each with a large black box; encrypted when a password is given. */
    private static Uri makePdf(String name, int pages, String password) throws Exception {
        // The file sits in the app's cache folder, and a later call with the same name overwrites
        // it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        if (password != null) {
            // AES-128 with a user password that must be typed to open the file and a fixed owner
            // password; only printing is permitted.
            writer.setEncryption(password.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        document.open();
        for (int i = 1; i <= pages; i++) {
            // Every page gets the same filled box, x 100 to 500 and y 100 to 700 in points, which
            // covers the centre of an A4 page, so the page middle reads black.
            writer.getDirectContent().rectangle(100, 100, 400, 600);
            writer.getDirectContent().fill();
            document.add(new Paragraph("Page " + i));
            // The test expects 4 pages for 4, so the trailing newPage after the last page adds no
            // empty page.
            document.newPage();
        }
        document.close();
        return Uri.fromFile(file);
    }

    private static PdfViewActivity open(Uri uri) {
        // The activity reads the document's location from the "uri" extra as a string.
        Intent intent = new Intent("viewpdf").putExtra("uri", uri.toString());
        // setup runs create, start, resume and visible, so the layout exists and loading has begun
        // when this returns.
        return Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 seconds of wall time; each round runs the main-thread work the loader
        // has posted, then sleeps 20 ms so worker threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes instead of spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    private static void touch(PDFView view, long downTime, long time, int action, float x, float y) {
        // A single-pointer event with meta state 0; the shared downTime ties the events of one
        // gesture together.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvents are pooled, so each one is returned once it has been dispatched.
        event.recycle();
    }

    private static MotionEvent twoFingers(long downTime, long time, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids 0 and 1 on the same y; the trailing arguments are button state 0, precision
        // 1 on both axes, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(downTime, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Spreads two fingers from span 200 to span 300 around the view's middle. */
    private static void pinchOut(PDFView view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float middle = view.getWidth() / 2f;
        // Pointer index 1 shifted into the action's index bits, marking the second finger as the
        // one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, middle - 100, y, 0));
        // The second finger lands 200 px from the first, with the pair centred on the view's
        // middle.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, middle - 100, middle + 100, y));
        for (int i = 1; i <= 10; i++) {
            // Each step moves each finger 5 px outward, so after ten steps the span is 200 + 2 *
            // 50 = 300 px, a 1.5x spread.
            view.dispatchTouchEvent(twoFingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, middle - 100 - 5 * i, middle + 100 + 5 * i, y));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 300, MotionEvent.ACTION_POINTER_UP | second, middle - 150, middle + 150, y));
        // The first finger lifts last, which ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, middle - 150, y, 0));
    }

    private static Bitmap draw(PDFView view) {
        // Drawn at the view's current size, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixelAtMiddle(PDFView view) {
        return draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static int darkPixels(PDFView view) {
        Bitmap bitmap = draw(view);
        int dark = 0;
        // Samples every fourth pixel in each direction, so a 1000 x 1000 view gives 250 * 250
        // samples.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                // Only the red channel is read, which is enough to tell the black box from the
                // white page.
                if (Color.red(bitmap.getPixel(x, y)) < 100) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void showsFirstPageThenScrollsJumpsAndZooms() throws Exception {
        PdfViewActivity activity = open(makePdf("four.pdf", 4, null));
        PDFView view = activity.pdfView;
        // Waits until the document is shown and at least one rendered part is cached, so the draw
        // below has page content.
        waitFor(() -> view.state == PDFView.State.SHOWN && !view.tileCache.getPageParts().isEmpty());
        // More than 100 of the sampled points must fall on the black box.
        assertTrue(darkPixels(view) > 100);
        // The box in the middle of the first page is black, and white in night mode.
        assertTrue(Color.red(pixelAtMiddle(view)) < 100);
        view.setNightMode(true);
        assertTrue(Color.red(pixelAtMiddle(view)) > 155);
        view.setNightMode(false);
        assertEquals(4, view.getPageCount());
        // The label is one-based, so page index 0 shows as 1.
        assertEquals("1 / 4", activity.pageLabel.getText().toString());

        // A slow drag upwards by most of the view scrolls to the second page, and snap settles there.
        long t = SystemClock.uptimeMillis();
        // The drag starts 20 px above the bottom edge; six 50 px moves every 50 ms and a last move
        // at 600 ms put the finger 300 px higher, and the up repeats that point.
        float x = view.getWidth() / 2f;
        float bottom = view.getHeight() - 20;
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, bottom);
        for (int i = 1; i <= 6; i++) {
            touch(view, t, t + i * 50, MotionEvent.ACTION_MOVE, x, bottom - i * 50);
        }
        touch(view, t, t + 600, MotionEvent.ACTION_MOVE, x, bottom - 300);
        touch(view, t, t + 700, MotionEvent.ACTION_UP, x, bottom - 300);
        // Advances one second of looper time so the snap settles before the page is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // pageIndex is zero-based, so 1 is the second page.
        assertEquals(1, activity.pageIndex);
        assertEquals("2 / 4", activity.pageLabel.getText().toString());

        // Jumps without animation, so the index and the label are updated before the asserts.
        view.jumpTo(3, false);
        assertEquals(3, activity.pageIndex);
        assertEquals("4 / 4", activity.pageLabel.getText().toString());

        pinchOut(view);
        // After a 1.5x spread the zoom must be above 1 and no more than 7.
        assertTrue(view.getZoom() > 1f && view.getZoom() <= 7f);
    }

    private static void enterPassword(String password) {
        // The password dialog appears only after the load finds the document locked, so this waits
        // for it to show.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Walks the dialog's view tree for the first EditText instead of looking the field up by
        // id.
        EditText text = (EditText) findEditText(dialog.getWindow().getDecorView());
        text.setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order that returns the first EditText, or null when there is
     * none.
     */
    private static android.view.View findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aWrongPasswordIsReported() throws Exception {
        Uri uri = makePdf("locked.pdf", 2, "secret");
        // The activity is kept only to look up the expected string resource.
        PdfViewActivity wrong = open(uri);
        enterPassword("guess");
        // The wrong password is detected after the dialog closes, so the toast arrives
        // asynchronously.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wrong.getString(R.string.invpwd), ToolsTestSupport.toastText());
    }
}
