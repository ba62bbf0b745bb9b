/*
 * Singleton that drives Bluetooth LE scanning, connection and GATT reads and writes for one device
 * object chosen at init. Public calls validate state, then hand long work to a single-thread
 * executor as Callables, so a connect and later device tasks run one after another. Connection
 * progress is kept in connectionState and broadcast on the EventBus and, when set, to the Handler.
 * Worker tasks share the aborted and ackReceived flags: close and disconnect raise aborted to stop
 * waits, and each read, write or notify request clears ackReceived for waitForAck to poll.
 * initTGBleManager must succeed before connecting, scanning or getDevice.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.ConnectionStateChangedEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TGBleManager {

	/**
	 * Connect job run on the executor. It finds the device's ID and name from scan results or a
	 * short scan of its own, sets them on the device object, and opens or reopens GATT. It then
	 * polls until services are found, the job is aborted or the timeout passes, and reports the
	 * outcome as a connection state.
	 */
	private final class ConnectTask implements Callable {
		private TGBleManager manager;
		private BluetoothDevice device;
		private boolean reconnect;
		private int connectTimeout;

		public ConnectTask(BluetoothDevice paramBluetoothDevice) {
			this.manager = TGBleManager.this;
			this.reconnect = false;
			// Counted in 50 ms polls: the default 10 seconds gives 200 polls, so the wait below
			// lasts about 10 s.
			this.connectTimeout = TGBleManager.this.connectTimeoutSeconds * 20;
			this.device = paramBluetoothDevice;
		}

		/**
		 * Same as the first constructor but marks a reconnect, which reuses the existing
		 * BluetoothGatt instead of opening a new one.
		 */
		public ConnectTask(BluetoothDevice paramBluetoothDevice,
				boolean paramBoolean) {
			this.manager = TGBleManager.this;
			this.reconnect = false;
			this.connectTimeout = TGBleManager.this.connectTimeoutSeconds * 20;
			this.device = paramBluetoothDevice;
			this.reconnect = true;
		}

		private String connectDevice() {
			if (this.manager.loggingEnabled) {
				Log.d(TAG, "Connect task started");
			}
			if ((this.manager.bluetoothAdapter == null)
					|| (this.device.getAddress() == null)) {
				Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
			} else {
				// Clears any abort left over from an earlier close or disconnect; a disconnect
				// during this job sets it again and stops the waits below.
				this.manager.aborted = false;
				TGBleManager manager = this.manager;
				// The lookup uses the manager's current device, which both candidate methods set
				// to the same device they pass to this task.
				BluetoothDevice bluetoothDevice = this.manager.bluetoothDevice;
				// Runs once: the only way out is the break at its end.
				while (true) {
					// Up to about 100 polls of 50 ms, roughly 5 s, for the short scan below.
					int count = 100;

					// Fallback values used when the short scan finds nothing; their first
					// character matches neither mode test below, so the mode stays as it was.
					String id = "FFFFFFFF";
					String name = "FFFFFFFF";

					if (this.manager.loggingEnabled)
						Log.d(TAG, "init conn begin");
					this.manager.serviceDiscovered = false;

					Log.i(TAG, "%%%% Update MFG ID %%%%");
					// The device is not among earlier scan results, so run a short scan of our own
					// to collect its ID and name.
					if (this.manager.scannedDevices.indexOf(bluetoothDevice) < 0) {
						if (this.manager.loggingEnabled) {
							Log.d(TAG, "startLeScan for init conn");
						}

						// Emptied so that index 0 afterwards belongs to whatever the scan callback
						// adds first.
						this.manager.scannedIds.clear();
						this.manager.scannedNames.clear();
						this.manager.bluetoothAdapter.startLeScan(this.manager.leScanCallback);
						while (true) {
							if (this.manager.scannedIds.size() == 0) {
								try {
									Thread.sleep(50L);

								} catch (InterruptedException ex) {
									ex.printStackTrace();
									this.manager.bluetoothAdapter.stopLeScan(this.manager.leScanCallback);
									break;
								}

								// The scan is stopped here when the tries run out or the task is
								// interrupted; when the device answers first, the scan callback
								// stops it.
								if (count-- != 0) {
									continue;
								}
								this.manager.bluetoothAdapter.stopLeScan(this.manager.leScanCallback);
							}

							break;
						}
						if (this.manager.loggingEnabled) {
							Log.d(TAG, "out of loop");
						}

						if (this.manager.scannedIds.size() != 0) {
							// The first answer wins: the ID and name are taken from index 0.
							id = (String) this.manager.scannedIds.get(0);
							name = (String) this.manager.scannedNames.get(0);
						}
					}

					else {
						if (this.manager.loggingEnabled)
							Log.d(TAG, "scannedDevice size bigger than 0");

						// Looks up the ID and name at the same index as the chosen device, so the
						// three scan lists must stay in step.
						id = (String) this.manager.scannedIds.get(this.manager.scannedDevices.indexOf(bluetoothDevice));
						name = (String) this.manager.scannedNames.get( this.manager.scannedDevices.indexOf(bluetoothDevice));
						if (this.manager.loggingEnabled) {
							Log.d(TAG, "ID: " + id + " Name: " + name);
						}
					}

					if (this.manager.loggingEnabled) {
						Log.d(TAG, "Set device name and ID");
					}

					this.manager.device.setAddress(name);
					this.manager.device.setName(id);
					// The first character of the ID picks the mode, e.g. an ID starting with 8
					// gives mode 1; any other leading character keeps the current mode.
					if (id.startsWith("0")) {
						this.manager.device.setMode(0);
					} else if (id.startsWith("8")) {
						this.manager.device.setMode(1);
					}

					// All three lists are emptied so a later connect or scan starts with no stale
					// entries.
					this.manager.scannedIds.clear();
					this.manager.scannedNames.clear();
					this.manager.scannedDevices.clear();
					if (this.manager.loggingEnabled)
						Log.d(TAG, "init conn end");
					break;
				}
				// If a close or disconnect came in during the lookup, no GATT connection is
				// started, and the wait below ends at once because aborted is still set.
				if (!this.manager.aborted) {
					this.manager.busyStatus = TGBusyStatus.BUSY_STATUS_CONNECT;
					this.manager.setConnectionState(1);

					// Connect to GATT server
					Log.i(TAG, "%%%% Connection Begin %%%% is reconnect:" + reconnect);
					// A reconnect calls connect on the existing BluetoothGatt; if that is gone,
					// only an error is logged and the wait below runs to its timeout.
					if (reconnect) {
						if (this.manager.gatt != null) {
							boolean result = this.manager.gatt.connect();
							Log.d(TAG, "BluetoothGatt.connect called: "	+ result);
						} else {
							Log.e(TAG,"reConnect, but BluetoothGatt is null ! ");
						}

					} else {
						// Clean up a previous BluetoothGatt before connecting
						if (manager.gatt != null) {
							Log.i(TAG, "candidateConnect() resource not free - Clean up");
							manager.gatt.close();
							manager.gatt = null;
						}

						// autoConnect false asks for a direct connection; gattCallback receives
						// the connection and discovery events.
						this.manager.gatt = this.device.connectGatt(this.manager.context, false,  this.manager.gattCallback);

						if (this.manager.loggingEnabled) {
							Log.d(TAG, "BluetoothDevice.connectGatt called");
						}
					}

				}

				if (this.manager.loggingEnabled)
					Log.d(TAG, "waiting for reply...");

				// Each pass sleeps 50 ms, e.g. connectTimeout 200 allows 201 sleeps, about 10 s,
				// before giving up.
				int waited = 0;
				while (true) {
					if (this.manager.aborted) {
						break;
					}
					if (this.manager.serviceDiscovered) {
						break;
					}
					try {
						Thread.sleep(50L);
						if (waited > connectTimeout) {
							if (this.manager.loggingEnabled) {
								Log.d(TAG, "timeOut ... ");
							}
							break;
						} else {
							waited++;
						}
					} catch (InterruptedException ex) {
						break;
					}
				}

				if (this.manager.loggingEnabled) {
					Log.d(TAG, "Service discovered: " + this.manager.serviceDiscovered);
				}

				// If services are found, the device object's own connect runs and the state
				// becomes STATE_CONNECT_SUCCESS. A timeout gives -1 if the link never reached
				// STATE_CONNECTED, and -2 if it did but services never arrived. An abort leaves
				// the state to whoever aborted.
				if (this.manager.serviceDiscovered
						&& (this.manager.aborted == false)) {
					this.manager.device.connect();
					this.manager.setConnectionState(5);
				} else if (this.manager.aborted == false) {
					if (this.manager.connectionState != 2) {
						this.manager.setConnectionState(-1); // Timeout during connection chain
					} else {						
						if(this.manager.serviceDiscovered == false){
							this.manager.setConnectionState(-2); // Timeout during service discovery
						} else {
							Log.e(TAG, "Connect Timeout - state: " + this.manager.connectionState);
						}
					}
				} else {
					if (this.manager.loggingEnabled) {
						Log.d(TAG,	"Connect : disconnect()  called during connect process");
					}
				}
			}
			if (this.manager.loggingEnabled)
				Log.d(TAG, "Connect task end");

			// Frees the manager on every path, including aborts and timeouts, so later tasks and
			// the monitor thread see it free.
			this.manager.busyStatus = TGBusyStatus.BUSY_STATUS_FREE;
			return "connect";
		}

		@Override
		public final Object call() {
			return connectDevice();
		}
	}

	/**
	 * Handler message what-code used by setConnectionState, with the state in arg1.
	 */
	public static final int MSG_BLE_CONNECT_REPORT = 99;

	public static final int MSG_CANDIDATE_FOUND = 7;

	/**
	 * Connection state codes carried in events and handler messages; negative values are failures.
	 */
	public static final int STATE_CONNECT_SUCCESS = 5;
	public static final int STATE_DISCONNECTING = 3;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_BOND_BONDED = 12;
	public static final int STATE_INIT_BAND_SUCCESS = 13;
	public static final int STATE_SERVICE_DISCOVERED = 4;
	public static final int STATE_CONNECTION_LOST = -3;
	public static final int STATE_DISCOVER_SERIVCE_TIMEOUT = -2; // Wait for this.serviceDiscovered for too long				
	public static final int STATE_CONNECTING_TIMEOUT = -1; // Timeout during connection chain
	public static final int STATE_CLOSED = 14;
	
	static final String TAG = TGBleManager.class.getSimpleName();
	/**
	 * Created eagerly when the class loads; getInstance returns this one object.
	 */
	private static TGBleManager instance = new TGBleManager();
	// cleared when a read, write or notification request goes out, set by its GATT callback
	volatile boolean ackReceived;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Parallel lists filled from scan results: the ID and name at index i belong to the device at
	 * index i, and ConnectTask relies on that.
	 */
	ArrayList scannedDevices;
	ArrayList scannedIds;
	ArrayList scannedNames;
	/**
	 * Raised by close and disconnect to stop the connect wait and waitForAck; cleared only when a
	 * ConnectTask starts its lookup.
	 */
	private volatile boolean aborted;
	private TGBusyStatus busyStatus;
	BluetoothDevice bluetoothDevice;
	/**
	 * Polled by ConnectTask, which clears it before each connect.
	 */
	volatile boolean serviceDiscovered;

	// The Context in which the manager runs
	private Context context;

	// Gatt communication from here on
	BluetoothGatt gatt;
	private final BluetoothGattCallback gattCallback;
	BluetoothAdapter.LeScanCallback leScanCallback;

	/**
	 * Timer that ends a scan after scanPeriod; null when no scan is timed.
	 */
	private Timer scanTimer;

	Handler handler;
	int connectionState; // indicate connection to device status.
	// Device implementation based on the type defined
	Device device;

	boolean loggingEnabled;

	/**
	 * Kept within 8 to 25 by setConnectTimeoutTime; ConnectTask turns it into 50 ms polls.
	 */
	private int connectTimeoutSeconds;
	private long scanPeriod;
	/**
	 * Result of the last initTGBleManager call; isInit checks it, so a failed re-init leaves the
	 * manager uninitialized.
	 */
	private TGReturnCode lastResult;
	volatile boolean scanning;

	/**
	 * Future of the most recently submitted task only; resetBusyStatus cancels just this one.
	 */
	Future currentTask;
	/**
	 * One worker thread, so submitted tasks run one at a time in submission order.
	 */
	private ExecutorService executor;

	EventBus eventBus;

	// Process which redirects the console log to a file
	static Process consoleLogProcess = null;

	/**
	 * Private so that only the static instance exists; the scan and GATT callbacks are bound to
	 * this object here.
	 */
	private TGBleManager() {
		this.bluetoothAdapter = null;
		this.bluetoothDevice = null;
		this.device = null;
		this.context = null;
		this.handler = null;
		this.scannedDevices = new ArrayList();
		this.scannedIds = new ArrayList<String>();
		this.scannedNames = new ArrayList<String>();
		this.gatt = null;
		this.currentTask = null;
		this.connectionState = 0;
		this.scanTimer = null;
		this.loggingEnabled = true;
		this.aborted = false;
		this.serviceDiscovered = false;
		this.scanPeriod = 30000L;
		this.scanning = false;
		this.leScanCallback = new ScanCallback(this);
		this.gattCallback = new GattCallback(this);
		this.connectTimeoutSeconds = 10;
		this.busyStatus = TGBusyStatus.BUSY_STATUS_FREE;
		this.lastResult = TGReturnCode.ERROR;
		this.eventBus = EventBus.getDefault();
		this.currentTask = null;
		this.executor = Executors.newSingleThreadExecutor();

	}

	/**
	 * Static method to get the BLE manager defined in the library
	 * 
	 * @return BLE manager object
	 */
	public static TGBleManager getInstance() {
		return instance;
	}

	public static String getVersion() {
		String version = "1.1.1";

		return version;
	}

	/**
	 * Cancels the latest task with interruption, which breaks its sleeps, and marks the manager
	 * free.
	 */
	private void resetBusyStatus() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.busyStatus = TGBusyStatus.BUSY_STATUS_FREE;
	}

	/**
	 * Logs to a console_log folder under the external storage root, only when that storage reports
	 * mounted; does nothing if a redirect is already running.
	 */
	public static void redirectConsoleLogToDocumentFolder() {
		if (consoleLogProcess != null) {
			return;
		}

		if ("mounted".equals(Environment.getExternalStorageState())==true) {
			Log.i(TAG, "Write file in external storage");
			File folder = new File(Environment.getExternalStorageDirectory()+"/obrozo/console_log/");
			redirectConsoleLogToDocumentFolder(folder);
		} else {
			Log.e(TAG,"Can't find  external storage! redirectConsoleLogToDocumentFolder failed");
		}
	}

	/**
	 * 
	 * @param folder
	 */
	public static void redirectConsoleLogToDocumentFolder(File folder) {
		// Starts a logcat process writing to a timestamped file in folder; returns early if one is
		// already running or folder is null.
		if (consoleLogProcess != null) {
			// if it is already logging to file
			return;
		}

		Log.d(TAG, "redirectConsoleLogToDocumentFolder called ");
		if (folder == null){
			return;
		}
			

		Process process = null;
		// kill existing savelog process
		try {
			// Lists processes and kills each logcat entry whose third column is 1. The first
			// output line is read and skipped as a header, and any parse error just ends the
			// search.
			process = Runtime.getRuntime().exec("ps | grep logcat");

			InputStreamReader in = new InputStreamReader(process.getInputStream());
			BufferedReader reader = new BufferedReader(in);
			String line = "";
			String[] temp;

			line = reader.readLine();
			Log.d(TAG, "First line: " + line);

			while ((line = reader.readLine()) != null) {
				Log.d(TAG, "found one: " + line);

				temp = line.split("\\s+");

				if ("logcat".equals(temp[8])
						&& Integer.parseInt(temp[2]) == 1) {
					android.os.Process
							.killProcess(Integer.parseInt(temp[1]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		if (folder.exists() == false) {
			folder.mkdirs();
		}

		// create filename
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		String date = sDateFormat.format(new Date());
		String fileName = date + ".txt";

		File file = new File(folder, fileName);

		try {
			// When the file does not exist yet, the log buffer is first cleared with logcat -c;
			// that process handle is then replaced by the writer's.
			if (file.exists() == false) {
				consoleLogProcess = Runtime.getRuntime().exec("logcat -c");
			}
			String cmd = "logcat -v time -f " + file.getAbsolutePath();
			consoleLogProcess = Runtime.getRuntime().exec(cmd);
			
			// register hook
			Thread t = new DestroyThread();
			// Registers DestroyThread as a JVM shutdown hook; a new hook is added on each
			// successful redirect.
			Runtime.getRuntime().addShutdownHook(t);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the logcat writer and clears the handle so a later redirect can start again.
	 */
	public static void restoreLoggingToConsole() {
		if (consoleLogProcess != null) {
			consoleLogProcess.destroy();
			consoleLogProcess = null;
		}
	}

  final Context getContext() {
		return this.context;
	}

	/**
	 * Every state change is posted on the EventBus and, when a handler is set, sent as
	 * MSG_BLE_CONNECT_REPORT with the state in arg1; e.g. 5 reaches subscribers as
	 * STATE_CONNECT_SUCCESS.
	 */
	final void setConnectionState(int state) {
		this.connectionState = state;
		this.eventBus.post(new ConnectionStateChangedEvent(this.connectionState));
		if (this.handler != null) {
			this.handler.obtainMessage(MSG_BLE_CONNECT_REPORT, this.connectionState, 0, null).sendToTarget();
		}
	}

	final void setBusyStatus(TGBusyStatus busyStatus) {
		this.busyStatus = busyStatus;
	}

	/**
	 * Replaces currentTask even if an earlier task is still queued or running.
	 */
	final void submitTask(Callable callable) {
		this.currentTask = this.executor.submit(callable);
	}

	/**
	 * Waits until an ack is received, the task is aborted or the timeout
	 * has passed
	 * 
	 * @param timeout
	 * @param paramInt2
	 * @return
	 * 
	 */
	final boolean waitForAck(int timeout, int paramInt2) {
		// timeout is in milliseconds, spent in 25 ms steps, so 1000 gives at most 40 sleeps. The
		// result is the ack flag itself, so an abort or timeout returns false unless the ack
		// already arrived.
		int counter = 0;
		int sleep_step = 25; // Sleep 25ms each time
		
		// Hold for a number of steps
		while (true) {
			if (timeout <= counter) {
				break;
			}
			if (this.ackReceived) {
				break;
			}
			if (this.aborted) {
				break;
			}
			try {
				Thread.sleep(sleep_step);
				counter = sleep_step + counter;
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}

		if (this.loggingEnabled && this.aborted!=false ) {
			Log.d(TAG, "waitForAck: is abort task: " + this.aborted);
		}

		return this.ackReceived;
	}

	final boolean readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// Returns false without sending when the adapter or GATT is missing; true only means the
		// request was handed to GATT, not that it succeeded.
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Log.e(TAG, "ReadCharacteristic: BluetoothAdapter not initialized");
			return false;
		}
		// Cleared before the request so a following waitForAck waits for this request's callback
		// rather than an earlier one.
		this.ackReceived = false;
		this.gatt.readCharacteristic(characteristic);
		return true;
	}

	final boolean setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Log.w(TAG, "SetNotify for " + characteristic.toString()	+ ": BluetoothAdapter not initialized");
			return false;
		}
		this.ackReceived = false;
		this.gatt.setCharacteristicNotification(characteristic, enabled);
		return true;
	}

	final BluetoothGatt getGatt() {
		return this.gatt;
	}

	final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Log.e(TAG, "WriteCharteristic: BluetoothAdapter not initialized");
			return false;
		}

		// Write the data to the device
		this.ackReceived = false;
		this.gatt.writeCharacteristic(characteristic);
		return true;
	}

	final boolean isAborted() {
		return this.aborted;
	}

	/**
	 * Checks arguments and init, stops any scan, then queues a fresh ConnectTask; SUCCESS means
	 * only that the task was queued, and results arrive as connection states.
	 */
	public TGReturnCode candidateConnect(BluetoothDevice paramBluetoothDevice) {
		if (this.loggingEnabled) {
			Log.d(TAG, "candidateConnect called");
		}
			
		if ((paramBluetoothDevice == null)
				|| (paramBluetoothDevice.getAddress() == null)) {
			Log.e(TAG, "candidateConnect function error: parameter is illegal");
			return TGReturnCode.PARAMETER_ERROR;
		}
		if (!isInit()) {
			Log.e(TAG,	"candidateConnect function error: please call initTGBleManager first");
			return TGReturnCode.INIT_FAILD;
		}

		stopScan();

		synchronized (this) {
			this.bluetoothDevice = paramBluetoothDevice;
			this.busyStatus = TGBusyStatus.BUSY_STATUS_CONNECT;
			submitTask(new ConnectTask(paramBluetoothDevice));
		}

		return TGReturnCode.SUCCESS;
	}

	/**
	 * Reconnects using the existing BluetoothGatt
	 * 
	 * @param paramBluetoothDevice
	 * @return TGReturnCode
	 */
	public TGReturnCode candidateReConnect(
			BluetoothDevice paramBluetoothDevice) {
		if (this.loggingEnabled) {
			Log.d(TAG, "candidateReConnect called");
		}

		if ((paramBluetoothDevice == null)
				|| (paramBluetoothDevice.getAddress() == null)) {
			Log.e(TAG,"candidateReConnect function error: parameter is illegal");
			return TGReturnCode.PARAMETER_ERROR;
		}
		if (!isInit()) {
			Log.e(TAG,	"candidateConnect function error: please call initTGBleManager first");

			return TGReturnCode.INIT_FAILD;
		}

		// Reconnect needs the BluetoothGatt from an earlier connect; after close it is null and
		// this returns ERROR.
		if (this.gatt == null) {
			Log.e(TAG, "candidateReConnect function error: mBluetoothGatt is null");
			return TGReturnCode.ERROR;
		}

		stopScan();
		this.bluetoothDevice = paramBluetoothDevice;
		this.submitTask(new ConnectTask(this.bluetoothDevice, true));

		return TGReturnCode.SUCCESS;
	}

	public TGReturnCode close() {
		if (this.loggingEnabled) {
			Log.d(TAG, "close called");
		}
		
		if (!isInit()) {
			return TGReturnCode.INIT_FAILD;
		}
	
		// Order: the device object is closed first, then aborted stops waits, the current task is
		// cancelled, and GATT is released before STATE_CLOSED is reported.
		if (device != null) {
			this.device.close();
		}

		// Stop the communications
		this.aborted = true;

		// Reset statuses
		this.resetBusyStatus();

		// Close the device GATT cleanly
		if (this.gatt != null) {
			this.gatt.close();
			this.gatt = null;
		}
		setConnectionState(STATE_CLOSED);

		return TGReturnCode.SUCCESS;
	}

	final List<BluetoothGattService> getServices() {
		if (gatt == null) {
			return null;
		} else {
			return gatt.getServices();
		}
	}

	public TGReturnCode disconnect() {
		if (this.loggingEnabled) {
			Log.d(TAG, "disconnect started");
		}

		if (!isInit()) {
			return TGReturnCode.INIT_FAILD;
		}

		// Abort what you are doing
		this.aborted = true;

		this.stopScan();

		if (this.device != null) {
			this.device.disconnect();
		}

		this.resetBusyStatus();

		// If not connected
		if (this.gatt == null) {
			this.setConnectionState(STATE_DISCONNECTED);
		} else {
			// Close the device GATT nicely
			if ((this.connectionState == STATE_CONNECT_SUCCESS) || (this.connectionState == STATE_BOND_BONDED) || (this.connectionState == STATE_INIT_BAND_SUCCESS)) {
				setConnectionState(STATE_DISCONNECTING);
				this.gatt.disconnect();

				int count = 0;
				while (true) {
					if (this.connectionState == STATE_DISCONNECTED) {
						break;
					}

					try {
						Thread.sleep(50L);
						if (count == 25) {
							this.gatt.disconnect();
						} else if (count == 50) {
							break;
						}
						++count;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}

			// Force disconnect
			if (this.connectionState != STATE_DISCONNECTED) {
				this.gatt.disconnect();
				setConnectionState(STATE_DISCONNECTED);
			}
		}

		return TGReturnCode.SUCCESS;
	}

	final Future getCurrentTask() {
		return this.currentTask;
	}

	public BluetoothDevice getBluetoothDevice() {
		return this.bluetoothDevice;
	}

	public TGBusyStatus getBusyStatus() {
		return this.busyStatus;
	}

	public int getConnectionState() {
		return this.connectionState;
	}

	public Device getDevice() {
		if (!isInit()) {
			Log.e(TAG, "getDevice: please call getDevice after initTGBleManager");
			return null;
		}
		return this.device;
	}

	public EventBus getEventBus() {
		return this.eventBus;
	}

	/**
	 * 
	 * @param context
	 * @param bluetoothAdapter
	 * @param handler
	 * @param deviceType
	 * @return
	 */
	public TGReturnCode initTGBleManager(Context context, BluetoothAdapter bluetoothAdapter,Handler handler, DeviceType deviceType) {
		if (loggingEnabled) {
			Log.d(TAG, "initTGBleManager called");
		}

		// A second init first closes the current session. Context and adapter are stored as each
		// check passes, so a later failure can leave them updated while isInit is false.
		if (isInit()) {
			close();
		}

		// parameter check
		if (context == null) {
			Log.e(TAG, "===== Invalid context =====");
			lastResult = TGReturnCode.PARAMETER_ERROR;
			return TGReturnCode.PARAMETER_ERROR;
		} else {
			this.context = context;
		}

		// check bluetooth adapter
		if ((bluetoothAdapter == null) || (bluetoothAdapter.isEnabled() == false)) {
			lastResult = TGReturnCode.ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE;
			return TGReturnCode.ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE;
		} else {
			this.bluetoothAdapter = bluetoothAdapter;
		}

		this.handler = handler;

		// Check device type
		if (deviceType == DeviceType.DEVICE_TYPE_SEAGULL) {
			this.device = new SeagullDevice(this, this.handler);
		} else if (deviceType == DeviceType.DEVICE_TYPE_PELICAN) {
			this.device = new PelicanDevice(this, this.handler);
		} else {
			lastResult = TGReturnCode.ERROR_DEVICE_TYPE_NOT_FOUND;
			return TGReturnCode.ERROR_DEVICE_TYPE_NOT_FOUND;
		}

		lastResult = TGReturnCode.SUCCESS;

		return lastResult;
	}

	public boolean isInit() {
		return lastResult == TGReturnCode.SUCCESS;
	}

	public void registerToEventBus(Object subscriber) {
		eventBus.register(subscriber);
	}

	/**
	 * Closes the manager and replaces the task executor
	 */
	public void reset() {
		this.close();
		// shutdownNow interrupts a running task and drops queued ones; a new executor is needed
		// because a shut-down one accepts no more tasks.
		this.executor.shutdownNow();
		this.executor = null;
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * 
	 * @param seconds
	 * @return
	 */
	public TGReturnCode setConnectTimeoutTime(int seconds) {
		// Set the timeout peroid for BLE connection procedure.
		if ((seconds < 8) || (seconds > 25)) {
			return TGReturnCode.PARAMETER_ERROR;
		}

		this.connectTimeoutSeconds = seconds;
		return TGReturnCode.SUCCESS;
	}

	/**
	 * 
	 * @param handler
	 * @return
	 */
	public TGReturnCode setHandler(Handler handler) {
		if (this.loggingEnabled) {
			Log.d(TAG, "setHandler called");
		}

		if (!isInit()) {
			return TGReturnCode.INIT_FAILD;
		}

		this.handler = handler;
		// Keeps the manager's and the device object's handlers the same.
		this.device.setHandler(handler);
		return TGReturnCode.SUCCESS;
	}

	/**
	 * Enable/Disable the logging
	 * 
	 * @param enabled
	 */
	public void setLoggingFlag(boolean enabled) {
		this.loggingEnabled = enabled;
		this.device.setEnabled(enabled);
	}

	/**
	 * Set the scanning period
	 * 
	 * @param scanPeriod
	 * @return
	 */
	public TGReturnCode setScanPeriod(long scanPeriod) {
		// The accepted range is 10000 to 60000 ms; the default is 30000.
		if (scanPeriod > 60000L || scanPeriod < 10000L) {
			return TGReturnCode.PARAMETER_ERROR;
		}

		this.scanPeriod = scanPeriod;
		return TGReturnCode.SUCCESS;
	}

	/**
	 * Start the scan
	 * 
	 * @return
	 */
	public TGReturnCode startScan() {
		if (this.loggingEnabled) {
			Log.d(TAG, "call startScan ");
		}

		if (!isInit()) {
			if (this.loggingEnabled) {
				Log.d(TAG, "startScan: isInit() is false ");
			}
			return TGReturnCode.INIT_FAILD;
		}

		// A running scan is stopped first so its timer is cancelled before a new one is made.
		if (this.scanning) {
			stopScan();
		}

		// Clear all scan result for doing next scan operation
		if (this.scannedDevices.size() >= 0) {
			this.scannedDevices.clear();
			this.scannedIds.clear();
			this.scannedNames.clear();
		}

		// stop scan after the scan period
		this.scanning = true;
		bluetoothAdapter.startLeScan(leScanCallback);
		scanTimer = new Timer();

		// ScanStopTask runs once after scanPeriod ms, 30 s by default.
		scanTimer.schedule(new ScanStopTask(this), scanPeriod);
		return TGReturnCode.SUCCESS;
	}

	/**
	 * Stop the scan
	 */
	public void stopScan() {
		if (this.loggingEnabled) {
			Log.d(TAG, "candidateStopScan called");
		}
		
		// A second stopScan skips the adapter call because scanning is already false.
		if (this.scanning) {
			this.scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
		}

		// Stop the timer if not null
		if (this.scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
	}

  public void unregisterFromEventBus(Object subscriber){
	  eventBus.unregister(subscriber);
  }
}
