/*
 * Collects images from the gallery or from the camera (each photo going through a crop screen),
 * shows them in a three-column grid that can be reordered by dragging, and hands them to a
 * background task that writes a PDF. One activity-result launcher serves the gallery, camera and
 * save-location requests, and the pendingAction code set just before each launch decides how its
 * result is read. The crop screen reports instead through onActivityResult with request code 203.
 * Every source appends URI strings to imagePaths, the list the grid adapter displays, and the grid
 * is refreshed after each change.
 */
package com.garsano.pdfview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.pdf.ImageToPdfTask;
import app.pdf.BannerAdLoadTask;
import app.pdf.DragSwipeCallback;
import app.pdf.ThumbnailAdapter;
import app.pdf.ViewHolderCallback;
import app.pdf.core.PageActions;

import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageToPDFActivity extends AppCompatActivity implements ViewHolderCallback, PageActions {
    /**
     * Shown just before each PDF task is started.
     */
    public ProgressDialog progressDialog;
    public RecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    public ItemTouchHelper itemTouchHelper;
    public Uri captureUri;
    /**
     * URI strings in page order. The same list instance goes to ThumbnailAdapter, so every add or
     * remove here must be followed by a notify call for the grid to match.
     */
    public final ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Request code for the launcher callback: 10 gallery, 11 camera, 40 PDF save location, 203
     * crop. It is set right before each launch. While it is still 0, a returned result matches no
     * branch and is ignored.
     */
    public int pendingAction = 0;
    /**
     * Static, so it is shared by every instance of this activity; it is assigned in onCreate and
     * cleared in onDestroy.
     */
    public static AdView adView;
    public ThumbnailAdapter adapter;
    // Handles the results of the document picker, the camera and the gallery
    public ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data != null) {
                // The picked document Uri gets a persistable read/write grant so the task can
                // write to it. A single-thread executor runs the task off the main thread, and
                // shutdown lets that thread end once the task completes without cancelling it.
                if (pendingAction == 40) {
                    Uri pdfUri = data.getData();
                    getContentResolver().takePersistableUriPermission(pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    progressDialog.show();
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    executor.execute(new ImageToPdfTask(this, pdfUri));
                    executor.shutdown();
                } else if (pendingAction == 11 && captureUri != null) {
                    pendingAction = 203;
                    CropImageOptions options = new CropImageOptions();
                    options.multiTouchEnabled = true;
                    options.guidelines = CropImageView.Guidelines.ON;
                    openCropScreen(captureUri, options);
                } else
                if (pendingAction == 203) {
                    // If the crop result has no Uri, the code logs and returns without touching
                    // the list or refreshing the grid.
                    CropImage.ActivityResult cropResult = data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
                    if (result.getResultCode() == RESULT_OK) {
                        Uri uri = cropResult.getUri();
                        if (uri == null) {
                            Log.e("null=", "null image");
                            return;
                        } else {
                            imagePaths.add(uri.toString());
                        }
                    } else {
                        Exception error = cropResult.getError();
                        return;
                    }
                } else if (pendingAction == 10) {
                    // A multiple selection arrives as ClipData and a single pick as the data Uri.
                    // For example, choosing three images appends three strings in the order the
                    // picker returned them.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        for (int i = 0; i < count; i++) {
                            imagePaths.add(data.getClipData().getItemAt(i).getUri().toString());
                        }
                    } else {
                        Uri uri = data.getData();
                        imagePaths.add(uri.toString());
                    }
                } else {
                    return;
                }
                // This single refresh covers every branch that added paths; branches that return
                // skip it.
                adapter.notifyDataSetChanged();

            } else if (captureUri != null && pendingAction==11) {
                pendingAction = 203;
                CropImageOptions options = new CropImageOptions();
                options.multiTouchEnabled = true;
                options.guidelines = CropImageView.Guidelines.ON;
                openCropScreen(captureUri, options);
            }
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // openCropScreen starts the crop screen with startActivityForResult and code 203, so its
        // result lands here rather than in the launcher. A successful crop is appended as the last
        // page.
        if (resultCode == Activity.RESULT_OK && requestCode == 203) {
            // handle cropping result
            CropImage.ActivityResult cropResult = (data != null) ? data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT") : null;
            Uri uri = cropResult.getUri();
            if (uri == null) {
                Log.e("null=", "null image");
            } else {
                imagePaths.add(uri.toString());
                adapter.notifyDataSetChanged();
            }
        }
    }


    @SuppressLint("QueryPermissionsNeeded")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagetopdf);
        progressDialog = new ProgressDialog(this);
        recyclerView = findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(this, 3);
        Button camera = findViewById(R.id.btCamera);
        Button gallery = findViewById(R.id.btGallery);
        recyclerView.setLayoutManager(gridLayoutManager);

        // This activity implements ViewHolderCallback and PageActions, which supply startDrag,
        // openPageActions and openImage.
        adapter = new ThumbnailAdapter(this, imagePaths, this, gridLayoutManager);

        DragSwipeCallback callback = new DragSwipeCallback(adapter);
        // Attaching the helper is what lets startDrag begin a drag on a grid row.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        ImageView submit = findViewById(R.id.submit);

        submit.setOnClickListener(view -> {
            // An empty list shows a custom toast instead of asking where to save.
            if (imagePaths != null && imagePaths.size() > 0) {
                // Asks the user to create a PDF document, suggesting the name images_pdf.pdf. The
                // chosen Uri comes back through the pendingAction 40 branch.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, "images_pdf.pdf");
                pendingAction = 40;
                try {
                    activityLauncher.launch(intent, null);
                } catch (ActivityNotFoundException ex) {
                    // When no app handles ACTION_CREATE_DOCUMENT, the PDF goes to the app's
                    // external files directory through a FileProvider Uri under the package
                    // authority. The toast appears at once, before the task has finished writing.
                    File file = new File(getExternalFilesDir(null) + File.separator + "images_pdf.pdf");
                    Uri fileUri = FileProvider.getUriForFile(ImageToPDFActivity.this, "com.garsano.pdfview", file);
                    progressDialog.show();
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    executor.execute(new ImageToPdfTask(this, fileUri));
                    executor.shutdown();
                    Toast.makeText(ImageToPDFActivity.this, "Saved:" + file.getPath(), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String text=getString(R.string.selimage);
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout, null);
                TextView txt = layout.findViewById(R.id.txtsms);
                txt.setText(text);
                txt.setTextColor(Color.WHITE);
                layout.setPadding(5, 5, 5, 1);
                Toast toast = new Toast(ImageToPDFActivity.this);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
        });

        camera.setOnClickListener(v->{
            boolean permission;
            // Below API 23 the flag stays false, so the request path runs. Its answer arrives in
            // onRequestPermissionsResult with code 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permission = androidx.core.content.ContextCompat.checkSelfPermission(ImageToPDFActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                permission = false;
            }
            if (permission)
                launchCamera();
            else
                androidx.core.app.ActivityCompat.requestPermissions(ImageToPDFActivity.this, new String[]{Manifest.permission.CAMERA}, 11);
        });

        gallery.setOnClickListener(v->{
            Intent intent = new Intent();
            // Allowing multiple selection is why the result may come back as ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            pendingAction = 10;
            activityLauncher.launch(intent, null);
        });

        try {

            // Hides the camera button on devices that report no camera at all.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                camera.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adView = findViewById(R.id.adView);
        try {
            // The banner ad loads through its task on a separate thread so onCreate is not held
            // up.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new BannerAdLoadTask(this));
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Create a JPEG image from the Uri, downsampled to fit 1600x2066
    public final byte[] compressImage(Uri uri) throws IOException {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        final int reqWidth = 1600;
        final int reqHeight = 2066;
        int inSampleSize = 1;
        // Images within 1600x2066 keep a sample size of 1. Otherwise the larger rounded ratio
        // wins. For 4000x3000, 4000/1600 = 2.5 rounds to 3 and 3000/2066 ≈ 1.45 rounds to 1, so
        // the sample size is 3, which the decoder may round down to a power of two.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            final int height = options.outHeight;
            final int width = options.outWidth;

            inSampleSize = Math.max(Math.round((float) width / reqWidth),
                    Math.round((float) height / reqHeight));
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        // The first stream was consumed by the bounds pass, so a fresh stream is opened for the
        // real decode.
        InputStream imageStream = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        // A failed decode yields null and no bytes. Otherwise the bitmap is re-encoded as JPEG at
        // quality 90.
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return stream.toByteArray();
        }
        return null;
    }

    public final void launchCamera() {
        // Creates a uniquely named IMG_*.jpg in the app's pictures directory. If creation fails,
        // newFile stays null and no camera is launched.
        File imagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File newFile = null;
        try {
            newFile = File.createTempFile("IMG_", ".jpg", imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (newFile != null) {
            // The FileProvider Uri lets the camera app write the photo, and captureUri is kept so
            // the photo can be cropped afterwards.
            captureUri = FileProvider.getUriForFile(ImageToPDFActivity.this, "com.garsano.pdfview", newFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            pendingAction = 11;
            activityLauncher.launch(takePictureIntent, null);
        }
    }

    // Opens the crop screen for the given image
    void openCropScreen(Uri uri, CropImageOptions options) {
        // The options are validated before they are parceled into the bundle.
        options.validate();
        options.validate();
        Intent intent = new Intent();
        intent.setClass(this, CropImageActivity.class);
        Bundle bundle = new Bundle();
        // The source Uri and options are passed inside a bundle under these keys.
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", uri);
        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
        // Request code 203 routes the crop result to onActivityResult.
        startActivityForResult(intent, 203);
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // A null holder, such as one for a view outside the list, is ignored.
        if (viewHolder != null)
            itemTouchHelper.startDrag(viewHolder);

    }

    /**
     * The thumbnail's menu; its delete item takes the image out of the list.
     */
    @Override
    public void openPageActions(View v, int position) {
        PopupMenu pm = new PopupMenu(this, v);
        pm.inflate(R.menu.poporganizer);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // The position is the one captured when the menu opened. Every later item
                    // shifts down one index, and the full refresh redraws the grid.
                    imagePaths.remove(position);
                    adapter.notifyDataSetChanged();
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        pm.show();
    }

    /**
     * Tapping a thumbnail picks up its row for dragging, as the page organizer does.
     */
    @Override
    public void openImage(int position, ImageView imageView) {
        // findContainingViewHolder returns null when the view is not inside the RecyclerView;
        // startDrag then does nothing.
        startDrag(recyclerView.findContainingViewHolder(imageView));
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        // The field is static, so it is cleared to let this destroyed activity go.
        adView = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Code 11 matches the camera permission request. If the permission is denied, nothing
        // happens.
        if (requestCode == 11 && grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
            launchCamera();
    }
}
