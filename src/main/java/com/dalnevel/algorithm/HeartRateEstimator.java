/*
 * Converts each beat interval into a rate (12000 divided by the interval) and writes two figures
 * into a caller-supplied array of at least two slots. result[0] averages the middle four of the
 * last eight rates, and result[1] scores from 0 to 100 how tightly the accepted rates cluster
 * around their trimmed mean.
 */
package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class HeartRateEstimator {
	private ArrayList<Float> history = new ArrayList<Float>();
	private ArrayList<Float> backlog = new ArrayList<Float>();
	
	private ArrayList<Float> recentBpm	= new ArrayList<Float>();
	private ArrayList<Float> stableBpm	= new ArrayList<Float>();
	
	public HeartRateEstimator()
	{
		this.reset();
	}

	public void reset()
	{
		this.history.clear();
		this.backlog.clear();
		this.recentBpm.clear();
		this.stableBpm.clear();

		// Seeding eight values of 70 fills the window, so result[0] is set from the first call and
		// drifts toward real rates as they arrive.
		for(int i = 0; i < 8; i++)
		{
			this.recentBpm.add(70.0f);
		}
	}
	
	public void estimate(float interval, float[] result)
	{
		final int REF_SAMPLE = 8;
		
		
		float bpm = 12000 / interval;
		this.recentBpm.add(bpm);
		
		if(this.stableBpm.size() < 1)
		{
			this.stableBpm.add(bpm);
		}
		else
		{
			float mean = (float) Statistics.average(this.stableBpm);
			
			// A rate is accepted only within half to one and a half times the current mean; with a
			// mean of 80, rates from 40 to 120 pass.
			if(1.5f * mean >= bpm && mean * 0.5f <= bpm)
			{
				this.stableBpm.add(bpm);				
			}
		}
		
		Collections.sort(this.stableBpm, new FloatComparator());
		// This trims about 10% at each end; with 5 values, lo = 0 and hi = 5, so all five are
		// averaged.
		int lo = (int) Math.floor(this.stableBpm.size() * 0.10f);
		int hi = (int) Math.ceil(this.stableBpm.size() * 0.90f);
		float stable_val = (float) Statistics.averageRange(this.stableBpm, lo, hi-1);
		float reliability = 0;
		
		for(int i = lo; i < hi; i++)
		{
			// Each term is 1 for an exact match and shrinks as a value strays, so a single
			// accepted value gives 100.
			reliability += (1 / (1 + (Math.abs(stable_val - this.stableBpm.get(i)) * 0.5f)));
		}
		
		if(lo != hi)
		{
			reliability /= (hi - lo);
			reliability *= 100.0f;
		}
		else
		{
			reliability = 100.0f;
		}
		
		float medianBpm = 0.0f;

		if(this.recentBpm.size() >= REF_SAMPLE)
		{
			Float[] sorted_bpm = this.recentBpm.subList(recentBpm.size() - REF_SAMPLE, recentBpm.size()).toArray(new Float[0]);
			Arrays.sort(sorted_bpm);
			medianBpm = (float) Statistics.averageArray(sorted_bpm, 2, REF_SAMPLE-3);
		}
		
		result[0] = medianBpm;
		result[1] = (reliability > 100) ? 100 : reliability;
	}

	public static class FloatComparator implements Comparator<Float> {
	    public int compareFloats(Float a, Float b) {
	        return Float.compare(a, b);
	    }
		
		@Override
		public int compare(Float arg0, Float arg1) {
			return this.compareFloats(arg0, arg1);
		}
	}
}
