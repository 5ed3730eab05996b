/*
 * Screen for extracting images from a stored PDF into a folder the user picks. onStart loads the
 * files and binds the list. A tap opens the chosen file with iText's PdfReader and no password, to
 * sort it into one of three outcomes: go straight to pickDirectory, ask for a password first, or
 * show an error toast. pickDirectory caches the password on the activity and launches the folder
 * picker. The picker's callback shows the progress dialog and runs ImageExtractTask on one
 * background thread, passing itself so the task can reach the activity. Search and sort change
 * only filteredItems, in place.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.ImageExtractTask;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists files, checks whether the chosen file opens without a password, asks for an output
 * directory, then runs ImageExtractTask on a background thread.
 */
public class ExtractImagesActivity extends AppCompatActivity {

    public ListView listView;
    /**
     * The full list from the database, replaced on each start; every search filters from it.
     */
    public List<FileRecord> allItems;
    /**
     * The adapter is bound to this list, so it is only changed in place.
     */
    public List<FileRecord> filteredItems;

    public FilesDbHelper fileLister;
    public TitleListAdapter adapter;
    /**
     * A position in filteredItems, set when a file is tapped.
     */
    public int selectedIndex = 1;
    /**
     * Flipped before each sort, so the first pick of either key sorts with the flag true, and
     * later picks alternate.
     */
    public boolean sortReversed = false;
    /**
     * Created in onCreate and shown when a directory has been picked.
     */
    public ProgressDialog progressDialog;
    /**
     * Empty when the file opened without one.
     */
    public String password = "";

