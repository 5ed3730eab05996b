/*
 * A plain data holder that adds a public type code and a removed flag to PageBounds; it has no
 * behaviour of its own.
 */
package app.pdf;

/**
 * What AnnotationHit records of a hit annotation besides its page and index: the box (from PageBounds), its
 * kind in type (0 square, 1 ink, 2 text markup, 3 text, 4 image, 5 ink highlight) and removed,
 * which undo sets when it takes the annotation away.
 */
public class AnnotationHitBase extends PageBounds {
    public int type = 0;
    public boolean removed = false;
}
