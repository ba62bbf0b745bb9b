/*
 * Checks two frame decoders on hand-built frames. It covers the header fields DaqPacketDecoder
 * reads, how U6Parser and DaqPacketDecoder place the same pairs built by pair, and U6Parser
 * rejecting frames whose tag bits are altered.
 */
package com.dalnevel.protocol.rev5;

import static ca.com.veldetra.SolmitechU6U7SdkTest.pair;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class DecoderTest {

    /**
     * Joins the given arrays into one frame in argument order; with no arguments the frame is
     * empty.
     */
    private static byte[] frame(byte[]... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] pair : pairs) {
            out.write(pair, 0, pair.length);
        }
        return out.toByteArray();
    }

    @Test
    public void daqHeaderCarriesHeartRateAndStress() {
        DaqPacketDecoder decoder = new DaqPacketDecoder();
        // Byte 7 gives heart rate 72, and bytes 8 and 9, read high byte first, give 0x0190 = 400
        // for stress.
        assertTrue(decoder.processFrame(new byte[] {0x33, 0x55, 0x77, 0, 0, 0, 0, 72, 0x01, (byte) 0x90}, 10));
        SHC_M1.SHC_Data data = decoder.getDecodedData();
        assertEquals(204, data.packetType);
        assertEquals(72, data.daqHeader.Hr);
        assertEquals(400, data.daqHeader.Stress);
    }

    @Test
    public void samplesGoToTheirChannels() {
        byte[] frame = frame(pair(0, 1023), pair(1, 0), pair(2, 300), pair(3, 7), pair(5, 128));
        U6Parser parser = new U6Parser();
        assertTrue(parser.processFrame(frame, 10));
        SHC_M1.SHC_Data data = parser.getDecodedData();
        assertEquals(203, data.packetType);
        // No pair has first argument 4, so Acc.y stays 0 while the value for 5 lands in Acc.z.
        assertArrayEquals(new int[] {1023, 0, 300, 7, 0, 128}, new int[] {data.rawData.Ecg.ch0,
                data.rawData.Ecg.ch1, data.rawData.Ecg.ch2, data.rawData.Acc.x, data.rawData.Acc.y, data.rawData.Acc.z});

        DaqPacketDecoder decoder = new DaqPacketDecoder();
        assertTrue(decoder.processFrame(frame, 10));
        // DaqPacketDecoder keeps the five values in frame order, with no gap for the missing 4.
        assertArrayEquals(new int[] {1023, 0, 300, 7, 128}, decoder.getDecodedData().rawData.bodySample);
    }

    @Test
    public void aPairWithAWrongTagBitSpoilsTheFrame() {
        byte[] good = frame(pair(0, 1), pair(1, 2), pair(2, 3), pair(0, 4), pair(1, 5));
        U6Parser parser = new U6Parser();
        // Each entry is a byte index and an XOR mask: single bits in bytes 2 and 3, and the
        // two-bit mask 0x60.
        for (int[] flip : new int[][] {{2, 0x08}, {2, 0x80}, {3, 0x80}, {2, 0x60}}) {
            byte[] bad = good.clone();
            bad[flip[0]] ^= flip[1];
            assertFalse("byte " + flip[0] + " ^ " + flip[1], parser.processFrame(bad, 10));
        }
        // The same parser still accepts the unaltered frame after the four rejections.
        assertTrue(parser.processFrame(good, 10));
    }
}
