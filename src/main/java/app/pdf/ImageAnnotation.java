/*
 * Mutable state of a placed image: its box, the page it belongs to, a lock flag and a selection
 * pair.
 */
package app.pdf;

/**
 * Adds page state to PageBounds: it starts at page 0, unlocked, with a fresh selection pair.
 */
public class ImageAnnotation extends PageBounds {
    public int pageIndex = 0;
    public boolean locked = false;
    public BitmapPair selection = new BitmapPair();
}
