/*
 * Holds a maximum and a current voltage as floats; UxParser fills both from a battery reply,
 * dividing each raw byte by ten.
 */
package com.dalnevel.uxprotocol;

public class BatteryInfo {
	private float maximumVoltage;
	private float currentVoltage;	
	
	
	public float getCurrentVoltage() {
		return currentVoltage;
	}
	public float getMaximumVoltage() {
		return maximumVoltage;
	}
	public void setCurrentVoltage(float currentVoltage) {
		this.currentVoltage = currentVoltage;
	}
	public void setMaximumVoltage(float maximumVoltage) {
		this.maximumVoltage = maximumVoltage;
	}
}
