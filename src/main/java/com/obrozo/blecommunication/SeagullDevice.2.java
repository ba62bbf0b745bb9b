/*
 * Manages one Bluetooth LE band connection: it keeps GATT characteristics and UUIDs, sync
 * counters, and a user profile loaded from shared preferences. The constructor puts defaults into
 * a DeviceSettings object, loads each stored value or writes the default back, commits, then
 * replays the values through the setters and starts a worker thread and an erase timer. The inner
 * Callable tasks (battery, erase, vibration) act on the outer instance and coordinate through
 * bleManager's busy status and waitForAck, reporting to the optional Handler and the EventBus.
 * resetSyncState prepares the counters before a sync, and helpers build an upload text header,
 * derive age from the birth date and encode the time zone offset. Many fields are static, so every
 * instance shares them.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The raw ArrayList and raw Callable types used below would otherwise raise unchecked warnings.
 */
@SuppressWarnings("unchecked")
public class SeagullDevice extends Device {
	static final String TAG = SeagullDevice.class.getSimpleName();
	private static boolean debugEnabled2 = false;
	/**
	 * Static birth date parts read by updateAge; being static, they are shared by every instance
	 * of this class.
	 */
	private static int birthDay;
	private static int birthMonth;
	private static int birthYear;

	/**
	 * Every constructor call resets these static strings, so creating a second instance also
	 * clears the values the first one held; buildUploadHeader concatenates them.
	 */
	private static String advName;
	private static String deviceModel;
	private static String firmwareVersion; 
	private static String fwVersion;
	private static String softwareVersion;
	
	private static String deviceName;
	private static String bondedDeviceName;
	private static String bondedDeviceSn;
	/**
	 * Static; reset to 0 by the constructor and sent as arg1 of the handler message once a battery
	 * read is acknowledged.
	 */
	private static int batteryLevel;

	/**
	 * BatteryRequest sends batteryCharacteristic and readWristSide reads bondCharacteristic; the
	 * others are kept for the rest of the protocol.
	 */
	private BluetoothGattCharacteristic batteryCharacteristic; 
	private BluetoothGattCharacteristic batteryCharacteristic2;
	private BluetoothGattCharacteristic dataCharacteristic;
	private BluetoothGattCharacteristic commandCharacteristic;
	private BluetoothGattCharacteristic commandCharacteristic2;
	private BluetoothGattCharacteristic responseCharacteristic;
	private BluetoothGattCharacteristic profileCharacteristic;
	private BluetoothGattCharacteristic bondCharacteristic; 
	private long lastStepTime;
	private int lastSteps;
	private int lastCalories;
	private int lastDistance;
	private int lastActiveTime;
	private int lastHeartRate;
	private boolean isBonding;
	private boolean historyFlag;
	private long lastSleepTime;
	/**
	 * Holds the result of the most recent waitForAck, whether from BatteryRequest or
	 * readWristSide, so its value depends on which ran last.
	 */
	private boolean batteryAcknowledged;
	/**
	 * Static; updateAge sets it to true when the computed age differs from the previous one, and
	 * this class never sets it back to false.
	 */
	static boolean ageChanged;
	/**
	 * After updateAge this is always within 0..255, with 0 also used when the birth date is
	 * rejected.
	 */
	private static int age;
	SeagullEnumInfo.TGecgResult ecgResult;
	int retryCount;
	boolean debugEnabled = false;
	TGBleManager bleManager = null;
	private BluetoothGatt gatt = null;
	private BluetoothDevice bluetoothDevice = null;
	EventBus eventBus = null;
	Handler handler = null;
	private TGBleHandler bleHandler = null;
	/**
	 * When true, a successful battery read goes on to call bond(device, false) and sets connection
	 * state 13.
	 */
	private boolean bondPending = false;
	
	// device information characteristics
	private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
	private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
	private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
	private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
	private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
	private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

	// battery level
	private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

	private UUID serviceUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
	private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
	private UUID notifyUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");

	private UUID ecgServiceUuid = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");

