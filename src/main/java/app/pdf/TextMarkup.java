/*
 * A mutable holder for one text markup: every field is public and starts at a default (page 1,
 * green, markupType -1, empty rectangles, unsaved) that its creator overwrites.
 */
package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class TextMarkup {

    public List<Quad> quads = new ArrayList<>();

    public boolean saved = false;
    public RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public Rectangle pdfRect = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);
    public int page = 1;
    public int color = Color.GREEN;
    public int markupType = -1;

}
