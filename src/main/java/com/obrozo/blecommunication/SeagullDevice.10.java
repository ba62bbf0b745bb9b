/*
 * Runs the band's jobs as Callables: reading the battery, erasing history, writing user goals and
 * syncing stored records. Each task takes the enclosing device, sets the manager's busy status and
 * checks the bond. It then writes a characteristic or command byte and waits, either for an
 * acknowledgement or for counters that other code fills in. Results go out as Handler messages,
 * and a corrupted-history report also goes on the EventBus. Every path sets the busy status back
 * to free except a started erase. Static goal, alarm and duration values are shared by all
 * instances and are read when a goal is written.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
	/**
	 * Static, so every instance shares one duration. GoalRequest sends these as BCD only if the
	 * hour is 0–23 and the minute and second are 0–59.
	 */
	static int durationHour; 
	static int durationMinute; 
	static int durationSecond;
	/**
	 * Sent as two big-endian bytes. A value outside 0–65535 is sent as two zero bytes.
	 */
	private static int goalSteps;
	/**
	 * The hour and minute are sent as BCD only if they are 0–23 and 0–59. The mask goes into byte
	 * 7 except when an out-of-range alarm is sent.
	 */
	private static int alarmHour;
	private static int alarmMinute;
	private static int alarmMask;
	/**
	 * Cleared at the start of every bonded goal write that has a characteristic, and set again
	 * only when that write gets no acknowledgement.
	 */
	static boolean ageChanged;
    static final String TAG = SeagullDevice.class.getSimpleName();
    private BluetoothGattCharacteristic profileCharacteristic;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
	private long lastRecordTime;
	private int lastBattery;
	private int lastTotalCalories;
	private int lastDistance;
	private int lastActiveEnergy;
	private int lastActiveCalories;
    private BluetoothGattCharacteristic ecgDataCharacteristic;
	private long connectStartTime;
	private long lastFatBurnTime;
	private long lastActivityTime;
    boolean autoReconnect;
    int status;
    private int diagBytesRead;        // received diagnostic bytes
    private int fatburnHr;            // expected count of the fourth record group
    private int fatburnTrainingZone;  // received count of the fourth record group
    private int blankRecordCount;
    /**
     * Volatile, so the sync polling loop sees changes made on other threads. While this or
     * fwUpdateRequested stays true, the read loop keeps waiting.
     */
    private volatile boolean disconnecting;
    private boolean fwUpdateRequested;
    /**
     * If this is still true once the header wait ends, reading is skipped and the sync result
     * stays Error.
     */
    private boolean awaitingSyncHeader;
    /**
     * The sync task polls this every 100 ms after sending the counter command. Header arrival is
     * detected only by this turning true.
     */
    private boolean realtimeEnabled;
    private long diagStartTime;
	private boolean ecgFileOpen;
    /**
     * The read progress divides the received total of the four groups by this value. At the end it
     * is compared with both the expected and the received sums.
     */
    private int ecgSampleIndex;       // total count expected from the band
    private int pedStepIndex;         // expected count of the first record group
    private int receivedBandCount1;   // received count of the first record group
    private int historyIndex;         // expected count of the second record group
    private int dataByteCount;        // received count of the second record group
    private int ecgHeartRate;         // expected count of the third record group
    /**
     * Set to Error at the start of each sync, then replaced by the count comparison before the
     * final report.
     */
    private SeagullEnumInfo.TGsyncResult syncResult;
    SeagullEnumInfo.TGecgResult ecgResult;
    boolean debugEnabled               = false;
    TGBleManager bleManager            = null;
    private BluetoothGatt gatt         = null;
    private BluetoothDevice bluetoothDevice = null;
    EventBus eventBus                 = null;
    Handler handler                    = null;
    /**
     * The standard Bluetooth battery level characteristic (0x2A19 on the SIG base UUID).
     */
    private UUID batteryLevelUuid    = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private UUID serviceUuid;
    private UUID dataUuid;
    private UUID controlUuid;
    /**
     * Command bytes are chosen by index: 3 for erase, 5 with the counter byte, 2 to start reading,
     * and 9 before and after each sync and on its failure paths.
     */
    byte[] commandBytes;
    private byte[] buffer;
    ArrayList dataQueue;
    DeviceSettings settings;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    /**
     * Callable wrapper that calls setVibration on the enclosing device and returns a fixed tag
     * string.
     */
    private final class SetVibrationTask implements Callable
    {
		private SeagullDevice device;

		private SetVibrationTask(){
			device = SeagullDevice.this;
		}

		SetVibrationTask(byte paramByte)
		{
			this();
		}

		@Override
		public final Object call()
		{
			device.setVibration();
			return "SetVibLSQS";
		}
	}

    /**
     * Reads the battery through the battery characteristic and reports the level. It also
     * completes a pending bond when the read succeeds.
     */
    final class BatteryRequest implements Callable
    {
        private SeagullDevice device;

        public BatteryRequest() {
            device = SeagullDevice.this;
        }

        @Override
        public final Object call()
        {
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if (device.isBond()) {
                device.sendCharacteristic(device.batteryCharacteristic);
                // Blocks until the ack arrives or the wait ends (arguments 6000 and 25). The
                // result is kept on the device as batteryAcknowledged.
                device.batteryAcknowledged = device.bleManager.waitForAck(6000, 25);
                if (device.batteryAcknowledged) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (device.handler != null) {
                        // Message 107 carries the static battery level in arg1.
                        device.handler.obtainMessage(107, SeagullDevice.batteryLevel, 0).sendToTarget();
                    }
                    // A pending bond is finished only after a successful battery read: the flag is
                    // cleared and the connection state is set to 13.
                    if (device.bondPending) {
                        device.setBondPending(false);
                        device.bleManager.setConnectionState(13);
                    }
                    return "battery";
                }
                Log.w(TAG, "battery fail!, possilbe disconnected");
            }
            // Reached when the device is not bonded or the read was not acknowledged; no level
            // message is sent in either case.
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    /**
     * Starts a history erase. The busy status is not freed here on the bonded path; it stays ERASE
     * after the task returns.
     */
    final class EraseTask implements Callable
    {
		SeagullDevice device;
		public EraseTask() {
            this.device = SeagullDevice.this;
		}

		@Override
		public final Object call()
        {
            if (!device.isBond()) {
                if (device.handler != null) {
                    // Without a bond, message 6 reports the current connection state and nothing
                    // is written.
                    device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
                }
                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            }
            else {
                if (device.debugEnabled) Log.d(TAG, "BUSY_STATUS_ERASE begin");
                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                // History notifications are turned on before the erase command is sent.
                device.setForceNotify(device.historyCharacteristic, true);
                device.sendCommand(device.commandBytes[3]);

                // The timer is created once and reused for later erases.
                if (device.eraseTimer == null) {
                    device.eraseTimer = new Timer();
                }
                // EraseTimerTask runs once, 6 s after the command.
                device.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
            }
            return "erase";
        }
	}
	
	/**
	 * Builds the 8-byte goal record, writes it and waits for the acknowledgement. Message 113 then
	 * reports the outcome.
	 */
	final class GoalRequest implements Callable
    {
		private SeagullDevice device;
        private SeagullEnumInfo.TGsendResult sendResult;
        private BluetoothGattCharacteristic goalCharacteristic;
		public GoalRequest(BluetoothGattCharacteristic characteristic) {
			this.device = SeagullDevice.this;
			// The result stays TGSendUnexpectedEvent when there is no characteristic, or when the
			// ack arrives while autoReconnect is set.
			this.sendResult = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
			this.goalCharacteristic = characteristic;
		}

		@Override
		public final Object call() {

			if (!device.isBond()) {
				Log.e(TAG, "Sercurity Token is not in place!");
				this.sendResult = SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected;
			} else if (this.goalCharacteristic != null) {
                // Layout: 0–1 alarm hour and minute, 2–3 step goal, 4–6 duration hour, minute and
                // second, 7 alarm mask.
                byte[] goalBytes = new byte[8];
                ageChanged = false;
				// The alarm is sent only once until repeatSynced is cleared. Afterwards bytes 0–1
				// are 0xFF but the mask is still sent.
				if (!device.settings.repeatSynced)  {
					if ((alarmHour >= 0) && (alarmHour <= 23) && (alarmMinute >= 0) && (alarmMinute <= 59)) {
						goalBytes[0] = ByteUtil.toBcd(alarmHour)[0];
						goalBytes[1] = ByteUtil.toBcd(alarmMinute)[0];
						goalBytes[7] = (byte) alarmMask;
						Calendar calendar = Calendar.getInstance();
						// Fields 11 and 12 are HOUR_OF_DAY and MINUTE. Seconds keep the current
						// time's value.
						calendar.set(11, alarmHour);
						calendar.set(12, alarmMinute);
		                Date date = calendar.getTime();
						// an alarm time already past today is set for tomorrow
						if (date.before(Calendar.getInstance().getTime())) {
							calendar.add(5, 1);
			                date = calendar.getTime();
						}
						// The next alarm time in epoch milliseconds is stored in settings and
						// committed at once, before the write is acknowledged.
						DeviceSettings deviceSettings = device.settings;
						long syncTime = deviceSettings.syncTime = date.getTime();
						deviceSettings.editor.putLong("NS000-03C", syncTime);
						deviceSettings.editor.commit();
					} else {
						// An out-of-range alarm is sent as 0xFE in both bytes with a zero mask.
						goalBytes[0] = -2;
                        goalBytes[1] = -2;
						goalBytes[7] = 0;
					}
                    // Set on both branches, so the next write sends 0xFF markers unless the flag
                    // is reset.
                    device.settings.setRepeatSynced(true);
                } else {
                    goalBytes[0] = -1;
                    goalBytes[1] = -1;
                    goalBytes[7] = (byte) alarmMask;
                }

				// Example: 10000 steps gives 10000/256 = 39 (0x27) and low byte 0x10, since 39*256
				// = 9984 and 9984 + 16 = 10000.
				if ((goalSteps >= 0) && (goalSteps <= 65535)) {
					goalBytes[2] = (byte) (goalSteps / 256);
					goalBytes[3] = (byte) goalSteps;
				} else {
					goalBytes[2] = 0;
					goalBytes[3] = 0;
				}
				
				// Same scheme as the alarm: BCD or 0xFE on the first write, 0xFF once alarmSynced
				// is set.
				if (!device.settings.alarmSynced) {
					if ((durationHour >= 0) && (durationHour <= 23) && (durationMinute >= 0) && (durationMinute <= 59) && (durationSecond >= 0) && (durationSecond <= 59)) {
                        goalBytes[4] = ByteUtil.toBcd(durationHour)[0];
                        goalBytes[5] = ByteUtil.toBcd(durationMinute)[0];
                        goalBytes[6] = ByteUtil.toBcd(durationSecond)[0];
					} else {
                        goalBytes[4] = -2;
                        goalBytes[5] = -2;
                        goalBytes[6] = -2;
					}
                    device.settings.setAlarmSynced(true);
                } else {
                    goalBytes[4] = -1;
                    goalBytes[5] = -1;
                    goalBytes[6] = -1;
                }

				if (device.debugEnabled) {
                    Log.i(TAG, "User goal: WakeAlarm- " + Integer.toHexString(goalBytes[0]) + " " + Integer.toHexString(goalBytes[1]) + ", StepGoal- " + Integer.toHexString(goalBytes[2]) + " " + Integer.toHexString(goalBytes[3]) + ", DurationTimer- " + Integer.toHexString(goalBytes[4]) + " " + Integer.toHexString(goalBytes[5]) + " " + Integer.toHexString(goalBytes[6]) + ", AlarmMask- " + Integer.toHexString(goalBytes[7]));
                }

				this.goalCharacteristic.setValue(goalBytes);
                device.writeCharacteristic(this.goalCharacteristic);
				// The goal ack is kept in ecgFileOpen.
				device.ecgFileOpen = device.bleManager.waitForAck(6000, 25);

				if (device.ecgFileOpen) {
					// An acknowledged write during autoReconnect clears the flag but does not
					// report success.
					if (device.autoReconnect) {
                        device.autoReconnect = false;
					} else {
						this.sendResult = SeagullEnumInfo.TGsendResult.TGSendSuccess;
					}
				} else {
					Log.e(TAG, "Goal set fail!");
					this.sendResult = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
					ageChanged = true;
				}

			} else {
				Log.w(TAG, "setUserGoals: OOPS no characteristic");
			}

			// Message 113 is sent on every path, including no bond and no characteristic.
			if (device.handler != null) {
                device.handler.obtainMessage(113, this.sendResult).sendToTarget();
			}

			return "Goal update";
		}

	}

    /**
     * Runs one full sync. It sends the handshake, waits for the flash header, then reads records
     * until they are done, stall or the job is aborted. Afterwards it stores the last values,
     * compares the counts and reports the result.
     */
    private final class SyncDataTask implements Callable
    {
		private SeagullDevice device;
		public SyncDataTask(){
			device = SeagullDevice.this;
		}

		private String runSync() {
			device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);

			if (device.isBond()) {
				if (device.debugEnabled) Log.d(TAG, "sync, hand shake 0x0A abort comment");
				// Command 9 goes out before initSync and the first progress messages. The result
				// starts as Error, so an early exit never reports Normal.
				device.sendCommand(device.commandBytes[9]);
				device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;

				if (device.debugEnabled) Log.d(TAG, "sync, hand init sync");

				device.initSync();

				if (device.debugEnabled) {
					Log.i(TAG, "%%%% start sync process %%%%");
				}

				if (device.handler != null) {
					// Message 116 with arg1 1 marks sync as running. Message 115 with arg1 0
					// resets the progress to zero.
					device.handler.obtainMessage(116, 1, 0).sendToTarget();
				}
				if (device.handler != null) {
					device.handler.obtainMessage(115, 0, 0).sendToTarget();
				}

				// Header notifications are turned on before the counter command, so the header
				// reply can be received.
				device.setForceNotify(device.flashHeaderCharacteristic, true);

				// An interruption here returns only if the manager is aborted; otherwise the sync
				// goes on.
				try {
					Thread.sleep(100);
				} catch(InterruptedException exception) {
					exception.printStackTrace();
					if (device.bleManager.isAborted()) {
						device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
						if (device.handler != null) {
							device.handler.obtainMessage(116, 0, 0).sendToTarget();
						}
						if (device.handler != null) {
							device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
						}
						return "sync";
					}
				}

				// The stored counter goes up by one per sync and is sent with command 5. Example:
				// 255 becomes 256, which wraps to 1.
				int humidCode = device.settings.humidCode + 1;
				if (humidCode > 0xFF) { humidCode = 1; } // wraps back to 1 past 255
				device.settings.setHumidCode(humidCode);
				device.sendCommand(device.commandBytes[5], (byte) humidCode, (byte) 0, (byte) 0, (byte) 0);

				// wait for receipt of header before starting reads
				int sleepCount = 0;
				while (!device.realtimeEnabled && !device.bleManager.isAborted()) {
					try {
						Thread.sleep(100);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
						break;
					}
					// The count is checked after each 100 ms sleep and goes up at the end of the
					// loop. The 82nd sleep, about 8.2 s, gives a timeout reported as
					// TGsyncResultErrorTimeOut.
					if (sleepCount > 80) {
						Log.w(TAG, "sync out of time");
						device.sendCommand(device.commandBytes[9]);
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) {
							e.printStackTrace();
							break;
						}
						device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
						if (device.handler != null) {
							device.handler.obtainMessage(116, 0, 0).sendToTarget();
						}
						if (device.handler != null) {
							device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut).sendToTarget();
						}
						return "sync";
					}
					// A lost bond during the wait ends the sync at once and reports Disconnect.
					if (!device.isBond()) {
						Log.w(TAG, "disconnect");
						device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
						if (device.handler != null) {
							device.handler.obtainMessage(116, 0, 0).sendToTarget();
						}
						if (device.handler != null) {
							device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultDisconnect).sendToTarget();
						}
						return "sync";
					}
					sleepCount++;
				}

				// The wait loop also exits on abort, so abort is checked before reading begins.
				if (device.bleManager.isAborted()) {
					device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
					if (device.handler != null) {
						device.handler.obtainMessage(116, 0, 0).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
					}
					return "sync";
				}
				// sync now in progress, flashHeader has been received
				if (device.debugEnabled) {
					Log.i(TAG, "%%%% Flash header received %%%%");
				}

				// start the data reader thread, then enable notifications for the flash data
				Runnable runnableSyncData = device.new SyncDataReader();
				Thread threadRunnableECG = new Thread(runnableSyncData);
				threadRunnableECG.start();

				device.setForceNotify(device.ecgDataCharacteristic, true);

				try {
					Thread.sleep(100);
				} catch(InterruptedException exception) {
					exception.printStackTrace();
					if (device.bleManager.isAborted()) {
						device.setForceNotify(device.ecgDataCharacteristic, false);
						if (device.disconnecting) {
							device.setDataTransfer(false);
						}
						device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
						if (device.handler != null) {
							device.handler.obtainMessage(116, 0, 0).sendToTarget();
						}
						if (device.handler != null) {
							device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
						}
						return "sync";
					}
				}
				// Command 2 starts the transfer. The loop then polls every 50 ms.
				if (!device.awaitingSyncHeader) {
					device.sendCommand(device.commandBytes[2]);
					// phase holds the previous poll's total. Because it starts at 0, polls that
					// receive nothing count as stalled from the start.
					float readProgressPercent = 0.0F;
					int phase = 0;
					int stalledReads = 0;
					while (true) {
						try {
							Thread.sleep(50);
						} catch(InterruptedException exception) {
							exception.printStackTrace();
						}
						// total received so far
						int currentCount = device.receivedBandCount1 + device.dataByteCount + device.diagBytesRead + device.fatburnTrainingZone;

						// Integer division before storing to float. Example: 250 of 1000 gives 25,
						// and counts over the total are capped at 100 in the message.
						if (readProgressPercent != currentCount * 100 / device.ecgSampleIndex) {
							readProgressPercent = currentCount * 100 / device.ecgSampleIndex;
							if ((int) readProgressPercent < 100) {
								if (device.handler != null) {
									device.handler.obtainMessage(115, (int) readProgressPercent, 0).sendToTarget();
								}
							} else if (device.handler != null) {
								device.handler.obtainMessage(115, 100, 0).sendToTarget();
							}
						}

						// count reads that brought no new records
						if (currentCount == phase) {
							stalledReads++;
						} else {
							stalledReads = 0;
						}

						/*
						 * loop ends on:
						 * 1. transfer finished (both flags cleared)
						 * 2. too many blank records
						 * 3. no new data in the last 60 reads
						 * 4. abort
						 */
						if (!device.disconnecting && !device.fwUpdateRequested || device.blankRecordCount >= 100
								|| stalledReads >= 60 || device.bleManager.isAborted()) {
							// The exit test groups as (!disconnecting && !fwUpdateRequested) ||
							// blank >= 100 || stalled >= 60 || aborted. With a 50 ms sleep, 60
							// stalled polls is about 3 s or more. On abort, notifications and the
							// transfer are stopped and command 9 is sent before reporting Abort.
							if (device.bleManager.isAborted()) {
								device.setForceNotify(device.ecgDataCharacteristic, false);
								device.setDataTransfer(false);
								device.sendCommand(device.commandBytes[9]);
								device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
								if (device.handler != null) {
									device.handler.obtainMessage(116, 0, 0).sendToTarget();
								}
								if (device.handler != null) {
									device.handler.obtainMessage(114, 8, 0, SeagullEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();
								}
								return "sync";
							}
							// The cause is recorded only while disconnecting is still true. A
							// normal finish clears it, so it just breaks out.
							if (device.disconnecting) {
								// record what went wrong
								if (device.blankRecordCount >= 100) {
									device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorBlankData;
									Log.w(TAG, "Sync Failed, too many blank records received");
									break;
								}
								if (phase >= currentCount) {
									if (device.debugEnabled) Log.e(TAG, "last read count:" + phase + "  this read count: " + currentCount);
									device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut;
									Log.w(TAG, "Sync data count doesn't increase in several seconds");
								}
							}
							break;
						}
						// Runs only when the loop goes on, so phase is the last total seen before
						// the next poll.
						phase = currentCount;
					}
				} else {
					device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;
					Log.w(TAG, "Sync Start Failed, no flash header received");
				}
				
				// Values are saved only when a record time was captured. Each value goes to the
				// setter it is paired with here, and each timestamp is saved only when it is
				// non-zero.
				if (device.lastRecordTime != 0L) {
                    device.settings.putLastTime(device.lastRecordTime);
                    device.settings.putBattery(device.lastBattery);
                    device.settings.putCalories(device.lastTotalCalories);
                    device.settings.putLastHeartRate(device.lastDistance);
                    device.settings.putTemperature(device.lastActiveEnergy);
                    device.settings.putEnergyUnit(device.lastActiveCalories);
				}
				if (device.diagStartTime != 0L) {
                    device.settings.putLastUpdateTime(device.diagStartTime);
				}
				if (device.connectStartTime != 0L) {
                    device.settings.putStartTime(device.connectStartTime);
				}
				if (device.lastFatBurnTime != 0L) {
                    device.settings.putEndTime(device.lastFatBurnTime);
				}
				if (device.lastActivityTime != 0L) {
                    device.settings.putActivetime(device.lastActivityTime);
				}
				// The transfer is stopped and command 9 is sent on every bonded path that reaches
				// here, including when no header arrived.
				device.setDataTransfer(false);
				device.sendCommand(device.commandBytes[9]);

				// Normal needs every group to have received at least its expected count. This
				// overwrites any result set inside the loop.
				if (device.pedStepIndex <= device.receivedBandCount1 && device.historyIndex <= device.dataByteCount
						&& device.ecgHeartRate <= device.diagBytesRead && device.fatburnHr <= device.fatburnTrainingZone) {
					device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
				} else {
					device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
				}

				// The report and cleanup run only when both flags are clear. Otherwise the task
				// just frees the busy status and returns without messages 114 or 116.
				if (!device.disconnecting && !device.fwUpdateRequested) {
					if (device.syncResult == SeagullEnumInfo.TGsyncResult.TGsyncResultNormal && device.handler != null) {
						device.handler.obtainMessage(115, 100, 0).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(116, 0, 0).sendToTarget();
					}
					if (device.handler != null) {
						// Message 114 with arg1 0–7 sends, for each of the four groups in turn,
						// the expected count and then the received count in arg2. arg1 8 carries
						// the final result.
						device.handler.obtainMessage(114, 0, device.pedStepIndex).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 1, device.receivedBandCount1).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 2, device.historyIndex).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 3, device.dataByteCount).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 4, device.ecgHeartRate).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 5, device.diagBytesRead).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 6, device.fatburnHr).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 7, device.fatburnTrainingZone).sendToTarget();
					}
					// Only logs. When the expected counts add up to the total, it says whether the
					// received counts match too.
					if (device.ecgSampleIndex == device.pedStepIndex + device.historyIndex + device.ecgHeartRate + device.fatburnHr) {
						if (device.ecgSampleIndex == device.receivedBandCount1 + device.dataByteCount + device.diagBytesRead + device.fatburnTrainingZone) {
							if (device.debugEnabled) Log.i(TAG, " --- SYNC: sync counts matched: ERASE can be allowed");
						} else {
							Log.w(TAG, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
						}
					}
					// Any expected count below 0 or above 1,000,000 is reported as
					// TGBleHistoryCorruptErased, on the handler as message 6 and on the EventBus.
					if (device.pedStepIndex < 0 || device.pedStepIndex > 1000000 || device.historyIndex < 0 || device.historyIndex > 1000000
							|| device.ecgHeartRate < 0 || device.ecgHeartRate > 1000000
							|| device.fatburnHr < 0 || device.fatburnHr > 1000000) {
						Log.w(TAG, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");
						device.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
						if (device.handler != null) {
							device.handler.obtainMessage(6, device.exceptionEvent).sendToTarget();
						}
						device.eventBus.post(new ExceptionEvent(device.exceptionEvent));
					}

					// Both notifications are turned off before the busy status is freed and the
					// final result is sent.
					device.setForceNotify(device.flashHeaderCharacteristic, false);
					device.setForceNotify(device.ecgDataCharacteristic, false);

					device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
					if (device.handler != null) {
						device.handler.obtainMessage(114, 8, 0, device.syncResult).sendToTarget();
					}
					return "sync";
				}
			} else if (device.handler != null) { // not bonded
				device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
			}
			device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
			return "sync";

		}

		@Override
		public final Object call(){
			// Runs the whole sync on the caller's thread, blocking for up to several seconds.
			return runSync();
		}
	}

}
