/*
 * Detects heartbeats in a stream of integer ECG samples and turns the gaps between them into
 * heart-rate and stress readings. Each sample passes through lowPassFilter, highPassFilter,
 * derivative, movingAverage and detectPeak. It then goes through a 40-sample hold that keeps the
 * largest peak, and then through an adaptive threshold learned over eight 200-sample windows
 * before detection with search-back begins. All detector state lives in fields shared by
 * processSample and processSamplePair, so an init call on either resets both. Samples are either
 * buffered with AddEcgToEcgCollection and replayed by CalculateHeartrateStress, or fed one at a
 * time through putECG or putECG2, which report the gap between marks when it is 41 to 299 samples.
 */
package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.Iterator;

public class CalcHRStress {
	
	/**
	 * Beat threshold set by pushLevel and pushAverage as the mean sub-threshold peak plus 3/8 of
	 * the gap to the mean beat peak, each mean over eight values; init does not clear it.
	 */
	private int threshold;
	
	/**
	 * Search-back limit on windowCount: set to 330 when learning ends, then recomputed by every
	 * pushEnergy.
	 */
	private int windowLimit;
	
	private final int decimation = 2;
	
	private final int minHeartRate = 60;
	
	private final int shortDelay = 16;
	
	private final int mediumDelay = shortDelay + 3;
	
	private final int longDelay = shortDelay + 14;
	
	private final int minPeakDistance = 40;
	
	/**
	 * Minimum gap after a beat, in samples, before a sub-threshold peak may become the search-back
	 * candidate.
	 */
	private final int minBeatPeriod = 72; 
	
	private final int maxBeatWidth = 90;
	
	private final int epochLength = 200;
	
	private final int maxSamplePeriod = 300;
	
	/**
	 * Added to windowCount at every beat, so a beat's interval is windowCount minus 16.
	 */
	private final int holdoff = 16;
	
	private final int offsetBase = 61;
	
	/**
	 * level0 to level7 hold the last eight beat peaks, newest first, and levelSum is their sum.
	 */
	private int level0 = 0;
	
	private int level1 = 0;
	
	private int level2 = 0;
	
	private int level3 = 0;
	
	private int level4 = 0;
	
	private int level5 = 0;
	
	private int level6 = 0;
	
	private int level7 = 0;
	
	/**
	 * Last eight peaks that stayed under the threshold, newest first, summed in avgSum; only the
	 * detection phase adds to them.
	 */
	private int avgSample0 = 0;
	
	private int avgSample1 = 0;
	
	private int avgSample2 = 0;
	
	private int avgSample3 = 0;
	
	private int avgSample4 = 0;
	
	private int avgSample5 = 0;
	
	private int avgSample6 = 0;
	
	private int avgSample7 = 0;
	
	private int levelSum = 0; 
	
	private int avgSum = 0;

	
	/**
	 * Sum of the last eight beat intervals in energyTap0 to energyTap7; init and the end of
	 * learning seed every tap with 200.
	 */
	private int energySum = 0;
	
	private int energyTap0 = 0;
	
	private int energyTap1 = 0;
	
	private int energyTap2 = 0;
	
	private int energyTap3 = 0;
	
	private int energyTap4 = 0;
	
	private int energyTap5 = 0;
	
	private int energyTap6 = 0;
	
	private int energyTap7 = 0;
	
	private int lastPeakPos = 0;
	
	private int prevPeakPos = 0;
	
	private final int ringSize = 32;
	
	private int ringSum = 0;
	
	private int ringIndex = 0;
	
	/**
	 * Last 32 low-passed samples for highPassFilter; ringSize must stay a power of two because
	 * indices wrap with the mask ringSize - 1.
	 */
	private int[] ringBuffer = new int[ringSize];
	
	/**
	 * lowPassFilter input history: diffIn0 is the previous input and diffIn9 the input ten samples
	 * back, while diffOut1 and diffOut2 keep its last two unscaled outputs.
	 */
	private int diffIn0 = 0;
	
	private int diffIn1 = 0;
	
	private int diffIn2 = 0;
	
	private int diffIn3 = 0;
	
	private int diffIn4 = 0;
	
	private int diffIn5 = 0;
	
	private int diffIn6 = 0;
	
	private int diffIn7 = 0;
	
	private int diffIn8 = 0;
	
	private int diffIn9 = 0;
	
	private int diffOut1 = 0;
	
	private int diffOut2 = 0;
	
