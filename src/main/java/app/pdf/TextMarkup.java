package app.pdf;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class TextMarkup {

    public List<Quad> annotations = new ArrayList<>();

    public boolean visible = false;
    public RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public Rectangle padding = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);
    public int lineWidth = 1;
    /**
     * -16711936 is 0xFF00FF00, opaque green; fillColor -1 is opaque white.
     */
    public int color = -16711936;
    public int fillColor = -1;

}
