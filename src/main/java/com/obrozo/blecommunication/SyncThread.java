/*
 * Loops with a 2 s sleep per pass. On passes where the device is bonded and the busy status is
 * free, it drives periodic traffic through the manager's task queue. It shares SeagullDevice's
 * static pollCount, profileUpdatePending and alarm time fields, and the device's waitingForAlarm
 * flag, with other code. Each acting pass may send commandBytes[4], push profile and goal requests
 * with the busy status set to profile, and queue a battery request on multiples of 10. The pass
 * then bumps the counter.
 */
package com.obrozo.blecommunication;

import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

/**
 * Background poller, running until the manager replaces its device or the thread is interrupted;
 * it only acts while the device is bonded and the command queue is free.
 */
final class SyncThread extends Thread {
    private SeagullDevice device;

    SyncThread(final SeagullDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        while (true) {
            // When the counter has reached 60 and the band is bonded and free, the sleep is
            // skipped, so the command below is sent at once on this pass.
            if (SeagullDevice.pollCount != 60 || !device.isBond() || device.bleManager.getBusyStatus() != TGBusyStatus.BUSY_STATUS_FREE) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // an interrupt stops the polling
                    return;
                }
            }

            // A device that the manager has replaced no longer polls the band.
            if (device.bleManager.device != device) {
                return;
            }

            // Checked again after the sleep, since bonding or busy status may have changed
            // meanwhile.
            if (device.isBond() && device.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {
                // Every 60 polls (roughly two minutes at 2 s each) commandBytes[4] is sent and the
                // counter restarts at 0.
                if (SeagullDevice.pollCount == 60) {
                    device.sendCommand(device.commandBytes[4]);
                    SeagullDevice.pollCount = 0;
                }

                SeagullDevice.ProfileRequest profileRequest;
                // This loop never clears profileUpdatePending, so the profile block repeats on
                // every acting pass while other code leaves it set.
                if (SeagullDevice.profileUpdatePending) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);
                    // Example: alarmHour -1 with alarmSynced false sets waitingForAlarm; 7:30:00
                    // does not.
                    if (!device.settings.alarmSynced && (SeagullDevice.alarmHour < 0 || SeagullDevice.alarmHour > 23 || SeagullDevice.alarmMinute < 0 ||
                            SeagullDevice.alarmMinute > 59 || SeagullDevice.alarmSecond < 0 || SeagullDevice.alarmSecond > 59)) {
                        device.waitingForAlarm = true;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Requare for user profile update.");
                    }

                    profileRequest = device.new ProfileRequest(device.profileCharacteristic, 0);
                    device.bleManager.submitTask(profileRequest);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (device.debugEnabled) {
                        Log.i(SeagullDevice.TAG, "Requare for user goal setup.");
                    }

                    SeagullDevice.GoalRequest goalRequest = device.new GoalRequest(device.goalCharacteristic);
                    device.bleManager.submitTask(goalRequest);
                    if (device.waitingForAlarm) {
                        // Spins in 50 ms steps until other code clears waitingForAlarm; an
                        // interrupt here is caught and the wait goes on.
                        while (device.waitingForAlarm) {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Bit 0 clear means a non-repeating alarm, so the stale-alarm exception
                        // goes to the handler as message 6 and to the event bus.
                        if ((device.settings.alarmRepeat & 1) != 1) {
                            if (device.handler != null) {
                                device.handler.obtainMessage(6, SeagullEnumInfo.TGBleExceptionEvent
                                        .TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration).sendToTarget();
                            }

                            device.eventBus.post(new ExceptionEvent(SeagullEnumInfo.TGBleExceptionEvent
                                    .TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration));
                        }

                        // repeatSynced is cleared and the goal request is queued a second time.
                        device.settings.setRepeatSynced(false);
                        goalRequest = device.new GoalRequest(device.goalCharacteristic);
                        device.bleManager.submitTask(goalRequest);
                    }

                    // Free status is restored only after every request of this block has been
                    // queued.
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                }

                // After a 60-pass reset the counter is 0 here, so that pass also queues a battery
                // request. The status then stays BATTERY, and passes do nothing until other code
                // frees it.
                if ((SeagullDevice.pollCount % 10) == 0) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
                    SeagullDevice.BatteryRequest batteryRequest = device.new BatteryRequest();
                    device.bleManager.submitTask(batteryRequest);
                }

                // Only acting passes are counted, so busy or unbonded periods stretch the 60-pass
                // interval.
                SeagullDevice.pollCount = SeagullDevice.pollCount + 1;
            }
        }
    }
}
