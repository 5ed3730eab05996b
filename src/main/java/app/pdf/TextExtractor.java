/*
 * Collects the text, the last fill colour and the last image drawn by a content stream, acting as
 * an iText render listener. AnnotationLoader runs free-text and stamp appearance streams through
 * it, then reads the public fields.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class TextExtractor implements com.itextpdf.text.pdf.parser.RenderListener {

    public String text = "";
    public BitmapPair pageImages;
    /**
     * Baseline y of the previous fragment; 0 means no fragment has been seen yet.
     */
    public float lastY = 0f;
    public com.itextpdf.text.BaseColor color = com.itextpdf.text.BaseColor.BLACK;

    /**
     * Text blocks need no handling; lines are split by baseline in renderText.
     */
    @Override
    public void beginTextBlock() {
    }

    @Override
    public void endTextBlock() {
    }

    /**
     * Each image replaces the one stored before, so only the last image drawn is kept.
     */
    @Override
    public void renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo event) {
        com.itextpdf.text.pdf.parser.PdfImageObject imageData = null;
        try {
            imageData = event.getImage();
            if (imageData != null) {
                BitmapPair bitmapPair = new BitmapPair();
                byte[] imageBytes = imageData.getImageAsBytes();
                // BitmapFactory gives null for bytes it cannot decode, so first can be null even
                // when an image was found.
                Bitmap imageBits = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                bitmapPair.first = imageBits;
                // A soft mask is decoded the same way into second, for AnnotationLoader to combine
                // with the image.
                com.itextpdf.text.pdf.PRStream sMask = (com.itextpdf.text.pdf.PRStream) imageData.getDictionary().getAsStream(com.itextpdf.text.pdf.PdfName.SMASK);
                if (sMask != null) {
                    com.itextpdf.text.pdf.parser.PdfImageObject sMaskImageData = new com.itextpdf.text.pdf.parser.PdfImageObject(sMask);
                    imageBytes = sMaskImageData.getImageAsBytes();
                    imageBits = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    bitmapPair.second = imageBits;
                }
                pageImages = bitmapPair;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void renderText(com.itextpdf.text.pdf.parser.TextRenderInfo info) {
        com.itextpdf.text.pdf.parser.Vector startPoint = info.getBaseline().getStartPoint();
        // a new line starts whenever the vertical position changes
        if (startPoint.get(com.itextpdf.text.pdf.parser.Vector.I2) != lastY) {
            if (lastY != 0) {
                text += "\n" + info.getText();
            } else {
                text += info.getText();
            }
        } else {
            text += info.getText();
        }

        lastY = startPoint.get(com.itextpdf.text.pdf.parser.Vector.I2);
        // The colour of the last fragment wins. A stream that sets no fill colour keeps black.
        color = info.getFillColor() != null ? info.getFillColor() : color;
    }
}
