/*
 * Lists the PDF records held by FilesDbHelper, lets the user filter them by name and sort them,
 * and starts text extraction for a tapped document. probeDocument opens the tapped file with iText
 * and reads page 1, returning -1 when it opens, 300 when a password is needed and 400 when it
 * cannot be read. An opened file goes straight to the folder picker, while a protected one first
 * asks for a password and stores it in the password field. When the picked folder comes back,
 * pickFolderLauncher shows progressDialog and runs ExtractTextRunnable on one worker thread with
 * the folder URI.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.pdf.ExtractTextRunnable;
import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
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

public class ExtractTextActivity extends AppCompatActivity {

    public ListView listView;
    public TitleListAdapter adapter;
    public List<FileRecord> allItems, visibleItems;
    public FilesDbHelper fileStore;
    /**
     * Position of the tapped row within visibleItems, not allItems. It is 1 until a row is tapped.
     */
    public int selectedIndex = 1;
    public boolean sortDescending = false;
    public ProgressDialog progressDialog;
    /**
     * Set only by the password dialog's OK handler.
     */
    public String password = "";
    public static final int NONE = 0;
    public static int stateCode = NONE;

    /**
     * Registered at construction, as the Activity Result API requires. The callback is a
     * SaveDestinationListener so that the worker can reach this activity through it.
     */
    public ActivityResultLauncher<Intent> pickFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SaveDestinationListener() {
        @Override
        public void onActivityResult(Object o) {
            ActivityResult result = (ActivityResult) o;
            // Only a result of RESULT_OK with non-null data proceeds.
            // The progress dialog is shown before the task is queued.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri rootUri = data.getData();
                    progressDialog.show();
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    // Inside the callback, this is the listener, whose activity field points back
                    // at the screen. The executor is shut down once the task is queued, so its
                    // thread ends when the task finishes.
                    executor.execute(new ExtractTextRunnable(this, rootUri));
                    executor.shutdown();
                }
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // A missing action bar is logged rather than stopping the screen from loading.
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
                // Refilled from the full list on every keystroke with a lowercase match, so an
                // empty query shows every item and drops any earlier sort.
                visibleItems.clear();
                for (FileRecord item: allItems) {
                    if (item.name.toLowerCase().contains(s.toLowerCase())) {
                        visibleItems.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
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
                PopupMenu popup = new PopupMenu(ExtractTextActivity.this, view);
                popup.inflate(R.menu.popmenu_sort);
                PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.orbynameasc:
                                // One direction flag serves both keys and flips on every pick.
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
        // Counts each start in MainActivity's shared counter. The adapter is rebuilt over the same
        // visibleItems list, which is why that list is refilled in place below.
        ++MainActivity.launchCount;
        adapter =  new TitleListAdapter(ExtractTextActivity.this, R.layout.extract_list_layout,
                R.id.txt_title, visibleItems);
        listView.setAdapter(adapter);
        try {
            // A ParseException keeps the previous lists and is only logged.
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
                selectedIndex = position;
                Uri selectedUri = Uri.parse(visibleItems.get(position).path);
                // The probe runs on the UI thread as part of handling the tap.
                int result = probeDocument(selectedUri);
                if (result == -1) {
                    launchFolderPicker(ExtractTextActivity.this);
                } else if (result == 300) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExtractTextActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle(getString(R.string.passinfo));
                    final EditText input = new EditText(ExtractTextActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed password is stored without being checked, and the folder
                            // picker opens at once.
                            password = input.getText().toString();
                            launchFolderPicker(ExtractTextActivity.this);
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
                    // Any other probe result, which is 400, shows an error toast built from
                    // toast_layout with white text.
                    String message = getString(R.string.openerr);
                    LayoutInflater inflater = getLayoutInflater();
                    View toastView = inflater.inflate(R.layout.toast_layout,null);
                    TextView txtsms = toastView.findViewById(R.id.txtsms);
                    txtsms.setText(message);
                    txtsms.setTextColor(Color.WHITE);
                    toastView.setPadding(5, 5,5, 1);
                    Toast toast = new Toast(ExtractTextActivity.this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(toastView);
                    toast.show();
                }
            }
        });
    }

    /**
     * Asks the system for a folder, with read, write and persistable grant flags, and the chosen
     * folder comes back to pickFolderLauncher.
     */
    public static void launchFolderPicker(ExtractTextActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            // No launch options are passed. A device with no app to handle the intent shows a
            // toast instead of crashing.
            activity.pickFolderLauncher.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // -1: document opened, 300: password required, 400: cannot be opened
    private int probeDocument(Uri pdfUri) {
        // 0 is only a starting value: every path below sets -1, 300 or 400. If closing the stream
        // in finally throws, the outer catch turns even an opened file into 400.
        int result = 0;
        FileInputStream fis;
        try {
            fis = (FileInputStream) getContentResolver().openInputStream(pdfUri);
            try  {
                // get file channel to read bytes content efficiently.
                FileChannel fc = fis.getChannel();
                // the source type depends on the file size
                com.itextpdf.text.io.RandomAccessSource pdfSource = fc.size() <= 67108864L
                        ? new FileChannelRandomAccessSource(fc)
                        : new RandomAccessSourceFactory().createBestSource(fc);
                // Files of at most 67108864 bytes are read directly from the channel, and larger
                // ones come from createBestSource. Either way the source is buffered before
                // PdfReader reads it.
                com.itextpdf.text.io.GetBufferedRandomAccessSource randomFile = new com.itextpdf.text.io.GetBufferedRandomAccessSource(pdfSource);
                RandomAccessFileOrArray reader = new RandomAccessFileOrArray(randomFile);
                // With a null password an encrypted file throws BadPasswordException, and reading
                // page 1 confirms that the page tree loads.
                PdfReader pdfReader = new PdfReader(reader, null);
                pdfReader.selectPages("1");
                pdfReader.close();
                result = -1;
            } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
                result = 300;
            } catch (IOException e) {
                e.printStackTrace();
                result = 400;
            } finally {
                // The stream is closed on every inner outcome, even after a password failure.
                fis.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            result = 400;
        }
        return result;
    }

    /**
     * Result callback of the folder picker; the extraction worker reaches the screen through it.
     */
    public abstract class SaveDestinationListener implements ActivityResultCallback {
        /**
         * Taken from the enclosing instance when the listener is built, so the anonymous subclass
         * in pickFolderLauncher already holds this activity.
         */
        public final ExtractTextActivity activity = ExtractTextActivity.this;
    }
}
