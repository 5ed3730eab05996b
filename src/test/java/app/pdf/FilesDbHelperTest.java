/*
 * Tests FilesDbHelper on a Robolectric application context. One test checks the files table's
 * order and an in-place rename; the other checks that favourites, recent files and last pages are
 * kept in separate tables.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesDbHelperTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own helper.
     */
    private final FilesDbHelper db = new FilesDbHelper(RuntimeEnvironment.getApplication());

    /**
     * Every record shares one date, one size label and a path built from its name, so the tests
     * can compare those fields.
     */
    private static FileRecord record(String name) {
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5);
        return new FileRecord(date, name, "/sdcard/" + name, "12 KB");
    }

    @Test
    public void tablesKeepFilesNewestFirstAndRenameInPlace() throws Exception {
        db.insertFile(record("a.pdf"));
        db.insertFile(record("b.pdf"));
        // Renames by the old name, giving both a new name and a new path.
        db.updateFile("a.pdf", "c.pdf", "/sdcard/c.pdf");

        List<FileRecord> files = db.getAllFiles();
        assertEquals(2, files.size());
        // b.pdf comes first even though it was inserted second, and the renamed row keeps its
        // place after it.
        assertEquals("b.pdf", files.get(0).name);
        assertEquals("c.pdf", files.get(1).name);
        assertEquals("/sdcard/c.pdf", files.get(1).path);
        // The label and date survive the rename; only the name and path change.
        assertEquals("12 KB", files.get(1).label);
        assertEquals(5, files.get(1).date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void favouritesRecentAndLastPageAreSeparateTables() throws Exception {
        // The insert returns a positive value on success.
        assertTrue(db.insertFavorite(record("fav.pdf")) > 0);
        db.insertRecent(record("rec.pdf"));
        db.insertLastPage("rec.pdf", 3);

        assertTrue(db.existsFavorite("fav.pdf"));
        assertFalse(db.existsFavorite("rec.pdf"));
        assertTrue(db.existsRecent("rec.pdf"));
        assertTrue(db.existsLastPage("rec.pdf"));
        assertFalse(db.existsLastPage("fav.pdf"));
        // Nothing in this test touched the files table, so it stays empty.
        assertEquals(0, db.getAllFiles().size());
    }
}
