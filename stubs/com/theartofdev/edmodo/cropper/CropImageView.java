/*
 * Draws an image fitted and centred in the view, with a crop frame kept in image pixels and the
 * image outside it dimmed, and turns touches into frame changes: grab() picks the sides within the
 * touch radius, then drag() or the two-finger span moves them, and keepInside() keeps the frame
 * inside the image and at the minimum size. Unlike the library's view, which is a layout holding a
 * separate overlay view, this is one plain View.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (not served from Maven Central): the view
 * of CropImageActivity that shows the image fitted inside it with a crop frame over it. A touch
 * near a corner or an edge drags the nearest one, a touch inside the frame moves the frame; with
 * multi-touch two fingers span the frame. The frame stays inside the image and no smaller than
 * the minimum size. getCroppedImage() cuts the framed part out of the image.
 */
public class CropImageView extends View {

    /** When the 3x3 guidelines show inside the crop frame. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;

    /** The frame, in image pixels. */
    private final RectF frame = new RectF();

    private CropImageOptions options = new CropImageOptions();

    private int dragged = NONE;

    private float lastX, lastY;

    /**
     * Only this constructor exists, so the view can't be inflated from XML, as the library's can
     * be through its (Context, AttributeSet) constructor.
     */
    public CropImageView(Context context) {
        super(context);
    }

    /** Shows the image with the frame inset from each side by the options' padding ratio. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float padX = bitmap.getWidth() * options.initialCropWindowPaddingRatio;
        float padY = bitmap.getHeight() * options.initialCropWindowPaddingRatio;
        frame.set(padX, padY, bitmap.getWidth() - padX, bitmap.getHeight() - padY);
        invalidate();
    }

    public void setOptions(CropImageOptions options) {
        this.options = options;
        invalidate();
    }

    /** The frame in image pixels. */
    public Rect getCropRect() {
        // Without an image this throws NullPointerException on bitmap, and so does
        // getCroppedImage(), where the library's getCropRect() and getCroppedImage() return null.
        Rect rect = new Rect();
        frame.round(rect);
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /** The framed part of the image, as a new bitmap. */
    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float offsetX() {
        return (getWidth() - bitmap.getWidth() * scale()) / 2f;
    }

    private float offsetY() {
        return (getHeight() - bitmap.getHeight() * scale()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float s = scale(), ox = offsetX(), oy = offsetY();
        RectF image = new RectF(ox, oy, ox + bitmap.getWidth() * s, oy + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, image, null);
        RectF f = new RectF(ox + frame.left * s, oy + frame.top * s, ox + frame.right * s, oy + frame.bottom * s);
        // The image outside the frame is dimmed.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x77, 0, 0, 0));
        canvas.drawRect(image.left, image.top, image.right, f.top, paint);
        canvas.drawRect(image.left, f.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, image.right, f.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        // ON shows the guidelines always, ON_TOUCH while the frame is being dragged, OFF never.
        if (options.guidelines == Guidelines.ON
                || (options.guidelines == Guidelines.ON_TOUCH && dragged != NONE)) {
            paint.setColor(Color.argb(0xAA, 0xFF, 0xFF, 0xFF));
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            for (int i = 1; i < 3; i++) {
                float x = f.left + f.width() * i / 3f;
                float y = f.top + f.height() * i / 3f;
                canvas.drawLine(x, f.top, x, f.bottom, paint);
                canvas.drawLine(f.left, y, f.right, y, paint);
            }
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        canvas.drawRect(f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = grab(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (options.multiTouchEnabled && event.getPointerCount() >= 2) {
                    float x0 = toImageX(event.getX(0)), y0 = toImageY(event.getY(0));
                    float x1 = toImageX(event.getX(1)), y1 = toImageY(event.getY(1));
                    frame.set(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
                    dragged = MOVE;
                    keepInside(LEFT | TOP | RIGHT | BOTTOM);
                } else if (dragged != NONE && event.getPointerCount() == 1) {
                    drag((event.getX() - lastX) / scale(), (event.getY() - lastY) / scale());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = NONE;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private float toImageX(float x) {
        return (x - offsetX()) / scale();
    }

    private float toImageY(float y) {
        return (y - offsetY()) / scale();
    }

    /** Which sides a touch at view point (x, y) takes: a corner, an edge, the whole frame, none. */
    private int grab(float x, float y) {
        float s = scale(), ox = offsetX(), oy = offsetY();
        float left = ox + frame.left * s, top = oy + frame.top * s;
        float right = ox + frame.right * s, bottom = oy + frame.bottom * s;
        float r = options.touchRadius;
        boolean inX = x > left - r && x < right + r;
        boolean inY = y > top - r && y < bottom + r;
        int sides = NONE;
        // Of two opposite sides within reach, the nearer one is taken.
        if (inY && Math.min(Math.abs(x - left), Math.abs(x - right)) <= r) {
            sides |= Math.abs(x - left) <= Math.abs(x - right) ? LEFT : RIGHT;
        }
        if (inX && Math.min(Math.abs(y - top), Math.abs(y - bottom)) <= r) {
            sides |= Math.abs(y - top) <= Math.abs(y - bottom) ? TOP : BOTTOM;
        }
        if (sides == NONE && x > left && x < right && y > top && y < bottom) {
            sides = MOVE;
        }
        return sides;
    }

    /** Moves the grabbed sides (or the whole frame) by dx, dy image pixels. */
    private void drag(float dx, float dy) {
        if (dragged == MOVE) {
            dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
            frame.offset(dx, dy);
            return;
        }
        if ((dragged & LEFT) != 0) {
            frame.left += dx;
        }
        if ((dragged & RIGHT) != 0) {
            frame.right += dx;
        }
        if ((dragged & TOP) != 0) {
            frame.top += dy;
        }
        if ((dragged & BOTTOM) != 0) {
            frame.bottom += dy;
        }
        keepInside(dragged);
    }

    /** Keeps the frame inside the image and at least the minimum size, moving the given sides. */
    private void keepInside(int sides) {
        float s = scale();
        float minW = Math.min(options.minCropWindowWidth / s, bitmap.getWidth());
        float minH = Math.min(options.minCropWindowHeight / s, bitmap.getHeight());
        frame.left = Math.max(0, frame.left);
        frame.top = Math.max(0, frame.top);
        frame.right = Math.min(bitmap.getWidth(), frame.right);
        frame.bottom = Math.min(bitmap.getHeight(), frame.bottom);
        if (frame.width() < minW) {
            if ((sides & LEFT) != 0) {
                frame.left = Math.max(0, frame.right - minW);
                frame.right = frame.left + minW;
            } else {
                frame.right = Math.min(bitmap.getWidth(), frame.left + minW);
                frame.left = frame.right - minW;
            }
        }
        if (frame.height() < minH) {
            if ((sides & TOP) != 0) {
                frame.top = Math.max(0, frame.bottom - minH);
                frame.bottom = frame.top + minH;
            } else {
                frame.bottom = Math.min(bitmap.getHeight(), frame.top + minH);
                frame.top = frame.bottom - minH;
            }
        }
    }
}
