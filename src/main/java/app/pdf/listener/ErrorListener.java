/*
 * Callback for a failed document load, given the error that was thrown.
 */
package app.pdf.listener;

/**
 * Told when a document cannot be loaded.
 */
public interface ErrorListener {
    void onError(Throwable t);
}
