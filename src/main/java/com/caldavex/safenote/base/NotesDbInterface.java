/*
 * Declares the note store used by NotesHandler: each Note holds title, timestamp and body as byte
 * arrays, and items are addressed by their title bytes. A password hash, whole backups, and
 * single-item import and export are handled through file names.
 */
package com.caldavex.safenote.base;

public interface NotesDbInterface {
    
    public static class Note{
        public byte[] title;
        public byte[] timestamp;
        public byte[] note;
    }    
    
    public void savePasswordHash(byte[] bytes);

    public byte[] getPasswordHash();

    public Note[] parseBackupFile(String fileName);

    public boolean backup(String fileName);

    public boolean restore(String fileName);

    public Note importItem(String fileName);

    public boolean exportItem(byte[] title, String fileName);

    public boolean updateItem(Note item);

    public void deleteItem(byte[] title);

    public int noOfItems();

    public Note[] getData();
    
    public byte[] getNote(byte[] title);
    
}
