/*
 * Turns filled vector shapes found in a page's form XObjects into InkAnnotation objects placed in
 * view coordinates. The first parser constructed fills the static OPERATORS table, and each
 * instance stores the page number, bounds and page sizes it uses for scaling. parsePage tokenizes
 * each XObject stream with iText, looks up a handler for every operator it meets, falling back to
 * DefaultOperator, and the handlers pass the operator back to processOperator. processOperator
 * keeps currentPath as the shape being built from move, curve and colour operators and moves it
 * into paths at each fill, so results gather in paths across calls.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Parses the content information from a PDF.
 */
public class PdfContentParser {

  /**
   * Map of operators to their handlers.
   */
  public static Map<String, Operator> OPERATORS;

  /**
   * Written into the annotation by each m operator.
   */
  public int pageNumber = 0;

  /**
   * Finished shapes, appended at each f; the shown code only adds to it, so one parser keeps every
   * shape from each parsePage call.
   */
  public List<InkAnnotation> paths = new ArrayList<>();
  /**
   * Shape being built; null until the first m or rg, and non-null from then on, because f replaces
   * it with a fresh annotation.
   */
  public InkAnnotation currentPath;

  /**
   * Geometry used by processOperator: coordinates are scaled by the view-to-PDF size ratios, and y
   * is also shifted by pageBox.bounds.
   */
  public final PageBounds pageBox;
  public float pdfPageWidth, pdfPageHeight, viewPageWidth, viewPageHeight;

  /**
   * Creates a new parser.
   *
   * @param context The parent context
   */
  public PdfContentParser(Context context, int pageNumber, PageBounds pageBox, float pdfPageWidth, float pdfPageHeight, float viewPageWidth, float viewPageHeight) {
    // The table is static and is filled only by the first parser constructed; later constructors
    // reuse it and only store their own geometry.
    if (OPERATORS == null) {
      OPERATORS = new HashMap<>();

      // parsePage uses this entry for any operator missing from the table.
      OPERATORS.put("DefaultOperator", new DefaultOperator());

      // Path construction.
      PathOperator pathOperator = new PathOperator();
      // Every handler forwards to processOperator except XObjectOperator, which can drop the call,
      // so this grouping only decides which handler class is used.
      OPERATORS.put("m", pathOperator);
      OPERATORS.put("l", pathOperator);
      OPERATORS.put("c", pathOperator);
      OPERATORS.put("v", pathOperator);
      OPERATORS.put("y", pathOperator);
      OPERATORS.put("h", pathOperator);
      OPERATORS.put("re", pathOperator);

      // Path painting.
      OPERATORS.put("S", pathOperator);
      OPERATORS.put("s", pathOperator);
      OPERATORS.put("f", pathOperator);
      OPERATORS.put("F", pathOperator);
      OPERATORS.put("f*", pathOperator);
      OPERATORS.put("B", pathOperator);
      OPERATORS.put("B*", pathOperator);
      OPERATORS.put("b", pathOperator);
      OPERATORS.put("b*", pathOperator);
      OPERATORS.put("n", pathOperator);

      // Clipping path operators.
      OPERATORS.put("W", pathOperator);
      OPERATORS.put("W*", pathOperator);

      // Graphics state.
      GraphicsStateOperator graphicsStateOperator = new GraphicsStateOperator();
      OPERATORS.put("q", graphicsStateOperator);
      OPERATORS.put("Q", graphicsStateOperator);
      OPERATORS.put("w", graphicsStateOperator);
      OPERATORS.put("J", graphicsStateOperator);
      OPERATORS.put("j", graphicsStateOperator);
      OPERATORS.put("M", graphicsStateOperator);
      OPERATORS.put("d", graphicsStateOperator);
      OPERATORS.put("ri", graphicsStateOperator);
      OPERATORS.put("i", graphicsStateOperator);
      OPERATORS.put("gs", graphicsStateOperator);
      OPERATORS.put("cm", graphicsStateOperator);

      // Color.
      OPERATORS.put("g", graphicsStateOperator);
      OPERATORS.put("G", graphicsStateOperator);
      OPERATORS.put("rg", graphicsStateOperator);
      OPERATORS.put("RG", graphicsStateOperator);
      OPERATORS.put("k", graphicsStateOperator);
      OPERATORS.put("K", graphicsStateOperator);
      OPERATORS.put("cs", graphicsStateOperator);
      OPERATORS.put("CS", graphicsStateOperator);
      OPERATORS.put("sc", graphicsStateOperator);
      OPERATORS.put("SC", graphicsStateOperator);
      OPERATORS.put("scn", graphicsStateOperator);
      OPERATORS.put("SCN", graphicsStateOperator);
      OPERATORS.put("sh", graphicsStateOperator);

      // XObjects.
      OPERATORS.put("Do", new XObjectOperator());

      InlineImageOperator inlineOperator = new InlineImageOperator();
      OPERATORS.put("BI", inlineOperator);
      OPERATORS.put("EI", inlineOperator);
    }
    this.pageNumber = pageNumber;
    this.pageBox = pageBox;
    this.pdfPageWidth = pdfPageWidth;
    this.pdfPageHeight = pdfPageHeight;
    this.viewPageWidth = viewPageWidth;
    this.viewPageHeight = viewPageHeight;
  }

