package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageActivity (not served from Maven Central). It is
 * started with the bundle extra CROP_IMAGE_EXTRA_BUNDLE holding the image Uri
 * (CROP_IMAGE_EXTRA_SOURCE) and the CropImageOptions (CROP_IMAGE_EXTRA_OPTIONS). It shows the
 * image (turned upright by its EXIF orientation, sampled down to at most 2048 pixels a side) in a
 * CropImageView with a crop frame the user drags. Its "Crop" button writes the framed part to a
 * new file "cropped*.jpg" (or .png/.webp by the options) in the app's cache dir and returns
 * RESULT_OK with a CropImage.ActivityResult holding that file's Uri under
 * CROP_IMAGE_EXTRA_RESULT; if the image cannot be read or the crop cannot be written it returns
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error. Back returns RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final int MAX_SIDE = 2048;

    private CropImageView mCropImageView;

    private CropImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
        Uri source = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        mOptions = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mCropImageView = new CropImageView(this);
        mCropImageView.setOptions(mOptions);
        root.addView(mCropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> cropImage());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        root.addView(crop, buttonParams);
        setContentView(root);

        // Unlike the library, an empty source opens no image picker, and the image is loaded again
        // on every onCreate, not only when savedInstanceState is null.
        try {
            mCropImageView.setImageBitmap(loadBitmap(source));
        } catch (IOException | RuntimeException e) {
            setResult(null, e);
        }
    }

    /** Decodes the image, sampled down to at most MAX_SIDE pixels a side and turned upright. */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + uri);
        }
        int orientation;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** Writes the framed part to a new file in the cache dir and returns its Uri. */
    protected void cropImage() {
        try {
            Bitmap cropped = mCropImageView.getCroppedImage();
            String ext = mOptions.outputCompressFormat == Bitmap.CompressFormat.JPEG ? ".jpg"
                    : mOptions.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
            // The library writes to the options' outputUri when one is given and honours the
            // requested output size; this stub always writes a new cache file at the crop's own
            // size.
            Uri outputUri = Uri.fromFile(File.createTempFile("cropped", ext, getCacheDir()));
            try (OutputStream out = getContentResolver().openOutputStream(outputUri)) {
                cropped.compress(mOptions.outputCompressFormat, mOptions.outputCompressQuality, out);
            }
            setResult(outputUri, null);
        } catch (IOException | RuntimeException e) {
            setResult(null, e);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Finishes with the crop's Uri (RESULT_OK) or the error (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE). */
    protected void setResult(Uri uri, Exception error) {
        int resultCode = error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        setResult(resultCode, intent);
        finish();
    }
}
