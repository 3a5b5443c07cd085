/*
 * Overwrites a file in place three times with bytes from CryptUtils.getRandom and then deletes it,
 * reporting overall success. Each round reopens the file, writes from offset zero in chunks of at
 * most CHUNK_SIZE bytes up to its current length, and closes it; an error in writing or closing
 * stops later rounds and skips the delete.
 */
package com.caldavex.safenote.base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Eraser {

    private static final Logger LOG = Logger.getLogger(Eraser.class.getName());
    private static final int CHUNK_SIZE = 4096;
    private static final int ERASER_ROUNDS = 3;
    private static final CryptUtils CRYPTO = new CryptUtils();

    

    /**
     * True only when every round and the final delete succeed; an empty file gets no writes but is
     * still deleted.
     */
    public static boolean eraseFile(String fileName){
        boolean success = true;
        RandomAccessFile rFile = null;
        // overwrite the whole file with random bytes several times before deleting it
        for(int i = 0; i < ERASER_ROUNDS && success; i++){
            try{
                long written = 0;
                rFile = new RandomAccessFile(fileName, "rw");
                rFile.seek(0);
                long fileLength = rFile.length();

                // A 10000-byte file takes writes of 4096, 4096 and then 1808 bytes, so writing
                // stops exactly at the old length and the file does not grow.
                while (written < fileLength){
                    if (fileLength - written >= CHUNK_SIZE){
                        written += CHUNK_SIZE;
                        rFile.write(CRYPTO.getRandom(CHUNK_SIZE));
                    } else{
                        rFile.write(CRYPTO.getRandom((int)(fileLength - written)));
                        written = fileLength;
                    }
                }
            }catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
                success = false;
            }finally{
                try{
                    if (rFile != null) {
                        rFile.close();
                    }
                }catch (IOException ex) {
                    success = false;
                }
            }
        }
        if(success){
            success = new File(fileName).delete();
        }
        return success;
    }
    
}
