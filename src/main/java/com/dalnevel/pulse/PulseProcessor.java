/*
 * Turns two-byte beat intervals into a heart rate and a quality score kept in measurement.
 * decodeSample rejects intervals of 50 or less and of 400 or more, and stores valid ones in a
 * 120-slot history. From the seventh stored value on it calls updateHeartRate, which turns a
 * trimmed mean of the last eight into 12000 / interval and scores their spread. The histories and
 * indices are static, so every instance shares them, while measurement, profile and
 * recentIntervals belong to each instance.
 */
package com.dalnevel.pulse;

public class PulseProcessor {

	/**
	 * Only age is read here, to choose the multiplier in computeHrvScore.
	 */
	public class Profile {
		public int age;
		public int maxHeartRate;
		public int restingHeartRate;
		public int offset;
		public Profile() {
			age = 20;
			maxHeartRate = 150;
			restingHeartRate = 50;
			offset = 0;
		}
	}
	
	/**
	 * status becomes 101 on rejected or incomplete data and 102 after a completed update.
	 */
	public class Measurement {
		public int status;
		public int heartRate;
		public float quality;
		public float extraValue;
		public Measurement() {
			status = 0;
			heartRate = 0;
			quality = 0.0f;
			extraValue = 0.0f;
		}
	}
	
	private static int[] intervalHistoryA = new int[120];
	/**
	 * The ring that updateHeartRate reads; being static, one copy serves all instances.
	 */
	private static int[] intervalHistory = new int[120];
	private static int[] intervalHistoryB = new int[120];
	private static int invalidCount = 0;
	private static int sampleIndex = 0;
	private static int historyIndex = 0;
	private static int reservedCounter = 0;
	private static boolean errorLatched = false;
	private static float[] smoothHistory = new float[120]; 
	private static int smoothIndex = 0;
	
	private final boolean enabled;
	private final int maxValue;
	private final float maxQuality;
	
	public Measurement measurement;
	public Profile profile;
	
	private int[] recentIntervals;
	
	public PulseProcessor() {
		
		enabled = false;
		maxValue = 250;
		maxQuality = 99.9f;
		measurement = new Measurement();
		profile = new Profile();
		recentIntervals = new int[8];
	}
	
	/**
	 * Averages x with the previous smoothed value and stores the result, so each output is half
	 * the new value plus half the last output; previous 60 and new 80 give 70. The first call
	 * after class load averages with 0.
	 */
	private float smooth(float x) {
		
		// On wrap the latest value moves to slot 0, so the next call still averages with it.
		if (smoothIndex == 119) {
			smoothIndex = 0;
			smoothHistory[0] = smoothHistory[119];
		}
		
		smoothHistory[++smoothIndex] = x;
		x = (smoothHistory[smoothIndex] + smoothHistory[smoothIndex-1])/2;
		smoothHistory[smoothIndex] = x;
		return x;
	}
	
	/**
	 * Drops intervals more than 20% from their mean. If at most n/4 are dropped, it takes the
	 * variance of successive differences of the rest and returns 100 / (1 + m * 5 * variance) with
	 * an age-based m; otherwise it returns 0. Example: variance 20 at age 25 gives 100 / 1.55 =
	 * 64.5.
	 */
	private float computeHrvScore(int[] intervals, int n) {
		
		float sumSq = 0.0f;
		float[] filtered = new float[n];
		float sum = 0.0f;
		for (int i = 0; i < n; i++) {
			sum += (float)intervals[i];
		}
		float mean = sum/(float)n;
		float upperBound = 1.2f * mean;
		float lowerBound = 0.8f * mean;
		int idx = 0;
		int outlierCount = 0;
		for (int i = 0; i < n; i++) {
			float val = (float)intervals[i];
			if ((val > upperBound) || (val < lowerBound)) {
				outlierCount++;
			} else {
				filtered[idx++] = val;
			}
		}
		
		if (outlierCount <= (n >> 2)) {
			float totalDiff = 0.0f;
			
			for (int i = 0; i < (idx-1); i++) {
				float d = filtered[i+1] - filtered[i]; 
				totalDiff += d;
				sumSq += d*d;
			}
			// Both the mean and the second moment divide by idx, the count of kept values.
			float meanDiff = totalDiff/(float)idx;
			
			float diff2 = sumSq/idx-meanDiff*meanDiff;
		    float multiplier = (profile.age < 20) ? 0.0050f :
		    	               (profile.age < 30) ? 0.0055f : 
		    	               (profile.age < 40) ? 0.0072f : 
		    	               (profile.age < 50) ? 0.0086f : 
		    	               (profile.age < 60) ? 0.0104f : 
		    	               (profile.age < 70) ? 0.0124f : 0.0124f;
			
			float hrv = 100.0f/(1.0f+multiplier*(5.0f*(diff2)));
			return hrv;
		} else {
			return 0.0f;
		}
		
	}
	
