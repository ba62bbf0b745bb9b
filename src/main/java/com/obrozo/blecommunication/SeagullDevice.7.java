/*
 * Drives one Bluetooth LE wristband through a shared bleManager. Public request methods check that
 * the link is bonded and not busy, set a busy status, and queue Callable tasks that later write
 * characteristics and wait for acknowledgements. connect reads the device's characteristics one by
 * one, caches the Bluetooth device and GATT handle, and marks a bond as pending. A later
 * successful battery request moves the connection to state 13 and clears that flag. User profile,
 * alarm and goal values live in static fields shared by every instance, and each setter mirrors
 * its value into DeviceSettings, commits it under a fixed key and raises settingsChanged.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
    static final String TAG = SeagullDevice.class.getSimpleName();
    /**
     * Gates the verbose Log.d and Log.i calls; errors and warnings are logged whatever its value.
     */
    private boolean debugEnabled = false;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    EventBus eventBus = null;
    Handler handler = null;
    /**
     * Set true at the end of connect and cleared by BatteryRequest once a battery read is
     * acknowledged, at which point the connection state becomes 13.
     */
    private boolean bondPending = false;
    /**
     * Raised by every setter that changes a stored profile, alarm or goal value; nothing in this
     * class clears it.
     */
    static boolean settingsChanged;
    private int bondMode;
    /**
     * These fields are static, so the cached values are shared by every SeagullDevice in the
     * process and persist until overwritten; close resets only advName.
     */
    private static String advName;
    private static String hwVersion;
    private static String fwVersion;
    private static String softwareVersion;
    private static String hwSerialNumber;
    private static String hwModel;
    private static String hwManufacturer;
    private static boolean displayImperialUnits;
    private static boolean displayTime24Hour;
    private static String mfgId;
    private static int age;
    private static int weight;
    private static int alarmHour;
    private static int height;
    private static boolean bandOnRight;
    private static int alarmMinute;
    private static int goalSteps;
    private static int alarmMask;
    private static int walkingStepLength;
    private static int runningStepLength;
    private static int birthMonth;
    private static int birthDay;
    private static int birthYear;
    /**
     * Raised together with settingsChanged, and only when the band side actually flips.
     */
    private static boolean bandLocationChanged = false;
    private static boolean female;
    private static int batteryLevel;
    static int durationHour;
    static int durationMinute;
    static int durationSecond;
    static int keepAliveSeconds;
    /**
     * The first two are standard 16-bit Bluetooth characteristic UUIDs written in the Bluetooth
     * base UUID form; the other three share one vendor base that differs only in the first group.
     */
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private UUID serviceUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID pedServiceUuid;
    private UUID pedNotifyUuid;
    private UUID pedWriteUuid;
    private UUID syncServiceUuid;
    private UUID syncNotifyUuid;
    private UUID syncWriteUuid;
    private UUID characteristicUuid;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic2;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    private BluetoothGattCharacteristic diagnosticCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic2;
    private byte[] packetBuffer;
    private boolean fwFilterEnabled;
    private boolean syncFilterEnabled;
    private SeagullEnumInfo.TGecgResult ecgResult;
    int status;
    /**
     * Kept within 3 to 30 by setECGTimeout, which ignores anything else.
     */
    private int ecgTimeout;
    ArrayList dataQueue;
    /**
     * Holds the persisted copy of the profile values; every setter writes the matching field and
     * commits the editor in the same call.
     */
    DeviceSettings settings;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    /**
     * Checks run in a fixed order: not bonded wins over busy, so an unbonded device reports
     * ERROR_DEVICE_NOT_BOND even while a task is running. Only the SUCCESS path sets a busy status
     * and queues CurrentCountTask, and SUCCESS only means the task was queued, not that a count
     * arrived.
     */
    public TGReturnCode askCurrentCount() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "askCurrentCount called");
        }
        TGReturnCode tgReturnCode;
        if (!this.isBond()) {
            Log.e(SeagullDevice.TAG, "askCurrentCount:   device is not bond yet ");
            tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        else if (this.isBusy("askCurrentCount")) {
            tgReturnCode = TGReturnCode.BUSY;
        }
        else {
            // The busy status is set here, before submitTask, so it is already in place by the
            // time the queued task begins.
            this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_CURRENTCOUNT);
            this.bleManager.submitTask(new CurrentCountTask());
            tgReturnCode = TGReturnCode.SUCCESS;
        }
        return tgReturnCode;
    }

    /**
     * Runs the connection setup sequentially on the calling thread: an optional diagnostic write,
     * then reads of six characteristics. Each read is separated by waitForAck(1000, 25), so only
     * one GATT request is issued at a time, as Android's BluetoothGatt expects. Afterwards it
     * caches the Bluetooth device and GATT handle, resets keepAliveSeconds to 60, fills advName
     * once and leaves bondPending set for BatteryRequest to resolve.
     */
    @Override
    final void connect() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "onConnected called");
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "readMfgId called.");
        }
        // The request is eight bytes, each set to -4; it is sent only when the diagnostic
        // characteristic exists.
        final byte[] mfgIdCommand = new byte[8];
        for (int index = 0; index < 8; ++index) {
            mfgIdCommand[index] = -4;
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "readMfgId content:" + Arrays.toString(mfgIdCommand));
        }
        if (SeagullDevice.this.diagnosticCharacteristic != null) {
            if (SeagullDevice.this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "readMfgId setCharacteristicNotification ");
            }
            SeagullDevice.this.diagnosticCharacteristic.setValue(mfgIdCommand);
            // The same value goes out twice, once through writeCharacteristic and once through
            // sendCharacteristic, with an acknowledgement wait after each.
            SeagullDevice.this.writeCharacteristic(SeagullDevice.this.diagnosticCharacteristic);
            if (SeagullDevice.this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "readMfgId writeCharacteristic");
            }
            SeagullDevice.this.bleManager.waitForAck(1000, 25);
            SeagullDevice.this.sendCharacteristic(SeagullDevice.this.diagnosticCharacteristic);
            SeagullDevice.this.bleManager.waitForAck(1000, 25);
        }
        // Read the device information characteristics one after another
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.commandCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.dataCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.commandCharacteristic2);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.responseCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.configCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.batteryCharacteristic2);
        this.bleManager.waitForAck(1000, 25);
        // These are cached only after all the reads, so getConnectionID returns null until connect
        // has finished.
        this.bluetoothDevice = this.bleManager.getBluetoothDevice();
        this.gatt = this.bleManager.getGatt();
        SeagullDevice.keepAliveSeconds = 60;
        // Filled only when empty, so a name set earlier survives reconnects until close clears it;
        // if the device reports no name, advName stays null.
        if (SeagullDevice.advName == null) {
            SeagullDevice.advName = this.bluetoothDevice.getName();
        }
        this.bondPending = true;
    }

    /**
     * Every notified characteristic goes straight to parseCharacteristic; no filtering happens
     * here.
     */
    @Override
    final void notifyCharacteristic(final BluetoothGattCharacteristic char1) {
        this.parseCharacteristic(char1);
    }

    /**
     * Stores the given name as the static mfgId returned by getMfgId; advName is not touched.
     */
    @Override
    final void setName(final String name) {
        SeagullDevice.mfgId = name;
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setMfgId mfgID: " + name);
        }
    }

    /**
     * Sends command byte 2 only while the busy status is BUSY_STATUS_REALTIME; in any other state
     * it does nothing.
     */
    @Override
    final void disconnect() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            this.sendCommand((byte)2);
        }
    }

    /**
     * Passes straight to bleManager and returns its result; connect does not look at that result.
     */
    final boolean writeCharacteristic(final BluetoothGattCharacteristic char1) {
        return this.bleManager.writeCharacteristic(char1);
    }

    /**
     * Like disconnect, it first sends command byte 2 when the busy status is BUSY_STATUS_REALTIME.
     * It then drops the cached device and GATT handle, clears the shared advName so the next
     * connect reads it afresh, and sets bondMode to 2.
     */
    @Override
    final void close() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            this.sendCommand((byte)2);
        }
        this.bluetoothDevice = null;
        this.gatt = null;
        SeagullDevice.advName = null;
        this.bondMode = 2;
    }

    /**
     * Sends command byte 9 with four random digits and returns the same digits as a string, so the
     * caller holds the exact code that was sent. nextInt(9) yields 0 to 8, so the digit 9 never
     * occurs; draws of 3, 0, 7 and 1 give "3071". When the device is not bonded it sends nothing
     * and returns null.
     */
    public String deviceIdentify() {
        String rc = null;
        if (this.isBond()) {
            final Random random = new Random();
            final int randy = random.nextInt(9);
            final int randx = random.nextInt(9);
            final int randa = random.nextInt(9);
            final int randb = random.nextInt(9);
            this.sendCommand((byte)9, (byte)randy, (byte)randx, (byte)randa, (byte)randb);
            rc = String.format("%d%d%d%d", randy, randx, randa, randb);
        }
        return rc;
    }

    public void disableFWfilter() {
        this.fwFilterEnabled = false;
    }

    /**
     * A sync in progress only triggers a warning; the flag itself is updated immediately either
     * way.
     */
    public void disableSyncFilter() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(SeagullDevice.TAG, "Sync in progress, filter setting will be applied for next sync operation.");
        }
        this.syncFilterEnabled = false;
    }

    /**
     * Sends command byte 13 without any bond or busy check; enableVBM sends 12 the same way.
     */
    public void disableVBM() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "disableVBM called");
        }
        this.sendCommand((byte)13);
        Log.i(SeagullDevice.TAG, "Toggle VBM off");
    }

    public void enableFWfilter() {
        this.fwFilterEnabled = true;
    }

    public void enableSyncFilter() {
        if (this.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(SeagullDevice.TAG, "Sync in progress, filter setting will be applied for next sync operation.");
        }
        this.syncFilterEnabled = true;
    }

    public void enableVBM() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "enableVBM called");
        }
        this.sendCommand((byte)12);
        Log.i(SeagullDevice.TAG, "Toggle VBM on");
    }

    /**
     * Uses the same bond-then-busy gate as askCurrentCount; on success it queues EraseTask under
     * BUSY_STATUS_ERASE.
     */
    public TGReturnCode eraseData() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "eraseData called");
        }
        TGReturnCode tgReturnCode;
        if (!this.isBond()) {
            Log.e(SeagullDevice.TAG, "eraseData:   device is not bond yet ");
            tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        else if (this.isBusy("eraseData")) {
            tgReturnCode = TGReturnCode.BUSY;
        }
        else {
            this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
            this.bleManager.submitTask(new EraseTask());
            tgReturnCode = TGReturnCode.SUCCESS;
        }
        return tgReturnCode;
    }

    /**
     * Passes null path and name to FirmwareDownloadTask, while the two-argument overload passes
     * the caller's values; both use BUSY_STATUS_FIRMWARE.
     */
    public TGReturnCode fwDown() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "fwDown called");
        }
        TGReturnCode tgReturnCode;
        if (!this.isBond()) {
            Log.e(SeagullDevice.TAG, "fwDown: device is not bond yet");
            tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        else if (this.isBusy("fwDown")) {
            tgReturnCode = TGReturnCode.BUSY;
        }
        else {
            this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
            this.bleManager.submitTask(new FirmwareDownloadTask(null, null));
            tgReturnCode = TGReturnCode.SUCCESS;
        }
        return tgReturnCode;
    }

    public TGReturnCode fwDown(final String filePath, final String fileName) {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "fwDown(String filePath, String fileName) called");
        }
        TGReturnCode tgReturnCode;
        if (!this.isBond()) {
            Log.e(SeagullDevice.TAG, "fwDown: device is not bond yet");
            tgReturnCode = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        else if (this.isBusy("fwDown")) {
            tgReturnCode = TGReturnCode.BUSY;
        }
        else {
            this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
            this.bleManager.submitTask(new FirmwareDownloadTask(filePath, fileName));
            tgReturnCode = TGReturnCode.SUCCESS;
        }
        return tgReturnCode;
    }

    public String getAdvName() {
        return SeagullDevice.advName;
    }

    public int getAge() {
        return SeagullDevice.age;
    }

    public int getAlarmHour() {
        return SeagullDevice.alarmHour;
    }

    public int getAlarmMinute() {
        return SeagullDevice.alarmMinute;
    }

    public int getAlarmRepeat() {
        return SeagullDevice.alarmMask;
    }

    public boolean getBandLocation() {
        return SeagullDevice.bandOnRight;
    }

    /**
     * Reads the same static field as getBandLocation, so the two return the same value.
     */
    public boolean getBandOnRight() {
        return SeagullDevice.bandOnRight;
    }

    /**
     * Returns the cached level only when bonded, and otherwise the integer value of
     * ERROR_DEVICE_NOT_BOND, so a caller must tell that code apart from a real level. This call
     * only reads the cached value and sends no request.
     */
    public int getBatteryLevel() {
        int rc;
        if (this.isBond()) {
            rc = SeagullDevice.batteryLevel;
        }
        else {
            rc = TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue();
        }
        return rc;
    }

    public int getBirthDay() {
        return SeagullDevice.birthDay;
    }

    public int getBirthMonth() {
        return SeagullDevice.birthMonth;
    }

    public int getBirthYear() {
        return SeagullDevice.birthYear;
    }

    /**
     * Reads settings directly, so settings must be assigned before this is called.
     */
    public String getBondToken() {
        return this.settings.bondToken;
    }

    /**
     * Returns the device's Bluetooth hardware address, or null before connect has cached the
     * device or after close has cleared it.
     */
    public String getConnectionID() {
        String rc = null;
        if (this.bluetoothDevice != null) {
            rc = this.bluetoothDevice.getAddress();
        }
        return rc;
    }

    public boolean getDisplayImperialUnits() {
        return SeagullDevice.displayImperialUnits;
    }

    public boolean getDisplayTime24Hour() {
        return SeagullDevice.displayTime24Hour;
    }

    public boolean getFemale() {
        return SeagullDevice.female;
    }

    public String getFwVersion() {
        return SeagullDevice.fwVersion;
    }

    public int getGoalDurationHour() {
        return SeagullDevice.durationHour;
    }

    public int getGoalDurationMinutes() {
        return SeagullDevice.durationMinute;
    }

    public int getGoalDurationSecond() {
        return SeagullDevice.durationSecond;
    }

    public int getGoalSteps() {
        return SeagullDevice.goalSteps;
    }

    public int getHeight() {
        return SeagullDevice.height;
    }

    public String getHwManufacturer() {
        return SeagullDevice.hwManufacturer;
    }

    public String getHwModel() {
        return SeagullDevice.hwModel;
    }

    public String getHwSerialNumber() {
        return SeagullDevice.hwSerialNumber;
    }

    public String getHwVersion() {
        return SeagullDevice.hwVersion;
    }

    public String getMfgId() {
        return SeagullDevice.mfgId;
    }

    public int getRunningStepLength() {
        return SeagullDevice.runningStepLength;
    }

    public String getSwVersion() {
        return SeagullDevice.softwareVersion;
    }

    public int getWalkingStepLength() {
        return SeagullDevice.walkingStepLength;
    }

    public int getWeight() {
        return SeagullDevice.weight;
    }

    /**
     * Bonded means connection state 12 or 13. isConnected accepts both, so a bonded device always
     * counts as connected, and a missing bleManager counts as neither.
     */
    public boolean isBond() {
        return this.bleManager != null && (this.bleManager.getConnectionState() == 12 || this.bleManager.getConnectionState() == 13);
    }

    @Override
    public boolean isConnected() {
        return this.bleManager != null && (this.bleManager.getConnectionState() == 5 || this.bleManager.getConnectionState() == 12 || this.bleManager.getConnectionState() == 13);
    }

    /**
     * Battery and profile work count as free, so only other busy states make the executor count as
     * occupied. Unlike isBond, this requires bleManager to be set.
     */
    public boolean isTaskExecutorFree() {
        final TGBusyStatus busyStatus = this.bleManager.getBusyStatus();
        return busyStatus == TGBusyStatus.BUSY_STATUS_FREE || busyStatus == TGBusyStatus.BUSY_STATUS_BATTERY || busyStatus == TGBusyStatus.BUSY_STATUS_PROFILE;
    }

    /**
     * Clears the stored bond locally: the settings are reset with the current time in whole
     * seconds, then the name, firmware version and address are cleared. Listeners are told twice,
     * through the optional handler as message 111 with arg1 3, and through eventBus, which must be
     * set, as BondEvent 3 with TGbondResultTokenReleased. Nothing is sent to the band.
     */
    public void releaseBond() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "releaseBond called");
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "TGbleManager: releaseBond");
        }
        this.settings.reset(System.currentTimeMillis() / 1000L);
        this.settings.setDeviceName(null);
        this.settings.setFirmwareVersion(null);
        this.settings.setDeviceAddress(null);
        if (this.handler != null) {
            this.handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();
        }
        this.eventBus.post(new BondEvent(3, null, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased));
    }

    /**
     * Resets the local settings with the current time in seconds before sending command byte 11,
     * so local state is cleared first.
     */
    public void resetBand() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "resetBand called");
        }
        this.settings.reset(System.currentTimeMillis() / 1000L);
        this.sendCommand((byte)11);
        Log.i(SeagullDevice.TAG, "restore to shipping mode");
    }

    /**
     * Values outside 0 to 23 are logged as disabling the alarm but are stored and committed under
     * key NS000-035 like valid ones. Every call also turns repeat off through
     * setRepeatEnabled(false) and raises settingsChanged, even when the hour is unchanged.
     */
    public void setAlarmHour(final int alarmHour) {
        if (alarmHour < 0 || alarmHour > 23) {
            Log.e(SeagullDevice.TAG, "setAlarmHour: Alarm disabled" + alarmHour);
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setAlarmHour: " + alarmHour);
        }
        SeagullDevice.alarmHour = alarmHour;
        final DeviceSettings settings = this.settings;
        // The chained assignment gives the static field, the settings field and the local passed
        // to the editor the same value.
        final int value = settings.alarmHour = SeagullDevice.alarmHour;
        settings.editor.putInt("NS000-035", value);
        settings.editor.commit();
        this.settings.setRepeatEnabled(false);
        SeagullDevice.settingsChanged = true;
    }

    /**
     * Follows the same rules as setAlarmHour, with the range 0 to 59 and key NS000-036.
     */
    public void setAlarmMinute(final int alarmMinute) {
        if (alarmMinute < 0 || alarmMinute > 59) {
            Log.e(SeagullDevice.TAG, "setAlarmMinute: Alarm disabled" + alarmMinute);
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setAlarmMinute: " + alarmMinute);
        }
        SeagullDevice.alarmMinute = alarmMinute;
        final DeviceSettings settings = this.settings;
        final int value = settings.alarmMinute = SeagullDevice.alarmMinute;
        settings.editor.putInt("NS000-036", value);
        settings.editor.commit();
        this.settings.setRepeatEnabled(false);
        SeagullDevice.settingsChanged = true;
    }

    /**
     * The mask is stored as given under NS000-039; like the other alarm setters, every call turns
     * repeat off and raises settingsChanged.
     */
    public void setAlarmRepeat(int alarmRepeat) {
        if (alarmRepeat < 0 || alarmRepeat > 255) {
            Log.e(SeagullDevice.TAG, "setAlarmRepeat: Out of range(" + 0 + "," + 255 + ") information discarded, was: " + alarmRepeat + ", now: " + (alarmRepeat & 0xFF));
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setAlarmRepeat: " + alarmRepeat);
        }
        SeagullDevice.alarmMask = alarmRepeat;
        final DeviceSettings settings = this.settings;
        final int value = settings.alarmRepeat = SeagullDevice.alarmMask;
        settings.editor.putInt("NS000-039", value);
        settings.editor.commit();
        this.settings.setRepeatEnabled(false);
        SeagullDevice.settingsChanged = true;
    }

    /**
     * Writes only on an actual change, then raises both settingsChanged and bandLocationChanged;
     * choosing the same side again leaves both flags untouched.
     */
    public void setBandLocation(final boolean bandOnRight) {
        if (SeagullDevice.bandOnRight != bandOnRight) {
            SeagullDevice.bandOnRight = bandOnRight;
            this.settings.setBandOnRight(SeagullDevice.bandOnRight);
            SeagullDevice.settingsChanged = true;
            SeagullDevice.bandLocationChanged = true;
        }
        if (bandOnRight) {
            if (this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "setBandOnRight: True");
            }
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setBandOnRight: False");
        }
    }

    public void setBandOnRight(final boolean bandOnRight) {
        if (SeagullDevice.bandOnRight != bandOnRight) {
            SeagullDevice.bandOnRight = bandOnRight;
            this.settings.setBandOnRight(SeagullDevice.bandOnRight);
            SeagullDevice.settingsChanged = true;
            SeagullDevice.bandLocationChanged = true;
        }
        if (bandOnRight) {
            if (this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "setBandOnRight: True");
            }
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setBandOnRight: False");
        }
    }

    /**
     * Out-of-range days are logged and ignored. An in-range day is persisted under NS000-029 only
     * if it differs, and then updateAge recomputes the age. The day is checked against 1 to 31
     * alone, not against the month.
     */
    public void setBirthDay(final int birthDay) {
        if (birthDay <= 0 || birthDay > 31) {
            Log.e(SeagullDevice.TAG, "setBirthDay out of range: " + birthDay);
        }
        else if (SeagullDevice.birthDay != birthDay) {
            SeagullDevice.birthDay = birthDay;
            final DeviceSettings settings = this.settings;
            final int value = settings.birthDay = SeagullDevice.birthDay;
            settings.editor.putInt("NS000-029", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
            this.updateAge();
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setBirthDate: y: " + SeagullDevice.birthYear + " m: " + SeagullDevice.birthMonth + " d: " + SeagullDevice.birthDay);
        }
    }

    /**
     * Same pattern as setBirthDay, with the range 1 to 12 and key NS000-028.
     */
    public void setBirthMonth(final int birthMonth) {
        if (birthMonth <= 0 || birthMonth > 12) {
            Log.e(SeagullDevice.TAG, "setBirthMonth out of range: " + birthMonth);
        }
        else if (SeagullDevice.birthMonth != birthMonth) {
            SeagullDevice.birthMonth = birthMonth;
            final DeviceSettings settings = this.settings;
            final int value = settings.birthMonth = SeagullDevice.birthMonth;
            settings.editor.putInt("NS000-028", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
            this.updateAge();
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setBirthDate: y: " + SeagullDevice.birthYear + " m: " + SeagullDevice.birthMonth + " d: " + SeagullDevice.birthDay);
        }
    }

    /**
     * Same pattern, with the range 1759 to 2269 inclusive and key NS000-027.
     */
    public void setBirthYear(final int birthYear) {
        if (birthYear < 1759 || birthYear > 2269) {
            Log.e(SeagullDevice.TAG, "setBirthYear out of range: " + birthYear);
        }
        else if (SeagullDevice.birthYear != birthYear) {
            SeagullDevice.birthYear = birthYear;
            final DeviceSettings settings = this.settings;
            final int value = settings.birthYear = SeagullDevice.birthYear;
            settings.editor.putInt("NS000-027", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
            this.updateAge();
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setBirthDate: y: " + SeagullDevice.birthYear + " m: " + SeagullDevice.birthMonth + " d: " + SeagullDevice.birthDay);
        }
    }

    /**
     * Sends command byte 14 with the option as its first argument, then disconnects and closes the
     * manager at once, so the device has to be connected again afterwards. The cast keeps only the
     * low eight bits, so option 258 goes out as 2. Exceptions from disconnect or close are printed
     * and swallowed.
     */
    public void setCarrierProfile(final int option) {
        this.sendCommand((byte)14, (byte)option, (byte)0, (byte)0, (byte)0);
        Log.i(SeagullDevice.TAG, "Set Carrier Profile to " + option);
        try {
            this.bleManager.disconnect();
            this.bleManager.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares through the getter and persists under NS000-032 only on change; the log line
     * reports the resulting value either way.
     */
    public void setDisplayImperialUnits(final boolean displayImperialUnits) {
        if (this.getDisplayImperialUnits() != displayImperialUnits) {
            SeagullDevice.displayImperialUnits = displayImperialUnits;
            final DeviceSettings settings = this.settings;
            final boolean value = settings.displayImperialUnits = SeagullDevice.displayImperialUnits;
            settings.editor.putBoolean("NS000-032", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
        }
        if (SeagullDevice.displayImperialUnits) {
            if (this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "setDisplayImperialUnits: true");
            }
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setDisplayImperialUnits: false");
        }
    }

    public void setDisplayTime24Hour(final boolean displayTime24Hour) {
        if (this.getDisplayTime24Hour() != displayTime24Hour) {
            SeagullDevice.displayTime24Hour = displayTime24Hour;
            final DeviceSettings settings = this.settings;
            final boolean value = settings.displayTime24Hour = SeagullDevice.displayTime24Hour;
            settings.editor.putBoolean("NS000-030", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
        }
        if (SeagullDevice.displayTime24Hour) {
            if (this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "setDisplayTime24Hour: true");
            }
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setDisplayTime24Hour: false");
        }
    }

    /**
     * Out-of-range values keep the previous timeout and are not logged.
     */
    public void setECGTimeout(final int ecgTimeout) {
        if (ecgTimeout >= 3 && ecgTimeout <= 30) {
            this.ecgTimeout = ecgTimeout;
        }
    }

    /**
     * Same change-only pattern as the display setters, with key NS000-021.
     */
    public void setFemale(final boolean female) {
        if (this.getFemale() != female) {
            SeagullDevice.female = female;
            final DeviceSettings settings = this.settings;
            final boolean value = settings.female = SeagullDevice.female;
            settings.editor.putBoolean("NS000-021", value);
            settings.editor.commit();
            SeagullDevice.settingsChanged = true;
        }
        if (SeagullDevice.female) {
            if (this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "setFemale: true");
            }
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setFemale: false");
        }
    }

    /**
     * Stores the hour under NS000-034 even when it is out of range, which the log calls disabling
     * the timer. The alarm is switched off when either the new or the previously stored hour lies
     * in 0 to 23. Setting -1 over a stored 5 disables it, while -1 over a stored -1 leaves the
     * alarm flag alone.
     */
    public void setGoalDurationHour(final int durationHour) {
        if (durationHour < 0 || durationHour > 23) {
            Log.e(SeagullDevice.TAG, "setGoalDurationHour: Timer disabled " + durationHour);
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setGoalDurationHour: " + durationHour);
        }
        if ((durationHour >= 0 && durationHour <= 23) || (this.settings.goalDurationHour >= 0 && this.settings.goalDurationHour <= 23)) {
            this.settings.setAlarmEnabled(false);
        }
        SeagullDevice.durationHour = durationHour;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationHour = SeagullDevice.durationHour;
        settings.editor.putInt("NS000-034", value);
        settings.editor.commit();
        SeagullDevice.settingsChanged = true;
    }

    /**
     * Same rule as setGoalDurationHour, with the range 0 to 59 and key NS000-037; out-of-range
     * values log a warning rather than an error.
     */
    public void setGoalDurationMinute(final int durationMinute) {
        if (durationMinute < 0 || durationMinute > 59) {
            Log.w(SeagullDevice.TAG, "setGoalDurationMinute: Timer disabled " + durationMinute);
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setGoalDurationMinute: " + durationMinute);
        }
        if ((durationMinute >= 0 && durationMinute <= 59) || (this.settings.goalDurationMinute >= 0 && this.settings.goalDurationMinute <= 59)) {
            this.settings.setAlarmEnabled(false);
        }
        SeagullDevice.durationMinute = durationMinute;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationMinute = SeagullDevice.durationMinute;
        settings.editor.putInt("NS000-037", value);
        settings.editor.commit();
        SeagullDevice.settingsChanged = true;
    }

    /**
     * Same rule, with the range 0 to 59 and key NS000-038.
     */
    public void setGoalDurationSecond(final int durationSecond) {
        if (durationSecond < 0 || durationSecond > 59) {
            Log.w(SeagullDevice.TAG, "setGoalDurationSecond: Timer disabled " + durationSecond);
        }
        else if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "setGoalDurationSecond: " + durationSecond);
        }
        if ((durationSecond >= 0 && durationSecond <= 59) || (this.settings.goalDurationSecond >= 0 && this.settings.goalDurationSecond <= 59)) {
            this.settings.setAlarmEnabled(false);
        }
        SeagullDevice.durationSecond = durationSecond;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationSecond = SeagullDevice.durationSecond;
        settings.editor.putInt("NS000-038", value);
        settings.editor.commit();
        SeagullDevice.settingsChanged = true;
    }

    /**
     * Queued task that only calls sendVibrationSettings and returns a fixed string as its result.
     */
    private final class VibrationSettingsTask implements Callable
    {
        private SeagullDevice device;

        private VibrationSettingsTask() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            this.device.sendVibrationSettings();
            return "SetVibLSQS";
        }
    }

    /**
     * Runs under BUSY_STATUS_BATTERY, which isTaskExecutorFree still counts as free. It always
     * returns "battery" and always leaves the busy status at FREE, whether the read was
     * acknowledged, timed out or was skipped because the device is not bonded.
     */
    final class BatteryRequest implements Callable
    {
        private SeagullDevice device;

        public BatteryRequest() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if (this.device.isBond()) {
                this.device.sendCharacteristic(this.device.batteryCharacteristic);
                // Waits with waitForAck(6000, 25) and keeps the outcome in batteryAcknowledged.
                this.device.batteryAcknowledged = this.device.bleManager.waitForAck(6000, 25);
                if (this.device.batteryAcknowledged) {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    // Message 107 carries the cached batteryLevel as arg1, and is posted only when
                    // a handler is set.
                    if (this.device.handler != null) {
                        this.device.handler.obtainMessage(107, SeagullDevice.batteryLevel, 0).sendToTarget();
                    }
                    // The bond started by connect completes here: the pending flag is cleared and
                    // the connection state is set to 13, which isBond accepts.
                    if (this.device.bondPending) {
                        this.device.setBondPending(false);
                        this.device.bleManager.setConnectionState(13);
                    }
                    return "battery";
                }
                // On a missed acknowledgement nothing is posted and bondPending stays set, so a
                // later successful request can still complete the bond.
                Log.w(SeagullDevice.TAG, "battery fail!, possilbe disconnected");
            }
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    /**
     * If the bond was lost between queuing and running, it posts message 6 with the current
     * connection state and frees the executor. Otherwise it turns on notifications for the history
     * characteristic before sending commandCodes[3], then schedules EraseTimerTask 6000 ms later.
     * The busy status is still BUSY_STATUS_ERASE when call returns.
     */
    final class EraseTask implements Callable
    {
        SeagullDevice device;

        public EraseTask() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            if (!this.device.isBond()) {
                if (this.device.handler != null) {
                    this.device.handler.obtainMessage(6, this.device.bleManager.getConnectionState()).sendToTarget();
                }
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            }
            else {
                if (this.device.debugEnabled) {
                    Log.d(SeagullDevice.TAG, "BUSY_STATUS_ERASE begin");
                }
                this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                this.device.setNotification(this.device.historyCharacteristic, true);
                this.device.sendCommand(this.device.commandCodes[3]);
                // The timer is created once and reused by later erases.
                if (this.device.eraseTimer == null) {
                    this.device.eraseTimer = new Timer();
                }
                this.device.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
            }
            return "erase";
        }
    }
}
