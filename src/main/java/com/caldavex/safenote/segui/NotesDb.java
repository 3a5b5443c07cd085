/*
 * Stores notes as one file per note in a hidden directory under the user's home, with a separate
 * file for the password hash, and moves notes in and out through backup, restore, import and
 * export files. Each note file is named from the SHA-256 hash of its title bytes, so writing a
 * note whose title already exists replaces that note. Note files, exported files and backup
 * records share one layout: a big-endian int version, then for each field an int length followed
 * by that many bytes, in the order title, timestamp, note. Every reader goes through the same
 * version check and returns null or false on a mismatch or error, logging instead of throwing.
 */
package com.caldavex.safenote.segui;

import com.caldavex.safenote.base.CryptUtils;
import com.caldavex.safenote.base.Eraser;
import com.caldavex.safenote.base.NotesDbInterface;
import com.caldavex.safenote.base.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotesDb implements NotesDbInterface {
    
    /**
     * Every failure in this class is logged here and swallowed, so callers only ever see null,
     * false or a file that was not written.
     */
    private final Logger LOG = Logger.getLogger(getClass().getName());
    /**
     * Ends with the separator so note file names can be appended directly; a home of /home/u gives
     * /home/u/.safenotedb/.
     */
    private final static String DB_DIR = System.getProperty("user.home") + System.getProperty("file.separator") + ".safenotedb" + System.getProperty("file.separator");
    /**
     * The leading dot keeps this file out of getData, noOfItems and restore's wipe, which all skip
     * names starting with a dot.
     */
    private final static String PW_FILE = DB_DIR + ".pwhash";
    /**
     * Written first in every note file and backup file; a file whose first int differs is treated
     * as unreadable.
     */
    private final static int VERSION = 1;

    public NotesDb() {        
        //check if DB dir exists, and if not, create it
        File dir = new File(DB_DIR);
        // mkdir creates only the last directory level, so this relies on the home directory
        // existing; a failure is only logged, and later file operations then fail on their own.
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                LOG.log(Level.SEVERE, "Could not create directory " + DB_DIR);
            }
        }
    }
    
    @Override
    public void savePasswordHash(byte[] hash) {
        FileOutputStream fOutput = null;
        try {
            //try to create file
            File pwFile = new File(PW_FILE);
            
            //write hash length and hash to file
            fOutput = new FileOutputStream(pwFile);
            // write(int) stores only the low eight bits, so the one-byte length prefix covers
            // hashes of 0 to 255 bytes; a 32-byte hash is stored as 33 bytes in total.
            fOutput.write(hash.length);
            fOutput.write(hash);

        } catch (IOException ex) {
            // A failed write is only logged, so the caller cannot tell whether the hash was
            // stored.
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            if (fOutput != null) {
                try {
                    fOutput.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
        }
    }
    
    @Override
    public byte[] getPasswordHash() {
        //check if password hash file exists
        File pwFile = new File(PW_FILE);
        // When the file does not exist, the method falls through to return null.
        if (pwFile.exists()) {
            //read the hash
            FileInputStream fInput = null;
            try {
                //try to read file
                fInput = new FileInputStream(pwFile);
                //read the hash length
                int length = fInput.read();
                // The array is sized from the one-byte prefix written by savePasswordHash, so for
                // such a file the length is 0 to 255.
                byte[] pw = new byte[length];
                //read password hash
                fInput.read(pw);
                return pw;                
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } finally {
                if (fInput != null) {
                    try {
                        fInput.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Reads a whole backup file into memory without touching the database. Returns null if the
     * file cannot be opened, its version differs, or it ends early, because readFully then throws
     * EOFException and the broad catch swallows it.
     */
    @Override
    public NotesDbInterface.Note[] parseBackupFile(String fileName) {
        FileInputStream fInput = null;
        DataInputStream input = null;
        try {
            fInput = new FileInputStream(fileName);
            input = new DataInputStream(fInput);
                        
            //read db version
            int version = input.readInt();
            
            //read all entries
            if (version == VERSION) {
                // The entry count comes before the records, and the array is sized from it before
                // any record is read.
                int noOfItems = input.readInt();         
                NotesDbInterface.Note[] notes = new NotesDbInterface.Note[noOfItems];
                int length = 0;
                for (int i=0; i < noOfItems; i++) {
                    notes[i] = new NotesDbInterface.Note();
                    //read title
                    length = input.readInt();
                    notes[i].title = new byte[length];
                    // readFully, unlike read, either fills the whole array or throws, so each
                    // field is complete or the whole parse fails.
                    input.readFully(notes[i].title);

                    //read timestamp            
                    length = input.readInt();
                    notes[i].timestamp = new byte[length];
                    input.readFully(notes[i].timestamp);

                    //read note
                    length = input.readInt();
                    notes[i].note = new byte[length];
                    input.readFully(notes[i].note);

                }
                return notes;
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);

        } finally {
            if (fInput != null) {
                try {
                    fInput.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    //do nothing
                } 
            }
        }
        return null;
    }

    /**
     * Writes every note from getData into one backup file: version, entry count, then each note's
     * three length-prefixed fields. For one note with a 3-byte title, 8-byte timestamp and 5-byte
     * note the file is 4+4+(4+3)+(4+8)+(4+5) = 36 bytes. Returns true only when the temporary file
     * has been written in full and renamed onto fileName.
     */
    @Override
    public boolean backup(String fileName) {

        // Data goes to a sibling file first, so fileName is replaced only at the final rename.
        String fileNameTmp = fileName + "Tmp";
        FileOutputStream fOutput = null;
        DataOutputStream output = null;
        
        //read all notes
        NotesDbInterface.Note[] data = getData();
        
        if (data != null) {
            boolean written = false;
            try {
                //try to create file
                File dst = new File(fileNameTmp);
                fOutput = new FileOutputStream(dst);
                output = new DataOutputStream(fOutput);
                
                //write db version
                output.writeInt(VERSION);
                
                //write no of entries
                output.writeInt(data.length);
                
                //write all notes
                for (int i=0; i < data.length; i++) {
                    //write title
                    output.writeInt(data[i].title.length);
                    output.write(data[i].title);

                    //write timestamp
                    output.writeInt(data[i].timestamp.length);
                    output.write(data[i].timestamp);

                    //write note
                    output.writeInt(data[i].note.length);
                    output.write(data[i].note);
                }
                written = true;

            } catch (IOException ex) {
                LOG.log(Level.WARNING, null, ex);
            } finally {
                if (fOutput != null) {
                    try {
                        fOutput.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
            }   

            
            File f = new File(fileNameTmp);
            File newFile = new File(fileName);
            // a partly written backup is dropped and the old file kept
            if (!written) {
                f.delete();
                return false;
            }
            // The old file is deleted before renaming because renameTo does not replace an
            // existing file on every platform; between the delete and the rename no file exists at
            // fileName.
            newFile.delete();
            
            //rename back to original
            if (f.renameTo(newFile)) {
                return true;
            } else {
                LOG.log(Level.WARNING, "Could not create file " + fileName);
            }
        } else {
            LOG.log(Level.INFO, "No records");
        }
        
        return false;
    }
    
    /**
     * Replaces the database contents with the notes in a backup file, writing each one through
     * updateItem so it gets its usual hashed file name. Returns true once every entry has been
     * read and written; a backup that parseBackupFile can't read leaves the database as it is.
     */
    @Override
    public boolean restore(String fileName) {
        if (parseBackupFile(fileName) == null) {
            return false;
        }
        //remove all files in the database
        File dir = new File(DB_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only regular files whose names do not start with a dot are removed, so the
                // password hash file survives. Afterwards the database holds only what the loop
                // below writes.
                if (f != null && f.isFile() && !f.getName().startsWith(".")) {
                    //delete data file
                    f.delete();
                }
            }
        }
        
        FileInputStream fInput = null;
        DataInputStream input = null;
        try {
            fInput = new FileInputStream(fileName);
            input = new DataInputStream(fInput);
            
            //read one record
            NotesDbInterface.Note data = new NotesDbInterface.Note();
                        
            //read db version
            int version = input.readInt();     
            
            //read all entries and update
            if (version == VERSION) {
                int noOfItems = input.readInt();                
                int length = 0;
                // A single Note object is refilled for every entry; this works because updateItem
                // writes its fields to disk before the next pass replaces them.
                for (int i=0; i < noOfItems; i++) {
                    //read title
                    length = input.readInt();
                    data.title = new byte[length];
                    input.readFully(data.title);

                    //read timestamp            
                    length = input.readInt();
                    data.timestamp = new byte[length];
                    input.readFully(data.timestamp);

                    //read note
                    length = input.readInt();
                    data.note = new byte[length];
                    input.readFully(data.note);

                    //update item
                    updateItem(data);
                }

                //return success
                return true;
            }
            
        } catch (Exception ex) {
            // An error partway through keeps the entries already written and returns false.
            LOG.log(Level.WARNING, null, ex);
        } finally {
            if (fInput != null) {
                try {
                    fInput.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    //do nothing
                } 
            }
        }
        return false;
    }
   
    /**
     * Reads a file in the single-note layout, such as one written by exportItem, and stores it
     * under the name derived from its title, replacing any note with that title. Returns the
     * parsed note, or null if the file could not be read.
     */
    @Override
    public NotesDbInterface.Note importItem(String fileName) {
        File f = new File(fileName);
        NotesDbInterface.Note data = readFileData(f);
        
        if (data != null) {
            updateItem(data);
        } else {
            LOG.log(Level.WARNING, "Failed to read data from file " + fileName);
        }
        return data;
    }
    
    /**
     * Exports a note by copying its database file byte for byte, so the result keeps the version
     * and length-prefixed layout that importItem reads back. Returns false for a null or empty
     * title and on any I/O error, including a title with no stored note.
     */
    @Override
    public boolean exportItem(byte[] title, String fileName) {
        String noteFilename = getFilename(title);
        if (noteFilename != null) {
            FileInputStream fInput = null;
            FileOutputStream fOutput = null;
            try {
                File src = new File(noteFilename);
                File dst = new File(fileName);

                fInput = new FileInputStream(src);
                fOutput = new FileOutputStream(dst);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes actually read into the 1024-byte buffer.
                while ((len = fInput.read(buf)) > 0) {
                    fOutput.write(buf, 0, len);
                }
                return true;
            } catch (IOException ex) {
                LOG.log(Level.WARNING, null, ex);
            } finally {
                if (fOutput != null) {
                    try {
                        fOutput.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
                if (fInput != null) {
                    try {
                        fInput.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
            }
        }        
        return false;
    }

    /**
     * Creates or replaces the file for data.title. The title, timestamp and note must all be
     * non-null because their lengths are written; a null or empty title writes nothing and is only
     * logged. Returns true once the note's file has been replaced.
     */
    @Override
    public boolean updateItem(NotesDbInterface.Note data) {
        //update or create an item in database
        String fileName = getFilename(data.title);
        if (fileName != null) {
            // The note is written to a sibling file and moved onto the real name only after both
            // streams are closed.
            String fileNameTmp = fileName + "Tmp";
            FileOutputStream fOutput = null;
            DataOutputStream output = null;
            boolean written = false;
            try {
                //try to create file
                File dst = new File(fileNameTmp);
                fOutput = new FileOutputStream(dst);
                output = new DataOutputStream(fOutput);
                
                //write version
                output.writeInt(VERSION);

                //write title
                output.writeInt(data.title.length);
                output.write(data.title);
                
                //write timestamp
                output.writeInt(data.timestamp.length);
                output.write(data.timestamp);
                
                //write note
                output.writeInt(data.note.length);
                output.write(data.note);
                written = true;
                
            } catch (IOException ex) {
                LOG.log(Level.WARNING, null, ex);
            } finally {
                if (fOutput != null) {
                    try {
                        fOutput.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        //do nothing
                    }
                }
            }
            
            //rename back to original
            File f = new File(fileNameTmp);
            File newFile = new File(fileName);
            // a partly written note is dropped and the existing one kept
            if (!written) {
                f.delete();
                return false;
            }
            // The existing file is deleted first because renameTo does not replace an existing
            // file everywhere; if the rename then fails, only the Tmp file is left.
            newFile.delete();
            if (!f.renameTo(newFile)) {
                LOG.log(Level.WARNING, "Could not create file " + fileName);
                return false;
            }
            return true;
        } else {
            LOG.log(Level.WARNING, "Could not get file name");
        }
        return false;
    }

    /**
     * Removes a note's file through Eraser.eraseFile; a null or empty title does nothing, and a
     * failed erase is only logged.
     */
    @Override
    public void deleteItem(byte[] title) {
        String fileName = getFilename(title);        
        if (fileName != null) {
            if (!Eraser.eraseFile(fileName)) {
                LOG.log(Level.WARNING, "Could not delete file " + fileName);
            }
        }
    }
  
    /**
     * Counts entries with the same filter getData and restore use, regular files whose names do
     * not start with a dot. Returns 0 when the directory cannot be listed.
     */
    @Override
    public int noOfItems() {
        //calculate total number of records
        File dir = new File(DB_DIR);
        File[] files = dir.listFiles();
        int no = 0;
        if (files != null) {
            for (File f : files) {
                //check if it's not a hidden or directory file    
                if (f != null && f.isFile() && !f.getName().startsWith(".")) {
                    no++;
                }
            }
        } else {
            LOG.log(Level.WARNING, "Directory " + DB_DIR + " could not be listed");
        }
        return no;
    }

    /**
     * Parses every note file in the directory, in the order listFiles gives, which the File API
     * does not define. A file that readFileData cannot parse is left out. Returns an empty array
     * rather than null when nothing is found.
     */
    @Override
    public NotesDbInterface.Note[] getData() {
       //fetch all records from the database
        File dir = new File(DB_DIR);
        File[] files = dir.listFiles();
        ArrayList<NotesDbInterface.Note> notes = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                //check if it's not a hidden or directory file    
                if (f != null && f.isFile() && !f.getName().startsWith(".")) {
                    NotesDbInterface.Note data = readFileData(f);
                    if (data != null) {
                        notes.add(data);
                    }
                }
            }
        } else {
            LOG.log(Level.WARNING, "Directory " + DB_DIR + " could not be listed");
        }
        if (!notes.isEmpty()) {
            return notes.toArray(new NotesDbInterface.Note[notes.size()]);
        } else {
            return new NotesDbInterface.Note[0];
        }
    }

    /**
     * Returns only the note body for a title, or null when the title is null or empty or its file
     * cannot be read.
     */
    @Override
    public byte[] getNote(byte[] title) {
        String fileName = getFilename(title);
        if (fileName != null) {
            NotesDbInterface.Note data = readFileData(new File(fileName));
            if (data != null) {
                return data.note;
            }
        }
        return null;
    }
    
    /**
     * Maps a title to its file path. The same title bytes always give the same path, which is how
     * updateItem overwrites a note and how getNote, exportItem and deleteItem find it; the title
     * itself never appears in the name. A null or empty title gives null.
     */
    private String getFilename(byte[] title) {
        if (title != null && title.length > 0) {
            //the file name is the hex encoded SHA-256 hash of the title
            byte[] hash = CryptUtils.getHash("SHA-256", title, null);
            return DB_DIR + StringUtils.getHexString(hash);
        } else {
            return null;
        }
    }
    
    /**
     * Parses one file in the single-note layout. Returns null when the file cannot be opened, its
     * first int is not VERSION, or a field is cut short; the broad catch also covers a negative
     * length in a corrupt file, which makes the array allocation throw.
     */
    private NotesDbInterface.Note readFileData(File f) {
        
        FileInputStream fInput = null;
        DataInputStream input = null;
        
        try {
            fInput = new FileInputStream(f);
            input = new DataInputStream(fInput);
            
            NotesDbInterface.Note data = new NotesDbInterface.Note();
            
            //read db version
            int version = input.readInt();     
            
            //read the entry
            if (version == VERSION) {
                //read title
                int length = input.readInt();
                data.title = new byte[length];
                input.readFully(data.title);

                //read timestamp            
                length = input.readInt();
                data.timestamp = new byte[length];
                input.readFully(data.timestamp);

                //read note
                length = input.readInt();
                data.note = new byte[length];
                input.readFully(data.note);
                
                //return data
                return data;
            }
            
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
        } finally {
            if (fInput != null) {
                try {
                    fInput.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    //do nothing
                } 
            }
        }
        return null;
    }
}
