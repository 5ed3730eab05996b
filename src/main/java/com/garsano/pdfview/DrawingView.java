/*
 * A transparent overlay that, while active, draws a blue 3-pixel outline of the selection
 * rectangle. The caller sets the four coordinates and active, then invalidates the view. onDraw
 * orders each pair of coordinates with min and max, so dragging up or to the left still draws a
 * proper rectangle.
 */
package com.garsano.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent layer over the page that takes the edit touches. While active it draws the
 * rectangle from the touch-down point (left, top) to the last move point (right, bottom).
 */
public class DrawingView extends View {
    public boolean active = false;
    public float left, top, right, bottom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (active) {
            canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom), paint);
        }
    }
}
