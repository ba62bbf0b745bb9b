/*
 * Subclasses UxBLECommManager so sendData records each frame as spaced uppercase hex instead of
 * sending it, then calls each command once and checks the frames in call order. Every expected
 * frame is eight bytes, 33 55 77, the command and three payload bytes, then 0D.
 */
package com.dalnevel.bluetoothlibrary.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UxBLECommManagerTest {

    @Test
    public void eachCommandWritesItsFrame() {
        List<String> frames = new ArrayList<>();
        UxBLECommManager manager = new UxBLECommManager(null) {
            @Override
            protected void sendData(byte[] data) {
                StringBuilder hex = new StringBuilder();
                for (byte b : data) {
                    // With a Byte argument %02X prints the unsigned value, so (byte) 0x80 appears
                    // as "80", not as a negative number.
                    hex.append(String.format("%02X ", b));
                }
                frames.add(hex.toString().trim());
            }
        };
        manager.getBatteryInfo();
        manager.getFirmwareVersion();
        manager.getStoredStep();
        manager.setECGSignalScale((byte) 0x03);
        manager.setDate(2020, 2, 8);
        // 15, 56 and 44 are 0F, 38 and 2C, the last three bytes before 0D.
        manager.setTime(15, 56, 44);
        manager.start((byte) 0x80);
        manager.start((byte) 0xC0, (byte) 0x03);
        manager.startRealTimeStep();
        manager.stop();

        assertEquals(List.of(
                "33 55 77 05 00 00 00 0D",
                "33 55 77 01 00 00 00 0D",
                "33 55 77 21 02 00 00 0D",
                "33 55 77 14 03 00 00 0D",
                "33 55 77 1E 03 02 08 0D",
                "33 55 77 1F 0F 38 2C 0D",
                "33 55 77 20 80 01 00 0D",
                "33 55 77 20 C0 01 03 0D",
                "33 55 77 21 01 00 00 0D",
                "33 55 77 7F 00 00 00 0D"), frames);
    }
}
