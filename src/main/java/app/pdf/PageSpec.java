package app.pdf;

public class PageSpec {
    public c.e.b.g0 bounds;
    public int index = 0;
    public float width;
    public float height;
    public boolean flagged;
    public int colorIndex;
    public String label = "";

    /**
     * Defaults are 592 by 852, a zero rect with B(0), and colorIndex -1.
     */
    public PageSpec() {
        c.e.b.g0 rect = new c.e.b.g0(0f, 0f, 0f, 0f);
        rect.B(0);
        bounds = rect;
        width = 592.0F;
        height = 852.0F;
        flagged = false;
        colorIndex = -1;
    }
}
