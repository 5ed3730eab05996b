/*
 * A checked exception that carries the failing page number together with the underlying cause.
 */
package app.pdf.exception;

/**
 * A page that could not be opened or rendered, with the cause.
 */
public class PageRenderException extends Exception {
    public final int page;

    public PageRenderException(int page, Throwable cause) {
        super(cause);
        this.page = page;
    }
}