  /**
   * Parses the page, invoking registered handlers for the operators found on the page.
   *
   * @param pageDictionary The page dictionary to parse.
   */
  public void parsePage(com.itextpdf.text.pdf.PdfDictionary pageDictionary) {
    pageDictionary.getAsDict(com.itextpdf.text.pdf.PdfName.PROPERTIES);
    new HashSet<>();

    // Only the streams in the page's XObject resource dictionary are read; entries that are not
    // streams are skipped.
    com.itextpdf.text.pdf.PdfDictionary contentDictionary = pageDictionary.getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT);
    if (contentDictionary != null) {
      for (com.itextpdf.text.pdf.PdfName key : contentDictionary.getKeys()) {
        com.itextpdf.text.pdf.PRStream stream = (com.itextpdf.text.pdf.PRStream) contentDictionary.getAsStream(key);
        if (stream == null) {
          continue;
        }

        try {
          // Each stream's bytes are decoded by iText and tokenized separately, while currentPath
          // and paths carry on from one stream to the next.
          byte[] contentStream = com.itextpdf.text.pdf.PdfReader.getStreamBytes(stream);
          com.itextpdf.text.pdf.PRTokeniser reader = new com.itextpdf.text.pdf.PRTokeniser(new com.itextpdf.text.pdf.RandomAccessFileOrArray(contentStream));
          com.itextpdf.text.pdf.PdfContentParser parser = new com.itextpdf.text.pdf.PdfContentParser(reader);

          ArrayList<com.itextpdf.text.pdf.PdfObject> operands = new ArrayList<com.itextpdf.text.pdf.PdfObject>();
          // parse clears operands and refills it with one operator's operands followed by the
          // operator itself; an empty list marks the end of the stream.
          while (parser.parse(operands).size() > 0) {
            // Obtain the operator.
            com.itextpdf.text.pdf.PdfLiteral operatorToken = (com.itextpdf.text.pdf.PdfLiteral) operands.get(operands.size() - 1);
            Operator operator = OPERATORS.get(operatorToken.toString());

            // Process the operator.
            if (operator == null) {
              operator = OPERATORS.get("DefaultOperator");
            }
            operator.process(this, operatorToken, operands);
          }
        } catch (Exception e) {
          // A failure in any stream stops the whole page and is rethrown wrapped in ExceptionConverter.
          throw new com.itextpdf.text.ExceptionConverter(e);
        }
      }
    }
  }

  /**
   * Only m, c, f and rg change state; every other operator is ignored. m or rg creates currentPath,
   * later points and colours go to it, and f adds it to paths and starts the next shape.
   */
  public void processOperator(com.itextpdf.text.pdf.PdfLiteral operator, List operands) {
    if (operator.toString().equals("m")) {
      if (currentPath == null) {
        currentPath = new InkAnnotation();
      }

      // Each m overwrites these with this page's values; an existing path keeps growing, so
      // several m operators before an f join one annotation.
      currentPath.pageIndex = pageNumber;
      currentPath.strokeWidth = 1f;
      currentPath.pdfRect = pageBox.pdfRect;
      currentPath.bounds = pageBox.bounds;

      // Operands 0 and 1 are x and y.
      com.itextpdf.text.pdf.PdfObject xPoint = (com.itextpdf.text.pdf.PdfObject) operands.get(0);
      com.itextpdf.text.pdf.PdfObject yPoint = (com.itextpdf.text.pdf.PdfObject) operands.get(1);

      // y is scaled by viewPageHeight / pdfPageHeight and then shifted by bounds.top - bounds.height(). For
      // example, y 100 with viewPageHeight 2 and pdfPageHeight 4 gives 50, and with top 800 and height 600 the
      // result is 250. When isNumber() is false, the coordinate is 0.
      float unmappedY = Float.parseFloat(yPoint.toString()) * viewPageHeight / pdfPageHeight;
      float y = yPoint.isNumber() ? pageBox.bounds.top - pageBox.bounds.height() + unmappedY : 0;

      // x gets the same scaling without a shift: x 10 with viewPageWidth 2 and pdfPageWidth 4 gives 5.
      float x = xPoint.isNumber() ? Float.parseFloat(xPoint.toString()) * viewPageWidth / pdfPageWidth : 0;
      currentPath.paths.add(new InkPoint(x, y));
    } else if (operator.toString().equals("c")) {
      // The two control points and the end point are all added as plain points, in operand order.
      com.itextpdf.text.pdf.PdfObject X1 = (com.itextpdf.text.pdf.PdfObject) operands.get(0);
      com.itextpdf.text.pdf.PdfObject Y1 = (com.itextpdf.text.pdf.PdfObject) operands.get(1);
      com.itextpdf.text.pdf.PdfObject X2 = (com.itextpdf.text.pdf.PdfObject) operands.get(2);
      com.itextpdf.text.pdf.PdfObject Y2 = (com.itextpdf.text.pdf.PdfObject) operands.get(3);
      com.itextpdf.text.pdf.PdfObject X3 = (com.itextpdf.text.pdf.PdfObject) operands.get(4);
      com.itextpdf.text.pdf.PdfObject Y3 = (com.itextpdf.text.pdf.PdfObject) operands.get(5);

      // A curve before any m or rg has no path to join and is dropped.
      if (currentPath != null) {
        float unmappedY = Float.parseFloat(Y1.toString()) * viewPageHeight / pdfPageHeight;
        float y = Y1.isNumber() ? pageBox.bounds.top - pageBox.bounds.height() + unmappedY : 0;

        float x = X1.isNumber() ? Float.parseFloat(X1.toString()) * viewPageWidth / pdfPageWidth : 0;
        currentPath.paths.add(new InkPoint(x, y));


        unmappedY = Float.parseFloat(Y2.toString()) * viewPageHeight / pdfPageHeight;
        y = Y2.isNumber() ? pageBox.bounds.top - pageBox.bounds.height() + unmappedY : 0;

        x = X2.isNumber() ? Float.parseFloat(X2.toString()) * viewPageWidth / pdfPageWidth : 0;
        currentPath.paths.add(new InkPoint(x, y));


        unmappedY = Float.parseFloat(Y3.toString()) * viewPageHeight / pdfPageHeight;
        y = Y3.isNumber() ? pageBox.bounds.top - pageBox.bounds.height() + unmappedY : 0;

        x = X3.isNumber() ? Float.parseFloat(X3.toString()) * viewPageWidth / pdfPageWidth : 0;
        currentPath.paths.add(new InkPoint(x, y));
      }
    } else if (operator.toString().equals("f")) {
      // f ends the current shape, if m or rg started one. The next shape is a new annotation that
      // keeps the fill colour.
      if (currentPath != null) {
        paths.add(currentPath);
        int color = currentPath.color;
        currentPath = new InkAnnotation();
        currentPath.color = color;
      }
    } else if (operator.toString().equals("rg")) {
      if (currentPath == null) {
        currentPath = new InkAnnotation();
      }

      // Components from 0 to 1 are scaled to 0 to 255 with alpha 200: 1, 0.5 and 0 give argb(200,
      // 255, 127, 0); a non-numeric component counts as 0.
      float r=0, g=0, b=0;
      r = ((com.itextpdf.text.pdf.PdfObject) operands.get(0)).isNumber() ? Float.parseFloat(((com.itextpdf.text.pdf.PdfObject) operands.get(0)).toString()) : 0;
      g = ((com.itextpdf.text.pdf.PdfObject) operands.get(1)).isNumber() ? Float.parseFloat(((com.itextpdf.text.pdf.PdfObject) operands.get(1)).toString()) : 0;
      b = ((com.itextpdf.text.pdf.PdfObject) operands.get(2)).isNumber() ? Float.parseFloat(((com.itextpdf.text.pdf.PdfObject) operands.get(2)).toString()) : 0;
      currentPath.color =  Color.argb(200,(int)(r * 255), (int)(g * 255), (int)(b * 255));
    }
  }

  /**
   * Interface implemented by all operator handlers.
   */
  public interface Operator {


    /**
     * operands ends with the operator literal itself, as parsePage receives the list from iText.
     */
    void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator, List<com.itextpdf.text.pdf.PdfObject> operands);
  }

  /**
   * Default handler, passes the operator on to the parser.
   */
  public static class DefaultOperator implements Operator {

    @Override
    public void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator,
                        List<com.itextpdf.text.pdf.PdfObject> operands) {
      parser.processOperator(operator, operands);
    }
  }

  /**
   * Represents a 'Do' operator.
   */
  public static class XObjectOperator implements Operator {

    @Override
    public void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator,
                        List<com.itextpdf.text.pdf.PdfObject> operands) {
      // Because operands ends with the operator, a size above 1 means Do came with an operand;
      // only a bare Do reaches processOperator, which takes no action on Do.
      boolean isImage = operands.size() > 1;
      if (!isImage) {
        parser.processOperator(operator, operands);
      }
    }
  }

  /**
   * Represents a 'BI' and 'EI' operator.
   */
  public static class InlineImageOperator implements Operator {

    @Override
    public void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator,
                        List<com.itextpdf.text.pdf.PdfObject> operands) {
      // processOperator takes no action on BI or EI.
      parser.processOperator(operator, operands);
    }
  }

  /**
   * Represents a path operator.
   */
  public static class PathOperator implements Operator {

    @Override
    public void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator,
                        List<com.itextpdf.text.pdf.PdfObject> operands) {
      // Among these operators, only m, c and f change state in processOperator.
      parser.processOperator(operator, operands);
    }
  }

  /**
   * Represents a graphics state operator.
   */
  public static class GraphicsStateOperator implements Operator {

    @Override
    public void process(PdfContentParser parser, com.itextpdf.text.pdf.PdfLiteral operator,
                        List<com.itextpdf.text.pdf.PdfObject> operands) {
      // Among these operators, only rg changes state in processOperator.
      parser.processOperator(operator, operands);
    }
  }
}
