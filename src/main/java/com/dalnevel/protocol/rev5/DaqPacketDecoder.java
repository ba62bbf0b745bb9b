/*
 * Decodes rev5 acquisition frames into a shared SHC_M1.SHC_Data record. processFrame copies each
 * frame into the inherited buffer. It sends frames that start with the three STX bytes to
 * parseDaqHeader and all other frames to parseSamples. It then zeroes the buffer so the next frame
 * starts from empty.
 */
package com.dalnevel.protocol.rev5;

import com.dalnevel.uxprotocol.UxProtocol;

import java.util.Arrays;

public class DaqPacketDecoder extends BaseDecoder {
    @Override
    public SHC_M1.SHC_Data parseDaqHeader(byte[] buffer, int length, SHC_M1.SHC_Data data) {
        data.packetType = 204;
        // Hr is decoded from buffer bytes 6 and 7 and Stress from bytes 8 and 9 by the inherited
        // decoders; the other header bytes are not read here.
        data.daqHeader.Hr = decodeHr(buffer[6], buffer[7]);
        data.daqHeader.Stress = decodeStress(buffer[8], buffer[9]);

        return data;
    }

    @Override
    public boolean processFrame(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, filled, 10);
        // The STX check reads the incoming array directly, while both parsers read the copy held
        // in the inherited buffer.
        if (data[0] == UxProtocol.STX1 && data[1] == UxProtocol.STX2 && data[2] == UxProtocol.STX3) {
            currentData = parseDaqHeader(buffer, length, currentData);
            Arrays.fill(buffer, (byte) 0);
        } else {
            currentData = parseSamples(buffer, length, currentData);
            Arrays.fill(buffer, (byte) 0);
        }
        return true;
    }

    @Override
    public SHC_M1.SHC_Data parseSamples(byte[] payload, int length, SHC_M1.SHC_Data data) {
        data.packetType = 203;

        // Walks the payload two bytes per sample, e.g. for length 8 it reads pairs (0,1), (2,3),
        // (4,5) and (6,7) into bodySample[0] to bodySample[3].
        for (int i = 0, j = 0; i < length; i += 2, j++) {
            DecodedSample decodedSample = decodeSample(payload[i],
                    payload[i + 1]);

            data.rawData.bodySample[j] = decodedSample.value;

        }

        return data;
    }

}
