/*
 * Drives note jobs end to end: each test starts from an emptied note folder, sets and unlocks a
 * password, then calls NotesHandler and checks both the stored notes and the rows of a NotesTable
 * built on the same handler. Calling open() builds a new handler and table over the same store,
 * after which unlock must succeed before any note appears. Backups, exports and imports use a
 * JUnit temporary folder, while the note store sits in a fixed folder under the user's home.
 */
package com.caldavex.safenote.segui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldavex.safenote.base.CryptUtils;
import com.caldavex.safenote.base.NotesDbInterface;
import com.caldavex.safenote.base.NotesHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs through NotesHandler over a real NotesDb, with NotesTable listening, as SafenoteMainFrame joins them
public class NotesJobsTest {

    /**
     * The folder the tests treat as the note store: setUp empties it, and tests look for files
     * inside it.
     */
    private static final File DB_DIR = new File(System.getProperty("user.home"), ".safenotedb");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NotesDb db;
    private NotesHandler handler;
    private NotesTable table;

    @Before
    public void setUp() {
        // listFiles gives null when the folder doesn't exist yet, as on a first run.
        File[] files = DB_DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        // Created only after the folder is emptied, so it starts with no notes.
        db = new NotesDb();
        open();
        // On an empty store this sets the first password, which unlock must then accept.
        handler.changePassword("pw".toCharArray());
        assertTrue(handler.unlock("pw".toCharArray()));
    }

    // a fresh handler and table over the same notes, as after a restart
    private void open() {
        // Both are replaced together, so the table always listens to the current handler.
        handler = new NotesHandler(db);
        table = new NotesTable(handler);
    }

    /**
     * Finds a note by its decrypted title, because the tests don't rely on note order; returns -1
     * when no title matches.
     */
    private int indexOf(String title) {
        for (int i = 0; i < handler.noOfNotes(); i++) {
            if (title.equals(new String(handler.getPlainTextTitle(i)))) {
                return i;
            }
        }
        return -1;
    }

