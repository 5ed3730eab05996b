/*
 * Runs the page organizer end to end under Robolectric. A file chosen in SelectFileActivity starts
 * the organizer with an "actionselect" intent, the organizer shows one grid cell per page, and
 * submit leads through a document-creation picker to a save and then to the viewer. The test PDF,
 * drag gestures, picker answers and page reads all come from ToolsTestSupport helpers. Failures
 * are checked through the toast and through which activity is started next.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PageOrganizerActivityTest {

    /** Pick a file, drag page 3 onto page 1 by its title, save: the PDF reads 3, 1, 2. */
    @Test
    public void savesPagesInDraggedOrder() throws Exception {
        // Three pages, labelled 1, 2 and 3 by the arguments, which pages later reads back to check
        // their order.
        makePdf("doc.pdf", null, "1", "2", "3");
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        // Clicking the first list entry picks the file and starts the next activity rather than
        // opening the file in the selector.
        shadowOf((ListView) select.findViewById(R.id.checkable_list)).performItemClick(0);
        Intent start = shadowOf(select).getNextStartedActivity();
        assertEquals("actionselect", start.getAction());

        // The intent captured from the selector is replayed to build the organizer, as the real
        // start would deliver it.
        PageOrganizerActivity organizer = Robolectric.buildActivity(PageOrganizerActivity.class, start).setup().get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        // Page cells load in the background, so the grid is full only after waiting.
        waitFor(() -> grid.getChildCount() == 3);
        View third = grid.getChildAt(2);
        // The drag ends 4 px above the first cell's top, so the third page lands before page 1,
        // which gives the order 3, 1, 2.
        drag(grid, third.findViewById(R.id.txtTitle), 0, grid.getChildAt(0).getTop() - third.getTop() - 4);

        File out = new File(filesDir(), "organized.pdf");
        organizer.findViewById(R.id.submit).performClick();
        // The picker is answered with a file URI in the files folder; answer returns the intent
        // that asked for it.
        Intent picker = answer(organizer, new Intent().setData(Uri.fromFile(out)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Intent viewer = viewerStarted(organizer);
        // The viewer gets the saved file as a string "uri" extra, as on the viewer's other routes.
        assertEquals(Uri.fromFile(out).toString(), viewer.getStringExtra("uri"));
        assertEquals(Arrays.asList(3, 1, 2), pages(out));
    }

    /** The document is gone by the time the pages are saved: the user is told, and no viewer opens. */
    @Test
    public void failedSaveIsReportedAndOpensNoViewer() throws Exception {
        File doc = makePdf("doc.pdf", null, "1", "2");
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        shadowOf((ListView) select.findViewById(R.id.checkable_list)).performItemClick(0);
        PageOrganizerActivity organizer = Robolectric.buildActivity(PageOrganizerActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() == 2);

        // Deleting the source after its pages are listed makes the save fail when it reads them.
        doc.delete();
        organizer.findViewById(R.id.submit).performClick();
        answer(organizer, new Intent().setData(Uri.fromFile(new File(filesDir(), "organized.pdf"))));
        // The progress dialog closing marks the end of the save attempt.
        waitFor(() -> !organizer.progressDialog.isShowing());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(organizer).getNextStartedActivity().getAction()); // no viewer after the picker
        assertEquals("Unable to save the changes", ShadowToast.getTextOfLatestToast());
    }

    /** A file the renderer cannot read is reported, and the organizer leaves it closed. */
    @Test
    public void anUnreadableFileIsReportedAndLeftClosed() throws Exception {
        File junk = new File(filesDir(), "junk.pdf");
        // Bytes that are not a PDF, so the renderer refuses the file.
        java.nio.file.Files.write(junk.toPath(), "not a pdf".getBytes());
        // Starts the organizer directly with the file and an empty password, without going through
        // the selector.
        Intent start = new Intent("actionselect").putExtra("filepath", Uri.fromFile(junk).toString()).putExtra("password", "");
        PageOrganizerActivity organizer = Robolectric.buildActivity(PageOrganizerActivity.class, start).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(organizer.getString(R.string.openerr), toastText());
        assertFalse(isOpen(junk));
    }
}
