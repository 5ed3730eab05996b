/*
 * Checks the image-to-PDF screen end to end with native graphics. Images arrive from the gallery
 * as ClipData and from the camera through the crop screen, the thumbnail grid reorders them by
 * drag, and submit writes one page per image in list order at the Uri answered to the save picker.
 * writeImage paints a blue middle that lies exactly inside the crop frame's inset, so the test can
 * check what the cropper cut. The widths of the page images then reveal the final order.
 */
package com.garsano.pdfview;

import static com.garsano.pdfview.ToolsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToPDFActivityTest {

    /** A w x h JPEG: a red border (the crop frame's inset) around a blue middle. */
    static void writeImage(OutputStream out, int w, int h) throws Exception {
        // With w=200 and h=100 the clip spans x 20 to 180 and y 10 to 90: a 160 by 80 blue area
        // inside a red border.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Canvas c = new Canvas(b);
        c.clipRect(w / 10, h / 10, w - w / 10, h - h / 10);
        c.drawColor(Color.BLUE);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    static ImageToPDFActivity startWithCamera() {
        // FileProvider caches its roots in a static map, but each test has its own files dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The camera feature and permission are granted before the activity starts, so its camera
        // button launches a capture.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ImageToPDFActivity.class).setup().get();
    }

    /** Two gallery images and a cropped camera shot dragged before the second, saved landscape. */
    @Test
    public void buildsOnePagePerImageInListOrder() throws Exception {
        ImageToPDFActivity activity = startWithCamera();
        File a = new File(filesDir(), "a.jpg"), b = new File(filesDir(), "b.jpg");
        writeImage(new FileOutputStream(a), 40, 30);
        writeImage(new FileOutputStream(b), 60, 30);
        activity.findViewById(R.id.btGallery).performClick();
        // Both images go into one ClipData, as a gallery that allows several picks would answer.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent gallery = new Intent();
        gallery.setClipData(clip);
        assertEquals(Intent.ACTION_GET_CONTENT, answer(activity, gallery).getAction());

        // The camera writes its shot to the offered Uri; the crop screen then cuts out the frame.
        activity.findViewById(R.id.btCamera).performClick();
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Writes the shot into the Uri that the capture intent offered before the result comes
        // back, as a camera app would.
        writeImage(activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 200, 100);
        // The result intent is null, so the screen must find the shot at the Uri it offered.
        answer(activity, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The request started after the capture has code 203, and its intent is used to start
        // CropImageActivity.
        assertEquals(203, crop.requestCode);
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        // The first Button found in the crop screen's views confirms the crop, and its result is
        // fed back to the screen.
        findFirst(cropper.get().getWindow().getDecorView(), android.widget.Button.class).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        assertEquals(3, activity.imagePaths.size());
        Bitmap cropped;
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(activity.imagePaths.get(2)))) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // 200 by 100 minus a 10% inset on each side gives 160 by 80, so the red border is gone.
        assertEquals(160, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        // Pixels near two corners and at the centre must be blue, with slack for JPEG error.
        for (int[] p : new int[][]{{4, 4}, {80, 40}, {155, 75}}) {
            int px = cropped.getPixel(p[0], p[1]);
            assertTrue(Color.blue(px) > 200 && Color.red(px) < 60);
        }

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The RecyclerView binds thumbnails on the main looper, so the test waits until all three
        // children exist.
        waitFor(() -> grid.getChildCount() == 3);
        // A tap on a thumbnail picks it up; the next press-and-move drags it.
        grid.getChildAt(2).findViewById(R.id.imageView).performClick();
        // The offset puts the third thumbnail 4 px left of the second one's left edge, between the
        // two gallery images.
        drag(grid, grid.getChildAt(2).findViewById(R.id.imageView), grid.getChildAt(1).getLeft() - grid.getChildAt(2).getLeft() - 4, 0);
        assertEquals(3, activity.imagePaths.size());

        RadioGroup orientation = activity.findViewById(R.id.rgorien);
        // The second radio button picks landscape, so every page must be wider than it is tall.
        orientation.getChildAt(1).performClick();
        File out = new File(filesDir(), "images.pdf");
        activity.findViewById(R.id.submit).performClick();
        answer(activity, new Intent().setData(Uri.fromFile(out)));
        viewerStarted(activity);

        PdfReader r = new PdfReader(out.getPath());
        assertEquals(3, r.getNumberOfPages());
        int[] widths = new int[3];
        for (int i = 1; i <= 3; i++) {
            assertTrue(r.getPageSizeWithRotation(i).getWidth() > r.getPageSizeWithRotation(i).getHeight());
            PdfDictionary xobjects = r.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // Reads the width of the first XObject in each page's resources; the widths identify
            // the images.
            widths[i - 1] = ((PdfDictionary) PdfReader.getPdfObject(xobjects.get(xobjects.getKeys().iterator().next()))).getAsNumber(PdfName.WIDTH).intValue();
        }
        // The gallery order was 40 then 60, and the 160-wide crop was dragged between them.
        assertEquals("40,160,60", widths[0] + "," + widths[1] + "," + widths[2]);
        // The screen's static AdView must carry the non-personalized ad label.
        assertEquals("Ad (non-personalized)", ReflectionHelpers.getField(ImageToPDFActivity.adView, "label"));
    }

    /** A camera app that answers with a (non-null) intent still leads to the crop screen, not a crash. */
    @Test
    public void cameraAnswerWithIntentOpensCropper() throws Exception {
        ImageToPDFActivity activity = startWithCamera();
        activity.findViewById(R.id.btCamera).performClick();
        answer(activity, new Intent());
        // A non-null answer still leads to request 203 and adds no image.
        assertEquals(203, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(0, activity.imagePaths.size());
    }
}
