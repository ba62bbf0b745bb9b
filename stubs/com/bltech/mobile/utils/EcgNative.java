/*
 * Stands in for the native ECG library "ecgalgo" (libecgalgo.so, reached through JNI), which can't
 * be had. Pure Java, with the members the app calls: samples are queued, each 500 of them come out
 * as a frame with its mean (the baseline) removed, and the heart rate is measured from the R-R
 * intervals between the frames' peaks. Assumed, not the device's own rules: decode_raw passes a
 * byte through, calculate_chksum is the 8-bit sum of the payload, and business_data unpacks one
 * frame in the layout that send_deal_packet_data builds.
 */
package com.bltech.mobile.utils;

import com.calrenex.bleserver.utils.send_deal_packet_data;

import java.util.Arrays;

public class EcgNative {

    private static final int FRAME = 500;
    private static final short INVALID = 0xFF;

    private static final short[] queue = new short[10 * FRAME];
    private static int queued;
    /** Samples a second. */
    private static int rate = 250;
    /** Count of samples taken out in frames since EcgIni, and the sample number of the last peak. */
    private static long taken;
    private static long lastPeak = -1;

    /** Empties the queue and forgets the peaks; cycle is the sampling rate over 5 (250 / 5). */
    public static synchronized void EcgIni(int cycle) {
        rate = cycle * 5;
        queued = 0;
        taken = 0;
        lastPeak = -1;
    }

    /** The samples come as they are. */
    public static byte decode_raw(byte b) {
        return b;
    }

    /** Queues one sample; 0 when the queue is full and the sample is dropped. */
    public static synchronized int EcgInserData(short sample) {
        if (queued == queue.length) {
            return 0;
        }
        queue[queued++] = sample;
        return 1;
    }

    /**
     * Once 500 samples are queued, takes them as a frame and returns 1, else returns 0. out[0..499]
     * gets the samples less their mean. A peak is a local maximum above half the frame's highest
     * value and at least 200 ms after the last one; hr[0] is the rate of the intervals between
     * peaks up to this frame's last one (0xFF while there is none under 2 s), hr[1] a confidence
     * of 0..100 that falls as the intervals differ.
     */
    public static synchronized int EcgProcessData(short[] out, short[] hr) {
        if (queued < FRAME) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < FRAME; i++) {
            sum += queue[i];
        }
        int mean = Math.round(sum / (float) FRAME);
        int highest = 0;
        for (int i = 0; i < FRAME; i++) {
            out[i] = (short) (queue[i] - mean);
            highest = Math.max(highest, out[i]);
        }
        queued -= FRAME;
        System.arraycopy(queue, FRAME, queue, 0, queued);

        int intervals = 0;
        long total = 0, shortest = Long.MAX_VALUE, longest = 0;
        for (int i = 1; i < FRAME - 1; i++) {
            long at = taken + i;
            if (out[i] > highest / 2 && out[i] >= out[i - 1] && out[i] > out[i + 1]
                    && (lastPeak < 0 || at - lastPeak >= rate / 5)) {
                long interval = at - lastPeak;
                if (lastPeak >= 0 && interval < 2 * rate) {
                    intervals++;
                    total += interval;
                    shortest = Math.min(shortest, interval);
                    longest = Math.max(longest, interval);
                }
                lastPeak = at;
            }
        }
        taken += FRAME;
        if (intervals == 0) {
            hr[0] = INVALID;
            hr[1] = 0;
        } else {
            hr[0] = (short) Math.round(60.0 * rate * intervals / total);
            hr[1] = (short) Math.max(0, 100 - 100 * (longest - shortest) * intervals / total);
        }
        return 1;
    }

    /** The 8-bit sum of the payload. */
    public static byte calculate_chksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        return (byte) sum;
    }

    /** Nothing is kept between packets: each business_data call unpacks one whole frame. */
    public static void business_init() {
    }

    /**
     * Unpacks one frame, 55 AA LEN_H LEN_L CHK CRC8 payload: copies the payload into out and
     * returns its length, or 0 when the sync bytes, length, checksum or CRC-8 don't match.
     */
    public static int business_data(byte[] in, byte[] out) {
        if (in.length < 6 || in[0] != 0x55 || in[1] != (byte) 0xAA) {
            return 0;
        }
        int length = (in[2] & 0xff) << 8 | (in[3] & 0xff);
        if (in.length < 6 + length || length > out.length) {
            return 0;
        }
        byte[] payload = Arrays.copyOfRange(in, 6, 6 + length);
        if (calculate_chksum(payload) != in[4]
                || send_deal_packet_data.crc_result(Arrays.copyOf(in, 5)) != in[5]) {
            return 0;
        }
        System.arraycopy(payload, 0, out, 0, length);
        return length;
    }
}
