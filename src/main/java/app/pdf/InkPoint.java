package app.pdf;

import android.graphics.PointF;

/**
 * Every constructor starts at scale 1.0 on both axes.
 */
public class InkPoint {

    public InkPoint() {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        center = new PointF(0f,0f);
    }

    public InkPoint(float x, float y){
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        center = new PointF(x,y);
    }

    public  InkPoint(android.graphics.PointF point){
       this.scaleX = 1.0f;
       this.scaleY = 1.0f;
       // Keeps the caller's PointF instance rather than a copy.
       center = point;
    }

    public float scaleX;
    public float scaleY;
    public PointF center;

}
