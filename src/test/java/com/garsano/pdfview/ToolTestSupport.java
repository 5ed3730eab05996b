package com.garsano.pdfview;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import app.pdf.FileRecord;
import app.pdf.FilesDbHelper;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Test support for the tool screens: PDFs made with iText under the app's files dir, their rows
 * in the file table, a folder-backed documents provider that answers the pickers, and waiting for
 * the tools' worker threads.
 */
final class ToolTestSupport {
    static final String AUTHORITY = "com.garsano.pdfview.testdocs";

    private ToolTestSupport() {
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** A PDF with one page per text, listed in the app's file table; returns its file. */
    static File addPdf(String name, String... pageTexts) throws Exception {
        File file = new File(filesDir(), name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < pageTexts.length; i++) {
            if (i > 0) {
                document.newPage();
            }
            document.add(new Paragraph(pageTexts[i]));
        }
        document.close();
        listFile(name);
        return file;
    }

    /** Adds filesDir/name to the app's file table, as the main screen does for a found PDF. */
    static void listFile(String name) {
        File file = new File(filesDir(), name);
        new FilesDbHelper(RuntimeEnvironment.getApplication())
                .insertFile(new FileRecord(Calendar.getInstance(), name, Uri.fromFile(file).toString(), "1 KB"));
    }

    /** Registers the documents provider; its documents live under filesDir/docs. */
    static void registerDocuments() {
        new File(filesDir(), "docs").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocuments.class).create(info);
    }

    /** What a folder picker returns: the tree of filesDir/docs. */
    static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "docs");
    }

    /** What a save picker returns: a new empty document filesDir/docs/name. */
    static Uri newDocument(String name) throws IOException {
        new File(filesDir(), "docs/" + name).createNewFile();
        return DocumentsContract.buildDocumentUri(AUTHORITY, "docs/" + name);
    }

    static File document(String path) {
        return new File(filesDir(), "docs/" + path);
    }

    /** Runs the main looper until the condition holds (the tools work on their own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Document ids are paths under filesDir, e.g. "docs/out.pdf". */
    public static class FolderDocuments extends DocumentsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(String id) {
            return new File(getContext().getFilesDir(), id);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_FLAGS};
            MatrixCursor cursor = new MatrixCursor(columns);
            File f = file(id);
            cursor.addRow(new Object[]{id, f.getName(), f.isDirectory()
                    ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", f.length(),
                    DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws java.io.FileNotFoundException {
            String id = parentId + "/" + displayName;
            try {
                boolean made = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)
                        ? file(id).mkdirs() : file(id).createNewFile();
                if (!made) {
                    throw new java.io.FileNotFoundException(id);
                }
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return id;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            return id.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
