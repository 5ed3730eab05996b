/*
 * Reads the open PDF's saved annotations page by page and turns ink, square, highlight, strikeout,
 * underline, free-text and stamp entries into the activity's in-memory lists in view coordinates.
 * Rectangles go through PdfViewActivity.toTextRect with that page's PDF size, while ink points are
 * scaled here from PDF points to the activity's page size. A stamp becomes an image, text or drawn
 * paths, depending on what its appearance stream contains. After the scan, a redraw of pdfView is
 * posted to the UI thread.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.PdfViewActivity.LoadHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class AnnotationLoader implements Runnable {

    /**
     * Gives access to the activity whose pdfDocument is read and whose annotation lists are
     * filled.
     */
    public final LoadHandler owner;

    @Override
    public void run() {
        // An exception anywhere ends the scan for every later annotation and page. Entries already
        // added stay in the lists, and the redraw below still runs.
        try {
            // iText numbers pages from 1, so each stored pageIndex or page is i - 1, which is
            // zero-based.
            for (int i = 1; i <= owner.activity.pdfDocument.getNumberOfPages(); i++) {
                // The page size is in PDF points and is used to scale coordinates to the view size
                // held in owner.activity.pageWidth and pageHeight.
                float pageWidth = owner.activity.pdfDocument.getPageSize(i).getWidth();
                float pageHeight = owner.activity.pdfDocument.getPageSize(i).getHeight();
                // A page without an Annots array adds nothing.
                PdfArray annots = owner.activity.pdfDocument.getPageN(i).getAsArray(PdfName.ANNOTS);
                if (annots != null) {
                    // getAsDict resolves indirect references, so each entry is read as a
                    // dictionary.
                    for (int j = 0; j < annots.size(); j++) {
                        PdfDictionary annot = annots.getAsDict(j);
                        PdfName annotType = annot.getAsName(PdfName.SUBTYPE);
                        // Only these seven subtypes are read; any other subtype is skipped.
                        if (PdfName.INK.equals(annotType)
                                || PdfName.SQUARE.equals(annotType)
                                || PdfName.HIGHLIGHT.equals(annotType)
                                || PdfName.STRIKEOUT.equals(annotType)
                                || PdfName.UNDERLINE.equals(annotType)
                                || PdfName.FREETEXT.equals(annotType)
                                || PdfName.STAMP.equals(annotType)) {
                            if (PdfName.INK.equals(annotType)) {
                                PdfArray inkArrays = annot.getAsArray(PdfName.INKLIST);
                                PdfDictionary borderStyleDict = annot.getAsDict(PdfName.BS);
                                // The border width comes from BS/W, or is 5 when the annotation
                                // has no border style or the style has no width.
                                float width = 5f;
                                if (borderStyleDict != null) {
                                    PdfNumber borderNumber = borderStyleDict.getAsNumber(PdfName.W);
                                    if (borderNumber != null) {
                                        width = (float) borderNumber.doubleValue();
                                    }
                                }

                                PdfArray colorArr = annot.getAsArray(PdfName.C);
                                // C holds red, green and blue as values from 0 to 1; getRGB packs
                                // them into an ARGB int with full alpha.
                                BaseColor rgbColor = new BaseColor((float) colorArr.getAsNumber(0).doubleValue(), (float) colorArr.getAsNumber(1).doubleValue(), (float) colorArr.getAsNumber(2).doubleValue());
                                // Each path in InkList becomes its own InkAnnotation, and all of
                                // them share this width and colour.
                                for (int k = 0; k < inkArrays.size(); k++) {
                                    InkAnnotation inkAnnotation = new InkAnnotation();
                                    inkAnnotation.strokeWidth = width;
                                    inkAnnotation.color = rgbColor.getRGB();
                                    PdfArray inkPath = inkArrays.getAsArray(k);
                                    InkPoint point = new InkPoint();
                                    // Values alternate x then y. A point is added only once its y
                                    // is read, so a trailing x without a y is dropped.
                                    for (int m = 0; m < inkPath.size(); m++) {
                                        if (m % 2 == 0) {
                                            point = new InkPoint();
                                            // Example: on a 612 by 792 page shown at 1224 by 1584,
                                            // x 306 becomes 306 / 612 * 1224 = 612.
                                            point.center.x = ((float) inkPath.getAsNumber(m).doubleValue() / pageWidth) * owner.activity.pageWidth;
                                        } else {
                                            // PDF y grows upward and view y grows downward, so y
                                            // is flipped: y 198 becomes 1584 - 198 / 792 * 1584 =
                                            // 1188.
                                            point.center.y = owner.activity.pageHeight - ((float) inkPath.getAsNumber(m).doubleValue() / pageHeight) * owner.activity.pageHeight;
                                            inkAnnotation.paths.add(point);
                                        }
                                    }
                                    inkAnnotation.pageIndex = i - 1;
                                    // The bounds come from the whole annotation's Rect, so every
                                    // path split from one annotation gets the same bounds.
                                    PdfArray inkBoundsArr = annot.getAsArray(PdfName.RECT);
                                    PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, inkBoundsArr, pageWidth, pageHeight);
                                    inkAnnotation.pdfRect = pageBounds.pdfRect;
                                    inkAnnotation.bounds = pageBounds.bounds;
                                    // The activity's lists are only appended to here; nothing
                                    // clears earlier entries.
                                    owner.activity.inkAnnots.add(inkAnnotation);
                                }
                            } else if (PdfName.SQUARE.equals(annotType)) {
                                // A square's Rect alone gives its place. Width and colour are read
                                // as for ink, so SquareAnnotation's default width of 2 is always
                                // replaced, by 5 when no width is stored.
                                PdfArray bounds = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, bounds, pageWidth, pageHeight);
                                SquareAnnotation sqrAnnotation = new SquareAnnotation();
                                sqrAnnotation.bounds = pageBounds.bounds;
                                sqrAnnotation.pdfRect = pageBounds.pdfRect;

                                PdfDictionary borderStyleDict = annot.getAsDict(PdfName.BS);
                                float width = 5f;
                                if (borderStyleDict != null) {
                                    PdfNumber borderNumber = borderStyleDict.getAsNumber(PdfName.W);
                                    if (borderNumber != null) {
                                        width = (float) borderNumber.doubleValue();
                                    }
                                }

                                PdfArray colorArr = annot.getAsArray(PdfName.C);
                                BaseColor rgbColor = new BaseColor((float) colorArr.getAsNumber(0).doubleValue(), (float) colorArr.getAsNumber(1).doubleValue(), (float) colorArr.getAsNumber(2).doubleValue());
                                sqrAnnotation.pageIndex = i - 1;
                                sqrAnnotation.color = rgbColor.getRGB();
                                sqrAnnotation.strokeWidth = width;
                                owner.activity.squares.add(sqrAnnotation);
                            } else if (PdfName.HIGHLIGHT.equals(annotType) || PdfName.STRIKEOUT.equals(annotType) || PdfName.UNDERLINE.equals(annotType)) {
                                PdfArray polygonBounds = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, polygonBounds, pageWidth, pageHeight);
                                TextMarkup markup = new TextMarkup();
                                markup.bounds = pageBounds.bounds;
                                markup.pdfRect = pageBounds.pdfRect;
                                PdfArray vertices = annot.getAsArray(PdfName.QUADPOINTS);
                                // QuadPoints holds eight numbers per quad, which are four x, y
                                // corners.
                                double[] vertexDoubleArr = vertices.asDoubleArray();
                                ArrayList<double[]> listOfQuadVertices = new ArrayList<>();

                                // split the vertices into groups of at most eight values
                                if (vertexDoubleArr.length != 0) {
                                    int leftoverArrSize = vertexDoubleArr.length;
                                    int from = 0;
                                    int to = 0;
                                    while (leftoverArrSize > 0) {
                                        int next = Math.min(8, leftoverArrSize);
                                        to += next;
                                        leftoverArrSize -= next;
                                        double[] segment = Arrays.copyOfRange(vertexDoubleArr, from, to);
                                        from = to; //reset from to to
                                        listOfQuadVertices.add(segment);
                                    }
                                }

                                for (double[] quad : listOfQuadVertices) {
                                    PdfArray quadVArr = new PdfArray();

                                    // Indices 0, 1, 2 and 5 are x1, y1, x2 and y3 of the quad.
                                    // They are passed to toTextRect as a four-number rectangle, so
                                    // each quad gets its own view and PDF rectangle.
                                    quadVArr.add(0, new PdfNumber(quad[0]));
                                    quadVArr.add(1, new PdfNumber(quad[1]));
                                    quadVArr.add(2, new PdfNumber(quad[2]));
                                    quadVArr.add(3, new PdfNumber(quad[5]));
                                    PageBounds quadBounds = PdfViewActivity.toTextRect(owner.activity, quadVArr, pageWidth, pageHeight);
                                    Quad q = new Quad();
                                    q.bounds = quadBounds.bounds;
                                    q.pdfRect = quadBounds.pdfRect;
                                    markup.quads.add(q);
                                }

                                PdfArray colorArr = annot.getAsArray(PdfName.C);
                                BaseColor rgbColor = new BaseColor((float) colorArr.getAsNumber(0).doubleValue(), (float) colorArr.getAsNumber(1).doubleValue(), (float) colorArr.getAsNumber(2).doubleValue());
                                markup.page = i - 1;
                                markup.color = rgbColor.getRGB();
                                // markupType is 0 for highlight, 1 for strikeout and 2 for
                                // underline.
                                if (PdfName.HIGHLIGHT.equals(annotType)) {
                                    markup.markupType = 0;
                                } else if (PdfName.STRIKEOUT.equals(annotType)) {
                                    markup.markupType = 1;
                                } else if (PdfName.UNDERLINE.equals(annotType)) {
                                    markup.markupType = 2;
                                }
                                owner.activity.textMarkups.add(markup);
                            }  else if (PdfName.FREETEXT.equals(annotType)) {
                                PdfArray textBounds = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, textBounds, pageWidth, pageHeight);
                                // The text starts empty and is filled from the appearance stream
                                // below; the annotation's Contents entry is not read.
                                TextAnnotation textAnnotation = new TextAnnotation("");
                                textAnnotation.bounds = pageBounds.bounds;
                                textAnnotation.pdfRect = pageBounds.pdfRect;
                                textAnnotation.pageIndex = i - 1;

                                // The normal appearance stream under AP/N must be present. Its
                                // Resources let the parser resolve fonts and colours.
                                PdfDictionary popupStreamDict = annot.getAsDict(PdfName.AP);
                                popupStreamDict = popupStreamDict.getAsStream(PdfName.N);
                                PdfDictionary resources = popupStreamDict.getAsDict(PdfName.RESOURCES);
                                TextExtractor textPageExtractor = new TextExtractor();
                                com.itextpdf.text.pdf.parser.PdfContentStreamProcessor textParser = new com.itextpdf.text.pdf.parser.PdfContentStreamProcessor(textPageExtractor);
                                // textPageExtractor collects the text and the colour of the stream
                                // as it is parsed.
                                textParser.processContent(com.itextpdf.text.pdf.parser.ContentByteUtils.getContentBytesFromContentObject(popupStreamDict), resources);
                                // The colour is that of the last text fragment, or black if no
                                // fragment set one.
                                textAnnotation.text = textPageExtractor.text;
                                textAnnotation.color = textPageExtractor.color.getRGB();
                                owner.activity.textAnnots.add(textAnnotation);
                            } else if (PdfName.STAMP.equals(annotType)) {
                                PdfArray bounds = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, bounds, pageWidth, pageHeight);
                                //try to extract text or an image from the annotation's form
                                PdfDictionary popupStreamDict = annot.getAsDict(PdfName.AP);
                                // A stamp without an appearance dictionary adds nothing.
                                if (popupStreamDict != null) {
                                    PdfDictionary popupDict = popupStreamDict.getAsStream(PdfName.N);
                                    PdfDictionary res = popupDict.getAsDict(PdfName.RESOURCES);
                                    TextExtractor textExtractor = new TextExtractor();
                                    com.itextpdf.text.pdf.parser.PdfContentStreamProcessor parser = new com.itextpdf.text.pdf.parser.PdfContentStreamProcessor(textExtractor);
                                    parser.processContent(com.itextpdf.text.pdf.parser.ContentByteUtils.getContentBytesFromContentObject(popupDict), res);
                                    // An image in the stream takes priority over any text it also
                                    // holds.
                                    if (textExtractor.pageImages != null && textExtractor.pageImages.first != null) {
                                        ImageAnnotation imageAnnot = new ImageAnnotation();
                                        imageAnnot.bounds = pageBounds.bounds;
                                        imageAnnot.pdfRect = pageBounds.pdfRect;
                                        Bitmap signatureBitmap = null;
                                        // With a soft mask, BitmapHelper.applyMask combines the
                                        // image and the mask. A non-null result is used and the
                                        // annotation is marked locked; otherwise the unmasked
                                        // image is kept.
                                        if (textExtractor.pageImages.second != null) {
                                            signatureBitmap = BitmapHelper.applyMask(textExtractor.pageImages.first, textExtractor.pageImages.second);
                                        }
                                        if (signatureBitmap != null) {
                                            imageAnnot.selection.first = signatureBitmap;
                                            imageAnnot.locked = true;
                                        } else {
                                            imageAnnot.selection.first = textExtractor.pageImages.first;
                                        }
                                        imageAnnot.pageIndex = i - 1;
                                        owner.activity.imageAnnots.add(imageAnnot);
                                    } else {
                                        // An empty text result falls back to parsing the form's
                                        // content into highlightInks.
                                        if (textExtractor.text.equals("")) {
                                            // The form yields neither an image nor text, so its
                                            // drawing operators are parsed into paths, placed
                                            // using the stamp's bounds and both the PDF and the
                                            // view page sizes.
                                            PdfContentParser pdfContentParser = new PdfContentParser(owner.activity, i - 1, pageBounds, pageWidth, pageHeight,
                                                    owner.activity.pageWidth, owner.activity.pageHeight);
                                            PdfDictionary resources = ((PRStream) popupDict).getAsDict(PdfName.RESOURCES);
                                            pdfContentParser.parsePage(resources);
                                            owner.activity.highlightInks.addAll(pdfContentParser.paths);
                                        } else {
                                            // Stamps with text go into pendingTexts, not into
                                            // textAnnots as free-text annotations do.
                                            TextAnnotation textAnnotation = new TextAnnotation(textExtractor.text);
                                            textAnnotation.bounds = pageBounds.bounds;
                                            textAnnotation.pdfRect = pageBounds.pdfRect;
                                            textAnnotation.pageIndex = i - 1;
                                            textAnnotation.color = textExtractor.color.getRGB();
                                            // Keywords are tested in order on the lower-cased
                                            // text. So 'Not approved' and 'Note' get orange before
                                            // the green test is reached, 'WITNESS' gets yellow,
                                            // and text matching none keeps the default fill
                                            // colour.
                                            String lowerCase = textExtractor.text.toLowerCase();
                                            if (lowerCase.contains("sign") || lowerCase.contains("not") || lowerCase.contains("expired") || lowerCase.contains("void")) {
                                                textAnnotation.fillColor = Color.parseColor("#FFAB91"); //light orange
                                            } else if (lowerCase.contains("witness")) {
                                                textAnnotation.fillColor = Color.parseColor("#FFFF8D"); //yellow
                                            } else if (lowerCase.contains("approved") || lowerCase.contains("final") || lowerCase.contains("complete")) {
                                                textAnnotation.fillColor = Color.parseColor("#81C784"); //green
                                            }
                                            owner.activity.pendingTexts.add(textAnnotation);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The redraw is posted to the UI thread, since this loop may run off it and views must be
        // invalidated there.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.pdfView.invalidate();
            }
        });
    }

    public AnnotationLoader(LoadHandler owner) {
        this.owner = owner;
    }
}
