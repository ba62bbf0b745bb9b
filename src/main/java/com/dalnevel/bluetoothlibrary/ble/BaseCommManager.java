/*
 * Keeps one link in bleInfo, and every GATT callback is checked against its gatt, so events from a
 * replaced or dropped connection are ignored. On connection, services are discovered and the write
 * characteristic and the notifying ones are picked. A new parser thread then starts, and
 * notifications are enabled one per descriptor-write callback before CONNECTED is reported. A link
 * lost after connecting is retried up to reconnectCount times.
 */
package com.dalnevel.bluetoothlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.dalnevel.bluetoothlibrary.common.BTScanEvent;
import com.dalnevel.bluetoothlibrary.common.BTStateEvent;
import com.dalnevel.bluetoothlibrary.common.DataDefine;
import com.dalnevel.bluetoothlibrary.common.UxParseThread;
import com.dalnevel.uxprotocol.UxParserEvent;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * One BLE device: LE scan, GATT connection with automatic reconnects, and a UxParseThread fed with
 * every notified value. The device's service is the one GATT discovery reports with both a
 * notifying and a writable characteristic: its notifications are enabled and commands are written
 * to the writable one.
 */
public class BaseCommManager {
	/** Client Characteristic Configuration, the standard descriptor that switches notifications on. */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Context context;
	private BluetoothAdapter bluetoothAdapter = null;
	private BTScanEvent scanEventHandler = null;
	private BTStateEvent stateEventHandler = null;
	private UxParserEvent parserEventHandler = null;
	/**
	 * Read by each new UxParseThread at discovery, so a change applies from the next connection.
	 */
	private DataDefine.DeviceType deviceType = DataDefine.DeviceType.SHC_U7D;
	private BLEInfo bleInfo = new BLEInfo();

	/**
	 * Chosen at discovery and cleared in close; while it is null, sendData drops its data.
	 */
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private final Queue<BluetoothGattCharacteristic> pendingNotifications = new LinkedList<>();
	/**
	 * Keys are address plus name, so a device first seen without a name is reported again once its
	 * name arrives.
	 */
	private final Set<String> searchedDevices = new HashSet<>();
	/**
	 * Whether scanCallback is registered; it guards against a double start and against an end
	 * report for a scan that is not running.
	 */
	private boolean scanning = false;
	private int reconnectCount = 0;
	/**
	 * Retries so far; above 0 it marks a link that was once connected, while the state reads
	 * CONNECTING.
	 */
	private int reconnectTry = 0;

	public BaseCommManager(Context context) {
		this.context = context;
	}

