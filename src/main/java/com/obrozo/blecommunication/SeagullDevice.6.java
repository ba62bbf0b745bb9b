/*
 * Drives one band over BLE GATT. release caches the discovered characteristics by UUID, and
 * applyCharacteristic routes every read or notified value into parseCharacteristic. Bonding and
 * erasing run as tasks submitted to bleManager. parseCharacteristic dispatches on the
 * characteristic UUID: it fills the static device-info strings and battery level, queues realtime
 * packets, tracks a sync through start and ending flash headers, and decodes current-count
 * packets. Results leave as Messages to the optional Handler or as events on the EventBus. The
 * bleManager busy status is the shared state: adoptBond and EraseTask set it, and the count and
 * erase-acknowledgement paths set it back to free.
 */
package com.obrozo.blecommunication;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;

import de.greenrobot.event.EventBus;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device{
    static final String TAG = SeagullDevice.class.getSimpleName();
    TGBleManager bleManager = null;
    /**
     * Static: the address passed to setAddress, shared by every instance.
     */
    private static String advName;
    Handler handler = null;
    EventBus eventBus = null;
    /**
     * Hex text of the value read from characteristicUuid; it becomes the short serial when the
     * serial number reads as fourteen F characters.
     */
    private static String mfgId;
    /**
     * Raw value last read from the pedServiceUuid characteristic; each read replaces it.
     */
    private byte[] buffer;
    /**
     * Bytes received during the sync for Ped; dataByteCount, diagBytesRead and fatburnTrainingZone
     * are the ECG, Diag and Sleep counterparts, logged and summed when the ending header arrives.
     */
    private int receivedBandCount1;
    private int dataByteCount;
    /**
     * Raw list of byte arrays: each non-empty packet from the realtimeServiceUuid characteristic
     * is appended in arrival order.
     */
    ArrayList dataQueue;
    /**
     * Id byte (index 19) of the last flash header of at least 20 bytes.
     */
    private int headerId;
    DeviceSettings settings;
    /**
     * Expected Ped byte count of the current sync, taken from the start header and overwritten by
     * the ending header; historyIndex, ecgHeartRate and fatburnHr hold the ECG, Diag and Sleep
     * counts the same way.
     */
    private int pedStepIndex;
    private int historyIndex;
    private int ecgHeartRate;
    private int fatburnTrainingZone;
    /**
     * Set once a second (0xBB) count packet has been handled.
     */
    private boolean countReceived;
    private int diagBytesRead;
    private int fatburnHr;
    /**
     * When set at the ending header, the sync result becomes TGsyncResultErrorFlashCorrupt instead
     * of normal.
     */
    private boolean corruptRecord;
    /**
     * Two-byte big-endian values from the first (0xAC) count packet: A from bytes 5–6, C from 7–8,
     * B from 9–10.
     */
    private int currentCountA;
    private int currentCountB;
    private int currentCountC;
    /**
     * True while the next accepted flash header is to be taken as the start of a sync rather than
     * its end.
     */
    private boolean awaitingSyncHeader;

    private SeagullEnumInfo.TGsyncResult syncResult;
    private boolean bondPending = false;
    private boolean bondRetry;
    /**
     * Set through setMode; adoptBond treats 0, 1 and 2 differently.
     */
    private int bondMode;

    /**
     * Full serial number string read from the Serial Number characteristic; static, so every
     * instance sees the same value.
     */
    private static String deviceName;
    private static String deviceModel;
    private static String shortSerialNumber;
    private static String fwVersion;      //FW
    private static String softwareVersion; //SW
    /**
     * Holds the Model Number string read in parseCharacteristic.
     */
    private static String bondedDeviceName;
    /**
     * Holds the Hardware Revision string read in parseCharacteristic.
     */
    private static String firmwareVersion; //HW
    /**
     * Holds the Manufacturer Name string read in parseCharacteristic.
     */
    private static String bondedDeviceSn;
    /**
     * Unsigned first byte of the Battery Level value, 0 to 255 as read.
     */
    private static int batteryLevel;

    boolean debugEnabled = false;
    private  boolean realtimeEnabled;
    /**
     * When set, the second count packet keeps history notifications on, leaves the busy status
     * alone and replaces rand with (B + C) << 2.
     */
    private boolean countPending;
    /**
     * Sum of the four expected sizes taken from the start flash header.
     */
    private int ecgSampleIndex;
    /**
     * Volatile so a write on one thread is seen by the thread handling notifications; while set,
     * flash headers drive the sync state in parseCharacteristic.
     */
    private volatile boolean disconnecting;
    /**
     * Standard Bluetooth SIG characteristics: Model Number, Serial Number, Firmware, Hardware and
     * Software Revision, Manufacturer Name and, below, Battery Level; each is decoded in
     * parseCharacteristic.
     */
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * Vendor-specific 128-bit UUIDs compared in release and parseCharacteristic.
     */
    private UUID serviceUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    /**
     * In release a null value here matches nothing, since it is passed to UUID.equals as the
     * argument.
     */
    private UUID ecgServiceUuid;
    private UUID pedServiceUuid;
    private UUID ecgNotifyUuid;
    private UUID ecgDataUuid;
    private UUID ignoredCharUuid;
    private UUID ignoredFirstUuid;
    private UUID historyUuid;
    private UUID flashHeaderUuid;
    private UUID ignoredSecondUuid;
    private UUID realtimeServiceUuid;
    private UUID characteristicUuid;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    /**
     * Filled by release from the discovered services; the field each UUID lands in is fixed by
     * release's branch list, not by these names.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic2;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic ecgDataCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic2;
    private BluetoothGattCharacteristic handshakeCharacteristic;
    private BluetoothGattCharacteristic ecgCharacteristic;
    BluetoothGattCharacteristic historyCharacteristic;
    BluetoothGattCharacteristic profileCharacteristic;
    BluetoothGattCharacteristic realtimeCharacteristic;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
    private BluetoothGattCharacteristic bondCharacteristic;
    private BluetoothGattCharacteristic diagnosticCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic userProfileCharacteristic;
    /**
     * Erase timeout: created lazily by EraseTask, then cancelled and cleared when the
     * acknowledgement arrives, so a later erase builds a fresh Timer.
     */
    Timer eraseTimer;

    /**
     * Returns the static deviceModel, the same for every instance.
     */
    public static String getProductID() {
        return deviceModel;
    }

    /**
     * Starts bonding: checks the connection and any existing bond, validates devId, applies
     * bondMode, then marks the manager busy and queues a BondTask. SUCCESS means the task was
     * queued or the bond already existed; the bond outcome arrives later. userId is not read here.
     */
    public TGReturnCode adoptBond(String devId, String userId) {

        if (debugEnabled) {
            Log.d(TAG, "adoptBond called");
        }

        if (!isConnected()) {
            Log.e(TAG, "adoptBond: Device is not ready");
            return TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        }
        // Already bonded counts as success, so repeated calls return SUCCESS without queuing
        // another task.
        if (isBond()) {
            if (debugEnabled) {
                Log.i(TAG, "adoptBond: current state is bonded, adoptBond abort");
            }
            return TGReturnCode.SUCCESS;
        }
        // A null devId is reported three ways: Handler message 111 with arg1 3, a BondEvent with
        // code 3 on the EventBus, and the PARAMETER_ERROR return.
        if (devId == null) {
            Log.e(TAG, "Bonding: ---> illegal arguments");
            if (handler != null) {
                handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat).sendToTarget();
            }
            eventBus.post(new BondEvent(3, null, SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat));
            return TGReturnCode.PARAMETER_ERROR;
        }

        // Always true here, since the bonded case returned above.
        if (!isBond()) {
            // In mode 2 the wrist side is read first and bondMode is tested again, so the bond is
            // refused with a read-back timeout unless readWristSide moved bondMode off 2.
            if (bondMode == 2) {
                readWristSide();
            }
            if (bondMode == 2) {
                if (handler != null) {
                    handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut).sendToTarget();
                }

                eventBus.post(new BondEvent(3, null, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                return TGReturnCode.ERROR;
            }

            // Mode 0 always resets settings, passing the current time in seconds since the epoch.
            if (bondMode == 0) {
                settings.reset(System.currentTimeMillis() / 1000);

            } else if (bondMode == 1) {
                // Mode 1 resets only when settings.firmwareVersion differs from the serial string
                // in deviceName, and passes milliseconds; deviceName must already have been read,
                // or equals throws a NullPointerException.
                String storedVersion = settings.firmwareVersion;
                if (!deviceName.equals(storedVersion)) {

                    settings.reset(System.currentTimeMillis());
                }
            }

            // Busy status goes to BOND before the task is queued; both steps run while holding
            // this instance's monitor.
            synchronized (this) {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
                BondTask bondTask = new BondTask(devId);
                bleManager.submitTask(bondTask);
            }
        }
        return TGReturnCode.SUCCESS;

    }


   /**
    * Erases band data when bonded. Without a bond it reports the connection state and frees the
    * manager. With one it enters ERASE, turns on history notifications so the acknowledgement
    * reaches parseCharacteristic, sends entry 3 of commandBytes and arms a 6 s timeout.
    */
   final class EraseTask implements Callable {

       /**
        * Alias of the enclosing instance, used for all field access.
        */
       SeagullDevice device = SeagullDevice.this;

       public EraseTask() {}

       @Override
       public final Object call() {

           if (!device.isBond()) {
               if (device.handler != null) {
                   // Message 6 carries the connection state boxed as an Integer.
                   device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
               }

               device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
           } else {
               if (device.debugEnabled) {
                   Log.d(TAG, "BUSY_STATUS_ERASE begin");
               }

               device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
               device.setNotification(device.historyCharacteristic, true);
               device.sendCommand(device.commandBytes[3]);

               // The Timer is reused while non-null; the acknowledgement path cancels it and sets
               // it to null.
               if (device.eraseTimer == null) {
                   device.eraseTimer = new Timer();
               }
               // timeout for the erase acknowledgement of the band
               device.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
           }

           // Fixed result string returned to whoever runs the Callable.
           return "erase";
       }
   }


    /**
     * Passes the command and eight zero bytes to sendHandshake.
     */
    final void sendCommand(byte command) {
       this.sendHandshake(command, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }
    /**
     * Four argument bytes follow the command, then four zero bytes.
     */
    final void sendCommand(byte command, byte b1, byte b2, byte b3, byte b4) {
       this.sendHandshake(command, b1, b2, b3, b4, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    // the command byte is always 0xFF, followed by both times big-endian
    final void sendCommandWithTimes(byte command, long fromDate, long toDate) {
       // Only the low 32 bits of each time are sent. Example: fromDate 0x12345678 gives bytes
       // 0x12, 0x34, 0x56, 0x78.
       this.sendHandshake((byte) -1, (byte) ((fromDate & 0xFF000000) >> 24), (byte) ((fromDate & 0x00FF0000) >> 16), (byte) ((fromDate & 0x0000FF00) >> 8), (byte) (fromDate & 0x000000FF),
               (byte) ((toDate & 0xFF000000) >> 24), (byte) ((toDate & 0x00FF0000) >> 16), (byte) ((toDate & 0x0000FF00) >> 8), (byte) (toDate & 0x000000FF));
    }

    @Override
    final void setMode(int i) {
       // Read by adoptBond to choose how settings are reset.
       bondMode = i;
    }

    @Override
    final void applyCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Every characteristic read or notification goes through parseCharacteristic.
        parseCharacteristic(characteristic);
    }

    @Override
    final void release() {
        // Walks every discovered service and caches each characteristic whose UUID matches a
        // field. The first matching branch wins, so branch order decides the target if two UUID
        // fields are equal. Unmatched characteristics are only logged.
        for (BluetoothGattService gattService : bleManager.getServices()) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                Log.d(TAG, "UUIDs: " + characteristic.getUuid());
                if (characteristic.getUuid().equals(ecgDataUuid)) {
                    ecgDataCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(ignoredCharUuid)) {
                    // not kept
                }
                else if (characteristic.getUuid().equals(flashHeaderUuid)) {
                    flashHeaderCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(ignoredFirstUuid)) {
                    // not kept
                }
                else if (characteristic.getUuid().equals(ignoredSecondUuid)) {
                    // not kept
                }
                else if (characteristic.getUuid().equals(ecgServiceUuid)) {
                    realtimeCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(notifyUuid)) {
                    profileCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(historyUuid)) {
                    historyCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(pedServiceUuid)) {
                    bondCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(notifyCharUuid)) {
                    userProfileCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(ecgNotifyUuid)) {
                    ecgCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(serviceUuid)) {
                    handshakeCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(serialNumberUuid)) {
                    // The Serial Number characteristic is stored as commandCharacteristic. Model
                    // Number goes to batteryCharacteristic2, Firmware Revision to
                    // dataCharacteristic, Software Revision to responseCharacteristic and Hardware
                    // Revision to commandCharacteristic2.
                    commandCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(modelNumberUuid)) {
                    batteryCharacteristic2 = characteristic;
                }
                else if (characteristic.getUuid().equals(firmwareRevisionUuid)) {
                    dataCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(softwareRevisionUuid)) {
                    responseCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(hardwareRevisionUuid)) {
                    commandCharacteristic2 = characteristic;
                }
                else if (characteristic.getUuid().equals(manufacturerNameUuid)) {
                    manufacturerNameCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(batteryLevelUuid)) {
                    Log.e(TAG,"find batteryLevelCharacterisc");
                    batteryCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(characteristicUuid)) {
                    Log.e(TAG,"find vibrationLSQSCharacteristic");
                    diagnosticCharacteristic = characteristic;
                }
            }
        }
    }

    @Override
    final void setHandler(Handler handler) {
        // May stay null; every send below checks handler first.
        this.handler = handler;
    }

    @Override
    final void setAddress(String address) {
       // Stored in the static advName, shared across instances.
       advName = address;
    }

    @Override
    final void setEnabled(boolean state) {
       // Turns the verbose Log output on or off; most error and warning logs print regardless.
       debugEnabled = state;
    }

    /**
     * Dispatches one characteristic value by UUID. The chain is if-else, so each value is handled
     * by exactly one branch, and anything unmatched is only logged in debug mode.
     */
    private void parseCharacteristic(BluetoothGattCharacteristic characteristic) {

        // Realtime packets are not decoded here; they are queued on dataQueue.
        if (realtimeServiceUuid.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            if ((data != null) && (data.length > 0)) {
                dataQueue.add(data);
            }
        }

        else if (flashHeaderUuid.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();

            // Shorter headers are ignored entirely. Sizes are big-endian: Ped in bytes 1–4, ECG in
            // 5–8, Diag in 9–10, Sleep in 11–12, with the id in byte 19. Example: bytes 1–4 of 00
            // 00 01 2C give Ped 300.
            if ((data != null) && (data.length >= 20)) {
                int dataLayout = data[0] & 0xFF;

                int availableDataPed = ((data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 |
                                        (data[3] & 0xFF) << 8 | (data[4] & 0xFF));

                int availableDataEcg = ((data[5] & 0xFF) << 24 | (data[6] & 0xFF) << 16 |
                                        (data[7] & 0xFF) << 8 | (data[8] & 0xFF));

                int availableDataDiag = ((data[9] & 0xFF) << 8 | (data[10] & 0xFF));

                int availableDataSleep = ((data[11] & 0xFF) << 8 | (data[12] & 0xFF));

                headerId = data[19] & 0xFF;

                // the starting flash header carries start_id, the ending one its complement
                int start_id = settings.startId & 0xFF;
                // Example: startId 0x5A gives stop_id 0xA5. An 8-bit value always differs from its
                // complement, so a header never matches both ids.
                int stop_id = ~start_id & 0xFF;


                if (debugEnabled) {
                    Log.i(TAG, "curr_start_id: " + start_id + ", curr_stop_id: " + stop_id);
                }
                // Headers whose id is neither 0 nor the current start or stop id are dropped as
                // stale.
                if ((this.headerId == 0) || this.headerId == start_id || this.headerId == stop_id) {   // zero header on old builds
                    if (this.headerId == 0) {
                        Log.w(TAG, "OLD FW -- SUPPRESSING STALE FLASH HEADER TEST");
                    }

                    if (debugEnabled) {
                        Log.w(TAG, "Data Header Analyzing...");
                        Log.i(TAG, " --- DATA layout  : " + dataLayout);
                        Log.i(TAG, " --- DATA available for SYNC: Ped  : " + availableDataPed);
                        Log.i(TAG, " --- DATA available for SYNC: ECG  : " + availableDataEcg);
                        Log.i(TAG, " --- DATA available for SYNC: Diag : " + availableDataDiag);
                        Log.i(TAG, " --- DATA available for SYNC: Sleep: " + availableDataSleep);
                    }

                    // First header of a sync: its sizes become the expected totals, ecgSampleIndex
                    // gets their sum and realtimeEnabled is set. Example: Ped 300, ECG 0, Diag 16
                    // and Sleep 40 give 356.
                    if (this.disconnecting && this.awaitingSyncHeader) {
                        this.pedStepIndex = availableDataPed;
                        this.historyIndex = availableDataEcg;
                        this.ecgHeartRate = availableDataDiag;
                        this.fatburnHr = availableDataSleep;
                        this.ecgSampleIndex = (this.pedStepIndex + this.historyIndex + this.ecgHeartRate + this.fatburnHr);
                        this.awaitingSyncHeader = false;
                        if (debugEnabled) {
                            Log.w(TAG, "Disable the sync_await_header");
                        }

                        this.realtimeEnabled = true;
                    } else if (this.disconnecting) {
                        // Ending header. The inner test rejects a header equal to start_id only
                        // when nothing has been received yet. Given the outer test, that needs id
                        // 0 with start_id 0, which is logged as a duplicate start.
                        if ((this.headerId == 0) || this.headerId == stop_id) {       // ending header, finish the sync
                            if ((this.headerId != start_id) || (this.receivedBandCount1 + this.dataByteCount + this.diagBytesRead + this.fatburnTrainingZone !=
                                    0)) {
                                // The ending header's sizes replace the start header's, with a
                                // debug warning for each one that changed.
                                if (this.pedStepIndex != availableDataPed) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header PED size is different from the start header PED size");
                                    this.pedStepIndex = availableDataPed;
                                }
                                if (this.historyIndex != availableDataEcg) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header ECG size is different from the start header ECG size");
                                    this.historyIndex = availableDataEcg;
                                }
                                if (this.ecgHeartRate != availableDataDiag) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header DIAG size is different from the start header DIAG size");
                                    this.ecgHeartRate = availableDataDiag;
                                }
                                if (this.fatburnHr != availableDataSleep) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header SLEEP size is different from the start header SLEEP size");
                                    this.fatburnHr = availableDataSleep;
                                }


                                // A 20 ms pause is taken on this thread before the sync is marked
                                // finished.
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                                // Clearing disconnecting ends the sync: later headers are only
                                // checked for staleness and change no state.
                                this.disconnecting = false;

                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Ped  : " + this.receivedBandCount1);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: ECG  : " + this.dataByteCount);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Diag : " + this.diagBytesRead);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Sleep: " + this.fatburnTrainingZone);

                                // The result is kept in syncResult; nothing in this method reports
                                // it further.
                                if (this.corruptRecord) {
                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorFlashCorrupt;
                                } else {

                                    this.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
                                }
                            } else {
                                Log.w(TAG, "Receive Duplicate Starting FLASH HEADER -- ignored ---- expected: " + start_id + ", received: " +
                                        this.headerId);
                            }
                        } else if (this.headerId != start_id) {
                            Log.w(TAG, "Receive STALE Ending FLASH HEADER -- ignored ---- expected: " + stop_id + ", received: " +
                                    this.headerId);
                        }
                    }
                } else {
                    Log.w(TAG, "Receive STALE FLASH HEADER -- ignored ---- expected: " + start_id + ", received: " + this.headerId);
                }


                if (this.debugEnabled) {
                    Log.i(TAG, Arrays.toString(data));
                }
            }
        }
        else if (historyUuid.equals(characteristic.getUuid())) {
            // History notifications carry count packets and the erase acknowledgement. Byte 2
            // selects the kind, so values under 3 bytes are dropped.
            if (this.debugEnabled) {
                Log.i(TAG, "Count analyze");
            }
            byte[] data = characteristic.getValue();
            if (this.debugEnabled) {
                Log.i(TAG, Arrays.toString(data));
            }
            if (this.debugEnabled) {
                Log.d(TAG, " analyzeRealtimeCount called");
            }

            if (data == null || data.length < 3) {
                return;
            }

            // First count packet (0xAC, more than 10 bytes): it only stores A, B and C for use
            // with the second packet.
            if (data.length > 10 && (data[2] & 0xFF) == 0xAC) {
                if (this.debugEnabled) {
                    Log.i(TAG, "TGBleManager State: first current count package received");
                }
                this.currentCountA = (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
                this.currentCountB = (data[9] & 0xFF) << 8 | (data[10] & 0xFF);
                this.currentCountC = (data[7] & 0xFF) << 8 | (data[8] & 0xFF);
            } else if (data.length > 10 && (data[2] & 0xFF) == 0xBB) {
                if (this.debugEnabled) {
                    Log.i(TAG, "TGBleManager State: second current count package received");
                }
                // Unless a count is pending, notifications are switched off after the second
                // packet, followed by a 500 ms pause on this thread.
                if (!this.countPending) {
                    setNotification(historyCharacteristic, false);

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Timestamp text from the formatter held by ByteUtil.formatHolder.
                String ts = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date());
                // Two-byte big-endian fields: sc from bytes 0–1, cc from 4–5, sm from 6–7, rm from
                // 8–9; rand and sk are the single unsigned bytes 3 and 10. Example: bytes 0–1 of
                // 01 F4 give sc 500.
                int sc = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
                int rand = data[3] & 0xFF;

                int cc = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
                int sm = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                int rm = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);
                int sk = data[10] & 0xFF;

                if (bleManager.getBusyStatus() != TGBusyStatus.BUSY_STATUS_SYNC) { // don't send current count during sync
                    // With a pending count, rand is replaced by (B + C) << 2 from the first
                    // packet; B 3 and C 5 give 32.
                    if (countPending) {
                        int diff = this.currentCountB + this.currentCountC;
                        rand = diff << 2;
                    }

                    // Eight messages 123 go out in this order. arg1 tags the field (0 timestamp as
                    // obj, 4 sc, 5 rand, 1 cc, 3 sm, 7 A, 2 rm, 6 sk) and arg2 carries the value.
                    if (handler != null) {
                        handler.obtainMessage(123, 0, 0, ts).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 4, sc, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 5, rand, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 1, cc, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 3, sm, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 7, currentCountA, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 2, rm, Integer.valueOf(0)).sendToTarget();
                    }
                    if (handler != null) {
                        handler.obtainMessage(123, 6, sk, Integer.valueOf(0)).sendToTarget();
                    }
                }

                // Set even when the messages were held back during a sync.
                this.countReceived = true;

                // A pending count leaves the busy status for its caller to release.
                if (!this.countPending) {
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                }
            } else if (isAllSameByte(data, (byte) 0xFE)) { // erase acknowledged by the band
                // Acted on only while an erase timeout is armed; with no erase in progress the
                // acknowledgement changes nothing.
                if (this.eraseTimer != null) {
                    this.eraseTimer.cancel();
                    this.eraseTimer = null;

                    setNotification(historyCharacteristic, false);

                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (handler != null) {
                        // Message 128 reports a normal erase. The cancelled Timer discards the
                        // scheduled timeout task, so it does not fire.
                        handler.obtainMessage(128, SeagullEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
                    }

                    if (this.debugEnabled) Log.d(TAG, "MSG_DATA_ERASED sent in analyzeRealtimeCount");
                }
            }
            else if((data[2] & 0xFF) == 0xFF){
                // A 0xFF type byte is only logged.
                Log.i(TAG, "% abort comment %" );
            }
        }
        else if (ecgNotifyUuid.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();

            if ((data != null) && (data.length > 0)) {
                // Non-empty ECG notifications are decoded by handleEcgPacket.
                handleEcgPacket(data);
            }
        }
        else if (pedServiceUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "didRead: SecurityToken: " + characteristic.getUuid() + " ---> " + characteristic.getValue());
            }

            // The raw value replaces buffer with no parsing.
            buffer = characteristic.getValue();

        }
        else if (serialNumberUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "Serial num analyze");
            }

            // Decoded with the platform default charset.
            deviceName = new String(characteristic.getValue());

            // Short serial rules: empty gives a fixed placeholder, fourteen F characters give
            // mfgId, a string longer than 12 keeps its last 12 characters, and anything else is
            // kept whole. Example: ABCDEFGHIJKLMNOP gives EFGHIJKLMNOP.
            if (deviceName.length() <= 0){
                shortSerialNumber = "missing-sn-bnad";
            }
            else if (deviceName.equals("FFFFFFFFFFFFFF")){
                shortSerialNumber = mfgId;
            }
            else if (deviceName.length() > 12){
                shortSerialNumber = deviceName.substring(deviceName.length()-12);
            }
            else{
                shortSerialNumber = deviceName;
            }

            if (debugEnabled) {
                Log.i(TAG, "Serial num: " + deviceName);
            }
        }
        else if (modelNumberUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "Model num analyze");
            }

            // The Model Number string is kept in bondedDeviceName.
            bondedDeviceName = new String(characteristic.getValue());
            if (debugEnabled) {
                Log.i(TAG, "Model num: " + bondedDeviceName);
            }
        }
        else if (this.firmwareRevisionUuid.equals(characteristic.getUuid())) {
            if (this.debugEnabled) {
                Log.i(TAG, "FW version analyze");
            }

            // The Firmware Revision string is kept in fwVersion.
            fwVersion = new String(characteristic.getValue());
            if (this.debugEnabled) {
                Log.i(TAG, "FW version: " + fwVersion);
            }
        }

        else if (softwareRevisionUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "SW version analyze");
            }

            softwareVersion = new String(characteristic.getValue());

            if (debugEnabled) {
                Log.i(TAG, "SW version: " + softwareVersion);
            }
        }

        else if (hardwareRevisionUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "HW version analyze");
            }

            // The Hardware Revision string is kept in the static firmwareVersion, which is a
            // different field from the settings.firmwareVersion that adoptBond compares.
            firmwareVersion = new String(characteristic.getValue());

            if (debugEnabled) {
                Log.i(TAG, "HW version: " + firmwareVersion);
            }
        }
        else if (manufacturerNameUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "Manufacturer version analyze");
            }

            // The Manufacturer Name string is kept in bondedDeviceSn.
            bondedDeviceSn = new String(characteristic.getValue());

            if (debugEnabled) {
                Log.i(TAG, "Manufacturer version: " + bondedDeviceSn);
            }
        }
        else if (this.batteryLevelUuid.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            if ((value != null) && (value.length > 0)) {
                // Unsigned first byte; a null or empty value leaves the previous level in place.
                batteryLevel = value[0] & 0xFF;
                if (debugEnabled) {
                    Log.i(TAG, "Battery Level: " + batteryLevel);
                }
            }
        }

        else if (characteristicUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "received UUID_VibrationLSQS content ");
            }

            // Hex text of the value becomes mfgId, the short-serial fallback.
            mfgId = ByteUtil.toHex(characteristic.getValue());
            if (debugEnabled) {
                Log.i(TAG, "notification mfgID: " + mfgId);
            }
        }

        else {
            if (debugEnabled) {
                Log.i(TAG, "unexpect value:" + characteristic.getUuid());
            }
        }
    }

}
