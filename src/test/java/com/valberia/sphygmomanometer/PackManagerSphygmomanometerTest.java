/*
 * Tests the blood-pressure reply parser by feeding it raw byte arrays, checking the code each call
 * returns and the records it stores in minDatas.
 */
package com.valberia.sphygmomanometer;

import static com.valberia.Packet.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class PackManagerSphygmomanometerTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh parser whose
     * state then carries across its feeds.
     */
    private final PackManagerSphygmomanometer manager = new PackManagerSphygmomanometer();

    private byte feed(byte[] bytes) {
        return manager.arrangeMessage(bytes, bytes.length);
    }

    @Test
    public void timeAckGivesItsCode() {
        assertEquals(16, feed(of(0xF3, 0)));
        assertEquals(17, feed(of(0xF3, 1)));
        assertEquals(17, feed(new byte[] {(byte) 0xF3, 0, 0}));
    }

    @Test
    public void recordIsReadIntoMinDatas() {
        // 2024-05-31 12:30:45, then 136, 0, 88, 0, 200, 0: the high bits of 136 (byte 10) and 200
        // (byte 14) are bit 6 of byte 2 and bit 3 of byte 3.
        byte[] record = of(0xE1, 1, 0x40, 0x08, 24, 5, 31, 12, 30, 45, 0x08, 0, 88, 0, 0x48, 0, 0);
        byte[] badSum = record.clone();
        // Altering the final byte must get the whole record dropped: 0 is returned and nothing is
        // stored.
        badSum[17]++;
        assertEquals(0, feed(badSum));
        assertTrue(manager.minDatas.isEmpty());

        // A stray 0x12 comes before the head; the record's first three bytes alone finish nothing,
        // so 0.
        byte[] first = {0x12, record[0], record[1], record[2]};
        assertEquals(0, feed(first));
        // The other fifteen bytes complete the record, giving code 20.
        assertEquals(20, feed(Arrays.copyOfRange(record, 3, 18)));
        assertEquals(1, manager.minDatas.size());
        assertArrayEquals(new byte[] {24, 5, 31, 12, 30, 45, (byte) 136, 0, 88, 0, (byte) 200, 0},
                (byte[]) manager.minDatas.get(0));
    }
}
