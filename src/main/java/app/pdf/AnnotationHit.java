/*
 * Carries an annotation hit's page, count and position, on top of the base's box, type and removed
 * flag.
 */
package app.pdf;

/**
 * page, total and index start at zero and finished starts false. Nothing in this class updates them.
 */
public class AnnotationHit extends AnnotationHitBase {
    public int page = 0;
    public int total = 0;
    public int index = 0;
    public boolean finished = false;
    public AnnotationHit() {
    }
}