	/**
	 * derivative input history, from secondInput0 one sample back to secondInput3 four samples
	 * back.
	 */
	private int secondInput0 = 0;
	
	private int secondInput1 = 0;
	
	private int secondInput2 = 0;
	
	private int secondInput3 = 0;
	
		
	private int movingSum = 0;
	
	/**
	 * movingAverage taps, movingIn0 being the newest quartered input.
	 */
	private int movingIn0 = 0;
	
	private int movingIn1 = 0;
	
	private int movingIn2 = 0;
	
	private int movingIn3 = 0;
	
	private int movingIn4 = 0;
	
	private int movingIn5 = 0;
	
	private int movingIn6 = 0;
	
	private int movingIn7 = 0;
	
	private int movingIn8 = 0;
	
	private int movingIn9 = 0;
	
	private int movingIn10 = 0;
	
	private int movingIn11 = 0;
	
	private int movingIn12 = 0;
	
	private int movingIn13 = 0;
	
	private int movingIn14 = 0;
	
	private int movingIn15 = 0;
	
	/**
	 * detectPeak state: the previous input, the running maximum, and the samples since that
	 * maximum (0 while none is timed).
	 */
	private int prevPeakInput = 0;
	
	private int peakAmplitude = 0;
	
	private int peakTimer = 0;
	
	/**
	 * peakHold counts down the 40-sample hold of peakStrength, the largest peak seen during that
	 * hold.
	 */
	private int peakStrength = 0;
	
	/**
	 * Largest held peak in the current 200-sample learning window.
	 */
	private int maxInWindow = 0;
	
	/**
	 * Samples since the last beat plus holdoff.
	 */
	private int windowCount = 0;
	
	/**
	 * Tallest sub-threshold peak at least 72 samples after the last beat, with its interval in
	 * candidatePos, kept for the search-back.
	 */
	private int candidateHeight = 0;

	private int candidatePos = 0;
	
	private int peakHold = 0;
	
	/**
	 * Counts completed learning windows; detection with the threshold starts when it reaches 8.
	 */
	private int learnedBeats = 0;
	
	/**
	 * Position inside the current learning window; init does not rewind it.
	 */
	private int windowSample = 0;
	
	
	private ArrayList<Integer> ecgSamples;
	
	private HeartRateEstimator hrEstimator;
	
	private ColorClassifier stressTracker;
	
	private HeartRateEstimator realtimeEstimator;
	
	/**
	 * Samples since the last mark in putECG and putECG2.
	 */
	public int mSample = 0;
	
	public CalcHRStress()
	{
		ecgSamples = new ArrayList<Integer>();
		hrEstimator = new HeartRateEstimator();
		stressTracker = new ColorClassifier();
		realtimeEstimator = new HeartRateEstimator();
		mSample = 0;
		
		// Clears the filter and detector fields before the first sample, then the estimators are
		// reset too.
		processSample(0, true);
		hrEstimator.reset();
		realtimeEstimator.reset();
	}
	
