/*
 * Serves one real folder through DocumentsContract Uris, so the activities under test can list,
 * read, write, create and rename documents as they would in a picked tree. serve stores the folder
 * in a static field, clears readOnly and registers the provider under AUTHORITY. documentUri and
 * file map between document ids and files, and query, openFile and call all resolve their Uris
 * through file. The static state is shared by every caller, so serve must run before any Uri is
 * resolved, and each later serve replaces the folder.
 */
package com.garsano.pdfview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test stand-in for a file manager's documents provider that serves one real folder through the
 * DocumentsContract Uris: the folder is the tree "root", each file in it the document "root/NAME"
 * (deeper ones "root/DIR/NAME").
 * (Robolectric's resolver calls the pre-O query form, which DocumentsProvider refuses, so this is a
 * plain ContentProvider that reads those Uris itself.)
 */
public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.garsano.pdfview.test.documents";
    /**
     * Static, so that the instance Robolectric creates and the static helpers see the same folder.
     */
    static File folder;

    /** Registers the provider for the folder and returns the tree Uri a folder picker would give. */
    public static Uri serve(File dir) {
        folder = dir;
        // Each serve clears a read-only flag left set by an earlier test.
        readOnly = false;
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** The document Uri of a file of the folder, as the tree gives it. */
    public static Uri documentUri(Uri tree, String name) {
        // Document ids are "root/" followed by a path below the folder, and name may itself
        // contain slashes.
        return DocumentsContract.buildDocumentUriUsingTree(tree, "root/" + name);
    }

    static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // substring(5) drops the five characters of "root/", so "root/a.pdf" gives folder/a.pdf;
        // any id other than "root" is assumed to start with that prefix.
        return id.equals("root") ? folder : new File(folder, id.substring(5));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        // A children Uri always lists the top folder, whichever tree document it names, and gives
        // each row the id "root/NAME".
        if (uri.getLastPathSegment().equals("children")) {
            for (String name : folder.list()) row(c, new File(folder, name), "root/" + name, projection);
        } else {
            row(c, file(uri), DocumentsContract.getDocumentId(uri), projection);
        }
        return c;
    }

    private static void row(MatrixCursor c, File f, String id, String[] projection) {
        // A missing file adds no row, so a query on it returns an empty cursor.
        if (!f.exists()) return;
        MatrixCursor.RowBuilder r = c.newRow();
        for (String col : projection) {
            switch (col) {
                case Document.COLUMN_DOCUMENT_ID: r.add(id); break;
                case Document.COLUMN_DISPLAY_NAME: r.add(f.getName()); break;
                case Document.COLUMN_MIME_TYPE: r.add(f.isDirectory() ? Document.MIME_TYPE_DIR : "application/pdf"); break;
                case Document.COLUMN_LAST_MODIFIED: r.add(f.lastModified()); break;
                case Document.COLUMN_SIZE: r.add(f.length()); break;
                // Every document reports support for both rename and write.
                case Document.COLUMN_FLAGS: r.add(Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_WRITE); break;
                // Unknown columns get null, so each row always matches the width of the
                // projection.
                default: r.add(null);
            }
        }
    }

    /** While set, the documents can be read but not written. */
    static boolean readOnly;

    /** Like the platform's document providers, "w" writes from the start without truncating. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (readOnly && mode.contains("w")) throw new FileNotFoundException("read-only " + uri);
        // Plain "w" maps to write-only plus create with no truncate flag, so a shorter write
        // leaves the old tail in place; every other mode goes through parseMode.
        return ParcelFileDescriptor.open(file(uri), mode.equals("w") ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE : ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * DocumentsContract.renameDocument arrives here as "android:renameDocument", createDocument (a
     * file or folder NAME in the document of "uri") as "android:createDocument".
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        // This default id serves a rename, whose new name always sits in the top folder.
        String id = "root/" + name;
        if (method.equals("android:createDocument")) {
            // The new document's id extends the parent's id, e.g. parent "root/sub" with name
            // "x.pdf" gives "root/sub/x.pdf".
            id = DocumentsContract.getDocumentId(uri) + "/" + name;
            File f = new File(file(uri), name);
            try {
                // Uses mkdir for the directory MIME type and createNewFile otherwise; if the name
                // already exists, either returns false and the call answers null.
                if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile())) return null;
            } catch (java.io.IOException e) {
                return null;
            }
        } else if (!method.equals("android:renameDocument") || !file(uri).renameTo(new File(folder, name))) return null;
        Bundle out = new Bundle();
        // The answer is built on the caller's Uri, so it keeps that Uri's tree.
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
        return out;
    }

    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
