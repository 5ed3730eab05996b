/*
 * Each of the four stamped lists keeps its own written marker: saved for textGroups, selected for
 * inkAnnots, hidden for highlights and a cleared pending for textAnnots. A marker is flipped as
 * its item is stamped, and an undo lambda is queued in unmark. A failure in either the stamping
 * phase or the copy-back phase therefore restores every marker, and the next save retries those
 * items. removedAnnots is read but never cleared, so every save matches the whole list again.
 * Success also clears hasChanges, hides the clear and color buttons, deletes the temp file and,
 * when shareAfterSave is set, shares fileUri once.
 */
package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Writes the pending drawings, ink, markup and text annotations into a temporary copy of fileUri.
 * It then drops annotations matching removedAnnots and copies the result back over fileUri. The
 * outcome is reported with a toast on the UI thread.
 */
public class PdfSaveTask implements Runnable {

    /**
     * Source of all state read and written here: fileUri, password, page sizes, the annotation
     * lists and the UI buttons.
     */
    public final PdfViewActivity activity;

    @Override
    public void run() {
        // The temp path is fixed, so each save overwrites the same tempf.pdf in the external cache
        // directory.
        String destFile = activity.getExternalCacheDir() + File.separator + "tempf.pdf";
        // Set by either the stamping phase or the copy-back phase, and checked once by the failure
        // branch at the end.
        boolean failed = false;
        File tempf = new File(destFile);
        // Each item marked written below is unmarked again if the save fails, so the next save
        // writes it.
        final ArrayList<Runnable> unmark = new ArrayList<>();
        try {
            RandomAccessFileOrArray input;
            FileChannel inputChannel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri)).getChannel();
            // Inputs up to 64 MiB (67108864 bytes) are wrapped in FileChannelRandomAccessSource, larger ones in the factory's best source.
            if (inputChannel.size() <= 67108864L)
                input = new RandomAccessFileOrArray(new com.itextpdf.text.io.GetBufferedRandomAccessSource(new com.itextpdf.text.io.FileChannelRandomAccessSource(inputChannel)));
            else {
                input = new RandomAccessFileOrArray(new com.itextpdf.text.io.GetBufferedRandomAccessSource(new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(inputChannel)));
            }
            // An empty password opens the reader with null, and any other password is passed as
            // its bytes.
            com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(input, activity.password.equals("") ? null : activity.password.getBytes());


            // Output goes only to the temp file, so fileUri keeps its old contents until the
            // copy-back succeeds.
            com.itextpdf.text.pdf.PdfStamper stamper = new com.itextpdf.text.pdf.PdfStamper(reader, new FileOutputStream(tempf));