	// returns 77 for a beat above the threshold, 61 plus the remaining window for a search-back beat, else 0
	private int processSample(int data, boolean init) {
		int counter = 0;
		int output = 0;
		
		// reset all filter and detector state
		if (init) {
			// init leaves threshold, windowLimit, windowSample, maxInWindow, peakHold,
			// peakStrength and prevPeakInput as they are.
			highPassFilter(0,true);
			lowPassFilter(0,true);
			derivative(0,true);
			movingAverage(0,true);
			detectPeak(0,true);
			candidateHeight = 0;
			windowCount = 0;
			learnedBeats = 0;
			avgSum = 0;
			levelSum = 0;
			// With every tap at 200, the first pushEnergy before learning ends would give (1600 +
			// 800) >> 3 + 16 = 316.
			energySum = 1600;
			energyTap7 = 200;
			energyTap6 = 200;
			energyTap5 = 200;
			energyTap4 = 200;
			energyTap3 = 200;
			energyTap2 = 200;
			energyTap1 = 200;
			energyTap0 = 200;
			level7 = 0;
			level6 = 0;
			level5 = 0;
			level4 = 0;
			level3 = 0;
			level2 = 0;
			level1 = 0;
			level0 = 0;
			avgSample7 = 0;
			avgSample6 = 0;
			avgSample5 = 0;
			avgSample4 = 0;
			avgSample3 = 0;
			avgSample2 = 0;
			avgSample1 = 0;
			avgSample0 = 0;
			avgSum = 0;
			return output;
		}
		

		// Each stage takes the previous stage's output and advances its own history on every call,
		// so the order is fixed.
		int lowPass = lowPassFilter(data,false);
		int bandPass = highPassFilter(lowPass,false);
		int slope = derivative(bandPass,false);
		// Rectifying the slope lets falling and rising edges both add to the average.
		int average = movingAverage(Math.abs(slope),false);
		int peak = detectPeak(average,false);
			
			
			
		//----------------------------------------------------------------
		// hold a detected peak for 40 samples, keeping the largest one
		//----------------------------------------------------------------
		if (peak != 0 || peakHold != 0) {
			// Example: a peak of 50 starts the hold; 10 samples later a 70 restarts it, and 70 is
			// released 40 samples after that while 50 is never reported. A smaller peak during the
			// hold is dropped but still counts the hold down.
			if (peak != 0 && peakHold != 0) {
				if (peak > peakStrength) {
					peakStrength = peak;
					peakHold = 40;
					peak = 0;
				}
				else {
					peakHold--;
					if (peakHold == 0) {
						peak = peakStrength;
					}
					else {
						peak = 0;
					}
				}
			}
			else if (peak != 0 && peakHold == 0) {
				peakStrength = peak;
				peakHold = 40;
				peak = 0;
			}
			else if (peak == 0 && peakHold != 0) {
				peakHold--;
				if (peakHold == 0) {
					peak = peakStrength;
				}
				else {
					peak = 0;
				}
			}
		}
		

		// Learning: each 200-sample window adds its largest held peak to the level history while
		// avgSum stays 0, so the threshold is 3/8 of the mean window maximum; eight maxima of 80
		// give levelSum 640 and (320 - 80) >> 3 = 30.
		if(learnedBeats < 8)
		{
			windowCount++;
			if(peak > 0)
			{
				// Restarting the count on every peak means detection begins with windowCount
				// measuring from the last peak.
				windowCount = holdoff;
			}
			if(++windowSample == 200)
			{
				windowSample = 0;
				pushLevel(maxInWindow);
				maxInWindow = 0;
				learnedBeats++;
				if(learnedBeats == 8)
				{
					energySum = 1600;
					energyTap7 = 200;
					energyTap6 = 200;
					energyTap5 = 200;
					energyTap4 = 200;
					energyTap3 = 200;
					energyTap2 = 200;
					energyTap1 = 200;
					energyTap0 = 200;
					windowLimit = 330;
				}
			}
			// Checked after the rollover, so a peak on a window's 200th sample counts toward the
			// next window.
			if(peak > maxInWindow)
			{
				maxInWindow = peak;
			}
			// Until the first window completes, threshold keeps its previous value, which is 0 on
			// a new instance.
			if(peak > threshold)
			{
				counter = 77;
			}
		}
		else 
		{
			windowCount++;
			// A beat feeds its peak to the level history and its interval, windowCount minus
			// holdoff, to the interval history.
			if(peak > threshold)
			{
				pushLevel(peak);
				pushEnergy(windowCount - holdoff);
	
				windowCount = holdoff;
				candidateHeight = 0;
				counter = 77;
			}
			else
			{
				// A sub-threshold peak feeds avgSum and becomes the candidate if it is the tallest
				// so far and at least 72 samples after the last beat.
				if(peak != 0)
				{
					pushAverage(peak);
					prevPeakPos = lastPeakPos;
					lastPeakPos = windowCount;
					if(peak > candidateHeight)
					{
						if(windowCount - holdoff >= minBeatPeriod)
						{
							candidateHeight = peak;
							candidatePos = windowCount - holdoff;
						}
					}
				}
			}
			// Search-back: the candidate is accepted if it exceeds half the threshold, since the
			// shift binds tighter than the comparison. Example: windowCount 340 and candidatePos
			// 150 leave windowCount 190, the samples since the candidate plus holdoff, and return
			// 251. If it fails, the check repeats on every later sample.
			if(windowCount > windowLimit)
			{
				if(candidateHeight > threshold >> 1)
				{
					pushLevel(candidateHeight);
					pushEnergy(candidatePos);
					windowCount -= candidatePos;
					counter = offsetBase + windowCount;
					candidateHeight = 0;
				} 
			}
		}
		output += counter;
		
		return output;
	}
	
	
	/**
	 * Shifts a beat peak into the level history and recomputes threshold from both sums. Example:
	 * levelSum 800 and avgSum 160 give (160 + 320 - 80) >> 3 = 50, which is mean 20 plus 3/8 of
	 * the gap to mean 100.
	 */
	private void pushLevel(int newLevel)
	{
		levelSum = levelSum - level7;
		level7 = level6;
		level6 = level5;
		level5 = level4;
		level4 = level3;
		level3 = level2;
		level2 = level1;
		level1 = level0;
		level0 = newLevel;
		levelSum = levelSum + level0;
		threshold = (levelSum - avgSum);
		threshold = avgSum + (threshold >> 1) - (threshold >> 3);
		threshold = (threshold >> 3);
	}
	
