/*
 * Gives an app a handle on SHC_BTService for the single device id 0. Constructing a manager
 * registers a BluetoothEventReceiver for discovery, name, pairing and adapter-state broadcasts.
 * bindService then binds and starts the service. Connect, disconnect and state calls are forwarded
 * to the service once the service field is set, and each of them checks for null first. The
 * expected order is construct, bindService, setOnBluetoothCallback, doConnect, and finally
 * unbindService.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

public class CommManager {
	/***	Context Instance	***/
	protected Context context = null;
	/***	Service Instance	***/
	protected SHC_BTService service = null;
	/***	Service Connection Instance	***/
	protected ServiceConnection serviceConnection = null;
	/***	Bluetooth Event Receiver	***/
	protected BroadcastReceiver eventReceiver = null;
	/***	Callback Interface Instance	***/
	protected SHC_BTCallback callback = null;
	/***	OnSearchedDeviceListener Instance	***/
	protected OnSearchedDeviceListener searchListener = null;

	/***	DeviceModel Class Instance	***/
	protected BluetoothConnection.DeviceModel deviceType = null;

	public CommManager(Context context) {
		this.context = context;
		registerReceiver();
	}

	public CommManager(Context context, BluetoothConnection.DeviceModel deviceModel) {
		this.context = context;
		this.deviceType = deviceModel;
		registerReceiver();
	}

	/**
	 * This constructor shares the other manager's service, connection, receiver and listeners and
	 * registers no receiver of its own. That receiver was built with the original manager, and
	 * unbindService on either copy unregisters it.
	 */
	public CommManager(CommManager commManager) {
		this.context = commManager.context;
		this.service = commManager.service;
		this.serviceConnection = commManager.serviceConnection;
		this.eventReceiver = commManager.eventReceiver;
		this.callback = commManager.callback;
		this.searchListener = commManager.searchListener;
		this.deviceType = commManager.deviceType;
	}

	/***	Register Bluetooth Event Receiver	***/
	private void registerReceiver() {
		// Register Receiver
		eventReceiver = new BluetoothEventReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// The receiver stays registered from construction until unbindService. It is not
		// registered again if bindService is called a second time.
		context.registerReceiver(eventReceiver, filter);
	}

	/***	Bind Bluetooth Service	***/
	public void bindService() {
		Intent intent = new Intent(context, SHC_BTService.class);
		serviceConnection = new CommServiceConnection(this);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
		// Starting the service as well as binding it makes it run onStartCommand, so it outlives
		// the binding until unbindService stops it.
		context.startService(intent);
	}

	/***	Bluetooth Connect	***/
	public void doConnect(String address) {
		// The service binds asynchronously; until it has, a connect fails as a connect does.
		if (service != null) {
			service.connectBluetooth(0, address, deviceType);
		} else if (callback != null) {
			callback.connectFail(0);
		}
	}

	/***	Bluetooth Disconnect	***/
	public void doDisconnect() {
		if (service != null) {
			service.disconnectBluetooth(0);
		}
	}

	/***	Bluetooth Search Start & Stop	***/
	public void doDiscover() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// This works as a toggle: a call while discovery is running cancels it rather than
		// restarting it.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		} else {
			adapter.startDiscovery();
		}
	}

	/***	Get Bluetooth State	***/
	public int getState() {
		// Returns 0 while unbound. That value lies outside the service's STATE_ codes (100 to
		// 104), and the service also returns 0 for an unknown id.
		return service != null ? service.getBluetoothState(0) : 0;
	}

	/***	OnBluetoothCallback Interface Set Callback	***/
	public void setOnBluetoothCallback(SHC_BTCallback callback) {
		this.callback = callback;
		// Before the service is set, only the field is stored. The service hands its callback to a
		// connection only when that connection is created.
		if (service != null) {
			service.registerBluetoothCallback(callback);
		}
	}

	/***	OnSearchedDeviceListener Interface Set Callback	***/
	public void setOnSearchedDeviceListener(OnSearchedDeviceListener searchListener) {
		this.searchListener = searchListener;
	}

	/***	Unbind Bluetooth Service	***/
	public void unbindService() {
		// A null connection means bindService never ran or unbindService already did, so repeat
		// calls do nothing.
		if (serviceConnection != null) {
			Intent intent = new Intent(context, SHC_BTService.class);

			context.unbindService(serviceConnection);
			context.unregisterReceiver(eventReceiver);
			context.stopService(intent);

			serviceConnection = null;
		}
	}

}
