/*
 * Checks that the little-endian readers take the first byte as low: bytes 0x00, 0x80 give -32768
 * signed and 32768 unsigned.
 */
package com.dalnevel.pulse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LittleEndianReaderTest {

    @Test
    public void readsLowByteFirst() {
        assertEquals(1, LittleEndianReader.readSignedShortLE(new byte[] {0x01, 0x00}));
        assertEquals(-32768, LittleEndianReader.readSignedShortLE(new byte[] {0x00, (byte) 0x80}));
        assertEquals(32768, LittleEndianReader.readUnsignedShortLE(new byte[] {0x00, (byte) 0x80}));
    }
}