	/**
	 * Shifts a beat interval into the interval history and sets windowLimit to 1.5 times the mean
	 * interval plus holdoff; eight intervals of 150 give (1200 + 600) >> 3 + 16 = 241.
	 */
	private void pushEnergy(int newEnergy)
	{
		energySum -= energyTap7;
		energyTap7 = energyTap6;
		energyTap6 = energyTap5;
		energyTap5 = energyTap4;
		energyTap4 = energyTap3;
		energyTap3 = energyTap2;
		energyTap2 = energyTap1;
		energyTap1 = energyTap0;
		energyTap0 = newEnergy;
		energySum += energyTap0;
		windowLimit = energySum + (energySum >> 1);
		windowLimit = windowLimit >> 3;
		windowLimit += holdoff;
	}
	
	
	/**
	 * Runs the same pipeline on the same fields as processSample but returns {held peak, mark}.
	 * During learning the mark is 1 whenever a peak raises the window maximum, instead of 77 for a
	 * peak over the threshold.
	 */
	private int[] processSamplePair(int data, boolean init) {
		int output1 = 0;
		int[] outputs = new int[2];
		
		// reset all filter and detector state
		if (init) {
			highPassFilter(0,true);
			lowPassFilter(0,true);
			derivative(0,true);
			movingAverage(0,true);
			detectPeak(0,true);
			candidateHeight = 0;
			windowCount = 0;
			learnedBeats = 0;
			avgSum = 0;
			levelSum = 0;
			energySum = 1600;
			energyTap7 = 200;
			energyTap6 = 200;
			energyTap5 = 200;
			energyTap4 = 200;
			energyTap3 = 200;
			energyTap2 = 200;
			energyTap1 = 200;
			energyTap0 = 200;
			level7 = 0;
			level6 = 0;
			level5 = 0;
			level4 = 0;
			level3 = 0;
			level2 = 0;
			level1 = 0;
			level0 = 0;
			avgSample7 = 0;
			avgSample6 = 0;
			avgSample5 = 0;
			avgSample4 = 0;
			avgSample3 = 0;
			avgSample2 = 0;
			avgSample1 = 0;
			avgSample0 = 0;
			avgSum = 0;
			return outputs;
		}
		

		int lowPass = lowPassFilter(data,false);
		int bandPass = highPassFilter(lowPass,false);
		int slope = derivative(bandPass,false);
		int average = movingAverage(Math.abs(slope),false);
		int peak = detectPeak(average,false);
			
			
			
		//----------------------------------------------------------------
		// hold a detected peak for 40 samples, keeping the largest one
		//----------------------------------------------------------------
		if (peak != 0 || peakHold != 0) {
			if (peak != 0 && peakHold != 0) {
				if (peak > peakStrength) {
					peakStrength = peak;
					peakHold = 40;
					peak = 0;
				}
				else {
					peakHold--;
					if (peakHold == 0) {
						peak = peakStrength;
					}
					else {
						peak = 0;
					}
				}
			}
			else if (peak != 0 && peakHold == 0) {
				peakStrength = peak;
				peakHold = 40;
				peak = 0;
			}
			else if (peak == 0 && peakHold != 0) {
				peakHold--;
				if (peakHold == 0) {
					peak = peakStrength;
				}
				else {
					peak = 0;
				}
			}
		}
		

		if(learnedBeats < 8)
		{
			windowCount++;
			if(peak > 0)
			{
				windowCount = holdoff;
			}
			if(++windowSample == 200)
			{
				windowSample = 0;
				pushLevel(maxInWindow);
				maxInWindow = 0;
				learnedBeats++;
				if(learnedBeats == 8)
				{
					energySum = 1600;
					energyTap7 = 200;
					energyTap6 = 200;
					energyTap5 = 200;
					energyTap4 = 200;
					energyTap3 = 200;
					energyTap2 = 200;
					energyTap1 = 200;
					energyTap0 = 200;
					windowLimit = 330;
				}
			}
			if(peak > maxInWindow)
			{
				maxInWindow = peak;
				output1 = 1;
			}
			
		}
		else 
		{
			windowCount++;
			if(peak > threshold)
			{
				pushLevel(peak);
				pushEnergy(windowCount - holdoff);
	
				windowCount = holdoff;
				candidateHeight = 0;
				output1 = 77;
			}
			else
			{
				if(peak != 0)
				{
					pushAverage(peak);
					prevPeakPos = lastPeakPos;
					lastPeakPos = windowCount;
					if(peak > candidateHeight)
					{
						if(windowCount - holdoff >= minBeatPeriod)
						{
							candidateHeight = peak;
							candidatePos = windowCount - holdoff;
						}
					}
				}
			}
			if(windowCount > windowLimit)
			{
				if(candidateHeight > threshold >> 1)
				{
					pushLevel(candidateHeight);
					pushEnergy(candidatePos);
					windowCount -= candidatePos;
					output1 = offsetBase + windowCount;
					candidateHeight = 0;
				} 
			}
		}
		
		// Nonzero only on the sample where the hold releases a peak.
		outputs[0] = peak;
		outputs[1] = output1;
		
		return outputs;
	}
	

