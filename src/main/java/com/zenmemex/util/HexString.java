package com.zenmemex.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hexadecimal text of bytes: two lower-case digits a byte.
 */
public class HexString {

    public static String bytesToHexString(byte[] bytes) {
        // A null array gives null; for example, bytes 0x0f and 0xa0 give "0fa0".
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }

    /**
     * Reads digits of either case; text that is not hex throws IllegalArgumentException.
     */
    public static byte[] hexStringToBytes(String hex) {
        try {
            // An odd number of digits also throws, since two digits make a byte.
            return Hex.decodeHex(hex);
        } catch (DecoderException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

}
