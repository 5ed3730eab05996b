/*
 * Holds a single static array of eight integer attribute ids in ascending numeric order.
 */
package app.pdf;

public final class ThemeAttributes {
    public static final int[] attributeIds = {2130903040,
            2130903041,
            2130903113,
            2130903230,
            2130903231,
            2130903856,
            2130903857,
            2130903858,};
}
