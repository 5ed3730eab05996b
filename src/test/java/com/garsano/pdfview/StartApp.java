/*
 * Renders the launch screen to a PNG outside the normal test run. It resolves the launcher
 * activity from the manifest, grants storage permissions and applies the stored night mode before
 * setup. It then starts the activity and answers every pending folder-tree request with a folder
 * served by FolderProvider. Finally it pumps the main looper for a while and draws the decor view
 * into a bitmap. samples() builds the sample folder when none is given.
 */
package com.garsano.pdfview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as a launcher would, on Robolectric with the stand-ins, and writes a picture of
 * its window to the folder named by -Dout (main.png). The user's part is played here: storage
 * permissions are allowed and the folder picker is answered with -Dpdfs (a folder of PDFs; three
 * sample PDFs when not given). Surefire's default includes skip this class; run it alone:
 * mvn -B test -Dtest=StartApp -Dout=shots
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("out", "shots"));
        // A -Dpdfs folder wins; otherwise samples() writes three PDFs into a fresh temporary
        // folder.
        File pdfs = System.getProperty("pdfs") != null ? new File(System.getProperty("pdfs")) : samples();

        // The launcher intent, resolved from the manifest as the home screen does.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first matching activity and throws if the manifest declares no launcher
        // entry.
        ResolveInfo target = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // The class is loaded from the resolved name, so the test follows whatever activity the
        // manifest marks as launcher.
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The night mode the app applies in onResume, set up front: Robolectric cannot recreate
        // an activity while it is being set up.
        boolean dark = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkbox_darkmode", true);
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        Uri tree = FolderProvider.serve(pdfs);
        // Drains every request started for a result; only tree pickers get an answer, and any
        // other request is consumed and left unanswered.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction())) {
                shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree));
            }
        }
        // 100 rounds of idling plus a 30 ms sleep give background loading about three seconds of
        // real time to post its results.
        for (int i = 0; i < 100; i++) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(30);
        }

        View window = activity.getWindow().getDecorView();
        // The size follows the qualifiers: 360x640 dp at xhdpi (2x) gives a 720x1280 pixel bitmap,
        // drawn with native graphics so pixels are real.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        out.mkdirs();
        File png = new File(out, "main.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    static File samples() throws Exception {
        File dir = Files.createTempDirectory("pdfs").toFile();
        String[] names = {"Annual report.pdf", "Invoice 2024-03.pdf", "Manual.pdf"};
        for (int i = 0; i < names.length; i++) {
            // Each name is passed twice, and i + 1 and 10 + i give every sample its own date
            // argument.
            MainActivityTest.pdf(dir, names[i], names[i], MainActivityTest.day(2024, i + 1, 10 + i));
        }
        return dir;
    }
}
