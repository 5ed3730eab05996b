package app.pdf;

/**
 * Collects the text of a content stream and the colour of its last fragment. Like TextExtractor,
 * but images are ignored.
 */
public class TextPageExtractor implements com.itextpdf.text.pdf.parser.RenderListener {

    public String text = "";
    public float lastY = 0f;
    public com.itextpdf.text.BaseColor color = com.itextpdf.text.BaseColor.BLACK;

    @Override
    public void beginTextBlock() {
    }

    @Override
    public void endTextBlock() {
    }

    @Override
    public void renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo event) {
    }

    @Override
    public void renderText(com.itextpdf.text.pdf.parser.TextRenderInfo info) {
        float y = info.getBaseline().getStartPoint().get(com.itextpdf.text.pdf.parser.Vector.I2);
        // a new line starts whenever the vertical position changes, except before the first one
        if (y != lastY && !text.equals("")) {
            text += "\n";
        }
        text += info.getText();
        lastY = y;
        // The colour of the last fragment wins.
        color = info.getFillColor();
    }
}
