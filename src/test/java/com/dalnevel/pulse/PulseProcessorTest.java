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

    @Test
    public void beatsEvery160SamplesGiveHeartRate75() {
        PulseProcessor processor = new PulseProcessor();
        processor.reset();
        feed(processor, 60, 156, 164);
        assertEquals(75, processor.measurement.heartRate);
        assertEquals(102, processor.measurement.status);
    }

    /** Past history slot 88 no update runs, and each sample adds 1 to the quality: it stops at 99.9. */
    @Test
    public void qualityStaysAtItsCap() {
        PulseProcessor processor = new PulseProcessor();
        processor.reset();
        feed(processor, 120, 160);
        assertEquals(99.9f, processor.measurement.quality, 0f);
    }
}
