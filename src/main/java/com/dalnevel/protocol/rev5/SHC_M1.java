package com.dalnevel.protocol.rev5;

import com.dalnevel.uxprotocol.UxProtocol;

/**
 * The M1 family's data record and its commands. A command is one frame in the family's style:
 * STX 33 55 77, the command code, its payload (at least three bytes, zero-filled) and EOC 0D.
 */
public class SHC_M1 {
    // No UxProtocol code sets the user; this is the set family's next one after REQ_SCALE_SET.
    private static final byte REQ_USER_SET = 0x15;

    public static class SHC_Data {
        public int packetType = 0;    // 203: samples, 204: DAQ header
        public DaqHeader daqHeader = new DaqHeader();
        public RawData rawData = new RawData();
    }

    public static class DaqHeader {
        public int Hr = 0;
        public int Stress = 0;
    }

    public static class RawData {
        public EcgData Ecg = new EcgData();
        public AccData Acc = new AccData();
        public int[] bodySample = new int[5];
    }

    public static class EcgData {
        public int ch0 = 0;
        public int ch1 = 0;
        public int ch2 = 0;
    }

    public static class AccData {
        public int x = 0;
        public int y = 0;
        public int z = 0;
    }

    private static byte[] frame(byte command, int... payload) {
        byte[] frame = new byte[Math.max(payload.length, 3) + 5];
        frame[0] = UxProtocol.STX1;
        frame[1] = UxProtocol.STX2;
        frame[2] = UxProtocol.STX3;
        frame[3] = command;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = UxProtocol.EOC;
        return frame;
    }

    public static byte[] getDeviceInfomation() {
        return frame(UxProtocol.REQ_DEV_INFO);
    }

    public static byte[] getFirmwareInformation() {
        return frame(UxProtocol.REQ_FIRM_INFO);
    }

    public static byte[] setupAccelerometer(byte command, byte option, byte reserved) {
        return frame(command, option, reserved);
    }

    public static byte[] setupAccelerometer(byte command, byte option, byte reserved, byte rangeG) {
        return frame(command, option, reserved, rangeG);
    }

    // The year goes as its offset from 2017, as in the family's date frame.
    public static byte[] setupDate(int year, int month, int day, int weekday) {
        return frame(UxProtocol.REQ_DATE_SET, year - 2017, month, day, weekday);
    }

    public static byte[] setupDevice(byte item, byte value) {
        return frame(UxProtocol.REQ_DEV_SET, item, value);
    }

    public static byte[] setupTime(int hour, int minute, int second) {
        return frame(UxProtocol.REQ_TIME_SET, hour, minute, second);
    }

    public static byte[] setupUser(int male, int height, int weight, int age) {
        return frame(REQ_USER_SET, male, height, weight, age);
    }

    // As the family's start frame: the acquisition, 01, and the sampling code (250 Hz).
    public static byte[] setDataAcquisition(byte daq) {
        return frame(UxProtocol.REQ_DAQ, daq, 0x01, UxProtocol.SAMPLINGRATE_250);
    }

    public static byte[] stopDevice() {
        return frame(UxProtocol.REQ_DAQ_STOP);
    }
}
