/*
 * A plain public holder grouping the view's five listeners; the config subclass adds a page-shown
 * listener.
 */
package app.pdf.listener;

/**
 * The listeners of a PDFView. Each may be null.
 */
public class PdfViewConfig {
    public ErrorListener errorListener;
    public LoadCompleteListener loadCompleteListener;
    public PageErrorListener pageErrorListener;
    public PageChangeListener pageChangeListener;
    public ViewCallback viewCallback;
}
