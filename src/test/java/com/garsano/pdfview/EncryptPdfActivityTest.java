/*
 * Drives the encryption screen through its views and then reopens the copy it writes with iText's
 * PdfReader. setUp writes a one-page PDF before building the activity, so the file list holds it.
 * encrypt clicks the first row, fills both password fields and submits. It then answers the
 * create-document picker with a document Uri in the served folder and checks that the viewer is
 * started on that Uri. Each test sets its checkboxes before calling encrypt so that the submit
 * sees them, then checks which password opens the copy and which permission bits it carries.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncryptPdfActivityTest {
    private EncryptPdfActivity activity;

    @Before
    public void setUp() throws Exception {
        // The PDF must exist before the activity is built, because the list is filled when the
        // screen starts.
        makePdf("report.pdf", null, "quarterly figures");
        activity = Robolectric.buildActivity(EncryptPdfActivity.class).setup().get();
    }

    /** Picks the listed file, types the passwords, submits and answers the save picker. */
    private String encrypt(String user, String owner) throws Exception {
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        ((EditText) activity.findViewById(R.id.userpass)).setText(user);
        ((EditText) activity.findViewById(R.id.ownerpass)).setText(owner);
        activity.findViewById(R.id.submit).performClick();
        // The Uri handed back as the picker's answer has document id root/locked.pdf, so the
        // output lands in the picked folder as locked.pdf.
        Uri target = FolderProvider.documentUri(pickedTree(), "locked.pdf");
        // The intent answered must be the one the screen started after submit, and it must be a
        // create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(activity, new Intent().setData(target)).getAction());
        Intent view = viewerStarted(activity);
        assertEquals("viewpdf", view.getAction());
        assertEquals(target.toString(), view.getStringExtra("uri"));
        // Returns a real file path so that PdfReader can open the written copy directly.
        return picked("locked.pdf").getPath();
    }

    /**
     * Passes only when opening without a password throws BadPasswordException; any other exception
     * escapes and fails the test.
     */
    private static void assertNeedsPassword(String path) throws Exception {
        try {
            new PdfReader(path);
            fail("opened without a password");
        } catch (BadPasswordException expected) {
        }
    }

    @Test
    public void writesACopyThatNeedsItsPasswordAndKeepsTheChosenPermissions() throws Exception {
        ((CheckBox) activity.findViewById(R.id.allowprint)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.allowcopy)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.allowannot)).setChecked(true);
        // Printing and annotations are allowed, copying is refused, and the owner password differs
        // from the user one.
        String path = encrypt("open", "boss");

        assertNeedsPassword(path);
        PdfReader reader = new PdfReader(path, "open".getBytes());
        assertEquals("quarterly figures", PdfTextExtractor.getTextFromPage(reader, 1));
        // The user password gives restricted rights: each chosen bit is set and the unchosen ones
        // stay clear, while the owner password below gives full rights.
        assertFalse(reader.isOpenedWithFullPermissions());
        long permissions = reader.getPermissions();
        assertEquals(PdfWriter.ALLOW_PRINTING, permissions & PdfWriter.ALLOW_PRINTING);
        assertEquals(PdfWriter.ALLOW_MODIFY_ANNOTATIONS, permissions & PdfWriter.ALLOW_MODIFY_ANNOTATIONS);
        assertEquals(0, permissions & PdfWriter.ALLOW_COPY);
        assertEquals(0, permissions & PdfWriter.ALLOW_MODIFY_CONTENTS);
        assertTrue(new PdfReader(path, "boss".getBytes()).isOpenedWithFullPermissions());
    }

    /** A source locked by another password cannot be read: processerr is shown and no viewer opens. */
    @Test
    public void aSourceLockedByAnotherPasswordIsReportedNotOpened() throws Exception {
        makePdf("secret.pdf", "first", "hidden");
        activity = Robolectric.buildActivity(EncryptPdfActivity.class).setup().get();
        // Two files are listed in no fixed order, so the index of the row named secret.pdf is
        // picked.
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(activity.visibleItems.get(0).name.equals("secret.pdf") ? 0 : 1);
        ((EditText) activity.findViewById(R.id.userpass)).setText("open");
        activity.findViewById(R.id.submit).performClick();
        answer(activity, new Intent().setData(FolderProvider.documentUri(pickedTree(), "locked.pdf")));
        // The work ends off the main thread, and the closed progress dialog marks its end.
        waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.processerr), ShadowToast.getTextOfLatestToast());
        // Drains every started activity and fails if any of them targets PdfViewActivity.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(PdfViewActivity.class.getName()));
    }

    @Test
    public void aLongFileListScrolls() throws Exception {
        // 520 empty files are enough here, since the list shows only names; the scroll check is
        // shared with the image extraction test.
        for (int i = 0; i < 520; i++) register(new java.io.File(filesDir(), "f" + i + ".pdf"));
        activity = Robolectric.buildActivity(EncryptPdfActivity.class).setup().get();
        ExtractImagesActivityTest.scrollEndAndBack(activity.findViewById(R.id.checkable_list));
    }

    @Test
    public void aUserPasswordAloneAlsoOwnsTheCopyWithEveryPermission() throws Exception {
        ((CheckBox) activity.findViewById(R.id.allowprint)).setChecked(false);
        // With an empty owner password, the user password opens the copy with full rights and
        // every bit of the mask 3900 set, even though print was unchecked.
        String path = encrypt("only", "");

        assertNeedsPassword(path);
        PdfReader reader = new PdfReader(path, "only".getBytes());
        assertTrue(reader.isOpenedWithFullPermissions());
        assertEquals(3900, reader.getPermissions() & 3900);
    }

    @Test
    public void anOwnerPasswordAloneOpensFreelyButRestrictsTheCopy() throws Exception {
        ((CheckBox) activity.findViewById(R.id.allowprint)).setChecked(false);
        // With an empty user password, PdfReader opens the copy with no password at all, yet the
        // rights are restricted and the unchecked print bit is clear.
        String path = encrypt("", "boss");

        PdfReader reader = new PdfReader(path);
        assertFalse(reader.isOpenedWithFullPermissions());
        assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
    }
}
