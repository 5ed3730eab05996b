/*
 * Mutable holder for one page's bounds rectangle, size, index, flag, color index, text and page
 * number, with all fields public and no accessors.
 */
package app.pdf;

public class PageSpec {
    public com.itextpdf.text.Rectangle bounds;
    public int index = 0;
    public float width;
    public float height;
    public boolean flagged;
    public int colorIndex;
    public String text = "";
    public int page;

    /**
     * Defaults are 592 by 852, a zero rect with rotation 0, and colorIndex -1.
     */
    public PageSpec() {
        com.itextpdf.text.Rectangle rect = new com.itextpdf.text.Rectangle(0f, 0f, 0f, 0f);
        rect.setRotation(0);
        bounds = rect;
        width = 592.0F;
        height = 852.0F;
        flagged = false;
        colorIndex = -1;
    }
}
