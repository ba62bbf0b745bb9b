package com.dalnevel.protocol.rev5;

import com.dalnevel.uxprotocol.UxProtocol;

/**
 * Decodes the 10-byte frames of the classic devices. A frame that starts with 33 55 77 is a DAQ
 * header (heart rate in bytes 6-7, stress in bytes 8-9); any other frame is five tagged sample
 * pairs, 0ccc1vvv 1vvvvvvv: channel ccc, value vvv vvvvvvv.
 */
public class BaseDecoder {
    protected byte[] buffer = new byte[10];
    protected int filled = 0;
    protected SHC_M1.SHC_Data currentData = new SHC_M1.SHC_Data();

    /** Returns true when the frame gave a header or samples, false for a pair with wrong tag bits. */
    public boolean processFrame(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, 0, length);
        if (buffer[0] == UxProtocol.STX1 && buffer[1] == UxProtocol.STX2 && buffer[2] == UxProtocol.STX3) {
            currentData = parseDaqHeader(buffer, length, currentData);
        } else {
            currentData = parseSamples(buffer, length, currentData);
        }
        return currentData.packetType != 0;
    }

    public SHC_M1.SHC_Data getDecodedData() {
        return currentData;
    }

    public SHC_M1.SHC_Data parseDaqHeader(byte[] buffer, int length, SHC_M1.SHC_Data data) {
        data.packetType = 204;
        data.daqHeader.Hr = decodeHr(buffer[6], buffer[7]);
        data.daqHeader.Stress = decodeStress(buffer[8], buffer[9]);
        return data;
    }

    /** Channels 0-2 are the ECG leads, 3-5 the accelerometer axes. */
    public SHC_M1.SHC_Data parseSamples(byte[] payload, int length, SHC_M1.SHC_Data data) {
        data.packetType = 203;
        for (int i = 0; i + 1 < length; i += 2) {
            DecodedSample decodedSample = decodeSample(payload[i], payload[i + 1]);
            switch (decodedSample.channel) {
            case 0:
                data.rawData.Ecg.ch0 = decodedSample.value;
                break;
            case 1:
                data.rawData.Ecg.ch1 = decodedSample.value;
                break;
            case 2:
                data.rawData.Ecg.ch2 = decodedSample.value;
                break;
            case 3:
                data.rawData.Acc.x = decodedSample.value;
                break;
            case 4:
                data.rawData.Acc.y = decodedSample.value;
                break;
            case 5:
                data.rawData.Acc.z = decodedSample.value;
                break;
            default:
                data.packetType = 0;
                break;
            }
        }
        return data;
    }

    /** Big-endian, unsigned. */
    protected int decodeHr(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    protected int decodeStress(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    protected DecodedSample decodeSample(byte high, byte low) {
        DecodedSample decodedSample = new DecodedSample();
        if ((high & 0x88) == 0x08 && (low & 0x80) == 0x80) {
            decodedSample.value = ((high & 0x7) << 7) | (low & 0x7F);
            decodedSample.channel = (byte) ((high & 0x70) >> 4);
        }
        return decodedSample;
    }
}
