/*
 * Shows the PDF files of a user-chosen folder in a RecyclerView and caches that list in a SQLite
 * table through FilesDbHelper. onCreate first forwards PDFs opened or shared from other apps to
 * PdfViewActivity, then builds the views and checks write and then read storage permission. It
 * then either reloads the folder saved under "lasturi" on a background thread or opens the folder
 * picker. Every picker goes through pickerLauncher after pendingRequestCode is set, and
 * ActivityResultListener reads that code to handle the result.
 */
package com.garsano.pdfview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import app.pdf.FileRecyclerAdapter;
import app.pdf.FilesDbHelper;
import app.pdf.AdConsentTask;
import app.pdf.RefreshListener;
import app.pdf.RecentClickListener;
import app.pdf.FavoritesClickListener;
import app.pdf.LayoutToggleClickListener;
import app.pdf.HomeRefreshClickListener;
import app.pdf.FileNameComparator;
import app.pdf.RateDialog;
import app.pdf.FileRecord;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    public SharedPreferences prefs;
    /**
     * allFiles is the full loaded list that searches filter from. shownFiles is the same list
     * object the adapter was given, so it is only changed in place, followed by
     * notifyDataSetChanged.
     */
    public List<FileRecord> allFiles, shownFiles;

    public RecyclerView recyclerView;
    public GridLayoutManager gridManager;
    public FileRecyclerAdapter fileAdapter;
    public FilesDbHelper dbHelper;

    public SwipeRefreshLayout refreshLayout;

    public Uri pickedUri;
    public ProgressDialog progressDialog;
    public TextView recentButton,
            homeButton, favoriteButton;
    /**
     * Flipped on every sort pick, so choosing the same sort twice reverses the order.
     */
    public boolean sortAscending = false;
    public static int defaultMode = 0;
    public static AdView adView;

    /**
     * When true, the next loadFiles call rebuilds the database from the folder instead of reading
     * it. The folder picker result sets it.
     */
    public Boolean rescanNeeded = false;
    /**
     * Compared in onResume: the rate dialog can appear only when this exceeds 4.
     */
    public static int launchCount = 1;
    public Uri lastUri;

    /**
     * Set just before each pickerLauncher launch so ActivityResultListener can tell which picker
     * answered: 101 for the folder tree, 23 for PDF documents.
     */
    public int pendingRequestCode = 0;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new ActivityResultListener(this)); // REGISTER FOR ACTIVITY RESULT

    /**
     * Puts the picked document at the top of the shown list and stores it in the database.
     */
    public static void addDocument(MainActivity activity, Uri uri) {
        Objects.requireNonNull(activity);
        DocumentFile doc = DocumentFile.fromSingleUri(activity, uri);
        // The record's date is the moment of adding, not the file's last-modified time that
        // loadFiles uses.
        FileRecord record = new FileRecord(
                Calendar.getInstance(),
                doc.getName(),
                doc.getUri().toString(),
                activity.fileSizeLabel(doc));
        // Inserting at index 0 in both lists keeps the new document first in the view and in the
        // source list that later searches filter from.
        activity.shownFiles.add(0, record);
        activity.allFiles.add(0, record);
        activity.dbHelper.insertFile(record);
    }

    /**
     * Builds a new list, choosing by rescanNeeded whether to scan the folder tree at uri or read
     * the cached table. It runs off the UI thread from onCreate, so it never touches the adapter;
     * the caller copies the result into shownFiles.
     */
    public List<FileRecord> loadFiles(Uri uri) {

        List<FileRecord> filelist = new ArrayList<>();
        if (rescanNeeded) {  // RESCAN FOLDER PERMISSION GRANTED, UPDATING FILES DATABASE

            // Clearing the table first limits the cache to the PDFs of the newly chosen folder. A
            // failure here is only printed, and the scan still runs.
            try {/*remove old data*/ dbHelper.getWritableDatabase().delete("tblfiles", null, null);
            } catch (Exception e) {/* First time */ e.printStackTrace();}

            try {
                // LOAD FILES LIST FROM CHOSEN FOLDER URI, AND ADD
                DocumentFile directory = DocumentFile.fromTreeUri(this, uri);
                // A null directory or a null file name throws NullPointerException, which the
                // catch below takes, and the list is returned with the records gathered up to that
                // point.
                for (DocumentFile file : directory.listFiles()) {
                    String name = file.getName();
                    Objects.requireNonNull(name);
                    // The suffix test is case-sensitive: "notes.pdf" is listed, but "Notes.PDF" is
                    // not.
                    if (name.endsWith(".pdf")) {
                        Calendar date = Calendar.getInstance();
                        // lastModified is in milliseconds since the epoch, so each record carries
                        // the file's own modification time.
                        date.setTime(new Date(file.lastModified()));
                        FileRecord record = new FileRecord(
                                date,
                                file.getName(),
                                file.getUri().toString(),
                                fileSizeLabel(file));
                        filelist.add(record);
                        // Each record is written to the database as it is found, so the table
                        // holds the same entries as the returned list.
                        dbHelper.insertFile(record);
                    }
                }
            } catch (NullPointerException e) { // Catch list error
                e.printStackTrace();
            }
            // Cleared even when the scan stopped early, so later loads read the table.
            rescanNeeded = false;

        } else {
            // LOAD FILES FROM THE SQL LITE DATABASE
            try {
                // If getAllFiles throws ParseException, nothing is added, and the method returns
                // an empty list.
                filelist.addAll(dbHelper.getAllFiles());
                rescanNeeded = false;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return filelist;
    }

    public final void openFilePicker() {
        // Asks a document provider for a whole folder. The result arrives in
        // ActivityResultListener under code 101, where the grant is made persistable.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Set before launching, since the callback reads it when the result comes back.
            pendingRequestCode = 101;
            pickerLauncher.launch(intent, null);   // LAUNCH EXTERNAL FILE MANAGER TO PICK A FOLDER
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* OPEN A PDF FILE FROM ANOTHER APPLICATION */
        Intent intent = getIntent();
        // A PDF opened or shared from another app is forwarded with its Uri as the "uri" string
        // extra and as EXTRA_STREAM, which the viewer's ACTION_SEND branch reads. The list screen
        // below is still built, so returning from the viewer shows it.
        if (intent != null) {
            if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_VIEW)
                    || intent.getAction().equals(Intent.ACTION_SEND))) {
                // A SHARED DOCUMENT MAY COME AS A STREAM EXTRA INSTEAD OF DATA
                Uri sharedUri = intent.getData();
                if (sharedUri == null) {
                    sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (sharedUri != null) {
                    Intent i = new Intent(this, PdfViewActivity.class);
                    i.setAction(intent.getAction());
                    i.setType("application/pdf");
                    i.putExtra("uri", sharedUri.toString());
                    i.putExtra(Intent.EXTRA_STREAM, sharedUri);
                    startActivity(i);
                }
            }
        }

        setContentView(R.layout.activity_main);

        /*  ACTIONS BAR */
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                Objects.requireNonNull(actionBar);
                actionBar.setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        ImageButton sort = findViewById(R.id.sort);
        @SuppressLint("RestrictedApi") SearchView searchView =  findViewById(R.id.search);
        ImageButton settings = findViewById(R.id.setting);
        ImageButton filechooser = findViewById(R.id.filchooser);

        // Created here; ActivityResultListener shows it before folder and multi-document work
        // starts.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.load));
        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        // SETTINGS *********
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dbHelper = new FilesDbHelper(this);

        /* MAIN COMPONENETS */
        gridManager = new GridLayoutManager(this, 1);
        recyclerView = findViewById(R.id.eventlist);
        favoriteButton = findViewById(R.id.btfavorite);
        homeButton = findViewById(R.id.bthome);
        recentButton = findViewById(R.id.btrecent);
        allFiles = new ArrayList<>();
        shownFiles = new ArrayList<>();

        // The cast holds because shownFiles is created as an ArrayList just above. The adapter
        // keeps this object, which is why later code clears and refills it instead of assigning a
        // new list.
        fileAdapter = new FileRecyclerAdapter(this, gridManager, (ArrayList<FileRecord>) shownFiles);
        recyclerView.setLayoutManager(gridManager);
        recyclerView.setAdapter(fileAdapter);

        // TOGGLE THE VIEW MODE (LIST / GRID)
        final TextView switcher = findViewById(R.id.btswitchlayout);
        switcher.setOnClickListener(new LayoutToggleClickListener(this, switcher));

        // BEHAVIOR FOR FILE REFRESH
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        /* CHECK FOR REQUIRED PERMISSIONS */
        boolean readfls = false, writefls = false;
        int writePermissionCheck;

        // Runtime permission checks exist from API 23 (M). Below that, install-time grants count
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write access is checked first, and read access only once write is granted. If either
            // one is requested, no list loads here, and onRequestPermissionsResult opens the
            // folder picker when the grant arrives.
            writePermissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1234);
            } else {
                writefls = true;
            }
        } else {
            writefls = true; /* Default granted and no need to check */
        }

        if (writefls) {
            // CONFIRMED WRITE FILE ACCESS PERMISSION
            int readPermissionCheck;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // CHECK THE READ PERMISSION
                readPermissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            123);
                } else {

                    readfls = true;
                }
            } else {
                // Default granted and no need to check
                readfls = true;
            }

            if (readfls) {
                // CONFIRMED READ FILE STORAGE PERMISSION
                String last = prefs.getString("lasturi", null);

                // A saved folder is reloaded without asking again. With none saved, the user must
                // pick a folder first.
                if (last != null) {
                    lastUri = Uri.parse(last);
                    // Storage and database reads run off the UI thread. Only the list swap and the
                    // adapter refresh are posted back, because views may be touched only from the
                    // UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // allFiles is replaced on the worker thread, before the posted UI task
                            // copies it into shownFiles.
                            allFiles = loadFiles(Uri.parse(last));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared and refilled rather than reassigned so the adapter
                                    // keeps the same list object.
                                    shownFiles.clear();
                                    shownFiles.addAll(allFiles);
                                    fileAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }).start();
                } else {
                    openFilePicker();
                }
            }
        }

        // LAUNCH PREFERENCE ACTIVITY
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(
                        new Intent(MainActivity.this, MyPreferenceMainActivity.class));
            }
        });

        filechooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* CHOOSE AFTER PDF MULTI SELECT */
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // With multiple selection the result can carry ClipData, which
                // ActivityResultListener hands to UriPermissionTask. A single pick comes back as
                // plain data.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("application/pdf");
                pendingRequestCode = 23;
                pickerLauncher.launch(intent, null);
            }
        });

        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each change rebuilds shownFiles from allFiles, so any earlier sort is
                        // replaced by the order of allFiles.
                        shownFiles.clear();
                        for (FileRecord f : allFiles) {
                            // Matching is a case-insensitive substring test on the name: "rep"
                            // matches "Annual Report.pdf".
                            if (f.name.toLowerCase().contains(s.toLowerCase())) {
                                shownFiles.add(f);
                            }
                        }
                        fileAdapter.notifyDataSetChanged();
                        // Returning false leaves the SearchView's default handling in place.
                        return false;
                    }
                    @Override public boolean onQueryTextSubmit(String s) { return false;}
                });

        sort.setOnClickListener(new View.OnClickListener() {
            // SORT LIST ON BUTTON CLICK, BY NAME OR DATE, IN ASCENDING OR DESCENDING ORDER
            @Override public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MainActivity.this, view);
                popup.inflate(R.menu.popmenu_sort);
                PopupMenu.OnMenuItemClickListener sortListener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.orbynameasc:
                                // Only shownFiles is sorted; allFiles keeps its order, so the next
                                // search drops this sort. On the first pick after startup, the
                                // flag goes from false to true.
                                sortAscending = !sortAscending;
                                Collections.sort(shownFiles,
                                        new FileNameComparator("name", sortAscending));
                                fileAdapter.notifyDataSetChanged();
                                break;
                            case R.id.orbydateasc:
                                // The direction flag is shared with the name sort, so switching
                                // from name to date also flips the direction.
                                sortAscending = !sortAscending;
                                Collections.sort(shownFiles,
                                        new FileNameComparator("date", sortAscending));
                                fileAdapter.notifyDataSetChanged();
                                break;
                        }
                        return false;
                    }

                };
                popup.setOnMenuItemClickListener(sortListener);
                popup.show();
            }
        });

        // BEHAVIOR FOR FOOTER CLICK EVENTS
        favoriteButton.setOnClickListener(new FavoritesClickListener(this));
        // The home tab is drawn with its selected icon at startup, matching the folder list shown
        // first.
        Drawable highlighted24 = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_baseline_home_sel24);
        homeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, highlighted24, null, null);
        homeButton.setOnClickListener(new HomeRefreshClickListener(this));
        recentButton.setOnClickListener(new RecentClickListener(this));

        // SETUP AD Mobs mob
        try {
            // The AdView is kept in a static field so onDestroy can release it.
            adView = findViewById(R.id.adView);
            try {
                // AdConsentTask runs on its own one-thread pool; shutdown still lets it finish,
                // and then the thread ends.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.execute(new AdConsentTask(this));
                executorService.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the size rounded down at each step by integer division. For example, 2,621,440 bytes
     * give 2560 KB and then "2 Mb", while 1,048,575 bytes give "1023 Kb". Any IOException, such as
     * a Uri that cannot be opened, gives "0 Kb".
     */
    public String fileSizeLabel(DocumentFile file) {
        // GET FILE SIZE FROM THE DOCUMENT URI IF THE DOCUMENT IS A FILE
        String label;
        long length;
        // Try-with-resources closes the descriptor on every path out of the block.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(file.getUri(), "r")) {
            /*noinspection ConstantConditions*/
            length = descriptor.getStatSize()/1024;
            if (length >= 1024) label = length / 1024 + " Mb";
            else label = length + " Kb";
            return label;
        } catch (IOException e) {
            return "0 Kb";
        }
    }

    /**
     * Releases the static AdView before the activity is destroyed.
     */
    @Override
    public void onDestroy() { if (adView != null) { adView.destroy(); } super.onDestroy(); }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] results) {
        // Codes 1234 and 123 are the write and read requests made in onCreate. A grant for either
        // one opens the folder picker, and a denial is only logged. An empty results array arrives
        // when the request was interrupted, and it is treated as a denial.
        switch (requestCode) {
            case 123: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    Log.e("err=", "Permission denied");
                }
            }
            break;
            case 1234: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    Log.e("err=", "Permission denied");
                }
            }
            break;
            // Any other code goes to the framework's default handling.
            default: { super.onRequestPermissionsResult(requestCode, permissions, results); }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The dark-mode preference defaults to true, so dark mode is used when nothing is
            // saved. Night mode is applied on every resume, so a changed preference takes effect
            // on return.
            if (!prefs.getBoolean("checkbox_darkmode", true)) {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO); // LIGHT MODE
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES); // DARK MODE
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!prefs.getBoolean("alreadyshow", false)
                && launchCount > 4) {
            // The flag is saved before the dialog is shown, so the dialog appears at most once,
            // even if the activity resumes again.
            prefs.edit().putBoolean("alreadyshow", true).apply();
            new RateDialog(this).show();
        }
    }
}
