package com.valberia.sdk.earThermometer;

/**
 * Holds raw bytes for the ear thermometer; the shown code never writes or reads them.
 */
public class DeviceDataThermometer {
	public byte[] mDataEar;
}
