/*
 * Lists the PDF files known to FilesDbHelper with the same search and sort controls, and splits a
 * tapped file into several PDFs written to a directory the user picks. A tap probes the file with
 * a PdfReader that has no password. If the file opens, the directory picker starts at once;
 * otherwise a dialog collects a password first, and pickDirectory caches it in pendingPassword.
 * The picker's callback reads the pages-per-file count from pageNumberInput, shows the progress
 * dialog and runs SplitTask with the tree URI on a one-thread executor. writeSplitPages writes one
 * run of pages to a new file in that directory.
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
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.SplitTask;
import app.pdf.TitleListAdapter;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplitPdfActivity extends AppCompatActivity {

    public ListView listView;
    /**
     * Holds the pages-per-file count typed by the user; it is read only after a directory has been
     * picked.
     */
    public EditText pageNumberInput;
    public List<FileRecord> allFiles;
    /**
     * The list the adapter shows; searching and reloading refill it in place and sorting reorders
     * it in place, so the adapter keeps the same list object.
     */
    public List<FileRecord> filteredFiles;

    public FilesDbHelper fileLister;
    public TitleListAdapter adapter;
    /**
     * Index into filteredFiles of the last tapped row, set on each tap before that row's path is
     * read.
     */
    public int selectedPosition = 1;
    /**
     * Flipped on every sort-menu pick and shared by the date and name keys, so the direction
     * depends on how many picks came before, not on which key was chosen.
     */
    public boolean sortReversed = false;
    /**
     * Created in onCreate and shown by the picker callback just before the split task is queued.
     */
    public ProgressDialog progressDialog;
    /**
     * Starts at 1. A blank or unparsable entry leaves the last value that parsed in place, and a
     * negative number is accepted as it is.
     */
    public int splitPageCount = 1; //Default if the input is blank or invalid
    /**
     * Password typed in the dialog, or empty when the file opened without one; pickDirectory sets
     * it before the picker opens, so it is still there when the picker returns.
     */
    public String pendingPassword = "";

    /**
     * Directory picker; a picked directory starts the split
     */
    public ActivityResultLauncher<Intent> directoryPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new SplitPdfListener() {
                        // Registered in a field initializer, which runs while the activity is
                        // constructed, so the callback exists before the activity starts, as
                        // registerForActivityResult requires.
                        @Override
                        public void onActivityResult(Object o) {
                            // The listener implements the raw ActivityResultCallback type, so the
                            // result arrives as Object and has to be cast back.
                            ActivityResult result = (ActivityResult) o;
                            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                                return; // User cancelled
                            }
                            // Tree URI of the chosen directory, handed to SplitTask as the output
                            // location.
                            Uri uri = result.getData().getData();
                            String countString = pageNumberInput.getText().toString().trim();
                            // The text is trimmed first, so " 3 " gives 3, while "abc" throws
                            // NumberFormatException, which is logged, and the count stays as it
                            // was.
                            try {
                                if (!countString.equals("")) //Handle if the input is blank
                                    splitPageCount = Integer.parseInt(countString);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                            progressDialog.show();
                            // A new single-thread pool for each split; shutdown right after
                            // execute still lets the queued SplitTask run to the end but accepts
                            // no further tasks, so the thread ends with the task.
                            ExecutorService executorService = Executors.newFixedThreadPool(1);
                            // SplitTask gets the listener, whose activity field leads back to this
                            // activity and its fields.
                            executorService.execute(new SplitTask(this, uri));
                            executorService.shutdown();
                        }
                    });

    /**
     * The directory-picker callback; SplitTask reaches the activity through it.
     */
    public abstract class SplitPdfListener implements ActivityResultCallback {
        /**
         * Captures the enclosing activity, so code that holds only the listener can still reach
         * it.
         */
        public final SplitPdfActivity activity = SplitPdfActivity.this;
    }

    /**
     * Pick a directory to write the output documents
     */
    public static void pickDirectory(SplitPdfActivity splitPdfActivity, String password) {
        //Cache the password for later use
        splitPdfActivity.pendingPassword = password;
        // ACTION_OPEN_DOCUMENT_TREE asks the system to let the user choose a directory; the flags
        // request read, write and persistable access to it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The result comes back through directoryPicker's callback; passing null as the
            // options means default launch options.
            splitPdfActivity.directoryPicker.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            // Without an app that handles the tree intent, only a toast appears and no split
            // starts, though pendingPassword has already been set.
            Toast.makeText(splitPdfActivity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write the split pages into a new document
     */
    public final void writeSplitPages(int currPageIndex, int splitPageCount, PdfReader currentdocument, DocumentFile directory) throws DocumentException, IOException {
        int i;
        com.itextpdf.text.Document newDocument = new com.itextpdf.text.Document();
        // The file name comes from the starting page index, for example file_5.pdf for the run
        // that starts at page 5, so each run gets its own name.
        Uri fileuri = directory.createFile("application/pdf", "file_" + currPageIndex + ".pdf").getUri();
        // The stream is cast to FileOutputStream, and it is closed in the finally block below
        // whether or not copying succeeds.
        FileOutputStream outputStream = (FileOutputStream) getContentResolver().openOutputStream(fileuri);
        // Pages are added through the copy writer, which needs newDocument opened before the first
        // addPage.
        PdfSmartCopy writer = new PdfSmartCopy(newDocument, outputStream);
        newDocument.open();
        // Stops after splitPageCount pages or once i exceeds currentdocument.getNumberOfPages(), whichever comes
        // first. With currPageIndex 5 and count 3 it copies 5, 6 and 7; if getNumberOfPages() is 6, only 5 and 6.
        // A count of 0 or less copies nothing but still writes a file.
        try {
            for (i = currPageIndex; i < currPageIndex + splitPageCount && currentdocument.getNumberOfPages() >= i; i++) {
                // iText numbers pages from 1, and each imported page is appended in order.
                writer.addPage(writer.getImportedPage(currentdocument, i));
            }
            // The document is closed only when every page was copied; if copying throws, the
            // exception goes to the caller after the stream is closed.
            newDocument.close();
        } finally {
            outputStream.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_pdf);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // getSupportActionBar can return null; the catch lets onCreate go on with the
                // default title display.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        ImageButton sortButton = findViewById(R.id.sort);
        SearchView searchField = findViewById(R.id.search);

        // Kept in a field so that the picker callback can show it later.
        progressDialog = new ProgressDialog(this);

        //Data Lists
        allFiles = new ArrayList<>();
        filteredFiles = new ArrayList<>();
        //File lister, list view and page count input
        fileLister = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);
        pageNumberInput = findViewById(R.id.txtpagenum);
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilds the filtered list from allFiles on each change with a case-insensitive
                // substring match; an empty query brings back every file, in the order of
                // allFiles.
                filteredFiles.clear();
                for (FileRecord myFile : allFiles)
                    if (myFile.name.toLowerCase().contains(s.toLowerCase()))
                        filteredFiles.add(myFile);
                adapter.notifyDataSetChanged();
                return false;
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu sortPopupMenu = new PopupMenu(SplitPdfActivity.this, view);
                sortPopupMenu.inflate(R.menu.popmenu_sort);
                PopupMenu.OnMenuItemClickListener sortListener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Both entries sort filteredFiles in place; the next search change
                        // rebuilds the list from allFiles and drops that order.
                        switch (menuItem.getItemId()) {
                            case R.id.orbydateasc:
                                sortReversed = (!sortReversed);
                                Collections.sort(filteredFiles, new FileNameComparator("date", sortReversed));
                                break;
                            case R.id.orbynameasc:
                                sortReversed = (!sortReversed);
                                Collections.sort(filteredFiles, new FileNameComparator("name", sortReversed));
                                break;
                            default:
                                return false;
                        }
                        adapter.notifyDataSetChanged();
                        return false;
                    }
                };
                sortPopupMenu.setOnMenuItemClickListener(sortListener);
                sortPopupMenu.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Incremented on every start, including returns from the directory picker, not only when
        // the activity is first created.
        MainActivity.launchCount++;

        // A new adapter is attached on each start, bound to the same filteredFiles object that the
        // listeners update.
        adapter = new TitleListAdapter(this, R.layout.extract_list_layout, R.id.txt_title, filteredFiles);
        listView.setAdapter(adapter);
        //Get the file list and refresh the adapter
        try {
            // If getAllFiles throws ParseException, both lists keep their earlier contents,
            // because the clear runs only after a successful load.
            allFiles = fileLister.getAllFiles();
            filteredFiles.clear();
            filteredFiles.addAll(allFiles);
            adapter.notifyDataSetChanged();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPosition = position;
                int code = 0;
                Uri filepath = Uri.parse(filteredFiles.get(selectedPosition).path);
                try {
                    FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(filepath);
                    // Set once the stream has opened, so it stays 300 when the probe throws
                    // BadPasswordException; 300 and 400 both lead to the password dialog.
                    code = 300;
                    try {
                        FileChannel fc = fis.getChannel();
                        // Channels up to 64 MiB (67108864 bytes) use FileChannelRandomAccessSource; larger ones use createBestSource.
                        com.itextpdf.text.io.RandomAccessSource byteSource = fc.size() <= 67108864L ?
                                new FileChannelRandomAccessSource(fc) : new RandomAccessSourceFactory().createBestSource(fc);
                        com.itextpdf.text.io.GetBufferedRandomAccessSource source = new com.itextpdf.text.io.GetBufferedRandomAccessSource(byteSource);
                        RandomAccessFileOrArray r = new RandomAccessFileOrArray(source);
                        // A null password and a single selected page only test whether the
                        // document opens without a password; the reader is closed at once.
                        PdfReader p = new PdfReader(r, null);
                        p.selectPages("1");
                        p.close();
                        code = -1;
                    } catch (com.itextpdf.text.exceptions.BadPasswordException pe) {
                        //Activate password dialog
                    } catch (IOException e) {
                        e.printStackTrace();
                        code = 400;
                    } finally {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, including one from openInputStream or from close, also
                    // sets 400, so the password dialog is offered instead of the picker.
                    code = 400;
                }
                if (code == -1) {
                    //No password; pick the output directory
                    pickDirectory(SplitPdfActivity.this, "");
                } else {
                    //Show dialog with password field
                    AlertDialog.Builder pb = new AlertDialog.Builder(SplitPdfActivity.this, R.style.AlertDialogTheme);
                    pb.setTitle(getString(R.string.passinfo));
                    final EditText password_input = new EditText(SplitPdfActivity.this);
                    password_input.setInputType(InputType.TYPE_CLASS_TEXT);
                    pb.setView(password_input);
                    pb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            String pass = password_input.getText().toString();
                            // No decryption happens here; the typed password is only cached and a
                            // directory is requested, whether or not the password is correct.
                            pickDirectory(SplitPdfActivity.this, pass);
                        }
                    });
                    pb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Cancelling closes the dialog and leaves pendingPassword unchanged.
                            d.cancel();
                        }
                    });
                    pb.show();
                }
            }
        });
    }
}
