/*
 * Screen that gathers what is needed to write a password-protected copy of a stored PDF. onStart
 * loads the file list from FilesDbHelper into allItems and visibleItems. The search box and the
 * sort menu rebuild or reorder visibleItems, and every such change ends in markSelected, so the
 * radio mark follows the chosen path. Submit turns the check boxes into permissionFlags and opens
 * the system save picker. When the picker returns, EncryptPdfWorker reads the passwords from this
 * activity's fields.
 */
package com.garsano.pdfview;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.pdf.RadioFileListAdapter;
import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;

import com.itextpdf.text.pdf.PdfWriter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lists stored files; the user picks one, enters the passwords and the permissions, then chooses
 * where the encrypted copy goes. EncryptPdfWorker receives that choice and runs EncryptPdfTask.
 */
public class EncryptPdfActivity extends AppCompatActivity {

    public ListView listView;
    public RadioFileListAdapter adapter;
    /**
     * allItems is the full list from the database and is replaced on each start; visibleItems is
     * the filtered, sorted list the adapter is given, so it is only changed in place.
     */
    public List<FileRecord> allItems, visibleItems;
    public FilesDbHelper fileStore;
    /**
     * Flipped before every sort, so choosing the same order twice reverses it.
     */
    public boolean sortDescending = false;
    /**
     * Created in onCreate and shown by EncryptPdfWorker once a save location comes back.
     */
    public ProgressDialog progressDialog;
    /**
     * URI string of the chosen file; "" while none is chosen.
     */
    public String selectedPath = "";
    /**
     * PdfWriter ALLOW_* bits for the encrypted copy, read from the check boxes on submit.
     */
    public int permissionFlags = 0;
    public EditText userPassword, ownerPassword;
    public CheckBox allowPrint, allowCopy, allowModify, allowAnnotate;

    /**
     * Registered in a field initialiser, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    public ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new EncryptPdfWorker(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_pdf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // requireNonNull turns a missing action bar into a NullPointerException, which is
                // caught and printed while the title setting is left as it was.
                Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }

        ImageButton sort = findViewById(R.id.sort);
        SearchView searchView = findViewById(R.id.search);
        userPassword = findViewById(R.id.userpass);
        ownerPassword = findViewById(R.id.ownerpass);
        allowPrint = findViewById(R.id.allowprint);
        allowCopy = findViewById(R.id.allowcopy);
        allowModify = findViewById(R.id.allowmodify);
        allowAnnotate = findViewById(R.id.allowannot);
        Button submit = findViewById(R.id.submit);
        // Everything onStart relies on (the dialog, both lists, the store and the list view) is
        // created here, before the adapter is bound.
        progressDialog = new ProgressDialog(this);
        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        fileStore = new FilesDbHelper(this);
        listView = findViewById(R.id.checkable_list);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Case-insensitive substring filter; the chosen file stays chosen by its path.
                visibleItems.clear();
                for (FileRecord item : allItems) {
                    // Both the file name and the query are lower-cased with the default locale
                    // before the substring test.
                    if (item.name.toLowerCase().contains(s.toLowerCase())) {
                        visibleItems.add(item);
                    }
                }
                // Filtering can move or hide the chosen row; if that row is filtered out, no row
                // is checked.
                markSelected();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(EncryptPdfActivity.this, view);
                popup.inflate(R.menu.popmenu_sort);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // One direction flag serves both sort keys, as on the other tool screens.
                        if (item.getItemId() == R.id.orbynameasc) {
                            sortDescending = !sortDescending;
                            // sortDescending starts false, so the first pick of either key sorts
                            // with the flag true and the next pick with false.
                            Collections.sort(visibleItems, new FileNameComparator("name", sortDescending));
                        } else if (item.getItemId() == R.id.orbydateasc) {
                            sortDescending = !sortDescending;
                            Collections.sort(visibleItems, new FileNameComparator("date", sortDescending));
                        }
                        // Sorting moves the chosen row, so the checked position is looked up again
                        // by path.
                        markSelected();
                        return false;
                    }
                });
                popup.show();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Some boxes grant a pair of rights: copy also allows screen readers, modify also
                // allows assembly, and annotate also allows form fill-in. Unchecked boxes add 0,
                // so with only print and copy checked the flags are ALLOW_PRINTING | ALLOW_COPY |
                // ALLOW_SCREENREADERS.
                permissionFlags = (allowPrint.isChecked() ? PdfWriter.ALLOW_PRINTING : 0)
                        | (allowCopy.isChecked() ? PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_SCREENREADERS : 0)
                        | (allowModify.isChecked() ? PdfWriter.ALLOW_MODIFY_CONTENTS | PdfWriter.ALLOW_ASSEMBLY : 0)
                        | (allowAnnotate.isChecked() ? PdfWriter.ALLOW_MODIFY_ANNOTATIONS | PdfWriter.ALLOW_FILL_IN : 0);
                // ACTION_CREATE_DOCUMENT lets the user choose where the new PDF goes; the
                // suggested name includes the current time in milliseconds, so repeated runs
                // propose different names.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, "encrypted" + System.currentTimeMillis() + ".pdf");
                try {
                    // permissionFlags is already set before the picker opens, so it is ready when
                    // the result arrives.
                    createDocumentLauncher.launch(intent, null);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles ACTION_CREATE_DOCUMENT.
                    Toast.makeText(EncryptPdfActivity.this, "Please install a File Manager.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counted on every start, as on the other tool screens.
        ++MainActivity.launchCount;
        // A new adapter is bound on every start and given visibleItems, which is why that list is
        // only changed in place.
        adapter = new RadioFileListAdapter(this, R.layout.radio_list_layout, R.id.txt_title, visibleItems);
        listView.setAdapter(adapter);
        try {
            // If getAllFiles throws ParseException, both lists keep their earlier contents and the
            // error is only printed.
            allItems = fileStore.getAllFiles();
            visibleItems.clear();
            visibleItems.addAll(allItems);
            markSelected();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The choice is stored as a path, not a position, so it survives filtering and
                // sorting; i indexes visibleItems, the list the adapter shows.
                selectedPath = visibleItems.get(i).path;
                markSelected();
            }
        });
    }

    /**
     * Checks the radio button of the row that holds selectedPath, wherever a search or sort put it.
     */
    public void markSelected() {
        // -1 leaves every row unchecked; it stays that way when nothing has been chosen yet or the
        // chosen path is not visible.
        adapter.selectedPosition = -1;
        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i).path.equals(selectedPath)) {
                // The loop does not stop at a match, so if paths repeat, the last matching row is
                // checked.
                adapter.selectedPosition = i;
            }
        }
        // Needed so the list redraws with the new checked row even when only the selection
        // changed.
        adapter.notifyDataSetChanged();
    }
}
