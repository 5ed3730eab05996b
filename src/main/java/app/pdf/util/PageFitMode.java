/*
 * Selects which view dimension PageSizeFitter fits pages to.
 */
package app.pdf.util;

/**
 * How pages are fitted to the view. PageLayout relies on this order.
 */
public enum PageFitMode {
    WIDTH, HEIGHT, BOTH
}
