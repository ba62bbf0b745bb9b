/*
 * Feeds CalcHRStress synthetic ECG from ecg(), one beat every 160 samples, which at 200 Hz is 0.8
 * s or 75 beats a minute. The batch test collects 6000 samples and reads a ColorReading; the
 * streaming tests pass each sample to putECG or putECG2 and hand every positive beat interval to
 * putSampleforRealtimeStress, one of them checking that the detector recovers once the beats
 * shrink.
 */
package com.dalnevel.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalcHRStressTest {

    /** ECG at 200 Hz around 512: a beat (10-sample QRS of height qrs, then a dip) every period samples. */
    private static int ecg(int i, int period, int qrs) {
        int t = i % period;
        // For qrs 400: t 0 to 4 rise 0, 80, 160, 240, 320; t 5 peaks at 400; t 9 is 80; t 10 to 13
        // dip to −100; the rest of the period is baseline 512.
        return 512 + (t < 5 ? qrs * t / 5 : t < 10 ? qrs * (10 - t) / 5 : t < 14 ? -qrs / 4 : 0);
    }

    @Test
    public void batchGivesHeartRate75ReliabilityAndColourForBeatsEvery160Samples() {
        CalcHRStress calc = new CalcHRStress();
        // 6000 samples are 30 s at 200 Hz, 37.5 beats of 160 samples.
        for (int i = 0; i < 6000; i++) {
            calc.AddEcgToEcgCollection(ecg(i, 160, 400));
        }
        ColorReading reading = calc.CalculateHeartrateStress();
        assertEquals(75, reading.getIndex());
        assertEquals(100f, reading.getWeight(), 0f);
        assertEquals("RED", reading.getColor().getName());
    }

    /** Also with wide-range beats (QRS 6000, every other one 1500), whose filtered slope passes 1023. */
    @Test
    public void streamingGivesHeartRate75ForBeatsEvery160Samples() {
        CalcHRStress calc = new CalcHRStress();
        CalcHRStress wide = new CalcHRStress();
        float[] estimate = null;
        float[] wideEstimate = null;
        for (int i = 0; i < 6000; i++) {
            int interval = calc.putECG(ecg(i, 160, 400));
            // putECG answers 0 or less for samples without a beat, so only positive intervals are
            // passed on.
            if (interval > 0) {
                estimate = calc.putSampleforRealtimeStress(interval);
            }
            // i / 160 % 2 switches the height each beat: 6000, then 1500.
            int wideInterval = wide.putECG(ecg(i, 160, i / 160 % 2 == 0 ? 6000 : 1500));
            if (wideInterval > 0) {
                wideEstimate = wide.putSampleforRealtimeStress(wideInterval);
            }
        }
        assertEquals(75f, estimate[0], 0f);
        assertEquals(100f, estimate[1], 0f);
        assertEquals(75f, wideEstimate[0], 0f);
        assertEquals(100f, wideEstimate[1], 0f);
    }

    /** After 600 samples with no beat the streaming detector learns anew and finds the smaller beats. */
    @Test
    public void streamingDetectorRestartsAfterBeatsShrink() {
        CalcHRStress calc = new CalcHRStress();
        CalcHRStress pairs = new CalcHRStress();
        int lastInterval = 0;
        int lastPairInterval = 0;
        for (int i = 0; i < 12000; i++) {
            // Full beats for the first 3000 samples, then beats of height 60.
            int value = ecg(i, 160, i < 3000 ? 400 : 60);
            int interval = calc.putECG(value);
            int pairInterval = pairs.putECG2(value)[1];
            // Only intervals after sample 11000 are kept, so the check sees the detector well
            // after the drop; putECG2 gives its interval at index 1.
            lastInterval = i > 11000 && interval > 0 ? interval : lastInterval;
            lastPairInterval = i > 11000 && pairInterval > 0 ? pairInterval : lastPairInterval;
        }
        assertEquals(160, lastInterval);
        assertEquals(160, lastPairInterval);
    }
}
