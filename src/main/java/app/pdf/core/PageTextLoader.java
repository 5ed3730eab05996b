/*
 * Extracts positioned text from PDF pages using iText's content parser. TextCollector is the
 * RenderListener handed to that parser: while enabled, renderText records each text fragment as a
 * PageSpec, and it ignores text blocks and images. The page size and page number must be set on
 * the collector before each page is parsed, because every spec copies them. Nothing here empties
 * fragments, so specs from several pages build up in one list.
 */
package app.pdf.core;

import android.content.Context;
import android.net.Uri;

import app.pdf.PageSpec;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the text of a page for the context that asks: its TextCollector turns each text fragment
 * of a content stream into a PageSpec.
 */
public class PageTextLoader {
    public final Context context;

    public PageTextLoader(Uri uri, Context context, HashMap<Integer, Boolean> pages) {
        this.context = context;
    }

    /**
     * Collects the fragments in the order they are drawn. Each spec has the fragment's box in PDF
     * units (bottom from the descent line, top from the ascent line, so fragments of one line
     * share their top), the page size, the one-based page number and its position in the order.
     */
    public class TextCollector implements RenderListener {
        public boolean enabled;
        public float pageWidth;
        public float pageHeight;
        public int pageNumber;
        public final List<PageSpec> fragments = new ArrayList<>();

        @Override
        public void beginTextBlock() {
        }

        @Override
        public void endTextBlock() {
        }

        @Override
        public void renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo renderInfo) {
        }

        @Override
        public void renderText(TextRenderInfo info) {
            // With enabled false, fragments are dropped rather than queued, so it has to be set
            // before parsing starts.
            if (!enabled) {
                return;
            }
            LineSegment ascent = info.getAscentLine();
            LineSegment descent = info.getDescentLine();
            PageSpec spec = new PageSpec();
            // Rectangle takes lower-left x, y and then upper-right x, y; I1 and I2 pick x and y,
            // so the descent start gives the lower-left corner and the ascent end the upper-right,
            // in PDF user space.
            spec.bounds = new Rectangle(descent.getStartPoint().get(Vector.I1), descent.getStartPoint().get(Vector.I2),
                    ascent.getEndPoint().get(Vector.I1), ascent.getEndPoint().get(Vector.I2));
            spec.text = info.getText();
            spec.width = pageWidth;
            spec.height = pageHeight;
            spec.page = pageNumber;
            // index is the list size before the add, so indexes run 0, 1, 2 across everything this
            // collector has gathered, not per page.
            spec.index = fragments.size();
            fragments.add(spec);
        }
    }
}