	private UUID pedServiceUuid = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");
	private UUID pedNotifyUuid = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
	private UUID pedWriteUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
	private UUID sleepNotifyUuid = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
	private UUID fogNotifyUuid = UUID.fromString("039AFFF7-2C94-11E3-9E06-0002A5D5C51B");
	private UUID pedStatusUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
	
	private UUID flashHeaderUuid = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");
	private UUID flashHeader2Uuid = UUID.fromString("039AFFFA-2C94-11E3-9E06-0002A5D5C51B");
	private UUID realtimeServiceUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
	private UUID characteristicUuid = UUID.fromString("039AFFA3-2C94-11E3-9E06-0002A5D5C51B");
	
	private byte[] payloadBuffer = new byte[20];
	/**
	 * Values above 0x7F need the (byte) cast because Java bytes are signed.
	 */
	private byte[] recordTypes = { 1, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31, 0x40, 0x41, 0x42, 0x50,
			0x51, 0x52, 0x53, 0x54, 0x60, 0x61, 0x70, 0x71, (byte) 0x80, (byte) 0x90, (byte) 0xa0, (byte) 0xa1,
			(byte) 0xa2, (byte) 0xa3, (byte) 0xa4 };

	private boolean ecgRunning = false;
	private boolean connectedFlag = true;

	/**
	 * EraseTask sends the element at index 3, so reordering this array changes which command an
	 * erase sends.
	 */
	byte[] commandBytes = { 1, 2, 3, 5, 6, 7, 8, 9, -1, 10 };

	private int bondMode = 2; // 0 or 1 once read from the device, 2 = not read yet
	/**
	 * readWristSide reads index 19, so this buffer must keep at least 20 bytes.
	 */
	private byte[] buffer = new byte[20];
	/**
	 * Preallocated with a large capacity so filling it during a sync does not keep regrowing it;
	 * resetSyncState clears it.
	 */
	ArrayList dataQueue = new ArrayList(43236);
	private int queueIndex = 0;
	/**
	 * Created during field initialisation, before the constructor body runs, and started at the
	 * end of the constructor only if not already alive.
	 */
	private Thread workerThread = new SyncThread(this);
	private boolean firmwareReady = true;
	private int ecgIndex = 6;
	private int ecgScale = 1;
	/**
	 * The constructor sets this to true; resetSyncState then restores the last sync state from
	 * settings instead of zeroing it.
	 */
	private boolean ecgSaved;
	DeviceSettings settings;
	private int sampleRate;

	SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
	private boolean bondRetry;
	/**
	 * Replaced by a new Timer in the constructor; EraseTask creates one only if it is null.
	 */
	Timer eraseTimer;

	/**
	 * Battery level request task
	 */
	final class BatteryRequest implements Callable {

		/**
		 * Captures the enclosing instance so call() reaches its private fields and the shared
		 * bleManager.
		 */
		private SeagullDevice device = SeagullDevice.this;

		public BatteryRequest() {
		}

		/**
		 * Marks the manager busy, sends the battery characteristic only if bonded, waits through
		 * waitForAck(6000, 25), then frees the manager; it returns "battery" on every path, so the
		 * return value does not show whether the read succeeded.
		 */
		@Override
		public final Object call() {
			device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
			// When not bonded nothing is sent and control falls straight through to freeing the
			// busy status.
			if (device.isBond()) {
				device.sendCharacteristic(device.batteryCharacteristic);
				batteryAcknowledged = device.bleManager.waitForAck(6000, 25);
				if (batteryAcknowledged) {
					device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
					if (device.handler != null) {
						device.handler.obtainMessage(107, batteryLevel, 0).sendToTarget();
					}
					// The pending bond is finished only after an acknowledged battery read, so a
					// failed read leaves bondPending untouched.
					if (bondPending) {
						SeagullDevice.bond(device, false);
						device.bleManager.setConnectionState(13);
					}
					return "battery";
				}
				Log.w(TAG, "battery fail!, possilbe disconnected");
			}
			// Both the timeout path and the not-bonded path end here, so the busy status does not
			// stay at BATTERY after call() returns normally.
			device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			return "battery";
		}
	}

	/**
	 * Erase task: sends the erase command and schedules a timeout task
	 */
	final class EraseTask implements Callable {

