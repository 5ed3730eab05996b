/*
 * Exercises the viewer activity through its fields and views under Robolectric. Before each test a
 * two-page PDF is written into the external files folder and served through the app's
 * FileProvider; open starts the activity and waits for the document to load. The tests then drive
 * search, page jumps, annotation editing, saving, sharing and settings, and read annotations back
 * from the saved file with iText's PdfReader. Coordinates cross two spaces: page space, the page
 * at zoom 1 measured by pageWidth and pageHeight, and PDF space in points with y upward.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.isOpen;
import static com.garsano.pdfview.ToolsTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceFragmentCompat;

import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;

import com.garsano.pdfview.colorview.CustomView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The viewer's tasks through the activity, on PDFs made here and served by the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewActivityTest {
    Application app;
    File file;
    Uri uri;
    /**
     * Kept from the latest open, so lifecycle calls such as pause and stop reach that activity.
     */
    ActivityController<PdfViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it read first, but each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Page 1 holds one line of text and page 2 another; search, selection and copy look for
        // them.
        file = new File(app.getExternalFilesDir(null), "doc.pdf");
        Document d = new Document();
        PdfWriter writer = PdfWriter.getInstance(d, new FileOutputStream(file));
        d.open();
        d.add(new Paragraph("Hello viewer first page"));
        d.newPage();
        d.add(new Paragraph("The needle is here"));
        d.close();
        // The authority must match the provider the app declares, and the activity receives this
        // content URI, never the file path.
        uri = FileProvider.getUriForFile(app, "com.garsano.pdfview", file);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 20 ms, about 8 seconds, each running the queued main-thread work.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle runs work posted just as the condition turned true; the assert then fails
        // the test on time-out.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    PdfViewActivity open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(PdfViewActivity.class, intent).setup();
        PdfViewActivity a = controller.get();
        // Loading is asynchronous, so both the document and the widget's file must be set before a
        // test touches pages.
        waitFor(() -> a.pdfDocument != null && a.pdfView.pdfFile != null);
        return a;
    }

    PdfViewActivity open() throws InterruptedException {
        return open(new Intent("viewpdf").putExtra("uri", uri.toString()));
    }

    /** Opens the edit bar, which loads the page's text boxes. */
    static void editBar(PdfViewActivity a) throws InterruptedException {
        a.findViewById(R.id.fab3).performClick();
        // The text boxes are keyed by one-based page number, so this waits for the entry of the
        // current page.
        waitFor(() -> a.pagesPreloaded.containsKey(a.pageIndex + 1));
    }

    static void touch(View v, int action, float x, float y) {
        // Each touch is a fresh single-pointer event with downTime and eventTime 0.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // One midpoint move between the ends gives every drag two moves before it lifts.
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Depth-first, returning the first view of the given type, or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<PdfName> subtypes(File f, int page) throws Exception {
        // page is one-based, as iText numbers pages.
        PdfReader r = new PdfReader(f.getPath());
        List<PdfName> names = new ArrayList<>();
        // A page without annotations has no ANNOTS array, which gives an empty list.
        PdfArray annots = r.getPageN(page).getAsArray(PdfName.ANNOTS);
        for (int i = 0; annots != null && i < annots.size(); i++) {
            names.add(annots.getAsDict(i).getAsName(PdfName.SUBTYPE));
        }
        r.close();
        return names;
    }

    static float[] numbers(File f, PdfName subtype, PdfName key) throws Exception {
        PdfReader r = new PdfReader(f.getPath());
        PdfArray annots = r.getPageN(1).getAsArray(PdfName.ANNOTS);
        for (int i = 0; i < annots.size(); i++) {
            if (subtype.equals(annots.getAsDict(i).getAsName(PdfName.SUBTYPE))) {
                PdfArray a = annots.getAsDict(i).getAsArray(key);
                // INKLIST nests one array per stroke and only the first stroke is taken, while
                // RECT and QUADPOINTS are already flat.
                if (a.getDirectObject(0).isArray()) a = a.getAsArray(0);
                double[] d = a.asDoubleArray();
                float[] out = new float[d.length];
                for (int k = 0; k < d.length; k++) out[k] = (float) d[k];
                return out;
            }
        }
        // Reached only when no annotation of that subtype is on page 1.
        throw new AssertionError(subtype + " not found");
    }

    @Test
    public void opensFromEveryEntryRoute() throws Exception {
        // The record carries the URI as its path, so the list route opens the same document.
        FileRecord record = new FileRecord(Calendar.getInstance(), "doc.pdf", uri.toString(), "1 Kb");
        // The app's list action with a record, its own action, a PDF view, and a share carrying
        // the URI as a stream.
        Intent[] routes = {
                new Intent("com.garsano.pdfview_viewlistaction").putExtra("fpath", record),
                new Intent("viewpdf").putExtra("uri", uri.toString()),
                new Intent(Intent.ACTION_VIEW).setType("application/pdf").putExtra("uri", uri.toString()),
                new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)};
        for (Intent route : routes) {
            PdfViewActivity a = open(route);
            // Every route must resolve to the same URI, name, page count and label.
            assertEquals(uri, a.fileUri);
            assertEquals("doc.pdf", a.fileInfo.name);
            assertEquals(2, a.pdfView.getPageCount());
            assertEquals(View.VISIBLE, a.pageNumInput.getVisibility());
            assertEquals("1 / 2", a.pageLabel.getText().toString());
        }
    }

    @Test
    public void asksForThePasswordAndOpensWithIt() throws Exception {
        PdfReader plain = new PdfReader(file.getPath());
        File locked = new File(app.getExternalFilesDir(null), "locked.pdf");
        // The stamper rewrites the plain file, encrypted with user password "secret".
        PdfStamper stamper = new PdfStamper(plain, new FileOutputStream(locked));
        stamper.setEncryption("secret".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        Intent intent = new Intent("viewpdf").putExtra("uri", FileProvider.getUriForFile(app, "com.garsano.pdfview", locked).toString());
        PdfViewActivity a = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
        // The dialog appears once the load finds the document locked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.pdfDocument != null && a.pdfView.pdfFile != null);
        // The typed password is kept on the activity after a successful open.
        assertEquals("secret", a.password);
        assertEquals(2, a.pdfDocument.getNumberOfPages());
    }

    @Test
    public void pageBoxJumpsAndTheLastPageAndRecentEntryAreKeptOnStop() throws Exception {
        PdfViewActivity a = open();
        // Setting the box's text jumps at once; the index is zero-based, so typing 2 gives 1.
        a.pageNumInput.setText("2");
        assertEquals(1, a.pageIndex);
        assertEquals(1, a.pdfView.currentPage);
        assertEquals("2 / 2", a.pageLabel.getText().toString());
        // Stopping stores the recent entry under the file name and the last page under the URI.
        controller.pause().stop();
        FilesDbHelper db = new FilesDbHelper(app);
        assertTrue(db.existsRecent("doc.pdf"));
        assertTrue(db.existsLastPage(uri.toString()));

        PdfViewActivity again = open();
        // The reopened activity reads the stored page first and scrolls the widget to it later,
        // hence the wait.
        assertEquals(1, again.lastPage);
        waitFor(() -> again.pageIndex == 1 && again.pdfView.currentPage == 1);
    }

    @Test
    public void searchJumpsToTheMatchOrSaysNotFound() throws Exception {
        PdfViewActivity a = open();
        // Expanding search hides the page box.
        a.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertEquals(View.GONE, a.pageNumInput.getVisibility());
        a.searchView.setQuery("NEEDLE", true);
        // The lower-case query finds the upper-case word on page 2 and jumps the widget to index
        // 1.
        waitFor(() -> a.searchResults.size() == 1 && a.pdfView.currentPage == 1);
        assertEquals(2, a.searchResults.get(0).page);
        // Bounds are fractions of the page, so a top above 0.8 puts the match near the top of page
        // 2.
        assertTrue(a.searchResults.get(0).bounds.getTop() > 0.8f);
        a.searchView.setQuery("zebra", true);
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().contains("zebra"));
        // The not-found toast quotes the query as typed.
        assertEquals(app.getString(R.string.notfound) + " \"zebra\"", toastText());
        // Clearing and collapsing search brings the page box and the label back.
        a.searchView.setQuery("", false);
        a.searchView.setIconified(true);
        assertEquals(View.VISIBLE, a.pageNumInput.getVisibility());
        assertEquals(View.VISIBLE, a.pageLabel.getVisibility());
    }

    @Test
    public void fabMenuOpensTheEditBarWithThePageTextBoxes() throws Exception {
        PdfViewActivity a = open();
        // The main fab opens the menu and shows the edit-mode label.
        a.findViewById(R.id.fab).performClick();
        assertTrue(a.fabOpen);
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_editmode).getVisibility());
        editBar(a);
        // Opening the edit bar closes the fab menu.
        assertFalse(a.fabOpen);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editbar).getVisibility());
        assertEquals(View.VISIBLE, a.drawingView.getVisibility());
        // The first text box is page 1's line, tagged with one-based page 1.
        assertEquals("Hello viewer first page", a.pageHighlights.get(0).spec.text);
        assertEquals(1, a.pageHighlights.get(0).page);
        // A second tap on the same fab hides the bar again.
        a.findViewById(R.id.fab3).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.editbar).getVisibility());
    }

    /** Draws ink, a rectangle, a strike-out over the first line and a text, then leaves. */
    @Test
    public void annotationsAreSavedIntoThePdfOnBackAndLoadedAgain() throws Exception {
        // Threads alive before the test, so the workers it starts can be told apart at the end.
        java.util.Set<Thread> threads = Thread.getAllStackTraces().keySet();
        PdfViewActivity a = open();
        editBar(a);
        a.btDraw.performClick();
        // Draw mode turns the drag into one ink stroke.
        drag(a.drawingView, 50, 120, 150, 170);
        a.btHighlight.performClick();
        // Highlight mode turns the drag into a square from the start point to the end point.
        drag(a.drawingView, 40, 200, 200, 260);
        a.btSelectText.performClick();
        ShadowLooper.idleMainLooper();
        // Text selection shows a snackbar of markup choices.
        assertTrue(a.snackbar.isShown());
        a.snackbar.getView().findViewById(R.id.btstrikethr).performClick();
        // Strike-out is markup type 1.
        assertEquals(1, a.markupType);
        // A drag across the top of the page selects the first line as a text group.
        drag(a.drawingView, 5, 15, 300, 40);
        a.btAddText.performClick();
        // Text mode asks for the words on touch down at the tapped point.
        touch(a.drawingView, MotionEvent.ACTION_DOWN, 60, 320);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Note here");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The text is added after the dialog closes, asynchronously.
        waitFor(() -> a.textAnnots.size() == 1);
        assertEquals(1, a.inkAnnots.size());
        assertEquals(1, a.highlights.size());
        assertEquals(1, a.textGroups.size());
        assertTrue(a.hasChanges);

        // Back saves the pending changes into the file while the activity finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(app.getString(R.string.savdrawing)));
        List<PdfName> saved = subtypes(file, 1);
        // Ink, square, strike-out and free text must all be on page 1.
        assertTrue(saved.toString(), saved.containsAll(List.of(PdfName.INK, PdfName.SQUARE, PdfName.STRIKEOUT, PdfName.FREETEXT)));
        // Page space is pageWidth x pageHeight; PDF space is 595 x 842 with y upward.
        float sx = 595 / a.pageWidth, sy = 842 / a.pageHeight;
        float[] ink = numbers(file, PdfName.INK, PdfName.INKLIST);
        // Page x scales by 595 / pageWidth and page y flips to 842 minus the scaled y; with a
        // pageWidth of 297.5 the first ink x would be 100.
        assertEquals(50 * sx, ink[0], 0.5f);
        assertEquals(842 - 120 * sy, ink[1], 0.5f);
        float[] square = numbers(file, PdfName.SQUARE, PdfName.RECT);
        assertEquals(40 * sx, square[0], 0.5f);
        // The square's bottom is the drag end at 260, flipped, with 5 more taken off; its top is
        // the start at 200, flipped.
        assertEquals(842 - 5 - 260 * sy, square[1], 0.5f);
        assertEquals(200 * sx, square[2], 0.5f);
        assertEquals(842 - 200 * sy, square[3], 0.5f);
        float[] quad = numbers(file, PdfName.STRIKEOUT, PdfName.QUADPOINTS);
        // The first line starts at the 36 pt margin; its box spans the 12 pt text near the top.
        assertEquals(36, quad[0], 0.5f);
        // Index 1 is a y below 790 and index 5 a y above 795, so the box spans more than 5 pt
        // around the line, and index 2, an x, reaches past 100.
        assertTrue(java.util.Arrays.toString(quad), quad[1] < 790 && quad[5] > 795 && quad[2] > 100);

        PdfViewActivity again = open();
        // Reopening loads the saved annotations back, and the strike-out returns as a text markup.
        waitFor(() -> again.textAnnots.size() == 1 && again.textMarkups.size() == 1);
        // The text field may wrap the words onto lines of their own.
        assertEquals("Note here", again.textAnnots.get(0).text.replaceAll("\\s+", " "));
        assertEquals(1, again.inkAnnots.size());
        assertEquals(1, again.squares.size());
        assertEquals(1, again.textMarkups.get(0).markupType);
        // The workers that loaded and saved end once their task is done.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-") && !threads.contains(t)));
    }

    /** The language found for a typed text picks its font; an unlisted language keeps Calibri. */
    @Test
    public void addedTextTakesTheFontOfItsLanguage() throws Exception {
        PdfViewActivity a = open();
        editBar(a);
        // Text mode stays on across both touches.
        a.btAddText.performClick();
        for (String text : new String[]{"The weather is lovely today and we walk in the park",
                "\u0e27\u0e31\u0e19\u0e19\u0e35\u0e49\u0e2d\u0e32\u0e01\u0e32\u0e28\u0e14\u0e35\u0e21\u0e32\u0e01"}) {
            touch(a.drawingView, MotionEvent.ACTION_DOWN, 60, 320);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Counted before waiting, since each added text arrives asynchronously.
            int count = a.textAnnots.size();
            waitFor(() -> a.textAnnots.size() == count + 1);
        }
        // The first text keeps the default font and the second gets Sarabun-Regular.ttf.
        assertEquals("Calibri.ttf", a.textAnnots.get(0).fontName);
        assertEquals("Sarabun-Regular.ttf", a.textAnnots.get(1).fontName);
    }

    @Test
    public void selectedTextIsCopied() throws Exception {
        PdfViewActivity a = open();
        editBar(a);
        a.btSelectText.performClick();
        // Copy switches to group mode, where the next drag selects text and copies it instead of
        // marking it.
        a.snackbar.getView().findViewById(R.id.btcopy).performClick();
        assertTrue(a.groupMode);
        drag(a.drawingView, 5, 15, 300, 40);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The drag covers page 1's line, which lands on the clipboard.
        assertEquals("Hello viewer first page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.savclip), toastText());
        // A copied selection leaves no text group behind.
        assertTrue(a.textGroups.isEmpty());
    }

    @Test
    public void colourDialogSetsColourAndThicknessOfTheLastStroke() throws Exception {
        PdfViewActivity a = open();
        editBar(a);
        a.btDraw.performClick();
        drag(a.drawingView, 50, 120, 150, 170);
        a.btColor.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        // The seek bar's progress becomes the stroke width unchanged: 12 gives 12.
        find(sheet, SeekBar.class).setProgress(12);
        CustomView colors = find(sheet, CustomView.class);
        // Lays out the swatch view by hand, as it has no size inside the dialog here.
        colors.layout(0, 0, 600, 200);
        // Two rows of six swatches of 100 px: the first of the second row is blue.
        touch(colors, MotionEvent.ACTION_UP, 50, 150);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, a.inkColor);
        assertEquals(12, a.strokeWidth);
        // The chosen colour and width also restyle the stroke already drawn, not only later ones.
        assertEquals(Color.BLUE, a.inkAnnots.get(0).color);
        assertEquals(12f, a.inkAnnots.get(0).strokeWidth, 0f);
    }

    @Test
    public void saveFabRemovesThePageAnnotations() throws Exception {
        PdfReader r = new PdfReader(file.getPath());
        File annotated = new File(app.getExternalFilesDir(null), "annotated.pdf");
        PdfStamper stamper = new PdfStamper(r, new FileOutputStream(annotated));
        // A plain square annotation with a red C array and no appearance stream.
        PdfAnnotation square = new PdfAnnotation(stamper.getWriter(), new Rectangle(100, 100, 200, 200));
        square.put(PdfName.SUBTYPE, PdfName.SQUARE);
        square.put(PdfName.C, new PdfArray(new float[]{1, 0, 0}));
        stamper.addAnnotation(square, 1);
        stamper.close();
        // Served as a documents provider serves it, where "w" alone would leave the old tail.
        Uri docs = FolderProvider.serve(app.getExternalFilesDir(null));
        // The document URI from that provider routes the save's writes through it.
        PdfViewActivity a = open(new Intent("viewpdf").putExtra("uri", FolderProvider.documentUri(docs, "annotated.pdf").toString()));
        // The square is shown (AnnotationLoader has read the page) before the user taps.
        waitFor(() -> a.squares.size() == 1);
        // Size before the save, to show the rewrite replaces the whole file rather than
        // overwriting its start.
        long before = annotated.length();
        a.findViewById(R.id.fab1).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(app.getString(R.string.annotsremoved)));
        assertTrue(subtypes(annotated, 1).isEmpty());
        assertTrue("the shorter copy leaves no stale tail", annotated.length() < before);
        assertTrue(a.squares.isEmpty());
        // The temporary copy in the external cache is removed once the save ends.
        assertFalse(new File(app.getExternalCacheDir(), "tempedit.pdf").exists());
    }

    /** A save that cannot write the document keeps the edits pending, so the next save writes them. */
    @Test
    public void aFailedSaveKeepsTheEditsForTheNextSave() throws Exception {
        Uri docs = FolderProvider.serve(app.getExternalFilesDir(null));
        // Writes through the provider fail while this flag is set.
        FolderProvider.readOnly = true;
        PdfViewActivity a = open(new Intent("viewpdf").putExtra("uri", FolderProvider.documentUri(docs, "doc.pdf").toString()));
        // The remove-annotations save that cannot write leaves its copy closed.
        a.findViewById(R.id.fab1).performClick();
        // The failed save leaves no open handle on the temporary copy.
        assertFalse(isOpen(new File(app.getExternalCacheDir(), "tempedit.pdf")));
        editBar(a);
        a.btDraw.performClick();
        drag(a.drawingView, 50, 120, 150, 170);
        // Sharing with unsaved changes first asks to save, and confirming starts the save.
        shadowOf(a).clickMenuItem(R.id.share_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(app.getString(R.string.saverr)));
        // A failed save leaves hasChanges set, so the edits stay pending.
        assertTrue(a.hasChanges);
        FolderProvider.readOnly = false;
        shadowOf(a).clickMenuItem(R.id.share_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> toastText().equals(app.getString(R.string.savdrawing)));
        // The ink drawn before the failure reaches the file on the retry.
        assertTrue(subtypes(file, 1).contains(PdfName.INK));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharesThePageAsAnImageWithItsAnnotations() throws Exception {
        PdfViewActivity a = open();
        editBar(a);
        // A wide stroke makes the probe point fall on it.
        a.strokeWidth = 20;
        a.btDraw.performClick();
        // A horizontal stroke at page y 300 from x 100 to 200, whose middle is probed below.
        drag(a.drawingView, 100, 300, 200, 300);
        a.findViewById(R.id.fab2).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The image is written as img.jpg in the external files folder and shared through the
        // FileProvider.
        assertEquals("content://com.garsano.pdfview/files/img.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        Bitmap image = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "img.jpg").getPath());
        // 150 dpi: A4 is 1239 px wide, and page space (pageWidth wide) scales to it.
        assertEquals(1239, image.getWidth());
        // Page space to image pixels: for a pageWidth of 413 the scale is 3, which puts the
        // stroke's middle at (450, 900).
        float scale = image.getWidth() / a.pageWidth;
        int stroke = image.getPixel((int) (150 * scale), (int) (300 * scale));
        // The stroke pixel must read strongly red with little green.
        assertTrue(Integer.toHexString(stroke), Color.red(stroke) > 200 && Color.green(stroke) < 80);
        int dark = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // The top 150 rows hold page 1's first line.
            for (int y = 0; y < 150; y++) {
                if (Color.red(image.getPixel(x, y)) < 100) dark++;
            }
        }
        assertTrue("the first line's text shows", dark > 50);
    }

    @Test
    public void sharesTheDocumentAfterSavingTheChanges() throws Exception {
        PdfViewActivity a = open();
        shadowOf(a).clickMenuItem(R.id.share_file);
        // With no changes the document is shared as it is, wrapped in a chooser.
        Intent plain = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", plain.getType());
        assertEquals(uri, plain.getParcelableExtra(Intent.EXTRA_STREAM));

        editBar(a);
        a.btDraw.performClick();
        drag(a.drawingView, 50, 120, 150, 170);
        shadowOf(a).clickMenuItem(R.id.share_file);
        // With changes, sharing waits for the save question instead of starting at once.
        assertNull(shadowOf(a).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(app.getString(R.string.savdrawing)));
        // The flag that holds the share back is cleared once the save has run and the share has
        // started.
        assertFalse(a.shareAfterSave);
        Intent afterSave = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, afterSave.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(subtypes(file, 1).contains(PdfName.INK));
    }

    @Test
    public void menuAddsFavouriteAndSettingsApplyOnResume() throws Exception {
        PdfViewActivity a = open();
        // The favourite is stored by file name.
        shadowOf(a).clickMenuItem(R.id.add_favorite);
        assertTrue(new FilesDbHelper(app).existsFavorite("doc.pdf"));
        assertEquals(app.getString(R.string.favadded), toastText());

        shadowOf(a).clickMenuItem(R.id.setting);
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The settings intent is replayed to build the preference screen.
        MyPreferenceActivity prefs = Robolectric.buildActivity(MyPreferenceActivity.class, settings).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("swipehor"));
        // Reads true although the fallback is false, so building the settings screen has stored
        // dark mode as on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkbox_darkmode", false));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nightmode", true).putBoolean("swipehor", true).commit();

        // Settings are read on resume: night mode applies at once, while horizontal swiping
        // reloads the document, hence the wait.
        controller.pause().resume();
        assertTrue(a.pdfView.nightMode);
        waitFor(() -> a.pdfView.pdfFile != null && !a.pdfView.swipeVertical);
    }

    @Test
    public void clearRemovesTheHitAnnotationFirstThenTheModesLastOne() throws Exception {
        PdfReader r = new PdfReader(file.getPath());
        PdfStamper stamper = new PdfStamper(r, new FileOutputStream(new File(app.getExternalFilesDir(null), "sq.pdf")));
        PdfAnnotation square = new PdfAnnotation(stamper.getWriter(), new Rectangle(100, 100, 200, 200));
        square.put(PdfName.SUBTYPE, PdfName.SQUARE);
        square.setColor(new com.itextpdf.text.BaseColor(Color.RED));
        stamper.addAnnotation(square, 1);
        stamper.close();
        // The stamped copy replaces doc.pdf, so the usual URI serves the annotated file.
        new File(app.getExternalFilesDir(null), "sq.pdf").renameTo(file);
        PdfViewActivity a = open();
        waitFor(() -> a.squares.size() == 1);
        editBar(a);
        a.btDraw.performClick();
        // Two strokes, at page y 100 and y 150.
        drag(a.drawingView, 20, 100, 60, 100);
        drag(a.drawingView, 20, 150, 60, 150);
        // Draw mode off, so the next touch selects instead of drawing.
        a.btDraw.performClick();
        // A touch inside the square selects it; clear removes it and records it for the save.
        float x = 150 / 595f * a.pageWidth, y = a.pageHeight - 150 / 842f * a.pageHeight;
        // PDF point (150, 150), inside the square, scaled to page space with y flipped.
        touch(a.drawingView, MotionEvent.ACTION_DOWN, x, y);
        touch(a.drawingView, MotionEvent.ACTION_UP, x, y);
        a.btClear.performClick();
        assertEquals(0, a.squares.size());
        assertEquals(2, a.inkAnnots.size());
        // The removed square is kept with its PDF rectangle so the save can delete it from the
        // file.
        assertTrue(a.removedAnnots.get(0).removed);
        assertEquals(100, a.removedAnnots.get(0).pdfRect.getLeft(), 0.01f);
        // In draw mode the newest stroke goes first.
        a.btDraw.performClick();
        // With draw mode on and nothing selected, clear drops the newest stroke and keeps the one
        // at y 100.
        a.btClear.performClick();
        assertEquals(1, a.inkAnnots.size());
        assertEquals(100, a.inkAnnots.get(0).paths.get(0).center.y, 0.01f);
        // Clearing the last stroke leaves the button shown; one more press with nothing left hides
        // it.
        a.btClear.performClick();
        assertEquals(View.VISIBLE, a.btClear.getVisibility());
        a.btClear.performClick();
        assertEquals(View.GONE, a.btClear.getVisibility());
        a.onBackPressed();
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(app.getString(R.string.savdrawing)));
        // Both strokes and the square are gone from the saved page.
        assertTrue(subtypes(file, 1).isEmpty());
    }

    /**
     * A stamp annotation whose normal appearance is the given stream.
     */
    static PdfAnnotation stamp(PdfStamper stamper, Rectangle rect, com.itextpdf.text.pdf.PdfAppearance look) {
        PdfAnnotation st = new PdfAnnotation(stamper.getWriter(), rect);
        st.put(PdfName.SUBTYPE, PdfName.STAMP);
        st.setAppearance(PdfName.N, look);
        return st;
    }

    /**
     * Stamps load as an image, a text and one drawing per filled shape; clear with a selection
     * removes that annotation alone, also a stroke selected before draw mode was turned on.
     */
    @Test
    public void stampsLoadShapeByShapeAndClearRemovesOnlyTheHitAnnotation() throws Exception {
        PdfReader r = new PdfReader(file.getPath());
        File stamped = new File(app.getExternalFilesDir(null), "stamped.pdf");
        PdfStamper stamper = new PdfStamper(r, new FileOutputStream(stamped));
        PdfWriter w = stamper.getWriter();
        // An appearance holding a 2 x 2 RGB image at 8 bits per component, scaled to 100 x 50.
        com.itextpdf.text.pdf.PdfAppearance image = com.itextpdf.text.pdf.PdfAppearance.createAppearance(w, 100, 50);
        image.addImage(com.itextpdf.text.Image.getInstance(2, 2, 3, 8, new byte[12]), 100, 0, 0, 50, 0, 0);
        stamper.addAnnotation(stamp(stamper, new Rectangle(100, 600, 200, 650), image), 1);
        com.itextpdf.text.pdf.PdfAppearance text = com.itextpdf.text.pdf.PdfAppearance.createAppearance(w, 100, 50);
        text.beginText();
        text.setFontAndSize(com.itextpdf.text.pdf.BaseFont.createFont(), 12);
        text.showTextAligned(0, "Approved", 5, 20, 0);
        text.endText();
        stamper.addAnnotation(stamp(stamper, new Rectangle(100, 400, 200, 450), text), 1);
        com.itextpdf.text.pdf.PdfTemplate shapes = com.itextpdf.text.pdf.PdfTemplate.createTemplate(w, 100, 50);
        shapes.setRGBColorFill(255, 0, 0);
        // Two filled shapes at x 10 and x 60, each one move and one curve.
        for (int x = 10; x < 100; x += 50) {
            shapes.moveTo(x, 10);
            shapes.curveTo(x + 10, 40, x + 30, 40, x + 40, 10);
            shapes.fill();
        }
        com.itextpdf.text.pdf.PdfAppearance drawing = com.itextpdf.text.pdf.PdfAppearance.createAppearance(w, 100, 50);
        drawing.addTemplate(shapes, 0, 0);
        stamper.addAnnotation(stamp(stamper, new Rectangle(100, 200, 200, 250), drawing), 1);
        // Two blue ink strokes, one spanning y 600 to 700 and one y 400 to 500.
        for (int y = 600; y >= 400; y -= 200) {
            PdfAnnotation ink = PdfAnnotation.createInk(w, new Rectangle(300, y, 400, y + 100), "", new float[][]{{300, y, 400, y + 100}});
            ink.setColor(com.itextpdf.text.BaseColor.BLUE);
            stamper.addAnnotation(ink, 1);
        }
        stamper.close();
        PdfViewActivity a = open(new Intent("viewpdf").putExtra("uri", FileProvider.getUriForFile(app, "com.garsano.pdfview", stamped).toString()));
        // A stamp loads by what its appearance holds: the image as an image, the text as pending
        // text, and each filled shape as its own drawing.
        waitFor(() -> a.imageAnnots.size() == 1 && a.pendingTexts.size() == 1 && a.highlightInks.size() == 2 && a.inkAnnots.size() == 2);
        assertEquals("Approved", a.pendingTexts.get(0).text);
        // Each shape is its own drawing of one move and one curve, in the fill colour.
        assertEquals(4, a.highlightInks.get(0).paths.size());
        assertEquals(4, a.highlightInks.get(1).paths.size());
        assertEquals(a.highlightInks.get(0).color, a.highlightInks.get(1).color);
        editBar(a);
        float sx = a.pageWidth / 595f, sy = a.pageHeight / 842f;
        // PDF point (150, 425), inside the text stamp, mapped to page space.
        touch(a.drawingView, MotionEvent.ACTION_DOWN, 150 * sx, a.pageHeight - 425 * sy);
        touch(a.drawingView, MotionEvent.ACTION_UP, 150 * sx, a.pageHeight - 425 * sy);
        // With that stamp selected, clear removes it alone.
        a.btClear.performClick();
        assertTrue(a.pendingTexts.isEmpty());
        assertEquals(1, a.imageAnnots.size());
        // (350, 650) lies on the upper ink stroke, selected while draw mode is still off.
        touch(a.drawingView, MotionEvent.ACTION_DOWN, 350 * sx, a.pageHeight - 650 * sy);
        touch(a.drawingView, MotionEvent.ACTION_UP, 350 * sx, a.pageHeight - 650 * sy);
        a.btDraw.performClick();
        a.btClear.performClick();
        assertEquals(1, a.inkAnnots.size());
        // The stroke left is the lower one, whose rectangle starts at y 400.
        assertEquals(400, a.inkAnnots.get(0).pdfRect.getBottom(), 0.01f);
    }

    @Test
    public void touchesMapToPageSpaceThroughZoomAndScroll() throws Exception {
        PdfViewActivity a = open();
        // Zoom 2 about the origin, then scroll so the page's origin sits at (-100, -200) in the
        // view.
        a.pdfView.zoomCenteredTo(2f, new android.graphics.PointF(0, 0));
        a.pdfView.moveTo(-100, -200, false);
        assertEquals(-100, a.pdfView.getCurrentXOffset(), 0.01f);
        assertEquals(-200, a.pdfView.getCurrentYOffset(), 0.01f);
        // toPagePoint adds back the scroll offset and divides by the zoom: (50 + 100) / 2 = 75 and
        // (60 + 200) / 2 = 130.
        android.graphics.PointF p = a.toPagePoint(50, 60);
        assertEquals(75, p.x, 0.01f);
        assertEquals(130, p.y, 0.01f);
        // The draw layer gets the page at zoom 2; page space stays the page at zoom 1.
        float width = a.pageWidth, height = a.pageHeight;
        // Calls the layer callback directly with twice the page size.
        a.pdfView.config.viewCallback.onLayerDrawn(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)), width * 2, height * 2, 0);
        assertEquals(width, a.pageWidth, 0.01f);
        assertEquals(height, a.pageHeight, 0.01f);
    }

    static app.pdf.PageSpec spec(String text, float left, float right, float top) {
        app.pdf.PageSpec s = new app.pdf.PageSpec();
        // A box 12 units tall whose upper edge is at top, on a 600 x 800 page numbered 3.
        s.bounds = new Rectangle(left, top - 12, right, top);
        s.text = text;
        s.width = 600;
        s.height = 800;
        s.page = 3;
        return s;
    }

    @Test
    public void searchMatchesWholeLinesOfFragments() {
        // Built but not set up, since searchPageText needs neither layout nor document.
        PdfViewActivity a = Robolectric.buildActivity(PdfViewActivity.class).get();
        List<app.pdf.PageSpec> page = List.of(spec("The nee", 60, 120, 700), spec("dle here", 120, 180, 700),
                spec("other", 60, 90, 680), spec("last NEEDLE", 60, 240, 660));
        // Fragments sharing a top form one line, joined in order; a match spans its fragments and
        // is divided by the page size.
        a.searchPageText(page, "needle");
        assertEquals(2, a.searchResults.size());
        app.pdf.PageSpec split = a.searchResults.get(0);
        // The match starts in the fragment at 60 and ends in the one ending at 180: 60 / 600 = 0.1
        // and 180 / 600 = 0.3.
        assertEquals(0.1f, split.bounds.getLeft(), 1e-4f);
        assertEquals(0.3f, split.bounds.getRight(), 1e-4f);
        // The top is divided by the page height of 800.
        assertEquals(700 / 800f, split.bounds.getTop(), 1e-4f);
        assertEquals(3, split.page);
        // A line of one fragment ends at its own right edge, the last line included.
        assertEquals(0.4f, a.searchResults.get(1).bounds.getRight(), 1e-4f);
        a.searchPageText(page, "other");
        // "other" on its own line ends at 90 / 600 = 0.15.
        assertEquals(0.15f, a.searchResults.get(0).bounds.getRight(), 1e-4f);
        a.searchPageText(page, "here other");
        // Words on different lines never match together.
        assertTrue(a.searchResults.isEmpty());
    }
}
