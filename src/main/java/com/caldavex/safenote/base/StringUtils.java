/*
 * Turns a byte array into text, each byte becoming one fixed-width hex pair.
 */
package com.caldavex.safenote.base;

public class StringUtils {

    // two lowercase hex digits a byte
    public static String getHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A negative byte such as -1 prints as ff, since %x formats a Byte as its unsigned
            // value.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
