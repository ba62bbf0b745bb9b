/*
 * Manager for the SHC_U7 model. It connects device 0 with that model and delegates start and stop
 * to the service's U7 commands.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.content.Context;

public class U7CommManager extends CommManager {
	public U7CommManager(Context context) {
		super(context, BluetoothConnection.DeviceModel.SHC_U7);
	}

	public U7CommManager(CommManager manager) {
		super(manager);
	}

	@Override
	public void doConnect(String address) {
		// The model is reset here because a copied manager may carry a different model.
		deviceType = BluetoothConnection.DeviceModel.SHC_U7;
		super.doConnect(address);
	}

	public void doStart() {
		// Requires the service to be set. The service resets the protocol state, then sends the
		// UxProtocol ECG acquisition frame.
		service.u7StartCommand(0);
	}

	public void doStop() {
		service.u7StopCommand(0);
	}
}
