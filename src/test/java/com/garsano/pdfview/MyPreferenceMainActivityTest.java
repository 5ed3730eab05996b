/*
 * Robolectric tests for the settings screen's entries. Each test goes through tap, which finds the
 * preference fragment in the content container, locates the row for a key, clicks it and returns
 * the next started intent. The tests then check the screen, dialog, share intent or view intent
 * that each entry produces.
 */
package com.garsano.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyPreferenceMainActivityTest {
    private MyPreferenceMainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MyPreferenceMainActivity.class).setup().get();
    }

    /** Taps the row of the preference with this key and returns what it started. */
    private Intent tap(String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference key to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // A manual measure and layout at 1000 by 1000 makes the RecyclerView bind view holders;
        // without it findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the click handling posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so consecutive taps each see only
        // their own.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachToolEntryOpensItsScreen() {
        String[] keys = {"encryptpdf", "mergepdf", "toimageconverter", "extracttext", "porganizer",
                "splitpdf", "extractimages", "extractpage", "topdfconverter"};
        Class<?>[] screens = {EncryptPdfActivity.class, MergePdfActivity.class, PdfToImageActivity.class,
                ExtractTextActivity.class, SelectFileActivity.class, SplitPdfActivity.class,
                ExtractImagesActivity.class, ExtractPdfPagesActivity.class, ImageToPDFActivity.class};
        // keys and screens are parallel arrays; for example, index 4 pairs "porganizer" with
        // SelectFileActivity.
        for (int i = 0; i < keys.length; i++) {
            // The key is the assertion message, so a failure names the entry that opened the wrong
            // screen.
            assertEquals(keys[i], screens[i].getName(), tap(keys[i]).getComponent().getClassName());
        }
    }

    @Test
    public void rateShowsTheRateDialog() {
        tap("rate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Finding the btok view identifies the latest dialog as the rate dialog's layout.
        assertNotNull(dialog.findViewById(R.id.btok));
    }

    @Test
    public void shareAppSharesTheStoreLinkAsText() {
        Intent chooser = tap("shareapp");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.garsano.pdfview",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensThePublishersStorePage() {
        Intent intent = tap("myapps");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The data URI is compared as one whole string, so any change to the store search query
        // breaks this test.
        assertEquals("market://search?q=pub:ExamplePublisher", intent.getDataString());
    }
}
