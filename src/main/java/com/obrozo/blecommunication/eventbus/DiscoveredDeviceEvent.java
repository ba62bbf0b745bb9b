/*
 * Bundles a scanned Bluetooth device with its signal strength and raw advertisement bytes, all set
 * at construction.
 */
package com.obrozo.blecommunication.eventbus;

import android.bluetooth.BluetoothDevice;

public class DiscoveredDeviceEvent {
	private final BluetoothDevice device;
	private int rssi = 0;
	private byte[] scanRecord = null;

	public DiscoveredDeviceEvent(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Returns the same array given to the constructor, so edits by a caller show through.
	 */
	public byte[] getScanRecord() {
		return scanRecord;
	}
}
