/*
 * Manager for the SHC_U6 model. It always connects device 0 with that model and sends its start
 * and stop frames as raw bytes through the service.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.content.Context;

public class U6CommManager extends CommManager {

	public U6CommManager(Context context) {
		super(context, BluetoothConnection.DeviceModel.SHC_U6);
	}

	public U6CommManager(CommManager commManager) {
		super(commManager);
	}

	@Override
	public void doConnect(String address) {

		// The model is set again here because the copy constructor may have brought another model
		// or none.
		deviceType = BluetoothConnection.DeviceModel.SHC_U6;
		super.doConnect(address);
	}

	public void doStart() {

		// Requires the service to be set. The byte is device 0's protocol version, or 0 if it has
		// no entry.
		byte code = service.getSecurityCode(0);

		byte[] buf = new byte[] { (byte)0xAA, code };
		service.writeCommand(0, buf);
	}

	public void doStop() {
		byte[] buf = new byte[] { (byte)0xBB };
		service.writeCommand(0, buf);
	}
}