	/**
	 * Subtracts the mean of the last 32 inputs from the input 16 samples back. The sum is updated
	 * before the slot is overwritten, because the slot at ringIndex still holds the sample leaving
	 * the window.
	 */
	private int highPassFilter(int data,boolean init) {
		int output = 0;
		if (init)
		{
			for (ringIndex = 0; ringIndex < ringSize; ringIndex++)
			{
				ringBuffer[ringIndex] = 0;
			}
			ringIndex = 0;
			ringSum = 0;	
		} 
		else 
		{
			ringSum += data - ringBuffer[ringIndex];				
			// Slot written 16 calls ago, wrapped by the mask: ringIndex 3 gives (3 - 16) & 31 =
			// 19.
			int n = (ringIndex - ringSize/2) & (ringSize-1);
			int x = ringBuffer[n];
			output = (ringSum >= 0) ? (x - (ringSum >> 5)): (x - (ringSum >> 5 | 0xF800));
			ringBuffer[ringIndex] = data;				
			ringIndex = (ringIndex+1) & (ringSize-1);
		}		
		return output;
	}
	
	
	/**
	 * Like pushLevel, but for sub-threshold peaks; a larger avgSum raises the threshold, since the
	 * threshold is 5/8 of the noise mean plus 3/8 of the beat mean.
	 */
	private void pushAverage(int newAvg)
	{
		avgSum = avgSum - avgSample7;
		avgSample7 = avgSample6;
		avgSample6 = avgSample5;
		avgSample5 = avgSample4;
		avgSample4 = avgSample3;
		avgSample3 = avgSample2;
		avgSample2 = avgSample1;
		avgSample1 = avgSample0;
		avgSample0 = newAvg;
		avgSum = avgSum + avgSample0;
		threshold = levelSum - avgSum;
		threshold = avgSum + (threshold >> 1) - (threshold >> 3);
		threshold = threshold >> 3;
	}
	
	
	/**
	 * Recursive filter y[n] = 2y[n-1] - y[n-2] + x[n] - 2x[n-5] + x[n-10]. diffOut1 and diffOut2
	 * keep the unscaled y so the recursion stays exact, and only the returned value is divided by
	 * 32.
	 */
	private int lowPassFilter(int data, boolean init) 
	{
		int output = 0;
		if (init) 
		{
		    diffIn9 = 0;
		    diffIn8 = 0;
		    diffIn7 = 0;
		    diffIn6 = 0;
		    diffIn5 = 0;
		    diffIn4 = 0;
		    diffIn3 = 0;
		    diffIn2 = 0;
		    diffIn1 = 0;
		    diffIn0 = 0;
		    diffOut2 = 0;
		    diffOut1 = 0;
			return output;
		}
		
		int val = (diffOut1 << 1) - diffOut2 + data - (diffIn4 << 1) + diffIn9;
		diffOut2 = diffOut1;
		diffOut1 = val;
		output = (val >= 0) ? (val >> 5) : (val >> 5 | 0xF800);
		
		diffIn9 = diffIn8;
		diffIn8 = diffIn7;
		diffIn7 = diffIn6;
		diffIn6 = diffIn5;
		diffIn5 = diffIn4;
		diffIn4 = diffIn3;
		diffIn3 = diffIn2;
		diffIn2 = diffIn1;
		diffIn1 = diffIn0;
		diffIn0 = data;	
		
		return output;
	}
	
	
	/**
	 * Returns ((x[n-1] - x[n-3]) / 2 + x[n] - x[n-4]) / 2, where secondInput0 is x[n-1] and
	 * secondInput3 is x[n-4].
	 */
	private int derivative(int data, boolean init) 
	{
		if (init) 
		{
		    secondInput3 = 0;
		    secondInput2 = 0;
		    secondInput1 = 0;
		    secondInput0 = 0;
			return 0;
		}
		
		int in1 = (secondInput0 - secondInput2);
		int in = (in1 < 0) ? ((in1 >> 1) | 0x8000) : (in1 >> 1);
		
		in1 = (in + (data - secondInput3));
		int output = (in1 < 0) ? ((in1 >> 1) | 0x8000) : (in1 >> 1);

		secondInput3 = secondInput2;
		secondInput2 = secondInput1;
		secondInput1 = secondInput0;
		secondInput0 = data;
		
		return output;
	}
	
	
	/**
	 * Sixteen-tap running sum of the inputs divided by 4. Each input is capped at 1023 and then
	 * quartered, so no tap exceeds 255 and the sum stays bounded.
	 */
	private int movingAverage(int data, boolean init) 
	{
		if (init) 
		{
		    movingIn15 = 0;
		    movingIn14 = 0;
		    movingIn13 = 0;
		    movingIn12 = 0;
		    movingIn11 = 0;
		    movingIn10 = 0;
		    movingIn9 = 0;
		    movingIn8 = 0;
		    movingIn7 = 0;
		    movingIn6 = 0;
		    movingIn5 = 0;
		    movingIn4 = 0;
		    movingIn3 = 0;
		    movingIn2 = 0;
		    movingIn1 = 0;
		    movingIn0 = 0;
		    movingSum = 0;
			return 0;
		}
		
		movingSum -= movingIn15;
		movingIn15 = movingIn14;
		movingIn14 = movingIn13;
		movingIn13 = movingIn12;
		movingIn12 = movingIn11;
		movingIn11 = movingIn10;
		movingIn10 = movingIn9;
		movingIn9 = movingIn8;
		movingIn8 = movingIn7;
		movingIn7 = movingIn6;
		movingIn6 = movingIn5;
		movingIn5 = movingIn4;
		movingIn4 = movingIn3;
		movingIn3 = movingIn2;
		movingIn2 = movingIn1;
		movingIn1 = movingIn0;
		movingIn0 = ((data >= 1024) ? 1023 : data) >> 2; 
		movingSum += movingIn0;
		
		// With every tap at 255 the sum is 4080, so 1020 is the largest result.
		return (movingSum >> 2);
	}
	
	
	/**
	 * Follows the rising maximum and reports it once, either when the input drops below half of it
	 * or 19 samples after it with no new rising maximum; every other call returns 0.
	 */
	private int detectPeak(int data, boolean init) 
	{
		int output = 0;
		if (init) 
		{
			
		    peakAmplitude = 0;
		    peakTimer = 0;
			return output;
		}
		
		if (peakTimer > 0) 
		{
			peakTimer++;
		}
		if (data > prevPeakInput && data > peakAmplitude) 
		{
			peakAmplitude = data;
			
			// the timer counts the samples since this maximum
			if (peakAmplitude > 2) 
			{
				// Maxima of 2 or less never start the timer, so only the half-amplitude test can
				// release them.
				peakTimer = 1;
			}
		} 
		else if (data < (peakAmplitude >> 1)) 
		{
			output = peakAmplitude;
			
			peakAmplitude = 0;
			peakTimer = 0;
		} 
		else if (peakTimer > mediumDelay) 
		{
			
			// Example: a maximum at sample k sets the timer to 1, and it reaches 20 at k + 19,
			// which releases the maximum.
			output = peakAmplitude;
			
			peakAmplitude = 0;
			peakTimer = 0;
		}
		prevPeakInput = data;
		return output;
	}



