/*
 * Mutable record for one Bluetooth LE link: a key, a connection state that starts as disconnected,
 * the device address, its GATT handle and a parser thread.
 */
package com.dalnevel.bluetoothlibrary.ble;

import android.bluetooth.BluetoothGatt;

import com.dalnevel.bluetoothlibrary.common.DataDefine;
import com.dalnevel.bluetoothlibrary.common.UxParseThread;

public class BLEInfo {	
	public int						key 			= 0;
	public DataDefine.BluetoothState	state		= DataDefine.BluetoothState.STATE_DISCONNECTED;
	public String					address 	 	= "";
	public BluetoothGatt			gatt 			= null;
	public UxParseThread			uxParserThread	= null;
}
