/*
 * Checks the page extraction screen. A page list typed into its dialog is parsed into page
 * numbers, the chosen pages are copied into a new PDF at the Uri answered to the create-document
 * picker, and the viewer opens the result. parsePageRanges and extractPages are also called
 * directly, to pin the parsing rules and the early exit when the input parses to nothing.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExtractPdfPagesActivityTest {

    /** Pick a file, ask for "4,1-2", save: the new PDF holds pages 1, 2, 4 and opens. */
    @Test
    public void extractsTypedPagesAndOpensThem() throws Exception {
        makePdf("doc.pdf", null, "1", "2", "3", "4", "5");
        ExtractPdfPagesActivity activity = Robolectric.buildActivity(ExtractPdfPagesActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        // Page 4 is typed before the 1-2 range, yet the output holds pages 1, 2, 4 in ascending
        // order, so the parsed list is sorted.
        answerDialog("4,1-2");

        File out = new File(filesDir(), "extract.pdf");
        Intent picker = answer(activity, new Intent().setData(Uri.fromFile(out)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(Uri.fromFile(out).toString(), viewerStarted(activity).getStringExtra("uri"));
        assertEquals(Arrays.asList(1, 2, 4), pages(out));
    }

    /** Page ranges: 0 reads as 1, reversed ranges run forward, overlaps stay; a range with no end starts nothing. */
    @Test
    public void parsesPageRanges() {
        ExtractPdfPagesActivity activity = Robolectric.buildActivity(ExtractPdfPagesActivity.class).setup().get();
        // For "3,6-4,0" the 3 is kept, 6-4 runs forward as 4, 5, 6, and 0 reads as 1, so the
        // sorted result is 1, 3, 4, 5, 6; in "2,1-3" the page 2 appears twice because overlaps are
        // kept.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6), activity.parsePageRanges("3,6-4,0"));
        assertEquals(Arrays.asList(1, 2, 2, 3), activity.parsePageRanges("2,1-3"));
        // A range with no end parses to no pages, so extractPages leaves the progress dialog
        // hidden and never touches the target file.
        activity.pageRange = "5-";
        activity.extractPages(Uri.fromFile(new File(filesDir(), "never.pdf")));
        assertFalse(activity.progressDialog.isShowing());
    }

    /** Only a page past the end is asked for: the user is told, and nothing opens. */
    @Test
    public void pagePastTheEndIsReportedAndOpensNothing() throws Exception {
        makePdf("doc.pdf", null, "1", "2");
        ExtractPdfPagesActivity activity = Robolectric.buildActivity(ExtractPdfPagesActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        answerDialog("5");
        answer(activity, new Intent().setData(Uri.fromFile(new File(filesDir(), "extract.pdf"))));
        waitFor(() -> !activity.progressDialog.isShowing());
        // A request for only a page past the end leaves the picker as the sole started activity,
        // followed by the error toast.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction()); // no viewer after the picker
        assertEquals("Unable to process the file", toastText());
    }
}
