/*
 * Optional callback; the default does nothing, so implementers override only what they need.
 */
package app.pdf.listener;

/**
 * Told when another page becomes the current one. The page is zero-based.
 */
public interface PageChangeListener {
    default void onPageChanged(int page, int pageCount) {
    }
}
