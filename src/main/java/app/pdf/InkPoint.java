/*
 * One point of an ink stroke: a center position, plus public mutable xPercent and yPercent values.
 */
package app.pdf;

import android.graphics.PointF;

/**
 * Every constructor starts xPercent and yPercent at 1.0.
 */
public class InkPoint {

    /**
     * The no-argument form puts the center at the origin.
     */
    public InkPoint() {
        this.xPercent = 1.0f;
        this.yPercent = 1.0f;
        center = new PointF(0f,0f);
    }

    /**
     * A new PointF is made here, so this point owns its center, unlike in the PointF constructor.
     */
    public InkPoint(float x, float y){
        this.xPercent = 1.0f;
        this.yPercent = 1.0f;
        center = new PointF(x,y);
    }

    public  InkPoint(android.graphics.PointF point){
       this.xPercent = 1.0f;
       this.yPercent = 1.0f;
       // Keeps the caller's PointF instance rather than a copy.
       center = point;
    }

    public float xPercent;
    public float yPercent;
    public PointF center;

}
