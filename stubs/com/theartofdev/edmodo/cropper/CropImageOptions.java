/*
 * Holds the crop screen's options with the library's defaults, checks their ranges in validate()
 * and carries them through a Parcel, writing and reading the fields in the same order. Unlike the
 * library's class, it has only these eight options, so there is no aspect ratio, zoom or output
 * size to set, and validate() checks only these.
 */
package com.theartofdev.edmodo.cropper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Stand-in for Android-Image-Cropper's CropImageOptions (not served from Maven Central): the
 * options CropImageActivity is started with. Beside the two the app sets (guidelines,
 * multiTouchEnabled) it has the library's options that the stand-in's crop view and save step
 * use, with the library's defaults; validate() rejects values out of range as the library does.
 */
public class CropImageOptions implements Parcelable {

    /** When the 3x3 guidelines show inside the crop frame. */
    public CropImageView.Guidelines guidelines;

    /** Whether two fingers can span the crop frame. */
    public boolean multiTouchEnabled;

    /** How far from an edge or corner, in pixels, a touch still grabs it. */
    public float touchRadius;

    /** The start frame's inset from each side of the image, as a share of the image size. */
    public float initialCropWindowPaddingRatio;

    /** The smallest frame, in screen pixels. */
    public int minCropWindowWidth;

    public int minCropWindowHeight;

    /** The file format and quality of the saved crop. */
    public Bitmap.CompressFormat outputCompressFormat;

    public int outputCompressQuality;

    public CropImageOptions() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        guidelines = CropImageView.Guidelines.ON_TOUCH;
        multiTouchEnabled = false;
        touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        initialCropWindowPaddingRatio = 0.1f;
        minCropWindowWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, dm);
        minCropWindowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, dm);
        outputCompressFormat = Bitmap.CompressFormat.JPEG;
        outputCompressQuality = 90;
    }

    protected CropImageOptions(Parcel in) {
        guidelines = CropImageView.Guidelines.values()[in.readInt()];
        multiTouchEnabled = in.readByte() != 0;
        touchRadius = in.readFloat();
        initialCropWindowPaddingRatio = in.readFloat();
        minCropWindowWidth = in.readInt();
        minCropWindowHeight = in.readInt();
        outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
        outputCompressQuality = in.readInt();
    }

    /** Throws IllegalArgumentException for an option out of range. */
    public void validate() {
        if (touchRadius < 0) {
            throw new IllegalArgumentException("Cannot set touch radius value to a number <= 0 ");
        }
        if (initialCropWindowPaddingRatio < 0 || initialCropWindowPaddingRatio >= 0.5) {
            throw new IllegalArgumentException(
                    "Cannot set initial crop window padding value to a number < 0 or >= 0.5");
        }
        if (minCropWindowWidth < 0) {
            throw new IllegalArgumentException("Cannot set min crop window width value to a number < 0 ");
        }
        if (minCropWindowHeight < 0) {
            throw new IllegalArgumentException("Cannot set min crop window height value to a number < 0 ");
        }
        if (outputCompressQuality < 0 || outputCompressQuality > 100) {
            throw new IllegalArgumentException("Cannot set crop output quality value to a number < 0 or > 100");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guidelines.ordinal());
        dest.writeByte((byte) (multiTouchEnabled ? 1 : 0));
        dest.writeFloat(touchRadius);
        dest.writeFloat(initialCropWindowPaddingRatio);
        dest.writeInt(minCropWindowWidth);
        dest.writeInt(minCropWindowHeight);
        dest.writeString(outputCompressFormat.name());
        dest.writeInt(outputCompressQuality);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
