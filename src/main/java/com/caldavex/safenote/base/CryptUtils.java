/*
 * Encrypts and decrypts byte arrays, char arrays and whole files with AES in CBC mode with PKCS5
 * padding, using a 128-bit key made by hashing a passphrase with MD5. setKey must run before any
 * encrypt or decrypt call, and each of these returns null or false while no key is set. Byte and
 * text methods use one fixed IV from a static field, while file methods draw a random 16-byte IV
 * per file, write it after an int length header, and read it back before decrypting. A single
 * Cipher is shared by all operations of an instance, so every public method that initialises it is
 * synchronized. main is a self-test that prints SUCCESS or FAILED lines and deletes its temporary
 * files.
 */
package com.caldavex.safenote.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * CryptUtils is used to encrypt and decrypt data using common key.
 * Class is thread safe. Encrypting is synchronized, so that multiple encryptings 
 * can not be ongoing at the same time and thru current resources.
 * Same is also for decrypt. CryptUtils is the one that manages crypto object.
 * 
 * Common key is AES 128 CBC. Using platform default as secure random generators
 */
public class CryptUtils {
    private static final Logger LOG = Logger.getLogger(CryptUtils.class.getName());
    
    /**
     * Static, so every instance draws from the same generator, both for getRandom and for per-file
     * IVs.
     */
    private static final SecureRandom RANDOM_GEN = new SecureRandom();
    /**
     * Reinitialised at the start of every operation, so no cipher state carries over between
     * calls; because it is shared, callers must not run two operations on it at once.
     */
    private final Cipher CRYPTO;
    /**
     * Equals the 16-byte AES block size, which CBC requires for its IV; the same value is written
     * into and checked in the file header.
     */
    private final int IV_SIZE = 16;
    /**
     * Used by Encrypt and Decrypt only; the byte-array result carries no IV, so decryption works
     * only with this exact value.
     */
    private static final AlgorithmParameterSpec DEFAULT_PARAM_SPEC = new IvParameterSpec(new byte[]{ 0x03, 0x07, 0x04, 0x0f, -0x0d, 0x7b, -0x50,
                                                                                         0x2d, 0x20, 0x43, 0x5a, 0x36, -0x16, 0x7e, -0x67,
                                                                                         0x01 });
    /**
     * Null means no key, which makes every encrypt and decrypt method fail.
     */
    private SecretKey cryptoKey;
    
