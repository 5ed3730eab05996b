package app.pdf.listener;

/**
 * Marks the listener that the view hands over to once a document has loaded.
 */
public interface LoadCompleteListener {
}
