package com.garsano.pdfview;

import static com.garsano.pdfview.ToolTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExtractTextActivityTest {
    private ExtractTextActivity activity;

    @Before
    public void setUp() {
        registerDocuments();
    }

    private String extractRow(int row) throws Exception {
        activity = Robolectric.buildActivity(ExtractTextActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.checkable_list);
        shadowOf(list).performItemClick(row);
        return pickFolderAndRead();
    }

    private String pickFolderAndRead() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(treeUri()));
        File out = document("extracted_text.txt");
        waitFor(() -> out.length() > 0 && !activity.progressDialog.isShowing());
        return new String(Files.readAllBytes(out.toPath()));
    }

    @Test
    public void writesTheTextOfEveryPageToTheChosenFolder() throws Exception {
        addPdf("notes.pdf", "alpha beta", "gamma delta");
        assertEquals("alpha beta\ngamma delta\n", extractRow(0));
    }

    @Test
    public void protectedFileAsksForItsPasswordFirst() throws Exception {
        File plain = addPdf("plain.pdf", "secret words");
        PdfReader reader = new PdfReader(plain.getPath());
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(new File(filesDir(), "locked.pdf")));
        stamper.setEncryption("pw".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        ToolTestSupport.listFile("locked.pdf");

        activity = Robolectric.buildActivity(ExtractTextActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.checkable_list);
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("pw");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("secret words\n", pickFolderAndRead());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
