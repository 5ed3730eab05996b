/*
 * Holds a text annotation's text, page index, colors and font asset; PdfSaveTask writes it only
 * while pending is true.
 */
package app.pdf;

import android.graphics.Color;

public class TextAnnotation extends PageBounds {
    public int pageIndex;
    public int color;
    public int fillColor;
    public boolean pending;
    public String text;
    public String fontName = "Calibri.ttf";
    public TextAnnotation(String text){
        this.text=text;
        pending=false;
        fillColor = color = Color.parseColor("#7E57C2");
    }

}
