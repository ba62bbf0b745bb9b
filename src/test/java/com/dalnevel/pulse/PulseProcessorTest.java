package com.dalnevel.pulse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PulseProcessorTest {

    /** Sends beat intervals (samples at 200 Hz) high byte first, as decodeSample reads them. */
    private static void feed(PulseProcessor processor, int count, int... intervals) {
        for (int i = 0; i < count; i++) {
            int interval = intervals[i % intervals.length];
            processor.decodeSample((byte) (interval >> 8), (byte) interval);
        }
    }

    /** The rate follows the beats through the whole 120-slot history and on past its wrap. */
    @Test
    public void beatsEvery160SamplesGiveHeartRate75() {
        PulseProcessor processor = new PulseProcessor();
        processor.reset();
        feed(processor, 60, 156, 164);
        assertEquals(75, processor.measurement.heartRate);
        assertEquals(102, processor.measurement.status);
        feed(processor, 40, 120);
        assertEquals(100, processor.measurement.heartRate);
        assertEquals(102, processor.measurement.status);
        feed(processor, 20, 120);
        feed(processor, 7, 200);
        assertEquals(60, processor.measurement.heartRate);
        assertEquals(102, processor.measurement.status);
    }

    /** Each sample out of range adds 1 to the quality: it stops at 99.9. */
    @Test
    public void qualityStaysAtItsCap() {
        PulseProcessor processor = new PulseProcessor();
        processor.reset();
        feed(processor, 120, 160);
        feed(processor, 5, 500);
        assertEquals(99.9f, processor.measurement.quality, 0f);
    }
}
