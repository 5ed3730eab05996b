/*
 * Keeps the app's file lists in a SQLite database named "filesdb". It has three tables with
 * identical columns, for favorites (tblfilesfa), recent files (tblfilesce) and all files
 * (tblfiles), plus tblfilespa, which maps a file name to a last-page number. Each public method
 * opens the database, runs one insert, query or update, and closes it again, so no connection is
 * held between calls. Modification dates are written as "MMM dd, yyyy" text through the shared
 * format field and parsed back through it, so only the day survives. Inserts never check for
 * duplicates, so one row per name needs the matching exists method first.
 */
package app.pdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilesDbHelper extends SQLiteOpenHelper {
    /**
     * Locale.US keeps the month abbreviations fixed, so text written under one device locale still
     * parses under another; writing and reading must both go through this pattern or stored dates
     * stop parsing.
     */
    public final SimpleDateFormat format=new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    public FilesDbHelper(Context context) {
        // Schema version 2; changing it makes onUpgrade drop and recreate every table.
        super(context, "filesdb", null, 2);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement eid records insertion order, which the list queries use with eid DESC
        // to return the newest entries first.
        String sql = "CREATE TABLE tblfilesfa(eid INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,filepath TEXT,filesize TEXT,modifydate TEXT)";
        db.execSQL(sql);
        String sql1 = "CREATE TABLE tblfilesce(eid INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,filepath TEXT,filesize TEXT,modifydate TEXT)";
        db.execSQL(sql1);
        String sql2 = "CREATE TABLE tblfiles(eid INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,filepath TEXT,filesize TEXT,modifydate TEXT)";
        db.execSQL(sql2);
        // The last-page table keeps only the name and the page, and lpv defaults to 0 when it is
        // not supplied.
        String sql3 = "CREATE TABLE tblfilespa(eid INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,lpv INTEGER DEFAULT 0)";
        db.execSQL(sql3);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all stored rows: all four tables are dropped and onCreate builds them
        // again empty.
        String sql1 = "DROP TABLE IF EXISTS tblfilesfa";
        db.execSQL(sql1);
        String sql2 = "DROP TABLE IF EXISTS tblfilesce";
        db.execSQL(sql2);
        String sql3 = "DROP TABLE IF EXISTS tblfiles";
        db.execSQL(sql3);
        String sql4 = "DROP TABLE IF EXISTS tblfilespa";
        db.execSQL(sql4);
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails or an exception is caught and
     * logged; the caller gets no other error signal.
     */
    public Long insertFavorite(FileRecord f) {
        long rowid = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues record = new ContentValues();
            record.put("filename", f.name);
            record.put("filepath", f.path);
            record.put("filesize", f.label);
            // f.date is a Calendar; formatting keeps only month, day and year, so two changes on
            // the same day store the same text.
            record.put("modifydate", format.format(f.date.getTime()));

            rowid = db.insert("tblfilesfa", null, record);
            db.close();
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("errror=", err.getMessage() + "");
        }
        return rowid;
    }
    /**
     * Adds a row to the all-files table with no duplicate check; this table has no exists method,
     * so repeated calls add repeated rows.
     */
    public void insertFile(FileRecord f) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues record = new ContentValues();
            record.put("filename", f.name);
            record.put("filepath",f.path);
            record.put("filesize", f.label);
            record.put("modifydate", format.format(f.date.getTime()));

            db.insert("tblfiles",null, record);
            db.close();
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("errror=", err.getMessage() + "");
        }
    }
    /**
     * True when at least one favorite row has exactly this file name; a null cursor counts as not
     * found.
     */
    public boolean existsFavorite(String fname) {
        boolean bexist = false;
        String[] columns = {"filename"};
        String where = "filename=?";
        String[] wherearg = {fname};
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cr = db.query("tblfilesfa", columns, where, wherearg, null, null, null);
        if (cr != null) {
            int count = cr.getCount();
            if (count > 0) {
                bexist = true;
            }
            cr.close();
        } else {
            bexist = false;
            Log.e("row=", "bexist");
        }
        db.close();
        return bexist;
    }
    public void insertRecent(FileRecord f) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues record = new ContentValues();
            record.put("filename", f.name);
            record.put("filepath",f.path);
            record.put("filesize", f.label);
            record.put("modifydate", format.format(f.date.getTime()));

            db.insert("tblfilesce",null, record);
            db.close();
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("errror=", err.getMessage() + "");
        }
    }

    public boolean existsRecent(String fname) {
        boolean bexist = false;
        String[] columns = {"filename"};
        String where = "filename=?";
        String[] wherearg = {fname};
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cr = db.query("tblfilesce", columns, where, wherearg, null, null, null);
        if (cr != null) {
            int count = cr.getCount();
            if (count > 0) {
                bexist = true;
            }
            cr.close();
        } else {
            bexist = false;
            Log.e("row=", "bexist");
        }
        db.close();
        return bexist;
    }

    /**
     * Always inserts a new row, so calling existsLastPage and then either this or updateLastPage
     * keeps one row per file name.
     */
    public void insertLastPage(String fname, int page) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues record = new ContentValues();
            record.put("filename", fname);
            record.put("lpv",page);

            db.insert("tblfilespa",null, record);
            db.close();
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("errror=", err.getMessage() + "");
        }
    }

    public boolean existsLastPage(String fname) {
        boolean bexist = false;
        String[] columns = {"filename"};
        String where = "filename=?";
        String[] wherearg = {fname};
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cr = db.query("tblfilespa", columns, where, wherearg, null, null, null);
        if (cr != null) {
            int count = cr.getCount();
            if (count > 0) {
                bexist = true;
            }
            cr.close();
        } else {
            bexist = false;
            Log.e("row=", "bexist");
        }
        db.close();
        return bexist;
    }
    /**
     * Renames every all-files row whose filename equals fname, setting both the name and the path;
     * if no row matches, nothing changes and no error is raised.
     */
    public void updateFile(String fname, String name, String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("filename", name);
        cv.put("filepath", path);
        String where = "filename=?";

        db.update("tblfiles", cv, where, new String[]{String.valueOf(fname)});
        db.close();
    }
    public void updateRecent(String fname, String name, String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("filename", name);
        cv.put("filepath", path);
        String where = "filename=?";

        db.update("tblfilesce", cv, where, new String[]{String.valueOf(fname)});
        db.close();
    }
    /**
     * Sets lpv on every last-page row with this name; nothing is created when the name is missing,
     * so a new name needs insertLastPage instead.
     */
    public void updateLastPage(String fname,int page) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("lpv",page);
        String where = "filename=?";

        db.update("tblfilespa", cv, where, new String[]{String.valueOf(fname)});
        db.close();
    }
    /**
     * Returns every all-files row, newest insert first; it throws ParseException if a stored date
     * does not match the format.
     */
    public List<FileRecord> getAllFiles() throws ParseException {
        List<FileRecord> flist = new ArrayList<FileRecord>();
        String[] columns = {"eid", "filename", "filepath", "filesize", "modifydate"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.query("tblfiles", columns, null, null, null, null, "eid DESC", null);
        return queryCursor(cr, db, flist);
    }
    public List<FileRecord> getFavoriteFiles() throws ParseException {
        List<FileRecord> flist = new ArrayList<FileRecord>();
        String[] columns = {"eid", "filename", "filepath", "filesize", "modifydate"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.query("tblfilesfa", columns, null, null, null, null, "eid DESC", null);
        return queryCursor(cr, db, flist);
    }

    public List<FileRecord> getRecentFiles() throws ParseException {
        List<FileRecord> flist = new ArrayList<FileRecord>();
        String[] columns = {"eid", "filename", "filepath", "filesize", "modifydate"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.query("tblfilesce", columns, null, null, null, null, "eid DESC", null);
        return queryCursor(cr, db, flist);
    }
    /**
     * Shared reader for the three file tables: walks the cursor from the first row to past the
     * last, turns each row into a FileRecord, then closes the cursor and the database. An empty
     * table makes moveToFirst return false and yields the empty list that was passed in.
     */
    private List<FileRecord> queryCursor(Cursor cr, SQLiteDatabase db, List<FileRecord> flist) throws ParseException {
        if (cr != null) {
            if (cr.moveToFirst()) {
                while (cr.isAfterLast() == false) {
                    String fname = cr.getString(cr.getColumnIndex("filename"));
                    String fpath=cr.getString(cr.getColumnIndex("filepath"));
                    String fsize = cr.getString(cr.getColumnIndex("filesize"));
                    String fmod = cr.getString(cr.getColumnIndex("modifydate"));
                    // Parsing gives midnight of the stored day, since no time of day was stored.
                    Date d = format.parse(fmod);
                    Calendar c=Calendar.getInstance();
                    c.setTime(d);
                    // Constructor order is calendar, name, path, size label, not the column order.
                    FileRecord f = new FileRecord(c, fname,fpath, fsize );
                    flist.add(f);
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        db.close();
        return flist;
    }

}
