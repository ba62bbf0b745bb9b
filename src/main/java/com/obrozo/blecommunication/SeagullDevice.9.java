/*
 * Drives a wearable band over Bluetooth LE: real-time ECG, step-count requests, battery reads,
 * erasing, user-profile writes and draining of synced packets. Each operation is a Callable that
 * checks isBond, marks bleManager busy, sends a byte from commandBytes or writes a characteristic,
 * then polls fields that other code updates (retryCount, countReceived, acknowledgements) until
 * data, a timeout or an abort. Results go out as Handler messages, or through bleHandler when one
 * is set. The user-profile fields are static, so every instance shares them, and ProfileRequest
 * packs them into one 20-byte write. SyncDataReader runs on its own thread and routes queued
 * packets by how many all-0xFF separators it has passed.
 */
package com.obrozo.blecommunication;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Provides access to Seagull functions such as
 * Real time ECG
 * Real time PED
 * Storage data synchronization
 *
 */

public class SeagullDevice extends Device {

    /**
     * Shared by the inner task classes as well, so every log line from this device uses the same
     * tag.
     */
    final static String TAG = SeagullDevice.class.getSimpleName();
    private static boolean debugEnabled2 = false;
    /**
     * Combined with bandOnRight to choose the ECG sign: ecgScale is +1 when exactly one of the two
     * is true and -1 otherwise.
     */
    private static boolean bandLocationChanged = false;
    /**
     * Sent as the single byte userCfg[0]; ProfileRequest refreshes it through updateAge just
     * before packing.
     */
    private static int age;
    private static int height;
    /**
     * Sent as two bytes, high then low: 700 becomes 2 and 188 (stored as the signed byte -68).
     */
    private static int weight;
    private static boolean ecgEnabled;
    private static boolean bandOnRight;
    /**
     * Packed like weight: 1985 becomes 7 and 193.
     */
    private static int birthYear;
    private static int birthMonth;
    private static int birthDay;
    /**
     * Sent only when both walkingStepLength and runningStepLength are non-zero; otherwise both
     * bytes go out as 0.
     */
    private static int walkingStepLength;
    private static int runningStepLength;
    /**
     * Sets bit 0 of userCfg[19].
     */
    private static boolean displayImperialUnits;
    /**
     * Cleared at the start of every profile write and set back to true when the write gets no
     * acknowledgement.
     */
    static boolean ageChanged;
    /**
     * Passed as arg1 of message 107 once a battery read is acknowledged; this file only reads it.
     */
    private static int batteryLevel;
    private static boolean deviceReady;

    boolean debugEnabled = false;

    TGBleManager bleManager = null;

    /**
     * When set, a successful battery read clears it and sets the connection state to 13.
     */
    private boolean bondPending =  false;

    // members - configuration
    SeagullDataProcessor dataProcessor;

    // members - operations
    private boolean ecgRunning = false;
    /**
     * Reset to false after each count request enables notifications; the request polls it and
     * stops waiting once it turns true.
     */
    private boolean countReceived;
    /**
     * Set only by the one-argument CurrentCountTask constructor; it swaps in BUSY_STATUS_SPORTS
     * and command byte 17 for BUSY_STATUS_CURRENTCOUNT and commandBytes[6].
     */
    private boolean countPending;
    /**
     * ProfileRequest stores its acknowledgement result here and picks its send result from it.
     */
    private boolean ecgFileOpen = false;
    private FileOutputStream ecgFileStream;
    private FileOutputStream diagFileStream;
    /**
     * True while SyncDataReader is working through a non-empty queue, and set false when its outer
     * loop ends.
     */
    private boolean fwUpdateRequested = false;
    /**
     * True only for the duration of a real-time ECG run.
     */
    private boolean fwChecksumOk = false;

    // members - interface
    private BluetoothGatt gatt = null;
    /**
     * CurrentCountTask posts timeouts here without a null check, so it must be set before that
     * task runs.
     */
    EventBus eventBus = null;
    /**
     * Every task reports through this when it is non-null; the ECG task uses it only when
     * bleHandler is null.
     */
    Handler handler = null;
    private TGBleHandler bleHandler = null;

