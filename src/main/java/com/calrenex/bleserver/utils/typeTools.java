package com.calrenex.bleserver.utils;

/** Hex text to bytes and back, two digits a byte with no separators. */
public class typeTools {

    /** Reads an even-length hex string, digits of either case. */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Writes two upper-case hex digits for each byte. */
    public static String bytesTohexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