		SeagullDevice device = SeagullDevice.this;

		public EraseTask() {
		}

		/**
		 * When not bonded, posts message 6 with the current connection state and frees the
		 * manager; when bonded, enables history notifications, sends the erase command and
		 * schedules an EraseTimerTask 6000 ms later.
		 */
		@Override
		public final Object call() {
			if (!device.isBond()) {
				if (handler != null) {
					handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
				}
				device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			} else {
				if (device.debugEnabled) {
					Log.d(TAG, "BUSY_STATUS_ERASE begin");
				}
				// On this path call() does not reset the busy status, so it is still ERASE when
				// call() returns.
				device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
				// Notifications are enabled before the command is sent so that any reply to the
				// erase can be received.
				SeagullDevice.enableNotification(device, device.historyCharacteristic, true);
				device.sendCommand(device.commandBytes[3]);
				if (eraseTimer == null) {
					eraseTimer = new Timer();
				}
				// Timer.schedule with a delay runs the task once, after 6000 ms, on the timer's
				// own background thread.
				eraseTimer.schedule(new EraseTimerTask(this), 6000L);
			}
			return "erase";
		}
	}

	/**
	 * Send vibrate command task
	 */
	private final class SetVibrationTask implements Callable {

		private SeagullDevice device = SeagullDevice.this;

		private SetVibrationTask() {
		}

		/**
		 * Delegates all work to the static setVibration and returns a fixed tag string.
		 */
		@Override
		public final Object call() {
			SeagullDevice.setVibration(device);
			return "SetVibLSQS";
		}

	}

