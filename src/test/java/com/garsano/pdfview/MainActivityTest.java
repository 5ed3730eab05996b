/*
 * Drives MainActivity through its views against a temporary folder served by FolderProvider, with
 * a FilesDbHelper on the same application to seed and check the tables. setUp resets the static
 * defaultMode and launchCount, turns night mode on and serves a fresh folder for every test. The
 * helpers start the screen with storage permissions granted, answer its folder picker, lay out the
 * RecyclerView so view holders exist, click popup items by title, confirm the latest dialog and
 * read custom toasts. waitFor polls because the listing runs off the main thread. The last tests
 * pin the rules behind the tasks: the order of permission requests, the rescan and the size
 * labels.
 */
package com.garsano.pdfview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;

/** One test per task of the main screen, driven through MainActivity's own views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File folder;
    Uri tree;
    FilesDbHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These static fields outlive a test: defaultMode 0 is the home list, and launchCount is 1
        // here, while the rate test sets 5 to get its prompt.
        MainActivity.defaultMode = 0;
        MainActivity.launchCount = 1;
        // Night mode starts on so that the dark mode test can see the setting turn it off.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        folder = tmp.newFolder("docs");
        // Every test gets its own folder and tree Uri, and serve also clears the provider's
        // read-only flag.
        tree = FolderProvider.serve(folder);
        db = new FilesDbHelper(app);
    }

    static File pdf(File dir, String name, String text, long modified) throws Exception {
        File f = new File(dir, name);
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        // The text "locked" gives an AES-encrypted file with user password u, owner password o and
        // no permissions, used for the print refusal.
        if (text.equals("locked")) w.setEncryption("u".getBytes(), "o".getBytes(), 0, PdfWriter.ENCRYPTION_AES_128);
        d.open();
        d.add(new Paragraph(text));
        d.close();
        // The time is set only after the document is closed, because writing the file changes its
        // modification time.
        f.setLastModified(modified);
        return f;
    }

    static long day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence m - 1; the time of day is fixed at 12:00.
        c.set(y, m - 1, d, 12, 0);
        return c.getTimeInMillis();
    }

    static FileRecord rec(String name, long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        // Rows inserted straight into the tables get a content Uri under authority x and a fixed
        // "3 Kb" label.
        return new FileRecord(c, name, "content://x/" + name, "3 Kb");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds,
        // then idles once more and asserts, so a timeout fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    MainActivity start(Intent intent) {
        // Both storage permissions are granted first, so the start does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the screen with no saved folder and answers its folder picker with the served tree. */
    MainActivity startWithFolder(int files) throws InterruptedException {
        MainActivity a = start(null);
        // With no saved folder, the first activity started for a result is the folder picker.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // files is the row count expected once the background scan ends.
        waitFor(() -> a.shownFiles.size() == files);
        return a;
    }

    static List<String> names(MainActivity a) {
        return names(a.shownFiles);
    }

    static List<String> names(List<FileRecord> files) {
        List<String> names = new ArrayList<>();
        for (FileRecord f : files) names.add(f.name);
        return names;
    }

    static View row(MainActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.eventlist);
        // A fixed 1080 by 1920 measure and layout binds view holders for the visible positions
        // before one is looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void clickPopupItem(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        // Some popups have no android.R.id.list, so the first ListView under the content view is
        // used instead.
        if (list == null) list = find((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item with that title is clicked, and the idle afterwards runs the handlers.
            if (list.getAdapter().getItem(i).toString().equals(title)) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first and returns the first matching view in child order, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void rowMenu(MainActivity a, int pos, String item) {
        row(a, pos).findViewById(R.id.showpopup).performClick();
        clickPopupItem(item);
    }

    static String toast() {
        // Toasts use a custom view, whose TextView txtsms holds the text.
        return text(ShadowToast.getLatestToast().getView(), R.id.txtsms);
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startUpListsTheSavedFolderFromTheDatabase() throws Exception {
        // A saved lasturi makes the screen read its rows from the database instead of asking for a
        // folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        db.insertFile(rec("old.pdf", day(2023, 1, 2)));
        db.insertFile(rec("new.pdf", day(2024, 3, 5)));
        MainActivity a = start(null);
        waitFor(() -> a.shownFiles.size() == 2);
        // The row with the later date comes first, and the date label reads as abbreviated month,
        // two-digit day and year.
        assertEquals("new.pdf", text(row(a, 0), R.id.filename));
        assertEquals("3 Kb", text(row(a, 0), R.id.filesize));
        assertEquals("Mar 05, 2024", text(row(a, 0), R.id.filedate));
        // No picker is started, since a folder is already saved.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void pickedFolderIsListedWithSizeAndDate() throws Exception {
        pdf(folder, "alpha.pdf", "Alpha", day(2024, 3, 5));
        // Zeros under a .pdf name are listed while the .txt is not, giving 2 rows; their order is
        // not fixed, so alpha's index is looked up and the other row is 1 - alpha.
        Files.write(new File(folder, "big.pdf").toPath(), new byte[20 * 1024]);
        new File(folder, "notes.txt").createNewFile();
        MainActivity a = startWithFolder(2);
        int alpha = names(a).indexOf("alpha.pdf");
        // A one-paragraph PDF is under 1024 bytes, so its label truncates to 0 Kb.
        assertEquals("0 Kb", text(row(a, alpha), R.id.filesize));
        assertEquals("Mar 05, 2024", text(row(a, alpha), R.id.filedate));
        assertEquals("20 Kb", text(row(a, 1 - alpha), R.id.filesize));
        // Picking the folder saves its Uri, fills the table and keeps a persisted permission on
        // the tree.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(a).getString("lasturi", null));
        assertEquals(2, db.getAllFiles().size());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void pdfsAddedByHandGoOnTopAndIntoTheDatabase() throws Exception {
        pdf(folder, "one.pdf", "1", day(2024, 1, 1));
        pdf(folder, "two.pdf", "2", day(2024, 1, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        MainActivity a = start(null);
        a.findViewById(R.id.filchooser).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The add button opens a document picker that allows several files.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", FolderProvider.documentUri(tree, "one.pdf"));
        clip.addItem(new ClipData.Item(FolderProvider.documentUri(tree, "two.pdf")));
        result.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        waitFor(() -> a.shownFiles.size() == 2);
        // Added files go on top, with the last one picked first.
        assertEquals("two.pdf", text(row(a, 0), R.id.filename));
        assertEquals(2, db.getAllFiles().size());
    }

    @Test
    public void searchAndSortChangeTheList() throws Exception {
        pdf(folder, "beta.pdf", "b", day(2024, 1, 1));
        pdf(folder, "alpha.pdf", "a", day(2022, 1, 1));
        pdf(folder, "gamma.pdf", "g", day(2023, 1, 1));
        MainActivity a = startWithFolder(3);
        SearchView search = a.findViewById(R.id.search);
        // "MMA" matches gamma.pdf, so the search ignores case.
        search.setQuery("MMA", false);
        assertEquals(List.of("gamma.pdf"), names(a));
        assertEquals("gamma.pdf", text(row(a, 0), R.id.filename));
        search.setQuery("", false);
        // One direction flag serves both sort items: name ascending, then date descending.
        a.findViewById(R.id.sort).performClick();
        clickPopupItem("Sort by name");
        assertEquals(List.of("alpha.pdf", "beta.pdf", "gamma.pdf"), names(a));
        a.findViewById(R.id.sort).performClick();
        clickPopupItem("Sort by date");
        // After the name sort, sorting by date puts the newest file first.
        assertEquals(List.of("beta.pdf", "gamma.pdf", "alpha.pdf"), names(a));
        assertEquals("beta.pdf", text(row(a, 0), R.id.filename));
        // A search after a rename, a delete and an add lists exactly the current entries.
        rowMenu(a, names(a).indexOf("gamma.pdf"), "Rename");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("omega");
        ok();
        rowMenu(a, names(a).indexOf("beta.pdf"), "Delete");
        ok();
        pdf(folder, "extra.pdf", "e", day(2024, 1, 1));
        a.findViewById(R.id.filchooser).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.documentUri(tree, "extra.pdf")));
        // "e" matches extra.pdf and omega.pdf but not alpha.pdf, while beta.pdf is gone.
        search.setQuery("e", false);
        assertEquals(List.of("extra.pdf", "omega.pdf"), names(a));
        search.setQuery("", false);
        // With the query cleared, only the set of names is checked, not their order.
        assertEquals(List.of("alpha.pdf", "extra.pdf", "omega.pdf"), names(a).stream().sorted().toList());
    }

    @Test
    public void layoutButtonSwitchesBetweenRowsAndCards() throws Exception {
        pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        MainActivity a = startWithFolder(1);
        assertFalse(row(a, 0) instanceof CardView);
        a.findViewById(R.id.btswitchlayout).performClick();
        // The switch toggles the grid between one and two spans and swaps plain rows for CardView
        // items.
        assertEquals(2, a.gridManager.getSpanCount());
        assertTrue(row(a, 0) instanceof CardView);
        assertEquals("alpha.pdf", text(row(a, 0), R.id.filename));
        a.findViewById(R.id.btswitchlayout).performClick();
        assertEquals(1, a.gridManager.getSpanCount());
        assertFalse(row(a, 0) instanceof CardView);
    }

    @Test
    public void tabsShowRecentFavouriteAndHomeLists() throws Exception {
        pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        MainActivity a = startWithFolder(1);
        db.insertRecent(rec("seen.pdf", day(2024, 2, 2)));
        db.insertFavorite(rec("liked.pdf", day(2024, 2, 2)));
        a.findViewById(R.id.btrecent).performClick();
        // Each tab sets the static defaultMode: 1 for recent, 2 for favourites and 0 for home;
        // home reloads the folder in the background, hence the wait.
        assertEquals(1, MainActivity.defaultMode);
        assertEquals("seen.pdf", text(row(a, 0), R.id.filename));
        a.findViewById(R.id.btfavorite).performClick();
        assertEquals(2, MainActivity.defaultMode);
        assertEquals("liked.pdf", text(row(a, 0), R.id.filename));
        a.findViewById(R.id.bthome).performClick();
        waitFor(() -> MainActivity.defaultMode == 0 && names(a).equals(List.of("alpha.pdf")));
        assertEquals("alpha.pdf", text(row(a, 0), R.id.filename));
    }

    @Test
    public void pullToRefreshReloadsAndStopsTheSpinner() throws Exception {
        // The saved folder is read again: a PDF put there shows, a row it lacks goes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        // gone.pdf exists only in the table, so the refresh drops it because the folder lacks it.
        db.insertFile(rec("gone.pdf", day(2023, 1, 1)));
        MainActivity a = start(null);
        waitFor(() -> a.shownFiles.size() == 1);
        pdf(folder, "later.pdf", "l", day(2024, 2, 2));
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshLayout);
        // A downward drag from y 10 to 280 in 10 px steps, long enough for the layout to report
        // that it is refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 280; y += 10) swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 100, 280, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner calls the listener from View.onAnimationEnd, which Robolectric's animation
        // runner does not call: end the spinner's animation as a drawn frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The animation end is fired on child 1 of the SwipeRefreshLayout, which runs the refresh
        // listener.
        end.invoke(swipe.getChildAt(1));
        waitFor(() -> names(a).equals(List.of("later.pdf")) && !swipe.isRefreshing());
        assertEquals("later.pdf", text(row(a, 0), R.id.filename));
    }

    @Test
    public void rowTapOpensTheFileInTheViewer() throws Exception {
        pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        MainActivity a = startWithFolder(1);
        row(a, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        // The open intent carries the FileRecord under "fpath", with the document Uri as its path.
        assertEquals("com.garsano.pdfview_viewlistaction", open.getAction());
        FileRecord f = open.getParcelableExtra("fpath");
        assertEquals("alpha.pdf", f.name);
        assertEquals(FolderProvider.documentUri(tree, "alpha.pdf").toString(), f.path);
    }

    @Test
    public void rowMenuRenamesAndDeletes() throws Exception {
        pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        MainActivity a = startWithFolder(1);
        db.insertRecent(rec("alpha.pdf", day(2024, 1, 1)));
        rowMenu(a, 0, "Rename");
        EditText edit = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The rename dialog offers the name without ".pdf", and the entered name gets ".pdf" back
        // on disk, in the row, in the file table's path and in the recent table.
        assertEquals("alpha", edit.getText().toString());
        edit.setText("omega");
        ok();
        assertTrue(new File(folder, "omega.pdf").exists());
        assertFalse(new File(folder, "alpha.pdf").exists());
        assertEquals("omega.pdf", text(row(a, 0), R.id.filename));
        assertEquals(FolderProvider.documentUri(tree, "omega.pdf").toString(), db.getAllFiles().get(0).path);
        assertEquals("omega.pdf", db.getRecentFiles().get(0).name);
        assertEquals(a.getString(R.string.updatesucc), toast());

        rowMenu(a, 0, "Delete");
        ok();
        // Delete removes the row and the table entry but leaves the file on disk.
        assertEquals(0, a.shownFiles.size());
        assertEquals(0, db.getAllFiles().size());
        assertTrue(new File(folder, "omega.pdf").exists());

        // A PDF added by hand under a short name without ".pdf" offers its whole name.
        pdf(folder, "cv", "c", day(2024, 1, 1));
        a.findViewById(R.id.filchooser).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.documentUri(tree, "cv")));
        rowMenu(a, 0, "Rename");
        edit = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("cv", edit.getText().toString());
        edit.setText("resume");
        ok();
        assertTrue(new File(folder, "resume.pdf").exists());
        assertEquals("resume.pdf", text(row(a, 0), R.id.filename));
    }

    @Test
    public void rowMenuDuplicatesSharesAndAddsFavourites() throws Exception {
        File alpha = pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        MainActivity a = startWithFolder(1);
        rowMenu(a, 0, "Duplicate");
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The target file is created first, as a picker would before returning its Uri.
        new File(folder, "copy.pdf").createNewFile();
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(FolderProvider.documentUri(tree, "copy.pdf")));
        waitFor(() -> a.shownFiles.size() == 2);
        assertEquals("copy.pdf", text(row(a, 0), R.id.filename));
        // The duplicate goes on top and holds the same bytes as the original.
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(new File(folder, "copy.pdf").toPath()));

        rowMenu(a, 1, "Share");
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the document Uri as
        // its stream.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(FolderProvider.documentUri(tree, "alpha.pdf"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(a, 1, "Add to favorites");
        assertEquals(a.getString(R.string.favadded), toast());
        assertEquals("alpha.pdf", db.getFavoriteFiles().get(0).name);
    }

    @Test
    public void rowMenuPrintsThePdfOrRefusesALockedOne() throws Exception {
        File alpha = pdf(folder, "alpha.pdf", "a", day(2024, 1, 1));
        pdf(folder, "secret.pdf", "locked", day(2020, 1, 1));
        MainActivity a = startWithFolder(2);
        int secret = names(a).indexOf("secret.pdf");
        rowMenu(a, secret, "Print");
        // The encrypted file is refused with a toast, while the plain one sets printDocument and
        // printAdapter.
        assertEquals(a.getString(R.string.printerrencrypted), toast());
        rowMenu(a, 1 - secret, "Print");
        assertEquals("alpha.pdf", a.fileAdapter.printDocument.getName());
        File out = tmp.newFile("job.pdf");
        boolean[] written = {false};
        // Calling onWrite directly for all pages must finish and copy the PDF's bytes unchanged.
        a.fileAdapter.printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = true; }
                });
        assertTrue(written[0]);
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void pdfOpenedOrSentByAnotherAppGoesToTheViewer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        Uri doc = Uri.parse("content://other.app/doc.pdf");
        // A VIEW intent's Uri is passed to the viewer as its "uri" extra, and the main list is
        // still set up.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "application/pdf"));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(doc.toString(), open.getStringExtra("uri"));
        assertNotNull(a.findViewById(R.id.eventlist));
        pdf(folder, "sent.pdf", "Sent", day(2024, 1, 1));
        Uri sent = FolderProvider.documentUri(tree, "sent.pdf");
        // A SEND intent's EXTRA_STREAM is forwarded the same way, and a viewer built from it loads
        // the one-page file and takes its name.
        a = start(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, sent));
        Intent forwarded = shadowOf(a).getNextStartedActivity();
        assertEquals(sent.toString(), forwarded.getStringExtra("uri"));
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, forwarded).setup().get();
        waitFor(() -> viewer.pdfView.pdfFile != null);
        assertEquals("sent.pdf", viewer.fileInfo.name);
        assertEquals(1, viewer.pdfView.getPageCount());
    }

    @Test
    public void toolsButtonOpensTheToolsScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        MainActivity a = start(null);
        a.findViewById(R.id.setting).performClick();
        assertEquals(MyPreferenceMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptShowsOnceAfterFiveLaunchesAndOpensTheStore() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        // A launchCount of 5 shows the rate dialog and sets alreadyshow, and its ok button opens
        // the store page; a further start adds no new dialog.
        MainActivity.launchCount = 5;
        MainActivity a = start(null);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alreadyshow", false));
        rate.findViewById(R.id.btok).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.garsano.pdfview", store.getDataString());
        start(null);
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void darkModeFollowsTheSetting() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A change of night mode recreates the activity, so these starts stop at onResume.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // With the dark mode setting unset, the start turns night mode back on; once the setting
        // is false, it turns night mode off.
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox_darkmode", false).apply();
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerAdIsLoadedUnderTheList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        MainActivity a = start(null);
        View ad = a.findViewById(R.id.adView);
        // The view is drawn repeatedly until its top-left pixel is no longer transparent, which
        // shows that content has loaded.
        Bitmap shot = Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            ad.draw(new Canvas(shot));
            return shot.getPixel(1, 1) != 0;
        });
        // The ad sits below the top of the refresh layout.
        assertTrue(ad.getTop() > a.findViewById(R.id.swipeRefreshLayout).getTop());
    }

    // Rules those tasks rest on.

    /** The folder picker's action if the screen opened it (permission requests left aside). */
    static String picker(MainActivity a) {
        // Drains every activity started for a result, skips the others and returns the tree
        // picker's action if one was started.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction())) return r.intent.getAction();
        }
        return null;
    }

    @Test
    public void permissionsAreAskedWriteFirstThenReadAndAGrantOpensThePicker() {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without permissions, write is asked first with code 1234; a denial or an empty result
        // opens no picker, while a grant does.
        assertEquals(1234, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(write, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1234, write, new int[]{PackageManager.PERMISSION_DENIED});
        a.onRequestPermissionsResult(1234, write, new int[0]);
        assertEquals(null, picker(a));
        a.onRequestPermissionsResult(1234, write, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker(a));

        shadowOf(app).grantPermissions(write);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With write already granted, read is asked with code 123, and the picker waits for that
        // grant.
        assertEquals(123, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(null, picker(a));
        a.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker(a));
    }

    @Test
    public void rescanKeepsOnlyLowercasePdfsAndReplacesTheTableOtherwiseTheTableIsRead() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        MainActivity a = start(null);
        db.insertFile(rec("byhand.pdf", day(2024, 1, 1)));
        pdf(folder, "a.pdf", "a", day(2024, 1, 1));
        pdf(folder, "B.PDF", "b", day(2024, 1, 1));
        new File(folder, "c.txt").createNewFile();
        // With rescanNeeded set, loadFiles scans the tree, keeps only names ending in lowercase
        // ".pdf", replaces the table (dropping byhand.pdf) and clears the flag.
        a.rescanNeeded = true;
        assertEquals(List.of("a.pdf"), names(a.loadFiles(tree)));
        assertFalse(a.rescanNeeded);
        assertEquals(List.of("a.pdf"), names(db.getAllFiles()));
        db.insertFile(rec("later.pdf", day(2024, 1, 1)));
        // With null, loadFiles reads the table without a scan and puts the newest insert first.
        assertEquals(List.of("later.pdf", "a.pdf"), names(a.loadFiles(null)));
    }

    @Test
    public void sizeLabelTruncatesToKbOrMb() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasturi", tree.toString()).apply();
        MainActivity a = start(null);
        // Sizes truncate: 900 bytes gives 0 Kb, 21480 bytes gives 20 Kb, 1536 KiB gives 1 Mb, and
        // 2 MiB minus one byte still gives 1 Mb.
        int[] sizes = {900, 20 * 1024 + 1000, 1536 * 1024, 2048 * 1024 - 1};
        String[] labels = {"0 Kb", "20 Kb", "1 Mb", "1 Mb"};
        for (int i = 0; i < sizes.length; i++) {
            Files.write(new File(folder, i + ".pdf").toPath(), new byte[sizes[i]]);
            assertEquals(labels[i], a.fileSizeLabel(DocumentFile.fromSingleUri(a, FolderProvider.documentUri(tree, i + ".pdf"))));
        }
        // A missing document gives 0 Kb rather than an error.
        assertEquals("0 Kb", a.fileSizeLabel(DocumentFile.fromSingleUri(a, FolderProvider.documentUri(tree, "gone.pdf"))));
        // Each label closes the file it opened: a hundred labels leave no more files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) a.fileSizeLabel(DocumentFile.fromSingleUri(a, FolderProvider.documentUri(tree, "0.pdf")));
        // Allows some slack: after 100 calls, fewer than 50 extra descriptors may be open.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
