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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import b.b.c.i;
import b.b.c.l;
import b.b.i.r0;

import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.SplitTask;
import app.pdf.TitleListAdapter;

import c.e.b.k;
import c.e.b.s0.d_2;
import c.e.b.s0.j;
import c.e.b.u0.c3;
import c.e.b.u0.j3;
import c.e.b.u0.x3;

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

/**
 * Lists files, checks whether the chosen file opens without a password, asks for an output
 * directory, then runs SplitTask on a background thread.
 */
public class SplitPdfActivity extends l {

    public ListView listView;
    public EditText pageNumberInput;
    public List<FileRecord> allFiles;
    public List<FileRecord> filteredFiles;

    public FilesDbHelper fileLister;
    public TitleListAdapter adapter;
    public int selectedPosition = 1;
    public boolean sortReversed = false;
    public ProgressDialog progressDialog;
    /**
     * Only the initial value. A later blank or non-numeric entry keeps the count from the previous
     * split. Zero or negative numbers are accepted as typed.
     */
    public int splitPageCount = 1; //Default if the input is blank or invalid
    /**
     * Set by pickDirectory before the picker opens, because the picked directory arrives later in
     * a separate callback.
     */
    public String pendingPassword = "";

    /**
     * Directory picker; a picked directory starts the split
     */
    public b.a.e.c_2<Intent> directoryPicker =
            p(new b.a.e.h.c_2(),
                    new b.a.e.b_2() {
                        @Override
                        public void a(Object o) {
                            b.a.e.a_2 result = (b.a.e.a_2) o;
                            // Cancelling or returning no data ends here, before the progress
                            // dialog is shown.
                            if (result.e != RESULT_OK || result.f == null) {
                                return; // User cancelled
                            }
                            Uri uri = result.f.getData();
                            // The page count is read when the directory comes back, not when the
                            // file is tapped.
                            String countString = pageNumberInput.getText().toString().trim();
                            try {
                                if (!countString.equals("")) //Handle if the input is blank
                                    splitPageCount = Integer.parseInt(countString);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                            progressDialog.show();
                            // Each pick gets its own single-thread pool. shutdown() lets the
                            // queued task finish but accepts no more, so the pool ends with it.
                            ExecutorService executorService = Executors.newFixedThreadPool(1);
                            executorService.execute(new SplitTask(this, uri));
                            executorService.shutdown();
                        }
                    });

    /**
     * Pick a directory to write the output documents
     */
    public static void pickDirectory(SplitPdfActivity splitPdfActivity, String password) {
        //Cache the password for later use
        splitPdfActivity.pendingPassword = password;
        // Asks for a document tree with read, write and persistable grants so files can be created
        // in it.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // ActivityNotFoundException means no app handles the tree picker, so the user is told
            // to install one.
            splitPdfActivity.directoryPicker.a(intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(splitPdfActivity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write the split pages into a new document
     */
    public final void writeSplitPages(int currPageIndex, int splitPageCount, c3 currentdocument, b.l.a.a_2 directory) throws k, FileNotFoundException {
        int i;
        c.e.b.j newDocument = new c.e.b.j();
        // The output name comes from the first index, e.g. index 5 gives "file_5.pdf".
        Uri fileuri = directory.b("application/pdf", "file_" + currPageIndex + ".pdf").f();
        FileOutputStream outputStream = (FileOutputStream) getContentResolver().openOutputStream(fileuri);
        j3 writer = new j3(newDocument, outputStream);
        newDocument.b();
        // Stops after splitPageCount pages or once i exceeds currentdocument.k(), whichever comes
        // first. With currPageIndex 5 and count 3 it copies 5, 6 and 7; if k() is 6, only 5 and 6.
        // A count of 0 or less copies nothing but still writes a file.
        for (i = currPageIndex; i < currPageIndex + splitPageCount && currentdocument.k() >= i; i++) {
            writer.b0(writer.n0(currentdocument, i));
        }
        newDocument.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_pdf);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            u().z(toolbar);
            try {
                v().n(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        ImageButton sortButton = findViewById(R.id.sort);
        SearchView searchField = findViewById(R.id.search);

        progressDialog = new ProgressDialog(this);

        //Data Lists
        allFiles = new ArrayList<>();
        filteredFiles = new ArrayList<>();
        //File lister, list view and page count input
        fileLister = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);
        pageNumberInput = findViewById(R.id.txtpagenum);
        searchField.setOnQueryTextListener(new SearchView.l() {
            @Override
            public boolean b(String s) {
                return false;
            }

            @Override
            public boolean a(String s) {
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
                r0 sortPopupMenu = new r0(SplitPdfActivity.this, view);
                sortPopupMenu.a().inflate(R.menu.popmenu_sort, sortPopupMenu.b);
                sortPopupMenu.e = new r0.a_2() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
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
                sortPopupMenu.b();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts every start, not just creations.
        MainActivity.launchCount++;

        // Same adapter binding as on creation: filteredFiles must stay the same list object.
        adapter = new TitleListAdapter(this, R.layout.extract_list_layout, R.id.txt_title, filteredFiles);
        listView.setAdapter(adapter);
        //Get the file list and refresh the adapter
        try {
            allFiles = fileLister.getAllFiles();
            filteredFiles.clear();
            filteredFiles.addAll(allFiles);
            adapter.notifyDataSetChanged();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                selectedPosition = i;
                int code = 0;
                // The position indexes filteredFiles, the list the adapter shows.
                Uri filepath = Uri.parse(filteredFiles.get(selectedPosition).path);
                try {
                    FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(filepath);
                    code = 300;
                    try {
                        FileChannel fc = fis.getChannel();
                        // Channels up to 64 MiB (67108864 bytes) use d_2; larger ones use j.
                        c.e.b.s0.l byteSource = fc.size() <= 67108864L ?
                                new d_2(fc) : new j(fc);
                        c.e.b.s0.e_2 source = new c.e.b.s0.e_2(byteSource);
                        x3 r = new x3(source);
                        c3 p = new c3(r, null);
                        p.S("1");
                        p.c();
                        code = -1;
                    } catch (c.e.b.r0.a_2 pe) {
                        //Activate password dialog
                    } catch (IOException e) {
                        e.printStackTrace();
                        code = 400;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Here any other failure sets 400, so the password dialog is shown rather than
                    // going straight to the directory picker.
                    code = 400;
                }
                // Only -1 skips the password prompt; 0, 300 and 400 all show the dialog.
                if (code == -1) {
                    //No password; pick the output directory
                    pickDirectory(SplitPdfActivity.this, "");
                } else {
                    //Show dialog with password field
                    i.a_2 pb = new i.a_2(SplitPdfActivity.this, R.style.AlertDialogTheme);
                    pb.a.e = getString(R.string.passinfo);
                    final EditText password_input = new EditText(SplitPdfActivity.this);
                    password_input.setInputType(InputType.TYPE_CLASS_TEXT);
                    pb.a.p = password_input;
                    pb.c(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            String pass = password_input.getText().toString();
                            // The password is not checked here. It is only stored for the split
                            // that starts after a directory is picked.
                            pickDirectory(SplitPdfActivity.this, pass);
                        }
                    });
                    pb.b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                        }
                    });
                    pb.e();
                }
            }
        });
    }
}
