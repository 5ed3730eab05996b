/*
 * Shows a PDF's pages as thumbnails in a two-column grid that the user can reorder by dragging,
 * then saves the chosen order to a new document. When started with an action ending in
 * actionselect, it reads the filepath and password extras. It then renders every page on a worker
 * thread and appends a PageItem titled with its 1-based page number to pages. pages is the list
 * handed to PageAdapter, and saveLauncher reads it back into the page order given to
 * SavePagesRunnable together with the picked Uri. The activity also acts as the adapter's
 * PageActions, whose startDrag hands a held item to the ItemTouchHelper.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.pdf.ItemDragCallback;
import app.pdf.core.PageActions;
import app.pdf.PageAdapter;
import app.pdf.PageItem;
import app.pdf.SavePagesRunnable;

import com.itextpdf.text.exceptions.BadPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageOrganizerActivity extends AppCompatActivity implements PageActions {

    public RecyclerView recyclerView;
    public PageAdapter pageAdapter;
    public ItemTouchHelper touchHelper;
    public GridLayoutManager layoutManager;
    /**
     * A content Uri string, parsed with Uri.parse before the file is opened for reading.
     */
    public String filePath;
    /**
     * final, so the adapter and saveLauncher always share this one list instance. In this file,
     * items are only added to it on the UI thread.
     */
    public final ArrayList<PageItem> pages = new ArrayList<>();
    /**
     * Overwritten by the password extra, which getStringExtra returns as null when the extra is
     * absent.
     */
    public String password = "";
    public ProgressDialog progressDialog;

    public static final int requestCode = 0;
    /**
     * Runs whenever result.getData() is non-null. Titles hold the 1-based original page numbers, so pageNos
     * lists original pages in the current order. For example, swapping the first two of three
     * pages gives [2, 1, 3].
     */
    public ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SaveDestinationListener() {
      @Override
      public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (data != null) {
            Uri uri = data.getData();
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ArrayList<Integer> pageNos = new ArrayList<>();
            for (PageItem page : pages) {
                // Integer.valueOf needs a numeric title. Every title set in this file is a page
                // number written with String.valueOf(i + 1).
                pageNos.add(Integer.valueOf(page.title));
            }
            progressDialog.show();
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            // Inside this anonymous class, this is the SaveDestinationListener, not the activity.
            // The single-thread executor ends once the save task finishes.
            executorService.execute(new SavePagesRunnable(this, pageNos, uri));
            executorService.shutdown();

        }
      }
    });

    /**
     * The save-location result callback; SavePagesRunnable reaches the activity through it.
     */
    public abstract class SaveDestinationListener implements ActivityResultCallback<ActivityResult> {
        /**
         * Bound to the enclosing PageOrganizerActivity instance when the listener is created as a
         * field initializer.
         */
        public final PageOrganizerActivity activity = PageOrganizerActivity.this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_organizer);
        progressDialog = new ProgressDialog(this);
        recyclerView = findViewById(R.id.recyclerView);

        // Set up the layout manager
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        // Set up the adapter
        pageAdapter = new PageAdapter(this, pages, this, layoutManager);

        // Set up drag functionality
        ItemDragCallback itemDragCallback = new ItemDragCallback(pageAdapter);
        // The helper must be attached to the RecyclerView before startDrag can move items in it.
        touchHelper = new ItemTouchHelper(itemDragCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(pageAdapter);

        // Opens the system picker to create a PDF with organized_.pdf as the suggested name; the
        // pick returns to saveLauncher.
        findViewById(R.id.submit).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, "organized_" + ".pdf");
            saveLauncher.launch(intent, null);
        });

        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();
        // endsWith accepts any action whose name finishes with actionselect. With another action,
        // or none, nothing is rendered and the grid stays empty.
        if (action != null && action.endsWith("actionselect")) {
            filePath = receivedIntent.getStringExtra("filepath");
            password = receivedIntent.getStringExtra("password");
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Rendering runs on a worker thread. Each page is added to pages on the UI
                    // thread, which tells the adapter of it, and once more after the last page.
                    try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
                         PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor)) {
                        // Side length in pixels of each square thumbnail.
                        int size = 256;
                        for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                            // Each page goes to JPEG bytes and back to a Bitmap, so the thumbnail
                            // kept in memory is the compressed version.
                            byte[] bitmapData = renderPageToJpeg(PageOrganizerActivity.this, i, pdfRenderer, size);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                            // Page index 0 becomes title "1", index 1 becomes "2", and so on;
                            // saveLauncher turns these titles back into numbers.
                            PageItem pageItem = new PageItem(String.valueOf(i + 1), bitmap);
                            runOnUiThread(() -> { pages.add(pageItem); pageAdapter.notifyItemInserted(pages.size() - 1); });

                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (BadPasswordException e) {
                        // A BadPasswordException shows the processerr message. Any other
                        // IOException from opening or rendering is logged and shows openerr. Both
                        // toasts are built inside runOnUiThread because views may only be inflated
                        // and shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.processerr);
                                View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView tv = layout.findViewById(R.id.txtsms);
                                tv.setText(message);
                                tv.setTextColor(Color.WHITE);
                                layout.setPadding(5, 5, 5, 1);
                                Toast toast = new Toast(PageOrganizerActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(layout);
                                toast.show();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.openerr);
                                View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView tv = layout.findViewById(R.id.txtsms);
                                tv.setText(message);
                                tv.setTextColor(Color.WHITE);
                                layout.setPadding(5, 5, 5, 1);
                                Toast toast = new Toast(PageOrganizerActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(layout);
                                toast.show();
                            }
                        });
                    }
                }
            });
            // shutdown stops new tasks only, so the queued render task still runs to the end.
            executorService.shutdown();
        }

    }

    /**
     * Opens one page, stretches it onto a square bitmap scale pixels on each side whatever the
     * page's aspect ratio, and returns it as JPEG bytes at quality 70. With scale 256, every page
     * yields a 256 by 256 image.
     */
    public static byte[] renderPageToJpeg(final PageOrganizerActivity activity, final int pageIndex, PdfRenderer renderer, int scale) {


        PdfRenderer.Page page = renderer.openPage(pageIndex);

        float width = scale, height = scale;
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        // Paint a white background before rendering the page
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // The page must be closed before the renderer can open another one.
        try { page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); } finally { page.close(); }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG stores no transparency, so the earlier white fill is what gives the thumbnail its
        // white background.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder);
        }
    }


}
