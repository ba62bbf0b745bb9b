/*
 * Feeds raw byte pairs into UxParser and checks what its registered UxParserEvent receives. Header
 * frames are collected as HeaderPacket objects. Every other callback is logged as a string in
 * arrival order, so one list comparison checks both order and values. Header frames here start
 * 0x33 0x55 0x77, then a type byte and payload, and end with 0x0D.
 */
package com.dalnevel.uxprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UxParserTest {
    private final List<String> events = new ArrayList<>();
    private final List<HeaderPacket> headers = new ArrayList<>();
    private final UxParser parser = new UxParser();

    /**
     * JUnit makes a new instance for each test, so the parser and both lists start empty every
     * time.
     */
    public UxParserTest() {
        parser.registerParserEventHandler(new UxParserEvent() {
            public void onParserHeaderPacket(HeaderPacket pkt) { headers.add(pkt); }
            public void onParserSpecialPacket(byte b0, byte b1) { events.add("special " + b0 + " " + b1); }
            public void onParserACC(int[] values) { events.add("acc " + Arrays.toString(values)); }
            public void onParserGYRO(int[] values) { events.add("gyro"); }
            public void onParserECG(float[] values) { events.add("ecg " + Arrays.toString(values)); }
            public void onParserTEMP(int temp) { events.add("temp"); }
            public void onParserStep(int step) { events.add("step " + step); }
        });
    }

    /**
     * putData takes two bytes per call, so an odd count would index past the end of the array.
     */
    private void feed(int... bytes) {
        for (int i = 0; i < bytes.length; i += 2) {
            parser.putData((byte) bytes[i], (byte) bytes[i + 1]);
        }
    }

    @Test
    public void headerFramesCarryTheirValuesEvenWith0x0DInside() {
        // Payload bytes equal to 0x0D do not end a frame early: all six frames below arrive as
        // headers.
        feed(0x33, 0x55, 0x77, 0x81, 0x01, 0x0D, 0x03, 0x0D);
        feed(0x33, 0x55, 0x77, 0x85, 0x2A, 0x25, 0x00, 0x0D);
        feed(0x33, 0x55, 0x77, 0x9F, 0x0F, 0x0D, 0x2C, 0x0D);
        feed(0x33, 0x55, 0x77, 0x94, 0x02, 0x00, 0x00, 0x0D);
        feed(0x33, 0x55, 0x77, 0xFF, 0x00, 0x00, 0x00, 0x0D);
        feed(0x33, 0x55, 0x77, 0xA1, 0x02, 0x01, 0x01, 0x90, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00, 0x0D);
        feed(0x02, 0x80);

        assertEquals(6, headers.size());
        DeviceInfo firmware = headers.get(0).getDeviceInfo();
        // Payload bytes 0x01, 0x0D, 0x03 read as 1, 13 and 3.
        assertEquals("1.13.3", firmware.getMajorVersion() + "." + firmware.getMinorVersion() + "." + firmware.getBuildVersion());
        // 0x2A = 42 and 0x25 = 37 come back as tenths of a volt.
        assertEquals(4.2f, headers.get(1).getBatteryInfo().getMaximumVoltage(), 1e-6);
        assertEquals(3.7f, headers.get(1).getBatteryInfo().getCurrentVoltage(), 1e-6);
        TimeInfo time = headers.get(2).getTimeInfo();
        // Bytes 0x0F, 0x0D, 0x2C are 15, 13 and 44.
        assertEquals("15:13:44", time.getHour() + ":" + time.getMinute() + ":" + time.getSecond());
        assertEquals(2, headers.get(3).getECGSignalScale());
        assertEquals((byte) 0xFF, headers.get(4).getPacketType());
        // Bytes 0x01, 0x90 of the 0xA1 frame match 0x0190 = 400.
        assertEquals(400, headers.get(5).getStepHeaderInfo().getLoadStepSize());
        // The trailing pair 0x02, 0x80 matches 0x0280 = 640, reported as the only non-header
        // event.
        assertEquals(List.of("step 640"), events);
    }

    @Test
    public void samplesCountOnlyAfterTheDaqReply() {
        // Before any 0xA0 header, sample pairs produce no events at all.
        feed(0x00, 0xE4, 0x20, 0x80);
        assertEquals(List.of(), events);

        feed(0x33, 0x55, 0x77, 0xA0, 0x80, 0x00, 0x00, 0x0D);
        assertEquals((byte) 0xA0, headers.get(0).getPacketType());
        feed(0x00, 0xE4, 0x20, 0x80, 0x10, 0xFF, 0x20, 0x80);
        feed(0x10, 0x80, 0x20, 0x80);
        feed(0x40, 0x85, 0x48, 0x86, 0x57, 0xFF);
        feed(0x44, 0x80, 0x48, 0x80, 0x50, 0x80);
        feed(0xF1, 0xF2);
        // After the 0xF1, 0xF2 pair is reported as special 1 2, putData refuses 0x80, 0x00 by
        // returning false.
        assertFalse(parser.putData((byte) 0x80, (byte) 0x00));

        assertEquals(List.of("ecg [-1600.0]", "ecg [30736.0]", "ecg [32768.0]",
                "acc [5, 6, -1]", "acc [-512, 0, 0]", "special 1 2"), events);
    }
}