    // characteristics
    private UUID batteryLevelUuid =  UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private UUID characteristicUuid;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Notifications on this characteristic are enabled before both count requests and erase.
     */
    BluetoothGattCharacteristic historyCharacteristic;
    private boolean batteryAcknowledged = false;
    /**
     * Notifications on it are on only between the start and the end of a real-time ECG run.
     */
    private BluetoothGattCharacteristic ecgCharacteristic;

    /**
     * Retry commands during ECG are sent only while this is true.
     */
    private boolean connectedFlag;
    /**
     * Set once, at the end of each real-time ECG run, and sent as the payload of the final 122
     * message.
     */
    SeagullEnumInfo.TGecgResult ecgResult;
    /**
     * Indices used here: 0 starts real-time ECG, 1 stops it, 3 erases and 6 requests the current
     * count.
     */
    byte[] commandBytes;
    private byte[] buffer;
    /**
     * Raw list of 20-byte packets, read by position; SyncDataReader never removes entries.
     */
    ArrayList dataQueue;
    /**
     * Number of all-0xFF separator packets seen so far, which picks the handler for each following
     * packet.
     */
    private int queueIndex;
    private int ecgIndex; // seconds to wait for the first realtime ECG data
    /**
     * Sign for real-time ECG samples, +1 or -1, set at the start of each run.
     */
    private int ecgScale;
    /**
     * Reset to 0 when an ECG run starts; the run takes any rise above its last seen value as new
     * data arriving.
     */
    int retryCount;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    /**
     * Created on first erase and reused, so each erase adds one task to the same timer thread.
     */
    Timer eraseTimer; // timer used by the erase task
    private boolean bondRetry;
    /**
     * Volatile because SyncDataReader reads it from its own thread to decide whether to keep
     * looping.
     */
    private volatile boolean disconnecting; // keeps the sync data reader running

    /**
     * Consumes dataQueue in order on its own thread; a section counter, not packet contents, picks
     * each packet's handler.
     */
    private final class SyncDataReader implements Runnable {
        private byte[] packet = new byte[20];
        private SeagullDevice device = SeagullDevice.this;
        /**
         * Position of the next packet in dataQueue; it only grows, so entries must be appended and
         * never removed while this reader runs.
         */
        private int index = 0;

        public SyncDataReader() {
        }

