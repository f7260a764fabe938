/*
 * Robolectric tests of BibleDatabase against the bundled database, which the assertions show holds
 * three books: Gênesis, Êxodo and Rute. Each test starts the app through MainActivityTest.startApp
 * and opens the database once, and the After hook closes it. Results are read back through the
 * class's own cursors and strings. Where the class exposes nothing, a second SQLiteDatabase
 * connection to the same bible.db file checks the stored rows directly.
 */
package storage;

import static biblia.catolica.em.portugues.MainActivityTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import biblia.catolica.em.portugues.MainActivityTest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    private BibleDatabase db;

    @Before
    public void start() throws Exception {
        db = MainActivityTest.startApp();
        // This opening gives each test a starting count of one reference, which the open/close
        // test relies on.
        db.openDatabase();
    }

    @After
    public void stop() {
        db.close();
    }

    /** A second connection to the copied file, for what the class itself does not show. */
    private static SQLiteDatabase file() {
        // Flag 0 is OPEN_READWRITE, which the DROP TABLE in the seeding test needs.
        return SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("bible.db").getPath(), null, 0);
    }

    private static String text(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("texto"));
    }

    /**
     * Returns the row count and closes the cursor, so the toggle tests leave no open cursors
     * behind.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void openAndCloseCountReferences() {
        // The open raises the count to two, so the first close leaves it open at one and the
        // second close brings it to zero. After reopening at one, close shuts it too.
        db.openDatabase();
        db.closeDatabase();
        assertTrue(db.isDatabaseOpen());
        db.closeDatabase();
        assertFalse(db.isDatabaseOpen());
        db.openDatabase();
        assertTrue(db.isDatabaseOpen());
        db.close();
        assertFalse(db.isDatabaseOpen());
    }

    @Test
    public void books() {
        assertEquals(3, db.getBookCount());
        // The range is inclusive, so 2 to 3 gives two rows. getString is read without a move, so
        // the cursor comes back already on its first row, with the name in column 1.
        Cursor range = db.getBooksInRange(2, 3);
        assertEquals(2, range.getCount());
        assertEquals("Êxodo", range.getString(1));
        range.close();
        // Book numbers and row ids differ: number 20 is Êxodo, and id 3 is number 80.
        assertEquals("Êxodo", db.getBookName(20));
        assertEquals("Rute", db.getBookNameById(3));
        assertEquals(3, db.getBookId(80));
        assertEquals(80, db.getBookNumber(3));
    }

    @Test
    public void bookLookupsAreCachedInPreferences() {
        // Each lookup stores its answer under a prefix_argument key. The planted values 7,
        // Guardado and 9 below come back instead of the table's answers, so stored values win.
        assertEquals(3, db.getBookId(80));
        assertEquals("Êxodo", db.getBookName(20));
        assertEquals(2, db.getChapterCount(1));
        assertEquals(3, preferences().getInt("ucomecAssem_80", 0));
        assertEquals("Êxodo", preferences().getString("kjregsPendura_20", null));
        assertEquals(2, preferences().getInt("iconfieAbsin_1", 0));

        preferences().edit().putInt("ucomecAssem_10", 7).putString("kjregsPendura_10", "Guardado")
                .putInt("iconfieAbsin_2", 9).apply();
        assertEquals(7, db.getBookId(10));
        assertEquals("Guardado", db.getBookName(10));
        assertEquals(9, db.getChapterCount(2));
    }

    @Test
    public void chapters() {
        assertEquals(2, db.getChapterCount(1));
        Cursor chapters = db.getChapters(1);
        assertEquals(2, chapters.getCount());
        // With chapters 1 and 2 present, the last row is chapter 2.
        chapters.moveToLast();
        assertEquals(2, chapters.getInt(chapters.getColumnIndexOrThrow("capitulo")));
        chapters.close();
    }

    @Test
    public void verses() {
        Cursor chapter = db.getChapterVerses(1, 2);
        assertEquals(2, chapter.getCount());
        chapter.moveToFirst();
        assertEquals("Ao cair da tarde o vento parou.", text(chapter));
        chapter.close();
        // The arguments are book number 10, chapter 1 and verse 2. The cursor comes back already
        // positioned, with the verse number in column 0.
        Cursor verse = db.getVerse(10, 1, 2);
        assertEquals(2, verse.getInt(0));
        assertEquals("O rio corria manso entre as pedras.", text(verse));
        verse.close();
        Cursor byId = db.getVerseById(6);
        assertEquals("O povo caminhou pelo deserto.", text(byId));
        byId.close();
    }

    @Test
    public void searchHighlightsMatchesAndClosesAnEmptyResult() {
        // Matching ignores case: RIO finds rio, and the highlight markup wraps the text in its
        // stored case.
        Cursor found = db.searchVerses(1, 1, "RIO");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("O <span style='background-color: #ffeb3b'><font color='#212121'>rio</font></span>"
                + " corria manso entre as pedras.", text(found));
        found.close();
        // Neither a search with no hits nor text with an unbalanced parenthesis gives null or
        // throws; both return a cursor that is already closed.
        assertTrue(db.searchVerses(1, 1, "mar").isClosed());
        assertTrue(db.searchVerses(1, 1, "rio (").isClosed());
    }

    @Test
    public void bisTogglesBothWays() {
        // The toggle returns the new state, true when it adds the mark and false when it removes
        // it, and the list count follows.
        assertTrue(db.toggleBis("2"));
        assertTrue(db.isBisMarked("2"));
        assertEquals(1, count(db.getBisVerses()));
        assertFalse(db.toggleBis("2"));
        assertFalse(db.isBisMarked("2"));
        assertEquals(0, count(db.getBisVerses()));
    }

    @Test
    public void marksToggleBothWays() {
        // The same rule holds for marks: true on adding, false on removing.
        assertTrue(db.toggleMark("3", 2));
        assertTrue(db.isVerseMarked("3"));
        assertEquals(1, count(db.getMarkedVerses()));
        assertFalse(db.toggleMark("3", 2));
        assertFalse(db.isVerseMarked("3"));
        assertEquals(0, count(db.getMarkedVerses()));
    }

    @Test
    public void notesAreSavedUpdatedListedAndDeleted() {
        // Saving twice for the same book, chapter and verse updates one row and keeps its id.
        db.saveNote(10, 1, 2, "primeira");
        int id = db.getNoteId(10, 1, 2);
        assertTrue(id > 0);
        db.saveNote(10, 1, 2, "segunda");
        assertEquals(id, db.getNoteId(10, 1, 2));
        // getNote joins its fields with pipes, with the note text first and the id third.
        String[] note = db.getNote(10, 1, 2).split("\\|");
        assertEquals("segunda", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor all = db.getAllNotes();
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals("O rio corria manso entre as pedras.", text(all));
        assertEquals("segunda", all.getString(all.getColumnIndexOrThrow("notas")));
        // The date column is formatted like formatDate's output, dd/MM/yyyy HH:mm, wrapped in
        // parentheses.
        assertTrue(all.getString(all.getColumnIndexOrThrow("date")).matches("\\(\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)"));
        all.close();

        // After deletion, getNote gives null and getNoteId gives 0, meaning no note.
        db.deleteNote(id);
        assertNull(db.getNote(10, 1, 2));
        assertEquals(0, db.getNoteId(10, 1, 2));
    }

    @Test
    public void commentary() {
        assertEquals("O começo do dia.", db.getCommentary(10, 1, 1));
    }

    @Test
    public void subheading() {
        assertEquals("A tarde", db.getSubheading(10, 2, 1));
    }

    @Test
    public void blessingsRotateThroughTheLeastSentRows() {
        Set<String> blessings = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each blessing is a five-field list, joined here with pipes for comparison.
            blessings.add(String.join("|", db.getRandomBlessing()));
        }
        assertEquals(new HashSet<>(Arrays.asList(
                "2|1|1|Gênesis|O rio corria manso entre as pedras.",
                "1|2|1|Êxodo|O povo caminhou pelo deserto.",
                "2|3|1|Rute|A colheita de cevada começou.")), blessings);
        // Three draws gave three distinct rows, and afterwards the minimum sent count is 1, so
        // each row was picked exactly once before any repeat.
        SQLiteDatabase file = file();
        assertEquals(1, DatabaseUtils.longForQuery(file, "SELECT min(sent) FROM bless", null));
        file.close();
    }

    @Test
    public void missingBlessTableIsSeededFromTheAsset() {
        SQLiteDatabase file = file();
        // Dropping the table and clearing isUpgraded leads to seeding. The first call returns an
        // empty list while bless is rebuilt with three rows from the asset, and the next call
        // returns a full five-field blessing.
        file.execSQL("DROP TABLE bless");
        preferences().edit().putBoolean("isUpgraded", false).apply();
        assertTrue(db.getRandomBlessing().isEmpty());
        assertEquals(3, DatabaseUtils.queryNumEntries(file, "bless"));
        file.close();
        assertEquals(5, db.getRandomBlessing().size());
    }
}
