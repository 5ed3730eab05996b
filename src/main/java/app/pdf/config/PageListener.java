/*
 * Callback for the moment the first rendered part appears on screen.
 */
package app.pdf.config;

/**
 * Told once per load, when the first rendered part is shown, with the page count.
 */
public interface PageListener {
    void onPageShown(int pageCount);
}
