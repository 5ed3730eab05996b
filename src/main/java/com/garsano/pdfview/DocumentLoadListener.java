package com.garsano.pdfview;

/**
 * The activity's load-complete listener, as the viewer's PdfLoadTask expects it.
 */
public class DocumentLoadListener extends PdfViewActivity.LoadHandler {
    public DocumentLoadListener(PdfViewActivity activity) {
        super(activity);
    }
}