            // The ink page sizes are declared once but are read again from the reader for each ink
            // annotation that is written.
            float inkPageHeight = 0, inkPageWidth = 0;
            if (activity.textGroups.size() > 0) {
                for (TextMarkup textMarkup : activity.textGroups) {
                    // Only drawings with saved false are written. Each one is set to true
                    // afterwards, so the next save skips it.
                    if (!textMarkup.saved) {
                        ArrayList<float[]> pointsList = new ArrayList<>();
                        for (Quad q : textMarkup.quads) {
                            com.itextpdf.text.Rectangle rc = q.pdfRect;
                            // Eight floats per quad, as the corners (left,bottom), (right,bottom), (left,top), (right,top).
                            float[] points = new float[]{rc.getLeft(), rc.getBottom(), rc.getRight(), rc.getBottom(), rc.getLeft(), rc.getTop(), rc.getRight(), rc.getTop()};
                            pointsList.add(points);
                        }
                        // The annotation's Rect is the group's own pdfRect, not a box computed
                        // from the quads.
                        com.itextpdf.text.pdf.PdfAnnotation markupAnnot = new com.itextpdf.text.pdf.PdfAnnotation(stamper.getWriter(), textMarkup.pdfRect);
                        com.itextpdf.text.pdf.PdfArray polyPoints = new com.itextpdf.text.pdf.PdfArray();
                        // markupType 0 and 1 pick distinct names, and any other value falls to the
                        // third.
                        if (textMarkup.markupType == 0)
                            markupAnnot.put(com.itextpdf.text.pdf.PdfName.SUBTYPE, com.itextpdf.text.pdf.PdfName.HIGHLIGHT);
                        else if (textMarkup.markupType == 1) {
                            markupAnnot.put(com.itextpdf.text.pdf.PdfName.SUBTYPE, com.itextpdf.text.pdf.PdfName.STRIKEOUT);
                        } else
                            markupAnnot.put(com.itextpdf.text.pdf.PdfName.SUBTYPE, com.itextpdf.text.pdf.PdfName.UNDERLINE);

                        // The per-quad arrays are flattened in order, so two quads give a
                        // sixteen-number QuadPoints array.
                        for (float[] points : pointsList) {
                            for (int i = 0; i < points.length; i++) {
                                com.itextpdf.text.pdf.PdfNumber t = new com.itextpdf.text.pdf.PdfNumber((double) points[i]);
                                polyPoints.add(t);
                            }
                        }
                        markupAnnot.put(com.itextpdf.text.pdf.PdfName.QUADPOINTS, polyPoints);
                        markupAnnot.setColor(new com.itextpdf.text.BaseColor(textMarkup.color));
                        markupAnnot.setFlags(com.itextpdf.text.pdf.PdfAnnotation.FLAGS_PRINT);
                        // The marker and its undo are set before addAnnotation, so an exception
                        // from that call still gets reverted.
                        textMarkup.saved = true;
                        unmark.add(() -> textMarkup.saved = false);
                        // textMarkup.page is passed as it is, while the other lists add 1 to a
                        // zero-based page index.
                        stamper.addAnnotation(markupAnnot, textMarkup.page);
                    }
                }
            }
            for (InkAnnotation ia : activity.inkAnnots) {
                // Here selected acts as the written marker. Only closed, unselected strokes are
                // stamped, and each one is selected afterwards.
                if (ia.closed && !ia.selected) {
                    // Reader page numbers start at 1, hence pageIndex+1.
                    inkPageHeight = reader.getPageSize(ia.pageIndex+1).getHeight();
                    inkPageWidth = reader.getPageSize(ia.pageIndex+1).getWidth();

                    // Two floats per point. An ink annotation with no points makes points[0] below
                    // throw, which fails the whole save.
                    float[] points = new float[ia.paths.size() * 2];
                    int counter = 0;
                    for (InkPoint point : ia.paths) {
                        // xPercent and yPercent are percentages. With xPercent 50 and inkPageWidth 600,
                        // xm is 300. yPol measures from inkPageHeight downward, so ym 100 with
                        // inkPageHeight 800 gives 700.
                        float xm = point.xPercent * inkPageWidth / 100;
                        float ym = point.yPercent * inkPageHeight / 100f;
                        float yPol = inkPageHeight - ym;
                        points[counter++] = xm;
                        points[counter++] = yPol;
                    }

                    // x and y take the smallest and largest even entries (the x coordinates), and
                    // x1 and y1 the smallest and largest odd entries (the y coordinates). With
                    // points 100,700 and 300,650, x is 100, y is 300, x1 is 650 and y1 is 700. The
                    // Rect is then (100, 640, 300, 700), with the lower edge dropped by 10.
                    float x = points[0];
                    float y = points[0];

                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 == 0) {
                            if (x > points[i])
                                x = points[i];
                        }
                    }
                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 == 0) {
                            if (y < points[i])
                                y = points[i];
                        }
                    }
                    float x1 = points[1];
                    float y1 = points[1];

                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 != 0) {
                            if (x1 > points[i])
                                x1 = points[i];
                        }
                    }
                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 != 0) {

                            if (y1 < points[i])
                                y1 = points[i];
                        }
                    }
                    // All points form a single stroke, given as one inner array of the InkList.
                    float[][] pointsh = new float[][]{points};
                    com.itextpdf.text.Rectangle rct = new com.itextpdf.text.Rectangle(x, x1 - 10, y, y1);
                    com.itextpdf.text.pdf.PdfAnnotation inkAnnot = com.itextpdf.text.pdf.PdfAnnotation.createInk(stamper.getWriter(), rct, "", pointsh);
                    inkAnnot.setPage(ia.pageIndex+1);
                    inkAnnot.setColor(new com.itextpdf.text.BaseColor(ia.color));
                    inkAnnot.setFlags(com.itextpdf.text.pdf.PdfAnnotation.FLAGS_PRINT);
                    // The border width is half the stroke width, so strokeWidth 6 gives 3.
                    inkAnnot.put(com.itextpdf.text.pdf.PdfName.BS, new com.itextpdf.text.pdf.PdfBorderDictionary(ia.strokeWidth / 2f, 0, null));
                    stamper.addAnnotation(inkAnnot, ia.pageIndex+1);
                    ia.selected = true;
                    unmark.add(() -> ia.selected = false);
                }
            }
            // For highlights, hidden is the written marker. The activity's writeHighlight does the
            // drawing, using the page size in PDF units.
            for (MarkupAnnotation ma : activity.highlights) {
                if (!ma.hidden) {
                    float pdfPageHeight = reader.getPageSize(ma.page+1).getHeight();
                    float pdfPageWidth = reader.getPageSize(ma.page+1).getWidth();
                    activity.writeHighlight(ma, pdfPageHeight, pdfPageWidth, stamper);
                    ma.hidden = true;
                    unmark.add(() -> ma.hidden = false);
                }
            }
            if (activity.textAnnots.size() > 0) {
                for (TextAnnotation txt : activity.textAnnots) {
                    if (txt.pending) {
                        float pdfPageHeight = reader.getPageSize(txt.pageIndex+1).getHeight();
                        float pdfPageWidth = reader.getPageSize(txt.pageIndex+1).getWidth();

                        // The asset font is embedded with Identity-H and used only as a
                        // substitution font, while Helvetica is the extension font. A missing
                        // asset throws and fails the whole save.
                        com.itextpdf.text.pdf.BaseFont font = com.itextpdf.text.pdf.BaseFont.createFont("assets/" + txt.fontName, "Identity-H", true);
                        ArrayList<com.itextpdf.text.pdf.BaseFont> fonts = new ArrayList<>();
                        fonts.add(font);
                        RectF bn = txt.bounds;
                        // Screen bounds are scaled by pdfPageWidth/pageWidth across and by
                        // pdfPageHeight/pageHeight down, with y flipped against pdfPageHeight. The left
                        // and lower edges get an extra 10 units. With left 500, pageWidth 1000 and
                        // pdfPageWidth 600, xl is 290.
                        float xl = bn.left * pdfPageWidth / activity.pageWidth + (-10);
                        // With bottom 400, pageHeight 1000 and pdfPageHeight 800, yt is 800 - 320
                        // - 10 = 470. With top 200, yb is 800 - 160 = 640.
                        float yt = pdfPageHeight - bn.bottom * pdfPageHeight / activity.pageHeight + (-10);
                        float xr = bn.right * pdfPageWidth / activity.pageWidth;
                        float yb = pdfPageHeight - bn.top * pdfPageHeight / activity.pageHeight;

                        com.itextpdf.text.Rectangle bounds = new com.itextpdf.text.Rectangle(xl, yt, xr, yb);
                        // The TextField only builds the appearance stream. The FreeText annotation
                        // created below carries it as its normal appearance.
                        TextField textAnnotation = new TextField(stamper.getWriter(), bounds, null);
                        textAnnotation.setText(txt.text);
                        // The font size is fixed at 14, whatever the annotation's screen size.
                        textAnnotation.setFontSize(14f);
                        textAnnotation.setExtensionFont(com.itextpdf.text.pdf.BaseFont.createFont("Helvetica", "Cp1252", false));
                        textAnnotation.setTextColor(new com.itextpdf.text.BaseColor(txt.color));
                        textAnnotation.setOptions(TextField.MULTILINE);
                        textAnnotation.setExtraMargin(2f, 2f);
                        textAnnotation.setAlignment(4);
                        textAnnotation.setSubstitutionFonts(fonts);
                        com.itextpdf.text.pdf.PdfAppearance textAppearance = textAnnotation.getAppearance();
                        com.itextpdf.text.pdf.PdfContentByte border = new com.itextpdf.text.pdf.PdfContentByte(null);
                        com.itextpdf.text.pdf.PdfAnnotation freeTextAnnotation = stamper.getWriter().createAnnotation(bounds, com.itextpdf.text.pdf.PdfName.FREETEXT);

                        freeTextAnnotation.put(com.itextpdf.text.pdf.PdfName.CONTENTS, new com.itextpdf.text.pdf.PdfString(null, "UnicodeBig"));
                        freeTextAnnotation.setDefaultAppearanceString(border);
                        freeTextAnnotation.setAppearance(com.itextpdf.text.pdf.PdfName.N, textAppearance);

                        stamper.addAnnotation(freeTextAnnotation, txt.pageIndex+1);

                        // Unlike in the markup loop, the marker flips only after addAnnotation
                        // returns.
                        txt.pending = false;
                        unmark.add(() -> txt.pending = true);
                    }
                }
            }
            // remove annotations whose lower-left corner matches a recorded one
            float left = 0, bottom;
            com.itextpdf.text.pdf.PdfArray annotsArray = null;
            // lastPageNumber starts at -1, which no zero-based page equals, so the first entry
            // fetches its page's array.
            int lastPageNumber = -1;
            // The page's Annots array is fetched again only when the page differs from the
            // previous entry, so entries grouped by page share one lookup. The removals edit the
            // reader's page dictionary, which the stamper writes out when it closes.
            for (AnnotationHit removed : activity.removedAnnots) {
                int pageNumber = removed.page;
                if (lastPageNumber != pageNumber) {
                    // A page without Annots yields null, and the check below skips that page.
                    annotsArray = reader.getPageN(pageNumber + 1).getAsArray(com.itextpdf.text.pdf.PdfName.ANNOTS);
                    lastPageNumber = removed.page;
                }
                left = removed.pdfRect.getLeft();
                bottom = removed.pdfRect.getBottom();

                if (annotsArray != null) {
                    for (int i = 0; i < annotsArray.size(); i++) {
                        com.itextpdf.text.pdf.PdfDictionary annotDictionary = annotsArray.getAsDict(i);
                        if (annotDictionary != null) {
                            com.itextpdf.text.pdf.PdfArray rectArray = annotDictionary.getAsArray(com.itextpdf.text.pdf.PdfName.RECT);
                            if (rectArray != null) {
                                // Rect entries 0 and 1 are compared with the recorded lower-left
                                // corner by exact float equality, so any rounding difference means
                                // no match.
                                float xmin = (float) (rectArray.getAsNumber(0).doubleValue());
                                float ymin = (float) (rectArray.getAsNumber(1).doubleValue());
                                if (xmin == left && ymin == bottom) {
                                    // i-- keeps the scan on the element that moved into index i,
                                    // and every match is removed, not just the first.
                                    annotsArray.remove(i--);
                                }
                            }
                        }
                    }
                }
            }

            // stamper.close() runs before reader.close(). The temp file is copied only after both
            // succeed.
            stamper.close();
            reader.close();
        } catch (Exception pdfE) {
            // Every exception from opening, stamping or closing lands here. The temp file may then
            // be partial, and it is not copied.
            pdfE.printStackTrace();
            failed = true;
        }
        // When writing fails fileUri is not written to. Any failure shows the error toast.
        if (!failed) {
            // copy the temporary file back over the opened document, truncating it first
            try (FileInputStream inStream = new FileInputStream(tempf);
                 FileOutputStream outStream = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri, "wt")) {
                // A null stream fails the save like a copy error, and the temp file stays.
                if (outStream == null)
                    throw new java.io.IOException("no output stream for " + activity.fileUri);
                byte[] buf = new byte[4096];
                int len;
                while ((len = inStream.read(buf, 0, buf.length)) != -1) {
                    outStream.write(buf, 0, len);
                }
                outStream.flush();
                outStream.close();
                inStream.close();
                // hasChanges is cleared on this thread before the UI work is posted.
                activity.hasChanges = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Either button may be null, so each is hidden only when present.
                        if (activity.btClear != null)
                            activity.btClear.setVisibility(View.GONE);
                        if (activity.btColor!=null)
                            activity.btColor.setVisibility(View.GONE);
                        String t = activity.getString(R.string.savdrawing);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View v = inflater.inflate(R.layout.toast_layout, null);
                        TextView tv = v.findViewById(R.id.txtsms);
                        tv.setText(t);
                        tv.setTextColor(Color.WHITE);
                        v.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(v);
                        toast.show();
                        // The temp file is deleted only here, on success. After a failure it stays
                        // in the cache until the next save overwrites it.
                        tempf.delete();

                        // shareAfterSave is one-shot: it is reset after sharing, and it stays set
                        // if the save fails.
                        if (activity.shareAfterSave){
                            activity.shareFile("application/pdf", activity.fileUri);
                            activity.shareAfterSave=false;
                        }

                    }
                });

            } catch (Exception ex) {
                // A copy-back failure also reverts the markers, because the items were stamped
                // only into the temp file.
                ex.printStackTrace();
                failed = true;
            }
        }
        if (failed) {
            // The undo lambdas run on this thread, before the error toast is posted.
            for (Runnable u : unmark) u.run();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String t = activity.getString(R.string.saverr);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View v = inflater.inflate(R.layout.toast_layout, null);
                    TextView tv = v.findViewById(R.id.txtsms);
                    tv.setText(t);
                    tv.setTextColor(Color.WHITE);
                    v.setPadding(5, 5, 5, 1);
                    Toast toast = new Toast(activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(v);
                    toast.show();
                }
            });
        }
    }

    public PdfSaveTask(PdfViewActivity activity) {
        this.activity = activity;
    }
}
