package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import c.e.b.e_2;
import c.e.b.u0.f2;
import c.e.b.u0.h2;
import c.e.b.u0.j1;
import c.e.b.u0.l0;
import c.e.b.u0.t0;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.PdfViewActivity.PdfViewListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads annotations from every page of the activity's document into the activity's lists, then
 * redraws the PDF view on the UI thread. The lists are only appended to, so running this twice
 * adds the same entries twice.
 */
public class AnnotationLoader implements Runnable {

    public final PdfViewListener owner;

    @Override
    public void run() {
        try {
            // Pages are numbered from 1 here, so each stored pageIndex is i - 1.
            for (int i = 1; i <= owner.activity.pdfDocument.k(); i++) {
                float pageWidth = owner.activity.pdfDocument.p(i).l();
                float pageHeight = owner.activity.pdfDocument.p(i).e();
                // Pages with no entry under this key are skipped. Only the seven subtypes tested
                // below are kept; any other subtype is ignored.
                t0 annots = owner.activity.pdfDocument.m(i).V(f2.w);
                if (annots != null) {
                    for (int j = 0; j < annots.size(); j++) {
                        j1 annot = annots.Z(j);
                        f2 annotType = annot.Z(f2.A6);
                        if (f2.g3.equals(annotType)
                                || f2.j6.equals(annotType)
                                || f2.U2.equals(annotType)
                                || f2.s6.equals(annotType)
                                || f2.x7.equals(annotType)
                                || f2.t2.equals(annotType)
                                || f2.k6.equals(annotType)) {
                            if (f2.g3.equals(annotType)) {
                                t0 inkArrays = annot.V(f2.h3);
                                j1 borderStyleDict = annot.X(f2.Z);
                                // The default of 5 is used when there is no border dictionary or
                                // it has no width entry.
                                float width = 5f;
                                if (borderStyleDict != null) {
                                    h2 borderNumber = borderStyleDict.a0(f2.Q7);
                                    if (borderNumber != null) {
                                        width = (float) borderNumber.h;
                                    }
                                }

                                // The colour array must hold at least three numbers. A missing
                                // array throws, which ends loading for all remaining pages.
                                t0 colorArr = annot.V(f2.b0);
                                e_2 rgbColor = new e_2((float) colorArr.d0(0).h, (float) colorArr.d0(1).h, (float) colorArr.d0(2).h);
                                // Each inner array becomes its own InkAnnotation, and every one of
                                // them shares the width, colour and bounds of this annotation.
                                for (int k = 0; k < inkArrays.size(); k++) {
                                    InkAnnotation inkAnnotation = new InkAnnotation();
                                    inkAnnotation.strokeWidth = width;
                                    inkAnnotation.color = rgbColor.a;
                                    t0 defaultArray = inkArrays.Y(k);
                                    ZoomState zoomState = new ZoomState();
                                    // Values alternate x, y. A point is stored only once its y has
                                    // been read, so an odd trailing value is dropped.
                                    for (int m = 0; m < defaultArray.size(); m++) {
                                        if (m % 2 == 0) {
                                            zoomState = new ZoomState();
                                            // Scales from page units to view pixels. For example,
                                            // x 150 on a 600-wide page in a 1200-wide view gives
                                            // 300.
                                            zoomState.center.x = ((float) defaultArray.d0(m).h / pageWidth) * owner.activity.viewWidth;
                                        } else {
                                            // Flips y because page y grows upward while view y
                                            // grows downward. For example, y 200 on an 800-high
                                            // page in a 1600-high view gives 1600 - 400 = 1200.
                                            zoomState.center.y = owner.activity.viewHeight - ((float) defaultArray.d0(m).h / pageHeight) * owner.activity.viewHeight;
                                            inkAnnotation.paths.add(zoomState);
                                        }
                                    }
                                    inkAnnotation.pageIndex = i - 1;
                                    t0 inkBoundsArr = annot.V(f2.B5);
                                    PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, inkBoundsArr, pageWidth, pageHeight);
                                    inkAnnotation.matrix = pageBounds.margins;
                                    inkAnnotation.bounds = pageBounds.bounds;
                                    owner.activity.inkAnnotations.add(inkAnnotation);
                                }
                            } else if (f2.j6.equals(annotType)) {
                                t0 bounds = annot.V(f2.B5);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, bounds, pageWidth, pageHeight);
                                SquareAnnotation sqrAnnotation = new SquareAnnotation();
                                sqrAnnotation.bounds = pageBounds.bounds;
                                sqrAnnotation.matrix = pageBounds.margins;

                                j1 borderStyleDict = annot.X(f2.Z);
                                float width = 5f;
                                if (borderStyleDict != null) {
                                    h2 borderNumber = borderStyleDict.a0(f2.Q7);
                                    if (borderNumber != null) {
                                        width = (float) borderNumber.h;
                                    }
                                }

                                t0 colorArr = annot.V(f2.b0);
                                e_2 rgbColor = new e_2((float) colorArr.d0(0).h, (float) colorArr.d0(1).h, (float) colorArr.d0(2).h);
                                sqrAnnotation.pageIndex = i - 1;
                                sqrAnnotation.color = rgbColor.a;
                                sqrAnnotation.strokeWidth = width;
                                owner.activity.squareAnnotations.add(sqrAnnotation);
                            } else if (f2.U2.equals(annotType) || f2.s6.equals(annotType) || f2.x7.equals(annotType)) {
                                t0 polygonBounds = annot.V(f2.B5);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, polygonBounds, pageWidth, pageHeight);
                                DrawConfig drawConfig = new DrawConfig();
                                drawConfig.bounds = pageBounds.bounds;
                                drawConfig.padding = pageBounds.margins;
                                t0 vertices = annot.V(f2.u5);
                                double[] vertexDoubleArr = vertices.X();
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
                                        // The next group starts where this one ended, so groups
                                        // never overlap.
                                        from = to; //reset from to to
                                        listOfQuadVertices.add(segment);
                                    }
                                }

                                for (double[] quad : listOfQuadVertices) {
                                    t0 quadVArr = new t0();

                                    // Builds a four-number rectangle from values 0, 1, 2 and 5 of
                                    // the group, so toTextRect can convert it like the
                                    // annotation's own bounds.
                                    quadVArr.h.add(0, new h2(quad[0]));
                                    quadVArr.h.add(1, new h2(quad[1]));
                                    quadVArr.h.add(2, new h2(quad[2]));
                                    quadVArr.h.add(3, new h2(quad[5]));
                                    PageBounds quadBounds = PdfViewActivity.toTextRect(owner.activity, quadVArr, pageWidth, pageHeight);
                                    Quad q = new Quad();
                                    q.bounds = quadBounds.bounds;
                                    q.margins = quadBounds.margins;
                                    drawConfig.annotations.add(q);
                                }

                                t0 colorArr = annot.V(f2.b0);
                                e_2 rgbColor = new e_2((float) colorArr.d0(0).h, (float) colorArr.d0(1).h, (float) colorArr.d0(2).h);
                                drawConfig.lineWidth = i - 1;
                                drawConfig.color = rgbColor.a;
                                // The fill code depends on which of the three subtypes was
                                // matched.
                                if (f2.U2.equals(annotType)) {
                                    drawConfig.fillColor = 0;
                                } else if (f2.s6.equals(annotType)) {
                                    drawConfig.fillColor = 1;
                                } else if (f2.x7.equals(annotType)) {
                                    drawConfig.fillColor = 2;
                                }
                                owner.activity.drawConfigs.add(drawConfig);
                            }  else if (f2.t2.equals(annotType)) {
                                t0 textBounds = annot.V(f2.B5);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, textBounds, pageWidth, pageHeight);
                                TextAnnotation textAnnotation = new TextAnnotation("");
                                textAnnotation.bounds = pageBounds.bounds;
                                textAnnotation.margins = pageBounds.margins;
                                textAnnotation.pageIndex = i - 1;

                                // This branch needs both nested dictionaries to be present. If
                                // either is missing, the exception stops loading for the rest of
                                // the document.
                                j1 popupStreamDict = annot.X(f2.y);
                                popupStreamDict = popupStreamDict.c0(f2.g4);
                                j1 resources = popupStreamDict.X(f2.H5);
                                TextPageExtractor textPageExtractor = new TextPageExtractor();
                                c.e.b.u0.r4.o textParser = new c.e.b.u0.r4.o(textPageExtractor);
                                // TextPageExtractor collects the text and the colour of the stream
                                // as it is parsed.
                                textParser.g(c.d.b.c.a_2.t(popupStreamDict), resources);
                                textAnnotation.text = textPageExtractor.text;
                                textAnnotation.color = textPageExtractor.color.a;
                                owner.activity.textAnnotations.add(textAnnotation);
                            } else if (f2.k6.equals(annotType)) {
                                t0 bounds = annot.V(f2.B5);
                                PageBounds pageBounds = PdfViewActivity.toTextRect(owner.activity, bounds, pageWidth, pageHeight);
                                //try to extract text or an image from the annotation's form
                                j1 popupStreamDict = annot.X(f2.y);
                                // When there is no form dictionary, nothing is added for this
                                // annotation.
                                if (popupStreamDict != null) {
                                    j1 popupDict = popupStreamDict.c0(f2.g4);
                                    j1 res = popupDict.X(f2.H5);
                                    TextExtractor textExtractor = new TextExtractor();
                                    c.e.b.u0.r4.o parser = new c.e.b.u0.r4.o(textExtractor);
                                    parser.g(c.d.b.c.a_2.t(popupDict), res);
                                    // If an image was found, it takes priority over any text.
                                    if (textExtractor.pageImages != null && textExtractor.pageImages.first != null) {
                                        PageState pageState = new PageState();
                                        pageState.bounds = pageBounds.bounds;
                                        pageState.margins = pageBounds.margins;
                                        Bitmap signatureBitmap = null;
                                        // The second image is combined with the first only when it
                                        // exists. Only a combined bitmap marks the state as
                                        // locked.
                                        if (textExtractor.pageImages.second != null) {
                                            signatureBitmap = b.r.m.d(textExtractor.pageImages.first, textExtractor.pageImages.second);
                                        }
                                        if (signatureBitmap != null) {
                                            pageState.selection.first = signatureBitmap;
                                            pageState.locked = true;
                                        } else {
                                            pageState.selection.first = textExtractor.pageImages.first;
                                        }
                                        pageState.currentPage = i - 1;
                                        owner.activity.pageStates.add(pageState);
                                    } else {
                                        // An empty text result falls back to parsing the form's
                                        // content into textQuads.
                                        if (textExtractor.text.equals("")) {
                                            PdfContentParser pdfContentParser = new PdfContentParser(owner.activity, i - 1, pageBounds, pageWidth, pageHeight,
                                                    owner.activity.viewWidth, owner.activity.viewHeight);
                                            j1 resources = ((l0) popupDict).X(f2.H5);
                                            pdfContentParser.parsePage(resources);
                                            owner.activity.textQuads.addAll(pdfContentParser.paths);
                                        } else {
                                            TextAnnotation textAnnotation = new TextAnnotation(textExtractor.text);
                                            textAnnotation.bounds = pageBounds.bounds;
                                            textAnnotation.margins = pageBounds.margins;
                                            textAnnotation.pageIndex = i - 1;
                                            textAnnotation.color = textExtractor.color.a;
                                            String lowerCase = textExtractor.text.toLowerCase();
                                            // Checks run in order and the first match wins.
                                            // contains matches substrings, so "notes" hits "not"
                                            // and gets orange. With no match, fillColor keeps its
                                            // default.
                                            if (lowerCase.contains("sign") || lowerCase.contains("not") || lowerCase.contains("expired") || lowerCase.contains("void")) {
                                                textAnnotation.fillColor = Color.parseColor("#FFAB91"); //light orange
                                            } else if (lowerCase.contains("witness")) {
                                                textAnnotation.fillColor = Color.parseColor("#FFFF8D"); //yellow
                                            } else if (lowerCase.contains("approved") || lowerCase.contains("final") || lowerCase.contains("complete")) {
                                                textAnnotation.fillColor = Color.parseColor("#81C784"); //green
                                            }
                                            owner.activity.statusAnnotations.add(textAnnotation);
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

        // The redraw is posted whether or not loading failed, and it must run on the UI thread.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.pdfView.invalidate();
            }
        });
    }

    public AnnotationLoader(PdfViewListener owner) {
        this.owner = owner;
    }
}
