/*
 * Draws a grid of twelve fixed colour swatches in rows of six, with square cells sized from the
 * view's width, and tracks which swatch a touch selected. onMeasure sets the height from the
 * width, and onDraw uses the same cell size to fill each swatch and frame the selected one.
 * onTouchEvent maps a touch point back to a cell index, which getColorSelected turns into a
 * colour.
 */
package com.garsano.pdfview.colorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.pdf.ColorPickerListeners;
import app.pdf.core.PdfViewer;

/**
 * A colour picker: two rows of colour swatches. A touch selects the swatch under it, which gets a
 * frame. Red is selected at first.
 */
public class CustomView extends View {
    private static final int[] COLORS = {
            Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, 0xFF009688, Color.CYAN,
            Color.BLUE, 0xFF9C27B0, Color.MAGENTA, 0xFF795548, Color.GRAY, Color.BLACK};
    /**
     * The row count is COLORS.length / COLUMNS, so the array must stay a multiple of six.
     */
    private static final int COLUMNS = 6;

    public ColorPickerListeners.ColorChangeListener selectionListener;
    public PdfViewer.Listener colorListener;
    /**
     * Index into COLORS; 0 selects the first entry.
     */
    private int selected = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColorSelected() {
        return COLORS[selected];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each swatch is square: a width of 600 gives 100 px cells and a height of 200 for the two
        // rows.
        setMeasuredDimension(width, width / COLUMNS * (COLORS.length / COLUMNS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = (float) getWidth() / COLUMNS;
        for (int n = 0; n < COLORS.length; n++) {
            float left = n % COLUMNS * size;
            float top = n / COLUMNS * size;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[n]);
            // The fill is inset 6 px and the frame 2 px, so the 4 px stroke sits in the gap around
            // the swatch.
            canvas.drawRect(left + 6, top + 6, left + size - 6, top + size - 6, paint);
            if (n == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                // colorOnSurface (white in the dark theme, black in the light) stands out on the dialog.
                paint.setColor(com.google.android.material.color.MaterialColors.getColor(this, com.garsano.pdfview.R.attr.colorOnSurface));
                canvas.drawRect(left + 2, top + 2, left + size - 2, top + size - 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = (float) getWidth() / COLUMNS;
        // A touch at (250, 150) on a 600 px view, with 100 px cells, falls in column 2, row 1,
        // which is index 8.
        int column = (int) (event.getX() / size);
        int row = (int) (event.getY() / size);
        // Touches outside the grid change nothing, but they are still consumed.
        if (column >= 0 && column < COLUMNS && row >= 0 && row < COLORS.length / COLUMNS) {
            selected = row * COLUMNS + column;
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Calling performClick on release keeps click handling and accessibility working with
            // this custom touch handling.
            performClick();
        }
        return true;
    }
}
