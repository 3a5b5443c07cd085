/*
 * Keeps an in-memory index of encrypted notes on top of a NotesDbInterface store, encrypting and
 * decrypting through one CryptUtils whose key is set by unlock and cleared by lock. Notes are
 * addressed by consecutive integer positions that follow the order of DB.getData, and changes are
 * written to the store and reported to UpdateListeners as updated or deleted positions. Titles are
 * kept and compared only as ciphertext, and the store finds items by that encrypted title, so an
 * old title is deleted before a renamed note is written. After a deletion, a successful import, or
 * a restore or synchronize that changed the store, the whole index is reloaded rather than
 * patched.
 */
package com.caldavex.safenote.base;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotesHandler {

    private final NotesDbInterface DB;
    private final CryptUtils crypto;
    /**
     * Maps each position to its encrypted note; after unlock or a reload, keys run from 0 to n-1
     * in DB.getData order, and newNote appends at key size().
     */
    private final Map<Integer, NotesDbInterface.Note> noDataMap = new HashMap<Integer, NotesDbInterface.Note>();
    /**
     * Because this is a set, a listener added twice still gets one notification per event.
     */
    Set<UpdateListener> listeners = new HashSet<UpdateListener>(1);

    public NotesHandler(NotesDbInterface db) {
        this.crypto = new CryptUtils();
        this.DB = db;
    }

    /**
     * A newly added listener gets updated(no) for every note already loaded so it can catch up;
     * re-adding a listener that is already registered does nothing.
     */
    public void addListener(UpdateListener l) {
        if (listeners.add(l)) {
            for (Integer no : noDataMap.keySet()) {
                l.updated(no);
            }            
        }
    }

    public void removeListener(UpdateListener l) {
        listeners.remove(l);
    }

    /**
     * With no stored hash, the first unlock makes pw the password. Later calls compare the SHA-256
     * hash of pw with the stored hash over the stored hash's length. The key is set and the notes
     * are loaded, with updated fired for each position, only after a match, so a wrong password
     * leaves the key and the index unchanged.
     */
    public boolean unlock(char[] pw) {
        if (pw == null || pw.length == 0) {
            return false;
        }
        byte[] storedPw = getPassword();
        if (storedPw == null) {
            savePassword(pw);
        }else{
            byte[] newPw = CryptUtils.getHash("SHA-256", pw);
            for (int i = 0; i < storedPw.length; i++) {
                if (storedPw[i] != newPw[i]) {
                    return false;
                }
            }
        }
        crypto.setKey(pw);
        NotesDbInterface.Note[] data = DB.getData();
        for (int i = 0; i < data.length; i++) {
            noDataMap.put(i, data[i]);
            fireListeners(i, false);
        }
        return true;
    }

    /**
     * Fires deleted(0) once per stored note, so a list-shaped listener that removes its head each
     * time ends up empty; for example, three notes give deleted(0) three times. The index and key
     * are cleared only after listeners are told.
     */
    public void lock() {
        NotesDbInterface.Note[] data = DB.getData();
        for (int i = 0; i < data.length; i++) {
            fireListeners(0, true);
        }
        noDataMap.clear();
        crypto.setKey(null);
    }

    public boolean isPasswordSet() {
        return getPassword() != null;
    }

    /**
     * Each note is decrypted with the current key before that key is replaced, then re-encrypted
     * with the new key and indexed at the same position, and its plaintext buffers are zeroed.
     * Only after every note is rewritten does the handler switch its own key and store the new
     * hash; listeners then get updated for every position.
     */
    public void changePassword(char[] password) {
        CryptUtils newCrypto = new CryptUtils();
        newCrypto.setKey(password);
        noDataMap.clear();
        NotesDbInterface.Note[] data = DB.getData();
        for (int i = 0; i < data.length; i++) {
            byte[] title = crypto.Decrypt(data[i].title);
            byte[] note = crypto.Decrypt(data[i].note);
            byte[] timestamp = crypto.Decrypt(data[i].timestamp);
            // The store addresses items by encrypted title, so the entry under the old-key title
            // is removed before the re-encrypted copy is written.
            DB.deleteItem(data[i].title);
            NotesDbInterface.Note newData = new NotesDbInterface.Note();
            newData.title = newCrypto.Encrypt(title);
            newData.note = newCrypto.Encrypt(note);
            newData.timestamp = newCrypto.Encrypt(timestamp);
            noDataMap.put(i, newData);
            DB.updateItem(newData);
            for (int j = 0; j < title.length; j++) {
                title[j] = 0;
            }
            for (int j = 0; j < note.length; j++) {
                note[j] = 0;
            }
            for (int j = 0; j < timestamp.length; j++) {
                timestamp[j] = 0;
            }
        }
        crypto.setKey(password);
        savePassword(password);
        for (int i = 0; i < noDataMap.size(); i++) {
            fireListeners(i, false);
        }
    }

    public CryptUtils getCrypto() {
        return crypto;
    }

    public int noOfNotes() {
        return noDataMap.size();
    }

    /**
     * Returns false for a null title or when another note already has the same encrypted title;
     * otherwise the note is stored, placed at position size(), and announced.
     */
    public boolean newNote(char[] title, char[] note) {
        if (title == null) {
            return false;
        }
        NotesDbInterface.Note cipherData = new NotesDbInterface.Note();
        cipherData.title = crypto.EncryptText(title);
        cipherData.timestamp = getTimestamp();
        // The check compares ciphertexts, so a clash is found only when EncryptText gives the same
        // bytes for the same title.
        if (titleTaken(cipherData.title, null)) {
            return false;
        }
        // a missing body is stored empty, as the database writes every field
        cipherData.note = crypto.EncryptText(note != null ? note : new char[0]);
        int no = noDataMap.size();
        noDataMap.put(no, cipherData);
        DB.updateItem(cipherData);
        fireListeners(no, false);
        return true;
    }

    /**
     * no must be a loaded position. A title already used by another note returns false with
     * nothing changed, while the note's own current title doesn't count as a clash.
     */
    public boolean updateTitle(int no, char[] title) {
        NotesDbInterface.Note data = noDataMap.get(no);
        byte[] oldTitle = data.title;
        byte[] newTitle = crypto.EncryptText(title);
        // another note's title would overwrite that note's file
        if (titleTaken(newTitle, data)) {
            return false;
        }
        data.title = newTitle;
        data.timestamp = getTimestamp();
        // The old entry is removed under its previous encrypted title before the renamed note is
        // written.
        DB.deleteItem(oldTitle);
        DB.updateItem(data);
        fireListeners(no, false);
        return true;
    }

    /**
     * Returns the store's result, but the in-memory note is changed and listeners fire even when
     * saving fails.
     */
    public boolean updateNote(int no, char[] note) {
        NotesDbInterface.Note data = noDataMap.get(no);
        data.note = crypto.EncryptText(note);
        data.timestamp = getTimestamp();
        boolean saved = DB.updateItem(data);
        fireListeners(no, false);
        return saved;
    }

    /**
     * Unknown positions are ignored. After a deletion the index is reloaded, so positions stay
     * consecutive; for example, deleting position 1 of three notes leaves positions 0 and 1.
     */
    public void deleteNote(int no) {
        NotesDbInterface.Note oldData = noDataMap.get(no);
        if (oldData != null) {
            DB.deleteItem(oldData.title);
            revertData();
        }
    }

    public char[] getPlainTextTitle(int no) {
        NotesDbInterface.Note data = noDataMap.get(no);
        if (data != null) {
            return crypto.DecryptText(data.title);
        }
        return null;
    }

    /**
     * The decrypted timestamp holds the 8 bytes written by getTimestamp, read back as a big-endian
     * long of milliseconds; an unknown position gives 0.
     */
    public long getPlainTextTimestamp(int no) {
        NotesDbInterface.Note data = noDataMap.get(no);
        if (data != null) {
            ByteBuffer buf = ByteBuffer.wrap(crypto.Decrypt(data.timestamp));
            return buf.getLong();
        }
        return 0;
    }

    /**
     * Returns null for an unknown position or for a note without a body.
     */
    public char[] getPlainTextNote(int no) {
        NotesDbInterface.Note note = noDataMap.get(no);
        if (note != null && note.note != null) {
            return crypto.DecryptText(note.note);
        }
        return null;
    }

    public boolean backup(String fileName) {
        return DB.backup(fileName);
    }

    /**
     * The backup is parsed first, and nothing is restored if its first title decrypts to null with
     * the current key. After DB.restore the first stored title is tried again, and if that fails
     * every restored item is deleted. The method returns true only when the store holds items
     * whose first title decrypts.
     */
    public boolean restore(String fileName) {
        boolean success = false;
        // a backup that the current key can't read leaves the notes as they are
        NotesDbInterface.Note[] notes = DB.parseBackupFile(fileName);
        if (notes != null && notes.length > 0 && crypto.Decrypt(notes[0].title) == null) {
            return success;
        }
        if (DB.restore(fileName)) {
            if (DB.noOfItems() > 0) {
                NotesDbInterface.Note[] data = DB.getData();
                // the restored data is only kept if it can be decrypted with the current key
                char[] plainTitle = crypto.DecryptText(data[0].title);
                success = plainTitle != null;
                if (success) {
                    for (int i = 0; i < plainTitle.length; i++) {
                        plainTitle[i] = 0;
                    }
                } else {
                    for (NotesDbInterface.Note note : data) {
                        DB.deleteItem(note.title);
                    }
                }
            }
            // Runs whenever the store reported a successful restore, even when no items came back
            // or they were deleted again.
            revertData();
        }
        return success;
    }

    /**
     * Merges a backup into the store by encrypted title: unknown titles are added, and a matching
     * note is replaced only when the backup's timestamp is later. For example, local 1000 against
     * backup 2000 takes the backup, while equal stamps keep the local note. A backup timestamp
     * that decrypts to null stops the merge and returns false, and notes written before it stay.
     * With removeNotPresent, and only when every backup note was read, store notes whose titles
     * aren't in the backup are deleted. A null or empty backup returns false and changes nothing.
     */
    public boolean synchronize(String backupFile, boolean removeNotPresent) {
        NotesDbInterface.Note[] notes = DB.parseBackupFile(backupFile);
        List<byte[]> updatedTitles = new ArrayList<byte[]>();
        boolean success = false;
        if (notes == null || notes.length <= 0) {
            return success;
        } else {
            for (int i = 0; i < notes.length; i++) {
                byte[] plainTimestamp = crypto.Decrypt(notes[i].timestamp);
                success = plainTimestamp != null;
                if (!success) {
                    break;
                }
                updatedTitles.add(notes[i].title);
                Integer mapKey = null;
                for (Map.Entry<Integer, NotesDbInterface.Note> entry : noDataMap.entrySet()) {
                    if (Arrays.equals(notes[i].title, entry.getValue().title)) {
                        mapKey = entry.getKey();
                        break;
                    }
                }
                if (mapKey != null) {
                    // keep whichever version is newer
                    long oldTs = getPlainTextTimestamp(mapKey);
                    ByteBuffer buf = ByteBuffer.wrap(plainTimestamp);
                    long newTs = buf.getLong();
                    if (newTs > oldTs) {
                        DB.updateItem(notes[i]);
                    }
                } else {
                    DB.updateItem(notes[i]);
                }
                // The decrypted timestamp is zeroed once compared, like other plaintext buffers
                // here.
                for (int j = 0; j < plainTimestamp.length; j++) {
                    plainTimestamp[j] = 0;
                }
            }
            if (success) {
                if (removeNotPresent) {
                    NotesDbInterface.Note[] dbNotes = DB.getData();
                    for (NotesDbInterface.Note note : dbNotes) {
                        boolean found = false;
                        for (byte[] uTitle : updatedTitles) {
                            if (Arrays.equals(uTitle, note.title)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            DB.deleteItem(note.title);
                        }
                    }
                }
            }
            revertData();
            return success;
        }
    }

    /**
     * An imported item whose title doesn't decrypt with the current key is deleted from the store
     * again, while a readable one triggers a reload.
     */
    public boolean importItem(String fileName) {
        NotesDbInterface.Note item = DB.importItem(fileName);
        boolean success = false;
        if (item != null) {
            char[] plainTitle = crypto.DecryptText(item.title);
            success = plainTitle != null;
            if (success) {
                for (int i = 0; i < plainTitle.length; i++) {
                    plainTitle[i] = 0;
                }
                revertData();
            } else {
                DB.deleteItem(item.title);
            }
        }
        return success;
    }

    /**
     * no must be a loaded position.
     */
    public boolean exportItem(int no, String fileName) {
        return DB.exportItem(noDataMap.get(no).title, fileName);
    }

    private void savePassword(char[] pw) {
        DB.savePasswordHash(CryptUtils.getHash("SHA-256", pw));
    }

    private byte[] getPassword() {
        return DB.getPasswordHash();
    }

    /**
     * Packs the current time in milliseconds as 8 big-endian bytes and encrypts them; for example,
     * 1000 becomes six zero bytes followed by 0x03 0xE8 before encryption.
     */
    private byte[] getTimestamp() {
        byte[] tsBytes = new byte[8];
        ByteBuffer ts = ByteBuffer.wrap(tsBytes);
        ts.putLong(System.currentTimeMillis());
        return crypto.Encrypt(tsBytes);
    }

    // true if a note other than except has this title
    private boolean titleTaken(byte[] title, NotesDbInterface.Note except) {
        for (NotesDbInterface.Note data : noDataMap.values()) {
            if (data != except && equal(data.title, title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares byte by byte, and treats null as unequal to anything, including another null.
     */
    private boolean equal(byte[] first, byte[] second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    // reloads all notes from the database, notifying listeners of removal and re-adding
    private void revertData() {
        // Fires deleted from the highest position down to 0, so removing each one in turn never
        // shifts a position that is still to be announced.
        int length = noDataMap.keySet().size();
        for (int i = length - 1; i >= 0; i--) {
            fireListeners(i, true);
        }
        noDataMap.clear();
        NotesDbInterface.Note[] data = DB.getData();
        for (int i = 0; i < data.length; i++) {
            noDataMap.put(i, data[i]);
            fireListeners(i, false);
        }
    }

    /**
     * Sends deleted(no) when deleted is true and updated(no) otherwise, to each registered
     * listener.
     */
    private void fireListeners(int no, boolean deleted) {
        for (UpdateListener l : listeners) {
            if (deleted) {
                l.deleted(no);
            } else {
                l.updated(no);
            }
        }
    }
}
