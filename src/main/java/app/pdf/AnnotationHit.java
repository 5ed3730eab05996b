package app.pdf;

/**
 * Counters start at zero and finished starts false. Nothing in this class updates them.
 */
public class AnnotationHit extends AnnotationHitBase {
    public int count = 0;
    public int total = 0;
    public int index = 0;
    public boolean finished = false;
    public AnnotationHit() {
    }
}