	/**
	 * Buffers a sample for CalculateHeartrateStress and returns the buffer size; nothing is
	 * processed here.
	 */
	public int AddEcgToEcgCollection(int mEcg)
	{
		ecgSamples.add(mEcg);
		return ecgSamples.size();
	}
	
	/**
	 * Resets the detector and replays every buffered sample. Each gap of 41 to 299 samples between
	 * marks goes to hrEstimator and stressTracker, and 600 samples without a mark reset the
	 * detector. The buffer and both trackers are not cleared here, so a second call feeds them the
	 * same gaps again.
	 */
	public ColorReading CalculateHeartrateStress() 
	{
		Iterator<Integer> iterator = ecgSamples.iterator();
		int currentValue = 0;
		int beatMark = 0;
		int sampleCount = 0;
		
		// Written only by hrEstimator.estimate; with no qualifying gap it stays 0, and the clamp
		// below reports 0.
		float[] estimates = new float[2];
		
		processSample(0, true);
		
		sampleCount = 0;
		while (iterator.hasNext()) 
		{
			sampleCount++;	
			currentValue = iterator.next();
			beatMark = processSample(currentValue, false);
			if (beatMark > 0) 
			{
				if (sampleCount > 40 && sampleCount < 300) 
				{
					

					hrEstimator.estimate(sampleCount, estimates);
					stressTracker.addSample(sampleCount);
				}
				// The count restarts at every mark, even one whose gap fell outside 41 to 299 and
				// was dropped.
				sampleCount = 0;
			}
			if (sampleCount > 600) 
			{
				processSample(0, true);
				sampleCount = 0;
			}
		}
		// A first value over 220 is capped at 220, one under 50 becomes 0, and the second value is
		// capped at 100.
		if (estimates[0] > 220) 
		{
			estimates[0] = 220f;
		}
		else if (estimates[0] < 50) 
		{
			estimates[0] = 0f;
		}
		if (estimates[1] > 100) 
		{
			estimates[1] = 100f;
		}
		return new ColorReading((int)estimates[0], estimates[1], stressTracker.matchColor());
	}
	