        @Override
        public final void run() {

            // An empty queue is polled every millisecond; whether to continue is decided only
            // here, after the reader catches up with the queue.
            outerloop: while (device.disconnecting) {
                if (device.dataQueue.isEmpty()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    device.fwUpdateRequested = true;

                    // Keeps consuming while the device stays bonded; once index reaches the end of
                    // the queue it jumps back to the outer loop to wait for more.
                    do {
                        if (index >= device.dataQueue.size()) {
                            continue outerloop;
                        }

                        // A null slot leaves index unchanged, so that slot is checked again every
                        // 10 ms until something fills it.
                        if (device.dataQueue.get(index) != null) {
                            this.packet = (byte[]) device.dataQueue.get(index);
                            // a packet of 20 bytes 0xFF separates the sections of the synced data
                            if ((this.packet[0] & 255) == 255 && (this.packet[1] & 255) == 255 && (this.packet[2] & 255) == 255 && (this.packet[3] & 255) == 255 && (this.packet[4] & 255) == 255 && (this.packet[5] & 255) == 255 && (this.packet[6] & 255) == 255 && (this.packet[7] & 255) == 255 && (this.packet[8] & 255) == 255 && (this.packet[9] & 255) == 255 && (this.packet[10] & 255) == 255 && (this.packet[11] & 255) == 255 && (this.packet[12] & 255) == 255 && (this.packet[13] & 255) == 255 && (this.packet[14] & 255) == 255 && (this.packet[15] & 255) == 255 && (this.packet[16] & 255) == 255 && (this.packet[17] & 255) == 255 && (this.packet[18] & 255) == 255 && (this.packet[19] & 255) == 255) {
                                // For A, FF, B, FF, C the routing is: A to handleEcgPacket, B to
                                // handleSyncPacket, C to handleRecordPacket; after the fourth
                                // separator, packets are only logged.
                                ++device.queueIndex;
                            } else {
                                switch (device.queueIndex) {
                                    case 0:
                                        device.handleEcgPacket(this.packet);
                                        break;
                                    case 1:
                                        device.handleSyncPacket(this.packet);
                                        break;
                                    case 2:
                                        device.handleRecordPacket(this.packet);
                                        break;
                                    case 3:
                                        device.handleEndPacket(this.packet);
                                        break;
                                    case 4:
                                        Log.i(TAG, "Got the end of synced data, the following data are junk or useless");
                                        break;
                                    default:
                                        Log.i(TAG, "Got more 20-bytes 0xFF");
                                }
                            }

                            // Separators advance index too, so every non-null entry is visited
                            // exactly once.
                            ++this.index;
                        }

                        try {
                            // Paces the handlers at one packet per 10 ms or more.
                            Thread.sleep(10L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } while (device.isBond());
                }
            }

            device.fwUpdateRequested = false;
        }
    }

    /**
     * Runs setVibration on whatever executor receives it and returns a fixed tag string.
     */
    private final class SetVibrationTask implements Callable {
        private SeagullDevice device;

        private SetVibrationTask(){
            device = SeagullDevice.this;
        }

        @Override
        public final Object call(){
            device.setVibration();
            return "SetVibLSQS";
        }
    }

    private final class RealTimeEcgTask implements Callable {
        private SeagullDevice device = SeagullDevice.this;

        public RealTimeEcgTask() {
        }

        /**
         * Starts ECG streaming, waits in two timed phases that watch retryCount, stops streaming,
         * then sorts the outcome into an ecgResult and reports it. Blocks the calling thread for
         * several seconds.
         */
        private String runRealtimeEcg() {

            int elapsedSeconds;

            // Without a bond it only reports the connection state as message 6 and returns; busy
            // status is left unchanged.
            if (!device.isBond()) {
                if (device.handler != null)
                    device.handler.obtainMessage(6, Integer.valueOf(this.device.bleManager.getConnectionState())).sendToTarget();
                return "realtime ECG";
            }
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);

            device.ecgRunning=true;
            device.fwChecksumOk =true;

            // Example: band on the left with bandLocationChanged true gives ecgScale 1; band on
            // the left with no change gives -1.
            if (bandOnRight) {
                if (!bandLocationChanged) {
                    device.ecgScale = 1;
                } else {
                    device.ecgScale = -1;
                }
            } else {
                if (bandLocationChanged) {
                    device.ecgScale = 1;
                } else {
                    device.ecgScale = -1;
                }
            }

            if (device.debugEnabled)
                Log.d(TAG, "Real time ecg:  band On Right: "+ bandOnRight +" bandLocationChanged: "+bandLocationChanged+" leftRight: "+device.ecgScale );

            device.setNotification(device.ecgCharacteristic, true);

            // When bondRetry is set, the log streams are closed and the files marked closed both
            // before start and after stop.
            if (device.bondRetry) {
                if (isFileLoggingEnabled()) {
                    try {
                        device.ecgFileStream.close();
                        device.diagFileStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                device.setFileOpen(false);
            }

            // Reset before the first start command so that any later rise means ECG data actually
            // arrived.
            device.retryCount = 0;
            device.sendCommand( device.commandBytes[ 0]);

            // if there is no realtime ECG data in the first few seconds, attempt a retry
            // by sending a "start realtime ECG" command again
            int time = device.ecgIndex;
            // Last retryCount seen; the startup phase ends as soon as this becomes non-zero.
            int previous = 0;

            // Example with ecgIndex 10: a one-second tick counts down 9, 8, ..., and at 5 (10 / 2)
            // the start command is resent once if connected; an odd 7 resends at 3.
            while (time > 0 && device.ecgRunning && previous == 0) {
                if (device.bleManager.isAborted()) break;
                elapsedSeconds = time;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    // An interrupt during startup ends the wait at once; the stop command is still
                    // sent afterwards.
                    break;
                }
                if (device.retryCount > previous) {
                    previous = device.retryCount;
                } else {
                    --elapsedSeconds;
                    if (elapsedSeconds == device.ecgIndex / 2 && device.connectedFlag) {
                        if (device.debugEnabled)
                            Log.i(TAG, "realtimeECG no data - retry");
                        device.sendCommand( device.commandBytes[ 0]);
                    }
                }

                time = elapsedSeconds;
            }

            // keep going while data arrives, give up after 4 seconds without new data
            int idleSeconds = 4;

            // Watchdog phase: each second with new data resets the budget to 4. After three silent
            // seconds the start command is resent, and after four the run ends; this phase also
            // runs for up to 4 seconds when no data ever came.
            while (idleSeconds > 0 && device.ecgRunning) {
                if (device.bleManager.isAborted()) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                if (device.retryCount > previous)
                {
                    previous = device.retryCount;
                    idleSeconds = 4;
                }
                else {
                    --idleSeconds;
                    if (idleSeconds == 1 && device.connectedFlag) {
                        if (device.debugEnabled)
                            Log.i(TAG, "realtimeECG no data - retry");

                        device.sendCommand(device.commandBytes[0]);
                    }
                }
            }

            // stop the realtime ECG
            device.sendCommand(device.commandBytes[1]);

            if (device.bondRetry)
            {
                if (isFileLoggingEnabled())
                {
                    try
                    {
                        device.ecgFileStream.close();
                        device.diagFileStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                device.setFileOpen(false);
            }

            try {
                // Short pause after the stop command before the bond is checked for the result.
                Thread.sleep(100L);
            } catch (Exception ie)
            {
                ie.printStackTrace();
            }

            // A lost bond means abort or lost connection. ecgRunning still true means the loops
            // timed out: no data if retryCount stayed 0, data stopped otherwise. ecgRunning
            // cleared elsewhere means a normal end.
            if (!this.device.isBond())
            {
                if (this.device.bleManager.isAborted())
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedAbort;
                else
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
            }
            else if (device.ecgRunning){
                if (device.retryCount == 0)
                    device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNoData;
                else
                    device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
            }
            else
                device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;

            device.setNotification(device.ecgCharacteristic, false);
            device.ecgRunning = false;
            device.fwChecksumOk = false;
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            // Two 122 messages go out in this order: arg 5 first, then arg 4 carrying ecgResult.
            if (device.bleHandler != null) {
                device.bleHandler.onDataReceived(122, 5, 0, null);
                device.bleHandler.onDataReceived(122, 4, 0, device.ecgResult);
            }
            else {
                if (device.handler != null)
                    device.handler.obtainMessage(122, 5, 0).sendToTarget();
                if (device.handler != null)
                    device.handler.obtainMessage(122, 4, 0, device.ecgResult).sendToTarget();
            }

            return "realtime ECG";
        }

        @Override
        public final Object call(){
            return runRealtimeEcg();
        }
    }

    /**
     * Reads the battery characteristic and waits up to waitForAck(6000, 25) for its
     * acknowledgement; busy status is released on every path.
     */
    final class BatteryRequest implements Callable {
        private SeagullDevice device;

        public BatteryRequest() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if (this.device.isBond()) {
                this.device.sendCharacteristic(this.device.batteryCharacteristic);

                // The result is kept in batteryAcknowledged as well as used right here.
                this.device.batteryAcknowledged = this.device.bleManager.waitForAck(6000, 25);

                if (this.device.batteryAcknowledged) {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (this.device.handler != null)
                        this.device.handler.obtainMessage(107, batteryLevel, 0).sendToTarget();

                    // A pending bond is finished by the first acknowledged battery read.
                    if (this.device.bondPending) {
                        this.device.setBondPending(false);
                        this.device.bleManager.setConnectionState(13);
                    }

                    return "battery";
                } else {
                    // The task carries on to release busy status and returns the same tag as on
                    // success, so callers cannot tell failure from the return value.
                    Log.w(TAG, "battery fail!, possilbe disconnected");
                }
            }

            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    private final class CurrentCountTask implements Callable {
        private SeagullDevice device;

        public CurrentCountTask() { this.device = SeagullDevice.this;}

        /**
         * Using this constructor sets countPending on the device, switching count requests to the
         * real-time pedometer command.
         */
        public CurrentCountTask(boolean realtimeCountingOnly)
        {
            this.device = SeagullDevice.this; SeagullDevice.this.countPending = true;
        }

        /**
         * Enables history notifications, sends the count command, then polls countReceived in 50
         * ms ticks, resending after 5 and 10 seconds and giving up after about 15 seconds.
         */
        private String requestCount()
        {
            if (this.device.isBond())
            {

                if (this.device.countPending)
                {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
                }
                else
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_CURRENTCOUNT);

                // Start listening for the count "data"
                this.device.setNotification(this.device.historyCharacteristic, true);

                try
                {
                    // Lets the notification setting take effect before the command is sent.
                    Thread.sleep(300L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                // Cleared only after notifications are on, so only a reply to this request ends
                // the wait.
                this.device.setCountReceived(false);

                if (this.device.countPending)
                {
                    if (this.device.debugEnabled) Log.i(TAG, "TGBleManager State: realtime PED in progress");

                    this.device.sendCommand((byte) 17);
                }
                else
                {
                    if (this.device.debugEnabled)
                        Log.i(TAG, "TGBleManager State: currentCount in progress");

                    this.device.sendCommand(this.device.commandBytes[6]);
                }

                // Counts 50 ms ticks: 100 is 5 s, 200 is 10 s, and the timeout check fires when
                // time passes 300, about 15 s.
                int time = 0;
                while (true)
                {
                    if (this.device.countReceived||this.device.bleManager.isAborted())
                        break;

                    // retry after 5 and after 10 seconds without a response
                    if ((time == 100) || (time == 200))
                    {
                        if (this.device.debugEnabled)
                            Log.i(TAG, "TGBleManager State: no response - retry");

                        if (this.device.countPending)
                            this.device.sendCommand((byte) 17);
                        else
                            this.device.sendCommand(this.device.commandBytes[6]);
                    }

                    try
                    {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        // An interrupt leaves the loop and falls through to the success path
                        // below.
                        break;
                    }

                    // Losing the bond mid-wait is reported the same way as a timeout.
                    if ((time > 300) || (!this.device.isBond())) // if greater than 15 seconds then stop
                    {
                        this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        this.device.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleCurrentCountRequestTimedOut;

                        if (this.device.handler != null)
                            this.device.handler.obtainMessage(6, this.device.exceptionEvent).sendToTarget();

                        // The timeout goes to both the Handler and the EventBus; this path is the
                        // only one that returns "fail".
                        this.device.eventBus.post(new ExceptionEvent(this.device.exceptionEvent));

                        return "fail";
                    }

                    ++time;
                }
            }
            else
            {
                // Without a bond no request is sent; the state is reported as message 6 and busy
                // status is still released below.
                if (this.device.handler != null)
                    this.device.handler.obtainMessage(6, Integer.valueOf(this.device.bleManager.getConnectionState())).sendToTarget();
            }

            // Reached after a reply, an abort, an interrupt or a missing bond.
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            return "currentCount";
        }

        @Override
        public final Object call()
        {
            return requestCount();
        }
    }

    /**
     * Starts an erase and schedules EraseTimerTask 6 seconds later, passing this task to it.
     */
    final class EraseTask implements Callable {
        SeagullDevice device = SeagullDevice.this;

        public EraseTask() {
        }

        @Override
        public final Object call() {
            if (!this.device.isBond()) {
                if (this.device.handler != null) {
                    this.device.handler.obtainMessage(6, Integer.valueOf(this.device.bleManager.getConnectionState())).sendToTarget();
                }

                // Busy status is released here only when there is no bond; after a sent erase it
                // stays BUSY_STATUS_ERASE when this task returns.
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else {
                if (this.device.debugEnabled) {
                    Log.d(TAG, "BUSY_STATUS_ERASE begin");
                }

                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                this.device.setNotification(this.device.historyCharacteristic, true);
                this.device.sendCommand(this.device.commandBytes[3]);
                // schedule a 6-second timer task for this erase
                if (this.device.eraseTimer == null)
                    this.device.eraseTimer = new Timer();

                this.device.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
            }

            return "erase";
        }
    }

    final class ProfileRequest implements Callable {
        private SeagullDevice device;
        /**
         * Stays TGSendUnexpectedEvent, and is reported that way, when there is no bond or no
         * characteristic.
         */
        private SeagullEnumInfo.TGsendResult result;
        private BluetoothGattCharacteristic characteristic;
        private int mode;

        public ProfileRequest(BluetoothGattCharacteristic characteristic, int mode) {
            this.device = SeagullDevice.this;
            this.result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
            this.characteristic = characteristic;
            this.mode = 0;
        }

        /**
         * Packs the static profile fields, the weekday and the current time into one 20-byte
         * value, writes it, waits for an acknowledgement and always posts message 112 with the
         * result.
         */
        @Override
        public final Object call() {
            if (!this.device.isBond()) {
                Log.e(TAG, "Sercurity Token is not in place!");
            } else {
                // day of the week, Monday = 1 ... Sunday = 7
                Calendar cal = Calendar.getInstance();
                // Calendar gives Sunday 1 through Saturday 7; after the shift Monday is 1,
                // Saturday 6, and Sunday's 0 is mapped to 7.
                int day = cal.get(Calendar.DAY_OF_WEEK);

                if ((day > 0) && (day < 8))
                {
                    --day;
                    if (day == 0) day = 7;
                }
                else
                    day = 0;

                if (this.characteristic != null) {
                    int currentAge;

                    byte[] userCfg = new byte[20];
                    byte[] timeNow = new byte[20];

                    // Cleared first so that only a failed write below leaves it set, marking the
                    // profile for another attempt.
                    ageChanged = false;

                    setDeviceReady(false);

                    this.device.updateAge();
                    currentAge = age;

                    if (this.device.debugEnabled) {
                        Log.i(TAG, "Age:" + this.device.getAge());
                    }


                    // Bytes 0 to 3 are age, height, then weight high and low; height is truncated
                    // to one byte.
                    userCfg[0] = (byte)age;
                    userCfg[1] = (byte)height;
                    userCfg[2] = (byte)(weight / 256);
                    userCfg[3] = (byte)weight;

                    Log.d(TAG, "height: " + height + "  (byte) height" + (byte)height);

                    if (walkingStepLength != 0 && runningStepLength != 0) {
                        userCfg[4] = (byte)walkingStepLength;
                        userCfg[5] = (byte)runningStepLength;
                    } else {
                        userCfg[4] = 0;
                        userCfg[5] = 0;
                    }

                    if (this.device.debugEnabled) {
                        Log.i(TAG, "setUserProfile: using CONFIGURED step length, walking: " + userCfg[4] + " , running: " + userCfg[5]);
                    }

                    // Byte 6 is 1 or 0 from ecgEnabled.
                    if (ecgEnabled) {
                        userCfg[6] = 1;
                    } else {
                        userCfg[6] = 0;
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The formatted time is parsed as a 14-digit decimal number, year first and
                    // seconds last.
                    long tt = Long.parseLong(dateFormat.format(new Date()));

                    if (this.device.debugEnabled) {
                        Log.i(TAG, "Date: " + tt);
                    }

                    // Modes 1 to 3 replace the current time with fixed byte sets; any other mode
                    // uses the BCD form of tt.
                    if (this.mode == 1) {
                        timeNow[0] = 0;
                        timeNow[1] = 0;
                        timeNow[2] = 0;
                        timeNow[3] = 0;
                        timeNow[4] = 35;
                        timeNow[5] = 89;
                        timeNow[6] = 88;
                        timeNow[7] = 0;
                    } else if (this.mode == 2) {
                        timeNow[0] = 0;
                        timeNow[1] = 0;
                        timeNow[2] = 0;
                        timeNow[3] = 0;
                        timeNow[4] = 22;
                        timeNow[5] = 89;
                        timeNow[6] = 87;
                        timeNow[7] = 0;
                    } else if (this.mode == 3) {
                        timeNow[0] = 0;
                        timeNow[1] = 0;
                        timeNow[2] = 0;
                        timeNow[3] = 0;
                        timeNow[4] = 1;
                        timeNow[5] = 89;
                        timeNow[6] = 88;
                        timeNow[7] = 0;
                    } else {
                        // The BCD bytes of tt are cut to 8 and the last one zeroed; only
                        // timeNow[4] to [6] are used below.
                        byte[] bcdDate = ByteUtil.toBcd(tt);
                        // keep the first 8 bytes
                        bcdDate = Arrays.copyOf(bcdDate, 8);
                        // force the last byte to be 0
                        bcdDate[7] = 0;
                        System.arraycopy(bcdDate, 0, timeNow, 0, bcdDate.length);
                    }

                    userCfg[7] = timeNow[4];
                    userCfg[8] = timeNow[5];
                    userCfg[9] = timeNow[6];

                    // Seconds since the epoch, written big-endian into bytes 10 to 13; only the
                    // low 32 bits fit, so 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
                    long seconds = cal.getTimeInMillis() / 1000;

                    if (this.device.debugEnabled) {
                        Log.i(TAG, "Seconds from 1/1/1970: " + seconds);
                    }

                    userCfg[10] = (byte)((int)(seconds >> 24 & 255));
                    userCfg[11] = (byte)((int)(seconds >> 16 & 255));
                    userCfg[12] = (byte)((int)(seconds >> 8 & 255));
                    userCfg[13] = (byte)((int)(seconds & 255));

                    userCfg[14] = (byte)(birthYear / 256);
                    userCfg[15] = (byte)birthYear;
                    userCfg[16] = (byte)birthMonth;
                    userCfg[17] = (byte)birthDay;



                    userCfg[18] = this.device.readReserved();

                    // Byte 19 bit layout: bit 0 imperial units, bit 1 device ready, bit 2 band on
                    // the left, bits 5 to 7 weekday. Example: imperial, not ready, left band,
                    // Wednesday (3) gives 1 | 4 | 96 = 101.
                    byte unitAndReady = 0;

                    if (displayImperialUnits) unitAndReady = 1;
                    if (deviceReady) unitAndReady |= 2;

                    if (bandOnRight) {
                        userCfg[19] = (byte)(unitAndReady | day << 5);
                    } else {
                        userCfg[19] = (byte)(unitAndReady | day << 5 | 4);
                    }

                    if (this.device.debugEnabled) {
                        Log.i(TAG, "User cfg to be written: Age- " + userCfg[0] + ", Height- " + userCfg[1] + ", Weight- " + userCfg[2] + " " + userCfg[3] + ", Walking- " + userCfg[4] + ", Running- " + userCfg[5] + ", Gender- " + userCfg[6] + ", TIME- " + userCfg[7] + " " + userCfg[8] + " " + userCfg[9] + ", GMT- " + userCfg[10] + " " + userCfg[11] + " " + userCfg[12] + " " + userCfg[13] + ", Birthday- " + userCfg[14] + " " + userCfg[15] + " " + userCfg[16] + " " + userCfg[17] + ", Reserved- " + userCfg[18] + ", 19- " + userCfg[19]);
                    }

                    this.characteristic.setValue(userCfg);
                    this.device.writeCharacteristic(this.characteristic);
                    // Waits for the write acknowledgement; no reply gives
                    // TGSendFailedNoAcknowledgement.
                    this.device.ecgFileOpen = this.device.bleManager.waitForAck(6000, 25);
                    if (this.device.ecgFileOpen) {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
                    } else {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
                        Log.e(TAG, "Profile set fail!");
                        ageChanged = true;
                    }
                } else {
                    Log.w(TAG, "setUserCfg: OOPS no characteristic");
                }
            }

            // Sent on every path, including a missing bond or a missing characteristic.
            if (this.device.handler != null) {
                this.device.handler.obtainMessage(112, this.result).sendToTarget();
            }

            return "Profile Update";
        }
    }
}
