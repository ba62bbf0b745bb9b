/*
 * Holds a color name with red, green and blue components exactly as given to the constructor; no
 * range check is made, and alpha always stays 255.
 */
package com.dalnevel.algorithm;

public class NamedColor {
	private String 	name 	= "";
	private int 	alpha 	= 255;
	private int 	red 	= 255;
	private int 	green 	= 255;
	private int		blue 	= 255;
	
	public NamedColor(String _name, int _red, int _grn, int _blu)
	{
		this.name 	= _name;
		this.red 	= _red;
		this.green 	= _grn;
		this.blue 	= _blu;
	}

	public String getName() {
		return name;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
