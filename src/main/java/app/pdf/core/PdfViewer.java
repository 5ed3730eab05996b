package app.pdf.core;

/**
 * Holds the viewer's listener type.
 */
public class PdfViewer {

    /**
     * Kept by the colour picker for the viewer screen; it declares no methods.
     */
    public interface Listener {
    }
}
