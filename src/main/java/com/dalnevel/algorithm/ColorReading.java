/*
 * Immutable record tying a named color to an index and a float weight; the values are set once in
 * the constructor and only read afterwards.
 */
package com.dalnevel.algorithm;

public class ColorReading { 
	
	private int 		index 	= 0;
	private float 		weight  = 0f;
	private NamedColor 	color 	= null;
	
	public ColorReading(int _index, float _weight, NamedColor c)
	{
		this.index 	= _index;
		this.weight = _weight;
		this.color	= c;
	}

	public int getIndex() {
		return index;
	}

	public float getWeight() {
		return weight;
	}

	public NamedColor getColor() {
		return color;
	}
}