	/**
	 * Stores the manager, resets the static identity strings, loads persisted settings only when
	 * the manager has a context, then starts the worker thread and keeps the handler and event
	 * bus.
	 */
	SeagullDevice(TGBleManager manager, Handler handler) {
		super();
		UUID.fromString("039AFFD2-2C94-11E3-9E06-0002A5D5C51B");
		
		bleManager =  manager; 
		ecgSaved = true;
		advName = "";
		SeagullDevice.deviceModel = "Seagull";
		SeagullDevice.firmwareVersion = "";
		SeagullDevice.fwVersion = "";
		SeagullDevice.softwareVersion = "";
		deviceName = "";
		bondedDeviceName = "";
		bondedDeviceSn = "";
		batteryLevel = 0;
		// Without a context, settings stays null and only an error is logged.
		if (bleManager.getContext() != null) {
			settings = new DeviceSettings(bleManager.getContext());
			// Defaults are assigned first, so every key missing from the preferences falls back to
			// these values and is written back below.
			DeviceSettings cfg = settings;
			cfg.bondedAddress = null;
			cfg.bondedSerial = null;
			cfg.bonded = false;
			cfg.bondToken = null;
			cfg.lastSyncTime = 0L;
			cfg.lastStepTime = 0L;
			cfg.lastSteps = 0;
			cfg.lastCalories = 0;
			cfg.lastDistance = 0;
			cfg.lastActiveTime = 0;
			cfg.lastSleepCount = 0;
			cfg.lastHeartRate = 0;
			cfg.lastSleepTime = 0L;
			cfg.lastEcgTime = 0L;
			cfg.lastSleepEndTime = 0L;
			cfg.female = false;
			cfg.height = 168;
			cfg.weight = 600;
			cfg.bandOnRight = true;
			cfg.walkingStepLength = 0;
			cfg.runningStepLength = 0;
			cfg.birthYear = 1987;
			cfg.birthMonth = 1;
			cfg.birthDay = 1;
			cfg.displayTime24Hour = false;
			cfg.displayImperialUnits = true;
			cfg.goalSteps = 0;
			cfg.goalDurationHour = -2;
			cfg.goalDurationMinute = -2;
			cfg.goalDurationSecond = -2;
			cfg.alarmHour = -2;
			cfg.alarmMinute = -2;
			cfg.alarmRepeat = 0;
			cfg.autoUpload = false;
			cfg.lastUploadTime = 0L;
			cfg.autoSync = false;
			cfg.lsqsLevel = 254;
			cfg.lsqsDuration = 254;
			cfg.lsqsRepeat = 254;
			cfg.lsqsInterval = 254;
			cfg.connectTimeout = 3000;
			cfg.scanTimeout = 2000;
			// load each stored value, or store the default when the key is missing
			if (cfg.prefs.contains("NS000-040")) {
				// An empty stored address is kept as "", unlike the serial handled below.
				cfg.bondedAddress = cfg.prefs.getString("NS000-040", "");
			} else {
				// On Android, putString with a null value removes the key, so keys whose default
				// is null stay absent and take this branch on every construction.
				cfg.editor.putString("NS000-040", cfg.bondedAddress);
			}
			// A stored empty serial is ignored, leaving bondedSerial null; for example, a stored
			// "" gives null, not "".
			if (cfg.prefs.contains("NS000-041")) {
				String string = cfg.prefs.getString("NS000-041", "");
				if (!"".equals(string)) {
					cfg.bondedSerial = string;
				}
			} else {
				cfg.editor.putString("NS000-041", cfg.bondedSerial);
			}
			if (cfg.prefs.contains("NS000-047")) {
				cfg.bonded = cfg.prefs.getBoolean("NS000-047", false);
			} else {
				cfg.editor.putBoolean("NS000-047", cfg.bonded);
			}
			if (cfg.prefs.contains("NS000-042")) {
				cfg.bondToken = cfg.prefs.getString("NS000-042", "");
			} else {
				cfg.editor.putString("NS000-042", cfg.bondToken);
			}
			if (cfg.prefs.contains("NS000-043")) {
				cfg.lastSyncTime = cfg.prefs.getLong("NS000-043", 0L);
			} else {
				cfg.editor.putLong("NS000-043", cfg.lastSyncTime);
			}
			if (cfg.prefs.contains("NS000-044")) {
				cfg.lastStepTime = cfg.prefs.getLong("NS000-044", 0L);
			} else {
				cfg.editor.putLong("NS000-044", cfg.lastStepTime);
			}
			if (cfg.prefs.contains("NS000-050")) {
				cfg.lastSteps = cfg.prefs.getInt("NS000-050", 0);
			} else {
				cfg.editor.putInt("NS000-050", cfg.lastSteps);
			}
			if (cfg.prefs.contains("NS000-051")) {
				cfg.lastCalories = cfg.prefs.getInt("NS000-051", 0);
			} else {
				cfg.editor.putInt("NS000-051", cfg.lastCalories);
			}
			if (cfg.prefs.contains("NS000-052")) {
				cfg.lastDistance = cfg.prefs.getInt("NS000-052", 0);
			} else {
				cfg.editor.putInt("NS000-052", cfg.lastDistance);
			}
			if (cfg.prefs.contains("NS000-053")) {
				cfg.lastActiveTime = cfg.prefs.getInt("NS000-053", 0);
			} else {
				cfg.editor.putInt("NS000-053", cfg.lastActiveTime);
			}
			if (cfg.prefs.contains("NS000-054")) {
				cfg.lastSleepCount = cfg.prefs.getInt("NS000-054", 0);
			} else {
				cfg.editor.putInt("NS000-054", cfg.lastSleepCount);
			}
			if (cfg.prefs.contains("NS000-055")) {
				cfg.lastHeartRate = cfg.prefs.getInt("NS000-055", 0);
			} else {
				cfg.editor.putInt("NS000-055", cfg.lastHeartRate);
			}
			if (cfg.prefs.contains("NS000-045")) {
				cfg.lastSleepTime = cfg.prefs.getLong("NS000-045", 0L);
			} else {
				cfg.editor.putLong("NS000-045", cfg.lastSleepTime);
			}
			if (cfg.prefs.contains("NS000-048")) {
				cfg.lastEcgTime = cfg.prefs.getLong("NS000-048", 0L);
			} else {
				cfg.editor.putLong("NS000-048", cfg.lastEcgTime);
			}
			if (cfg.prefs.contains("NS000-049")) {
				cfg.lastSleepEndTime = cfg.prefs.getLong("NS000-049", 0L);
			} else {
				cfg.editor.putLong("NS000-049", cfg.lastSleepEndTime);
			}
			if (cfg.prefs.contains("NS000-021")) {
				cfg.female = cfg.prefs.getBoolean("NS000-021", false);
			} else {
				cfg.editor.putBoolean("NS000-021", cfg.female);
			}
			if (cfg.prefs.contains("NS000-023")) {
				cfg.height = cfg.prefs.getInt("NS000-023", 0);
			} else {
				cfg.editor.putInt("NS000-023", cfg.height);
			}
			if (cfg.prefs.contains("NS000-022")) {
				cfg.weight = cfg.prefs.getInt("NS000-022", 0);
			} else {
				cfg.editor.putInt("NS000-022", cfg.weight);
			}
			if (cfg.prefs.contains("NS000-024")) {
				cfg.bandOnRight = cfg.prefs.getBoolean("NS000-024", false);
			} else {
				cfg.editor.putBoolean("NS000-024", cfg.bandOnRight);
			}
			if (cfg.prefs.contains("NS000-025")) {
				cfg.walkingStepLength = cfg.prefs.getInt("NS000-025", 0);
			} else {
				cfg.editor.putInt("NS000-025", cfg.walkingStepLength);
			}
			if (cfg.prefs.contains("NS000-026")) {
				cfg.runningStepLength = cfg.prefs.getInt("NS000-026", 0);
			} else {
				cfg.editor.putInt("NS000-026", cfg.runningStepLength);
			}
			if (cfg.prefs.contains("NS000-027")) {
				cfg.birthYear = cfg.prefs.getInt("NS000-027", 0);
			} else {
				cfg.editor.putInt("NS000-027", cfg.birthYear);
			}
			if (cfg.prefs.contains("NS000-028")) {
				cfg.birthMonth = cfg.prefs.getInt("NS000-028", 0);
			} else {
				cfg.editor.putInt("NS000-028", cfg.birthMonth);
			}
			if (cfg.prefs.contains("NS000-029")) {
				cfg.birthDay = cfg.prefs.getInt("NS000-029", 0);
			} else {
				cfg.editor.putInt("NS000-029", cfg.birthDay);
			}
			if (cfg.prefs.contains("NS000-030")) {
				cfg.displayTime24Hour = cfg.prefs.getBoolean("NS000-030", false);
			} else {
				cfg.editor.putBoolean("NS000-030", cfg.displayTime24Hour);
			}
			if (cfg.prefs.contains("NS000-032")) {
				cfg.displayImperialUnits = cfg.prefs.getBoolean("NS000-032", false);
			} else {
				cfg.editor.putBoolean("NS000-032", cfg.displayImperialUnits);
			}
			if (cfg.prefs.contains("NS000-033")) {
				cfg.goalSteps = cfg.prefs.getInt("NS000-033", 0);
			} else {
				cfg.editor.putInt("NS000-033", cfg.goalSteps);
			}
			if (cfg.prefs.contains("NS000-034")) {
				cfg.goalDurationHour = cfg.prefs.getInt("NS000-034", 0);
			} else {
				cfg.editor.putInt("NS000-034", cfg.goalDurationHour);
			}
			if (cfg.prefs.contains("NS000-037")) {
				cfg.goalDurationMinute = cfg.prefs.getInt("NS000-037", 0);
			} else {
				cfg.editor.putInt("NS000-037", cfg.goalDurationMinute);
			}
			if (cfg.prefs.contains("NS000-038")) {
				cfg.goalDurationSecond = cfg.prefs.getInt("NS000-038", 0);
			} else {
				cfg.editor.putInt("NS000-038", cfg.goalDurationSecond);
			}
			if (cfg.prefs.contains("NS000-035")) {
				cfg.alarmHour = cfg.prefs.getInt("NS000-035", 0);
			} else {
				cfg.editor.putInt("NS000-036", cfg.alarmHour);
			}
			if (cfg.prefs.contains("NS000-036")) {
				cfg.alarmMinute = cfg.prefs.getInt("NS000-036", 0);
			} else {
				cfg.editor.putInt("NS000-035", cfg.alarmMinute);
			}
			if (cfg.prefs.contains("NS000-039")) {
				cfg.alarmRepeat = cfg.prefs.getInt("NS000-039", 0);
			} else {
				cfg.editor.putInt("NS000-039", cfg.alarmRepeat);
			}
			if (cfg.prefs.contains("NS000-03A")) {
				cfg.autoSync = cfg.prefs.getBoolean("NS000-03A", false);
			} else {
				cfg.editor.putBoolean("NS000-03A", cfg.autoSync);
			}
			if (cfg.prefs.contains("NS000-03B")) {
				cfg.autoUpload = cfg.prefs.getBoolean("NS000-03B", false);
			} else {
				cfg.editor.putBoolean("NS000-03B", cfg.autoUpload);
			}
			if (cfg.prefs.contains("NS000-03C")) {
				cfg.lastUploadTime = cfg.prefs.getLong("NS000-03C", 0L);
			} else {
				cfg.editor.putLong("NS000-03C", cfg.lastUploadTime);
			}
			// The missing-key branches from here on write the literal defaults, which equal the
			// values assigned above.
			if (cfg.prefs.contains("NS000-056")) {
				cfg.lsqsLevel = cfg.prefs.getInt("NS000-056", 254);
			} else {
				cfg.editor.putInt("NS000-056", 254);
			}
			if (cfg.prefs.contains("NS000-057")) {
				cfg.lsqsDuration = cfg.prefs.getInt("NS000-057", 254);
			} else {
				cfg.editor.putInt("NS000-057", 254);
			}
			if (cfg.prefs.contains("NS000-058")) {
				cfg.lsqsRepeat = cfg.prefs.getInt("NS000-058", 254);
			} else {
				cfg.editor.putInt("NS000-058", 254);
			}
			if (cfg.prefs.contains("NS000-059")) {
				cfg.lsqsInterval = cfg.prefs.getInt("NS000-059", 254);
			} else {
				cfg.editor.putInt("NS000-059", 254);
			}
			if (cfg.prefs.contains("NS000-060")) {
				cfg.connectTimeout = cfg.prefs.getInt("NS000-060", 3000);
			} else {
				cfg.editor.putInt("NS000-060", 3000);
			}
			if (cfg.prefs.contains("NS000-061")) {
				cfg.scanTimeout = cfg.prefs.getInt("NS000-061", 2000);
			} else {
				cfg.editor.putInt("NS000-061", 2000);
			}
			// commit writes all queued puts in one synchronous batch; without it the defaults
			// written above would not be saved.
			cfg.editor.commit();
			// Captured before the setter calls and applied again after them, so these two values
			// end up as they were loaded, whatever the setters in between do.
			boolean savedAutoUpload = settings.autoUpload;
			boolean savedAutoSync = settings.autoSync;
			// One try block covers every setter, so an exception stops the remaining setters; if
			// setHeight throws, for example, weight and everything after it are not applied, but
			// construction continues.
			try {
				setFemale(settings.female);
				setHeight(settings.height);
				Log.d(TAG, "savedCfg.height: " + settings.height);
				setWeight(settings.weight);
				setWalkingStepLength(settings.walkingStepLength);
				setRunningStepLength(settings.runningStepLength);
				setBirthYear(settings.birthYear);
				setBirthMonth(settings.birthMonth);
				setBirthDay(settings.birthDay);
				setDisplayTime24Hour(settings.displayTime24Hour);
				setDisplayImperialUnits(settings.displayImperialUnits);
				setGoalSteps(settings.goalSteps);
				setGoalDurationHour(settings.goalDurationHour);
				setGoalDurationMinute(settings.goalDurationMinute);
				setGoalDurationSecond(settings.goalDurationSecond);
				setAlarmHour(settings.alarmHour);
				setAlarmMinute(settings.alarmMinute);
				setAlarmRepeat(settings.alarmRepeat);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			settings.setAutoUpload(savedAutoUpload);
			settings.setAutoSync(savedAutoSync);
		} else {
			Log.e(TAG, "SeagullDevice context is null");
		}
		sampleRate = 256;
		exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;
		bondRetry = false;
		
		// The thread can only be started once, so the isAlive check keeps start() from being
		// called on a thread that is already running.
		if (!workerThread.isAlive()) {
			workerThread.start();
		}
		eraseTimer = new Timer();
		// The handler and event bus are assigned only here, so any code run by the setters above
		// still sees both as null.
		this.handler = handler;
		this.eventBus = manager.getEventBus();
	}

	/**
	 * Always returns false, whatever the debug fields hold.
	 */
	static boolean isStaticDebugEnabled() {
		return false;
	}
	
	/**
	 * Reads the bond characteristic and waits through waitForAck(1500, 25); on acknowledgement
	 * byte 19 of buffer decides bondMode (0 for a zero byte, 1 otherwise), and on timeout bondMode
	 * keeps its previous value, so it stays 2 if it was never read.
	 */
	private boolean readWristSide() {
		bleManager.readCharacteristic(bondCharacteristic);
		batteryAcknowledged = bleManager.waitForAck(1500, 25);
		if (batteryAcknowledged) {
			if (buffer[19] == 0) {
				bondMode = 0;
			} else {
				bondMode = 1;
			}
		}
		return batteryAcknowledged;
	}

	
	/**
	 * Generate a random 4 digit code
	 * 
	 * @return a 4 digit code
	 */
	private String generateRandomCode() {
		String code;
		// The digits come from SecureRandom, so they cannot be predicted from earlier codes.
		Random random = new SecureRandom();
		int[] digit = new int[4];
		for (int i = 0; i < digit.length; i++) {
			digit[i] = random.nextInt(9);
		}
		// The device gets the same digits, after the 0x09 byte, before the string is built, so the
		// returned code matches what was sent.
		sendHandshake((byte) 0x09, (byte) digit[0], (byte) digit[1], (byte) digit[2], (byte) digit[3]);
		// Each digit is formatted on its own, so leading zeros are kept; digits 0, 3, 7, 1 give
		// "0371".
		code = String.format("%d%d%d%d", digit[0], digit[1], digit[2], digit[3]);
		return code;
	}

	/**
	 * Computes age as the difference in years, minus one if this year's birthday has not yet come
	 * by day of year; an out-of-range result is replaced by 0 and reported.
	 */
	private void updateAge() {
		int lastAge = age;
		Calendar now = Calendar.getInstance();
		Calendar dob = Calendar.getInstance();
		dob.set(birthYear, birthMonth, birthDay);
		age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		// Compares days of year. Born in year Y on day 200 and checked in year Y+30 on day 150,
		// the age becomes 30 - 1 = 29.
		if (now.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		// The accepted range is 0..255, one unsigned byte; a birth date in the future, for
		// example, makes the age negative and triggers the rejection. The handler is optional, but
		// eventBus is used without a null check, so this must run after the constructor has
		// assigned it.
		if (age < 0 || age > 0xff) {
			age = 0;
			exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUserBirthDateRejected_AgeOutOfRange;
			if (handler != null) {
				handler.obtainMessage(6, exceptionEvent).sendToTarget();
			 }
			eventBus.post(new ExceptionEvent(exceptionEvent));
		}
		// Compared against the age from before this call, so a rejection that resets a nonzero age
		// to 0 also counts as a change.
		if (age != lastAge) {
			ageChanged = true;
		}
	}

	/**
	 * Clears the sync counters and restores the last sync state from the saved settings when
	 * enabled, otherwise zeroes it.
	 */
	static void resetSyncState(SeagullDevice device) {
		// Clears the queue and every per-type record counter so a new sync starts from zero, and
		// sets isBonding to true.
		device.dataQueue.clear();
		device.firstRecord = true;
		device.firstSleepRecord = true;
		device.recordCount = 0;
		device.queueIndex = 0;
		device.packetCount = 0;
		device.sleepDone = false;
		device.ecgDone = false;
		device.stepRecordCount = 0;
		device.calorieRecordCount = 0;
		device.distanceRecordCount = 0;
		device.activeRecordCount = 0;
		device.sleepRecordCount = 0;
		device.bA = 0;
		device.ecgRecordCount = 0;
		device.summaryRecordCount = 0;
		device.isBonding = true;
		device.historyFlag = false;
		device.syncAborted = false;
		// When ecgSaved is true, settings must be non-null, since every restored value is read
		// from it.
		if (device.ecgSaved) {
			device.lastStepTime = device.settings.lastStepTime;
			device.lastSteps = device.settings.lastSteps;
			device.lastCalories = device.settings.lastCalories;
			device.lastDistance = device.settings.lastDistance;
			device.lastActiveTime = device.settings.lastActiveTime;
			device.lastHeartRate = device.settings.lastHeartRate;
			device.lastSyncTime = device.settings.lastSyncTime;
			device.lastSleepTime = device.settings.lastSleepTime;
			device.lastSleepEndTime = device.settings.lastSleepEndTime;
			device.lastEcgTime = device.settings.lastEcgTime;
		} else {
			device.lastStepTime = 0L;
			device.lastSteps = 0;
			device.lastCalories = 0;
			device.lastDistance = 0;
			device.lastActiveTime = 0;
			device.lastHeartRate = 0;
			device.lastSyncTime = 0L;
			device.lastSleepTime = 0L;
			device.lastSleepEndTime = 0L;
			device.lastEcgTime = 0L;
		}
	}

	/**
	 * Builds a multi-line text header whose lines start with "# ", from the static identity
	 * strings, the SDK version, the manufacturer id, the Android release and the user profile; the
	 * last line has no trailing newline.
	 */
	private String buildUploadHeader() {
		// The formatter from ByteUtil.formatHolder is cast to SimpleDateFormat and formats the
		// current time.
		String header = "#\n# upload Time (GMT): " + ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date());
		header = header + " session# " + headerId + "\n# ";
		header = header + SeagullDevice.advName + ", hv:" + SeagullDevice.firmwareVersion + ", fv:" + SeagullDevice.fwVersion + ", sv:"
				+ SeagullDevice.softwareVersion + ", sdk:" + TGBleManager.getVersion() + " (" + SeagullDevice.deviceModel + "/"
				+ "invalid" + ")\n# ";
		header = header + "mfgID: " + mfgId + "\n# ";
		header = header + "Android version: " + Build.VERSION.RELEASE + "\n# ";
		header = header + "Age: " + SeagullDevice.age + "\n# ";
		header = header + "Female: " + ecgEnabled + "\n# ";
		header = header + "On Right Wrist?: " + bandOnRight + "\n# ";
		header = header + "Height(cm): " + height + ", Weight(.1kg): " + weight + "\n# ";
		return header + "Wstep(cm): " + walkingStepLength + " Rstep(cm): " + runningStepLength;
	}
	

	/**
	 * Encodes the local UTC offset: whole hours (clamped to -16..16) in the upper six bits,
	 * the remaining quarters of an hour in the lower two bits.
	 */
	private static byte getTimeZoneCode() {
		// The starting value of 16 is kept when the whole-hour offset is above 16, which clamps
		// the upper end.
		int hour = 16;
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// TimeZone.getOffset includes daylight saving time for the given instant, and the division
		// turns milliseconds into seconds.
		int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
		// Integer division truncates toward zero. UTC+5:30 is 19800 s, giving hour 5 and 30
		// remaining minutes.
		int nearestHour = offsetFromUtc / 3600;
		int subHourMinutes = offsetFromUtc % 3600 / 60;
		if (nearestHour < -16) {
			hour = -16;
		} else if (nearestHour <= 16) {
			hour = nearestHour;
		}
		// Rounds the leftover minutes to the nearest quarter: 8..22 give 1, 23..37 give 2, 38..52
		// give 3, and anything else gives 0.
		int quartersOfHour = subHourMinutes > 7 && subHourMinutes <= 22 ? 1
				: subHourMinutes > 22 && subHourMinutes <= 37 ? 2
				: subHourMinutes > 37 && subHourMinutes <= 52 ? 3 : 0;
		// Shifts the hour into the upper six bits and ORs in the quarters. UTC+5:30 gives (5 << 2)
		// | 2 = 22, and UTC-5 gives -20 & 0xFC = 0xEC, which the byte cast turns into -20.
		return (byte) (quartersOfHour | hour << 2 & 0xFC);
	}

}
