/*
 * A small grey label that the PDF view moves to mirror the scroll position and uses to show the
 * page number. setupLayout must run before setScroll or destroyLayout, because it stores the
 * pdfView those methods use and adds the label and the handle to the view hierarchy; destroyLayout
 * removes both again. The handle starts invisible; setScroll shows it and hide makes it invisible
 * again.
 */
package app.pdf.scroll;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsano.pdfview.PDFView;

/**
 * A handle at the view's edge that shows the current page number. It follows the scroll
 * position, shows while the document scrolls and is hidden after.
 */
public class ScrollHandle extends RelativeLayout {
    /**
     * The handle's sides in dp, converted to pixels with the display density in setupLayout.
     */
    private static final int HANDLE_LONG = 65;
    private static final int HANDLE_SHORT = 40;

    public final TextView textView;
    public PDFView pdfView;

    public ScrollHandle(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setVisibility(INVISIBLE);
    }

    /**
     * Adds the handle to the view: at the right edge when pages scroll vertically, else at the
     * bottom.
     */
    public void setupLayout(PDFView pdfView) {
        float density = getResources().getDisplayMetrics().density;
        // On a screen of density 2.0, the sides come to 130 and 80 pixels.
        int longSide = Math.round(HANDLE_LONG * density);
        int shortSide = Math.round(HANDLE_SHORT * density);
        // In vertical mode the handle is the long side wide and the short side tall, against the
        // right edge; in horizontal mode the sides swap and it sits at the bottom.
        LayoutParams params = pdfView.swipeVertical ? new LayoutParams(longSide, shortSide) : new LayoutParams(shortSide, longSide);
        params.addRule(pdfView.swipeVertical ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_BOTTOM);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pdfView.addView(this, params);
        this.pdfView = pdfView;
    }

    public void destroyLayout() {
        removeView(textView);
        pdfView.removeView(this);
    }

    /**
     * Shows the handle at the given fraction (0 to 1) of the scroll range.
     */
    public void setScroll(float position) {
        show();
        if (pdfView.swipeVertical) {
            // position is mapped onto the travel that keeps the handle inside the view and clamped
            // to it, so values outside 0..1 pin the handle to an edge; a view 1000 tall with an 80
            // px handle at 0.5 gives y = 460.
            setY(Math.max(0, Math.min(pdfView.getHeight() - getHeight(), position * (pdfView.getHeight() - getHeight()))));
        } else {
            setX(Math.max(0, Math.min(pdfView.getWidth() - getWidth(), position * (pdfView.getWidth() - getWidth()))));
        }
    }

    /**
     * The page number is one-based.
     */
    public void setPageNum(int pageNum) {
        textView.setText(String.valueOf(pageNum));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }
}
