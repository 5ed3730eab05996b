/*
 * Callback given the page that failed and the error behind it.
 */
package app.pdf.listener;

/**
 * Told when a page cannot be rendered.
 */
public interface PageErrorListener {
    void onPageError(int page, Throwable cause);
}
