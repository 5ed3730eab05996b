/*
 * Drives the split screen end to end on Robolectric. It makes a protected five-page PDF, sets the
 * chunk size, picks the file, answers the password prompt and the folder picker, and waits for the
 * progress dialog to close. It then reads the chunks back by page width.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplitPdfActivityTest {

    /** A protected 5-page file split by 2 gives file_1 (1,2), file_3 (3,4), file_5 (5). */
    @Test
    public void splitsProtectedFileIntoChunksNamedByFirstPage() throws Exception {
        // Page n is 200 + 10n points wide, so pages() later recovers each page's original number
        // from its width.
        makePdf("book.pdf", "pw", "1", "2", "3", "4", "5");
        SplitPdfActivity activity = Robolectric.buildActivity(SplitPdfActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtpagenum)).setText("2");
        // Clicks the first row, where the file that makePdf registered is expected to appear.
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);

        // The probe needs the password, so the dialog asks for it before the folder picker opens.
        answerDialog("pw");
        // answer() consumes the next request started for a result, so the assertion checks that
        // the request made after the password is the tree picker.
        Intent picker = answer(activity, new Intent().setData(pickedTree()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The split runs off the main thread; waitFor pumps the looper until the dialog is
        // dismissed, and fails after 30 s.
        waitFor(() -> !activity.progressDialog.isShowing());

        File dir = picked("split_files");
        assertEquals(Arrays.asList(1, 2), pages(new File(dir, "file_1.pdf")));
        assertEquals(Arrays.asList(3, 4), pages(new File(dir, "file_3.pdf")));
        assertEquals(Arrays.asList(5), pages(new File(dir, "file_5.pdf")));
        // Exactly three entries means no extra chunk or stray file was written.
        assertEquals(3, dir.list().length);
    }
}
