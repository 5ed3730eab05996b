package app.pdf;

/**
 * One line of a text markup: its box in page space (bounds) and in PDF units (pdfRect).
 */
public class Quad extends PageBounds {
}
