/*
 * Averages numeric lists and arrays, converting each element through doubleValue.
 */
package com.dalnevel.algorithm;

import java.util.List;

public class Statistics {
	
	public static long timestamp = 0;


	public static <T extends Number> double toDouble(T val)
	{
		return val.doubleValue();
	}
	

	public static <T extends Number> double average(List<T> X)
	{
		// An empty list gives 0/0, which yields NaN.
		double sum = 0;
		for(T t : X)
		{
			double dval = Statistics.toDouble(t);
			sum += dval;
		}
		return sum / X.size();
	}

	/**
	 * Both bounds are inclusive, so lo = 2 and hi = 5 average four elements; the running sum is
	 * kept as a float.
	 */
	public static <T extends Number> double averageRange(List<T> X, int lo, int hi)
	{
		int len = hi - lo + 1;
		float sum = 0;
		
		for(int i = lo; i <= hi; i++)
		{
			double dval = Statistics.toDouble(X.get(i));
			sum += dval;
		}
		
		return sum / len;
	}
	
	public static <T extends Number> double averageArray(T[] X, int lo, int hi)
	{
		int len = hi - lo + 1;
		double sum = 0;
		
		for(int i = lo; i <= hi; i++)
		{
			double dval = Statistics.toDouble(X[i]);
			sum += dval;
		}
		
		return sum / len;
	}

}
