/*
 * Opens a prebuilt SQLite Bible database that is copied from the app assets, and serves verses,
 * books, chapters, notes, commentaries, subheadings and rotating blessings from it. Callers get
 * one shared instance from getInstance and call initialize. When the file is missing or the bless
 * table has not been seeded, initialize runs a background task that copies the asset or seeds the
 * table, then sets AppState.databaseReady. Queries share one SQLiteDatabase handle under a
 * reference count: openDatabase opens it on the first outstanding call and closeDatabase closes it
 * when the count falls back to zero, so the two calls must be paired. Book lookups are cached in
 * shared preferences, and book names, commentaries, subheadings and chapter or blessing texts pass
 * through AppUtils.decodeText with AppState.textKey before they are returned.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.catolica.em.portugues.AppState;
import biblia.catolica.em.portugues.R;
import biblia.catolica.em.portugues.util.AppUtils;
import biblia.catolica.em.portugues.util.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Uses SQLiteOpenHelper only for its name and version. onCreate and onUpgrade are empty, and every
 * query runs on a handle that openDatabase opens directly from databasePath, not on one from
 * getWritableDatabase.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily on the first getInstance call, and that first context is kept for as long as
     * the process lives.
     */
    private static BibleDatabase instance;

    /**
     * Stays null until openDatabase succeeds. After closeDatabase or close it can be closed but
     * still non-null, which is why the lookup methods check isOpen as well as null.
     */
    private SQLiteDatabase database;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Counts openDatabase calls that have not yet been matched by closeDatabase. The handle is
     * opened only when the count goes from 0 to 1, and closed only when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private final EventLogger eventLogger = EventLogger.INSTANCE;
    /**
     * Cached copy of the isUpgraded preference. seedBlessTable and getRandomBlessing read it again
     * because the background task may change it after construction.
     */
    private boolean upgraded;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    /**
     * Absolute path of bible.db in the app's database directory. It stays null if getDatabasePath
     * returned null.
     */
    private String databasePath;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        this.preferences = this.appUtils.getPreferences(context);
        this.upgraded = this.preferences.getBoolean("isUpgraded", false);
        // Puts the stored key into shared AppState so that every decodeText call in this class
        // uses the same key. The literal DEFAULT is used when no key has been stored.
        AppState.textKey = this.preferences.getString("zmatassGracas", "DEFAULT");
        File databasePath = context.getDatabasePath("bible.db");
        if (databasePath != null) {
            this.databasePath = String.valueOf(databasePath);
        }
    }

    /**
     * Synchronized so that callers racing on the first call all get the same instance.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Left empty because the schema comes from the copied asset file, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the bless table if it is absent and runs bless.sql inside one transaction, then sets
     * isUpgraded so the seeding is not repeated. An IOException is logged. A SQL error ends the
     * transaction without success, so no rows from the script are kept and the flag stays false.
     */
    private void seedBlessTable() {
        this.upgraded = this.preferences.getBoolean("isUpgraded", false);
        if (!this.upgraded) {
            try {
                openDatabase();
                this.database.beginTransactionNonExclusive();
                // IF NOT EXISTS lets this run against a file that already has the table without
                // failing. The script then adds its rows to whatever rows are already there.
                this.database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String script = readStream(this.context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(script);
                // Each line of the script is run as its own statement, so bless.sql must hold
                // exactly one complete SQL statement per line.
                while (scanner.hasNextLine()) {
                    this.database.execSQL(scanner.nextLine());
                }
                scanner.close();
                this.database.setTransactionSuccessful();
                // The flag is written after the transaction is marked successful. The commit
                // itself happens in endTransaction in the finally block.
                this.preferences.edit().putBoolean("isUpgraded", true).apply();
            } catch (IOException e) {
                this.eventLogger.logEvent(this.context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                this.database.endTransaction();
                // Balances the openDatabase at the top so the reference count returns to the value
                // it had before this call.
                closeDatabase();
            }
        }
    }

    /**
     * Overwrites databasePath with the bundled asset in 1 KB chunks. An IOException is turned into
     * an Error, so a failed copy cannot pass silently and the task's onPostExecute never runs.
     */
    private void copyDatabaseFile() {
        try (InputStream input = this.context.getAssets().open("bible.db");
             OutputStream output = new FileOutputStream(this.databasePath)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                // A return of -1 marks end of stream. Stopping on 0 as well also covers a read
                // that returned nothing.
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException e) {
            this.eventLogger.logEvent(this.context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }


    /**
     * Returns true only when the path is a regular file that SQLite can open read-write. The probe
     * handle is closed before returning. An open failure is logged and treated as absent, which
     * makes initialize copy the asset over the file.
     */
    private boolean databaseFileExists() {
        SQLiteDatabase checkDatabase = null;
        try {
            File file = new File(this.databasePath);
            if (!file.exists() || file.isDirectory()) {
                return false;
            }
            checkDatabase = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDatabase.setLocale(Locale.getDefault());
            checkDatabase.setLockingEnabled(true);
            // Stamps version 1 into the file, which matches the version passed to SQLiteOpenHelper
            // in the constructor.
            checkDatabase.setVersion(1);
        } catch (SQLiteException e) {
            this.eventLogger.logEvent(this.context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDatabase != null) {
            checkDatabase.close();
        }
        return checkDatabase != null;
    }

    /**
     * Reads the whole stream as UTF-8 into one string in 2048-character chunks. The stream is
     * closed in finally, even when a read fails.
     */
    private static String readStream(InputStream stream) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            while (true) {
                int read = reader.read(buffer);
                if (read == -1) {
                    break;
                }
                writer.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        return writer.toString();
    }

    /**
     * The table name is bound as a query argument. DISTINCT collapses a table and its indexes,
     * which share the same tbl_name, into one row, so any count above zero means the table exists.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a book number, not a row id, and turns it into the libros _id through getBookId, which
     * is cached, before matching versiculos.libro. The cursor comes back positioned on the first
     * row, or past the end when nothing matches. Its texto is still encoded, and the caller must
     * close it.
     */
    public Cursor getVerse(int bookNumber, int chapter, int verse) {
        int bookId = getBookId(bookNumber);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = this.database.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Builds HTML for the matching verses of one chapter, wrapping each match in highlight tags.
     * The query is matched as literal text, ignoring case, so brackets and other regex
     * metacharacters in it are searched for as typed. $0 puts the matched text back inside the tags.
     */
    public Cursor searchVerses(int bookId, int chapter, String query) {
        // Masking with 0xFFFFFF drops the alpha byte, for example 0xFF3366CC gives "3366cc".
        // toHexString drops leading zeros, so 0xFF0000FF gives "ff", not "0000ff".
        String textColor = Integer.toHexString(ContextCompat.getColor(this.context, R.color.highlightText) & 0xFFFFFF);
        // Same alpha-stripping mask as the text colour, so both colours fit the six-digit CSS form
        // whenever their high byte is nonzero.
        String backgroundColor = Integer.toHexString(0xFFFFFF & ContextCompat.getColor(this.context, R.color.highlightBackground));
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // These rows come from getChapterVerses, which has already decoded the text, so the search
        // runs on readable verse text.
        Cursor cursor = getChapterVerses(bookId, chapter);
        if (cursor != null) {
            cursor.moveToFirst();
            int matches = 0;
            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Inline (?i) folds case only for ASCII letters, since UNICODE_CASE is not set.
                // For example, query deus on Deus é amor wraps the original Deus in the span and
                // font tags and leaves é amor unchanged.
                String highlighted = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // A verse is kept only if the replacement changed it. An empty query matches at
                // every position, so every verse changes and every verse is returned, with empty
                // tag pairs inserted.
                if (!highlighted.equals(text)) {
                    result.addRow(new Object[]{id, number, chapterNumber, book, highlighted, bis, mark});
                    matches++;
                }
                cursor.moveToNext();
            }
            if (matches == 0) {
                result.close();
            }
        }
        return result;
    }

    /**
     * Returns 0 when no handle has been opened yet. UpgradeTask stores the result as bookTotal.
     */
    public int getBookCount() {
        int count = 0;
        if (this.database != null) {
            Cursor cursor = this.database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Marked only when the stored bis value reads as the string 1. Any other value, or no row for
     * the id, counts as unmarked.
     */
    public boolean isBisMarked(String verseId) {
        boolean marked = false;
        String[] columns = {"bis"};
        String[] selectionArgs = {verseId};
        Cursor cursor = this.database.query("versiculos", columns, "_id = ?", selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1")) {
            marked = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return marked;
    }

    /**
     * Any nonzero mark value is included. Rows whose mark is NULL are left out, because in SQL
     * NULL != 0 is not true.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = this.database.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean isDatabaseOpen() {
        SQLiteDatabase db = this.database;
        return db != null && db.isOpen();
    }

    /**
     * A cached 0 means the value has not been cached, so for a book id with no verses the query
     * runs again on every call. For example, a book with 40 chapters stores 40 under iconfieAbsin_
     * followed by the id, and later calls return it without opening the database.
     */
    public int getChapterCount(int bookId) {
        int count = this.preferences.getInt("iconfieAbsin_" + bookId, 0);
        if (count == 0) {
            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }
            if (this.database != null && this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    this.preferences.edit().putInt("iconfieAbsin_" + bookId, count).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Only the first outstanding call opens the file, and later calls just raise the count. WAL
     * journaling lets reads go on while a write transaction is open. If the open throws, the count
     * is still raised and database keeps its previous value.
     */
    public void openDatabase() {
        if (this.openCount.incrementAndGet() == 1) {
            try {
                this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                this.database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                this.eventLogger.logEvent(this.context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Unlike the other verse queries, this one leaves out the mark column, so callers cannot read
     * a mark from this cursor.
     */
    public Cursor getVerseById(int verseId) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = this.database.query("versiculos", columns, "_id = " + verseId, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the first note for the verse as text, date and id joined by |, or null when there is
     * none. For example, a note with text abc, stored date string d and id 7 yields abc|d|7.
     */
    public String getNote(int bookNumber, int chapter, int verse) {
        Cursor cursor = this.database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse, null);
        String note = null;
        if (cursor != null && cursor.moveToFirst()) {
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return note;
    }

    /**
     * Looks a book up by book_number and caches the decoded name under the kjregsPendura_ prefix.
     * Returns null when there is no matching row or no handle could be opened, and in that case
     * nothing is cached.
     */
    public String getBookName(int bookNumber) {
        String name = this.preferences.getString("kjregsPendura_" + bookNumber, null);
        if (name == null) {
            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }
            if (this.database != null && this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = this.appUtils.decodeText(cursor.getString(0), AppState.textKey);
                    this.preferences.edit().putString("kjregsPendura_" + bookNumber, name).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Closes the shared handle whatever the reference count, and leaves openCount unchanged.
     */
    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    /**
     * Runs on a background thread. When the file is missing, the fresh asset copy is marked as
     * upgraded without running bless.sql, so seeding only ever happens for a file that already
     * existed.
     */
    private class UpgradeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (!BibleDatabase.this.databaseFileExists()) {
                BibleDatabase.this.copyDatabaseFile();
                BibleDatabase.this.preferences.edit().putBoolean("isUpgraded", true).apply();
            } else {
                BibleDatabase.this.seedBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after either branch and sets the same flags
            // that the fast path of initialize sets.
            BibleDatabase.this.preferences.edit().putBoolean("mangusAbatido", true).apply();
            AppState.databaseReady = true;
            // The book total is computed only once, and the openDatabase and closeDatabase pair
            // around it leaves the reference count balanced.
            if (BibleDatabase.this.preferences.getInt("bookTotal", 0) == 0) {
                BibleDatabase.this.openDatabase();
                BibleDatabase.this.preferences.edit().putInt("bookTotal", BibleDatabase.this.getBookCount()).apply();
                BibleDatabase.this.closeDatabase();
            }
        }
    }

    /**
     * The comentarios table is optional, so its existence is checked first and files without it
     * return null instead of throwing. Only the starting chapter and verse columns are matched, so
     * a commentary is found only at its first verse.
     */
    public String getCommentary(int bookNumber, int chapter, int verse) {
        String commentary = null;
        if (tableExists(this.database, "comentarios")) {
            Cursor cursor = this.database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = this.appUtils.decodeText(cursor.getString(0), AppState.textKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentary;
    }

    /**
     * Each call must pair with an earlier openDatabase. The handle is closed only when this call
     * brings the count to zero.
     */
    public void closeDatabase() {
        if (this.openCount.decrementAndGet() == 0 && this.database != null) {
            this.database.close();
        }
    }

    /**
     * Returns 0 when the verse has no note, which saveNote reads as the signal to insert. It
     * relies on stored ids never being 0.
     */
    public int getNoteId(int bookNumber, int chapter, int verse) {
        Cursor cursor = this.database.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse, null);
        int noteId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return noteId;
    }

    /**
     * Copies every row into an in-memory cursor with decoded text, so the source cursor can be
     * closed here and callers see readable verses. Row order is whatever the query returns, since
     * there is no ORDER BY. A chapter with no verses yields an empty cursor.
     */
    public Cursor getChapterVerses(int bookId, int chapter) {
        this.preferences = this.appUtils.getPreferences(this.context);
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = this.database.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String text = this.appUtils.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                result.addRow(new Object[]{id, number, chapterNumber, book, text, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Keeps at most one note per verse. An existing note is overwritten in full, including a new
     * timestamp, and otherwise a row is inserted. The timestamp uses a fixed pattern with the
     * device locale.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        int noteId = getNoteId(bookNumber, chapter, verse);
        ContentValues values = new ContentValues();
        values.put("book_number", bookNumber);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", text);
        values.put("date", format.format(now));
        if (noteId == 0) {
            try {
                this.database.beginTransaction();
                this.database.insert("notas", null, values);
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } else {
            try {
                this.database.beginTransaction();
                this.database.update("notas", values, "_id = " + noteId, null);
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        }
    }

    /**
     * The inverse of getBookId: maps a libros _id to its book_number and caches it under the
     * zcusitaDiscip_ prefix. A result of 0 means no row was found and nothing useful was cached.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = this.preferences.getInt("zcusitaDiscip_" + bookId, 0);
        if (bookNumber == 0) {
            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }
            if (this.database != null && this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    this.preferences.edit().putInt("zcusitaDiscip_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * An id with no matching note deletes nothing and raises no error.
     */
    public void deleteNote(int noteId) {
        try {
            this.database.beginTransaction();
            this.database.delete("notas", "_id = " + noteId, null);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Makes sure cabezales exists on every call, so files without the table return null instead of
     * throwing. Once the table exists, the statement does nothing.
     */
    public String getSubheading(int bookNumber, int chapter, int verse) {
        this.database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor cursor = this.database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse, null);
        String subheading = null;
        if (cursor != null && cursor.moveToFirst()) {
            subheading = this.appUtils.decodeText(cursor.getString(0), AppState.textKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subheading;
    }

    /**
     * Same lookup as getBookName but keyed by _id, with its own vdeclaDestino_ cache. A book can
     * therefore be cached once under each prefix.
     */
    public String getBookNameById(int bookId) {
        String name = this.preferences.getString("vdeclaDestino_" + bookId, null);
        if (name == null) {
            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }
            if (this.database != null && this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = this.appUtils.decodeText(cursor.getString(0), AppState.textKey);
                    this.preferences.edit().putString("vdeclaDestino_" + bookId, name).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Reads the current state with isBisMarked and writes the opposite as 1 or 0. It returns the
     * new state from inside try, and the finally block still commits.
     */
    public boolean toggleBis(String verseId) {
        ContentValues values = new ContentValues();
        boolean marked;
        if (!isBisMarked(verseId)) {
            values.put("bis", "1");
            marked = true;
        } else {
            values.put("bis", "0");
            marked = false;
        }
        try {
            this.database.beginTransaction();
            this.database.update("versiculos", values, "_id = ?", new String[]{verseId});
            this.database.setTransactionSuccessful();
            return marked;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets the given mark only if the verse is unmarked, and otherwise clears the mark to 0,
     * whatever mark is passed. For example, a verse marked 3 toggled with 5 is cleared, and the
     * call returns false.
     */
    public boolean toggleMark(String verseId, int mark) {
        ContentValues values = new ContentValues();
        boolean marked;
        if (!isVerseMarked(verseId)) {
            values.put("mark", mark);
            marked = true;
        } else {
            values.put("mark", "0");
            marked = false;
        }
        try {
            this.database.beginTransaction();
            this.database.update("versiculos", values, "_id = ?", new String[]{verseId});
            this.database.setTransactionSuccessful();
            return marked;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Grouping by capitulo gives one row per chapter. The _id comes from one row of each group, as
     * SQLite allows for bare columns.
     */
    public Cursor getChapters(int bookId) {
        String[] columns = {"_id", "capitulo"};
        Cursor cursor = this.database.query("versiculos", columns, "libro = " + bookId, null, "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Any mark other than 0 counts as marked, as in getMarkedVerses, so toggleMark clears every
     * mark value it set.
     */
    public boolean isVerseMarked(String verseId) {
        boolean marked = false;
        String[] columns = {"mark"};
        String[] selectionArgs = {verseId};
        Cursor cursor = this.database.query("versiculos", columns, "_id = ?", selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) {
            marked = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return marked;
    }

    /**
     * Returns rows whose bis equals 1, the value toggleBis writes when it marks a verse. The
     * cursor is positioned on the first row, and the caller must close it.
     */
    public Cursor getBisVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = this.database.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Takes the fast path only when the file opens and isUpgraded was already true when the
     * instance was built. Otherwise the background task runs, and databaseReady is not set until
     * its onPostExecute.
     */
    public void initialize() {
        if (!databaseFileExists() || !this.upgraded) {
            new UpgradeTask().execute();
            return;
        }
        this.preferences.edit().putBoolean("mangusAbatido", true).apply();
        AppState.databaseReady = true;
    }

    /**
     * Returns verse number, libros id, chapter, book name and decoded text, in that order, or an
     * empty list. The least-sent row is chosen with random tie-breaks, and its sent count is then
     * increased. For example, with sent counts 0, 0 and 1, one of the two zero rows is picked, so
     * every row is shown once before any repeats.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> blessing = new ArrayList<>();
        this.upgraded = this.preferences.getBoolean("isUpgraded", false);
        if (this.database == null) {
            return blessing;
        }
        // If the table is missing it is seeded and this call returns empty, leaving the retry
        // below to read the new rows. If the table exists but isUpgraded is false, the call
        // returns empty without seeding.
        if (!this.upgraded || !tableExists(this.database, "bless")) {
            if (!tableExists(this.database, "bless")) {
                seedBlessTable();
            }
            return blessing;
        }
        try {
            Cursor blessCursor = this.database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
            if (blessCursor != null && blessCursor.moveToFirst()) {
                // Columns 1 to 3 are book, chapter and verse, in the order of the bless table
                // definition. The book value goes to getVerse, which treats it as a book number.
                Cursor verseCursor = getVerse(blessCursor.getInt(1), blessCursor.getInt(2), blessCursor.getInt(3));
                if (verseCursor != null && verseCursor.moveToFirst()) {
                    blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                    blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                    blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                    // The libros id read from the verse row is used for the name lookup, so this
                    // name comes from getBookNameById.
                    blessing.add(getBookNameById(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                    blessing.add(this.appUtils.decodeText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), AppState.textKey));
                    ContentValues values = new ContentValues();
                    values.put("sent", blessCursor.getInt(4) + 1);
                    String[] whereArgs = {String.valueOf(blessCursor.getInt(0))};
                    try {
                        this.database.beginTransaction();
                        this.database.update("bless", values, "id=?", whereArgs);
                        this.database.setTransactionSuccessful();
                    } finally {
                        this.database.endTransaction();
                    }
                }
                if (verseCursor != null) {
                    verseCursor.close();
                }
            }
            if (blessCursor != null) {
                blessCursor.close();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Try another row while nothing could be loaded, up to a fixed number of attempts
        if (blessing.isEmpty() && ++AppState.blessingAttempts < 10) {
            blessing = getRandomBlessing();
        }
        return blessing;
    }

    /**
     * BETWEEN includes both ends, so 1 and 5 return ids 1 through 5, and a first id above the last
     * returns no rows. Returns null when no handle could be opened.
     */
    public Cursor getBooksInRange(int firstId, int lastId) {
        String[] columns = {"_id", "nombre"};
        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }
        if (this.database != null && this.database.isOpen()) {
            Cursor cursor = this.database.query("libros", columns, "_id BETWEEN " + firstId + " AND " + lastId, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
        return null;
    }

    /**
     * Maps a book_number to its libros _id and caches it under the ucomecAssem_ prefix. A result
     * of 0 means not found, and it is queried again on every call.
     */
    public int getBookId(int bookNumber) {
        int bookId = this.preferences.getInt("ucomecAssem_" + bookNumber, 0);
        if (bookId == 0) {
            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }
            if (this.database != null && this.database.isOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    this.preferences.edit().putInt("ucomecAssem_" + bookNumber, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }

    /**
     * Each note is joined with its verse through getVerse, which expects a book number. A note
     * whose verse is not found leaves an empty cursor and makes the getInt calls throw. Each
     * per-note verse cursor is closed before the next is fetched, and the last one after the loop.
     */
    public Cursor getAllNotes() {
        // Output rows have the verse columns followed by the note text and the date. Notes come in
        // _id order, so older notes come first.
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor notesCursor = this.database.query("notas", columns, null, null, null, null, "_id");
        Cursor verseCursor = null;
        if (notesCursor != null) {
            notesCursor.moveToFirst();
            while (!notesCursor.isAfterLast()) {
                if (verseCursor != null) {
                    verseCursor.close();
                }
                verseCursor = getVerse(notesCursor.getInt(notesCursor.getColumnIndexOrThrow("book_number")), notesCursor.getInt(notesCursor.getColumnIndexOrThrow("chapter")), notesCursor.getInt(notesCursor.getColumnIndexOrThrow("verse")));
                int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int number = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                // The stored date is passed through formatDate and wrapped in parentheses, so a
                // formatted value x is shown as (x).
                String date = "(" + this.appUtils.formatDate(notesCursor.getString(notesCursor.getColumnIndexOrThrow("date"))) + ")";
                result.addRow(new Object[]{id, number, chapterNumber, book, text, bis, mark, notesCursor.getString(notesCursor.getColumnIndexOrThrow("text")), date});
                notesCursor.moveToNext();
            }
            notesCursor.close();
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return result;
    }
}
