/*
 * Turns raw touch events on the PDF view into scrolling, flinging and zooming. onTouch hands every
 * event first to the scale detector and then to the gesture detector, and those call back into the
 * methods here. The scrolling and scaling flags set by those callbacks are how onTouch and
 * onScroll know what kind of gesture is in progress. When a drag ends, onTouch loads pages, hides
 * the scroll handle, and snaps to a page unless the animator is already moving. Constructing the
 * manager installs it as the view's touch listener, but it handles nothing until enabled is set.
 */
package app.pdf;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garsano.pdfview.PDFView;

/**
 * The view's touch handling: drag to scroll, fling, pinch and double-tap zoom. Nothing is
 * handled until a document has loaded (enabled).
 */
public class TouchManager extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    public final PDFView pdfView;
    public final ScrollAnimator animator;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;
    public boolean enabled;
    public boolean swipeEnabled = true;
    public boolean scrolling;
    public boolean scaling;

    public TouchManager(PDFView pdfView, ScrollAnimator animator) {
        this.pdfView = pdfView;
        this.animator = animator;
        gestureDetector = new GestureDetector(pdfView.getContext(), this);
        scaleGestureDetector = new ScaleGestureDetector(pdfView.getContext(), this);
        pdfView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            // Returning false leaves the event unconsumed, so it falls through to the view's own
            // handling.
            return false;
        }
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        // Both detectors must see every event, which is why the gesture detector is called before
        // the OR; writing handled || ... would skip it whenever the scale detector had consumed
        // the event.
        handled = gestureDetector.onTouchEvent(event) || handled;
        if (event.getAction() == MotionEvent.ACTION_UP && scrolling) {
            scrolling = false;
            pdfView.loadPages();
            ScrollAnimator.hideScrollHandle(animator);
            // A fling or zoom animation started by this gesture decides the final position, so no
            // snap is made while either one runs.
            if (!animator.flinging && !animator.animating) {
                pdfView.snapToPage();
            }
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Any new touch stops a running fling, and returning true is what lets the detector go on
        // to report scroll, fling and taps for this gesture.
        animator.stopFling();
        return true;
    }

    /**
     * Zooms to the middle zoom, then to the maximum, then back to 1.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float zoom = pdfView.getZoom();
        // With midZoom 1.75 and maxZoom 3, a zoom of 1 goes to 1.75, a zoom of 2 goes to 3, and a
        // zoom of 3 or more goes to minZoom.
        float target = zoom < pdfView.midZoom ? pdfView.midZoom : zoom < pdfView.maxZoom ? pdfView.maxZoom : pdfView.minZoom;
        animator.animateZoom(e.getX(), e.getY(), zoom, target);
        return true;
    }

    /**
     * Moves with the finger; when the document is not zoomed, only if swiping is enabled.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        // The distances are the previous finger position minus the current one, so subtracting
        // them moves the content with the finger; at minimum zoom with swiping off, the offsets
        // stay put.
        if (pdfView.getZoom() != pdfView.minZoom || swipeEnabled) {
            pdfView.moveTo(pdfView.getCurrentXOffset() - distanceX, pdfView.getCurrentYOffset() - distanceY, true);
        }
        // While a pinch is in progress, the current page is left unchanged.
        if (!scaling) {
            pdfView.updateCurrentPage();
        }
        return true;
    }

    /**
     * With page fling, a fling along the scroll axis moves one page over; otherwise the document
     * flings freely within its bounds.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!swipeEnabled) {
            return false;
        }
        boolean vertical = pdfView.swipeVertical;
        // A fling counts as along the axis only when its velocity on that axis is strictly larger;
        // any other fling changes no page but is still consumed by the return below.
        boolean alongAxis = vertical ? Math.abs(velocityY) > Math.abs(velocityX) : Math.abs(velocityX) > Math.abs(velocityY);
        if (pdfView.pageFling && !pdfView.pageFillsScreen()) {
            if (alongAxis) {
                // The page is counted from where the drag started, not from where it is now.
                float delta = vertical ? e2.getY() - e1.getY() : e2.getX() - e1.getX();
                // For example, a vertical offset of -1200 after a 300 px upward drag (delta -300)
                // gives start = -1200 - (-300) = -900, which was the offset when the finger went
                // down.
                float start = (vertical ? pdfView.getCurrentYOffset() : pdfView.getCurrentXOffset()) - delta;
                // A positive velocity means the finger moved right or down, which goes to the
                // previous page; a negative velocity goes to the next one.
                int direction = (vertical ? velocityY : velocityX) > 0 ? -1 : 1;
                pdfView.flingToPage(pdfView.findFocusPage(start) + direction);
            }
            return true;
        }
        PageLayout layout = pdfView.pdfFile;
        float zoom = pdfView.getZoom();
        // Offsets run from 0 at the document start down to minus the overflow. For example, in
        // vertical mode a page 1000 wide at zoom 2 in a view 1080 wide gives minX = -(2000 - 1080)
        // = -920.
        float minX = vertical ? -(layout.getWidth() * zoom - pdfView.getWidth()) : -(layout.totalLength * zoom - pdfView.getWidth());
        float minY = vertical ? -(layout.totalLength * zoom - pdfView.getHeight()) : -(layout.getHeight() * zoom - pdfView.getHeight());
        // Offsets and velocities are cut to int for the animator, and both maxima are 0.
        animator.fling((int) pdfView.getCurrentXOffset(), (int) pdfView.getCurrentYOffset(), (int) velocityX, (int) velocityY,
                (int) minX, 0, (int) minY, 0);
        return true;
    }

    /**
     * Zooms around the fingers' focus, kept between the view's minimum and maximum zoom.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float zoom = pdfView.getZoom() * detector.getScaleFactor();
        // A zoom of 2 with a scale factor of 1.1 becomes 2.2; the clamp then keeps it within
        // minZoom..maxZoom, so with a maxZoom of 2 it stays at 2.
        zoom = Math.max(pdfView.minZoom, Math.min(pdfView.maxZoom, zoom));
        pdfView.zoomCenteredTo(zoom, new PointF(detector.getFocusX(), detector.getFocusY()));
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Stops onScroll from updating the current page until the pinch ends.
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Pages are loaded once, when the pinch ends, not on every scale step; scaling is cleared
        // last.
        pdfView.loadPages();
        ScrollAnimator.hideScrollHandle(animator);
        scaling = false;
    }
}
