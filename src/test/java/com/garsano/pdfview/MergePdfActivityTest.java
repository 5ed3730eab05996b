/*
 * Robolectric tests for the merge screen. setUp writes two small PDFs, first.pdf with two pages
 * and second.pdf with one, then starts MergePdfActivity and finds its checkable list. Tests check
 * rows, press the submit menu item and wait for the background merge. mergeRows then answers the
 * create-document request with a target in the picked tree, checks that the viewer is started on
 * that target, and reads each page's text back with iText so the page order can be asserted.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergePdfActivityTest {
    private MergePdfActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        makePdf("first.pdf", null, "first page one", "first page two");
        makePdf("second.pdf", null, "second page one");
        // setup() drives the activity through create, start and resume, so its views exist before
        // tests click the list.
        activity = Robolectric.buildActivity(MergePdfActivity.class).setup().get();
        list = activity.findViewById(R.id.checkable_list);
    }

    /** Rows are newest first: row 0 is second.pdf, row 1 is first.pdf. */
    private String[] mergeRows(int... rows) throws Exception {
        for (int row : rows) {
            shadowOf(list).performItemClick(row);
        }
        shadowOf(activity).clickMenuItem(R.id.submit);
        ShadowActivity shadow = shadowOf(activity);
        // The save request is started from background work, so polling until it appears avoids
        // answering before it exists.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Uri target = FolderProvider.documentUri(pickedTree(), "merged.pdf");
        // Answering with the target URI acts as the user's choice of save location, and the
        // returned intent shows that the request was a create-document one.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(activity, new Intent().setData(target)).getAction());
        Intent view = viewerStarted(activity);
        assertEquals("viewpdf", view.getAction());
        assertEquals(target.toString(), view.getStringExtra("uri"));
        PdfReader reader = new PdfReader(picked("merged.pdf").getPath());
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            // iText numbers pages from 1, so index i reads page i + 1.
            pages[i] = PdfTextExtractor.getTextFromPage(reader, i + 1);
        }
        return pages;
    }

    @Test
    public void mergesCheckedFilesAndOpensTheSavedCopy() throws Exception {
        // Clicking row 1 and then row 0 checks first.pdf before second.pdf, so its two pages come
        // first.
        String[] pages = mergeRows(1, 0);
        assertEquals(3, pages.length);
        assertEquals("first page one", pages[0]);
        assertEquals("first page two", pages[1]);
        assertEquals("second page one", pages[2]);
        // Waits until the activity's static ad view reports the non-personalized label.
        waitFor(() -> "Ad (non-personalized)".equals(ReflectionHelpers.getField(MergePdfActivity.adView, "label")));
    }

    @Test
    public void mergeFollowsClickOrderAndUncheckedRowsDropOut() throws Exception {
        // second.pdf, then first.pdf; first.pdf is unchecked and checked again, so it goes last
        String[] pages = mergeRows(1, 0, 1, 1);
        assertEquals("second page one", pages[0]);
        assertEquals("first page one", pages[1]);
        // The pages are second page one, first page one, first page two: the uncheck only moved
        // first.pdf to the end, so three pages remain.
        assertEquals(3, pages.length);
    }

    @Test
    public void oneCheckedFileStartsNoMerge() throws Exception {
        shadowOf(list).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.submit);
        // The sleep gives any background work time to run, and idling the looper flushes posted
        // main-thread work, so the null check does not pass only because nothing ran yet.
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(false, new File(activity.getExternalFilesDir(null), "pdfmerged.pdf").exists());
    }

    /** A file that may not be copied stops the merge: it is reported, left closed, and no partial result stays. */
    @Test
    public void aFileThatMayNotBeCopiedFailsTheMergeAndLeavesNothingBehind() throws Exception {
        File first = new File(filesDir(), "first.pdf");
        // The whole file is read into memory first because the FileOutputStream on the same path
        // truncates it before the stamper writes.
        PdfReader plain = new PdfReader(java.nio.file.Files.readAllBytes(first.toPath()));
        com.itextpdf.text.pdf.PdfStamper ownerOnly = new com.itextpdf.text.pdf.PdfStamper(plain, new java.io.FileOutputStream(first));
        // With no user password and only printing allowed, the file still opens but copying its
        // content is not permitted.
        ownerOnly.setEncryption(null, "owner".getBytes(), com.itextpdf.text.pdf.PdfWriter.ALLOW_PRINTING, com.itextpdf.text.pdf.PdfWriter.ENCRYPTION_AES_128);
        ownerOnly.close();
        shadowOf(list).performItemClick(0);
        // Row 0 is second.pdf and row 1 is the rewritten first.pdf, so the locked file is merged
        // second.
        shadowOf(list).performItemClick(1);
        shadowOf(activity).clickMenuItem(R.id.submit);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.processerr), toastText());
        // Checks that the failed merge did not leave the locked file open.
        assertFalse(isOpen(first));
        assertFalse(new File(activity.getExternalFilesDir(null), "pdfmerged.pdf").exists());
    }
}
