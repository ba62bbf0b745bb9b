/*
 * Runs battery-read and erase requests against a connected band and decodes the 20-byte sleep,
 * fat-burn and diagnostic records it streams back. The two Callable tasks claim the shared busy
 * status on bleManager before talking to the band. The static record handlers decode big-endian
 * timestamps and drop records not newer than the last one forwarded. They pass each record's
 * fields to bleHandler when it is set, otherwise to the Android handler. Per-device fields carry
 * the sleep base time, last forwarded times, byte counters and a corrupt flag from one record to
 * the next.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
	static final String TAG = SeagullDevice.class.getSimpleName();
	private static boolean bandLocationChanged = false;

	/**
	 * Seconds taken from the latest sleep reset record; phase-change offsets are added to it.
	 */
	private int sleepBaseTime;
	private int sleepBasePhase;
	/**
	 * True only for the record right after the first forwarded phase change, so that record is
	 * passed on even if it is not newer.
	 */
	private boolean firstPhaseChange;
	/**
	 * Milliseconds of the last forwarded phase change; 0 means none has been forwarded yet.
	 */
	private long lastSleepTime;
	/**
	 * Milliseconds of the last forwarded fat-burn record, also handed to settings.
	 */
	private long lastFatBurnTime;
	/**
	 * Both counters grow by 20 per typed record; padding records are not counted.
	 */
	private int diagBytesRead;
	private int sleepBytesRead;
	/**
	 * Grows on all-zero records and goes back to 0 on other padding records; typed records leave
	 * it unchanged.
	 */
	private int blankRecordCount;
	/**
	 * Set when a phase byte is above 4; nothing here clears it, and while it is set both
	 * phase-change and diagnostic records are held back.
	 */
	private boolean corruptRecord;

	SeagullEnumInfo.TGecgResult ecgResult;
	boolean debugEnabled = false;
	TGBleManager bleManager = null;
	private BluetoothGatt gatt = null;

	Handler handler = null;
	private TGBleHandler bleHandler = null;
	private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
	/**
	 * Holds a copy of the last diagnostic record, so it needs at least 20 bytes.
	 */
	private byte[] diagRecord;
	private byte[] recordTypes;
	private byte[] buffer;
	DeviceSettings settings;
	SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

	/**
	 * Reads the battery characteristic under BUSY_STATUS_BATTERY, and returns the busy status to
	 * FREE on every path.
	 */
	final class BatteryRequest implements Callable {
		private SeagullDevice seagulldevice = SeagullDevice.this;

		public BatteryRequest() {
		}

		@Override
		public final Object call() {
			seagulldevice.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
			if (seagulldevice.isBond()) {
				seagulldevice.sendCharacteristic(seagulldevice.batteryCharacteristic);
				// The result is kept in batteryAcknowledged; when it is false, no battery message
				// is posted and the task just frees the busy status.
				seagulldevice.batteryAcknowledged = seagulldevice.bleManager.waitForAck(6000, 25);
				if (seagulldevice.batteryAcknowledged) {
					seagulldevice.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
					if (seagulldevice.handler != null) {
						seagulldevice.handler.obtainMessage(107, SeagullDevice.batteryLevel, 0).sendToTarget();
					}
					// A bond still pending when the battery reply arrives ends with the device
					// disabled and the connection state set to 13.
					if (seagulldevice.bondPending) {
						SeagullDevice.setEnabled(seagulldevice, false);
						seagulldevice.bleManager.setConnectionState(13);
					}
					return "battery";
				}
				Log.w(SeagullDevice.TAG, "battery fail!, possilbe disconnected");
			}
			seagulldevice.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			return "battery";
		}
	}

	/**
	 * Starts an erase on a bonded band; an unbonded band only gets its connection state reported.
	 */
	final class EraseTask implements Callable {
		SeagullDevice device = SeagullDevice.this;

		public EraseTask() {
		}

		@Override
		public final Object call() {
			if (!device.isBond()) {
				if (device.handler != null) {
					device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
				}
				device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			} else {
				if (device.debugEnabled) {
					Log.d(SeagullDevice.TAG, "BUSY_STATUS_ERASE begin");
				}
				device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
				// Notifications on the history characteristic are enabled before the command is
				// sent, so the band's reply is not missed.
				device.setNotification(device.historyCharacteristic, true);
				device.sendCommand(device.commandBytes[3]);
				// One Timer is reused across erases; the busy status stays ERASE after this task
				// returns.
				if (device.eraseTimer == null) {
					device.eraseTimer = new Timer();
				}
				device.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
			}
			return "erase";
		}
	}

	// Record type in byte 1: 0xEE reset record, 0xDD phase change record, 0xCC fat burn record
	static void handleSleepRecord(SeagullDevice device, byte[] record) {
		// Anything other than the three record types is padding. A sum of 5100 means all 20 bytes
		// are 0xFF (20 × 255). Padding returns early, so sleepBytesRead is not advanced.
		if ((record[1] & 0xff) != 238 && (record[1] & 0xff) != 221 && (record[1] & 0xff) != 204) {
			int sum = 0;
			for (int index = 0; index < 20; index++) {
				sum += record[index] & 0xff;
			}
			String description;
			if (sum == 0) {
				description = "BLANK record -- ignore";
				device.blankRecordCount++;
			} else if (sum == 5100) {
				description = "TERMINAL record -- ignore";
			} else {
				description = "padding record -- ignore";
				device.blankRecordCount = 0;
			}
			if (device.debugEnabled) {
				Log.i(TAG, "SLEEP padding record: " + Arrays.toString(record) + " - " + description);
			}
			return;
		}
		if ((record[1] & 0xff) == 238) {
			// Big-endian 32-bit seconds from bytes 2–5; bytes 00 00 01 00 give 256.
			device.sleepBaseTime = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8)
					+ ((record[4] & 0xff) << 8) + (record[5] & 0xff);
			device.sleepBasePhase = record[6] & 0xff;
			if (device.sleepBasePhase < 0 || device.sleepBasePhase > 4) {
				device.corruptRecord = true;
			}
			if (device.debugEnabled) {
				Log.i(TAG, "Sleep base time: " + device.sleepBaseTime + " ----- " + device.sleepBaseTime);
			}
			String timeText = ((SimpleDateFormat) DateFormatter.formatter.get())
					.format(new Date(device.sleepBaseTime * 1000L));
			new StringBuilder(String.valueOf(timeText)).append(":  -----        ").append(device.sleepBasePhase)
					.append("  -  reset record\n");
		} else if ((record[1] & 0xff) == 221) {
			// 24-bit offset from bytes 2–4 added to the base; bytes 00 01 2C give 300, so time =
			// (base + 300) × 1000 ms.
			int offset = ((record[2] & 0xff) << 8 << 8) + ((record[3] & 0xff) << 8) + (record[4] & 0xff);
			long time = (device.sleepBaseTime + offset) * 1000L;
			int phase = record[5] & 0xff;
			if (phase < 0 || phase > 4) {
				device.corruptRecord = true;
			}
			if (device.debugEnabled) {
				Log.i(TAG, "             ---> Sleep offset: " + offset + " ----- " + offset + "------" + phase);
			}
			String timeText = ((SimpleDateFormat) DateFormatter.formatter.get()).format(new Date(time));
			new StringBuilder(String.valueOf(timeText)).append(":  ").append(phase)
					.append("        -----  -  phase change record\n");
			// A record is forwarded if nothing was forwarded yet or it is newer. The first
			// forwarded record sets firstPhaseChange, so the next one passes even at an equal or
			// earlier time, and that clears the flag.
			if ((device.lastSleepTime == 0L || device.lastSleepTime < time || device.firstPhaseChange)
					&& !device.corruptRecord) {
				// Each phase change becomes three messages: time text (arg 0), new phase (arg 1),
				// and base phase from the reset record (arg 2).
				if (device.bleHandler != null) {
					device.bleHandler.onDataReceived(119, 0, 0, timeText);
					device.bleHandler.onDataReceived(119, 1, phase, 0);
					device.bleHandler.onDataReceived(119, 2, device.sleepBasePhase, null);
				} else if (device.handler != null) {
					device.handler.obtainMessage(119, 0, 0, timeText).sendToTarget();
					device.handler.obtainMessage(119, 1, phase, Integer.valueOf(0)).sendToTarget();
					device.handler.obtainMessage(119, 2, device.sleepBasePhase, null).sendToTarget();
				}
				if (device.lastSleepTime == 0L) {
					device.firstPhaseChange = true;
				} else {
					device.firstPhaseChange = false;
				}
				device.lastSleepTime = time;
			}
		} else if ((record[1] & 0xff) == 204) {
			// Bytes 2–4 form the upper 24 bits and byte 5 is added as the low byte; bytes 00 00 01
			// 05 give 256 + 5 = 261 seconds.
			int baseSeconds = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8)
					+ ((record[4] & 0xff) << 8);
			int seconds = (record[5] & 0xff) + baseSeconds;
			long time = seconds * 1000L;
			String timeText = ((SimpleDateFormat) DateFormatter.formatter.get()).format(new Date(time));
			int heartRate = record[6] & 0xff;
			int burn = record[7] & 0xff;
			int trainingZone = record[8] & 0xff;
			if (device.debugEnabled) {
				Log.i(TAG, "Fat Burn Record: " + seconds + ", HR: " + heartRate + ", Burn: " + burn
						+ ", TrainingZone: " + trainingZone);
			}
			new StringBuilder(String.valueOf(timeText)).append(":      ").append(heartRate).append("       ")
					.append(burn).append("       ").append(trainingZone);
			// Fat-burn records use only the timestamp check; corruptRecord does not block them.
			if (device.lastFatBurnTime == 0L || device.lastFatBurnTime < time) {
				if (device.bleHandler != null) {
					device.bleHandler.onDataReceived(120, 0, 0, timeText);
					device.bleHandler.onDataReceived(120, 1, heartRate, 0);
					device.bleHandler.onDataReceived(120, 2, burn, 0);
					device.bleHandler.onDataReceived(120, 3, trainingZone, 0);
				} else if (device.handler != null) {
					device.handler.obtainMessage(120, 0, 0, timeText).sendToTarget();
					device.handler.obtainMessage(120, 1, heartRate, Integer.valueOf(0)).sendToTarget();
					device.handler.obtainMessage(120, 2, burn, Integer.valueOf(0)).sendToTarget();
					device.handler.obtainMessage(120, 3, trainingZone, Integer.valueOf(0)).sendToTarget();
				}
				device.settings.setLastFatBurnTime(time);
				device.lastFatBurnTime = time;
			}
		}
		device.sleepBytesRead += 20;
	}

	static void clearBandLocationChanged(boolean z) {
		bandLocationChanged = false;
	}

	// Record type 0xEE in byte 1 marks a diagnostic record
	static void handleDiagRecord(SeagullDevice device, byte[] record) {
		if ((record[1] & 0xff) == 238) {
			for (int index = 0; index < 20; index++) {
				device.diagRecord[index] = record[index];
			}
			// Same big-endian 32-bit seconds layout as the sleep reset record.
			long time = ((record[2] & 0xff) << 8 << 8 << 8) + ((record[3] & 0xff) << 8 << 8)
					+ ((record[4] & 0xff) << 8) + (record[5] & 0xff);
			for (int index = 0; index < device.recordTypes.length
					&& device.recordTypes[index] != device.diagRecord[6]; index++) {
			}
			String timeText = ((SimpleDateFormat) DateFormatter.formatter.get()).format(new Date(1000L * time));
			String withTime = new StringBuilder(String.valueOf(timeText))
					.append(String.format(":0x%08x   ", Long.valueOf(time))).toString();
			String line = new StringBuilder(String.valueOf(withTime))
					.append(String.format("0x%02x     hex:", Byte.valueOf(device.diagRecord[6]))).toString();
			for (int index = 7; index < 20; index++) {
				line = new StringBuilder(String.valueOf(line))
						.append(String.format(" %02x", Byte.valueOf(device.diagRecord[index]))).toString();
			}
			new StringBuilder(String.valueOf(line)).append("\n");
			if (!device.corruptRecord) {
				if (device.bleHandler != null) {
					device.bleHandler.onDataReceived(121, 0, 0, timeText);
					device.bleHandler.onDataReceived(121, 1, device.diagRecord[6] & 0xff, 0);
				} else {
					if (device.handler != null) {
						device.handler.obtainMessage(121, 0, 0, timeText).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(121, 1, device.diagRecord[6] & 0xff, Integer.valueOf(0))
								.sendToTarget();
					}
				}
			}
			// Only typed diagnostic records advance the counter; padding falls through below.
			device.diagBytesRead += 20;
			return;
		}
		// Padding is sorted the same way as in handleSleepRecord: sum 0 is blank, 5100 is all
		// 0xFF, anything else resets blankRecordCount.
		int sum = 0;
		for (int index = 0; index < 20; index++) {
			sum += record[index] & 0xff;
		}
		String description;
		if (sum == 0) {
			description = "BLANK record -- ignore";
			device.blankRecordCount++;
		} else if (sum == 5100) {
			description = "TERMINAL record -- ignore";
		} else {
			description = "padding record -- ignore";
			device.blankRecordCount = 0;
		}
		if (device.debugEnabled) {
			Log.i(TAG, "DIAG padding record: " + Arrays.toString(record) + " - " + description);
		}
	}

	/**
	 * Issues a GATT read, not a write, through bleManager.
	 */
	private boolean sendCharacteristic(BluetoothGattCharacteristic characteristic) {
		return this.bleManager.readCharacteristic(characteristic);
	}

	// Returns true when another operation keeps the device busy
	private boolean checkNotBusy(String paramString) {
		// FREE, BATTERY and PROFILE do not block, so a new request may start during a battery or
		// profile read; the caller's name is logged on refusal.
		TGBusyStatus busyStatus = this.bleManager.getBusyStatus();
		boolean bool;
		if ((busyStatus != TGBusyStatus.BUSY_STATUS_FREE) && (busyStatus != TGBusyStatus.BUSY_STATUS_BATTERY) && (busyStatus != TGBusyStatus.BUSY_STATUS_PROFILE)) {
			Log.e(TAG, paramString + "(): called failed, current work is: " + (this.bleManager.getBusyStatus()));
			bool = true;
		} else {
			bool = false;
		}
		return bool;
	}
}
