/*
 * Collects beat intervals as rates and condenses them into one packed int whose bytes
 * ColorClassifier reads as a color. addInterval keeps only intervals from 61 to 299, and summarize
 * sorts a copy, trims roughly 10% at each end, then packs center, spread and deviation bytes.
 * reset empties the list.
 */
package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PulseAnalyzer {
	private List<Float> 	intervals 		= new ArrayList<Float>();
	private byte 			flag 			= 0x11;
	private byte 			deviation 		= 0;
	private byte 			margin 			= 0;
	private byte 			center 			= 0;
	
	public PulseAnalyzer()
	{
	}
	
	public void reset()
	{
		this.intervals.clear();
		this.flag 		= (byte) 0xFF;
		this.center 	= 0; 
		this.margin 	= 0;
		this.deviation 	= 0;
	}

	public void addInterval(int interval)
	{
		if(interval > 60 && interval < 300)
		{
			float value 	= 12000f / interval;
			this.intervals.add(value);
		}
	}

	/*
	 * returns a packet, where
	 * 
	 * <8bits> bits 24-31 - flag
	 * <8bits> bits 16-23 - red - deviation
	 * <8bits> bits 8-15  - green - margin
	 * <8bits> bits 0-7   - blue - center
	 */
	public int summarize()
	{
		if(this.intervals.size() < 1)
		{
			return 0;
		}
		
		List<Float> sorted = new ArrayList<Float>();
		sorted.addAll(this.intervals);
		Collections.sort(sorted, new HeartRateEstimator.FloatComparator());
		
		// The casts truncate: with 10 rates, lo = 1 and hi = 9, so center averages indices 1 to 8.
		int lo = (int) (sorted.size() * 0.10f);
		int hi = (int) (sorted.size() * 0.90f);
		double center 	= Statistics.averageRange(sorted, lo, hi-1);
		double dev 		= 0.0f;
		
		for(int i = lo; i <= hi; i++)
		{
			dev 	+= 1.0f + Math.abs(center - sorted.get(i));
		}
		
		this.flag 		= (byte) 0xFF;
		// The (byte) casts keep only the low eight bits, so values above 255 wrap around rather
		// than clamp.
		this.deviation 	= (byte) (int) (255.0 * dev);
		this.margin 	= (byte) (int) ((sorted.get(hi) - sorted.get(lo)) * 1.4166);
		this.center 	= (byte) (int) (1.4166 * center);
		
		int packet 	= 0;
		int shift 	= 0;
		packet = packet | ((this.center & 0xFF)		 << shift);	shift += 8;
		packet = packet | ((this.margin & 0xFF) 	 << shift);	shift += 8;
		packet = packet | ((this.deviation & 0xFF) 	 << shift);	shift += 8;
		packet = packet | ((this.flag & 0xFF) 		 << shift);
		return packet;
	}
}