    private String text(String title) {
        return new String(handler.getPlainTextNote(indexOf(title)));
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    // a note stored as one saved at the given time would be
    private void store(String title, long time) {
        // Writes straight to the store and skips the handler, so a test can choose the timestamp;
        // the handler only sees the note after open() and unlock.
        CryptUtils crypto = handler.getCrypto();
        NotesDbInterface.Note note = new NotesDbInterface.Note();
        note.title = crypto.EncryptText(title.toCharArray());
        // The time goes in as 8 big-endian bytes, which is ByteBuffer's default order.
        note.timestamp = crypto.Encrypt(ByteBuffer.allocate(8).putLong(time).array());
        note.note = crypto.EncryptText(new char[0]);
        db.updateItem(note);
    }

    @Test
    public void firstPasswordIsSavedAndUnlockChecksIt() {
        assertTrue(new File(DB_DIR, ".pwhash").exists());
        handler.newNote("a".toCharArray(), "x".toCharArray());
        open();
        assertTrue(handler.isPasswordSet());
        assertFalse(handler.unlock("wrong".toCharArray()));
        // An empty password is refused as well as a wrong one.
        assertFalse(handler.unlock(new char[0]));
        // A locked handler feeds no rows to the table.
        assertEquals(0, table.tm.getRowCount());
        assertTrue(handler.unlock("pw".toCharArray()));
        assertEquals(1, table.tm.getRowCount());
        assertEquals("a", table.getRow(0)[0]);
    }

    @Test
    public void newNoteShowsAsRowAndDuplicateTitleIsRefused() {
        assertTrue(handler.newNote("Groceries".toCharArray(), new char[0]));
        assertEquals(1, table.tm.getRowCount());
        // A new note also becomes the selected row.
        assertEquals("Groceries", table.getRow(table.getSelectedRow())[0]);
        assertFalse(handler.newNote("Groceries".toCharArray(), new char[0]));
        assertEquals(1, table.tm.getRowCount());
    }

    @Test
    public void savedTextIsStoredWithNewerDate() throws Exception {
        handler.newNote("a".toCharArray(), new char[0]);
        long before = handler.getPlainTextTimestamp(0);
        // The pause lets the clock move on, so the saved time can be strictly newer.
        Thread.sleep(5);
        assertTrue(handler.updateNote(0, "milk".toCharArray()));
        assertTrue(handler.getPlainTextTimestamp(0) > before);
        open();
        handler.unlock("pw".toCharArray());
        assertEquals("milk", text("a"));

        // a save that can't write its temporary file fails and keeps the stored text
        assertTrue(new File(DB_DIR.listFiles()[0].getPath() + "Tmp").mkdir());
        assertFalse(handler.updateNote(0, "lost".toCharArray()));
        open();
        handler.unlock("pw".toCharArray());
        assertEquals("milk", text("a"));
    }

    @Test
    public void updateTitleKeepsText() {
        handler.newNote("old".toCharArray(), "body".toCharArray());
        assertTrue(handler.updateTitle(0, "new".toCharArray()));
        assertEquals("new", table.getRow(0)[0]);
        open();
        handler.unlock("pw".toCharArray());
        assertEquals(1, handler.noOfNotes());
        assertEquals("body", text("new"));

        // another note's title is refused, so that note keeps its text
        handler.newNote("other".toCharArray(), "mine".toCharArray());
        // The index is looked up by title because adding a note may move the others.
        assertFalse(handler.updateTitle(indexOf("new"), "other".toCharArray()));
        assertEquals("mine", text("other"));
        assertEquals("body", text("new"));
    }

    @Test
    public void deleteErasesTheNote() {
        handler.newNote("a".toCharArray(), new char[0]);
        handler.newNote("b".toCharArray(), new char[0]);
        handler.deleteNote(indexOf("a"));
        assertEquals(1, table.tm.getRowCount());
        assertEquals("b", table.getRow(0)[0]);
        // The store's count shows the note left storage, not just the table.
        assertEquals(1, db.noOfItems());
    }

    @Test
    public void sortedTableGivesSelectedRowsTitle() {
        handler.newNote("Groceries".toCharArray(), new char[0]);
        handler.newNote("Bank".toCharArray(), new char[0]);
        // Sorts titles ascending, so Bank is in view row 0; getSelectedRow must map that back to
        // the handler's index, which the next line checks.
        table.table.getRowSorter().toggleSortOrder(0);
        table.table.setRowSelectionInterval(0, 0);
        assertEquals("Bank", table.getRow(table.getSelectedRow())[0]);
        assertEquals("Bank", new String(handler.getPlainTextTitle(table.getSelectedRow())));
    }

    @Test
    public void dateColumnSortsByTime() {
        Locale locale = Locale.getDefault();
        // Fixes the date format for the duration of the test; finally restores the old default.
        Locale.setDefault(Locale.US);
        try {
            // Month 0 is January. The tenth is stored first, and its US-style date would come
            // before the ninth's in a plain text sort, so the ninth at row 0 shows the column
            // sorts by time.
            store("tenth", new GregorianCalendar(2026, 0, 10, 15, 0).getTimeInMillis());
            store("ninth", new GregorianCalendar(2026, 0, 9, 9, 0).getTimeInMillis());
            open();
            handler.unlock("pw".toCharArray());
            table.table.getRowSorter().toggleSortOrder(1);
            assertEquals("ninth", table.table.getValueAt(0, 0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void backupThenRestoreReplacesNotes() {
        handler.newNote("kept".toCharArray(), "k".toCharArray());
        handler.backup(path("backup"));
        handler.newNote("later".toCharArray(), new char[0]);
        // Restore replaces every note: "later" is gone and "kept" keeps its text.
        assertTrue(handler.restore(path("backup")));
        assertEquals(1, table.tm.getRowCount());
        assertEquals("k", text("kept"));
    }

    @Test
    public void failedBackupOrRestoreKeepsWhatWasThere() throws Exception {
        handler.newNote("a".toCharArray(), "text".toCharArray());
        assertTrue(handler.backup(path("backup")));
        handler.newNote("b".toCharArray(), new char[0]);
        // A folder in the way of the temporary file makes the second backup fail.
        assertTrue(new File(path("backupTmp")).mkdir());
        assertFalse(handler.backup(path("backup")));
        assertFalse(handler.restore(path("missing")));
        // Neither failure touched the two stored notes.
        assertEquals(2, db.noOfItems());

        // a note file that can't be read is passed over
        Files.write(new File(DB_DIR, "unreadable").toPath(), "no note".getBytes());
        open();
        assertTrue(handler.unlock("pw".toCharArray()));
        assertEquals(2, table.tm.getRowCount());
        assertTrue(handler.backup(path("all")));
        // The backup from before "b" was added holds only "a", so restoring it leaves one note.
        assertTrue(handler.restore(path("backup")));
        assertEquals("text", text("a"));
        assertEquals(1, handler.noOfNotes());
    }

    @Test
    public void synchronizeKeepsNewerAndMayRemoveOthers() throws Exception {
        handler.newNote("a".toCharArray(), "v1".toCharArray());
        // "old" holds v1 and "new" holds v2 with a later time; restoring "old" and adding "local"
        // sets up the merge.
        handler.backup(path("old"));
        Thread.sleep(5);
        handler.updateNote(0, "v2".toCharArray());
        handler.backup(path("new"));
        handler.restore(path("old"));
        handler.newNote("local".toCharArray(), new char[0]);

        // Passing false merges: "a" takes the newer v2 and "local" stays, giving 2 notes.
        assertTrue(handler.synchronize(path("new"), false));
        assertEquals("v2", text("a"));
        assertEquals(2, handler.noOfNotes());
        // Passing true drops notes that aren't in the file, so "local" goes, while "a" keeps v2
        // because its own copy is newer than the file's v1.
        assertTrue(handler.synchronize(path("old"), true));
        assertEquals("v2", text("a"));
        assertEquals(-1, indexOf("local"));
        assertEquals(1, table.tm.getRowCount());
    }

    @Test
    public void exportThenImport() throws Exception {
        handler.newNote("a".toCharArray(), "text".toCharArray());
        assertTrue(handler.exportItem(0, path("a.note")));
        handler.deleteNote(0);
        assertTrue(handler.importItem(path("a.note")));
        assertEquals("text", text("a"));

        // A file that isn't an exported note is refused and adds nothing.
        Files.write(new File(path("plain")).toPath(), "no note".getBytes());
        assertFalse(handler.importItem(path("plain")));
        assertEquals(1, handler.noOfNotes());
    }

    @Test
    public void filesUnderAnotherPasswordAreRefused() {
        // The backup and export below are made under "other", so once the password is back to "pw"
        // they can't be read.
        handler.changePassword("other".toCharArray());
        handler.newNote("foreign".toCharArray(), new char[0]);
        handler.backup(path("backup"));
        handler.exportItem(0, path("foreign.note"));
        handler.deleteNote(0);
        handler.changePassword("pw".toCharArray());
        handler.newNote("mine".toCharArray(), new char[0]);

        assertFalse(handler.importItem(path("foreign.note")));
        assertEquals(1, db.noOfItems());
        assertFalse(handler.synchronize(path("backup"), true));
        assertFalse(handler.synchronize(path("missing"), true));
        assertFalse(handler.restore(path("backup")));
        // Every refusal left "mine" as the only stored note.
        assertEquals(1, db.noOfItems());
    }

    @Test
    public void changePasswordReencryptsNotes() {
        handler.newNote("a".toCharArray(), "secret".toCharArray());
        // A null body is accepted and later reads back as empty text.
        assertTrue(handler.newNote("no body".toCharArray(), null));
        handler.changePassword("new".toCharArray());
        // The table still shows the title after the notes are re-encrypted.
        assertEquals("a", table.getRow(indexOf("a"))[0]);
        open();
        assertFalse(handler.unlock("pw".toCharArray()));
        assertTrue(handler.unlock("new".toCharArray()));
        assertEquals("secret", text("a"));
        assertEquals("", text("no body"));
    }

    @Test
    public void lockEmptiesTable() {
        handler.newNote("a".toCharArray(), new char[0]);
        handler.newNote("b".toCharArray(), new char[0]);
        handler.lock();
        assertEquals(0, table.tm.getRowCount());
        assertEquals(0, handler.noOfNotes());
        // While locked, asking for a title gives null instead of throwing.
        assertNull(handler.getPlainTextTitle(0));
    }
}
