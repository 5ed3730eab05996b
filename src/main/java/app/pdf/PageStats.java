package app.pdf;

/**
 * A hit annotation: count is its page, type its kind and index its position in that kind's list.
 * finished marks it removed.
 */
public class PageStats extends PageBounds {
    public int count = 0;
    public int type = 0;
    public int index = 0;
    public boolean finished = false;
    public PageStats() {
    }
}
