package com.valberia.sdk.earThermometer;

/**
 * Holds raw bytes for the ear thermometer; nothing in the project writes or reads them.
 */
public class DeviceDataThermometer {
	public byte[] mDataEar;
}
