/*
 * Lists the PDF files known to FilesDbHelper, lets the user filter them by name and sort them, and
 * hands a tapped file to PageOrganizerActivity. onCreate wires the search field and sort menu to
 * filteredFiles. onStart reloads allFiles from the database, attaches a fresh adapter on
 * filteredFiles and installs the tap handler. A tap first probes the file with a PdfReader that
 * has no password. If that probe ends in a bad password or an I/O error, a dialog asks for a
 * password, decryptAndSaveAsTemp writes a readable copy to the cache, and that copy is opened
 * instead; either path ends in startPageOrganizer.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.ProcessErrorToast;
import app.pdf.TitleListAdapter;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Select a file and open it in the page organizer.
 */
public class SelectFileActivity extends AppCompatActivity {

    public ListView listView;
    /**
     * Every file loaded from the database in onStart; the search filter reads from it and never
     * changes it.
     */
    public List<FileRecord> allFiles;
    /**
     * The list the adapter shows; searching and reloading clear and refill it in place and sorting
     * reorders it in place, so the adapter always holds this same list object.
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
     * Flipped on every sort-menu pick and shared by both sort keys: picking date twice gives true,
     * then false, and picking name after date continues from the current value instead of starting
     * over.
     */
    public boolean sortReversed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);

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

        ProgressDialog progressDialog = new ProgressDialog(this);

        //Data Lists
        allFiles = new ArrayList<>();
        filteredFiles = new ArrayList<>();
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
                // Rebuilds the filtered list from allFiles on each change with a case-insensitive
                // substring match. An empty query matches every file, so clearing the field
                // restores the full list. Any earlier sort order is lost because the order of
                // allFiles is used.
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
                PopupMenu sortPopupMenu = new PopupMenu(SelectFileActivity.this, view);
                sortPopupMenu.inflate(R.menu.popmenu_sort);
                PopupMenu.OnMenuItemClickListener sortPopupMenuListener = new PopupMenu.OnMenuItemClickListener() {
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
                sortPopupMenu.setOnMenuItemClickListener(sortPopupMenuListener);
                sortPopupMenu.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Incremented on every start, including returns from another activity, not only when the
        // activity is first created.
        MainActivity.launchCount++;

        // A new adapter is attached on each start, bound to the same filteredFiles object that the
        // search and sort listeners update.
        adapter = new TitleListAdapter(this, R.layout.extract_list_layout, R.id.txt_title, filteredFiles);
        listView.setAdapter(adapter);
        //Get the file list and refresh the adapter
        try {
            // If getAllFiles throws ParseException, allFiles and filteredFiles keep their earlier
            // contents, because the clear runs only after a successful load.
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
                // The stored path string is parsed as a URI and opened through the content
                // resolver, both here and when it is passed on.
                Uri filepath = Uri.parse(filteredFiles.get(selectedPosition).path);
                try {
                    // code ends as -1 (open directly), 300 (BadPasswordException thrown) or 400
                    // (IOException). Both 300 and 400 lead to the password dialog.
                    FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(filepath);
                    // Set once the stream has opened, so the value stays 300 when the probe throws
                    // BadPasswordException.
                    code = 300;
                    try {
                        FileChannel fc = fis.getChannel();
                        // Channels up to 64 MiB (67108864 = 2^26 bytes) use a file channel
                        // source; larger ones use the factory's best source.
                        com.itextpdf.text.io.RandomAccessSource byteSource = fc.size() <= 67108864L ?
                                new FileChannelRandomAccessSource(fc) : new RandomAccessSourceFactory().createBestSource(fc);
                        com.itextpdf.text.io.GetBufferedRandomAccessSource source = new com.itextpdf.text.io.GetBufferedRandomAccessSource(byteSource);
                        RandomAccessFileOrArray r = new RandomAccessFileOrArray(source);
                        // Opening with a null password and selecting page 1 only tests whether the
                        // document reads without a password; the reader is closed at once and
                        // nothing from it is kept.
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
                    // Failures outside the inner handlers, such as a stream that cannot be opened
                    // or an exception from close, set -1, so the organizer is started with the
                    // original path and no password is asked.
                    code = -1;
                }
                if (code == -1) {
                    //No password; open the page organizer
                    startPageOrganizer(SelectFileActivity.this, "", filepath);
                } else {
                    //Show dialog with password field
                    AlertDialog.Builder pb = new AlertDialog.Builder(SelectFileActivity.this, R.style.AlertDialogTheme);
                    pb.setTitle(getString(R.string.passinfo));
                    final EditText password_input = new EditText(SelectFileActivity.this);
                    password_input.setInputType(InputType.TYPE_CLASS_TEXT);
                    pb.setView(password_input);
                    pb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            String pass = password_input.getText().toString();
                            // The decrypted copy always goes to tmp.pdf in the external cache
                            // directory, so each password attempt overwrites the previous copy.
                            File tempfile = new File(getExternalCacheDir() + File.separator + "/tmp.pdf");
                            Uri out = Uri.fromFile(tempfile);
                            // On a wrong password or a write failure nothing is started; the
                            // dialog has already closed on the button press, so the user must tap
                            // the file again.
                            if (decryptAndSaveAsTemp(pass, filepath, out)) {
                                //This time callback activity gets the decrypted file
                                startPageOrganizer(SelectFileActivity.this, pass, Uri.fromFile(tempfile));
                            }
                        }
                    });
                    pb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                        }
                    });
                    pb.show();
                }
            }
        });
    }

    /**
     * Decrypt the file and save into temporary location
     *
     * @return true on success
     */
    private boolean decryptAndSaveAsTemp(String pass, Uri in, Uri out) {
        // Set to 1 only after document.close() succeeds, so any caught exception leaves the method
        // returning false.
        int readcode = 0;
        // An A4 document with zero margins is the container that PdfSmartCopy writes the imported
        // pages into.
        com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4,
                0.0F, 0.0F, 0.0F, 0.0F);
        // The cast is needed to reach a FileChannel; try-with-resources closes both streams even
        // when copying fails.
        try (FileInputStream fis = (FileInputStream) this.getContentResolver().openInputStream(in);
             OutputStream outputStream = this.getContentResolver().openOutputStream(out)) {
            FileChannel fc = fis.getChannel();
            // Uses the same 67108864-byte threshold as the tap probe to choose between a
            // file-channel source and the factory's best source.
            com.itextpdf.text.io.RandomAccessSource byteSource = fc.size() <= 67108864L ?
                    new FileChannelRandomAccessSource(fc) : new RandomAccessSourceFactory().createBestSource(fc);
            com.itextpdf.text.io.GetBufferedRandomAccessSource source = new com.itextpdf.text.io.GetBufferedRandomAccessSource(byteSource);
            RandomAccessFileOrArray r = new RandomAccessFileOrArray(source);
            // An empty password becomes null, so the reader opens as for an unprotected file;
            // otherwise the text is converted with the platform default charset.
            PdfReader currentdocument = new PdfReader(r, pass.equals("") ? null : pass.getBytes());
            PdfCopy writer = new PdfSmartCopy(document, outputStream);
            document.open();
            // addDocument copies every page of the opened reader into the output stream, and
            // document.close() finishes the file.
            writer.addDocument(currentdocument);
            document.close();
            readcode = 1;
        } catch (com.itextpdf.text.exceptions.BadPasswordException pe) {
            //maybe wrong pass:
            this.runOnUiThread(new ProcessErrorToast(this));
        } catch (IOException | DocumentException ie) {
            // I/O and document errors are only logged; no toast is shown, and the method returns
            // false.
            ie.printStackTrace();
        }
        return readcode != 0;
    }

    /**
     * Sends the path under the string extra "filepath" and the password under "password", which is
     * empty when the file opened without one, with the action "actionselect".
     */
    public static void startPageOrganizer(SelectFileActivity pageSelectActivity, String password, Uri filepath) {
        Intent intent = new Intent(pageSelectActivity, PageOrganizerActivity.class);
        intent.setAction("actionselect");
        intent.putExtra("filepath", filepath.toString());
        intent.putExtra("password", password);
        pageSelectActivity.startActivity(intent);
    }
}
