/*
 * Shows a searchable, sortable list of stored PDF records and, when one is tapped, checks that
 * iText can open it before asking the user for a destination folder. A folder chosen with
 * RESULT_OK starts a PdfToImageTask on a one-thread executor, and its ConvertHost callback carries
 * a reference back to this activity. parseAnnotations reads one page's Ink, Square, Highlight,
 * StrikeOut, Underline, FreeText and Stamp annotations into the seven shared lists, turning PDF
 * points into pixels of a target size. drawAnnotations then paints whatever those lists hold for
 * the same page onto a bitmap, so it has to run after parseAnnotations for that page.
 */
package com.garsano.pdfview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import app.pdf.TextMarkup;
import app.pdf.BitmapHelper;
import app.pdf.FileListAdapter;
import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.InkAnnotation;
import app.pdf.PageBounds;
import app.pdf.ImageAnnotation;
import app.pdf.PdfContentParser;
import app.pdf.PdfToImageTask;
import app.pdf.Quad;
import app.pdf.SquareAnnotation;
import app.pdf.TextAnnotation;
import app.pdf.TextExtractor;

import app.pdf.InkPoint;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfToImageActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * The list the adapter shows. Search and sort change it in place, and list click positions
     * index into it, so it must stay the same object the adapter was given.
     */
    public List<FileRecord> filteredFiles;
    public ListView listView;
    public FileListAdapter adapter;
    /**
     * Full set of records, replaced from the repository in onStart. Search rebuilds filteredFiles
     * from it, so it is never filtered itself.
     */
    public List<FileRecord> allFiles;
    public FilesDbHelper fileRepository;
    /**
     * One flag shared by both sort choices, flipped on every pick, so sorting by date right after
     * sorting by name also flips the direction.
     */
    public boolean sortReversed = false;
    /**
     * One InkAnnotation per stroke of an ink annotation, with points already in pixels. The
     * copy-on-write lists give iterators a snapshot, so clearing them while a draw loop iterates
     * does not throw ConcurrentModificationException.
     */
    public final List<InkAnnotation> drawnPaths = new CopyOnWriteArrayList<>();
    public final List<SquareAnnotation> rectAnnotations =new CopyOnWriteArrayList<>();
    public final List<TextMarkup> markupAnnotations = new CopyOnWriteArrayList<>();
    public final List<TextAnnotation> stampAnnotations = new CopyOnWriteArrayList<>();
    public final List<TextAnnotation> textAnnotations = new CopyOnWriteArrayList<>();
    public final List<ImageAnnotation> imageAnnotations = new CopyOnWriteArrayList<>();
    /**
     * Vector paths from stamps that carry neither text nor an image, in pixel coordinates.
     */
    public final List<InkAnnotation> fillPaths = new CopyOnWriteArrayList<>();
    public ProgressDialog progressDialog;
    /**
     * Set from the tapped record's path on each list click.
     */
    public Uri selectedUri;
    /**
     * pageNumber is one-based as iText expects, and every annotation stores pageNumber - 1. width
     * and height are the target bitmap size. Because all lists are cleared first, they only ever
     * hold the annotations of the page from the latest call.
     */
    public final void parseAnnotations(PdfReader doc, int pageNumber, float width, float height) throws IOException {
        drawnPaths.clear();
        rectAnnotations.clear();
        markupAnnotations.clear();
        textAnnotations.clear();
        stampAnnotations.clear();
        imageAnnotations.clear();

        fillPaths.clear();
        // The page size scales every coordinate. x is multiplied by width / p_width, and y is
        // flipped because PDF y grows upward while bitmap y grows downward. For a 612 x 792 page
        // drawn at 1224 x 1584, the point (100, 700) becomes x 200 and y 1584 - 1400 = 184.
        float p_width = doc.getPageSize(pageNumber).getWidth();
        float p_height = doc.getPageSize(pageNumber).getHeight();
        final PdfDictionary page = doc.getPageN(pageNumber);
        // A page with no /Annots array adds nothing, so all lists stay empty.
        final PdfArray annotations = page.getAsArray(PdfName.ANNOTS);
        if(annotations!=null) {
            for (int annoIndex = 0; annoIndex < annotations.size(); ++annoIndex) {
                final PdfDictionary annotation = annotations.getAsDict(annoIndex);
                PdfName type = annotation.getAsName(PdfName.SUBTYPE);
                // Any other subtype, for example links or form widgets, is passed over.
                if(PdfName.INK.equals(type) || PdfName.SQUARE.equals(type) ||
                        PdfName.HIGHLIGHT.equals(type) || PdfName.STRIKEOUT.equals(type) || PdfName.UNDERLINE.equals(type) ||
                        PdfName.FREETEXT.equals(type) || PdfName.STAMP.equals(type)) {
                    if (PdfName.INK.equals(type)) {
                        PdfArray vertices = annotation.getAsArray(PdfName.INKLIST);
                        // Stroke width falls back to 5 when there is no /BS dictionary or it has
                        // no /W entry.
                        float stroke = 5f;
                        PdfDictionary BS = annotation.getAsDict(PdfName.BS);
                        if(BS!=null) {
                            PdfNumber strokeNumber = BS.getAsNumber(PdfName.W);
                            if (strokeNumber != null) {
                                stroke = (float) strokeNumber.doubleValue();
                            }
                        }
                        PdfArray colors = annotation.getAsArray(PdfName.C);
                        // Reads the first three /C components as float RGB in the range 0 to 1 and
                        // packs them into one int through BaseColor.getRGB.
                        com.itextpdf.text.BaseColor color = new com.itextpdf.text.BaseColor((float) colors.getAsNumber(0).doubleValue(), (float) colors.getAsNumber(1).doubleValue(),
                                (float) colors.getAsNumber(2).doubleValue());
                        // Each sub-array of /InkList becomes its own InkAnnotation. All of them
                        // share the stroke, the color and the pixel bounds of the annotation's
                        // /Rect.
                        for (int index = 0; index < vertices.size(); index++) {
                            InkAnnotation inkAnnotation = new InkAnnotation();
                            inkAnnotation.strokeWidth = stroke;
                            inkAnnotation.color = color.getRGB();
                            PdfArray path = vertices.getAsArray(index);
                            // A point is created at each even index and added to the path only
                            // after its y is set. With an odd count of numbers, the last x is
                            // therefore never added.
                            InkPoint point = new InkPoint();
                            for (int j = 0; j < path.size(); j++) {
                                // even entries are x, odd entries are y
                                if (j % 2 == 0) {
                                    point = new InkPoint();
                                    point.center.x = (float) path.getAsNumber(j).doubleValue() / p_width * width;

                                } else {
                                    point.center.y = height - ((float) path.getAsNumber(j).doubleValue() / p_height) * height;
                                    inkAnnotation.paths.add(point);

                                }
                            }
                            inkAnnotation.pageIndex = pageNumber - 1;
                            // Arguments are passed as height then width, which matches the
                            // parameter order of buildBounds.
                            PageBounds bounds = buildBounds(annotation.getAsArray(PdfName.RECT),
                                    p_width, p_height, height, width);
                            inkAnnotation.pdfRect = bounds.pdfRect;
                            inkAnnotation.bounds = bounds.bounds;
                            drawnPaths.add(inkAnnotation);
                        }


                    } else if (PdfName.SQUARE.equals(type)) {
                        // Square annotations keep only their /Rect, stroke width and color. An
                        // unfilled rectangle is drawn from these later.
                        PdfArray rect = annotation.getAsArray(PdfName.RECT);
                        PageBounds bounds = buildBounds(rect, p_width, p_height, height, width);
                        SquareAnnotation rectInfo = new SquareAnnotation();
                        rectInfo.bounds = bounds.bounds;
                        rectInfo.pdfRect = bounds.pdfRect;
                        float stroke = 5f;
                        PdfDictionary BS = annotation.getAsDict(PdfName.BS);
                        if(BS!=null) {
                            PdfNumber strokeNumber = BS.getAsNumber(PdfName.W);
                            if (strokeNumber != null) {
                                stroke = (float) strokeNumber.doubleValue();
                            }
                        }
                        PdfArray color = annotation.getAsArray(PdfName.C);
                        com.itextpdf.text.BaseColor rectColor = new com.itextpdf.text.BaseColor((float) color.getAsNumber(0).doubleValue(),
                                (float) color.getAsNumber(1).doubleValue(), (float) color.getAsNumber(2).doubleValue());
                        rectInfo.pageIndex = pageNumber - 1;
                        rectInfo.color = rectColor.getRGB();
                        rectInfo.strokeWidth = stroke;
                        rectAnnotations.add(rectInfo);
                    } else if (PdfName.HIGHLIGHT.equals(type) || PdfName.STRIKEOUT.equals(type)
                            || PdfName.UNDERLINE.equals(type)) {
                        PdfArray rect = annotation.getAsArray(PdfName.RECT);
                        PageBounds bounds = buildBounds(rect, p_width, p_height, height, width);
                        TextMarkup markup = new TextMarkup();
                        markup.bounds = bounds.bounds;
                        markup.pdfRect = bounds.pdfRect;

                        // /QuadPoints lists four corner points per marked area, eight numbers per
                        // area.
                        PdfArray vertices = annotation.getAsArray(PdfName.QUADPOINTS);
                        double[] quadPoints = vertices.asDoubleArray();
                        // quad points come in groups of eight values
                        ArrayList<double[]> chunks = new ArrayList<>();
                        if (quadPoints.length != 0) {
                            int index = 0;
                            // Splits the flat array into pieces of at most eight. For 16 values
                            // the passes take items 8 with useLength 0, then items 8 with
                            // useLength 8, giving two chunks. index then reaches 16 and the loop
                            // ends.
                            int maxLength = 8;
                            int useLength = 0;
                            while (index < quadPoints.length) {
                                int items = Math.min(maxLength, quadPoints.length - useLength);
                                double[] chunk = Arrays.copyOfRange(quadPoints, useLength, useLength + items);
                                chunks.add(chunk);
                                index += chunk.length;
                                useLength += items;

                            }
                        }
                        for(double[] chunk: chunks){
                            // Builds a box from the first corner's x and y, the second corner's x
                            // and the third corner's y. buildBounds reads these four as llx, lly,
                            // urx and ury. Corners (10,700) (200,700) (10,690) give Rectangle(10,
                            // 700, 200, 690).
                            PdfArray points = new PdfArray();
                            points.add(0, new PdfNumber(chunk[0]));
                            points.add(1, new PdfNumber(chunk[1]));
                            points.add(2, new PdfNumber(chunk[2]));
                            points.add(3, new PdfNumber(chunk[5]));
                            PageBounds bound = buildBounds(points, p_width, p_height, height, width);
                            Quad quad = new Quad();
                            quad.bounds = bound.bounds;
                            quad.pdfRect = bound.pdfRect;
                            markup.quads.add(quad);
                        }
                        PdfArray color = annotation.getAsArray(PdfName.C);
                        com.itextpdf.text.BaseColor rectColor = new com.itextpdf.text.BaseColor((float) color.getAsNumber(0).doubleValue(),
                                (float) color.getAsNumber(1).doubleValue(), (float) color.getAsNumber(2).doubleValue());
                        // The zero-based page index; drawAnnotations compares
                        // it with pageNumber - 1 to pick this page's markups.
                        markup.page = pageNumber - 1;
                        // Highlight, StrikeOut and Underline share this color handling; only
                        // markupType below tells them apart.
                        markup.color = rectColor.getRGB();
                        // markupType 0 draws a translucent
                        // filled rectangle per quad, 1 draws a line across each quad, and 2 draws
                        // a line just below each quad.
                        if(PdfName.HIGHLIGHT.equals(type)){
                            markup.markupType = 0;
                        }else if(PdfName.STRIKEOUT.equals(type)){
                            markup.markupType = 1;
                        }else if(PdfName.UNDERLINE.equals(type)){
                            markup.markupType = 2;
                        }
                        markupAnnotations.add(markup);
                    }else if(PdfName.FREETEXT.equals(type)){
                        PdfArray rect = annotation.getAsArray(PdfName.RECT);
                        PageBounds bounds = buildBounds(rect, p_width, p_height, height, width);
                        // The empty text is a placeholder. It is replaced by the text read from
                        // the appearance stream.
                        TextAnnotation textAnnotation = new TextAnnotation("");
                        textAnnotation.bounds = bounds.bounds;
                        textAnnotation.pdfRect = bounds.pdfRect;
                        textAnnotation.pageIndex = pageNumber-1;
                        // Without an appearance there is no drawn text to read, so it adds nothing.
                        if(annotation.getAsDict(PdfName.AP)==null)
                            continue;
                        // Uses the normal appearance stream /N. Its own /Resources are needed both
                        // for the font names and for running the content processor.
                        PdfDictionary AP = annotation.getAsDict(PdfName.AP).getAsStream(PdfName.N);
                        PdfDictionary resources = AP.getAsDict(PdfName.RESOURCES);
                        PdfDictionary fontDict = resources.getAsDict(PdfName.FONT);
                        if (fontDict != null) {
                            // Each font in the resources overwrites fontName, so with several
                            // fonts the last one in key order is kept.
                            for (PdfName key : fontDict.getKeys()) {
                                PdfDictionary font = fontDict.getAsDict(key);
                                if (font != null) {
                                    // PdfName.toString includes the leading slash, so "/Helvetica"
                                    // splits into "" and "Helvetica" and keeps the second token.
                                    String fontName = font.getAsName(PdfName.BASEFONT).toString();
                                    if (fontName.contains("/")) {
                                        String[] fontTokens = fontName.split("\\/");
                                        if (fontTokens.length > 1) {
                                            fontName = fontTokens[1];
                                        }
                                    }
                                    textAnnotation.fontName = fontName;
                                }
                            }
                        }
                        TextExtractor textPageExtractor = new TextExtractor();
                        // Runs the appearance content through TextExtractor, which collects the
                        // shown text and a color that become this annotation's text and color.
                        new PdfContentStreamProcessor(textPageExtractor).processContent(com.itextpdf.text.pdf.parser.ContentByteUtils.getContentBytesFromContentObject(AP), resources);
                        textAnnotation.text = textPageExtractor.text;
                        textAnnotation.color = textPageExtractor.color.getRGB();
                        textAnnotations.add(textAnnotation);
                    }else if(PdfName.STAMP.equals(type)){
                        PdfArray rect = annotation.getAsArray(PdfName.RECT);
                        PageBounds bounds = buildBounds(rect, p_width, p_height, height, width);
                        // A stamp without an appearance dictionary has nothing to read, so it is
                        // passed over.
                        PdfDictionary pdfDict = annotation.getAsDict(PdfName.AP);
                        if(pdfDict==null)
                            continue;
                        PdfDictionary AP = pdfDict.getAsStream(PdfName.N);
                        PdfDictionary resources = AP.getAsDict(PdfName.RESOURCES);
                        TextExtractor textExtractor = new TextExtractor();
                        // The same extractor also collects page images. pageImages.first is the
                        // picture and pageImages.second is a mask, and these decide which of the
                        // three outcomes below applies.
                        new PdfContentStreamProcessor(textExtractor).processContent(com.itextpdf.text.pdf.parser.ContentByteUtils.getContentBytesFromContentObject(AP), resources);
                        // There are three outcomes. With no image and no text, the vector paths go
                        // to fillPaths. With text and no image, a stamp is added. With an image, a
                        // ImageAnnotation is added.
                        if(textExtractor.pageImages==null || textExtractor.pageImages.first==null){
                            if(textExtractor.text.equals("")){
                                // stamp without image or text: draw its vector paths
                                PdfContentParser parser = new PdfContentParser(this, pageNumber-1,
                                        bounds, p_width, p_height, width, height);
                                // PdfContentParser is given the stamp's pixel bounds and both page
                                // and bitmap sizes, so the paths it builds are already in bitmap
                                // coordinates.
                                parser.parsePage(((PRStream)AP).getAsDict(PdfName.RESOURCES));
                                fillPaths.addAll(parser.paths);
                            }else{
                                TextAnnotation stamp = new TextAnnotation(textExtractor.text);
                                stamp.bounds = bounds.bounds;
                                stamp.pdfRect = bounds.pdfRect;
                                stamp.pageIndex = pageNumber-1;
                                stamp.color = textExtractor.color.getRGB();
                                // Matching is by lower-cased substring, and the checks run in
                                // order. "Not Approved" turns red because "not" is tested before
                                // "approved", and "Signed" also matches "sign".
                                String s = textExtractor.text.toLowerCase();
                                if(s.contains("sign") || s.contains("not") || s.contains("expired")
                                        || s.contains("void")){
                                    stamp.fillColor = Color.RED;
                                }else if(s.contains("witness")){
                                    stamp.fillColor = Color.YELLOW;
                                }else if(s.contains("approved") || s.contains("final") || s.contains("complete")){
                                    stamp.fillColor = Color.GREEN;
                                }
                                stampAnnotations.add(stamp);
                            }
                        }else {
                            ImageAnnotation imageAnnot = new ImageAnnotation();
                            imageAnnot.bounds = bounds.bounds;
                            imageAnnot.pdfRect = bounds.pdfRect;
                            Bitmap image = null;
                            // With a mask present, BitmapHelper.applyMask combines picture and
                            // mask. A non-null result marks the annotation locked, and
                            // drawAnnotations draws locked images with DST_OUT.
                            if(textExtractor.pageImages.second!=null){
                                image = BitmapHelper
                                        .applyMask(textExtractor.pageImages.first, textExtractor.pageImages.second);
                            }
                            if(image!=null){
                                imageAnnot.selection.first = image;
                                imageAnnot.locked = true;
                            }else{
                                // Without a mask, or when masking gave null, the picture itself is
                                // kept unlocked.
                                imageAnnot.selection.first = textExtractor.pageImages.first;
                            }
                            imageAnnot.pageIndex = pageNumber-1;
                            imageAnnotations.add(imageAnnot);
                        }
                    }
                }
            }
        }
    }
    /**
     * rec is read in the order llx, lly, urx, ury. Each value is scaled to the bitmap, and y is
     * flipped. For a 612 x 792 page at 306 x 396, [100, 200, 300, 400] gives RectF(50, 296, 150,
     * 196), so the RectF top holds the lower edge on screen.
     */
    public final PageBounds buildBounds(PdfArray rec, float p_width, float p_height, float height, float width){
        float llx =(float) rec.getAsNumber(0).doubleValue();
        float lly =(float) rec.getAsNumber(1).doubleValue();
        float urx =(float) rec.getAsNumber(2).doubleValue();
        float ury =(float) rec.getAsNumber(3).doubleValue();
        PageBounds bounds = new PageBounds();
        bounds.bounds = new RectF(width*llx/p_width, height-(height*lly/p_height),
                width*urx/p_width, height-(height*ury/p_height));
        // pdfRect keeps the four unscaled values, so drawAnnotations can rescale them to whatever
        // bitmap size it is given.
        bounds.pdfRect = new Rectangle(llx, lly, urx, ury);
        return bounds;
    }
    /**
     * Rectangles, markups, text, stamps and images are recomputed here from pdfRect with this
     * bitmap's size. Ink and fill paths reuse the pixel points stored by parseAnnotations, so they
     * line up only when bLayer has the size that was passed there.
     */
    public final void drawAnnotations(Bitmap bLayer, PdfReader doc, int pageNumber){
        Canvas canvas = new Canvas(bLayer);
        float width = bLayer.getWidth();
        float height = bLayer.getHeight();
        // One Paint is shared by every loop below. Each loop sets the style, color and width it
        // needs, and anything it does not set carries over from the loop before.
        Paint mpaint  = new Paint();
        mpaint.setStyle(Paint.Style.STROKE);
        mpaint.setAntiAlias(true);
        mpaint.setDither(true);
        mpaint.setStrokeJoin(Paint.Join.ROUND);
        mpaint.setStrokeCap(Paint.Cap.ROUND);
        float p_width = doc.getPageSize(pageNumber).getWidth();
        float p_height = doc.getPageSize(pageNumber).getHeight();
        canvas.save();
        // Only entries whose stored zero-based index equals pageNumber - 1 are drawn. The same
        // test guards every loop below.
        for(SquareAnnotation annotation: rectAnnotations){
            if(pageNumber-1==annotation.pageIndex) {
                mpaint.setColor(annotation.color);
                mpaint.setStrokeWidth(annotation.strokeWidth);
                // Left and right scale by width / p_width. Top and bottom are flipped with height
                // - value * height / p_height, as in buildBounds.
                RectF rect = new RectF(annotation.pdfRect.getLeft() * width / p_width,
                        height - (annotation.pdfRect.getTop()) * height / p_height,
                        annotation.pdfRect.getRight() * width / p_width,
                        height - (annotation.pdfRect.getBottom()) * height / p_height);
                canvas.drawRect(rect, mpaint);
            }

        }
        canvas.restore();
        Path path = new Path();
        for (final InkAnnotation annotation : drawnPaths) {
            if(pageNumber-1==annotation.pageIndex) {
                mpaint.setColor(annotation.color);
                mpaint.setStrokeWidth(annotation.strokeWidth);
                List<InkPoint> points = annotation.paths;
                // The path is reused for every stroke. reset after each draw keeps strokes from
                // joining into one path.
                path.moveTo(points.get(0).center.x, points.get(0).center.y);
                for (int index = 1; index < points.size(); index++) {
                    path.lineTo(points.get(index).center.x, points.get(index).center.y);
                }
                canvas.drawPath(path, mpaint);
                path.reset();

            }
        }
        Path nPath = new Path();
        for(InkAnnotation annotation: fillPaths){
            if(pageNumber-1==annotation.pageIndex) {
                canvas.save();
                // Paths from stamps are filled rather than stroked, and this FILL style stays on
                // the shared paint afterward.
                mpaint.setStyle(Paint.Style.FILL);
                mpaint.setColor(annotation.color);
                mpaint.setStrokeWidth(annotation.strokeWidth*2);
                List<InkPoint> points = annotation.paths;
                nPath.moveTo(points.get(0).center.x, points.get(0).center.y);
                for (int index = 1; index < points.size(); index++) {
                    nPath.lineTo(points.get(index).center.x, points.get(index).center.y);
                }
                // The new Matrix is the identity, so mapRect leaves rect unchanged. postScale then
                // halves the path about the centre of its bounds: with bounds from x 100 to 300, x
                // 100 moves to 150 and x 300 to 250.
                Matrix matrix = new Matrix();
                RectF rect  = new RectF(annotation.bounds.left, annotation.bounds.top, annotation.bounds.right,
                        annotation.bounds.bottom);
                matrix.mapRect(rect);
                matrix.postScale(0.5F, 0.5F, rect.centerX(), rect.centerY());
                nPath.transform(matrix);
                canvas.drawPath(nPath, mpaint);
                nPath.reset();
                canvas.restore();
            }
        }
        canvas.save();



        for(TextMarkup markup: markupAnnotations){
            if(pageNumber-1==markup.page) {
                // markupType values come from parseAnnotations: 0 for Highlight, 1 for StrikeOut,
                // 2 for Underline.
                if (markup.markupType == 0) {
                    mpaint.setStyle(Paint.Style.FILL);
                    mpaint.setColor(markup.color);
                    // setAlpha comes after setColor because setColor replaces the alpha too. 100
                    // of 255 lets the text show through the filled quad.
                    mpaint.setAlpha(100);
                    for (Quad annotation : markup.quads) {
                        RectF rect = new RectF(annotation.pdfRect.getLeft() * width / p_width,
                                height - ((annotation.pdfRect.getTop()) * height / p_height),
                                annotation.pdfRect.getRight() * width / p_width, height - ((annotation.pdfRect.getBottom()) * height / p_height));
                        canvas.drawRect(rect, mpaint);
                    }
                } else if (markup.markupType == 1) {
                    mpaint.setStyle(Paint.Style.STROKE);
                    mpaint.setStrokeWidth(2);
                    mpaint.setColor(markup.color);
                    for (Quad annotation : markup.quads) {
                        // getTop minus half of getHeight is the midpoint of top and bottom. A quad
                        // with top 700 and bottom 690 gets its line at PDF y 695, then flipped to
                        // pixels.
                        float y = height -
                                (((annotation.pdfRect.getTop() - annotation.pdfRect.getHeight()/2) * height / p_height));

                        canvas.drawLine(annotation.pdfRect.getLeft() * width / p_width,
                                y,
                                annotation.pdfRect.getRight() * width / p_width, y, mpaint);
                    }
                } else if (markup.markupType == 2) {
                    mpaint.setStyle(Paint.Style.STROKE);
                    mpaint.setStrokeWidth(2);
                    mpaint.setColor(markup.color);
                    for (Quad annotation : markup.quads) {
                        // The underline sits on the quad's scaled bottom value, moved 2 pixels
                        // further down the bitmap.
                        float y = height + 2 -
                                (((annotation.pdfRect.getBottom()) * height / p_height));

                        canvas.drawLine(annotation.pdfRect.getLeft() * width / p_width,
                                y, annotation.pdfRect.getRight() * width / p_width, y, mpaint);
                    }
                }
            }
        }

        canvas.save();
        for(TextAnnotation annotation: textAnnotations){
            if(pageNumber-1==annotation.pageIndex) {
                // Text is drawn at a fixed 14 pixel size. Each line from splitting on newlines
                // gets its y from pdfRect top plus 20 PDF units per line index, converted like the
                // other y values.
                mpaint.setTextSize(14);
                mpaint.setStyle(Paint.Style.FILL);
                mpaint.setColor(annotation.color);
                float yOffset = annotation.pdfRect.getTop();
                String[] texts = annotation.text.split("\n");
                for (int b = 0; b < texts.length; b++) {
                    canvas.drawText(texts[b], annotation.pdfRect.getLeft() * width / p_width, height - ((yOffset + (b * 20))) * height / p_height, mpaint);
                }
            }
        }
        canvas.save();
        for(TextAnnotation annotation: stampAnnotations){
            if(pageNumber-1==annotation.pageIndex) {
                mpaint.setTextSize(14);
                mpaint.setStyle(Paint.Style.FILL);
                // A separate paint with a linear gradient fills the stamp box. The gradient runs
                // from white at the box's left-top corner to fillColor at its right-bottom, and
                // CLAMP holds the end colors beyond the corners.
                Paint gPaint = new Paint();
                Shader gradient = new LinearGradient(annotation.pdfRect.getLeft() * width / p_width,
                        height - ((annotation.pdfRect.getTop()) * height / p_height),
                        annotation.pdfRect.getRight() * width / p_width,
                        height - ((annotation.pdfRect.getBottom()) * height / p_height),
                        Color.WHITE, annotation.fillColor, Shader.TileMode.CLAMP);
                gPaint.setShader(gradient);
                canvas.drawRoundRect(new RectF(annotation.pdfRect.getLeft() * width / p_width,
                        height - ((annotation.pdfRect.getTop()) * height / p_height),
                        annotation.pdfRect.getRight() * width / p_width,
                        height - ((annotation.pdfRect.getBottom()) * height / p_height)), 10, 10, gPaint);
                mpaint.setColor(annotation.color);
                // The stamp text is bold italic at 20 pixels and starts 20 PDF units in from the
                // left edge. Its baseline sits at bottom plus half the absolute height: bottom 600
                // and height 40 give PDF y 620.
                Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                mpaint.setTypeface(typeface);
                mpaint.setTextSize(20);
                float yOffset = annotation.pdfRect.getBottom() + Math.abs(annotation.pdfRect.getHeight()) / 2;
                canvas.drawText(annotation.text, (annotation.pdfRect.getLeft() + 20) * width / p_width,
                        height - ((yOffset)) * height / p_height, mpaint);
            }
        }

        canvas.save();
        for(ImageAnnotation imageAnnot : imageAnnotations){
            if(pageNumber-1==imageAnnot.pageIndex && imageAnnot.selection.first!=null) {
                // The image is scaled to the pdfRect size in pixels, with casts that truncate.
                // Bitmap.createScaledBitmap throws for a width or height of zero or less.
                int iw = (int) (imageAnnot.pdfRect.getWidth() * width / p_width);
                int ih = (int) (imageAnnot.pdfRect.getHeight() * height / p_height);
                 Paint erasePaint = null;
                // For locked images, DST_OUT paints nothing of the image itself. It clears the
                // layer's existing pixels wherever the image is opaque.
                if(imageAnnot.locked) {
                     erasePaint = new Paint();
                    erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                }
                Bitmap scaled = Bitmap.createScaledBitmap(imageAnnot.selection.first, iw, ih, false);
                // The image is placed with its top-left corner at the scaled left edge and the
                // flipped top value.
                canvas.drawBitmap(scaled, imageAnnot.pdfRect.getLeft() * width / p_width,
                        height -(imageAnnot.pdfRect.getTop()* height / p_height), erasePaint);

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, search box and sort button. List data and the click handler are
        // attached later in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_image);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            try {
                // requireNonNull makes a missing action bar throw here; that exception is caught
                // and printed, and setup goes on.
                Objects.requireNonNull(this.getSupportActionBar()).setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        ImageButton imageButton = findViewById(R.id.sort);
        SearchView searchView= findViewById(R.id.search);
        // Created once here and only shown, from the folder-picker callback, once a conversion
        // starts.
        progressDialog = new ProgressDialog(this);
        allFiles  = new ArrayList<>();
        filteredFiles= new ArrayList<>();
        fileRepository = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilds the visible list as a case-insensitive substring match against
                // allFiles. An empty query matches every record, and the result follows allFiles
                // order, not the last sort.
                filteredFiles.clear();
                for (FileRecord rFile: allFiles){
                    if(rFile.name.toLowerCase().contains(s.toLowerCase())){
                        filteredFiles.add(rFile);
                    }
                }
                adapter.notifyDataSetChanged();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });


        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(PdfToImageActivity.this, view);
                popupMenu.inflate(R.menu.popmenu_sort);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch ((item.getItemId())) {
                            case R.id.orbynameasc: {
                                // FileNameComparator gets a key of "name" or "date" plus the
                                // current direction. Only filteredFiles is sorted, so clearing the
                                // search brings back allFiles order.
                                sortReversed = !sortReversed;
                                Collections.sort(filteredFiles, new FileNameComparator("name", sortReversed));
                                adapter.notifyDataSetChanged();
                                return false;


                            }
                            case R.id.orbydateasc: {
                                sortReversed = !sortReversed;
                                Collections.sort(filteredFiles, new FileNameComparator("date", sortReversed));
                                adapter.notifyDataSetChanged();
                                return false;
                            }
                            default:
                                // Other menu items are not handled and return false.
                                return false;

                        }
                    }
                });
                popupMenu.show();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        // Counts every start of this activity in a static field of MainActivity.
        MainActivity.launchCount++;

        adapter = new FileListAdapter(this, R.layout.toimage_list_layout, R.id.txt_title, filteredFiles);
        listView.setAdapter(adapter);
        try {
            // On ParseException the stack trace is printed and the list keeps whatever it held
            // before.
            allFiles = fileRepository.getAllFiles();
            filteredFiles.clear();
            filteredFiles.addAll(allFiles);
            adapter.notifyDataSetChanged();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filteredFiles, which must match what the adapter shows.
                selectedUri = Uri.parse(filteredFiles.get(position).path);
                // becomes -1 only once the document could be opened
                int errorFlag = 400;
                FileInputStream fis; RandomAccessFileOrArray reader; PdfReader document;
                // Wraps the stored URI for reading through the content resolver.
                DocumentFile fileObject = DocumentFile.fromSingleUri(PdfToImageActivity.this, selectedUri);
                try {

                    // The cast needs the resolver to return a FileInputStream so a FileChannel can
                    // be taken. A ClassCastException, like any exception from this outer block, is
                    // caught below and leaves errorFlag at 400.
                    fis = (FileInputStream) PdfToImageActivity.this.getContentResolver()
                            .openInputStream(fileObject.getUri());
                    try {
                        FileChannel channel = fis.getChannel();
                        RandomAccessSource source;
                        // 67108864 bytes is 64 MiB. Larger files use the factory's best source and
                        // smaller ones one FileChannelRandomAccessSource.
                        source = (channel.size()>67108864L) ? new RandomAccessSourceFactory().createBestSource(channel) : new FileChannelRandomAccessSource(channel);
                        // Wraps the source so iText reads through a buffer rather than one channel
                        // call per read.
                        source = new com.itextpdf.text.io.GetBufferedRandomAccessSource(source);
                        reader = new RandomAccessFileOrArray(source);
                        // null is passed as the password, so an encrypted file raises
                        // BadPasswordException and is reported through errorFlag 300.
                        document = new PdfReader(reader, null);

                        // Keeps only page 1 and closes the reader again. The open only checks that
                        // the file parses; the reader is not kept.
                        document.selectPages("1");
                        document.close();
                        // Reached only when none of the calls above threw. An exception of type
                        // BadPasswordException sets 300 instead, and any other failure leaves 400.
                        errorFlag = -1;

                    }catch (com.itextpdf.text.exceptions.BadPasswordException e){
                        errorFlag = 300;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed on every path once it has been opened, including
                        // after BadPasswordException.
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();}
                // On success, asks the system document-tree picker for a destination folder. The
                // grant flags request persistable read and write access to it.
                if(errorFlag==-1){
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    try {
                        // The launcher must already be registered, which its field initializer
                        // ensures. null means no launch options.
                        openTreeLauncher.launch(intent, null);
                    } catch (ActivityNotFoundException e){
                        // Shown when no activity can handle the document-tree intent.
                        Toast.makeText(PdfToImageActivity.this, "Please install a File Manager.",
                                Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Codes 300 and 400 both end here and show the same message in a custom toast
                    // layout.
                    String errorTxt = PdfToImageActivity.this.getString(R.string.processerr);
                    LayoutInflater inflater = PdfToImageActivity.this.getLayoutInflater();
                    @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toast_layout, null);
                    TextView text = layout.findViewById(R.id.txtsms);
                    text.setText(errorTxt);
                    text.setTextColor(Color.WHITE);
                    layout.setPadding(5,5, 5, 1);
                    Toast toast = new Toast(PdfToImageActivity.this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
            }
        });
    }



    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    public ActivityResultLauncher<Intent> openTreeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ConvertHost() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled picker, or one that returns no intent, leaves things as they were.
            if(result.getResultCode()== Activity.RESULT_OK){
                Intent intent = result.getData();
                if(intent!=null){
                    // This is the URI of the chosen folder tree. The file to convert stays in
                    // selectedUri.
                    Uri uri = intent.getData();
                    progressDialog.show();
                    // The one-thread executor runs the single task. shutdown lets that task finish
                    // but accepts no more work.
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    // this refers to the ConvertHost callback, not the activity. The task reaches
                    // the activity through ConvertHost's activity field.
                    executor.execute(new PdfToImageTask(this, uri));
                    executor.shutdown();
                }
            }
        }

    });

    /**
     * Result callback of the folder picker; the conversion worker reaches the screen through it.
     */
    public abstract class ConvertHost implements ActivityResultCallback<ActivityResult> {
        /**
         * Holds the outer activity so code given only the callback can reach its fields and
         * methods.
         */
        public final PdfToImageActivity activity = PdfToImageActivity.this;
    }
}
