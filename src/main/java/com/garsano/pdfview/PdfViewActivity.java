/*
 * An Android screen that opens one PDF from an incoming intent, shows it in a PDFView, and lets
 * the user draw ink strokes, rectangles, text and text markups over the page being viewed. Opening
 * first checks the file with iText on a worker thread; a readable file is loaded at once, and one
 * that needs a password brings up a prompt first. Annotations are kept in in-memory lists and
 * drawn over each page from the viewer's layer callback, with pageWidth and pageHeight bridging
 * view pixels and page space. Touches on the overlay DrawingView go through DrawTouchListener,
 * which hit-tests existing annotations and then acts by whichever mode flag is set. The starting
 * page is read from a SQLite table keyed by the URI string, the current page is stored again on
 * stop, and a back press with changes starts PdfSaveTask.
 */
package com.garsano.pdfview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.pdf.BitmapHelper;

import app.pdf.ClearClickListener;
import app.pdf.ShareCancelListener;
import app.pdf.PageTextBoxLoader;
import app.pdf.FilesDbHelper;
import app.pdf.ImageAnnotation;
import app.pdf.PageBounds;
import app.pdf.HighlightClickListener;
import app.pdf.TextMarkup;
import app.pdf.StrikeoutClickListener;
import app.pdf.PageHighlight;
import app.pdf.UnderlineClickListener;
import app.pdf.CopyTextClickListener;
import app.pdf.AnnotationHit;
import app.pdf.Quad;
import app.pdf.MarkupAnnotation;
import app.pdf.StrokeWidthSeekListener;
import app.pdf.InkAnnotation;
import app.pdf.CustomViewListener;
import app.pdf.SquareAnnotation;
import app.pdf.PdfSaveTask;
import app.pdf.TextAnnotation;
import app.pdf.AnnotsRemovedTask;
import app.pdf.PageSpec;
import app.pdf.LanguageIdClickListener;
import app.pdf.CancelDialogListener;
import app.pdf.InkPoint;
import app.pdf.FileRecord;
import app.pdf.ColorApplyListener;
import app.pdf.DismissListener;
import app.pdf.ConfirmListener;
import app.pdf.listener.ErrorListener;
import app.pdf.listener.PageChangeListener;
import app.pdf.listener.ViewCallback;
import app.pdf.scroll.ScrollHandle;
import app.pdf.UriDocumentSource;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.PdfBorderDictionary;