	public NamedColor getMindColor()
	{
		return stressTracker.matchColor();
	}
	
	/**
	 * Feeds one sample live and returns the gap since the previous mark when it is 41 to 299
	 * samples, else 0. The 600-sample reset applies only after learning, so during the first 1600
	 * samples mSample can count past 600.
	 */
	public int putECG(int data) 
	{
		int output = 0;
		int beatMark = 0;
		
		mSample++;
		beatMark = processSample(data, false);
		if (beatMark > 0) 
		{
			if (mSample > 40 && mSample < 300) 
			{
				output = mSample;
			}
			mSample = 0;
		}
		if (learnedBeats >= 8) 
		{
			if (mSample > 600) 
			{
				processSample(0, true);
				mSample = 0;
			}
		}
		
		return output;
	}
	

	/**
	 * Like putECG but through processSamplePair, returning {held peak, gap}; during learning its
	 * marks follow rises of the window maximum.
	 */
	public int[] putECG2(int data) 
	{
		int output = 0;
		int[] peakAndMark = new int[2];
		
		mSample++;
		peakAndMark = processSamplePair(data, false);
		if (peakAndMark[1] > 0) 
		{
			if (mSample > 40 && mSample < 300) 
			{
				output = mSample;
			}
			mSample = 0;
		}
		if (learnedBeats >= 8) 
		{
			if (mSample > 600) 
			{
				processSamplePair(0, true);
				mSample = 0;
			}
		}
		
		int[] response = new int[2];
		response[0] = peakAndMark[0];
		response[1] = output;
		
		return response;
	}

	
	/**
	 * Takes a gap measured by the caller and passes it to realtimeEstimator and stressTracker
	 * without touching the detector; returns the array that estimate writes into.
	 */
	public float[] putSampleforRealtimeStress(int interval) 
	{

		float[] parameters = new float[2];
		realtimeEstimator.estimate(interval, parameters);
		
		stressTracker.addSample(interval);
		
		return parameters;
	}
	
	/**
	 * Clears the buffer, both estimators, stressTracker and the gap count, then runs both init
	 * paths over the shared detector fields.
	 */
	public void reset()
	{
		ecgSamples.clear();
		hrEstimator.reset();
		stressTracker.reset();
		realtimeEstimator.reset();
		
		mSample = 0;
		
		processSample(0, true);
		processSamplePair(0, true);
	}
}