	/**
	 * start is 1-based and end inclusive; sorts data[start-1] to data[end-1] in place, descending,
	 * and averages the middle count values, so eight values with count 4 drop two from each end.
	 */
	private float trimmedMean(int[] data, int start, int end, int count) {
		 int sum = 0;
		 int range = end - start + 1;
		 int trim = (range - count)>>1;
		 // sort the values in descending order
		 for (int i = start-1; i < end; i++) {
			 for (int j = i+1; j < end; j++) {
				if (data[i] < data[j]) {
					int temp = data[i];
					data[i] = data[j];
					data[j] = temp;
				}
			 }
		 }
		 for (int i = (start-1)+trim; i < end-trim; i++) {
			 sum += data[i];
		 }
		 
		 return ((float)sum)/count;
	}
	
	/**
	 * Joins the bytes big-endian as unsigned values: high 0 and low (byte) 160 give 160. A zero
	 * interval is ignored; any other one raises quality by 1, up to maxQuality, before the range
	 * check.
	 */
	public int decodeSample(byte high, byte low) {
		int interval = ((high < 0) ? (high & 0xFF) : high)*256 + ((low < 0) ? (low & 0xFF) : low);
		if (interval != 0) {
			measurement.quality = Math.min(measurement.quality + 1.0f, maxQuality);
			
			if ((interval <= 50) || (interval >= 400)) { // 50 corresponds to 240 bpm and 400 to 30 bpm
				// outside range
				invalidCount++;
				// Once six or more consecutive intervals are rejected, each one raises heartRate
				// by 1 up to maxValue, and raises quality again.
				if (invalidCount > 5) { // number of consecutive samples exceeds threshold
					measurement.status = 101;
					measurement.heartRate += 1;
					measurement.heartRate = (measurement.heartRate <= maxValue) ? measurement.heartRate : maxValue;
					measurement.quality += 1.0f;
					measurement.quality = (measurement.quality > maxQuality) ? maxQuality : measurement.quality;
				}
			} else {
				
				// The history is a 120-slot ring, and the index is wrapped before it is written. As in
				// smooth, the last seven values move to the front, so the update still reads eight.
				if (historyIndex == 120) {
					System.arraycopy(intervalHistory, 113, intervalHistory, 0, 7);
					historyIndex = 7;
				}
				intervalHistoryB[historyIndex] = interval;
				intervalHistory[historyIndex++] = interval;
				invalidCount = 0;
				
				// The seventh entry already triggers the update, which answers with status 101
				// until there are eight.
				if (historyIndex > 6) {
					updateHeartRate();
				}
			}
		}
		
		return interval;
	}
	
	/**
	 * Fills intervalHistory and recentIntervals with 160 and intervalHistoryB with 700; status,
	 * invalidCount and the smoothing history are left as they are.
	 */
	public void reset() {
		
		historyIndex = 0;
		measurement.heartRate = 70;
		for (int i = 0; i < 120; i++) {
			intervalHistory[i] = 160;
		}
		for (int i = 0; i < 8; i++) {
			recentIntervals[i] = 160;
		}
		measurement.quality = 50.0f;
		for (int i = 0; i < 120; i++) {
			intervalHistoryB[i] = 700;
		}
		
	}

	
	public void updateHeartRate() {
		
		int lastIdx = historyIndex - 1;
		
		// Eight entries are needed for the backward copy; with fewer, the latch and status 101 are
		// set and the heart rate is left unchanged.
		if (historyIndex < 8) {
			errorLatched = true;
			measurement.status = 101;
			return;
		}
				
		for (int i = 0; i < 8; i++) {
			// Newest interval first.
			recentIntervals[i] = intervalHistory[lastIdx-i];
		}
		
		// compute a trimmed mean
		int meanInterval = (int)trimmedMean(recentIntervals, 1, 8, 4);

		// Example: 150, 152, 155, 158, 160, 162, 200 and 100 sort to 200 down to 100; the middle
		// four average 156.25, cast to 156, and 12000 / 156 gives 76, kept within 40 to 250.
		int hr =(60*200/meanInterval);
		hr = (hr <= maxValue) ? hr : maxValue;
		hr = (hr >= 40) ? hr : 40;
		measurement.heartRate = hr;
		measurement.status = 102;
		
		// trimmedMean sorted recentIntervals in place, so the score sees them in descending order.
		float hrvScore = computeHrvScore(recentIntervals, 8);
		hrvScore = smooth(hrvScore);
		// A zero score can still smooth to a positive value, so only a smoothed value of 0 or less
		// sets status 101.
		if (hrvScore <= 0.0f) {
			errorLatched = true;
			measurement.status = 101;
		}
		hrvScore = (hrvScore <= maxQuality) ? hrvScore : maxQuality;
		
		measurement.quality = hrvScore;
		
		return;
	}

}
