/*
 * Lets the user tick two or more PDF files in a list loaded through FilesDbHelper, filter and sort
 * that list, and start MergeTask on a worker thread. allFiles holds every loaded record.
 * filteredFiles is the view of it that the adapter shows and that search and sort rewrite.
 * selectedPaths keeps the ticked paths apart from any filtering. launchSaveDialog asks for a
 * destination document and copyMergedTo copies pdfmerged.pdf from the external files directory
 * there, so that file must exist before either of them runs.
 */
package com.garsano.pdfview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.pdf.AdLoadTask;
import app.pdf.CheckableFileAdapter;
import app.pdf.FileNameComparator;
import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;
import app.pdf.MergeTask;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MergePdfActivity extends AppCompatActivity {
    public ListView listView;
    public FilesDbHelper pdfLoader;
    /**
     * allFiles is replaced on each onStart. filteredFiles is the one list instance bound to the
     * adapter, so after onCreate it is only cleared and refilled, never reassigned.
     */
    public List<FileRecord> allFiles, filteredFiles;
    public CheckableFileAdapter adapter;
    /**
     * A path is added or removed on each click after a contains check, so the list holds no
     * duplicates. Because it is keyed by path rather than position, a selection stays valid when a
     * search reorders or shrinks filteredFiles.
     */
    public List<String> selectedPaths;
    public ProgressDialog progressDialog;
    /**
     * Both sort options share this flag and flip it before sorting. Each tap therefore alternates
     * direction, and switching from name to date also flips it.
     */
    public boolean reverseOrder = false;
    /**
     * Static, so every instance shares it; onDestroy destroys the view and resets the field to
     * null.
     */
    public static AdView adView;

    /**
     * Runs only when result.getResultCode() equals Activity.RESULT_OK and result.getData() is non-null. Read and write permission
     * is persisted on the returned Uri before the merged bytes are copied there.
     */
    public ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data != null) {
                Uri uri = data.getData();

                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                copyMergedTo(uri);
            }

        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_pdf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // requireNonNull turns a missing action bar into an exception that is caught and
                // logged, so only the title change is skipped.
                Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

        }
        ImageButton sortButton = findViewById(R.id.sort);
        SearchView searchView = findViewById(R.id.search);

        progressDialog = new ProgressDialog(this);
        allFiles = new ArrayList<>();
        filteredFiles = new ArrayList<>();
        selectedPaths = new ArrayList<>();

        pdfLoader = new FilesDbHelper(this);

        listView = findViewById(R.id.checkable_list);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Rebuilds filteredFiles from allFiles on every keystroke with a case-insensitive
                // substring match. An empty query matches every name and restores the full list in
                // allFiles order, which drops any earlier sort.
                filteredFiles.clear();

                for (FileRecord file : allFiles) {
                    if (file.name.toLowerCase().contains(query.toLowerCase()))
                        filteredFiles.add(file);
                }
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
        });

        sortButton.setOnClickListener(v -> {

            PopupMenu popup = new PopupMenu(MergePdfActivity.this, v);
            popup.inflate(R.menu.popmenu_sort);
            PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Only filteredFiles is sorted, so the order lasts until the next query
                        // rebuilds the list. The comparator gets the key "name" or "date" and the
                        // flipped direction flag.
                        case R.id.orbynameasc:
                            reverseOrder = !reverseOrder;
                            Collections.sort(filteredFiles, new FileNameComparator("name", reverseOrder));
                            adapter.notifyDataSetChanged();
                            return false;
                        case R.id.orbydateasc:
                            reverseOrder = !reverseOrder;
                            Collections.sort(filteredFiles, new FileNameComparator("date", reverseOrder));
                            adapter.notifyDataSetChanged();
                            return false;
                        default:
                            return false;
                    }
                }
            };
            popup.setOnMenuItemClickListener(popupListener);
            popup.show();
        });


        adView = findViewById(R.id.adView);
        try {
            // The ad loads on a single-thread executor. shutdown right after queuing stops new
            // tasks but lets the queued one finish, after which the thread ends.
            ExecutorService adExecutor = Executors.newFixedThreadPool(1);
            adExecutor.execute(new AdLoadTask(this));
            adExecutor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.submit) {
            if (selectedPaths.size() > 1) {
                progressDialog.show();
                // MergeTask runs off the UI thread with the progress dialog already showing.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.execute(new MergeTask(this, ""));
                executorService.shutdown();
            } else {
                String message = getString(R.string.selinof);
                // Inflated with a null parent because the view is only handed to the Toast as its
                // content.
                View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);
                TextView tv = layout.findViewById(R.id.txtsms);
                tv.setText(message);
                tv.setTextColor(Color.WHITE);
                layout.setPadding(5, 5, 5, 1);
                Toast toast = new Toast(this);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }

        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts each start of this screen in a static counter that MainActivity owns.
        MainActivity.launchCount++;

        adapter = new CheckableFileAdapter(MergePdfActivity.this, R.layout.check_list_layout, R.id.txt_title, filteredFiles);

        listView.setAdapter(adapter);
        try {
            allFiles = pdfLoader.getAllFiles();
            filteredFiles.clear();
            filteredFiles.addAll(allFiles);
            adapter.notifyDataSetChanged();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Toggles the clicked file's path in selectedPaths and mirrors the state in the view and
        // in the record's checked field as 1 or 0. For example, clicking an unchecked file adds
        // its path and sets checked to 1, and clicking it again removes the path and sets 0.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CheckedTextView textView = view.findViewById(R.id.txt_title);

            String file = filteredFiles.get(position).path;

            FileRecord clickedFile = filteredFiles.get(position);
            int isChecked = 1;
            if (selectedPaths.contains(file)) {
                isChecked = 0;
                selectedPaths.remove(file);
            } else {
                selectedPaths.add(file);
            }
            textView.setChecked(isChecked != 0);
            clickedFile.checked = isChecked;
            filteredFiles.set(position, clickedFile);
        });

    }

    public final void launchSaveDialog() {
        // Asks the system document picker for a new PDF named merge followed by the current time
        // in milliseconds. The picked Uri arrives in saveLauncher.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, "merge" + System.currentTimeMillis() + ".pdf");
        try {
            saveLauncher.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            // No document picker available: save into the app's external files directory
            File file = new File(getExternalFilesDir(null) + File.separator + "merge_" + System.currentTimeMillis() + ".pdf");
            // FileProvider turns the file into a content Uri under the authority
            // com.garsano.pdfview, so copyMergedTo can open it through the ContentResolver just
            // like a picked document.
            Uri uri = FileProvider.getUriForFile(this, "com.garsano.pdfview", file);

            copyMergedTo(uri);

            Toast.makeText(this, "Saved:" + file.getPath(), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Copies pdfmerged.pdf from the external files directory to uri, then opens uri in
     * PdfViewActivity and closes this screen. On any IOException the user is told and the screen
     * stays open.
     */
    public final void copyMergedTo(Uri uri) {
        // Declared outside the try so the finally block can close it; it is only opened on the
        // pre-API-26 path.
        FileInputStream fileInputStream = null;
        // Opening in "w" mode writes to the destination Uri. try-with-resources closes the
        // descriptor on every exit path.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w")) {
            FileOutputStream outputStream;
            outputStream = new FileOutputStream(pfd.getFileDescriptor());
            File toMerged = new File(getExternalFilesDir(null) + File.separator + "pdfmerged.pdf");
            byte[] bytes = new byte[0];
            // From API 26, Files.readAllBytes reads the whole file. Older releases lack
            // java.nio.file, so the file is read into an array sized from its length, looping
            // because read may return fewer bytes than asked. For example, a 10000-byte file read
            // in chunks of 4096, 4096 and 1808 ends with offset at 10000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bytes = Files.readAllBytes(toMerged.toPath());
            } else {
                fileInputStream = new FileInputStream(toMerged);
                bytes = new byte[(int) toMerged.length()];
                int offset = 0;
                int count;
                while (offset < bytes.length
                        && (count = fileInputStream.read(bytes, offset, bytes.length - offset)) > 0) {
                    offset += count;
                }
            }
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
            pfd.close();

            // The viewer gets the destination Uri as a string extra "uri" with the action
            // "viewpdf". finish removes this screen, so going back does not return to the
            // selection list.
            Intent intent = new Intent(MergePdfActivity.this, PdfViewActivity.class);
            intent.setAction("viewpdf");
            intent.putExtra("uri", uri.toString());
            startActivity(intent);
            finish();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failcopy, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failcopy, Toast.LENGTH_SHORT).show();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.merge_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        adView = null;
        super.onDestroy();
    }
}
