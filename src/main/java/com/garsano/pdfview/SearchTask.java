/*
 * Searches one page's text for a query on a background thread, then updates the viewer on the UI
 * thread. iText's content stream processor feeds the page into a PageTextLoader.TextCollector, and
 * the collected fragments are sorted with SearchMatchComparator and passed to
 * PdfViewActivity.searchPageText. If the activity's searchResults is then non-empty, the view
 * jumps to and redraws the page. Otherwise a search of the next page is queued through
 * searchInBackground, so a search walks the pages one at a time until a match turns up or the
 * pages run out.
 */
package com.garsano.pdfview;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.pdf.core.PageTextLoader;
import app.pdf.SearchMatchComparator;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.parser.ContentOperator;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SearchTask implements Runnable {
    /**
     * 1-based, as iText's getPageSize and getPageN expect; the viewer's jumpTo receives page-1.
     */
    private final int page;
    private final String query;
    private final PdfViewActivity owner;

    public SearchTask(PdfViewActivity owner, int page, String query) {
        this.owner = owner;
        this.page = page;
        this.query = query;
    }

    @Override
    public void run() {

        PageTextLoader textLoader = new PageTextLoader(owner.fileUri, owner, owner.pagesPreloaded);
        PdfReader reader = owner.pdfDocument;

        try {
            // TextCollector is an inner class of PageTextLoader, so it needs a loader instance.
            // Page size and number are set on it before processing starts.
            PageTextLoader.TextCollector collector = textLoader.new TextCollector();
            collector.enabled = true;
            collector.pageWidth = reader.getPageSize(page).getWidth();
            collector.pageHeight = reader.getPageSize(page).getHeight();
            collector.pageNumber = page;
            // no custom content operators are registered
            HashMap<String, ContentOperator> operators = new HashMap<>();
            PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
            PdfContentStreamProcessor processor = new PdfContentStreamProcessor(collector);
            for (Map.Entry<String, ContentOperator> entry : operators.entrySet()) {
                processor.registerContentOperator(entry.getKey(), entry.getValue());
            }
            PdfObject contents = reader.getPageN(page).get(PdfName.CONTENTS);
            // A page with no content stream is processed as empty bytes, which yields no fragments
            // instead of failing.
            processor.processContent(contents == null ? new byte[0] : com.itextpdf.text.pdf.parser.ContentByteUtils.getContentBytesFromContentObject(contents), resources);
            Collections.sort(collector.fragments, new SearchMatchComparator());
            ((PdfViewActivity) textLoader.context).searchPageText(collector.fragments, query);
        } catch (Exception e) {
            // A failure is only logged; the UI step below still runs, so the search moves on to
            // the next page.
            e.printStackTrace();
        }

        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.showProgress)
                    owner.progressBar.setVisibility(View.GONE);

                if (owner.searchResults.size() > 0) {
                    // results found

                    if (owner.showProgress && page!=owner.pageIndex+1) {
                        owner.pdfView.jumpTo(page-1, false);
                    }
                    owner.pdfView.invalidate();
                    // Clearing searchFirst records that a match was found, which stops the
                    // not-found toast from appearing.
                    owner.searchFirst=false;
                } else {

                    // no results

                    if (page > owner.pdfDocument.getNumberOfPages()) {
                        if (owner.searchFirst) {
                            // no results in whole document
                            String message = owner.getString(R.string.notfound) + " \"" + query + "\"";
                            View layout = owner.getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView tv = layout.findViewById(R.id.txtsms);
                            tv.setText(message);
                            tv.setTextColor(Color.WHITE);
                            layout.setPadding(5, 5, 5, 1);
                            Toast toast = new Toast(owner);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout);
                            toast.show();
                        }

                    } else if(owner.pdfDocument!=null && !owner.searchQuery.trim().equals("")){
                        // search next page in background
                        owner.searchInBackground(page + 1, owner.searchQuery);
                    }
                }
            }
        });


    }
}
