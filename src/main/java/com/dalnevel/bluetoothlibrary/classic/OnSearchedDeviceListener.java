/*
 * Discovery callbacks a CommManager stores: one call per found device and one when searching ends.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.bluetooth.BluetoothDevice;

public interface OnSearchedDeviceListener {
	public void OnSearchedDevice(BluetoothDevice device);
	public void OnSearchFinished();
}
