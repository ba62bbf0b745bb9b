package com.valberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Calendar;

/** Made-up device packets in the maker's framing, and the command bytes that come back to the page. */
public final class Packet {

    /** The given head and body bytes, then their 7-bit sum. */
    public static byte[] of(int... headAndBody) {
        byte[] pack = new byte[headAndBody.length + 1];
        int sum = 0;
        for (int i = 0; i < headAndBody.length; i++) {
            pack[i] = (byte) headAndBody[i];
            sum += headAndBody[i];
        }
        pack[headAndBody.length] = (byte) (sum & 0x7F);
        return pack;
    }

    /** The same bytes as the JSON object string the page hands to arrangeMessage, keyed "0".."n-1". */
    public static String json(byte[] bytes) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i == 0 ? "" : ",").append('"').append(i).append("\":").append(bytes[i] & 0xFF);
        }
        return sb.append('}').toString();
    }

    /** The bytes of an OK ArrayBuffer bridge message ("S01 <id> A<base64>"). */
    public static byte[] arrayBuffer(String message) {
        String[] parts = message.split(" ", 3);
        assertEquals(message, "S01", parts[0]);
        assertTrue(message, parts[2].startsWith("A"));
        return Base64.getDecoder().decode(parts[2].substring(1));
    }

    /** Checks a set-time command: head, the clock now (within a few seconds), the sum. */
    public static void assertSetTimeNow(int head, byte[] command) {
        assertEquals(8, command.length);
        assertEquals((byte) head, command[0]);
        Calendar sent = Calendar.getInstance();
        sent.set(2000 + command[1], command[2] - 1, command[3], command[4], command[5], command[6]);
        assertTrue(Math.abs(sent.getTimeInMillis() - System.currentTimeMillis()) < 5000);
        assertEquals(of(head, command[1], command[2], command[3], command[4], command[5], command[6])[7], command[7]);
    }
}
