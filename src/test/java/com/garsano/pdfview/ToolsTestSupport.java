/*
 * Static helpers for the tool-screen tests. Setup starts with makePdf, which writes into the app's
 * files folder and registers the file in the file table. A test then drives the activity,
 * supplying picker results and typed input through answer() and answerDialog(), and calls
 * waitFor() to pump the main looper while the tool's thread works. Output written through the
 * picked tree lands under filesDir/picked, and pages() reads it back. findFirst() and drag() reach
 * views that have no id to look up.
 */
package com.garsano.pdfview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;

/**
 * Shared by the tool-screen tests: PDFs made with iText whose page n carries a text and is 200 + 10n
 * points wide (so page order reads back from the widths), a file-list entry, a folder served by
 * FolderProvider for the pickers, and waits for background work.
 */
final class ToolsTestSupport {
    /**
     * Private so the holder is never instantiated.
     */
    private ToolsTestSupport() {
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** A PDF with one page per text, encrypted when password is not null, listed in the app's file table. */
    static File makePdf(String name, String password, String... texts) throws Exception {
        // Overwrites any earlier file of the same name.
        File f = new File(filesDir(), name);
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        if (password != null) {
            // The same password is used as user and owner password, with AES-128 and only printing
            // allowed, so the file cannot be opened without it.
            w.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        for (int n = 1; n <= texts.length; n++) {
            // iText applies a page size when the next page starts, so it is set before open() or
            // newPage(); for example, page 3 is 230 points wide.
            d.setPageSize(new Rectangle(200 + 10 * n, 300));
            if (n == 1) d.open(); else d.newPage();
            d.add(new Paragraph(texts[n - 1]));
        }
        // Closing the document writes the trailer and closes the file stream.
        d.close();
        register(f);
        return f;
    }

    /** The original page numbers of a PDF made by makePdf, in the order they appear in f. */
    static List<Integer> pages(File f) throws IOException {
        PdfReader r = new PdfReader(f.getPath());
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            // The float width is cast, then integer division undoes the encoding: width 230 gives
            // (230 - 200) / 10 = 3.
            out.add(((int) r.getPageSize(i).getWidth() - 200) / 10);
        }
        r.close();
        return out;
    }

    /** Adds f to the app's file list, which the tool screens show. */
    static void register(File f) {
        // The entry gets the current time, a file Uri and a fixed "1 KB" size whatever the real
        // length.
        new FilesDbHelper(RuntimeEnvironment.getApplication())
                .insertFile(new FileRecord(Calendar.getInstance(), f.getName(), Uri.fromFile(f).toString(), "1 KB"));
    }

    /** Whether the process still holds a descriptor open on f. */
    static boolean isOpen(File f) throws IOException {
        // Each entry under /proc/self/fd is a link to an open file, and canonicalizing resolves
        // it; this works only where that Linux folder exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(f.getCanonicalFile())) return true;
        }
        return false;
    }

    /** The text of the latest toast, which the app shows in its own layout. */
    static String toastText() {
        // Fails if the latest toast has no custom view holding txtsms.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtsms)).getText().toString();
    }

    /** Runs the main looper until done holds (the tools work on their own threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30-second deadline guards against work that never finishes.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("background work did not finish");
            // Advancing the main looper's clock by 10 ms runs due tasks, and the sleep gives the
            // worker thread real time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A final idle runs whatever the last step posted.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the last picker the activity started with data, returning the picker's intent. */
    static Intent answer(Activity a, Intent data) {
        ShadowActivity sa = shadowOf(a);
        // Consumes the next queued request; the result is delivered through the activity's
        // onActivityResult.
        ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
        sa.receiveResult(request.intent, Activity.RESULT_OK, data);
        // Idles so work posted while the result is handled runs before returning.
        ShadowLooper.idleMainLooper();
        return request.intent;
    }

    /** Waits until the activity has started the viewer, and returns that intent. */
    static Intent viewerStarted(Activity a) throws InterruptedException {
        // A one-element array lets the lambda keep the match; every non-viewer intent it sees is
        // consumed and dropped.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(PdfViewActivity.class.getName())) started[0] = i;
            return started[0] != null;
        });
        return started[0];
    }

    /** Types text into the latest dialog's input and presses its positive button. */
    static void answerDialog(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findFirst(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View findFirst(View v, Class<?> type) {
        // Pre-order, depth-first: v itself wins, then children in index order; null when nothing
        // matches.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The tree Uri a folder picker gives for filesDir/picked, served by FolderProvider. */
    static Uri pickedTree() {
        // The folder is created first so FolderProvider serves an existing directory,
        // filesDir/picked/.
        picked("").mkdirs();
        return FolderProvider.serve(picked(""));
    }

    /** A file under the picked folder. */
    static File picked(String path) {
        return new File(filesDir(), "picked/" + path);
    }

    /** Presses on handle and drags its row by (dx, dy) pixels through the RecyclerView's touch handling. */
    static void drag(View list, View handle, float dx, float dy) {
        int[] l = new int[2], h = new int[2];
        list.getLocationInWindow(l);
        handle.getLocationInWindow(h);
        // The press point is the handle's centre relative to the list: with the list at (0,100)
        // and a 48x48 handle at (300,150), x=324 and y=74.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of one tenth each, 10 ms apart in event time, with the looper advanced 20
            // ms so drag callbacks and scrolls run between them.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Releases at the full offset, 200 ms after the press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }
}
