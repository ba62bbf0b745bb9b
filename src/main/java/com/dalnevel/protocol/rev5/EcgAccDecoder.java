/*
 * Decodes ECG and accelerometer samples from 8-byte frames once a sync handshake has been seen.
 * processFrame appends incoming bytes to the inherited buffer. Until synced, a frame of eight 0x81
 * bytes switches to sample mode, a frame of eight 0x82 bytes leaves it unsynced, and any other
 * frame is rejected. Once synced, each frame goes to parseSamples, which unmasks every 2-byte pair
 * with the table entry at the instance's offset and stores it by its channel bits.
 */
package com.dalnevel.protocol.rev5;

import java.util.Arrays;

public class EcgAccDecoder extends BaseDecoder {
    private final static byte xorMask[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00 };

    private final static byte xorKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00 };

    private byte offset = 0;
    private boolean synced = false;

    public EcgAccDecoder() {
        initOffset();
        synced = false;

    }

    private void initOffset() {
        // currentTimeMillis is non-negative, so the offset lies in 0..7 for the 8-entry table; it
        // is fixed for the life of the instance.
        offset = (byte) (System.currentTimeMillis() % xorKey.length);
    }

    private DecodedSample decodeChannelSample(byte high, byte low) {
        DecodedSample decodedSample = new DecodedSample();

        // A pair is accepted only when the high byte has its top bit clear and bit 3 set, and the
        // low byte has its top bit set; otherwise the sample keeps DecodedSample's default value
        // and channel.
        if ((((high & 0x80) == 0) && (((high & 0x8) == 0x8))
                && ((low & 0x80) == 0x80))) {
            high = (byte) (high ^ xorMask[getOffset()]);
            low = (byte) (((byte) (low ^ xorKey[getOffset()])) & 0x7F);
            // Value is 10 bits, the high byte's low 3 bits above the low byte's 7 bits, and the
            // channel is bits 4-6 of the high byte; e.g. an unmasked high byte 0x1A and low byte
            // 0x05 give value (2<<7)+5 = 261 on channel 1.
            decodedSample.value = ((high & 0x7) << 7) + low;
            decodedSample.channel = (byte) ((high & 0x70) >> 4);
        }

        return decodedSample;
    }

    @Override
    public boolean processFrame(byte[] data, int length) {
        boolean r = true;
        System.arraycopy(data, 0, buffer, filled, length);
        filled += length;
        if (synced) {
            // A synced frame always hands exactly 8 bytes, four sample pairs, to parseSamples;
            // afterwards the buffer and fill count are reset.
            currentData = parseSamples(buffer, 8, currentData);

            Arrays.fill(buffer, (byte) 0);
            filled = 0;
        } else {
            // check sync byte
            if (buffer[0] == (byte) 0x81) {
                int i;
                int count = 1;
                // Counts the run of leading sync bytes; the frame is accepted only when that run
                // is exactly eight long.
                for (i = 1; i < filled; i++) {
                    if (buffer[i] == (byte) 0x81)
                        count++;
                    else
                        break;
                }

                if (count == 8) {
                    synced = true;
                } else
                    r = false;

            } else if (buffer[0] == (byte) 0x82) {
                int i;
                int count = 1;
                for (i = 1; i < filled; i++) {
                    if (buffer[i] == (byte) 0x82)
                        count++;
                    else
                        break;
                }
                if (count == 8) {
                    synced = false;
                } else
                    r = false;
            } else
                r = false;

            // Both sync branches discard the frame after checking it, whether or not it matched.
            Arrays.fill(buffer, (byte) 0);
            filled = 0;
        }
        return r;
    }

    public byte getOffset() {
        return offset;
    }

    @Override
    public SHC_M1.SHC_Data parseSamples(byte[] payload, int length,
            SHC_M1.SHC_Data data) {
        data.packetType = 203;

        for (int i = 0; i < length; i += 2) {
            DecodedSample decodedSample = decodeChannelSample(payload[i],
                    payload[i + 1]);

            // Channel 0 is ECG and channels 1-3 are the accelerometer axes; other channels are
            // dropped. A later pair on the same channel in one frame overwrites an earlier one.
            switch (decodedSample.channel) {
            case 0:
                data.rawData.Ecg.ch0 = decodedSample.value;
                break;
            case 1:
                data.rawData.Acc.x = decodedSample.value;
                break;
            case 2:
                data.rawData.Acc.y = decodedSample.value;
                break;
            case 3:
                data.rawData.Acc.z = decodedSample.value;
                break;
            default:
                break;
            }

        }

        return data;
    }

}