    /**
     * Directory picker; a picked directory starts the extraction
     */
    public ActivityResultLauncher<Intent> directoryPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new FolderPickedCallback() {
                        // Runs on the main thread when the picker returns, so it only starts the
                        // work and does none of it itself.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Cancelling or returning no data ends here.
                            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                                return;
                            }
                            // The tree uri returned by the picker names the output folder;
                            // ImageExtractTask receives it together with this callback, whose
                            // activity field gives the task the cached password and the dialog.
                            Uri uri = result.getData().getData();
                            progressDialog.show();
                            // One thread per extraction; shutdown lets the queued task run to
                            // completion, after which the thread ends.
                            ExecutorService executorService = Executors.newFixedThreadPool(1);
                            executorService.execute(new ImageExtractTask(this, uri));
                            executorService.shutdown();
                        }
                    });

    /**
     * The directory-picker callback; ImageExtractTask reaches the activity through it.
     */
    public abstract class FolderPickedCallback implements ActivityResultCallback<ActivityResult> {
        /**
         * Bound to the enclosing activity when the callback is created, so code that holds only
         * the callback can still reach the activity's state.
         */
        public final ExtractImagesActivity activity = ExtractImagesActivity.this;
    }

    /**
     * Pick a directory to write the images into
     */
    public static void pickDirectory(ExtractImagesActivity activity, String password) {
        //Cache the password for the task
        activity.password = password;
        // The grant flags ask for read, write and persistable access on the folder the user
        // chooses.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // If no app can handle the tree picker, a toast is shown; the password stays cached
            // either way.
            activity.directoryPicker.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_images);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // getSupportActionBar may return null; that case is caught and printed, and the
                // title is left unchanged.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        ImageButton sortButton = findViewById(R.id.sort);
        SearchView searchField = findViewById(R.id.search);

        progressDialog = new ProgressDialog(this);

        //Data Lists
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        //File lister and list view
        fileLister = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The list is rebuilt from allItems on every keystroke, with both sides
                // lower-cased in the default locale; results follow allItems' order, so an earlier
                // sort is lost.
                filteredItems.clear();
                for (FileRecord myFile : allItems)
                    if (myFile.name.toLowerCase().contains(s.toLowerCase()))
                        filteredItems.add(myFile);
                // The adapter exists by this point, because onStart runs before the user can type.
                adapter.notifyDataSetChanged();
                return false;
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu sortPopupMenu = new PopupMenu(ExtractImagesActivity.this, view);
                sortPopupMenu.inflate(R.menu.popmenu_sort);
                sortPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Any other menu item returns early without touching the list.
                        switch (menuItem.getItemId()) {
                            case R.id.orbydateasc:
                                sortReversed = (!sortReversed);
                                // With sortReversed starting false, the first pick sorts with true
                                // and a second pick reverses that.
                                Collections.sort(filteredItems, new FileNameComparator("date", sortReversed));
                                break;
                            case R.id.orbynameasc:
                                sortReversed = (!sortReversed);
                                Collections.sort(filteredItems, new FileNameComparator("name", sortReversed));
                                break;
                            default:
                                return false;
                        }
                        // Only filteredItems is sorted, so the next search brings back allItems'
                        // order.
                        adapter.notifyDataSetChanged();
                        return false;
                    }
                });
                sortPopupMenu.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts every start, not just creations.
        MainActivity.launchCount++;

        // A new adapter is bound on each start, and the search and sort handlers notify this one.
        adapter = new TitleListAdapter(this, R.layout.extract_list_layout, R.id.txt_title, filteredItems);
        listView.setAdapter(adapter);
        //Get the file list and refresh the adapter
        try {
            // If ParseException is thrown, both lists keep their previous contents and the error
            // is only printed.
            allItems = fileLister.getAllFiles();
            filteredItems.clear();
            filteredItems.addAll(allItems);
            adapter.notifyDataSetChanged();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes filteredItems, the list the adapter shows.
                selectedIndex = position;
                // code stays 400 unless the probe opens the file or reports a bad password, so
                // every other failure ends in the error toast.
                int code = 400;
                Uri filepath = Uri.parse(filteredItems.get(selectedIndex).path);
                try {
                    // -1: opens without a password, 300: password required, 400: other failure
                    FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(filepath);
                    // The channel's size selects the source: up to the limit, a
                    // FileChannelRandomAccessSource reads straight from the channel, and larger
                    // files use the factory's createBestSource.
                    FileChannel fc = fis.getChannel();
                    com.itextpdf.text.io.RandomAccessSource byteSource = fc.size() <= 67108864L ?
                            new FileChannelRandomAccessSource(fc) : new RandomAccessSourceFactory().createBestSource(fc);
                    com.itextpdf.text.io.GetBufferedRandomAccessSource source = new com.itextpdf.text.io.GetBufferedRandomAccessSource(byteSource);
                    // The reader is opened with a null password, so a file that needs one fails
                    // here with BadPasswordException.
                    PdfReader pdfReader = new PdfReader(new RandomAccessFileOrArray(source), null);
                    pdfReader.selectPages("1");
                    // The probe needs only to know whether opening succeeded, so the reader is
                    // closed at once.
                    pdfReader.close();
                    code = -1;
                } catch (com.itextpdf.text.exceptions.BadPasswordException pe) {
                    code = 300;
                } catch (IOException | RuntimeException e) {
                    // Any other failure is only printed, and code stays 400.
                    e.printStackTrace();
                }
                if (code == -1) {
                    //No password; pick the output directory
                    pickDirectory(ExtractImagesActivity.this, "");
                } else if (code == 300) {
                    //Show dialog with password field
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExtractImagesActivity.this, R.style.AlertDialogTheme);
                    // The dialog offers a plain EditText created in code; its text is read only
                    // when OK is pressed.
                    builder.setTitle(getString(R.string.passinfo));
                    final EditText password_input = new EditText(ExtractImagesActivity.this);
                    password_input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(password_input);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // A wrong password shows the task's error toast.
                            pickDirectory(ExtractImagesActivity.this, password_input.getText().toString());
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Cancel only closes the dialog: no folder is asked for, and the
                            // cached password is left unchanged.
                            d.cancel();
                        }
                    });
                    builder.show();
                } else {
                    // runOnUiThread runs the toast task at once, because the click handler is
                    // already on the main thread.
                    runOnUiThread(new app.pdf.OpenErrorToastTask(ExtractImagesActivity.this));
                }
            }
        });
    }
}
