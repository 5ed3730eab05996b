package com.garsano.pdfview;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.pdf.core.PageTextLoader;
import app.pdf.SearchMatchComparator;

import c.e.b.u0.c3;
import c.e.b.u0.f2;
import c.e.b.u0.j1;
import c.e.b.u0.k2;
import c.e.b.u0.r4.a_2;
import c.e.b.u0.r4.o;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Searches one page's text off the UI thread and hands matches to the activity. On the UI thread
 * it then shows results, searches the next page, or reports nothing found.
 */
public class SearchTask implements Runnable {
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

        // page is 1-based: the viewer is moved to page - 1, and page is compared with currentPage
        // + 1.
        PageTextLoader ptl = new PageTextLoader(owner.fileUri, owner, owner.pageCache);
        c3 reader = owner.pdfDocument;

        try {
            PageTextLoader.TextCollector collector = ptl.new TextCollector();
            collector.enabled = true;
            collector.pageWidth = reader.p(page).l();
            collector.pageHeight = reader.p(page).e();
            collector.pageNumber = page;
            // no custom content operators are registered
            HashMap<String, a_2> operators = new HashMap<>();
            j1 resources = reader.m(page).X(f2.H5);
            o processor = new o(collector);
            // operators is always empty, so this loop registers nothing.
            for (Map.Entry<String, a_2> entry : operators.entrySet()) {
                processor.h(entry.getKey(), entry.getValue());
            }
            k2 contents = reader.m(page).U(f2.G0);
            // A page whose contents are null is processed as an empty byte array and yields no
            // matches.
            processor.g(contents == null ? new byte[0] : c.d.b.c.a_2.t(contents), resources);
            Collections.sort(collector.matches, new SearchMatchComparator());
            ((PdfViewActivity) ptl.context).addSearchResults(collector.matches, query);
        } catch (Exception e) {
            // The exception is only printed, so the UI step below still runs and the page chain
            // continues.
            e.printStackTrace();
        }

        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.searchActive)
                    owner.progressBar.setVisibility(View.GONE);

                // This checks the activity-wide searchResults, not this page's matches. Once any
                // page has matched, no further page is searched from here.
                if (owner.searchResults.size() > 0) {
                    // results found

                    if (owner.searchActive && page!=owner.currentPage+1) {
                        owner.pdfView.n(page-1, false);
                    }
                    owner.pdfView.invalidate();
                    owner.reportNotFound=false;
                } else {

                    // no results

                    if (page > owner.pdfDocument.k()) {
                        if (owner.reportNotFound) {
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

                    } else if(owner.pdfDocument!=null && !owner.searchText.trim().equals("")){
                        // search next page in background
                        owner.searchInBackground(page + 1, owner.searchText);
                    }
                }
            }
        });


    }
}
