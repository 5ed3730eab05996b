/*
 * Lists the PDF records held by FilesDbHelper, lets the user filter them by name and sort them,
 * and starts page extraction for a tapped document. A tap opens the file with iText and reads page
 * 1 to learn whether it opens, needs a password or fails. A file that opens, or one whose password
 * the user has typed, leads to a page-range dialog whose OK handler is SaveDocumentClickListener.
 * When a document picked through pickFileLauncher comes back, extractPages parses pageRange and
 * runs ExtractPagesTask on a worker thread behind progressDialog. allItems holds the full loaded
 * list and visibleItems holds the filtered, sorted view the adapter draws, so search and sort
 * change visibleItems in place.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.pdf.ExtractCancelClickListener;
import app.pdf.ExtractErrorTask;
import app.pdf.ExtractPagesTask;
import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.SaveDocumentClickListener;
import app.pdf.TitleListAdapter;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExtractPdfPagesActivity extends AppCompatActivity {

    /**
     * URI of the last tapped record, parsed from the path string stored in its FileRecord.
     */
    public Uri selectedUri;
    public ListView listView;
    public TitleListAdapter adapter;
    /**
     * allItems is replaced on every onStart. visibleItems is one list kept for the activity's
     * whole life because each adapter is built over it, so it is only ever cleared and refilled.
     */
    public List<FileRecord> allItems, visibleItems;
    public FilesDbHelper fileStore;
    /**
     * Both sort choices share this flag and every pick flips it, so sorting by name and then by
     * date gives opposite directions.
     */
    public boolean sortDescending = false;
    public ProgressDialog progressDialog;
    /**
     * pageRange starts as "1", so extractPages asks for the first page unless something changes
     * it. password is set by showPageRangeDialog and is empty for a file that opened without one.
     */
    public String pageRange = "1", password = "";
    public static final int NONE = 0;


    /**
     * Created as a field initializer because the Activity Result API requires callers to register
     * before the activity reaches STARTED.
     */
    public ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object o) {
            ActivityResult result = (ActivityResult) o;
            // Only a result of RESULT_OK with a non-null intent starts
            // extraction. A cancelled picker does nothing.
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();
                if (intent != null) {
                    Uri uri = intent.getData();
                    // Takes persistable read and write access to the picked document so that
                    // access outlasts this result, and does so before extraction starts.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    extractPages(uri);
                }
            }
        }
    });

    /**
     * Stores the password, which is empty when none was asked for, and then asks which pages to
     * extract. OK hands the input field to SaveDocumentClickListener and Cancel goes to
     * ExtractCancelClickListener.
     */
    public final void showPageRangeDialog(String password) {
        this.password = password;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.pageinput));
        final EditText input = new EditText(this);
        // Only digits, commas and hyphens can be typed, which are the only characters
        // parsePageRanges splits on or parses.
        DigitsKeyListener digitsKeyListener  = DigitsKeyListener.getInstance("0123456789,-");
        input.setKeyListener(digitsKeyListener);
        input.setHint("e.g 1,2,3,6-9");
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new SaveDocumentClickListener(this, input));
        builder.setNegativeButton(getString(R.string.cancel), new ExtractCancelClickListener(this));

        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_pdf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // requireNonNull turns a missing action bar into an exception that is logged, so
                // the screen still loads, just without hiding the title.
                Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
        ImageButton sort = findViewById(R.id.sort);
        SearchView searchView = findViewById(R.id.search);
        progressDialog = new ProgressDialog(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilds the filtered view from the full list on every keystroke, lowercasing
                // both sides. An empty query matches every name. Items return in allItems order,
                // so any earlier sort is lost.
                visibleItems.clear();
                for (FileRecord item: allItems) {
                    if (item.name.toLowerCase().contains(s.toLowerCase())) {
                        visibleItems.add(item);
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
        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        fileStore = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);

        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(ExtractPdfPagesActivity.this, view);
                popup.inflate(R.menu.popmenu_sort);
                PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the visible subset is sorted, and the next search rebuilds it
                        // unsorted from allItems.
                        switch (item.getItemId()) {
                            case R.id.orbynameasc:
                                sortDescending = !sortDescending;
                                Collections.sort(visibleItems, new FileNameComparator("name", sortDescending));
                                adapter.notifyDataSetChanged();
                                break;
                            case R.id.orbydateasc:
                                sortDescending = !sortDescending;
                                Collections.sort(visibleItems, new FileNameComparator("date", sortDescending));
                                adapter.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                };
                popup.setOnMenuItemClickListener(popupListener);
                popup.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts every start of this screen in a counter shared with MainActivity.
        ++MainActivity.launchCount;
        // A new adapter is bound on each start, but always over the same visibleItems list.
        adapter =  new TitleListAdapter(ExtractPdfPagesActivity.this, R.layout.extract_list_layout,
                R.id.txt_title, visibleItems);
        listView.setAdapter(adapter);

        try {
            // If loading throws ParseException, allItems and visibleItems keep their previous
            // contents and the error is only logged.
            allItems = fileStore.getAllFiles();
            visibleItems.clear();
            visibleItems.addAll(allItems);
            adapter.notifyDataSetChanged();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedUri = Uri.parse(visibleItems.get(position).path);
                if (selectedUri != null) {
                    // -1: document opened, 300: password required, 400: cannot be opened
                    int result = 400;
                    FileInputStream fis;
                    try {
                        // A stream that is not a FileInputStream fails this cast and lands in the
                        // outer catch, leaving 400.
                        fis = (FileInputStream) getContentResolver().openInputStream(selectedUri);
                        try  {
                            // The channel's size picks the source. Files of at most 67108864 bytes
                            // are read directly by FileChannelRandomAccessSource, and larger ones
                            // go through RandomAccessSourceFactory.createBestSource. Either source
                            // is then buffered before PdfReader reads it.
                            FileChannel fc = fis.getChannel();
                            // the source type depends on the file size
                            com.itextpdf.text.io.RandomAccessSource pdfSource = fc.size() <= 67108864L
                                    ? new FileChannelRandomAccessSource(fc)
                                    : new RandomAccessSourceFactory().createBestSource(fc);
                            com.itextpdf.text.io.GetBufferedRandomAccessSource randomFile = new com.itextpdf.text.io.GetBufferedRandomAccessSource(pdfSource);
                            RandomAccessFileOrArray reader = new RandomAccessFileOrArray(randomFile);
                            // With a null password an encrypted file throws BadPasswordException
                            // here. Selecting page 1 confirms that the page tree loads.
                            PdfReader pdfReader = new PdfReader(reader, null);
                            pdfReader.selectPages("1");
                            pdfReader.close();
                            result = -1;
                        } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
                            result = 300;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the stream on every outcome of the inner try, the password
                            // case included.
                            fis.close();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (result == -1) {
                        showPageRangeDialog("");
                    } else if (result == 300) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExtractPdfPagesActivity.this, R.style.AlertDialogTheme);
                        builder.setTitle(getString(R.string.passinfo));
                        final EditText input = new EditText(ExtractPdfPagesActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = input.getText().toString();
                                showPageRangeDialog(password);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    } else {
                        // Builds the error toast from toast_layout, with white text and a smaller
                        // bottom padding.
                        String message = getString(R.string.openerr);
                        LayoutInflater inflater = getLayoutInflater();
                        View toastView = inflater.inflate(R.layout.toast_layout,null);
                        TextView txtsms = toastView.findViewById(R.id.txtsms);
                        txtsms.setText(message);
                        txtsms.setTextColor(Color.WHITE);
                        toastView.setPadding(5, 5,5, 1);
                        Toast toast = new Toast(ExtractPdfPagesActivity.this);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(toastView);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.openerr);
                    LayoutInflater inflater = getLayoutInflater();
                    View toastView = inflater.inflate(R.layout.toast_layout,null);
                    TextView txtsms = toastView.findViewById(R.id.txtsms);
                    txtsms.setText(message);
                    txtsms.setTextColor(Color.WHITE);
                    toastView.setPadding(5, 5,5, 1);
                    Toast toast = new Toast(ExtractPdfPagesActivity.this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(toastView);
                    toast.show();
                }
            }
        });
    }

    /**
     * Parses the pageRange field rather than an argument; the source URI is only handed on to the
     * task.
     */
    public final void extractPages(Uri source) {
        try {
            // Parsing comes before the progress dialog, so a malformed range throws into the catch,
            // neither the dialog nor the task starts, and the user is told.
            List<Integer> pages = parsePageRanges(pageRange);
            // A single worker thread runs ExtractPagesTask. Calling shutdown right after execute
            // lets the queued task finish and then lets the thread end.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            progressDialog.show();
            executor.execute(new ExtractPagesTask(ExtractPdfPagesActivity.this, pages, source));
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            // The error report is posted to the UI thread.
            runOnUiThread(new ExtractErrorTask(this));
        }
    }

    /**
     * Turns a list such as "6-3,2,0" into sorted page numbers: "6-3" is swapped to 3..6, "2"
     * stays, "0" becomes 1, giving [1, 2, 3, 4, 5, 6]. Duplicates are kept, so "1,1-2" gives [1,
     * 1, 2]. An empty token, as in "" or ",3", or a hyphen token with a side missing, as in "-5"
     * or "3-", makes parseInt or parts[1] throw, and extractPages catches that.
     */
    public final List<Integer> parsePageRanges(String rangeString) {
        List<Integer> pages = new ArrayList<>();
        String[] ranges = rangeString.split(",");
        for (String range : ranges) {
            if (range.contains("-")) {
                String[] parts = range.split("-");
                int start = Integer.parseInt(parts[0]);
                int end = Integer.parseInt(parts[1]);
                // Page 0 is raised to 1 at either end of a range, as it is for a single page
                // below.
                if (start == 0) {
                    start = 1;
                }
                if (end == 0) {
                    end = 1;
                }
                // swap so that start <= end
                if (end < start) {
                    // XOR swap with no temporary: start 6 and end 3 become start 5, then end 6,
                    // then start 3.
                    start ^= end;
                    end ^= start;
                    start ^= end;
                }
                for (int i = start; i <= end; ++i) {
                    pages.add(i);
                }
            } else {
                int page = Integer.parseInt(range);
                if (page == 0) {
                    ++page;
                }
                pages.add(page);
            }
        }
        // The ascending sort puts pages from ranges and single entries into one order, whatever
        // order they were typed in.
        Collections.sort(pages);
        return pages;
    }
}
