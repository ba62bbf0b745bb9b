/*
 * This Android service owns every Bluetooth connection, keyed by an integer device id. It turns
 * configuration and acquisition requests into SHC_M1 command frames and sends them on the matching
 * connection. Clients in the same process reach it through LocalBinder. onCreate builds the binder
 * and the id map, so no method may run before onCreate. A connection enters the map through
 * connectBluetooth. It leaves only through disconnectBluetooth, disconnectAllBluetooth, a
 * reconnect on the same id, or onDestroy. Per-device commands check the id first and silently do
 * nothing when it is absent.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalnevel.protocol.rev5.SHC_M1;
import com.dalnevel.uxprotocol.UxProtocol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SHC_BTService extends Service {

	private final String versionName = "";
	private final String versionTag = "";

	// Bind Service Pointer
	public class LocalBinder extends Binder {
		public SHC_BTService getService() {
			// Returns the live service object itself, so only callers in the same process can use
			// this binder.
			return SHC_BTService.this;
		}
	}

	// Bluetooth State
	public static final int STATE_NONE		= 100;
	/**
	 * Connection state codes start at 100, so a 0 from getBluetoothState means there is no entry
	 * for the id, not any of these states.
	 */
	public static final int STATE_CONNECTING	= 101;
	public static final int STATE_CONNECTED	= 102;
	public static final int STATE_CONNECTFAIL	= 103;
	public static final int STATE_CONNECTIONLOST	= 104;

	// Accelerometer Sampling Rate
	public static final int SR_200	= 200;
	/**
	 * These sampling-rate values are identifiers, not rates: SR_250 is 201, not 250.
	 */
	public static final int SR_250	= 201;
	public static final int SR_500	= 202;
	public static final int SR_1K	= 203;

	// Accelerometer Range
	public static final int ACC_RANGE_2G	= 400;
	/**
	 * setAccelerometer maps range codes 400 to 403 to 2, 4, 8 and 16 g.
	 */
	public static final int ACC_RANGE_4G	= 401;
	public static final int ACC_RANGE_8G	= 402;
	public static final int ACC_RANGE_16G	= 403;

	// Running time
	public static final int RT_15SEC	= 300;
	/**
	 * setRunTime maps run-time codes 300 to 305 to the byte the device receives.
	 */
	public static final int RT_30SEC	= 301;
	public static final int RT_60SEC	= 302;
	public static final int RT_120SEC	= 303;
	public static final int RT_180SEC	= 304;
	public static final int RT_CONTINUE	= 305;

	//Bind Service
	private LocalBinder binder = null;
	//Service start
	private boolean serviceStarted = false;
	// Bluetooth Connection
	private Map<Integer, BluetoothConnection> devices = null;
	// Data Callback
	private SHC_BTCallback callback = null;

	/**
	 * Every field starts null; the binder and the map exist only after onCreate.
	 */
	public SHC_BTService() {
		binder = null;
		serviceStarted = false;
		devices = null;
		callback = null;
	}

	public void clearData(int deviceID){
		if(getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			// Resets the connection's protocol state; nothing happens for an unknown id.
			conn.resetProtocol();
		}
	}

	// Connect Bluetooth by address
	public void connectBluetooth(int deviceID, String address) {
		// Dissociate from originally and connect again
		if (getIsExistDeviceID(deviceID)) {
			// An existing entry on the same id first gets a stop frame, then is disconnected and
			// removed, so one id never holds two connections.
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.stopDevice());
			conn.disconnect();

			devices.remove(deviceID);
		}
		BluetoothConnection conn = new BluetoothConnection(deviceID, address);
		// The service's current callback is handed over here. registerBluetoothCallback only
		// replaces the service field, so a callback registered later is not given to connections
		// already created.
		conn.setCallback(callback);

		// The entry is stored before connect() so that connectingCancel, getBluetoothState and
		// disconnectBluetooth can find it while it is still connecting.
		devices.put(deviceID, conn);
		conn.connect();
	}

	// Connect Bluetooth by address and device type
	public void connectBluetooth(int deviceID, String address, BluetoothConnection.DeviceModel deviceModel) {
		// Dissociate from originally and connect again
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.stopDevice());
			conn.disconnect();

			devices.remove(deviceID);
		}
		BluetoothConnection conn = new BluetoothConnection(deviceID, address);
		// This overload matches the two-argument one, except that the device model is set before
		// the callback and the connect.
		conn.setDeviceType(deviceModel);
		conn.setCallback(callback);

		devices.put(deviceID, conn);
		conn.connect();
	}

	// Cancel Connecting
	public void connectingCancel(final int deviceID) {
		// Looks the id up directly instead of through getIsExistDeviceID; a missing id yields null
		// and nothing happens.
		BluetoothConnection conn = devices.get(deviceID);
		if(conn != null) {
			conn.cancelConnect();
		}
	}

	// Clear Devices and Closed Connection
	public void disconnectAllBluetooth() {
		Iterator<Integer> iter = devices.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			BluetoothConnection conn = devices.get(key);
			// Unlike the replacement path in connectBluetooth, no stop frame is sent before each
			// disconnect.
			conn.disconnect();
		}
		// The map is cleared after the loop because removing entries while iterating its key set
		// would break the iterator.
		devices.clear();
	}

	// Closed Connection
	public void disconnectBluetooth(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.disconnect();

			devices.remove(deviceID);
		}
	}

	// Get Bluetooth Connection State
	public int getBluetoothState(int deviceID) {
		return getIsExistDeviceID(deviceID) ? devices.get(deviceID).getState() : 0;
	}

	// Get Connected Device count
	public int getConnectedDeviceCount() {
		// Counts map entries whatever their connection state, including ones still connecting.
		return devices.size();
	}

	// Get Device Information
	public void getDeviceInfo(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.getDeviceInfomation());
		}
	}
	
	// Get Firmware Version
	public void getFirmwareInformation(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.getFirmwareInformation());
		}
	}

	// Get Device Address
	public String getDeviceAddress(int deviceID) {
		return getIsExistDeviceID(deviceID) ? devices.get(deviceID).getDeviceAddress() : null;
	}

	// Get Device ID
	public boolean getIsExistDeviceID(int deviceID) {
		return devices.containsKey(deviceID);
	}

	// Service Start
	public boolean getIsServiceStart() {
		return serviceStarted;
	}
	
	// Get Security Code
	public byte getSecurityCode(int deviceID) {
		// Returns the connection's protocol version byte, or 0 for an unknown id. U6CommManager
		// sends this byte after 0xAA as its start frame.
		return getIsExistDeviceID(deviceID) ? devices.get(deviceID).getProtocolVersion() : 0;
	}

	// Get Service Version
	public String getVersion() {
		return versionName;
	}
	
	// Bind Service
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is non-null only after onCreate has run.
		return binder;
	}
	
	// Create Service
	@Override
	public void onCreate() {
		super.onCreate();

		binder = new LocalBinder();
		devices = new HashMap<Integer, BluetoothConnection>();
	}

	// Destroyed Service
	@Override
	public void onDestroy() {
		super.onDestroy();

		serviceStarted = false;

		// Same teardown as disconnectAllBluetooth: each connection is disconnected without a stop
		// frame, then the map is cleared.
		Iterator<Integer> iter = devices.keySet().iterator();
		while( iter.hasNext() ){
			Integer key = iter.next();
			BluetoothConnection conn = devices.get(key);
			conn.disconnect();
		}
		devices.clear();
	}

	// Start Service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a startService call sets this flag; binding alone leaves it false. START_STICKY
		// asks the system to recreate the service if it is killed.
		serviceStarted = true;
		return START_STICKY;
	}

	// Register Bluetooth Event Callback
	public void registerBluetoothCallback(SHC_BTCallback callback) {
		this.callback = callback;
	}

	// Bluetooth Accelerometer Settings
	public void setAccelerometer(int deviceID, int range) {
		// Unknown range codes fall back to 2 g. Example: ACC_RANGE_8G (402) selects the value 8,
		// which becomes the last byte passed to setupAccelerometer.
		int accelerometer = 2;

		switch(range){
			case ACC_RANGE_2G:
				accelerometer = 2;
				break;
			case ACC_RANGE_4G:
				accelerometer = 4;
				break;
			case ACC_RANGE_8G:
				accelerometer = 8;
				break;
			case ACC_RANGE_16G:
				accelerometer = 16;
				break;
			default:
				accelerometer = 2;
				break;
		}
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
		/*   accelerometer Default Setting    */
			conn.sendData(SHC_M1.setupAccelerometer((byte)0xC1, (byte)0x10, (byte)0x0,(byte)accelerometer));
		}
	}

	// Bluetooth Acceleration Settings(Sampling Rate & Range)
	public void setAccelerometer(int deviceID, int range, byte option) {
		int accelerometer = 2;
		switch(range){
			case ACC_RANGE_2G:
				accelerometer = 2;
				break;
			case ACC_RANGE_4G:
				accelerometer = 4;
				break;
			case ACC_RANGE_8G:
				accelerometer = 8;
				break;
			case ACC_RANGE_16G:
				accelerometer = 16;
				break;
			default:
				accelerometer = 2;
				break;
		}

		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			// Same range mapping as the other overload, but the caller's option replaces the fixed
			// 0x10 as the second argument.
			conn.sendData(SHC_M1.setupAccelerometer((byte)0xC1, option, (byte)0x0,(byte)accelerometer));
		}
	}
	
	// Device Date Settings
	public void setDate(int deviceID, int year, int month, int day, int weekday_index) {
		
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setupDate(year, month, day, weekday_index));
		}
	}

	// Device Information Settings
	public void setDeviceInfo(int deviceID, int SensorPosition, int ElectrodePosition) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);

			// Sends the same setupDevice(0, 0) frame that setRunTime sends for RT_15SEC or an
			// unknown code.
			conn.sendData(SHC_M1.setupDevice((byte)0x00, (byte)0x00));
		}
	}
	
	// Initial Accelerometer Setup
	public void setInitAccelerometer(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			// Uses 0xC0 and the three-argument setupAccelerometer with no range argument, unlike
			// the 0xC1 frames of setAccelerometer.
			conn.sendData(SHC_M1.setupAccelerometer((byte)0xC0, (byte)0x10, (byte)0x0));
		}
	}

	// Initial Accelerometer Setup with option
	public void setInitAccelerometer(int deviceID, byte option) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setupAccelerometer((byte)0xC0, option, (byte)0x0));
		}
	}

	// Device Running time Setup
	public void setRunTime(int deviceID, int runtime) {
		// Example: RT_60SEC (302) gives 2. RT_CONTINUE gives -1, which the byte cast below turns
		// into 0xFF, the 255 continue value. Unknown codes send 0, the 15-second value.
		int time = 0;
		switch(runtime){
			case RT_15SEC:
				time = 0;
				break;
			case RT_30SEC:
				time = 1;
				break;
			case RT_60SEC:
				time = 2;
				break;
			case RT_120SEC:
				time = 3;
				break;
			case RT_180SEC:
				time = 4;
				break;
			case RT_CONTINUE:
				time = -1;
				break;
			default:
				time = 0;
				break;
		}
		
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			
			// 0 ~ 255 (255: continue)
			conn.sendData(SHC_M1.setupDevice((byte)0, (byte)time));
		}
	}
	
	// Device Time Setup
	public void setTime(int deviceID, int hour, int minute, int second) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setupTime(hour, minute, second));
		}
	}
	
	// User Information Setup
	public void setUserInfo(int deviceID, boolean male, int height, int weight, int age) {
		// The sex flag is sent as 1 for male and 0 otherwise.
		int man = male ? 1 : 0;
		
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setupUser(man, height, weight, age));
		}
	}
	
	// Data Start Settings (Accelerometer)
	public void startACCMode(int deviceID) {
		// The start methods differ only in the acquisition mode byte. The values are 0 ECG, 1
		// stress, 2 ECG plus stress, 3 accelerometer, 4 ECG plus accelerometer, 5 all, 6 real-time
		// steps, 7 accumulated steps, 8 weight, 9 fat mass and 10 drinking or smoking.
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 3));
		}
	}

	// Data Start Settings (All Data)
	public void startALLMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 5));
		}
	}

	// Data Start Settings (Accumulated Step Counter Data)
	public void startAccuStepMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 7));
		}
	}

	// Data Start Settings (Variable Combination)
	public void startDAQCombination(int deviceID, byte DAQ) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			// The caller's DAQ byte is passed through unchecked, so any mode value can be sent.
			conn.sendData(SHC_M1.setDataAcquisition(DAQ));
		}
	}

	// Data Start Settings (Drinking / Smoking)
	public void startDrinkSmokeMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 10));
		}
	}
	
	// Data Start Settings (Electrocardiogram + Accelerometer)
	public void startECGACCMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 4));
		}
	}
	
	// Data Start Settings (Electrocardiogram)
	public void startECGMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 0));
		}
	}
	
	// Data Start Settings (Body Fat Mass)
	public void startFatMassMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 9));
		}
	}
	
	// Data Start Settings (Electrocardiogram + stress)
	public void startHrStressECGMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 2));
		}
	}

	// Data Start Settings (stress)
	public void startHrStressMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 1));
		}
	}
	
	// Data Start Settings (Real-time Step count)
	public void startRTStepMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 6));
		}
	}
	
	// Data Start Settings (Weight)
	public void startWeightMode(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.setDataAcquisition((byte) 8));
		}
	}
	
	// Stop Data Acquisition of All Device
	public void stopAllDevice() {
		// Sends a stop frame to every connection but keeps each one connected and in the map.
		Iterator<Integer> iter = devices.keySet().iterator();
		while( iter.hasNext() ){
			Integer key = iter.next();
			BluetoothConnection conn = devices.get(key);
			conn.sendData(SHC_M1.stopDevice());
		}
	}

	// Stop Data Acquisition of One Device
	public void stopDevice(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(SHC_M1.stopDevice());
		}
	}

	//-----------------U7 Command
	public void u7StartCommand(int deviceID) {
		// Resets the connection's protocol state before the start frame. The id check repeats
		// below, so an unknown id does nothing at all.
		clearData(deviceID);
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			byte[] buf = SHC_M1.setDataAcquisition(UxProtocol.DAQ_ECG_SET);
			conn.sendData(buf);
		}
	}

	/**
	 * Sends the same frame as stopDevice.
	 */
	public void u7StopCommand(int deviceID) {
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);

			byte[] buf = SHC_M1.stopDevice();
			conn.sendData(buf);
		}
	}

	//------------------
	// Write Device Command
	public void writeCommand(int deviceID, byte[] command) {
		// Sends the caller's bytes unchanged; U6CommManager builds its start and stop frames this
		// way.
		if (getIsExistDeviceID(deviceID)) {
			BluetoothConnection conn = devices.get(deviceID);
			conn.sendData(command);
		}
	}
}
