/*
 * Only a holder class for the two nested interfaces; it has no fields or methods of its own.
 */
package app.pdf;

/**
 * The listener types of the colour picker. They declare no methods.
 */
public class ColorPickerListeners {

    public interface ColorChangeListener {
    }

    public interface PageChangeListener {
    }
}
