/*
 * Checks that the text extraction screen writes the text of every page, one line per page, to
 * extracted_text.txt in the picked folder, and that it first asks for the password of a protected
 * file. extract builds a fresh activity on each call, so any file a test creates beforehand is
 * already in the list.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExtractTextActivityTest {
    private ExtractTextActivity activity;

    /** Picks the newest listed file, answers its password dialog when asked, then the folder picker. */
    private String extract(String password) throws Exception {
        activity = Robolectric.buildActivity(ExtractTextActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.checkable_list)).performItemClick(0);
        if (password != null) answerDialog(password);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(activity, new Intent().setData(pickedTree())).getAction());
        File out = picked("extracted_text.txt");
        // The file is written off the main thread, so the read waits for both a non-empty file and
        // a closed progress dialog.
        waitFor(() -> out.length() > 0 && !activity.progressDialog.isShowing());
        return new String(Files.readAllBytes(out.toPath()));
    }

    @Test
    public void writesTheTextOfEveryPageToTheChosenFolder() throws Exception {
        makePdf("notes.pdf", null, "alpha beta", "gamma delta");
        // Every page's text ends with a newline, the last page's included.
        assertEquals("alpha beta\ngamma delta\n", extract(null));
    }

    @Test
    public void protectedFileAsksForItsPasswordFirst() throws Exception {
        File plain = makePdf("plain.pdf", null, "secret words");
        PdfReader reader = new PdfReader(plain.getPath());
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(new File(filesDir(), "locked.pdf")));
        // The user password is "pw", the owner password is "owner" and only printing is allowed;
        // the dialog is answered with the user password.
        stamper.setEncryption("pw".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        register(new File(filesDir(), "locked.pdf"));
        assertEquals("secret words\n", extract("pw"));
    }
}