    /**
     * Fails fast with IllegalArgumentException when the transformation is unavailable, so a
     * constructed object always has a usable cipher.
     */
    public CryptUtils() {
        try {
            CRYPTO = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception ex) {
            Logger.getLogger(CryptUtils.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Crypto algorithm AES/CBC/PKCS5Padding not available on this system");
        }
    }
    
    /**
     * The old key is dropped first, so a null or empty passphrase leaves the object keyless.
     * Otherwise the chars become two bytes each and MD5 yields 16 bytes, the AES-128 key length;
     * for example "key2" gives 8 input bytes and a 16-byte key.
     */
    public void setKey(char[] passPhrase) {
        cryptoKey = null;
        if (passPhrase != null && passPhrase.length > 0) {
            byte[] keyData = getHash("MD5", passPhrase);
            cryptoKey = new SecretKeySpec(keyData, "AES");
        }
    }
    
    /**
     * String.getBytes() uses the platform default charset, so non-ASCII text may hash differently
     * here than through the char[] overload, which always uses two bytes per char.
     */
    public static byte[] getHash(String algorithm, String text, byte[] salt) {
        return getHash(algorithm, text.getBytes(), salt);
    }
    
    public static byte[] getHash(String algorithm, String text) {
        return getHash(algorithm, text.getBytes(), null);
    }
    
    /**
     * The salt is fed before the text, so the result is the digest of salt followed by text. An
     * unknown algorithm is logged and gives null rather than an exception.
     */
    public static byte[] getHash(String algorithm, byte[] text, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            digest.reset();

            if (salt != null) {
                digest.update(salt);
            }
            return digest.digest(text);
        } catch (NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * An empty salt adds nothing to the digest. The temporary byte copy is zeroed after hashing;
     * the caller's char array is left untouched.
     */
    public static byte[] getHash(String algorithm, char[] text) {
        byte[] bytePw = charToByte(text);
        byte[] digest = getHash(algorithm, bytePw, new byte[0]);

        // Erase byte array
        for (int i=0;i<bytePw.length;i++) {
            bytePw[i]=0;
        }

        return digest;
    }
    
    public byte getRandom() {
        byte[] rnd = new byte[1];
        RANDOM_GEN.nextBytes(rnd);
        return rnd[0];
    }

    /**
     * Zero gives an empty array; a negative count fails when the array is created.
     */
    public byte[] getRandom(int no) {
        byte[] rnd = new byte[no];
        RANDOM_GEN.nextBytes(rnd);
        return rnd;
    }
    
    /**
     * Returns null with no key or on any cipher error, logged only at FINE. PKCS5 padding always
     * adds 1 to 16 bytes: 5 plain bytes give 16, and 16 give 32.
     */
    public synchronized byte[] Encrypt(byte[] plainTextBytes) {
        if (cryptoKey == null) {
            LOG.log(Level.WARNING, "No crypto key defined");
            return null;
        }
        try {
            CRYPTO.init(Cipher.ENCRYPT_MODE, cryptoKey, DEFAULT_PARAM_SPEC);
            return CRYPTO.doFinal(plainTextBytes);
        } catch (IllegalBlockSizeException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (BadPaddingException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidKeyException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOG.log(Level.FINE, null, ex);
        }
        return null;
    }
    
    /**
     * Each char becomes two bytes, so 10 chars give 20 plain bytes and 32 bytes of ciphertext. The
     * plain bytes are zeroed even when Encrypt returned null.
     */
    public byte[] EncryptText(char[] text) {
        byte[] plainTextBytes = charToByte(text);
        byte[] cipherText = Encrypt(plainTextBytes);
        // Erase plain text
        for (int i=0;i<plainTextBytes.length;i++) {
            plainTextBytes[i]=0;
        }

        return cipherText;
    }
    
    /**
     * Input whose length is not a multiple of 16 fails with IllegalBlockSizeException. A wrong key
     * typically fails the padding check and also gives null, which key test 2 in main expects.
     */
    public synchronized byte[] Decrypt(byte[] cipherText) {
        if (cryptoKey == null) {
            LOG.log(Level.WARNING, "No crypto key defined");
            return null;
        }
        try {
            CRYPTO.init(Cipher.DECRYPT_MODE, cryptoKey, DEFAULT_PARAM_SPEC);
            return CRYPTO.doFinal(cipherText);
        } catch (IllegalBlockSizeException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (BadPaddingException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidKeyException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOG.log(Level.FINE, null, ex);
        }
        return null;
    }
    
    /**
     * Null from Decrypt passes through as null. An odd plain byte count loses its last byte in
     * byteToChar.
     */
    public char[] DecryptText(byte[] cipherText) {
        byte[] plainBytes = Decrypt(cipherText);
        char[] chars = null;

        // Convert to char[]
        if (plainBytes!=null) {
            chars = byteToChar(plainBytes);
            // Erase plain text
            for (int i=0;i<plainBytes.length;i++) {
                plainBytes[i]=0;
            }
        }

        return chars;
    }
    
    /**
     * The output file is a 4-byte big-endian int 16, the 16 IV bytes, then ciphertext; a
     * 100000-byte input gives 100016 bytes of ciphertext plus the 20-byte header, 100036 bytes in
     * all.
     */
    public synchronized boolean EncryptFile(String srcFile, String dstFile) {
        if (cryptoKey == null) {
            LOG.log(Level.WARNING, "No crypto key defined");
            return false;
        }
        return ProcessFile(srcFile, dstFile, Cipher.ENCRYPT_MODE);
    }
    
    /**
     * Expects the header layout written by EncryptFile; any other leading int is rejected.
     */
    public synchronized boolean DecryptFile(String srcFile, String dstFile) {
        if (cryptoKey == null) {
            LOG.log(Level.WARNING, "No crypto key defined");
            return false;
        }
        return ProcessFile(srcFile, dstFile, Cipher.DECRYPT_MODE);
    }
    
    /**
     * Plaintext chunk size per read; the cipher may return more or fewer bytes per chunk than it
     * is given.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Returns true only after every chunk and doFinal succeed. The destination is opened, and
     * truncated, before the header is checked, so a false result can leave it empty or partly
     * written.
     */
    private boolean ProcessFile(String srcFile, String dstFile, int cryptoMode) {
        if (cryptoKey == null) {
            LOG.log(Level.WARNING, "No crypto key defined");
            return false;
        }
        boolean result = false;
        FileInputStream fInput = null;
        FileOutputStream fOutput = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        byte[] readBuffer = new byte[BUFFER_SIZE];
        try {
            File src = new File(srcFile);
            fInput = new FileInputStream(src);
            input = new DataInputStream(fInput);

            File dst = new File(dstFile);
            fOutput = new FileOutputStream(dst);
            output = new DataOutputStream(fOutput);

            byte[] iv = null;
            // Assigned in both valid branches, and the default branch returns, so it is always set
            // before init.
            AlgorithmParameterSpec PARAM_SPEC;
            switch (cryptoMode) {
                case Cipher.ENCRYPT_MODE:
                    // Generate IV
                    iv = getRandom(IV_SIZE);
                    // A fresh IV per file means encrypting the same file twice gives different
                    // output.
                    PARAM_SPEC = new IvParameterSpec(iv);

                    // Save IV to output file
                    output.writeInt(IV_SIZE);
                    output.write(iv);
                    break;
                case Cipher.DECRYPT_MODE:
                    // Read IV from input file
                    int ivSize = input.readInt();
                    // An input shorter than 4 bytes throws EOFException, an IOException, which
                    // ends in false.
                    if (ivSize == IV_SIZE) {
                        iv = new byte[ivSize];
                        // readFully throws EOFException if fewer than 16 IV bytes follow the
                        // header.
                        input.readFully(iv);
                        PARAM_SPEC = new IvParameterSpec(iv);
                    } else {
                        LOG.log(Level.WARNING, "Invalid IV size " + ivSize);
                        return false;
                    }
                    break;
                default:
                    LOG.log(Level.WARNING, "Invalid crypto mode " + cryptoMode);
                    return false;
            }

            // Initialised only after the header step, so decryption uses the IV read from the
            // file.
            CRYPTO.init(cryptoMode, cryptoKey, PARAM_SPEC);

            int readSize = 0;

            // Read input file as long as data
            try {
                // read returns -1 at end of file, which ends the loop.
                while ((readSize = input.read(readBuffer))>0 ) {
                    // Process chunk and write it to output
                    byte[] outBuf = CRYPTO.update(readBuffer, 0, readSize);
                    // In decrypt mode the cipher can hold bytes back until doFinal to check
                    // padding, so update may return null or an empty array.
                    if (outBuf!=null) {
                        output.write(outBuf);
                    }
                }
            } catch (EOFException eof) {

            }
            // Flushes the held-back bytes and adds padding when encrypting, or checks and strips
            // it when decrypting; a wrong key usually fails here with BadPaddingException and
            // yields false.
            byte[] outBuf = CRYPTO.doFinal();
            if (outBuf!=null) {
                output.write(outBuf);
            }

            result = true;

        } catch (IOException ex) {
            // I/O errors are logged at SEVERE, cipher errors below only at FINE.
            LOG.log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (BadPaddingException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidKeyException ex) {
            LOG.log(Level.FINE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOG.log(Level.FINE, null, ex);
        } finally {
            // Makes sure to close resources
            if (fInput != null) {
                try {
                    fInput.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            if (fOutput != null) {
                try {
                    fOutput.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }
    
    /**
     * Writes each char as its high byte then its low byte, two bytes per char with no marker; for
     * example 'A' (0x0041) becomes 0x00, 0x41. A null array fails on its length.
     */
    private static byte[] charToByte(char[] string) {
        byte[] bytes = new byte[string.length*2];

        for(int i=0;i<string.length;i++) {
            bytes[2*i] = (byte) ((string[i] & 0xFF00) >> 8);
            bytes[2*i+1] = (byte) (string[i] & 0x00FF);
        }

        return bytes;
    }
 
    /**
     * Reverses charToByte. The high byte is shifted and masked with 0xFF00 because a negative byte
     * sign-extends, and the low byte is masked with 0xFF for the same reason: bytes 0x00 and -27
     * give (-27 & 0xFF) = 0xE5, so char 0x00E5.
     */
    private static char[] byteToChar(byte[] string) {
        char[] chars = new char[string.length / 2];
        for (int i = 0; i < string.length / 2; i++) {
            chars[i] = (char)(((string[2*i] << 8) & 0xFF00) | (string[2*i+1] & 0x00FF));
        }

        return chars;
    }
    
    /**
     * Runs four checks in order: random generation, text round trip, key change and file round
     * trip. Results are only printed; the exit status does not reflect them.
     */
    public static void main(String[] args) {
        
        // Builds a hidden file in the user home from the class name plus "test"; the encrypted and
        // decrypted copies add "enc" and "dec".
        String testFile = System.getProperty("user.home") + System.getProperty("file.separator") + "." + CryptUtils.class.getName() + "test";
        String encFile = testFile +"enc";
        String decFile = testFile +"dec";

        String key = "myTest_Crypto-key%&/";
        String key2 = "key2";

        // Contains non-ASCII chars so the two-byte char encoding is exercised.
        String testString = "\u00e51234567890qwertyuiop\u00e5asdfghjkl\u00f6\u00e4zxcvbnm#%&";
        int RND_SIZE = 16;
        int TST_FILE_SIZE = 100000;
        int CHUNK_SIZE = 1000;
        
        boolean success = false;
        
        CryptUtils crypto = new CryptUtils();
        
        crypto.setKey(key.toCharArray());
        
        // Test random number generator
        byte[] rnd1 = crypto.getRandom(RND_SIZE);
        byte[] rnd2 = crypto.getRandom(RND_SIZE);
        
        // Passes if any of the 16 positions differ between the two draws.
        for (int i=0;i<RND_SIZE;i++) {
            if (rnd1[i]!=rnd2[i]) {
                success = true;
                break;
            }
        }
        if (success) {
            System.out.println("Random test SUCCESS");
        } else {
            System.out.println("Random test FAILED");
        }
        success = false;
        
        byte[] encString = crypto.EncryptText(testString.toCharArray());
        char[] decString = crypto.DecryptText(encString);

        // First checks that decryption restores the text, then that the ciphertext, read as
        // default-charset text, differs from the plain text.
        if (testString.compareTo(new String(decString))==0) {
            String encText = new String(encString);
            if (encText.compareTo(testString) == 0) {
                System.out.println("FAILURE: Encrypted string equals plain text");
            } else {
                success = true;
            }
            
        } else {
            System.out.println("FAILURE: Source not equal to decrypted string");
        }
        if (success) {
            System.out.println("Encrypt/Descrypt string SUCCESS");
        } else {
            System.out.println("Encrypt/Descrypt string FAILED");
        }

        success = true;
        
        // Test key change
        crypto.setKey(key2.toCharArray());
        // Both encryptions use the fixed IV, so any difference from encString comes only from the
        // key.
        byte[] encString2 = crypto.EncryptText(testString.toCharArray());
        String encText2 = new String(encString2);
        if (encText2.compareTo(new String(encString))==0) {
            success = false;            
        }
        if (success) {
            System.out.println("Encrypt key test 1 SUCCESS");
        } else {
            System.out.println("Encrypt/ key test 1 FAILED");
        }
        crypto.setKey(key.toCharArray());
        // Key 2 ciphertext decrypted under the first key is expected to fail and give null.
        char[] decText2 = crypto.DecryptText(encString2);

        success = (decText2==null);
        if (success) {
            System.out.println("Encrypt key test 2 SUCCESS");
        } else {
            System.out.println("Encrypt/ key test 2 FAILED");
        }
                
        try {
            // Create and write test file
            FileOutputStream fOutput = null;
            DataOutputStream output = null;
            try {
                File dst = new File(testFile);
                fOutput = new FileOutputStream(dst);
                output = new DataOutputStream(fOutput);
                int totSize = 0;
                // Writes 100000 random bytes in 1000-byte chunks; 100000 is 100 full chunks, so
                // the else branch, which writes a shorter final chunk, does not run here.
                while (totSize<TST_FILE_SIZE) {
                    if (TST_FILE_SIZE-totSize >= CHUNK_SIZE) {
                        output.write(crypto.getRandom(CHUNK_SIZE));
                        totSize+=CHUNK_SIZE;
                    } else {
                        output.write(crypto.getRandom(TST_FILE_SIZE-totSize));
                        totSize = TST_FILE_SIZE;
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(CryptUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (fOutput != null) {
                    try {
                        fOutput.close();
                    } catch (IOException ex) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                    }
                }
            }
            // Encrypt file
            crypto.EncryptFile(testFile, encFile);

            // Decrypt file
            crypto.DecryptFile(encFile, decFile);

            // Compare files            
            FileInputStream orgFInput = null;
            DataInputStream orgInput = null;
            FileInputStream encFInput = null;
            DataInputStream encInput = null;
            FileInputStream decFInput = null;
            DataInputStream decInput = null;

            // Each buffer holds one chunk of its file per loop iteration.
            byte[] orgBuffer = new byte[CHUNK_SIZE];
            byte[] encBuffer = new byte[CHUNK_SIZE];
            byte[] decBuffer = new byte[CHUNK_SIZE];


            try {
                File org = new File(testFile);
                orgFInput = new FileInputStream(org);
                orgInput = new DataInputStream(orgFInput);

                File enc = new File(encFile);
                encFInput = new FileInputStream(enc);
                encInput = new DataInputStream(encFInput);

                File dec = new File(decFile);
                decFInput = new FileInputStream(dec);
                decInput = new DataInputStream(decFInput);

                success = true;
                // Read input file as long as data
                int orgSize, encSize, decSize;
                while (success) {
                    try {
                        orgSize = orgInput.read(orgBuffer);
                        encSize = encInput.read(encBuffer);
                        decSize = decInput.read(decBuffer);

                        // Compare orginal size to decrypted size
                        if (orgSize!=decSize) {
                            System.out.println("FAILURE: Orginial size != decrypted size");
                            success = false;
                            break;
                        }

                        // Make sure orginal and decrypted are the same
                        for (int i=0;i<orgSize;i++) {
                            if (orgBuffer[i]!= decBuffer[i]) {
                                System.out.println("FAILURE: Original file != decrypted file");
                                success = false;
                                break;
                            }
                        }
                        // Compare original and encrypted
                        if (orgSize==encSize) {
                            for (int i=0;i<orgSize;i++) {
                                if (orgBuffer[i]!=encBuffer[i]) {
                                    break;
                                }
                            }
                        }

                        // Checked after the comparisons: when both original and decrypted reads
                        // return -1, the size check passes (-1 equals -1), the byte loop runs zero
                        // times, and this break ends the loop with success still true.
                        if (orgSize<0 || encSize<0 || decSize<0) {
                            break;
                        }

                    } catch (EOFException eof) {
                        break;
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(CryptUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (orgFInput != null) {
                    try {
                        orgFInput.close();
                    } catch (IOException ex) {
                    }
                }
                if (orgInput != null) {
                    try {
                        orgInput.close();
                    } catch (IOException ex) {
                    }
                }
                if (encFInput != null) {
                    try {
                        encFInput.close();
                    } catch (IOException ex) {
                    }
                }
                if (encInput != null) {
                    try {
                        encInput.close();
                    } catch (IOException ex) {
                    }
                }
                if (decFInput != null) {
                    try {
                        decFInput.close();
                    } catch (IOException ex) {
                    }
                }
                if (decInput != null) {
                    try {
                        decInput.close();
                    } catch (IOException ex) {
                    }
                }
            }
            if (success) {
                System.out.println("Encrypt/Descrypt file SUCCESS");
            } else {
                System.out.println("Encrypt/Descrypt file FAILED");
            }
        } finally {
            // Delete test files
            File org = new File(testFile);
            File enc = new File(encFile);
            File dec = new File(decFile);
            // Runs in the outer finally, so test files are removed whether checks pass or throw;
            // the delete results are ignored.
            if (org.exists()) {
                org.delete();
            }
            if (enc.exists()) {
                enc.delete();
            }
            if (dec.exists()) {
                dec.delete();
            }
        }
    }    
}
