/*
 * Extends the base listener holder with a page-shown listener.
 */
package app.pdf.config;

/**
 * The listeners of a PDFView, with the one told when the document is first shown.
 */
public class PdfViewConfig extends app.pdf.listener.PdfViewConfig {
    public PageListener pageListener;
}
