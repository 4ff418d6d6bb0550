/*
 * Converts byte arrays to uppercase hex text or to one char per byte, each byte read as unsigned 0
 * to 255.
 */
package com.briveFen.app;

public class HexUtils {
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            // High nibble first, so byte -1 gives v = 255 and the pair "FF".
            hexChars[i * 2] = HEX_CHARS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }
    static int toUnsignedInt(byte x) {
        return x & 0xff;
    }
    static char toUnsignedChar(byte x) {
        if(x >= 0)
            return (char) x;
        // Maps -128..-1 to 128..255, so -1 becomes char 255.
        return (char)(256 + x);
    }

    public static String bytesToString(byte[] bytes) {
        String out = "";
        for( int i=0; i<bytes.length; i++) {
            out += Character.toString(toUnsignedChar(bytes[i]));
        }
        return out;
    }
}
