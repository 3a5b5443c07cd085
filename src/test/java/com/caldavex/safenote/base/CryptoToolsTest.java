/*
 * Checks file encryption and decryption through CryptUtils, file removal through Eraser, and the
 * printed results of CryptUtils' own main routine. Each test works only on files in a folder that
 * JUnit creates before it and deletes after it.
 */
package com.caldavex.safenote.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The Tools menu's file jobs and the crypto self-check
public class CryptoToolsTest {

    /**
     * A fresh folder for each test, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileEncryptDecryptRoundTripAndWrongKeyFails() throws Exception {
        CryptUtils crypto = new CryptUtils();
        crypto.setKey("pw".toCharArray());
        // Random bytes make the plaintext unlike any fixed pattern, so a lossy round trip shows up
        // in the comparison.
        byte[] data = crypto.getRandom(5000);
        File plain = tmp.newFile("plain");
        Files.write(plain.toPath(), data);
        String enc = plain.getPath() + "enc";
        String dec = plain.getPath() + "dec";

        assertTrue(crypto.EncryptFile(plain.getPath(), enc));
        // The plain file was never encrypted, so decrypting it must be refused rather than produce
        // garbage output.
        assertFalse(crypto.DecryptFile(plain.getPath(), dec));
        assertTrue(crypto.DecryptFile(enc, dec));
        assertArrayEquals(data, Files.readAllBytes(new File(dec).toPath()));

        crypto.setKey("other".toCharArray());
        // A different key must not decrypt what the first key encrypted.
        assertFalse(crypto.DecryptFile(enc, dec));
        crypto.setKey(null);
        // With a null key, encryption reports false instead of throwing.
        assertFalse(crypto.EncryptFile(plain.getPath(), enc));
    }

    @Test
    public void eraseFileRemovesIt() throws Exception {
        File f = tmp.newFile("scrub");
        Files.write(f.toPath(), new byte[10000]);
        assertTrue(Eraser.eraseFile(f.getPath()));
        assertFalse(f.exists());
        // A path under a folder that doesn't exist makes erasing report false.
        assertFalse(Eraser.eraseFile(new File(tmp.getRoot(), "no/such").getPath()));
    }

    @Test
    public void selfCheckPrintsFiveSuccesses() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; finally puts the real stream back
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            CryptUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts matches even at
        // the end: "SUCCESS x SUCCESS" splits into "", " x ", "" and gives 2.
        assertEquals(5, printed.split("SUCCESS", -1).length - 1);
        assertFalse(printed.contains("FAIL"));
    }
}
