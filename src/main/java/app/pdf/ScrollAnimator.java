/*
 * Drives the PDF view's motion. Flings go through an OverScroller that the view polls frame by
 * frame. Horizontal, vertical and zoom moves run as 400 ms decelerating value animators whose
 * listeners move or zoom the view on each frame. Only one motion runs at a time, because every
 * start first cancels the current animator and stops any fling. When a motion finishes, pages are
 * loaded and the scroll handle is hidden; fling ends and zoom ends also snap to a page.
 */
package app.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import app.pdf.scroll.ScrollHandle;

import com.garsano.pdfview.PDFView;

public class ScrollAnimator {
   public final PDFView pdfView;
   public final OverScroller scroller;
   /**
    * Set when a fling starts and cleared when it ends or is stopped, so computeFling runs its end
    * steps only once.
    */
   public boolean flinging;
   /**
    * Cleared by the horizontal and vertical listeners when their animation ends or is cancelled.
    */
   public boolean animating;
   /**
    * The running animator, or null when none is running; cancelAnimation cancels it and drops it.
    */
   public ValueAnimator animator;

   public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
      this.cancelAnimation();
      this.flinging = true;
      // The scroller only computes positions; the view moves only as computeFling is called on
      // later frames.
      this.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
   }

   public void animateHorizontal(float from, float to) {
      this.cancelAnimation();
      this.animator = ValueAnimator.ofFloat(from, to);
      ScrollAnimator.HorizontalScrollListener listener = new ScrollAnimator.HorizontalScrollListener();
      this.animator.setInterpolator(new DecelerateInterpolator());
      this.animator.addUpdateListener(listener);
      this.animator.addListener(listener);
      this.animator.setDuration(400L);
      this.animator.start();
   }

   public void animateVertical(float from, float to) {
      this.cancelAnimation();
      this.animator = ValueAnimator.ofFloat(from, to);
      ScrollAnimator.VerticalScrollListener listener = new ScrollAnimator.VerticalScrollListener();
      this.animator.setInterpolator(new DecelerateInterpolator());
      this.animator.addUpdateListener(listener);
      this.animator.addListener(listener);
      this.animator.setDuration(400L);
      this.animator.start();
   }

   public void animateZoom(float centerX, float centerY, float from, float to) {
      this.cancelAnimation();
      this.animator = ValueAnimator.ofFloat(from, to);
      ScrollAnimator.ZoomListener zoomListener = new ScrollAnimator.ZoomListener(centerX, centerY);
      this.animator.setInterpolator(new DecelerateInterpolator());
      this.animator.addUpdateListener(zoomListener);
      this.animator.addListener(zoomListener);
      this.animator.setDuration(400L);
      this.animator.start();
   }

   public void cancelAnimation() {
      if (this.animator != null) {
         // On a started animator, cancel() calls the listener's onAnimationCancel and then
         // onAnimationEnd, so a cancelled zoom still snaps to a page.
         this.animator.cancel();
         this.animator = null;
      }

      // Any fling is stopped as well, so a new motion always starts from rest.
      this.stopFling();
   }

   /**
    * One frame of a fling, run from the view's computeScroll. When the scroller has finished, pages
    * load, the handle hides and the view snaps to a page.
    */
   public void computeFling() {
      if (this.scroller.computeScrollOffset()) {
         pdfView.moveTo(this.scroller.getCurrX(), this.scroller.getCurrY(), true);
         // The current page is updated on every frame so it follows the scroll position.
         pdfView.updateCurrentPage();
      } else if (this.flinging) {
         this.flinging = false;
         pdfView.loadPages();
         hideScrollHandle(this);
         pdfView.snapToPage();
      }
   }

   public void stopFling() {
      this.flinging = false;
      // After forceFinished, computeScrollOffset returns false, and because flinging is already
      // cleared, a stopped fling neither loads pages nor snaps.
      this.scroller.forceFinished(true);
   }

   public class ZoomListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
      public final float centerX;
      public final float centerY;

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
         float scale = (Float) animation.getAnimatedValue();
         // Each frame zooms to the animated absolute scale around the fixed center. For example,
         // from 1 to 2 the scale passes through values such as 1.5 and ends at 2.
         pdfView.zoomCenteredTo(scale, new PointF(centerX, centerY));
      }

      @Override
      public void onAnimationEnd(Animator animation) {
         pdfView.loadPages();
         pdfView.snapToPage();
         hideScrollHandle(ScrollAnimator.this);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         pdfView.loadPages();
         hideScrollHandle(ScrollAnimator.this);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationStart(Animator animation) {
      }

      public ZoomListener(float centerX, float centerY) {
         this.centerX = centerX;
         this.centerY = centerY;
      }
   }

   public class VerticalScrollListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
         float offsetY = (Float) animation.getAnimatedValue();
         // Only Y is animated; X is read again on each frame, so a horizontal offset changed
         // elsewhere is kept.
         float offsetX = pdfView.getCurrentXOffset();
         pdfView.moveTo(offsetX, offsetY, true);

         pdfView.updateCurrentPage();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
         pdfView.loadPages();
         animating = false;
         hideScrollHandle(ScrollAnimator.this);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         pdfView.loadPages();
         animating = false;
         hideScrollHandle(ScrollAnimator.this);
      }

      public VerticalScrollListener() {
      }
   }

   public class HorizontalScrollListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
         float offsetX = (Float) animation.getAnimatedValue();
         // Mirrors the vertical listener: X is animated and Y is kept.
         float offsetY = pdfView.getCurrentYOffset();
         pdfView.moveTo(offsetX, offsetY, true);
         pdfView.updateCurrentPage();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
         pdfView.loadPages();
         animating = false;
         hideScrollHandle(ScrollAnimator.this);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         pdfView.loadPages();
         animating = false;
         hideScrollHandle(ScrollAnimator.this);
      }

      public HorizontalScrollListener() {
      }
   }

   public ScrollAnimator(PDFView pdfView) {
      this.pdfView = pdfView;
      this.scroller = new OverScroller(this.pdfView.getContext());
      this.flinging = false;
      this.animating = false;
   }

   /**
    * Static helper shared by the inner listeners; with no scroll handle attached, it does nothing.
    */
   public static void hideScrollHandle(ScrollAnimator scrollAnimator) {
      if (scrollAnimator.pdfView.getScrollHandle() != null) {
         ScrollHandle handle = scrollAnimator.pdfView.getScrollHandle();
         handle.hide();
      }
   }
}
