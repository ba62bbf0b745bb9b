/*
 * Feeds byte frames to PackManagerSpirometer.arrangeMessage and checks the code it returns for
 * each kind of frame, as well as the records it collects in mDeviceSpiro. Each frame ends in the
 * 7-bit sum of the bytes before it. A summary frame is paired with each wave frame that follows
 * it.
 */
package com.valberia.sdk.spirometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackManagerSpirometerTest {
    private final PackManagerSpirometer manager = new PackManagerSpirometer();

    /**
     * Casts each int to a byte so heads such as 0xF3 can be written unsigned, and passes the whole
     * buffer length.
     */
    private byte feed(int... bytes) {
        byte[] buf = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            buf[i] = (byte) bytes[i];
        }
        return manager.arrangeMessage(buf, buf.length);
    }

    @Test
    public void acksGiveTheirCodes() {
        // 0xF3 + 0x00 = 0xF3, whose low 7 bits, 0x73, form the sum; status 0 gives 16 and status 1
        // gives 17, and a zero sum byte also gives 17.
        assertEquals(16, feed(0xF3, 0x00, 0x73));
        assertEquals(17, feed(0xF3, 0x01, 0x74));
        assertEquals(17, feed(0xF3, 0x00, 0x00));
        assertEquals(32, feed(0xE3, 0x00, 0x63));
        assertEquals(33, feed(0xE3, 0x01, 0x64));
        assertEquals(19, feed(0xE0, 0x05, 0x01, 0x10, 0x00, 0x76));
        // Bytes that are no head are skipped.
        assertEquals(16, feed(0x12, 0x34, 0xF3, 0x00, 0x73));
    }

    @Test
    public void summaryThenEachWavePacketIsARecord() {
        // A wave packet before any summary is a record without one.
        assertEquals(21, feed(0xE2, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x00, 0x24));
        DeviceSpirometer early = manager.mDeviceSpiro.remove(0);
        assertNull(early.mSpirometer);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(early.mWaveData, 11));

        int[] summary = {0xE1, 0x18, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2C,
                0x0D, 0x09, 0x70, 0x0A, 0x50, 0x42, 0x01, 0x2C, 0x01, 0x04, 0x78, 0x00, 0x48, 0x00, 0x01, 0x02, 0x7F};
        // The summary arrives split: its first 10 bytes return 0 as an unfinished frame, and the
        // remaining 23 complete it with code 20.
        assertEquals(0, feed(Arrays.copyOf(summary, 10)));
        assertEquals(20, feed(Arrays.copyOfRange(summary, 10, 33)));
        // In this wave frame byte 2 is 1 where the others have 0, and its first wave byte, 0x7F,
        // is read back as -1 (0xFF).
        assertEquals(21, feed(0xE2, 0x01, 0x01, 0x00, 0x7F, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x00, 0x42));
        assertEquals(21, feed(0xE2, 0x02, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x00, 0x26));

        assertEquals(2, manager.mDeviceSpiro.size());
        DeviceSpirometer first = manager.mDeviceSpiro.get(0);
        DeviceSpirometer second = manager.mDeviceSpiro.get(1);
        assertNotSame(first, second);
        // Each wave record has its own object, yet both point to the one summary array.
        assertSame(first.mSpirometer, second.mSpirometer);
        // FVC 3500 = 0x0DAC: byte 6 takes its high bit from bit 5 of byte 9.
        assertArrayEquals(new byte[] {24, 5, 6, 7, 8, 9, (byte) 0xAC, 0x0D}, Arrays.copyOf(first.mSpirometer, 8));
        assertArrayEquals(new byte[] {-1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, Arrays.copyOf(first.mWaveData, 11));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(second.mWaveData, 11));
    }
}
