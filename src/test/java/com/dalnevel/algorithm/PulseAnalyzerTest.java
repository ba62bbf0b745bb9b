/*
 * Feeds PulseAnalyzer ten intervals, alternating 100 and 200, and unpacks the int summarize
 * returns into its second and lowest bytes.
 */
package com.dalnevel.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PulseAnalyzerTest {

    @Test
    public void summaryGreenIsTheSpreadOfTheMiddleRates() {
        PulseAnalyzer analyzer = new PulseAnalyzer();
        for (int i = 0; i < 5; i++) {
            analyzer.addInterval(100);
            analyzer.addInterval(200);
        }
        int summary = analyzer.summarize();
        // (120 − 60) × 1.4166 is 84.996, truncated to 84; the low byte is 1.4166 × 90, 127.494,
        // truncated to 127.
        assertEquals((int) ((120 - 60) * 1.4166), (summary >> 8) & 0xFF);
        assertEquals((int) (1.4166 * 90), summary & 0xFF);
    }
}
