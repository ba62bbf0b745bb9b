/*
 * Plain holder for one spirometer record: summary bytes and waveform bytes.
 */
package com.valberia.sdk.spirometer;

public class DeviceSpirometer {
	public byte[] mSpirometer;

	public byte[] mWaveData;
}