import com.garsano.pdfview.colorview.CustomView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfViewActivity extends AppCompatActivity implements PageChangeListener {
    /**
     * Shows the current page as "n / count", written by onPageChanged; it is hidden while the
     * search box is open and after a failed load.
     */
    public TextView pageLabel;
    /**
     * One-based page numbers whose text boxes loadPageAnnots has already loaded; only true is ever
     * stored, so a key's presence is what matters.
     */
    public HashMap<Integer, Boolean> pagesPreloaded;
    public ProgressBar progressBar;
    public FilesDbHelper database;
    /**
     * Zero-based index of the page in view, set by onPageChanged and the page-number box; every
     * annotation filter and the iText page lookups (which add one) depend on it.
     */
    public int pageIndex = 0;
    public EditText pageNumInput;
    /**
     * Night-mode flag from the "nightmode" preference; onResume reads it again and applies it to
     * the viewer without reloading.
     */
    public boolean nightMode = false;
    public boolean swipeHorizontal = false;
    /**
     * Record of the open file used for favourites and recent entries; the list action receives it
     * ready-made and the other intents build it from the DocumentFile.
     */
    public FileRecord fileInfo;
    /**
     * Zero-based page the viewer opens at, used as defaultPage; it comes from the last-page table
     * or from saved instance state.
     */
    public int lastPage = 0;
    public Uri fileUri;
    /**
     * Password last entered in the prompt, empty when none was needed; reloads in onResume and
     * PageTextBoxLoader reuse it, and it survives through instance state.
     */
    public String password = "";
    public SharedPreferences prefs;
    public PDFView pdfView;
    /**
     * Search hits, one per matching text line, with bounds kept as fractions of the PDF page size;
     * searchPageText replaces the contents and onLayerDrawn paints them.
     */
    public final List<PageSpec> searchResults = new CopyOnWriteArrayList<>();
    public String searchQuery = "";
    /**
     * Both are reset on each submitted query; showProgress decides whether searchInBackground
     * shows the progress bar.
     */
    public boolean showProgress = false;
    public boolean searchFirst = true;
    public SearchView searchView;
    public FloatingActionButton fabMain;
    public FloatingActionButton fabRemoveAnnots;
    public FloatingActionButton fabShare;
    public FloatingActionButton fabEditBar;
    public static final int DEFAULT_INDEX = 0;
    public Animation fabOpenAnim;
    public Animation fabCloseAnim;
    public Animation rotateClockAnim;
    public Animation rotateAntiClockAnim;
    public TextView imageLabel;
    public TextView editModeLabel;
    /**
     * True while the secondary floating buttons and their labels are shown; fabMain's click flips
     * it.
     */
    public Boolean fabOpen = false;
    public TextView annotsLabel;
    /**
     * Set when an annotation is added or touched; it gates the save on back press and the
     * save-first prompt when sharing the file.
     */
    public boolean hasChanges = false;
    /**
     * Set when sharing waits for a save; PdfSaveTask shares the file once it is saved.
     */
    public boolean shareAfterSave = false;
    /**
     * In select-text mode, decides what lifting the finger does: false groups the selected text
     * into a markup, true copies it to the clipboard instead.
     */
    public boolean groupMode = false;
    /**
     * Rectangles drawn in highlight mode, in page space, with zero-based pages; undoLast removes
     * the newest in highlight mode.
     */
    public final List<MarkupAnnotation> highlights = new CopyOnWriteArrayList<>();
    /**
     * Positions in view pixels of the latest touch down and latest later event; addTextAnnot
     * places new text at downX and downY.
     */
    public float downX = 0, downY = 0, moveX = 0, moveY = 0;
    public DrawingView drawingView;
    public int spareCount = 0, spareIndex = 0;
    public ImageButton btDraw, btHighlight, btSelectText, btAddText, btClear, btColor;
    /**
     * Colour given to new strokes, rectangles, text, text boxes and groups at the moment each is
     * created.
     */
    public int inkColor = Color.RED;
    /**
     * Stroke width for new ink and rectangles; the colour dialog's thickness bar starts at this
     * value.
     */
    public int strokeWidth = 8;
    /**
     * The thickness bar's latest position in the colour dialog; OK reads the bar itself.
     */
    public int strokeWidthProgress = 8;
    public static int stateCode = 0;
    /**
     * Freehand strokes with zero-based pages; their points are in page space and are drawn scaled
     * to the canvas.
     */
    public final List<InkAnnotation> inkAnnots = new CopyOnWriteArrayList<>();
    /**
     * Rectangles positioned by pdfRect in PDF units, so drawAnnotations flips their y with the PDF
     * page height.
     */
    public final List<SquareAnnotation> squares = new CopyOnWriteArrayList<>();
    /**
     * Size in pixels of the page at zoom 1, recomputed on every onLayerDrawn; these numbers hold
     * only until the first draw.
     */
    public float pageWidth = 720, pageHeight = 1300;
    public Snackbar snackbar;
    /**
     * The four toolbar mode flags; each mode button turns its own flag on and the other three off,
     * and a second click turns its own flag off alone.
     */
    public boolean drawMode = false;
    public boolean highlightMode = false;
    public boolean selectTextMode = false;
    public boolean editBarOpen = false;
    /**
     * Text boxes of the loaded pages in page space, with one-based pages; a range drag sets
     * selected, and grouping sets added so a box is grouped once.
     */
    public final List<PageHighlight> pageHighlights = new CopyOnWriteArrayList<>();
    /**
     * Text markups with zero-based pages; the touch listener hit-tests them as type 2 and undoLast
     * removes by index.
     */
    public final List<TextMarkup> textMarkups = new CopyOnWriteArrayList<>();
    public boolean reserved = false;
    /**
     * Kind of markup for new groups: drawAnnotations fills boxes for 0, draws a line through the
     * middle for 1 and a line under the text for 2.
     */
    public int markupType = 0;
    public String docTitle = "";
    /**
     * Hits removed by undoLast, each marked removed, kept after the annotation itself has left its
     * list.
     */
    public final List<AnnotationHit> removedAnnots = new ArrayList<>();
    /**
     * Markups built by groupSelectedText, with one-based pages; they are drawn but not hit-tested.
     */
    public final List<TextMarkup> textGroups = new CopyOnWriteArrayList<>();
    /**
     * Corners of the current range drag in page space; undoLast treats a null start as no range.
     */
    public PointF selectStart;
    public PointF selectEnd;
    public final List<TextAnnotation> textAnnots = new CopyOnWriteArrayList<>();
    /**
     * iText reader for the open document; drawAnnotations reads page sizes from it, so
     * onLayerDrawn skips annotations while it is null.
     */
    public PdfReader pdfDocument;
    /**
     * Font asset per language code, read by addTextAnnot.
     */
    public final HashMap<String,  String> fontByLanguage = new HashMap<>();
    /**
     * Image annotations; drawAnnotations skips any whose selection holds no bitmap in first.
     */
    public final List<ImageAnnotation> imageAnnots = new CopyOnWriteArrayList<>();
    public boolean addTextMode = false;
    /**
     * Texts drawn as shaded rounded boxes; the touch listener reports them as type 4, the same
     * code as images.
     */
    public final List<TextAnnotation> pendingTexts = new CopyOnWriteArrayList<>();
    /**
     * Filled strokes reported as type 5 by the touch listener and drawn halved about their bounds'
     * centre.
     */
    public final List<InkAnnotation> highlightInks = new CopyOnWriteArrayList<>();
    /**
     * Stroke being drawn in draw mode: created on touch down, already in inkAnnots, and extended
     * on each move.
     */
    public InkAnnotation currentInk;
    /**
     * Last annotation the touch listener hit on the current page, or null after a touch that hit
     * nothing; onLayerDrawn frames it and undoLast removes it.
     */
    public AnnotationHit selectedAnnot;



    /**
     * Builds the screen in order: binds views and wires the mode buttons, takes the file URI from
     * one of three intent forms, reads the saved page, checks the file off the UI thread, then
     * wires page input, search, floating buttons, the colour dialog and the font map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it no action bar is installed.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                // getSupportActionBar can return null, and then the failure is only logged.
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        pageLabel = findViewById(R.id.lbl);
        pagesPreloaded = new HashMap<>();
        progressBar = findViewById(R.id.progress);
        database = new FilesDbHelper(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pdfView = findViewById(R.id.pdfView);
        pageNumInput = findViewById(R.id.txtInputPageNum);
        drawingView = findViewById(R.id.drawview);
        // The overlay stays hidden until a mode button or the edit bar shows it; while gone it
        // takes no touches.
        drawingView.setVisibility(View.GONE);
        btDraw = findViewById(R.id.btdrawing);
        btHighlight = findViewById(R.id.bthighlight);
        btSelectText = findViewById(R.id.btselecttext);
        btAddText = findViewById(R.id.btaddtext);
        btClear = findViewById(R.id.btclear);
        btColor = findViewById(R.id.btcolorsetting);
        // Add-text toggle; turning it on clears the other modes, resets the overlay's active flag
        // and hides the markup snackbar, while turning it off clears only its own flag and leaves
        // the overlay visible.
        btAddText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (drawingView.getVisibility() != View.VISIBLE) drawingView.setVisibility(View.VISIBLE);
                if (!addTextMode) {
                    btAddText.setImageResource(R.drawable.ic_baseline_text_fields_sel24);
                    btDraw.setImageResource(R.drawable.ic_baseline_draw_24);
                    btSelectText.setImageResource(R.drawable.ic_baseline_select_all_24);
                    btHighlight.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                    addTextMode = true;
                    drawMode = false;
                    selectTextMode = false;
                    groupMode = false;
                    drawingView.active = false;
                    highlightMode = false;
                    if (snackbar!=null) {
                        snackbar.dismiss();
                    }
                } else {
                    btAddText.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    addTextMode = false;
                }
            }
        });
        // Highlight toggle; it does nothing until the viewer holds a loaded file, and unlike the
        // add-text and draw buttons it leaves the overlay's active flag as it was.
        btHighlight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (pdfView.pdfFile == null) {
                    return;
                }
                if (drawingView.getVisibility() != View.VISIBLE) drawingView.setVisibility(View.VISIBLE);
                if (!highlightMode) {
                    btHighlight.setImageResource(R.drawable.ic_baseline_check_box_outline_sel24);
                    highlightMode = true;
                    btDraw.setImageResource(R.drawable.ic_baseline_draw_24);
                    btSelectText.setImageResource(R.drawable.ic_baseline_select_all_24);
                    btAddText.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    drawMode = false;
                    selectTextMode = false;
                    groupMode = false;
                    addTextMode = false;
                    if (snackbar!=null) {
                        snackbar.dismiss();
                    }
                } else {
                    btHighlight.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                    highlightMode = false;
                }
            }
        });
        // Select-text toggle; it also needs a loaded file, and turning it on shows the markup
        // snackbar.
        btSelectText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (pdfView.pdfFile == null) {
                    return;
                }
                if (drawingView.getVisibility() != View.VISIBLE) drawingView.setVisibility(View.VISIBLE);
                if (!selectTextMode) {
                    btSelectText.setImageResource(R.drawable.ic_baseline_select_all_sel24);
                    selectTextMode = true;
                    btDraw.setImageResource(R.drawable.ic_baseline_draw_24);
                    btHighlight.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                    btAddText.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    drawMode = false;
                    highlightMode = false;
                    drawingView.active = false;
                    addTextMode = false;
                    // The snackbar is built once and reused: its own text is hidden, the markup
                    // sheet is inserted first in its layout, and its height is fixed at 400
                    // pixels.
                    if (snackbar == null) {
                        snackbar = Snackbar.make(drawingView, "", Snackbar.LENGTH_INDEFINITE);
                        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                        final TextView tv = layout.findViewById(R.id.snackbar_text);
                        if (tv != null) {
                            tv.setVisibility(View.INVISIBLE);
                        }
                        final View sheetView = getLayoutInflater().inflate(R.layout.dialog_markup_layout, null);
                        sheetView.findViewById(R.id.bthili).setOnClickListener(new HighlightClickListener(PdfViewActivity.this));
                        sheetView.findViewById(R.id.btstrikethr).setOnClickListener(new StrikeoutClickListener(PdfViewActivity.this));
                        sheetView.findViewById(R.id.btunderline).setOnClickListener(new UnderlineClickListener(PdfViewActivity.this));
                        sheetView.findViewById(R.id.btcopy).setOnClickListener(new CopyTextClickListener(PdfViewActivity.this));
                        layout.setPadding(0, 0, 0, 10);
                        layout.addView(sheetView, 0);
                        layout.getLayoutParams().height = 400;
                    }
                    // Shown on every switch into select-text mode; the other mode buttons dismiss
                    // it.
                    PdfViewActivity.this.snackbar.show();
                } else {
                    btSelectText.setImageResource(R.drawable.ic_baseline_select_all_24);
                    selectTextMode = false;
                }
            }
        });
        // Draw toggle; unlike highlight and select-text it does not wait for a loaded file.
        btDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView.getVisibility() != View.VISIBLE) drawingView.setVisibility(View.VISIBLE);
                if (!drawMode) {
                    btDraw.setImageResource(R.drawable.ic_baseline_draw_sel24);
                    drawMode = true;
                    btHighlight.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                    highlightMode = false;
                    btSelectText.setImageResource(R.drawable.ic_baseline_select_all_24);
                    btAddText.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    selectTextMode = false;
                    drawingView.active = false;
                    groupMode = false;
                    addTextMode = false;
                    if (snackbar!=null) {
                        snackbar.dismiss();
                    }
                } else {
                    btDraw.setImageResource(R.drawable.ic_baseline_draw_24);
                    drawMode = false;
                }
            }
        });
        final Intent intent = getIntent();
        final String action = intent.getAction();

        // The list screen passes a FileRecord under "fpath" whose path is a URI string; only this
        // form reads the night and swipe preferences here, and the others pick them up in
        // onResume.
        if (action != null && action.equals("com.garsano.pdfview_viewlistaction")) {
            fileInfo = intent.getParcelableExtra("fpath");
            final String fPath = fileInfo.path;
            nightMode = prefs.getBoolean("nightmode", false);
            swipeHorizontal = prefs.getBoolean("swipehor", false);
            fileUri = Uri.parse(fPath);
            final DocumentFile doc = DocumentFile.fromSingleUri(this, fileUri);
            docTitle = doc.getName();
            // A document without a name gets an empty title.
            if (docTitle==null) {
                docTitle = "";
            }
        } else if (action != null && action.equals("viewpdf")) {
            fileUri = Uri.parse(intent.getStringExtra("uri"));
            final DocumentFile doc = DocumentFile.fromSingleUri(this,fileUri);
            docTitle = doc.getName();
            if (docTitle==null) {
                docTitle = "";
            }
            fileInfo = new FileRecord(Calendar.getInstance(), docTitle, doc.getUri().toString(), formatFileSize(doc));

        } else {
            String type = intent.getType();
            // Get intent, action and MIME type
            // For ACTION_VIEW the uri is read from the "uri" string extra, not from the intent
            // data.
            if (Intent.ACTION_VIEW.equals(action) && type!=null && type.endsWith("pdf")) {
                fileUri = Uri.parse(intent.getStringExtra("uri"));
            } else if (Intent.ACTION_SEND.equals(action) && type!=null && type.endsWith("pdf")) {
                // A shared file arrives as a stream URI in EXTRA_STREAM.
                fileUri =intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            final DocumentFile doc = DocumentFile.fromSingleUri(this,fileUri);
            docTitle =doc.getName();
            // Unlike the two branches above, this one does not replace a missing name with an
            // empty title.
            fileInfo = new FileRecord(Calendar.getInstance(), doc.getName(), doc.getUri().toString(), formatFileSize(doc));
        }
        // The saved page is looked up by the URI string in the lpv column; with no row it stays 0,
        // and on any exception lastPage keeps its current value.
        int savedPage = 0;
        try {
            final String uriString = fileUri.toString();
            final String[] columns = {"lpv"};
            final String[] selectionArgs = {uriString};
            final SQLiteDatabase db = database.getReadableDatabase();
            final Cursor cursor = db.query("tblfilespa", columns, "filename=?", selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                savedPage = cursor.getInt(cursor.getColumnIndex("lpv"));
            }
            cursor.close();
            db.close();
            lastPage = savedPage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A single-use worker: shutdown right after submitting lets the one task finish and then
        // ends the thread.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Status codes: -1 means the probe succeeded, 300 comes from BadPasswordException and
                // leads to the password prompt, and 400 is every other failure and leads to the
                // error toast.
                int result = 400;
                try {
                    // The cast gives access to a FileChannel for iText's random-access source; any
                    // other stream type fails the cast, and the outer catch leaves the status at
                    // 400.
                    final FileInputStream fileInputStream = (FileInputStream) getContentResolver().openInputStream(fileUri);
                    try {
                        final FileChannel channel = fileInputStream.getChannel();
                        final RandomAccessFileOrArray raf = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(channel));
                        // Building the reader without a password throws BadPasswordException for a
                        // file that needs one; the reader is closed at once and is used only for
                        // this check.
                        final PdfReader reader = new PdfReader(raf, null);
                        reader.selectPages("1");
                        reader.close();
                        result = -1;
                    } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
                        result = 300;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        fileInputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final int status = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the UI thread the spinner goes away in every case before the
                        // status picks the next step.
                        progressBar.setVisibility(View.GONE);
                        if (status == -1) {
                            // An empty password opens the document through the no-password branch
                            // of openDocument.
                            openDocument("");
                            pageNumInput.setVisibility(View.VISIBLE);
                            pageLabel.setVisibility(View.VISIBLE);
                        } else if (status == 300) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewActivity.this, R.style.AlertDialogTheme);
                            String title = getString(R.string.passinfo);
                            builder.setTitle(title);
                            final EditText text = new EditText(PdfViewActivity.this);
                            text.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(text);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    final String newPass = text.getText().toString();
                                    // A wrong password is not checked here; the viewer's error
                                    // listener reports it with the invalid-password toast.
                                    openDocument(newPass);
                                    password = newPass;
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Cancel only closes the prompt, so no document is loaded.
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        } else {
                            final String message = getString(R.string.openerr);
                            final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView bodyText = view.findViewById(R.id.txtsms);
                            bodyText.setText(message);
                            bodyText.setTextColor(Color.WHITE);
                            view.setPadding(5, 5, 5, 1);
                            final Toast toast = new Toast(PdfViewActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(view);
                            toast.show();
                            // After a failed open, the controls that need a document are hidden.
                            PdfViewActivity.hideEditViews(PdfViewActivity.this);
                        }
                    }
                });
            }
        });
        executor.shutdown();

        pageNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                try {
                    int nPage = 0;
                    if (!s.toString().equals("")) {
                        nPage = Integer.parseInt(s.toString());
                    }
                    if (pdfView != null && nPage <= pdfView.getPageCount() && nPage > 0) {
                        if (nPage > 0) {
                            nPage--;
                        }
                        pageIndex = nPage;
                        // The jump runs without animation; pageIndex is set here as well, before
                        // the viewer reports the page change.
                        pdfView.jumpTo(nPage, false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // The viewer may zoom up to seven times.
        pdfView.setMaxZoom(7);
        searchView = findViewById(R.id.search);
        searchView.setOnSearchClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opening the search box hides the page box and label so the search field has
                // room.
                pageNumInput.setVisibility(View.GONE);
                pageLabel.setVisibility(View.GONE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The page box and label come back, as the search click hid them.
                pageNumInput.setVisibility(View.VISIBLE);
                pageLabel.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dots are removed before searching, so "p.5" is searched as "p5"; a blank query
                // starts nothing.
                query = query.replace(".", "");
                searchQuery = query;
                showProgress = true;
                searchFirst = true;
                if (!searchQuery.trim().equals("")) {
                    // The search starts from the current page in one-based numbering.
                    searchInBackground(pageIndex + 1, searchQuery);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                return false;
            }
        });
        fabMain = findViewById(R.id.fab);
        fabRemoveAnnots = findViewById(R.id.fab1);
        imageLabel = findViewById(R.id.textview_image);
        fabShare = findViewById(R.id.fab2);
        fabEditBar = findViewById(R.id.fab3);
        editModeLabel = findViewById(R.id.textview_editmode);
        fabCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fabOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        rotateClockAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        rotateAntiClockAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);
        annotsLabel = findViewById(R.id.textview_annots);
        // Shows or hides the secondary buttons with their labels and animations; only the share
        // and remove buttons change clickability.
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (fabOpen) {
                    annotsLabel.setVisibility(View.INVISIBLE);
                    imageLabel.setVisibility(View.INVISIBLE);
                    editModeLabel.setVisibility(View.INVISIBLE);
                    fabShare.startAnimation(fabCloseAnim);
                    fabRemoveAnnots.startAnimation(fabCloseAnim);
                    fabEditBar.startAnimation(fabCloseAnim);
                    fabMain.startAnimation(rotateAntiClockAnim);
                    fabShare.setClickable(false);
                    fabRemoveAnnots.setClickable(false);
                    fabOpen = false;

                } else {
                    annotsLabel.setVisibility(View.VISIBLE);
                    imageLabel.setVisibility(View.VISIBLE);
                    editModeLabel.setVisibility(View.VISIBLE);
                    fabShare.startAnimation(fabOpenAnim);
                    fabRemoveAnnots.startAnimation(fabOpenAnim);
                    fabEditBar.startAnimation(fabOpenAnim);
                    fabMain.startAnimation(rotateClockAnim);
                    fabShare.setClickable(true);
                    fabRemoveAnnots.setClickable(true);
                    fabOpen = true;
                }
            }
        });
        fabEditBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final LinearLayout editBar = findViewById(R.id.editbar);
                // performClick runs fabMain's toggle, so an open menu collapses as the edit bar
                // changes.
                fabMain.performClick();
                if (!editBarOpen) {
                    editBar.setVisibility(View.VISIBLE);
                    drawingView.setVisibility(View.VISIBLE);
                    editBarOpen = true;
                    // Opening the edit bar loads the current page's text boxes, unless that page
                    // is already loaded.
                    loadPageAnnots();
                } else {
                    editBar.setVisibility(View.GONE);
                    drawingView.setVisibility(View.GONE);
                    editBarOpen = false;
                }
            }
        });
        // Removes every annotation on the current page: iText writes a copy without them to the
        // cache file, which is then copied over the original through the content resolver.
        fabRemoveAnnots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Boolean isError = true;
                final File f = new File(getExternalCacheDir() + File.separator + "tempedit.pdf");
                try {
                    // iText counts pages from one; a page without an annotations array skips
                    // straight to clearing the in-memory lists.
                    final PdfArray arr = pdfDocument.getPageN(pageIndex + 1).getAsArray(PdfName.ANNOTS);
                    final PdfStamper writer = new PdfStamper(pdfDocument, new FileOutputStream(f));
                    if (arr != null) {
                        final int size = arr.size();
                        if (size > 0) {
                            // Removing index 0 size times empties the array, because every removal
                            // shifts the rest down.
                            for (int n = 0; n < size; n++) {
                                arr.remove(0);
                            }
                        } else {
                            final String message = getString(R.string.noannots);
                            final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView bodyTxt = view.findViewById(R.id.txtsms);
                            bodyTxt.setText(message);
                            bodyTxt.setTextColor(Color.WHITE);
                            view.setPadding(5, 5, 5, 1);
                            final Toast toast = new Toast(PdfViewActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(view);
                            toast.show();
                            // An empty array shows the no-annotations toast and returns before
                            // anything is written back.
                            return;
                        }
                    }
                    // The copy-on-write lists iterate over a snapshot, so removing while looping
                    // does not disturb the loop.
                    for (final InkAnnotation ann : inkAnnots) {
                        if (ann.pageIndex == pageIndex) {
                            inkAnnots.remove(ann);
                        }
                    }
                    for (final SquareAnnotation square : squares) {
                        if (square.pageIndex == pageIndex) {
                            squares.remove(square);
                        }
                    }
                    for (final MarkupAnnotation markup : highlights) {
                        if (markup.page == pageIndex) {
                            highlights.remove(markup);
                        }
                    }
                    // Closing the stamper writes the copy; isError is cleared only when every step
                    // above finished.
                    writer.close();
                    isError = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isError) {
                    try (final FileInputStream fileInputStream = new FileInputStream(f);
                         final FileOutputStream outputStream = (FileOutputStream) getContentResolver().openOutputStream(fileUri, "wt")) {
                        if (outputStream != null) {
                            int read = 0;
                            final byte[] bytes = new byte[4096];
                            while ((read = fileInputStream.read(bytes, 0, 4096)) != -1) {
                                outputStream.write(bytes, 0, read);
                            }
                            outputStream.flush();
                            outputStream.close();
                            fileInputStream.close();
                            // AnnotsRemovedTask is given the copied file and runs on the UI thread
                            // once the write-back has succeeded.
                            runOnUiThread(new AnnotsRemovedTask(PdfViewActivity.this, f));
                        }
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        });
        // Shares the current page as an image: it is rendered at 192 dpi, since page sizes are in
        // points of 1/72 inch, so a 612 by 792 page gives a 1632 by 2112 bitmap.
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
                    final PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    final PdfRenderer.Page page = renderer.openPage(pageIndex);
                    final int width = (int) (page.getWidth() * 192.0 / 72.0);
                    final int height = (int) (page.getHeight() * 192.0 / 72.0);
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    // The render is scaled to a 150 dpi width, 612 * 150 / 72 = 1275 pixels, and
                    // the annotations are drawn at that size.
                    final int w = page.getWidth() * 150 / 72;
                    final Bitmap scaledBitmap = BitmapHelper.scaleToWidth(bitmap, w, false);
                    drawAnnotations(scaledBitmap);
                    final FileOutputStream outputStream = new FileOutputStream(getExternalFilesDir(null) + File.separator + "img.jpg");
                    // The data is PNG despite the file name, and PNG being lossless ignores the
                    // quality value.
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
                    outputStream.close();
                    page.close();
                    renderer.close();
                    fileDescriptor.close();
                    // The file is shared through the FileProvider authority so the receiving app
                    // can read it.
                    final Uri dataUri = FileProvider.getUriForFile(PdfViewActivity.this, "com.garsano.pdfview", new File(getExternalFilesDir(null) + File.separator + "img.jpg"));
                    shareFile("image/*", dataUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    final String message = getString(R.string.errortoshare);
                    final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView txt = view.findViewById(R.id.txtsms);
                    txt.setText(message);
                    txt.setTextColor(Color.WHITE);
                    view.setPadding(5, 5, 5, 1);
                    final Toast toast = new Toast(PdfViewActivity.this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                }
            }
        });
        btClear.setOnClickListener(new ClearClickListener(this));
        btColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour dialog's thickness bar starts at the current stroke width;
                // ColorApplyListener applies the choice on OK and Cancel only dismisses.
                final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PdfViewActivity.this, R.style.AlertDialogTheme);
                final View sheetView = getLayoutInflater().inflate(R.layout.dialog_highlight_layout, null);
                dlgAlert.setView(sheetView);
                final SeekBar seekBar = sheetView.findViewById(R.id.seekstrokewith);
                seekBar.setProgress(strokeWidth);
                seekBar.setOnSeekBarChangeListener(new StrokeWidthSeekListener(PdfViewActivity.this));
                final CustomView colorView = sheetView.findViewById(R.id.colorPickerView);
                colorView.selectionListener = new CustomViewListener(PdfViewActivity.this, colorView);
                colorView.colorListener = new PdfViewListener(PdfViewActivity.this);
                final ColorApplyListener applyListener = new ColorApplyListener(PdfViewActivity.this, colorView, seekBar);
                dlgAlert.setPositiveButton("OK", applyListener);
                dlgAlert.setNegativeButton("Cancel", DismissListener.instance);
                dlgAlert.create().show();
            }
        });
        // Maps language codes to font assets. "und" covers an undetermined language, and codes not
        // listed fall back to Calibri.ttf in addTextAnnot.
        fontByLanguage.put("und","Calibri.ttf");
        fontByLanguage.put("km","Hanuman-Regular.ttf");//Khmer
        fontByLanguage.put("th","Sarabun-Regular.ttf");
        fontByLanguage.put("my","Padauk-Regular.ttf");//Burmese
        fontByLanguage.put("lo","NotoSansLao-Regular.ttf");//Lao
        fontByLanguage.put("te","Mandali-Regular.ttf");
        fontByLanguage.put("hi","NotoSerifDevanagari-Regular.ttf");
        fontByLanguage.put("ne","NotoSerifDevanagari-Regular.ttf");
        fontByLanguage.put("mr","NotoSerifDevanagari-Regular.ttf");
        fontByLanguage.put("ur","NotoNastaliqUrdu-Regular.ttf");
        fontByLanguage.put("so","NotoNastaliqUrdu-Regular.ttf");//Somali
        fontByLanguage.put("pa","NotoNastaliqUrdu-Regular.ttf");//Punjabi
        fontByLanguage.put("bn","BalooDa2-Regular.ttf");
        fontByLanguage.put("ta","Catamaran-VariableFont_wght.ttf");
        // Japanese and Korean get the same font as an undetermined language.
        fontByLanguage.put("ja","Calibri.ttf");
        fontByLanguage.put("ko","Calibri.ttf");

    }

    /**
     * Handles three menu items: adding a favourite, sharing the file, and opening settings;
     * anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        if (id == R.id.add_favorite) {
            // A favourite is inserted only when none exists for this name. A result of -1 is
            // treated as failure.
            if (!database.existsFavorite(fileInfo.name)) {
                final long rec = database.insertFavorite(fileInfo);
                String message = "";
                if (rec != -1L) {
                    message = getString(R.string.favadded);
                    final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView txt = view.findViewById(R.id.txtsms);
                    txt.setText(message);
                    txt.setTextColor(Color.WHITE);
                    view.setPadding(5, 5, 5, 1);
                    final Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                } else {
                    message = getString(R.string.favaddfail);
                    final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
                    final TextView txt = view.findViewById(R.id.txtsms);
                    txt.setText(message);
                    txt.setTextColor(Color.WHITE);
                    view.setPadding(5, 5, 5, 1);
                    final Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                }
            }
            // The item is reported handled even when the favourite already existed and nothing was
            // shown.
            return true;
        } else if (id == R.id.share_file) {
            // With unsaved changes, sharing first asks whether to save; otherwise the file's own
            // URI is shared as a PDF.
            if (hasChanges) {
                final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PdfViewActivity.this, R.style.AlertDialogTheme);
                final View sheetView = getLayoutInflater().inflate(R.layout.dialog_save_layout, null);
                dlgAlert.setView(sheetView);
                final ConfirmListener confirmListener = new ConfirmListener(PdfViewActivity.this);
                dlgAlert.setPositiveButton("OK", confirmListener);
                dlgAlert.setNegativeButton("Cancel", ShareCancelListener.INSTANCE);
                dlgAlert.create().show();
            } else {
                shareFile("application/pdf", fileUri);
            }
            return true;
        } else if (id == R.id.setting) {
            // On return, onResume reads the preferences again.
            startActivity(new Intent(this, MyPreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Configures and loads the viewer; an empty pwd means no password, and otherwise it is handed
     * to the configurator, with both branches sharing the draw callback and load listener set
     * after them.
     */
    public final void openDocument(final String pwd) {
        PDFView.Configurator configurator = null;
        if (!pwd.equals("")) {
            configurator = pdfView.new Configurator(new UriDocumentSource(fileUri), null);
            // lastPage is zero-based, as onStop stores pageIndex.
            configurator.defaultPage = lastPage;
            configurator.pageChangeListener = this;
            configurator.swipeEnabled = true;
            configurator.swipeHorizontal = swipeHorizontal;
            configurator.nightMode = nightMode;
            configurator.scrollHandle = new ScrollHandle(this);
            configurator.antialiasing = true;
            configurator.pageSnap = true;
            configurator.pageFling = true;
            configurator.password = pwd;
            // Only a password failure gets a message: it shows the invalid-password toast and
            // hides the controls, and other errors pass silently.
            configurator.errorListener = new ErrorListener() {
                @Override
                public void onError(final Throwable t) {
                    if (t instanceof PdfPasswordException) {
                        final String message = getString(R.string.invpwd);
                        LayoutInflater inflater = getLayoutInflater();
                        final View view = inflater.inflate(R.layout.toast_layout, null);
                        TextView tv = view.findViewById(R.id.txtsms);
                        tv.setText(message);
                        tv.setTextColor(Color.WHITE);
                        view.setPadding(5, 5, 5, 1);
                        final Toast toast = new Toast(PdfViewActivity.this);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();
                        PdfViewActivity.hideEditViews(PdfViewActivity.this);
                    }
                }
            };
            configurator.annotationRendering = true;
        } else {
            configurator = pdfView.new Configurator(new UriDocumentSource(fileUri), null);
            configurator.defaultPage = lastPage;
            configurator.pageChangeListener = this;
            configurator.swipeEnabled = true;
            configurator.swipeHorizontal = swipeHorizontal;
            configurator.nightMode = nightMode;
            configurator.scrollHandle = new ScrollHandle(this);
            configurator.antialiasing = true;
            configurator.pageSnap = true;
            configurator.pageFling = true;
            configurator.annotationRendering = true;
            configurator.errorListener = new ErrorListener() {
                @Override
                public void onError(final Throwable t) {
                    if (t instanceof PdfPasswordException) {
                        final String message = getString(R.string.invpwd);
                        LayoutInflater inflater = getLayoutInflater();
                        final View view = inflater.inflate(R.layout.toast_layout, null);
                        TextView tv = view.findViewById(R.id.txtsms);
                        tv.setText(message);
                        tv.setTextColor(Color.WHITE);
                        view.setPadding(5, 5, 5, 1);
                        final Toast toast = new Toast(PdfViewActivity.this);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();
                        PdfViewActivity.hideEditViews(PdfViewActivity.this);
                    }
                }
            };
        }
        // The layer callback runs for each page drawn, with the canvas at that page's origin and
        // pageW and pageH at the current zoom.
        configurator.callback = new ViewCallback() {

            @Override
            public void onLayerDrawn(final Canvas canvas, final float pageW, final float pageH, final int page) {
                // The annotations are kept in page space, the drawn page's size at zoom 1.
                pageWidth = pageW / pdfView.zoom;
                pageHeight = pageH / pdfView.zoom;
                final int saved = canvas.save();
                if (pdfDocument != null) {
                    // Annotations are drawn at the zoomed size, and they are filtered by
                    // pageIndex, the current page, not by the page being drawn.
                    drawAnnotations(canvas, pageW, pageH);
                }
                // From here the canvas is scaled by the zoom, so rectangles in page space land on
                // the zoomed page; restoreToCount undoes the scale.
                canvas.scale(pdfView.zoom, pdfView.zoom);
                final Paint paint = new Paint();
                // Selected text boxes not yet grouped are shaded in their colour.
                for (final PageHighlight ph : pageHighlights) {
                    if (ph.page == page + 1 && ph.selected && !ph.added) {
                        paint.setColor(ph.color);
                        paint.setAlpha(80);
                        canvas.drawRect(ph.rect, paint);
                    }
                }
                // Search matches are fractions of the page, with PDF y growing upward.
                paint.setColor(Color.YELLOW);
                paint.setAlpha(100);
                for (final PageSpec match : searchResults) {
                    if (match.page == page + 1) {
                        // With top 0.9 and pageHeight 1300, the match's top edge is drawn at 0.1 *
                        // 1300 = 130.
                        canvas.drawRect(match.bounds.getLeft() * pageWidth, (1 - match.bounds.getTop()) * pageHeight,
                                match.bounds.getRight() * pageWidth, (1 - match.bounds.getBottom()) * pageHeight, paint);
                    }
                }
                // The annotation hit last is framed.
                if (selectedAnnot != null && selectedAnnot.page == page) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(Color.BLUE);
                    canvas.drawRect(selectedAnnot.bounds, paint);
                }
                canvas.restoreToCount(saved);
            }
        };
        // LoadHandler receives the load-complete event, and load starts the loading.
        configurator.loadListener = new LoadHandler(this);
        configurator.load();
    }

    /**
     * The page shown becomes the current one, and the label shows it one-based with the count.
     */
    @Override
    public void onPageChanged(final int page, final int pageCount) {
        // onStop stores this index as the page to reopen.
        pageIndex = page;
        pageLabel.setText((page + 1) + " / " + pageCount);
    }


    /**
     * Restores the starting page and password after recreation; lastPage is the page the document
     * first opened at, not the page viewed last.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lastPage = savedInstanceState.getInt("lpagenum");
        password = savedInstanceState.getString("savepwd");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lpagenum", lastPage);
        outState.putString("savepwd", password);
    }


    /**
     * Hides the controls that need a loaded document after an open fails or the password is
     * rejected.
     */
    public static void hideEditViews(final PdfViewActivity activity) {
        activity.fabMain.setVisibility(View.GONE);
        activity.pageNumInput.setVisibility(View.GONE);
        activity.pageLabel.setVisibility(View.GONE);
        activity.searchView.setVisibility(View.GONE);
    }

    /**
     * Sends one URI through the system share chooser with read and write grants for the receiver;
     * if starting it fails, a share-failed toast is shown.
     */
    public final void shareFile(final String type, final Uri uri) {
        try {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share file via"));
        } catch (Exception ex) {
            final String message = getString(R.string.sharefail);
            final View view = getLayoutInflater().inflate(R.layout.toast_layout, null);
            TextView bodyText = view.findViewById(R.id.txtsms);
            bodyText.setText(message);
            bodyText.setTextColor(Color.WHITE);
            view.setPadding(5, 5, 5, 1);
            final Toast toast = new Toast(PdfViewActivity.this);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }
    }




    /**
     * After returning from settings, night mode is applied in place, while a changed swipe
     * direction needs a full reload with the stored password; a new touch listener is attached on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fileUri != null && pdfView != null) {
            nightMode = prefs.getBoolean("nightmode", false);
            pdfView.setNightMode(nightMode);
            if (swipeHorizontal != prefs.getBoolean("swipehor", false)) {
                swipeHorizontal = prefs.getBoolean("swipehor", false);
                openDocument(password);
            }
        }
        drawingView.setOnTouchListener(new DrawTouchListener());
    }

    /**
     * Each start of this screen adds one to MainActivity's static counter.
     */
    @Override
    public void onStart() {
        super.onStart();
        ++MainActivity.launchCount;
    }

    @Override
    public void onBackPressed() {
        // The superclass handling runs first; the save is then started on a single-use worker with
        // the activity passed to PdfSaveTask.
        super.onBackPressed();
        // The save task starts only when hasChanges is set and at least one annotation list or
        // removedAnnots is non-empty.
        if ((inkAnnots.size() > 0 || highlightInks.size() > 0 || highlights.size() > 0 || textAnnots.size() > 0
        || textGroups.size() > 0 || removedAnnots.size() > 0) && hasChanges) {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new PdfSaveTask(this));
            executor.shutdown();
        }
    }

    /**
     * Records the file among the recent entries and stores the current page against the URI
     * string; each step logs its own failure, so one cannot block the other.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (fileInfo != null) {
            if (fileInfo.name != null) {
                try {
                    // A recent entry is inserted once per name. The last page is inserted or
                    // updated, keyed by the uri string.
                    if (!database.existsRecent(fileInfo.name)) {
                        database.insertRecent(fileInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (!database.existsLastPage(fileUri.toString())) {
                // pageIndex is stored zero-based, and the startup query reads it back into
                // lastPage.
                database.insertLastPage(fileUri.toString(), pageIndex);
            } else {
                database.updateLastPage(fileUri.toString(), pageIndex);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Sizes use integer division: 500000 bytes gives 488 and "488 Kb", 1572864 bytes gives 1536 KB
     * and so "1 Mb", and anything under 1024 bytes reads "0 Kb".
     */
    public static String formatFileSize(final DocumentFile file) {
        final long sizeKb = file.length() / 1024L;
        String sizeStr = "";
        sizeStr = (sizeKb >= 1024L) ? (sizeKb / 1024L) + " Mb" : sizeKb + " Kb";
        return sizeStr;
    }

    /**
     * Shows the spinner only when showProgress is set, then runs SearchTask on a single-use worker
     * with the one-based start page.
     */
    public final void searchInBackground(final int pageStart, final String query) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new SearchTask(this, pageStart, query));
        executor.shutdown();
    }

    /**
     * Maps PDF text bounds, which have their origin bottom-left, to page space, which has its
     * origin top-left. For example, with width 612, pageWidth 720 and left 306, x is 360. With height
     * 792, pageHeight 1300 and top 792, top is 0.
     */
    public void loadTextBoxes(final List<PageSpec> list) {
        for (final PageSpec spec:
                list) {
            // spec.width and spec.height are the PDF page size that the bounds are measured
            // against.
            final RectF rectF = new RectF(spec.bounds.getLeft() / spec.width * PdfViewActivity.this.pageWidth,
                    pageHeight-spec.bounds.getTop() / spec.height * PdfViewActivity.this.pageHeight,
                    spec.bounds.getRight() / spec.width * PdfViewActivity.this.pageWidth,
                    pageHeight-spec.bounds.getBottom() / spec.height * PdfViewActivity.this.pageHeight);
            final PageHighlight ph = new PageHighlight();
            ph.index = spec.index;
            // Each box takes the colour current when it is loaded, not when it is later selected.
            ph.color = PdfViewActivity.this.inkColor;
            ph.page = spec.page;
            ph.rect = rectF;
            ph.spec = spec;
            // Boxes are appended, not replaced; loadPageAnnots keeps a page from loading twice
            // through pagesPreloaded.
            pageHighlights.add(ph);
        }
    }

    /**
     * Loads the current page's text boxes on a worker thread unless that one-based page is already
     * recorded.
     */
    public final void loadPageAnnots() {
        if (pagesPreloaded.size() <= 0 || !pagesPreloaded.containsKey(pageIndex + 1)) {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final PageTextBoxLoader preloader = new PageTextBoxLoader(fileUri, PdfViewActivity.this, password);
                        preloader.load(pdfDocument, pageIndex + 1);
                        // The page is recorded only when load returns without throwing, so a page
                        // that fails is tried again on the next call.
                        pagesPreloaded.put(pageIndex + 1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Reads the first four numbers of a quad array as x1, y1, x2, y2 in PDF units on a page of
     * cWidth by cHeight, and returns both the flipped page-space box and the raw PDF rectangle.
     * For example x1 100, y1 700, x2 200, y2 720 on 612 by 792 with page space 720 by 1300 give
     * left 117.6, top 118.2, right 235.3 and bottom 151.0.
     */
    public static PageBounds toTextRect(final PdfViewActivity activity, final PdfArray quads, final float cWidth, final float cHeight) {
        final PageBounds pageBounds = new PageBounds();
        final float x1 = (float) quads.getAsNumber(0).doubleValue();
        final float y1 = (float) quads.getAsNumber(1).doubleValue();
        final float x2 = (float) quads.getAsNumber(2).doubleValue();
        final float y2 = (float) quads.getAsNumber(3).doubleValue();
        final RectF rect = new RectF();
        rect.left = activity.pageWidth * x1 / cWidth;
        rect.top = activity.pageHeight - activity.pageHeight * y2 / cHeight;
        rect.right = activity.pageWidth * x2 / cWidth;
        rect.bottom = activity.pageHeight - activity.pageHeight * y1 / cHeight;
        pageBounds.bounds = rect;
        pageBounds.pdfRect = new Rectangle(x1, y1, x2, y2);
        return pageBounds;
    }

    /**
     * Adds a typed text at the last touch-down point on the current page; an unlisted language
     * code gets the default font, and the box is sized with a default Paint.
     */
    public static void addTextAnnot(final PdfViewActivity activity, final String language, final String text) {
        final TextAnnotation ta = new TextAnnotation(text);
        final String font = activity.fontByLanguage.get(language);
        ta.fontName = font == null ? "Calibri.ttf" : font;
        final PointF pt = activity.toPagePoint(activity.downX, activity.downY);
        final Paint paint = new Paint();
        final float ascent = -paint.ascent();
        final int textWidth = (int) (paint.measureText(ta.text) + 4.5F);
        final int lineHeight = (int) (paint.descent() + ascent + 4.5F);
        // ta.bounds and rect are the same object, so the later widening by 10 and the new bottom
        // both change the stored bounds.
        final RectF rect = new RectF(pt.x, pt.y, textWidth + pt.x, lineHeight + pt.y);
        ta.bounds = rect;
        rect.right = rect.left + textWidth + 10.0F;
        final String[] lines = text.split("\n");
        // The width comes from the whole string, while the height grows per line: with a line
        // height of 16 and three lines the box is (16 + 10) * 3 = 78 tall.
        ta.bounds.bottom = ta.bounds.top + (lineHeight + 10) * lines.length;
        ta.pageIndex = activity.pageIndex;
        ta.color = activity.inkColor;
        activity.textAnnots.add(ta);
        // pending tells drawAnnotations to load the font asset, and tells undoLast the text may be
        // removed.
        ta.pending = true;
        activity.hasChanges = true;
        activity.pdfView.invalidate();
    }

    /**
     * In select-text mode the result is always true. Otherwise it reports whether anything was
     * removed. A removed selection goes to removedAnnots marked removed.
     */
    public final boolean undoLast() {
        boolean result = true;
        boolean done = false;
        // Removes the selected hit from the list its type names, by the index taken with indexOf
        // when it was hit: 0 square, 1 ink, 5 highlight ink, 2 text markup, 3 text, 4 image or
        // pending text.
        if (selectedAnnot != null) {
            int type = selectedAnnot.type;
            if (type == 0 && squares.size() > 0) {
                squares.remove(selectedAnnot.index);
                done = true;
            } else if (type == 1 && inkAnnots.size() > 0) {
                inkAnnots.remove(selectedAnnot.index);
                done = true;
            } else if (type == 5) {
                if (highlightInks.size() > 0) {
                    highlightInks.remove(selectedAnnot.index);
                    done = true;
                }
            } else if (type == 2 && textMarkups.size() > 0) {
                textMarkups.remove(selectedAnnot.index);
                done = true;
            } else if (type == 3 && textAnnots.size() > 0) {
                textAnnots.remove(selectedAnnot.index);
                done = true;
            } else if (type == 4) {
                // Images and pending texts share type 4; the hit one has the selection's bounds.
                if (selectedAnnot.index < imageAnnots.size() && imageAnnots.get(selectedAnnot.index).bounds == selectedAnnot.bounds) {
                    imageAnnots.remove(selectedAnnot.index);
                    done = true;
                } else if (pendingTexts.size() > 0) {
                    pendingTexts.remove(selectedAnnot.index);
                    done = true;
                }
            }
            if (done) {
                // The hit is kept after removal, marked removed, in removedAnnots.
                selectedAnnot.removed = true;
                removedAnnots.add(selectedAnnot);
            }
        }
        // Highlight mode drops the newest rectangle whether or not a selection was removed.
        if (highlightMode && highlights.size() > 0) {
            this.highlights.remove(highlights.size() - 1);
            this.drawingView.active = false;
            done = true;
        }
        // Once a selected annotation is removed, the mode's last stroke stays.
        if (drawMode && inkAnnots.size() > 0 && !done) {
            inkAnnots.remove(inkAnnots.size() - 1);
            if (selectedAnnot!=null) {
                if (selectedAnnot.type==1) {
                    inkAnnots.remove(selectedAnnot.index);
                }
            }
            done = true;
        }
        // Only text added in this session, still pending, can be removed this way; done is set
        // even when the newest text is not pending.
        if (addTextMode && textAnnots.size() > 0) {
            final TextAnnotation ta = textAnnots.get(textAnnots.size()-1);
            if (ta.pending) {
                textAnnots.remove(ta);
            }
            this.drawingView.active = false;
            done = true;
        }
        if (selectTextMode) {
            for (final PageHighlight ph : pageHighlights) {
                // A box counts as in range when it overlaps the drag vertically, the same test the
                // drag uses to select it.
                final boolean intersects = selectStart != null
                        && ph.rect.bottom > selectStart.y && selectEnd.y > ph.rect.top;
                if (ph.selected && intersects && ph.page == pageIndex + 1) {
                    ph.selected = false;
                    ph.added = false;
                }
            }
            for (final TextMarkup textMarkup : textGroups) {
                if (selectStart != null) {
                    final float topStart = selectStart.y;
                    // Groups on the current page whose top is at or below the range start are
                    // dropped.
                    if (textMarkup.bounds.top >= topStart && textMarkup.page == pageIndex + 1) {
                        textGroups.remove(textMarkup);
                    }
                }
            }
            // Clearing the start makes the next call select nothing until a new drag.
            this.selectStart = null;
        } else {
            result = done;
        }
        return result;
    }

    /**
     * Needs a non-empty list, because get(0) is read before the loop. Consecutive specs with the
     * same bounds top form one line of text.
     */
    public void searchPageText(final List<PageSpec> specsList, final String query) {
        // Each call replaces the results, so they hold only the hits of the page list passed in.
        searchResults.clear();
        PageSpec lineStart = specsList.get(0);
        PageSpec lastItem = null;
        String sb = "";
        for (final PageSpec ps:
                specsList) {
            // A line is tested against its first spec's top: "Hel" and "lo" at 700 join as
            // "Hello", then "World" at 680 closes that line, and a query "hello" adds a hit from
            // the left of "Hel" to the right of "lo".
            if (ps.bounds.getTop() == lineStart.bounds.getTop()) {
                sb = sb + ps.text;
                lastItem = ps;
            } else {
                if (!sb.trim().equals("")) {
                    if (sb.toLowerCase().contains(query.toLowerCase())) {
                        PageSpec match = new PageSpec();
                        match.bounds.setLeft(lineStart.bounds.getLeft() / lineStart.width);
                        match.bounds.setRight(lastItem.bounds.getRight() / lineStart.width);
                        match.bounds.setTop(lineStart.bounds.getTop() / lineStart.height);
                        match.bounds.setBottom(lineStart.bounds.getBottom() / lineStart.height);
                        match.page = lineStart.page;
                        searchResults.add(match);
                    }
                }
                sb = ps.text;
                lineStart = ps;
                lastItem = ps;
            }
        }
        // The last line is tested against the query the same way, and its bounds are fractions
        // too, so 306 on a 612 width gives 0.5.
        if (!sb.toLowerCase().contains(query.toLowerCase())) {
            return;
        }
        PageSpec match = new PageSpec();
        match.bounds.setLeft(lineStart.bounds.getLeft() / lineStart.width);
        match.bounds.setRight(lastItem.bounds.getRight() / lineStart.width);
        match.bounds.setTop(lineStart.bounds.getTop() / lineStart.height);
        match.bounds.setBottom(lineStart.bounds.getBottom() / lineStart.height);
        match.page = lineStart.page;
        searchResults.add(match);
    }

    /**
     * Walks selected highlights not yet marked added, line by line, where a line is the run of
     * items with equal bounds top. Marking them added keeps a later call from grouping them again.
     */
    public final void groupSelectedText() {
        String sb = "";
        PageSpec prevItem = null;
        PageSpec firstItem = null;
        PageSpec lastItem = null;
        float left = 0, top = 0, right = 0, bottom = 0;
        ArrayList<Quad> quads = new ArrayList<>();
        for (final PageHighlight ph:
                pageHighlights) {
            if (ph.selected && !ph.added) {
                ph.added = true; //mark as added
                // The first selected box starts the bounds; in PDF units top collects the lowest
                // bounds bottom and bottom the highest bounds top, so with y growing up the union
                // runs from (left, top) to (right, bottom).
                if (prevItem == null) {
                    prevItem = ph.spec;
                    left = prevItem.bounds.getLeft();
                    top = prevItem.bounds.getBottom();
                    firstItem = prevItem;
                }
                final PageSpec item = ph.spec;
                // prevItem is the first box of the line being built, so equal tops join the same
                // line.
                if (item.bounds.getTop() == prevItem.bounds.getTop()) {
                    sb = sb + item.text;
                    lastItem = item;
                } else {
                    // A line with fewer than two non-space characters gets no quad.
                    if (sb.trim().length() > 1) {
                        //save rectf and sb
                        final Quad quad = new Quad();
                        float lineRight = lastItem.bounds.getRight();
                        right = lineRight > right ? lineRight : right;
                        if (lastItem == firstItem) {
                            lineRight = prevItem.bounds.getRight();
                        }
                        // The quad runs from the line start's left to the line's right edge and
                        // takes its height from the line start.
                        quad.pdfRect = new Rectangle(prevItem.bounds.getLeft(), prevItem.bounds.getBottom(), lineRight, prevItem.bounds.getTop());
                        right = prevItem.bounds.getRight() > right ? prevItem.bounds.getRight() : right;
                        left = quad.pdfRect.getLeft() < left ? quad.pdfRect.getLeft() : left;
                        bottom = quad.pdfRect.getTop() > bottom ? quad.pdfRect.getTop() : bottom;
                        top = quad.pdfRect.getBottom() < top ? quad.pdfRect.getBottom() : top;
                        quads.add(quad);
                    }
                    //start a new cluster line
                    prevItem = ph.spec;
                    sb = prevItem.text;
                }
            }
        }
        // The last line is closed here, since no change of top follows it; lastItem is null only
        // when no box on a shared line was seen.
        if (prevItem != null && lastItem != null) {
            if (sb.length() > 1) {
                //save rectf and sb
                final Quad quad = new Quad();
                final float lineRight = lastItem.bounds.getRight();
                right = lineRight > right ? lineRight : right;
                quad.pdfRect = new Rectangle(prevItem.bounds.getLeft(), prevItem.bounds.getBottom(),
                        lastItem == firstItem ? prevItem.bounds.getRight() : lineRight, prevItem.bounds.getTop());
                quads.add(quad);
                left = quad.pdfRect.getLeft() < left ? quad.pdfRect.getLeft() : left;
                bottom = quad.pdfRect.getTop() > bottom ? quad.pdfRect.getTop() : bottom;
                top = quad.pdfRect.getBottom() < top ? quad.pdfRect.getBottom() : top;
            }
            final TextMarkup textInfo = new TextMarkup();
            textInfo.page = prevItem.page;
            textInfo.color = inkColor;
            textInfo.markupType = markupType;
            textInfo.quads = quads;
            // The group's PDF rectangle gets 10 extra units below its lowest line.
            textInfo.pdfRect = new Rectangle(left, top - 10f, right, bottom);
            // Page-space bounds scale PDF units by pageWidth over the spec width, so left 72 on a
            // 612 width with pageWidth 720 gives 84.7; y is scaled without flipping.
            textInfo.bounds = new RectF(left * pageWidth / prevItem.width,
                    bottom * pageHeight / prevItem.height,
                    right * pageWidth / prevItem.width, top * pageHeight / prevItem.height);
            textGroups.add(textInfo);
        }
    }

    /**
     * Converts a view pixel into page space at zoom 1, relative to the current page's top-left
     * corner.
     */
    public final PointF toPagePoint(final float x, final float y) {
        final float xOffset = pdfView.getCurrentXOffset();
        final float yOffset = pdfView.getCurrentYOffset();
        // Offsets are negative once scrolled: with yOffset -1800, touch y 200 and zoom 2, y is
        // (1800 + 200) / 2 = 1000.
        float x2 = (-xOffset + x) / pdfView.zoom;
        float y2 = (-yOffset + y) / pdfView.zoom;
        if (pdfView.swipeVertical) {
            // The page's offset along the scroll axis and its cross-axis offset are taken at zoom
            // 1; a page starting at 800 turns that 1000 into 200. The offsets are always those of
            // pageIndex, even for a touch on a neighbouring page.
            x2 = x2 - pdfView.pdfFile.getSecondaryOffset(pageIndex, 1.0f);
            y2 = y2 - pdfView.pdfFile.getPageOffset(pageIndex, 1.0f);
        } else {
            x2 = x2 - pdfView.pdfFile.getPageOffset(pageIndex, 1.0f);
            y2 = y2 - pdfView.pdfFile.getSecondaryOffset(pageIndex, 1.0f);
        }
        return new PointF(x2, y2);
    }

    /**
     * Two coordinate spaces are mixed here. Squares, textMarkups and textGroups use PDF units
     * scaled by pWidth and pHeight, with y flipped because PDF y grows upward. Ink, highlights,
     * text boxes and images use page-space units scaled by pageWidth and pageHeight, with y not
     * flipped.
     */
    public final void drawAnnotations(Bitmap bitmap) {
        // The bitmap's pixel size stands for the page's drawn size.
        drawAnnotations(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Draws the current page's annotations on a canvas of the page's size, width by height.
     */
    public final void drawAnnotations(Canvas canvas, float width, float height) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // iText gives the current page's size in PDF points and counts pages from one.
        final float pWidth = pdfDocument.getPageSize(pageIndex+1).getWidth();
        final float pHeight = pdfDocument.getPageSize(pageIndex+1).getHeight();
        // The Paint is shared by all loops, so each loop sets the style it needs before drawing.
        canvas.save();
        for (final SquareAnnotation sq : squares) {
            if (pageIndex == sq.pageIndex) {
                paint.setColor(sq.color);
                paint.setStrokeWidth(sq.strokeWidth);
                // On a 1440 by 2600 canvas over a 612 by 792 page, a left of 100 lands at 235.3
                // and a top of 700 at 2600 - 2298.0 = 302.0.
                RectF r = new RectF(sq.pdfRect.getLeft() * width / pWidth,
                        height-sq.pdfRect.getTop() * height / pHeight,
                        sq.pdfRect.getRight() * width / pWidth, height-sq.pdfRect.getBottom() * height / pHeight);
                canvas.drawRect(r,paint);
            }
        }
        canvas.restore();
        Path drawPath = new Path();
        canvas.save();
        for (final InkAnnotation ia : inkAnnots) {
            if (pageIndex == ia.pageIndex) {
                paint.setColor(ia.color);
                paint.setStrokeWidth(ia.strokeWidth);
                // Points scale by width over pageWidth, so x 360 with pageWidth 720 lands at 720
                // on a 1440-wide canvas; one Path is reused and reset after each stroke.
                drawPath.moveTo(ia.paths.get(0).center.x * width / pageWidth, ia.paths.get(0).center.y * height / pageHeight);
                for (int n = 1; n < ia.paths.size(); n++) {
                    drawPath.lineTo(ia.paths.get(n).center.x * width / pageWidth, ia.paths.get(n).center.y * height / pageHeight);
                }
                canvas.drawPath(drawPath, paint);
                drawPath.reset();
            }
        }
        canvas.restore();
        Path hlPath = new Path();
        for (final InkAnnotation ia : highlightInks) {
            if (pageIndex == ia.pageIndex) {
                canvas.save();
                // Highlight strokes are filled, and their path is shrunk by half about the centre
                // of their bounds: with the centre at x 200, a point at 300 moves to 250.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ia.color);
                paint.setStrokeWidth(ia.strokeWidth * 2f);
                hlPath.moveTo(ia.paths.get(0).center.x * width / pageWidth, ia.paths.get(0).center.y * height / pageHeight);
                for (int n = 1; n < ia.paths.size(); n++) {
                    hlPath.lineTo(ia.paths.get(n).center.x * width / pageWidth, ia.paths.get(n).center.y * height / pageHeight);
                }
                Matrix matrix = new Matrix();
                RectF r = new RectF(ia.bounds.left * width / pageWidth, ia.bounds.top * height / pageHeight,
                        ia.bounds.right * width / pageWidth, ia.bounds.bottom * height / pageHeight);
                // The matrix is still the identity here, so mapRect leaves r as it was.
                matrix.mapRect(r);
                matrix.postScale(0.5f, 0.5f, r.centerX(), r.centerY());
                hlPath.transform(matrix);
                canvas.drawPath(hlPath, paint);
                hlPath.reset();
                canvas.restore();
            }
        }
        canvas.save();
        for (final TextMarkup textMarkup : textMarkups) {
            if (pageIndex == textMarkup.page) {
                //use text info to generate bounds for strikethrough ,underline , highlight
                if (textMarkup.markupType == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(textMarkup.color);
                    // Type 0 fills each quad at alpha 100 over the text.
                    paint.setAlpha(100);
                    for (final Quad quad : textMarkup.quads) {
                        RectF r = new RectF(quad.pdfRect.getLeft() * width / pWidth, height - quad.pdfRect.getTop() * height / pHeight,
                                quad.pdfRect.getRight() * width / pWidth, height - quad.pdfRect.getBottom() * height / pHeight);
                        canvas.drawRect(r, paint);
                    }
                } else if (textMarkup.markupType == 1) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(textMarkup.color);
                    for (final Quad quad : textMarkup.quads) {
                        // The line goes through the quad's middle: with top 700 and height 12 it
                        // sits at PDF y 694, then is flipped.
                        float y = height-(quad.pdfRect.getTop() - quad.pdfRect.getHeight() / 2) * height / pHeight;
                        canvas.drawLine(quad.pdfRect.getLeft() * width / pWidth, y,
                                quad.pdfRect.getRight() * width / pWidth, y, paint);
                    }

                } else if (textMarkup.markupType == 2) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(textMarkup.color);
                    for (final Quad quad : textMarkup.quads) {
                        // Here the line sits 2 PDF units under the quad's bottom, while the group
                        // branch below offsets it by 2 pixels.
                        float y = height-(quad.pdfRect.getBottom() - 2) * height / pHeight;
                        canvas.drawLine(quad.pdfRect.getLeft() * width / pWidth, y,
                                quad.pdfRect.getRight() * width / pWidth, y, paint);
                    }
                }

            }
        }
        canvas.restore();
        canvas.save();
        for (final MarkupAnnotation ma : highlights) {
            if (pageIndex == ma.page) {
                canvas.save();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ma.strokeWidth);
                paint.setColor(ma.color);
                // Highlight rectangles are in page space with y pointing down, so they are only
                // scaled.
                RectF r = new RectF(ma.left * width / pageWidth, ma.top * height / pageHeight,
                        ma.right * width / pageWidth, ma.bottom * height / pageHeight);
                canvas.drawRect(r, paint);
                canvas.restore();
            }
        }

        for (final TextMarkup textMarkup : textGroups) {
            // Text groups keep one-based pages.
            if (textMarkup.page != pageIndex + 1) continue;
            if (textMarkup.markupType == 0) {
                canvas.save();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textMarkup.color);
                paint.setAlpha(100);
                for (final Quad quad : textMarkup.quads) {
                    RectF r = new RectF(quad.pdfRect.getLeft() * width / pWidth, height - quad.pdfRect.getTop() * height / pHeight,
                            quad.pdfRect.getRight() * width / pWidth, height-quad.pdfRect.getBottom() * height / pHeight);
                    canvas.drawRect(r,paint);
                }
                canvas.restore();
            } else if (textMarkup.markupType == 1) {
                canvas.save();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(textMarkup.color);
                paint.setStrokeWidth(3f);
                for (final Quad quad : textMarkup.quads) {
                    float y = height-(quad.pdfRect.getTop() - Math.abs(quad.pdfRect.getHeight()) / 2) * height / pHeight;
                    canvas.drawLine(quad.pdfRect.getLeft() * width / pWidth, y,
                            quad.pdfRect.getRight() * width / pWidth, y, paint);
                }
            } else if (textMarkup.markupType == 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(textMarkup.color);
                paint.setStrokeWidth(2f);
                for (final Quad quad : textMarkup.quads) {
                    float y = height + 2 - quad.pdfRect.getBottom() * height / pHeight;
                    canvas.drawLine(quad.pdfRect.getLeft() * width / pWidth, y,
                            quad.pdfRect.getRight() * width / pWidth, y, paint);
                }
            }
        }
        canvas.save();
        for (final TextAnnotation ta : textAnnots) {
            if (pageIndex == ta.pageIndex) {
                paint.setTextSize(14f);
                paint.setStyle(Paint.Style.FILL);
                if (ta.pending) {
                    if (ta.fontName ==null) {
                        ta.fontName = "Calibri.ttf";
                    }
                    // The font asset is loaded again on every draw, and only for pending texts.
                    paint.setTypeface(Typeface.createFromAsset(getAssets(), ta.fontName));
                }
                paint.setColor(ta.color);
                String[] lines = ta.text.split("\n");
                for (int n = 0; n<lines.length;n++) {
                    float y = (ta.bounds.top + n * 20) * height/pageHeight;
                    canvas.drawText(lines[n], ta.bounds.left*width/pageWidth, y, paint);
                }
            }
        }
        canvas.save();
        for (final TextAnnotation ta : pendingTexts) {
            if (pageIndex == ta.pageIndex) {
                paint.setTextSize(14f);
                paint.setStyle(Paint.Style.FILL);
                Paint boxPaint = new Paint();
                // Each pending text gets a rounded box shaded from white to its fillColor,
                // with bold italic 20 px text centred vertically.
                boxPaint.setShader(new LinearGradient(ta.bounds.left * width / pageWidth, ta.bounds.top * height / pageHeight,
                        ta.bounds.right * width / pageWidth, ta.bounds.bottom * height / pageHeight, Color.WHITE, ta.fillColor, Shader.TileMode.CLAMP));
                RectF r = new RectF(ta.bounds.left * width / pageWidth, ta.bounds.top * height / pageHeight,
                        ta.bounds.right * width / pageWidth, ta.bounds.bottom * height / pageHeight);
                canvas.drawRoundRect(r, 10,  10, boxPaint);
                paint.setColor(ta.color);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                paint.setTextSize(20f);
                // The baseline sits near the box's vertical middle, 5 pixels lower, with the text
                // 20 page units in from the left.
                float y = (ta.bounds.top + Math.abs(ta.bounds.height()) / 2) * height / pageHeight;
                canvas.drawText(ta.text, (ta.bounds.left + 20f) * width / pageWidth , y + 5, paint);
            }
        }
        canvas.save();
        for (final ImageAnnotation image: imageAnnots) {
            if (pageIndex==image.pageIndex && image.selection.first!=null) {
                int w = (int) (image.bounds.width()* width / pageWidth);
                int h = (int) (image.bounds.height() * height / pageHeight);
                Paint tPaint = null;
                // For a locked image, DST_OUT clears the bitmap wherever the image is opaque
                // instead of painting it.
                if (image.locked) {
                    tPaint = new Paint();
                    tPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                }
                // The bitmap is scaled to the box on every draw, without filtering, and drawn at
                // the box's top-left.
                Bitmap scaledImage = Bitmap.createScaledBitmap(image.selection.first,w,h,false);
                canvas.drawBitmap(scaledImage,image.bounds.left*width/pageWidth, image.bounds.top*height /pageHeight, tPaint);
            }
        }

    }

    /**
     * Writes one rectangle as a PDF square annotation; the pageHeight and pageWidth parameters,
     * not the fields of those names, convert its percentages to PDF units with y flipped.
     */
    public void writeHighlight(final MarkupAnnotation annot, final float pageHeight, final float pageWidth, final PdfStamper stamper) {
        final Rectangle aBox =
                new Rectangle(annot.leftPercent * pageWidth / 100.0f, (pageHeight - 5.0f) - annot.bottomPercent * pageHeight / 100.0f
                        , annot.rightPercent * pageWidth / 100f, pageHeight - annot.topPercent * pageHeight / 100.0f);
        final PdfAnnotation annotation = new PdfAnnotation(stamper.getWriter(), aBox);
        annotation.put(PdfName.SUBTYPE, PdfName.SQUARE);
        annotation.setColor(new com.itextpdf.text.BaseColor(annot.color));
        annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
        // The border is half the stroke width, so a stroke of 8 gives a border of 4, and the print
        // flag lets the annotation print.
        annotation.put(PdfName.BS, new PdfBorderDictionary(annot.strokeWidth / 2.0f, 0, null));
        final int pageNum = annot.page + 1;
        // The stamper counts pages from one, while the annotation's page is zero-based.
        stamper.addAnnotation(annotation, pageNum);
    }

    /**
     * Handles every overlay touch: it first hit-tests annotations on the current page in a fixed
     * order, then acts on down, move or up by whichever mode is set.
     */
    public class DrawTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final DrawingView view = (DrawingView) v;
            AnnotationHit match = null;
            try {
                // The hit test is inclusive at the left and right edges and exclusive at the top
                // and bottom.
                final PointF pt = toPagePoint(event.getX(), event.getY());
                // the first annotation hit on the current page wins
                if (squares.size() > 0) {
                    // Check square
                    for (final SquareAnnotation sq : squares) {
                        if (pt.x >= sq.bounds.left && pt.x <= sq.bounds.right && (pt.y > sq.bounds.top && pt.y < sq.bounds.bottom)) {
                            if (sq.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = sq.bounds;
                                match.page = sq.pageIndex;
                                match.type = 0; //0 -> square
                                // The stored index comes from indexOf and is what undoLast removes
                                // by.
                                match.index = squares.indexOf(sq);
                                match.pdfRect = sq.pdfRect;
                                break;
                            }
                        }
                    }
                }
                if (match == null && inkAnnots.size() > 0) {
                    for (final InkAnnotation ia : inkAnnots) {
                        if (pt.x >= ia.bounds.left && pt.x <= ia.bounds.right && (pt.y > ia.bounds.top && pt.y < ia.bounds.bottom)) {
                            if (ia.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = ia.bounds;
                                match.page = ia.pageIndex;
                                match.type = 1; //1 -> ink
                                match.index = inkAnnots.indexOf(ia);
                                match.pdfRect = ia.pdfRect;
                                break;
                            }
                        }
                    }
                }
                if (match == null && highlightInks.size() > 0) {
                    for (final InkAnnotation ia : highlightInks) {
                        if (pt.x >= ia.bounds.left && pt.x <= ia.bounds.right && (pt.y > ia.bounds.top && pt.y < ia.bounds.bottom)) {
                            if (ia.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = ia.bounds;
                                match.page = ia.pageIndex;
                                match.type = 5; //5 -> ink highlight
                                match.index = highlightInks.indexOf(ia);
                                match.pdfRect = ia.pdfRect;
                                break;
                            }
                        }
                    }
                }
                if (match == null && textAnnots.size() > 0) {
                    for (final TextAnnotation ti : textAnnots) {
                        if (pt.x >= ti.bounds.left && pt.x <= ti.bounds.right && (pt.y > ti.bounds.top && pt.y < ti.bounds.bottom)) {
                            if (ti.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = ti.bounds;
                                match.page = ti.pageIndex;
                                match.type = 3; //3 -> text
                                match.index = textAnnots.indexOf(ti);
                                match.pdfRect = ti.pdfRect;
                                break;
                            }
                        }
                    }
                }
                if (match == null && imageAnnots.size() > 0) {
                    for (final ImageAnnotation pi : imageAnnots) {
                        if (pt.x >= pi.bounds.left && pt.x <= pi.bounds.right && (pt.y > pi.bounds.top && pt.y < pi.bounds.bottom)) {
                            if (pi.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = pi.bounds;
                                match.page = pi.pageIndex;
                                match.type = 4; //4 -> image
                                match.index = imageAnnots.indexOf(pi);
                                match.pdfRect = pi.pdfRect;
                                break;
                            }
                        }
                    }
                }
                if (match == null && pendingTexts.size() > 0) {
                    for (final TextAnnotation pi : pendingTexts) {
                        if (pt.x >= pi.bounds.left && pt.x <= pi.bounds.right && (pt.y > pi.bounds.top && pt.y < pi.bounds.bottom)) {
                            if (pi.pageIndex == pageIndex) {
                                match = new AnnotationHit();
                                match.bounds = pi.bounds;
                                match.page = pi.pageIndex;
                                match.type = 4;
                                match.index = pendingTexts.indexOf(pi);
                                match.pdfRect = pi.pdfRect;
                                break;
                            }
                        }
                    }
                }
                // Text markups are tested last, so any other annotation under the finger wins over
                // them.
                if (textMarkups.size() > 0) {
                    if (match == null) {
                        for (final TextMarkup textMarkup : textMarkups) {
                            if (pt.x >= textMarkup.bounds.left && pt.x <= textMarkup.bounds.right) {
                                if (pt.y > textMarkup.bounds.top && pt.y < textMarkup.bounds.bottom) {
                                    if (textMarkup.page == pageIndex) {
                                        match = new AnnotationHit();
                                        match.bounds = textMarkup.bounds;
                                        match.page = textMarkup.page;
                                        match.type = 2; //2 -> text markup
                                        match.pdfRect = textMarkup.pdfRect;
                                        match.index = textMarkups.indexOf(textMarkup);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The selection is replaced on every event, moves and lifts included, so a miss clears
            // it; a hit redraws, shows the clear button and sets hasChanges.
            selectedAnnot = match;
            if (selectedAnnot != null) {
                pdfView.invalidate();
                btClear.setVisibility(View.VISIBLE);
                hasChanges = true;
            }
            // With no mode set and nothing hit, returning false leaves the event unconsumed by
            // this listener.
            if (!highlightMode && !drawMode && !selectTextMode && !groupMode && !addTextMode && selectedAnnot==null) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The down point is kept on the overlay, which uses it while a highlight is
                // dragged, and in downX and downY for later steps.
                view.left = event.getX();
                view.top = event.getY();
                downX = view.left;
                downY = view.top;
                if (!drawMode) {
                    if (highlightMode) {
                        view.invalidate();
                        view.active = true;
                    } else if (selectTextMode) {
                        view.invalidate();
                    } else if (addTextMode) {
                        // Asks for multi-line text; LanguageIdClickListener handles OK and
                        // CancelDialogListener handles Cancel.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewActivity.this, R.style.AlertDialogTheme);
                        final EditText text = new EditText(PdfViewActivity.this);
                        text.setSingleLine(false);
                        text.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        text.setVerticalScrollBarEnabled(true);
                        text.setMovementMethod(ScrollingMovementMethod.getInstance());
                        text.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                        text.setPadding(10, 10,10,10);
                        text.setHint("Enter text");
                        text.setBackgroundColor(Color.TRANSPARENT);
                        builder.setView(text);
                        builder.setPositiveButton(getString(R.string.ok), new LanguageIdClickListener(PdfViewActivity.this, text));
                        builder.setNegativeButton(getString(R.string.cancel), new CancelDialogListener(PdfViewActivity.this));
                        builder.show();
                    }
                } else {
                    // A new stroke starts with its first point and is added at once so it shows
                    // while drawing; its percentages are of the page size, so x 360 on a 720 page
                    // gives 50.
                    currentInk = new InkAnnotation();
                    final PointF startPt = toPagePoint(downX, downY);
                    InkPoint st = new InkPoint(startPt);
                    st.xPercent = startPt.x / pageWidth * 100;
                    st.yPercent = startPt.y / pageHeight * 100;
                    currentInk.paths.add(st);
                    currentInk.color = inkColor;
                    currentInk.strokeWidth = strokeWidth;
                    currentInk.pageIndex = pageIndex;
                    currentInk.closed = true;
                    inkAnnots.add(currentInk);
                    pdfView.invalidate();
                }
            } else {
                // Every event other than a down updates the end corner, so the up position is the
                // last one recorded.
                view.right = event.getX();
                view.bottom = event.getY();
                moveX = view.right; moveY = view.bottom;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (drawMode) {
                        final PointF movePt = toPagePoint(moveX, moveY);
                        InkPoint st = new InkPoint(movePt);
                        st.xPercent = movePt.x / pageWidth * 100;
                        st.yPercent = movePt.y / pageHeight * 100;
                        currentInk.paths.add(st);
                        pdfView.invalidate();
                    } else if (highlightMode) {
                        view.invalidate();
                        view.active = true;
                        pdfView.invalidate();
                    } else if (selectTextMode) {
                        final float xDiff = Math.abs(moveX - downX);
                        final float yDiff = Math.abs(downY - moveY);
                        //Start a range selection
                        if (xDiff > 5.0f && yDiff > 5.0f) {
                            selectStart = toPagePoint(view.left, view.top);
                            selectEnd = toPagePoint(view.right, view.bottom);
                            // The page's text boxes that overlap the range vertically are
                            // selected, as undoLast unselects them.
                            for (final PageHighlight ph : pageHighlights) {
                                // Only vertical overlap is tested, so whole lines inside the drag
                                // are selected.
                                if (ph.page == pageIndex + 1 && ph.rect.bottom > selectStart.y && selectEnd.y > ph.rect.top) {
                                    ph.selected = true;
                                }
                            }
                            pdfView.invalidate();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //finger lifted
                    if (drawMode) {
                        // The stroke is already in inkAnnots, so lifting only marks the change and
                        // redraws.
                        hasChanges = true;
                        pdfView.invalidate();
                    } else if (highlightMode) {
                        hasChanges = true;
                        PointF startPt = toPagePoint(downX, downY);
                        PointF endPt = toPagePoint(moveX, moveY);
                        // The rectangle is taken from the down and last-move points in page space,
                        // with its percentages stored for writing to the PDF; a start x of 72 on a
                        // 720 page gives 10.
                        MarkupAnnotation markup = new MarkupAnnotation(startPt.x, startPt.y, endPt.y, endPt.x, pageIndex, "");
                        markup.color = inkColor;
                        markup.strokeWidth = strokeWidth;
                        markup.leftPercent = startPt.x / pageWidth * 100;
                        markup.topPercent = startPt.y / pageHeight * 100;
                        markup.rightPercent = endPt.x / pageWidth * 100;
                        markup.bottomPercent = endPt.y / pageHeight * 100;
                        final float xDiff = Math.abs(endPt.x - startPt.x);
                        final float yDiff = Math.abs(endPt.y - startPt.y);
                        highlights.add(markup);
                        pdfView.invalidate();
                        drawingView.active = false;
                        drawingView.invalidate();
                        btClear.setVisibility(View.VISIBLE);
                    } else if (selectTextMode) {
                        if (!groupMode) {
                            // Without group mode the selection becomes a text group with the
                            // current colour and markup type.
                            groupSelectedText();
                            hasChanges = true;
                        } else {
                            String sb = "" ;
                            String copiedText = "";
                            final int len = pageHighlights.size();
                            PageSpec prevItem = null;
                            // Selected boxes not yet grouped are unselected and joined line by
                            // line: "Hel" and "lo" on one top, then "World", give "Hello\nWorld";
                            // blank lines are skipped.
                            for (int n=0;n<len;n++) {
                                final PageHighlight ph = pageHighlights.get(n);
                                if (ph.selected && !ph.added) {
                                    ph.selected = false;
                                    if (prevItem == null) {
                                        prevItem = pageHighlights.get(n).spec;
                                    }
                                    if (ph.spec.bounds.getTop() == prevItem.bounds.getTop()) {
                                        sb = sb + ph.spec.text;
                                    } else {
                                        if (!sb.trim().equals("")) {
                                            copiedText = copiedText + (sb + "\n");
                                        }
                                        prevItem = ph.spec;
                                        sb = prevItem.text;
                                    }
                                }
                            }
                            copiedText = copiedText + sb;
                            // Non-empty text goes to the clipboard with a saved toast; otherwise a
                            // no-text toast is shown.
                            if (!copiedText.equals("")) {
                                final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Copy text", copiedText));
                                String message = getString(R.string.savclip);
                                final View toastView = getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView txt = toastView.findViewById(R.id.txtsms);
                                txt.setText(message);
                                txt.setTextColor(Color.WHITE);
                                toastView.setPadding(5, 5, 5, 1);
                                final Toast toast = new Toast(PdfViewActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(toastView);
                                toast.show();
                            } else {
                                final String message = getString(R.string.notext);
                                final View toastView = getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView txt = toastView.findViewById(R.id.txtsms);
                                txt.setText(message);
                                txt.setTextColor(Color.WHITE);
                                toastView.setPadding(5, 5, 5, 1);
                                final Toast toast = new Toast(PdfViewActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(toastView);
                                toast.show();
                            }
                        }
                    }
                    // The clear button is shown after any lift in one of the modes.
                    btClear.setVisibility(View.VISIBLE);
                }
            }
            pdfView.getZoom();
            // Returning true consumes the event, so the viewer below does not get it.
            return true;
        }
    }

    /**
     * Gets the loaded document from the viewer (PdfLoadTask) for this activity.
     */
    public static class LoadHandler implements app.pdf.listener.LoadCompleteListener {
        public final PdfViewActivity activity;

        public LoadHandler(final PdfViewActivity activity) {
            this.activity = activity;
        }
    }
}