	/**
	 * startScanDevice and connect use bluetoothAdapter, so this must run first.
	 */
	public void initBLE() {
		bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public void registerBTScanEventHandler(BTScanEvent eventHandler) {
		scanEventHandler = eventHandler;
	}

	public void registerBTStateEventHandler(BTStateEvent eventHandler) {
		stateEventHandler = eventHandler;
	}

	public void registerParserEventHandler(UxParserEvent eventHandler) {
		parserEventHandler = eventHandler;
	}

	public void setReconnectCount(int count) {
		reconnectCount = count;
	}

	public void setDeviceType(DataDefine.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public DataDefine.BluetoothState getBluetoothState() {
		return bleInfo.state;
	}

	/**
	 * true starts an LE scan (or restarts its report list) that reports a device once per name it shows;
	 * false stops it and reports the end.
	 */
	public void startScanDevice(boolean start) {
		// Null while Bluetooth is off; then nothing happens and scanning keeps its value.
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		if (start) {
			searchedDevices.clear();
			if (!scanning) {
				scanner.startScan(scanCallback);
			}
		} else if (scanning) {
			scanner.stopScan(scanCallback);
			if (scanEventHandler != null) {
				scanEventHandler.onSearchFinished();
			}
		}
		scanning = start;
	}

	/**
	 * The retry count restarts at 0, so the new link gets the full reconnect budget.
	 */
	public void connect(String address) {
		startScanDevice(false);
		disconnect();
		bleInfo.address = address;
		reconnectTry = 0;
		connectGatt();
	}

	public void disconnect() {
		BluetoothGatt gatt = bleInfo.gatt;
		if (gatt == null) {
			return;
		}
		// cleared first, so what this gatt still reports is ignored
		bleInfo.gatt = null;
		// Any disconnect event from this gatt now fails the identity check, so a requested
		// disconnect never starts a reconnect.
		gatt.disconnect();
		close(gatt);
		setState(DataDefine.BluetoothState.STATE_DISCONNECTED);
	}

	public void stopService() {
		startScanDevice(false);
		disconnect();
	}

	/**
	 * Before discovery or after close the data is dropped; the result of the write is not checked.
	 */
	protected void sendData(byte[] data) {
		BluetoothGatt gatt = bleInfo.gatt;
		BluetoothGattCharacteristic characteristic = writeCharacteristic;
		if (gatt != null && characteristic != null) {
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}

	private void connectGatt() {
		setState(DataDefine.BluetoothState.STATE_CONNECTING);
		bleInfo.gatt = bluetoothAdapter.getRemoteDevice(bleInfo.address).connectGatt(context, false, gattCallback);
	}

	private void close(BluetoothGatt gatt) {
		bleInfo.gatt = null;
		gatt.close();
		writeCharacteristic = null;
		// The parser is detached before it is stopped, so receive() no longer feeds it.
		UxParseThread parser = bleInfo.uxParserThread;
		bleInfo.uxParserThread = null;
		if (parser != null) {
			parser.stopRunning();
		}
	}

	private void setState(DataDefine.BluetoothState state) {
		bleInfo.state = state;
		if (stateEventHandler != null) {
			stateEventHandler.onStateChanged(state);
		}
	}

	/** The link went down without disconnect(): a failed connect, or a lost link that is retried. */
	private void onLinkDown(BluetoothGatt gatt) {
		// With reconnectCount 2: a lost link makes try 1. Its failure sees reconnectTry 1 and
		// makes try 2. The next failure finds 2, which is not below 2, and reports
		// CONNECTION_LOST.
		boolean wasConnected = bleInfo.state == DataDefine.BluetoothState.STATE_CONNECTED || reconnectTry > 0;
		close(gatt);
		if (!wasConnected) {
			// A first connection that never reached CONNECTED fails without retries.
			setState(DataDefine.BluetoothState.STATE_CONNECT_FAIL);
		} else if (reconnectTry < reconnectCount) {
			reconnectTry++;
			if (stateEventHandler != null) {
				stateEventHandler.onReconnect(reconnectTry);
			}
			connectGatt();
		} else {
			reconnectTry = 0;
			if (stateEventHandler != null) {
				stateEventHandler.onReconnectStop();
			}
			setState(DataDefine.BluetoothState.STATE_CONNECTION_LOST);
		}
	}

	/** Enables one notification at a time (GATT runs one request at once); then reports CONNECTED. */
	private void enableNextNotification(BluetoothGatt gatt) {
		BluetoothGattCharacteristic characteristic = pendingNotifications.poll();
		if (characteristic == null) {
			// All notifications are enabled; the reset gives the next loss the full retry budget.
			reconnectTry = 0;
			setState(DataDefine.BluetoothState.STATE_CONNECTED);
			return;
		}
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
		if (config == null) {
			// Without the descriptor there is no write callback to continue the chain, so the next
			// characteristic is taken at once.
			enableNextNotification(gatt);
			return;
		}
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (!gatt.writeDescriptor(config)) {
			// A refused write brings no callback either.
			enableNextNotification(gatt);
		}
	}

	private void receive(BluetoothGatt gatt, byte[] value) {
		UxParseThread parser = bleInfo.uxParserThread;
		// Drops values from a replaced gatt, and values that arrive before the parser exists or
		// after close.
		if (gatt == bleInfo.gatt && parser != null && value != null) {
			parser.addData(value);
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// a device is reported again once its name arrives (after the scan response)
			BluetoothDevice device = result.getDevice();
			if (searchedDevices.add(device.getAddress() + " " + device.getName()) && scanEventHandler != null) {
				scanEventHandler.onSearchedDevice(device);
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Ignores a gatt that was replaced or disconnected by request.
			if (gatt != bleInfo.gatt) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A failed connect and a lost connection both end here.
				onLinkDown(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != bleInfo.gatt) {
				return;
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// The disconnect event this produces then goes through onLinkDown like any other
				// drop.
				gatt.disconnect();
				return;
			}
			pendingNotifications.clear();
			// Every service with both kinds qualifies: all its notifying characteristics are
			// queued, and the last writable one of the last qualifying service becomes the write
			// characteristic.
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic writable = null;
				Queue<BluetoothGattCharacteristic> notifying = new LinkedList<>();
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						notifying.add(characteristic);
					}
					if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writable = characteristic;
					}
				}
				if (writable != null && !notifying.isEmpty()) {
					writeCharacteristic = writable;
					pendingNotifications.addAll(notifying);
				}
			}
			// Started before notifications are enabled, with the device type and parser handler
			// current at this point.
			bleInfo.uxParserThread = new UxParseThread(deviceType);
			bleInfo.uxParserThread.registerEventHandler(parserEventHandler);
			bleInfo.uxParserThread.start();
			// With nothing queued, this reports CONNECTED at once.
			enableNextNotification(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The write status is ignored: every result moves the chain on.
			if (gatt == bleInfo.gatt) {
				enableNextNotification(gatt);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Both overloads feed receive: this one reads the value from the characteristic, and
			// the other gets it as a parameter.
			receive(gatt, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			receive(gatt, value);
		}
	};
}
