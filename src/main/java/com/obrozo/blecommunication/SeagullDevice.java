/*
 * Holds the state for one Bluetooth LE peripheral connection: the GATT and device handles, cached
 * characteristic references, the UUIDs used to find them, public integer codes with their index
 * constants, and flags and counters for sync, ECG, diagnostics and firmware transfer. Profile,
 * goal, alarm, identity strings and several packet indices are static, so every SeagullDevice
 * instance shares one copy of them. Connection handles and transfer progress are per instance.
 * Fields without initializers start as null, zero or false, so any reader must tolerate that
 * starting state.
 *
 * Manages one Bluetooth LE band connection: it keeps GATT characteristics and UUIDs, sync
 * counters, and a user profile loaded from shared preferences. The constructor puts defaults into
 * a DeviceSettings object, loads each stored value or writes the default back, commits, then
 * replays the values through the setters and starts a worker thread and an erase timer. The inner
 * Callable tasks (battery, erase, vibration) act on the outer instance and coordinate through
 * bleManager's busy status and waitForAck, reporting to the optional Handler and the EventBus.
 * resetSyncState prepares the counters before a sync, and helpers build an upload text header,
 * derive age from the birth date and encode the time zone offset. Many fields are static, so every
 * instance shares them.
 *
 * Drives a device over Bluetooth LE through a TGBleManager. It frames and checksums 20-byte
 * handshake commands, switches notifications on characteristics, and decodes 20-byte pedometry and
 * ECG packets into callbacks. Decoded values go to the TGBleHandler when one is set, and otherwise
 * to the Android Handler as messages. The message what code groups a stream (117 for pedometry,
 * 122 for ECG) and arg1 says which field the value is. Pedometry decoding keeps the previous
 * record's time and counters in instance fields, so records must arrive in order and each delta
 * depends on the one before. Handshakes and notification changes call bleManager.waitForAck, so
 * they block the calling thread.
 *
 * Handles one BLE device: it identifies the firmware by feeding 20-byte chunks through two
 * persistent byte matchers, writes an 8-byte user settings record, decodes ECG history
 * notifications into start, header, sample and end events, and runs erase and battery jobs as
 * Callables. Results go out through bleHandler.onDataReceived when it is set, otherwise as Message
 * objects on handler, keyed by what codes such as 118, 130, 107 and 6. The erase and battery jobs
 * set a bleManager busy status, and the battery and settings paths return it to BUSY_STATUS_FREE
 * after waiting for an acknowledgement. The version matcher state is static, so every instance
 * shares it and it carries over between calls.
 *
 * Runs battery-read and erase requests against a connected band and decodes the 20-byte sleep,
 * fat-burn and diagnostic records it streams back. The two Callable tasks claim the shared busy
 * status on bleManager before talking to the band. The static record handlers decode big-endian
 * timestamps and drop records not newer than the last one forwarded. They pass each record's
 * fields to bleHandler when it is set, otherwise to the Android handler. Per-device fields carry
 * the sleep base time, last forwarded times, byte counters and a corrupt flag from one record to
 * the next.
 *
 * Drives one band over BLE GATT. release caches the discovered characteristics by UUID, and
 * applyCharacteristic routes every read or notified value into parseCharacteristic. Bonding and
 * erasing run as tasks submitted to bleManager. parseCharacteristic dispatches on the
 * characteristic UUID: it fills the static device-info strings and battery level, queues realtime
 * packets, tracks a sync through start and ending flash headers, and decodes current-count
 * packets. Results leave as Messages to the optional Handler or as events on the EventBus. The
 * bleManager busy status is the shared state: adoptBond and EraseTask set it, and the count and
 * erase-acknowledgement paths set it back to free.
 *
 * Drives one Bluetooth LE wristband through a shared bleManager. Public request methods check that
 * the link is bonded and not busy, set a busy status, and queue Callable tasks that later write
 * characteristics and wait for acknowledgements. connect reads the device's characteristics one by
 * one, caches the Bluetooth device and GATT handle, and marks a bond as pending. A later
 * successful battery request moves the connection to state 13 and clears that flag. User profile,
 * alarm and goal values live in static fields shared by every instance, and each setter mirrors
 * its value into DeviceSettings, commits it under a fixed key and raises profileUpdatePending.
 *
 * Drives a wearable band over Bluetooth LE: real-time ECG, step-count requests, battery reads,
 * erasing, user-profile writes and draining of synced packets. Each operation is a Callable that
 * checks isBond, marks bleManager busy, sends a byte from commandBytes or writes a characteristic,
 * then polls fields that other code updates (realtimePacketCount, countReceived,
 * acknowledgements) until
 * data, a timeout or an abort. Results go out as Handler messages, or through bleHandler when one
 * is set. The user-profile fields are static, so every instance shares them, and ProfileRequest
 * packs them into one 20-byte write. SyncDataReader runs on its own thread and routes queued
 * packets by how many all-0xFF separators it has passed.
 *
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
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * Extends Device and overrides its package-private hooks, through which TGBleManager and
 * GattCallback drive the band.
 *
 * The raw ArrayList and raw Callable types used below would otherwise raise unchecked warnings.
 *
 * Provides access to Seagull functions such as
 * Real time ECG
 * Real time PED
 * Storage data synchronization
 */
@SuppressWarnings("unchecked")
public class SeagullDevice extends Device {

    /**
     * getSimpleName yields the bare class name, without the package prefix.
     * Shared by the inner task classes as well, so every log line from this device uses the same
     * tag.
     */
    static final String TAG = SeagullDevice.class.getSimpleName();
    /**
     * Gates the verbose Log.d and Log.i calls; errors and warnings are logged whatever its value.
     */
    boolean debugEnabled = false;
    /**
     * Static, unlike debugEnabled above, so one switch applies across all instances at once.
     */
    private static boolean debugEnabled2 = false;
    TGBleManager bleManager = null;
    // members - interface
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * CurrentCountTask posts timeouts here without a null check, so it must be set before that
     * task runs.
     */
    EventBus eventBus = null;
    /**
     * An android.os.Handler delivers posted work on the Looper it is bound to, so code that runs
     * through it stays on that thread.
     * When bleHandler is set, parseEcgHistory reports to it instead of handler; the other paths
     * post only to handler.
     * Every task reports through this when it is non-null; the ECG task uses it only when
     * bleHandler is null.
     */
    Handler handler = null;
    /**
     * When set, this takes precedence over handler for every decoded value.
     */
    private TGBleHandler bleHandler = null;
    /**
     * Set true at the end of connect and cleared by BatteryRequest once a battery read is
     * acknowledged, at which point the connection state becomes 13.
     * When set, a successful battery read clears it and sets the connection state to 13.
     */
    private boolean bondPending = false;

    /**
     * Every characteristic reference starts as null and stays null until something assigns it, so
     * any read or write through one must first check that it has been set.
     * BatteryRequest sends batteryCharacteristic and readBondState reads bondCharacteristic; the
     * others are kept for the rest of the protocol.
     */
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    /**
     * Filled by release from the discovered services; the field each UUID lands in is fixed by
     * release's branch list, not by these names.
     */
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic fwVersionCharacteristic;
    private BluetoothGattCharacteristic hwVersionCharacteristic;
    private BluetoothGattCharacteristic swVersionCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic handshakeCharacteristic;
    /**
     * Notifications on this characteristic are enabled before both count requests and erase.
     */
    BluetoothGattCharacteristic historyCharacteristic;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
    /**
     * Notifications on it are on only between the start and the end of a real-time ECG run.
     */
    private BluetoothGattCharacteristic ecgCharacteristic;
    private BluetoothGattCharacteristic firmwareCharacteristic;
    private BluetoothGattCharacteristic bondCharacteristic;
    BluetoothGattCharacteristic profileCharacteristic;
    /**
     * Handed by SyncThread to GoalRequest, which writes the goal record to it.
     */
    BluetoothGattCharacteristic goalCharacteristic;
    BluetoothGattCharacteristic realtimeCharacteristic;
    private BluetoothGattCharacteristic ecgDataCharacteristic;
    private BluetoothGattCharacteristic diagnosticCharacteristic;

    /**
     * These follow the Bluetooth base UUID pattern 0000xxxx-0000-1000-8000-00805F9B34FB, where the
     * short codes are standard assigned numbers: 2A24 model number, 2A25 serial number, 2A26
     * firmware revision, 2A27 hardware revision, 2A28 software revision and 2A29 manufacturer
     * name.
     * Standard Bluetooth SIG characteristics: Model Number, Serial Number, Firmware, Hardware and
     * Software Revision, Manufacturer Name and, below, Battery Level; each is decoded in
     * parseCharacteristic.
     */
    // device information characteristics
    // Device Information Service
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Bluetooth Manufacturer Name String characteristic (0x2A29).
     * The first two are standard 16-bit Bluetooth characteristic UUIDs written in the Bluetooth
     * base UUID form; the other three share one vendor base that differs only in the first group.
     */
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    /**
     * 2A19 is the standard Battery Level characteristic in the Battery Service.
     * The standard Bluetooth battery level characteristic (0x2A19 on the SIG base UUID).
     */
    // battery level
    // Battery Service
    // characteristics
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * These three are vendor UUIDs rather than base-pattern ones. They share the suffix
     * -2C94-11E3-9E06-0002A5D5C51B and differ only in their first segment.
     * Vendor-specific 128-bit UUIDs compared in release and parseCharacteristic.
     */
    private UUID handshakeUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * Those below without an initializer stay null until assigned, so a lookup that uses one
     * before then passes null.
     * In release a null value here matches nothing, since it is passed to UUID.equals as the
     * argument.
     */
    private UUID ecgServiceUuid = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");

    private UUID securityTokenUuid = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID secondaryNotifyUuid;
    private UUID commandUuid;
    private UUID responseUuid;
    private UUID statusUuid;
    private UUID historyUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
    private UUID flashHeaderUuid = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");
    private UUID profileUuid;
    private UUID syncDataUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
    private UUID characteristicUuid = UUID.fromString("039AFFA3-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * Codes of 100 and above name a message group, and the small values after each group name
     * positions or fields within that group.
     */
    public static final int POTENTIAL_BOND = 111;
    /**
     * Index constants reuse 0, 1, 2 and so on across groups. For example, POTENTIAL_BOND_CODE,
     * MSG_HISTORY_PED_TS and MSG_SYNC_PED_AVAIL are all 0, so an index only means something next
     * to its group code.
     */
    public static final int POTENTIAL_BOND_CODE = 0;
    public static final int POTENTIAL_BOND_SN = 1;
    public static final int POTENTIAL_BOND_NAME = 2;
    public static final int BLE_DID_BOND = 3;
    public static final int BLE_BOND_TOKEN = 4;
    public static final int MSG_USER_PROFILE = 112;
    public static final int MSG_USER_GOAL = 113;
    public static final int MSG_TRANSFER_REPORT = 114;
    public static final int MSG_TRANSFER_PERCENT = 115;
    public static final int MSG_TRANSFER_IN_PROGRESS = 116;
    public static final int MSG_HISTORY_PED = 117;
    public static final int MSG_HISTORY_PED_TS = 0;
    public static final int MSG_HISTORY_PED_STEPS = 1;
    public static final int MSG_HISTORY_PED_CALORIES = 2;
    public static final int MSG_HISTORY_PED_DISTANCE = 3;
    public static final int MSG_HISTORY_PED_STEPBPM = 4;
    public static final int MSG_HISTORY_PED_ENERGY= 5;
    public static final int MSG_HISTORY_PED_MODE = 6;
    public static final int MSG_HISTORY_PED_SLEEPPHASE = 7;
    public static final int MSG_HISTORY_PED_ACTCALORIES= 8;
    public static final int MSG_HISTORY_PED_SEDENTARY = 9;
    public static final int MSG_HISTORY_PED_WALKING = 10;
    public static final int MSG_HISTORY_PED_RUNNING = 11;
    public static final int MSG_HISTORY_ECG = 118;
    public static final int MSG_HISTORY_ECG_TS = 0;
    public static final int MSG_HISTORY_ECG_SAMPLERATE = 1;
    public static final int MSG_HISTORY_ECG_COMMENT = 2;
    public static final int MSG_HISTORY_ECG_SAMPLE = 3;
    public static final int MSG_HISTORY_ECG_STOP = 4;
    public static final int MSG_HISTORY_ECG_FINALHR = 5;
    public static final int MSG_HISTORY_SLEEP = 119;
    public static final int MSG_HISTORY_SLEEP_TS = 0;
    public static final int MSG_HISTORY_SLEEP_SLEEPPHASE = 1;
    public static final int MSG_HISTORY_SLEEP_INITCODE = 2;
    public static final int MSG_HISTORY_FATBURN = 120;
    public static final int MSG_HISTORY_FATBURN_TS = 0;
    public static final int MSG_HISTORY_FATBURN_HR = 1;
    public static final int MSG_HISTORY_FATBURN_VALUE = 2;
    public static final int MSG_HISTORY_FATBURN_TRAININGZONE = 3;
    public static final int MSG_HISTORY_DIAGEVENT = 121;
    public static final int MSG_HISTORY_DIAGEVENT_TS = 0;
    public static final int MSG_HISTORY_DIAGEVENT_CODE = 1;
    public static final int MSG_REALTIME_ECG =122;
    public static final int MSG_REALTIME_ECG_TS =0;
    public static final int MSG_REALTIME_ECG_SAMPLERATE =1;
    public static final int MSG_REALTIME_ECG_COMMENT =2;
    public static final int MSG_REALTIME_ECG_SAMPLE =3;
    public static final int MSG_REALTIME_ECG_STOP =4;
    public static final int MSG_REALTIME_ECG_FINALHR =5;
    public static final int MSG_REALTIME_COUNT =123;
    public static final int MSG_REALTIME_COUNT_TS =0;
    public static final int MSG_REALTIME_COUNT_STEPS=1;
    public static final int MSG_REALTIME_COUNT_CALORIES=2;
    public static final int MSG_REALTIME_COUNT_DISTANCE=3;
    public static final int MSG_REALTIME_COUNT_ENERGY=4;
    public static final int MSG_REALTIME_COUNT_MODE=5;
    public static final int MSG_REALTIME_COUNT_HR=6;
    public static final int MSG_REALTIME_COUNT_ACTCALORIES=7;
    public static final int MSG_FW_TRANSFER_IN_PROGRESS = 124;
    public static final int MSG_FW_TRANSFER_PERCENT = 125;
    public static final int MSG_FW_TRANSFER_REPORT = 126;
    public static final int MSG_FW_TRANSFER_REPORT_RESULT= 0;
    public static final int MSG_FW_TRANSFER_REPORT_SIZE= 1;
    public static final int MSG_FW_TRANSFER_REPORT_CHECKSUM= 2;
    public static final int MSG_FW_TRANSFER_REPORT_TRANSFER= 3;
    /**
     * The top-level codes are 107, 111 to 126, 128 and 130. Nothing is declared at 127 or 129, so
     * a new group code should avoid clashing with the ones in use.
     */
    public static final int MSG_BATTERY_LEVEL = 107;
    /**
     * MSG_EXCEPTION_TYPE is 6, the same value as MSG_HISTORY_PED_MODE and MSG_SYNC_SLEEP_AVAIL, so
     * this code cannot be told apart from those indices by value alone.
     */
    public static final int MSG_EXCEPTION_TYPE = 6;
    public static final int MSG_DATA_ERASED = 128;
    public static final int MSG_SET_VIB_LSQS = 130;
    /**
     * The user profile and preferences are static. A second SeagullDevice object sees and
     * overwrites the same birth date, size, step lengths, goal and alarm values.
     * Static birth date parts read by updateAge; being static, they are shared by every instance
     * of this class.
     */
    private static int birthDay;
    private static int birthMonth;
    /**
     * Packed like weight: 1985 becomes 7 and 193.
     */
    private static int birthYear;
    // user profile values
    private static int height;
    /**
     * Sent as two bytes, high then low: 700 becomes 2 and 188 (stored as the signed byte -68).
     */
    private static int weight;
    private static boolean bandOnRight;
    /**
     * Raised together with profileUpdatePending, and only when the band side actually flips.
     * Combined with bandOnRight to choose the ECG sign: ecgScale is +1 when exactly one of the two
     * is true and -1 otherwise.
     */
    private static boolean bandLocationChanged = false;
    /**
     * Sent only when both walkingStepLength and runningStepLength are non-zero; otherwise both
     * bytes go out as 0.
     */
    private static int walkingStepLength;
    private static int runningStepLength;
    /**
     * Package-private and static, so any class in this package can change these without going
     * through an instance.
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
    static int alarmHour;
    static int alarmMinute;
    /**
     * Checked with alarmHour and alarmMinute by SyncThread before a profile update; nothing sets
     * it, so it stays 0.
     */
    static int alarmSecond;
    private static int alarmMask;
    /**
     * Sets bit 0 of userCfg[19].
     */
    private static boolean displayImperialUnits;
    /**
     * The device-ready flag and identity strings are also static, so a newly created instance
     * starts with whatever a previous instance left here.
     */
    private static boolean deviceReady;
    /**
     * Every constructor call resets these static strings, so creating a second instance also
     * clears the values the first one held; buildUploadHeader concatenates them.
     * Static: the address passed to setAddress, shared by every instance.
     * These fields are static, so the cached values are shared by every SeagullDevice in the
     * process and persist until overwritten; close resets only advName.
     */
    private static String advName;
    private static String deviceModel;
    /**
     * Holds the Hardware Revision string read in parseCharacteristic.
     * Must be non-null before checkVersionString runs, because the model matcher calls startsWith
     * on it for every byte.
     */
    //HW
    private static String hwVersion;
    //FW
    private static String fwVersion;
    //SW
    private static String softwareVersion;
    /**
     * Full serial number string read from the Serial Number characteristic; static, so every
     * instance sees the same value.
     */
    private static String hwSerialNumber;
    /**
     * Holds the Model Number string read in parseCharacteristic.
     */
    private static String hwModel;
    /**
     * Holds the Manufacturer Name string read in parseCharacteristic.
     */
    private static String hwManufacturer;
    /**
     * Hex text of the value read from characteristicUuid; it becomes the short serial when the
     * serial number reads as fourteen F characters.
     */
    private static String mfgId;
    private static String shortSerialNumber;
    /**
     * The static initializers run once, when the class loads. Creating a new instance does not
     * reset these indices to 0, so any reset has to be an explicit assignment.
     */
    private static int ecgPacketIndex = 0;
    private static int ecgCommentIndex = 0;
    private static int fieldIndex = 0;
    private static int matchCount = 0;
    private static int fatburnPacketIndex = 0;
    private static int diagPacketIndex = 0;
    /**
     * Static; reset to 0 by the constructor and sent as arg1 of the handler message once a battery
     * read is acknowledged.
     * Unsigned first byte of the Battery Level value, 0 to 255 as read.
     * Passed as arg1 of message 107 once a battery read is acknowledged.
     */
    private static int batteryLevel;
    private static int pendingCommandCount;
    private static boolean transferActive;
    private static boolean transferAborted;
    /**
     * MSG_SYNC_RESULT is 8, a low value like the index constants. It coincides with
     * MSG_HISTORY_PED_ACTCALORIES, so it relies on context rather than range to be recognised.
     */
    public static final int MSG_SYNC_RESULT = 8;
    /**
     * The sync indices come in pairs per data kind: an even value for available and the following
     * odd value for received. Pedometer is 0 and 1, ECG 2 and 3, diagnostics 4 and 5, sleep 6 and
     * 7.
     */
    public static final int MSG_SYNC_PED_AVAIL = 0;
    public static final int MSG_SYNC_PED_RECV = 1;
    public static final int MSG_SYNC_ECG_AVAIL = 2;
    public static final int MSG_SYNC_ECG_RECV = 3;
    public static final int MSG_SYNC_DIAG_AVAIL = 4;
    public static final int MSG_SYNC_DIAG_RECV = 5;
    public static final int MSG_SYNC_SLEEP_AVAIL= 6;
    public static final int MSG_SYNC_SLEEP_RECV= 7;
    /**
     * Time in seconds of the last accepted pedometry record. A value of 0 means none yet, which
     * turns off the old-data check, so the first record is always accepted.
     */
    private long lastRecordTime;
    /**
     * SyncThread's poll counter, static and package-private; connect sets it to 60 so the next
     * pass polls at once.
     */
    static int pollCount;

    /**
     * The instance counters, times and flags from here down start at 0, 0L or false for each new
     * object. Unlike the static fields, they reset with every instance.
     */
    private int ecgSampleRate;
    private int lastTotalCalories;
    private int lastDistance;
    private int lastActiveEnergy;
    private int lastActiveCalories;
    private boolean isBonding;
    private boolean historyFlag;
    /**
     * Record counters, flags and last times that resetSyncState clears or restores before a sync.
     */
    private int recordCount;
    private int packetCount;
    private boolean sleepDone;
    private boolean ecgDone;
    private int calorieRecordCount;
    private int distanceRecordCount;
    private int activeRecordCount;
    private boolean syncAborted;
    private long lastSyncTime;
    private long lastSleepEndTime;
    private long lastEcgTime;
    /**
     * Static; updateAge sets it to true when the computed age differs from the previous one.
     * Raised by every setter that changes a stored profile, alarm or goal value; SyncThread sends
     * the profile and goal while it is set.
     * Cleared at the start of every profile write and set back to true when the write gets no
     * acknowledgement.
     * Cleared at the start of every bonded goal write that has a characteristic, and set again
     * only when that write gets no acknowledgement.
     */
    static boolean profileUpdatePending;
    private static boolean ecgEnabled;
    /**
     * After updateAge this is always within 0..255, with 0 also used when the birth date is
     * rejected.
     * Sent as the single byte userCfg[0]; ProfileRequest refreshes it through updateAge just
     * before packing.
     */
    private static int age;
    /**
     * Both counters grow by 20 per typed record; padding records are not counted.
     */
    // received diagnostic bytes
    private int receivedDiagBytes;
    private boolean recordingPaused;
    private boolean syncCancelled;
    // expected count of the fourth record group
    private int expectedSleepBytes;
    // received count of the fourth record group
    private int receivedSleepBytes;
    /**
     * Counts consecutive all-zero padding records; any other non-terminal padding record resets it,
     * and terminal records leave it unchanged.
     * Grows on all-zero records and goes back to 0 on other padding records; typed records leave
     * it unchanged.
     */
    private int blankRecordCount;
    /**
     * True while SyncDataReader is working through a non-empty queue, and set false when its outer
     * loop ends.
     */
    private boolean dataFlowing;
    /**
     * True while the next accepted flash header is to be taken as the start of a sync rather than
     * its end.
     * If this is still true once the header wait ends, reading is skipped and the sync result
     * stays Error.
     */
    private volatile boolean awaitingSyncHeader;
    /**
     * Set when a phase byte is above 4; nothing here clears it, and while it is set both
     * phase-change and diagnostic records are held back.
     * When set at the ending header, the sync result becomes TGsyncResultErrorFlashCorrupt instead
     * of normal.
     */
    private boolean corruptRecord;
    /**
     * Id byte (index 19) of the last flash header of at least 20 bytes.
     */
    private int headerId;
    /**
     * The sync task polls this every 100 ms after sending the counter command. Header arrival is
     * detected only by this turning true.
     */
    private volatile boolean syncHeaderReceived;
    /**
     * Two-byte big-endian values from the first (0xAC) count packet: A from bytes 5–6, C from 7–8,
     * B from 9–10.
     */
    private int currentCountA;
    private int currentCountB;
    private int currentCountC;
    private long connectStartTime;
    private int packetSize;
    private int packetOffset;
    /**
     * The SeagullEnumInfo result fields start as null, so reading one before a result is assigned
     * yields null, not a default enum constant.
     */
    private SeagullEnumInfo.TGdownResult downloadResult;
    /**
     * Set to Error at the start of each sync, then replaced by the count comparison before the
     * final report.
     */
    private SeagullEnumInfo.TGsyncResult syncResult;
    /**
     * Record start time in seconds, multiplied by 1000 to build a Date; lastEcgStartTime holds the
     * start of the last record that ended normally and is used to skip replays.
     */
    private long ecgStartTime;
    private long diagStartTime;
    private long expectedSampleCount;
    private int fwChunkIndex;
    private int fwChunkSize;

    /**
     * Milliseconds of the last forwarded fat-burn record, also handed to settings.
     */
    private long lastFatBurnTime;
    private long lastActivityTime;

    boolean waitingForAlarm;
    /**
     * Reset to 0 when an ECG run starts; the run takes any rise above its last seen value as new
     * data arriving.
     */
    int realtimePacketCount;
    /**
     * Set once a second (0xBB) count packet has been handled.
     * Reset to false after each count request enables notifications; the request polls it and
     * stops waiting once it turns true.
     */
    private boolean countReceived;
    /**
     * volatile makes writes to this flag visible to other threads without locking. It does not
     * make check-then-set sequences on the flag atomic.
     */
    // members - operations
    private volatile boolean ecgRunning;
    /**
     * True only for the record right after the first forwarded phase change, so that record is
     * passed on even if it is not newer.
     */
    private boolean firstPhaseChange;
    /**
     * When set, the second count packet keeps history notifications on, leaves the busy status
     * alone and replaces rand with (B + C) << 2.
     * Set only by the one-argument CurrentCountTask constructor; it swaps in BUSY_STATUS_SPORTS
     * and command byte 17 for BUSY_STATUS_CURRENTCOUNT and commandBytes[6].
     */
    private boolean countPending;
    /**
     * In handleEcgPacket, only a false value causes the ECG header to be emitted; the first packet
     * sets it to true.
     */
    private boolean realtimeFileOpen;
    /**
     * When these streams are non-null they hold open file handles, and those handles stay open
     * until close is called on them.
     */
    private FileOutputStream ecgFileStream;
    private FileOutputStream diagFileStream;
    /**
     * Retry commands during ECG are sent only while this is true.
     */
    private boolean retryEnabled = true;

    /**
     * Set through setMode; adoptBond treats 0, 1 and 2 differently.
     */
    private int bondMode = 2; // 0 or 1 once read from the device, 2 = not read yet
    /**
     * Kept within 3 to 30 by setECGTimeout, which ignores anything else.
     */
    // seconds to wait for the first realtime ECG data
    private int ecgTimeout = 6;
    /**
     * Multiplier applied to each signed ECG sample before it is written or delivered.
     * Sign for real-time ECG samples, +1 or -1, set at the start of each run.
     */
    private int ecgScale = 1;
    /**
     * Sum of the four expected sizes taken from the start flash header.
     * The read progress divides the received total of the four groups by this value. At the end it
     * is compared with both the expected and the received sums.
     */
    // total count expected from the band
    private int expectedTotalBytes;

    /**
     * Expected Ped byte count of the current sync, taken from the start header and overwritten by
     * the ending header; expectedEcgBytes, expectedDiagBytes and expectedSleepBytes hold the ECG,
     * Diag and Sleep counts the same way.
     */
    // expected count of the first record group
    private int expectedPedBytes;
    private int receivedBandCount;

    /**
     * Set once, at the end of each real-time ECG run, and sent as the payload of the final 122
     * message.
     */
    SeagullEnumInfo.TGecgResult ecgResult;
    private byte[] payloadBuffer = new byte[20];
    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed.
     */
    private byte[] recordTypes = { 1, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31, 0x40, 0x41, 0x42, 0x50,
            0x51, 0x52, 0x53, 0x54, 0x60, 0x61, 0x70, 0x71, (byte) 0x80, (byte) 0x90, (byte) 0xa0, (byte) 0xa1,
            (byte) 0xa2, (byte) 0xa3, (byte) 0xa4 };
    private boolean bondFlag;
    private boolean diagFlag;
    byte[] diagBuffer;
    private int diagBlock;
    private byte[] syncBuffer;
    /**
     * Raw ArrayList, so it accepts any Object, and each element taken out needs a cast to its real
     * type.
     */
    ArrayList packetQueue;
    private int syncIndex;
    private Thread syncThread;
    private boolean syncActive;
    /**
     * Holds the persisted copy of the profile values; every setter writes the matching field and
     * commits the editor in the same call.
     */
    DeviceSettings settings;
    private int fwBlockIndex;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    private boolean ignoreFlash;
    /**
     * A java.util.Timer runs its scheduled tasks on its own single background thread. Work it does
     * happens off the thread the handler above is bound to.
     * Replaced by a new Timer in the constructor; EraseTask creates one only if it is null.
     * Erase timeout: created lazily by EraseTask, then cancelled and cleared when the
     * acknowledgement arrives, so a later erase builds a fresh Timer.
     * Created on first erase and reused, so each erase adds one task to the same timer thread.
     */
    // timer used by the erase task
    Timer eraseTimer;
    private long lastStepTime;
    /**
     * Raw 16-bit counters from the previous in-range record, used as baselines for the next deltas;
     * they are overwritten even when a record is skipped as old.
     */
    private int lastSteps;
    private int lastCalories;
    private int lastActiveTime;
    private int lastHeartRate;
    /**
     * Milliseconds of the last forwarded phase change; 0 means none has been forwarded yet.
     */
    private long lastSleepTime;
    /**
     * Holds the result of the most recent waitForAck, whether from BatteryRequest or
     * readBondState, so its value depends on which ran last.
     */
    private boolean batteryAcknowledged;
    private UUID pedNotifyUuid = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID pedWriteUuid = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
    private UUID sleepNotifyUuid = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
    private UUID fogNotifyUuid = UUID.fromString("039AFFF7-2C94-11E3-9E06-0002A5D5C51B");
    private UUID pedStatusUuid = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
    private UUID flashHeader2Uuid = UUID.fromString("039AFFFA-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * EraseTask sends the element at index 3, so reordering this array changes which command an
     * erase sends.
     * Indices used here: 0 starts real-time ECG, 1 stops it, 3 erases and 6 requests the current
     * count.
     * Command bytes are chosen by index: 3 for erase, 5 with the counter byte, 2 to start reading,
     * and 9 before and after each sync and on its failure paths.
     */
    byte[] commandBytes = { 1, 2, 3, 5, 6, 7, 8, 9, -1, 10 };
    /**
     * readBondState reads index 19, so this buffer must keep at least 20 bytes.
     * Raw value last read from the securityTokenUuid characteristic; each read replaces it.
     */
    private byte[] buffer = new byte[20];
    /**
     * Preallocated with a large capacity so filling it during a sync does not keep regrowing it;
     * resetSyncState clears it.
     * Raw list of byte arrays: each non-empty packet from the syncDataUuid characteristic
     * is appended in arrival order.
     * Raw list of 20-byte packets, read by position; SyncDataReader never removes entries.
     */
    List dataQueue = Collections.synchronizedList(new ArrayList(43236));
    /**
     * Number of all-0xFF separator packets seen so far, which picks the handler for each following
     * packet.
     */
    private int queueIndex = 0;
    /**
     * Created during field initialisation, before the constructor body runs, and started at the
     * end of the constructor only if not already alive.
     */
    private Thread workerThread = new SyncThread(this);
    private boolean firmwareReady = true;
    /**
     * The constructor sets this to true; resetSyncState then restores the last sync state from
     * settings instead of zeroing it.
     */
    private boolean ecgSaved;
    private int sampleRate;
    private int receivedByteCount;
    private UUID firstNotifyUuid = pedNotifyUuid;
    private UUID secondNotifyUuid = pedWriteUuid;
    private UUID thirdNotifyUuid = sleepNotifyUuid;
    private UUID fourthNotifyUuid = fogNotifyUuid;
    private UUID fifthNotifyUuid = pedStatusUuid;
    private UUID sixthNotifyUuid = flashHeader2Uuid;

    private static String hardwareName;
    /**
     * Set to true by checkVersionString and cleared when a download task is created, so once a
     * check passes it stays passed for the rest of that download.
     */
    private static boolean modelVersionOk;
    private static boolean vendorVersionOk;
    /**
     * Positions of the two byte matchers in checkVersionString: vendor uses 0..15 and model uses
     * 0..7, 10, 20, 21 and 30; any later value falls to the default branch and stays until the
     * next download starts them at 0.
     */
    private static int vendorMatchState = 0;
    private static int modelMatchState = 0;
    /**
     * Index 0..2 of the dotted version component being compared; in the model matcher's state 10 it
     * instead counts how many bytes of the three-byte tag have been seen.
     */
    private static int vendorVersionIndex = 0;
    private static int modelVersionIndex = 0;
    /**
     * Decimal value of the digits read so far for the current version component.
     */
    private static int vendorVersionNumber = 0;
    private static int modelVersionNumber = 0;
    private BluetoothGattCharacteristic firstCharacteristic;
    private BluetoothGattCharacteristic secondCharacteristic;
    private BluetoothGattCharacteristic thirdCharacteristic;
    private BluetoothGattCharacteristic fourthCharacteristic;
    /**
     * True while parseEcgHistory waits for the next history header; non-header packets are dropped
     * while it is set.
     */
    private boolean awaitingEcgHeader;
    private boolean ecgVerbose;
    private BluetoothGattCharacteristic settingsCharacteristic;
    private long lastEcgStartTime;
    /**
     * Declared count from the header; ecgReceivedCount grows by 2 per 16-bit sample, so the two are
     * compared as byte counts.
     */
    private long ecgSampleCount;
    // expected count of the third record group
    private int expectedDiagBytes;
    // heart rate from the ECG history header, sent when the record ends
    private int ecgFinalHeartRate;
    private int ecgReceivedCount;
    /**
     * Whether samples of the current record are reported; false for a record whose start time is
     * not newer than lastEcgStartTime.
     */
    private boolean ecgRecording;
    private boolean settingsAcknowledged;
    private int ecgBytesRead;
    private byte[] receiveBuffer;
    ArrayList dataList;

    /**
     * Seconds taken from the latest sleep reset record; phase-change offsets are added to it.
     */
    private int sleepBaseTime;
    private int sleepBasePhase;
    private int sleepBytesRead;
    /**
     * Holds a copy of the last diagnostic record, so it needs at least 20 bytes.
     */
    private byte[] diagRecord = new byte[20];
    /**
     * Bytes received during the sync for Ped; receivedEcgBytes, receivedDiagBytes and
     * receivedSleepBytes are the ECG, Diag and Sleep counterparts, logged and summed when the
     * ending header arrives.
     * The record decoders add 20 per typed record; padding records are not counted. The ECG
     * running total is 20 per accepted header plus 2 per sample that falls within the declared
     * count.
     */
    // received count of the first record group
    private int receivedPedBytes;
    // received count of the second record group
    private int receivedEcgBytes;
    // expected count of the second record group
    private int expectedEcgBytes;
    /**
     * Volatile so a write on one thread is seen by the thread handling notifications; while set,
     * flash headers drive the sync state in parseCharacteristic.
     * Volatile because SyncDataReader reads it from its own thread to decide whether to keep
     * looping.
     * Volatile, so the sync polling loop sees changes made on other threads. While this or
     * dataFlowing stays true, the read loop keeps waiting.
     */
    // keeps the sync data reader running
    private volatile boolean syncRunning;
    private UUID ecgNotifyUuid = pedNotifyUuid;
    private UUID ecgDataUuid = pedWriteUuid;
    private UUID ignoredCharUuid = sleepNotifyUuid;
    private UUID ignoredFirstUuid = fogNotifyUuid;
    private UUID ignoredSecondUuid = flashHeader2Uuid;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    static boolean settingsChanged;
    private static boolean displayTime24Hour;
    private static boolean female;
    private UUID syncServiceUuid;
    private UUID syncNotifyUuid;
    private UUID syncWriteUuid;
    private BluetoothGattCharacteristic configCharacteristic;
    private byte[] packetBuffer;
    private boolean fwFilterEnabled;
    private boolean syncFilterEnabled;
    int status;
    private static boolean initialized = false;
    int dateIndex;
    /**
     * ProfileRequest stores its acknowledgement result here and picks its send result from it.
     */
    private boolean writeAcknowledged;
    private UUID bondCharacteristicUuid;
    private UUID currentCountCharUuid;
    private UUID realtimeCharUuid;

    /**
     * True only for the duration of a real-time ECG run.
     */
    private boolean ecgRunActive = false;
    private int lastBattery;
    private UUID dataUuid;
    private UUID controlUuid;


	/**
	 * Stores the manager, resets the static identity strings, loads persisted settings only when
	 * the manager has a context, then starts the worker thread and keeps the handler and event
	 * bus.
	 */
	SeagullDevice(TGBleManager manager, Handler handler) {
		super();
		controlUuid = UUID.fromString("039AFFD2-2C94-11E3-9E06-0002A5D5C51B");
		
		bleManager =  manager; 
		ecgSaved = true;
		advName = "";
		SeagullDevice.deviceModel = "Seagull";
		SeagullDevice.hwVersion = "";
		SeagullDevice.fwVersion = "";
		SeagullDevice.softwareVersion = "";
		hwSerialNumber = "";
		hwModel = "";
		hwManufacturer = "";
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
			cfg.sessionCounter = 0;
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
			cfg.repeatSynced = false;
			cfg.syncTime = 0L;
			cfg.alarmSynced = false;
			cfg.startHour = 254;
			cfg.startMinute = 254;
			cfg.endHour = 254;
			cfg.endMinute = 254;
			cfg.firstLimit = 3000;
			cfg.secondLimit = 2000;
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
				cfg.sessionCounter = cfg.prefs.getInt("NS000-054", 0);
			} else {
				cfg.editor.putInt("NS000-054", cfg.sessionCounter);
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
				cfg.editor.putInt("NS000-035", cfg.alarmHour);
			}
			if (cfg.prefs.contains("NS000-036")) {
				cfg.alarmMinute = cfg.prefs.getInt("NS000-036", 0);
			} else {
				cfg.editor.putInt("NS000-036", cfg.alarmMinute);
			}
			if (cfg.prefs.contains("NS000-039")) {
				cfg.alarmRepeat = cfg.prefs.getInt("NS000-039", 0);
			} else {
				cfg.editor.putInt("NS000-039", cfg.alarmRepeat);
			}
			if (cfg.prefs.contains("NS000-03A")) {
				cfg.alarmSynced = cfg.prefs.getBoolean("NS000-03A", false);
			} else {
				cfg.editor.putBoolean("NS000-03A", cfg.alarmSynced);
			}
			if (cfg.prefs.contains("NS000-03B")) {
				cfg.repeatSynced = cfg.prefs.getBoolean("NS000-03B", false);
			} else {
				cfg.editor.putBoolean("NS000-03B", cfg.repeatSynced);
			}
			if (cfg.prefs.contains("NS000-03C")) {
				cfg.syncTime = cfg.prefs.getLong("NS000-03C", 0L);
			} else {
				cfg.editor.putLong("NS000-03C", cfg.syncTime);
			}
			// The missing-key branches from here on write the literal defaults, which equal the
			// values assigned above.
			if (cfg.prefs.contains("NS000-056")) {
				cfg.startHour = cfg.prefs.getInt("NS000-056", 254);
			} else {
				cfg.editor.putInt("NS000-056", 254);
			}
			if (cfg.prefs.contains("NS000-057")) {
				cfg.startMinute = cfg.prefs.getInt("NS000-057", 254);
			} else {
				cfg.editor.putInt("NS000-057", 254);
			}
			if (cfg.prefs.contains("NS000-058")) {
				cfg.endHour = cfg.prefs.getInt("NS000-058", 254);
			} else {
				cfg.editor.putInt("NS000-058", 254);
			}
			if (cfg.prefs.contains("NS000-059")) {
				cfg.endMinute = cfg.prefs.getInt("NS000-059", 254);
			} else {
				cfg.editor.putInt("NS000-059", 254);
			}
			if (cfg.prefs.contains("NS000-060")) {
				cfg.firstLimit = cfg.prefs.getInt("NS000-060", 3000);
			} else {
				cfg.editor.putInt("NS000-060", 3000);
			}
			if (cfg.prefs.contains("NS000-061")) {
				cfg.secondLimit = cfg.prefs.getInt("NS000-061", 2000);
			} else {
				cfg.editor.putInt("NS000-061", 2000);
			}
			// commit writes all queued puts in one synchronous batch; without it the defaults
			// written above would not be saved.
			cfg.editor.commit();
			// Captured before the setter calls and applied again after them, so these two values
			// end up as they were loaded, whatever the setters in between do.
			boolean savedAutoUpload = settings.repeatSynced;
			boolean savedAutoSync = settings.alarmSynced;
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
			settings.setRepeatSynced(savedAutoUpload);
			settings.setAlarmSynced(savedAutoSync);
		} else {
			Log.e(TAG, "SeagullDevice context is null");
		}
		sampleRate = 256;
		exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;
		realtimeFileOpen = false;
		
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
	private boolean readBondState() {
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
		sendCommand((byte) 0x09, (byte) digit[0], (byte) digit[1], (byte) digit[2], (byte) digit[3]);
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
		// birthMonth is 1-based, Calendar's month 0-based
		dob.set(birthYear, birthMonth - 1, birthDay);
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
			profileUpdatePending = true;
		}
	}

	/**
	 * Clears the sync counters and restores the last sync state from the saved settings when
	 * enabled, otherwise zeroes it.
	 */
	static void resetSyncState(SeagullDevice device) {
		// Clears the queue and every per-type record counter so a new sync starts from zero, marks
		// the sync as running and waiting for its starting flash header, and sets isBonding to true.
		device.dataQueue.clear();
		device.syncRunning = true;
		device.awaitingSyncHeader = true;
		device.recordCount = 0;
		device.queueIndex = 0;
		device.packetCount = 0;
		device.sleepDone = false;
		device.ecgDone = false;
		device.receivedPedBytes = 0;
		device.calorieRecordCount = 0;
		device.distanceRecordCount = 0;
		device.activeRecordCount = 0;
		device.receivedSleepBytes = 0;
		device.blankRecordCount = 0;
		device.receivedEcgBytes = 0;
		device.receivedDiagBytes = 0;
		device.isBonding = true;
		device.syncHeaderReceived = false;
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
		header = header + SeagullDevice.advName + ", hv:" + SeagullDevice.hwVersion + ", fv:" + SeagullDevice.fwVersion + ", sv:"
				+ SeagullDevice.softwareVersion + ", sdk:" + TGBleManager.getVersion() + " (" + SeagullDevice.deviceModel + "/"
				+ "invalid" + ")\n# ";
		header = header + "mfgID: " + mfgId + "\n# ";
		header = header + "Android version: " + Build.VERSION.RELEASE + "\n# ";
		header = header + "Age: " + SeagullDevice.age + "\n# ";
		header = header + "Female: " + female + "\n# ";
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
		// The division rounds down, so the remaining minutes are never negative. UTC+5:30 is 19800
		// s, giving hour 5 and 30 remaining minutes; UTC-3:30 gives hour -4 and 30 minutes.
		int nearestHour = Math.floorDiv(offsetFromUtc, 3600);
		int subHourMinutes = Math.floorMod(offsetFromUtc, 3600) / 60;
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

  /**
   * Builds a 20-byte frame: byte 0 is fixed at 119, byte 1 counts the command byte plus its
   * payload bytes, byte 2 is the command, and the payload starts at byte 3. The rest is zero
   * padding, with a checksum in byte 19. Commands 14 and 7 use payload1, command 9 uses
   * payload1..4, and commands 20 and -1 use all eight; other payload arguments are ignored. When
   * not connected, only an error is logged.
   */
  private void sendHandshake(byte command, byte payload1, byte payload2, byte payload3, byte payload4, byte payload5, byte payload6, byte payload7, byte payload8)
  {
    if (isConnected()) {
      byte[] packet = new byte[20];
      for (int i = 0; i < 20; i++) {
        packet[i] = 0;
      }
      int checksum = 0;
      packet[0] = 119;
      switch (command)
      {
      // An unknown command is still sent, framed as a bare command with length 1.
      default:
        packet[1] = 1;
        packet[2] = (byte)command;
        if (this.debugEnabled) {
          Log.i(TAG, "hs: OOPS unknown handshake sent (cmd = 0x%02x)" + (int) command);
        }
        break;
      case 1:
        packet[1] = 1;
        packet[2] = 1;
        break;
      case 18:
        packet[1] = 1;
        packet[2] = 18;
        break;
      case 5:
        packet[1] = 1;
        packet[2] = 5;
        break;
      case 2:
        packet[1] = 1;
        packet[2] = 2;
        break;
      case 14:
        packet[1] = 2;
        packet[2] = 14;
        packet[3] = (byte)payload1;
        break;
      case 3:
        packet[1] = 1;
        packet[2] = 3;
        break;
      case 8:
        packet[1] = 1;
        packet[2] = 8;
        break;
      case 10:
        packet[1] = 1;
        packet[2] = 10;
        break;
      case 6:
        packet[1] = 1;
        packet[2] = 6;
        break;
      case 11:
        packet[1] = 1;
        packet[2] = 11;
        break;
      case 12:
        packet[1] = 1;
        packet[2] = 12;
        break;
      case 13:
        packet[1] = 1;
        packet[2] = 13;
        break;
      case 17:
        packet[1] = 1;
        packet[2] = 17;
        break;
      case 7:
        packet[1] = 2;
        packet[2] = 7;
        packet[3] = (byte)payload1;
        break;
      case 9:
        packet[1] = 5;
        packet[2] = 9;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        break;
      case 20:
        packet[1] = 9;
        packet[2] = 20;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        packet[7] = (byte)payload5;
        packet[8] = (byte)payload6;
        packet[9] = (byte)payload7;
        packet[10] = (byte)payload8;
        break;
      case -1:
        packet[1] = 9;
        packet[2] = -1;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        packet[7] = (byte)payload5;
        packet[8] = (byte)payload6;
        packet[9] = (byte)payload7;
        packet[10] = (byte)payload8;
        if (this.debugEnabled)
          Log.i(TAG, "hs: boot control handshake sent");
        break;
      }

      // checksum over bytes 1..18, inverted into the last byte
      for (int k = 1; k < 19; k++)
      {
        // Example: command 1 puts 1 in bytes 1 and 2, the sum is 2, and 2 ^ 0xFF gives 0xFD in
        // byte 19. Bytes are summed as signed values, but the byte cast keeps only the low 8 bits,
        // so the result equals the inverted low byte of the unsigned sum.
        checksum += packet[k];
      }
      packet[19] = (byte)(checksum ^ 0xFF);
      if (this.debugEnabled)
        for (int m = 0;m < 4 ;m++)
          Log.i(TAG, String.format("hs data: %02x", new Object[] { Byte.valueOf(packet[m]) }));
      // Without the characteristic the frame is dropped with a warning, but the pause below still
      // runs.
      if (this.handshakeCharacteristic == null) {
        Log.w(TAG, "No handshake characteristic");
      } else {
        this.handshakeCharacteristic.setValue(packet);
        this.bleManager.writeCharacteristic(this.handshakeCharacteristic);
        this.bleManager.waitForAck(1000, 25);
      }
      // After the write, waits 60 ms unless the manager reports an abort, which spaces out
      // consecutive handshakes. An interrupt is printed and swallowed, leaving the thread's
      // interrupt flag cleared.
      if (!this.bleManager.isAborted()) {
        try
        {
          Thread.sleep(60L);
          return;
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          return;
        }
      }
      return;
    }
    Log.e(TAG, "try handshake but not connected");
  }

  /**
   * Decodes one pedometry record; the array must hold at least 20 bytes, since all 20 are read.
   * Only a record whose byte 1 is 238 carries data; anything else is a padding record.
   */
  static void handlePedometryRecord(SeagullDevice device, byte[] record)
  {
    // Padding records are classified by the unsigned sum of all 20 bytes: 0 is blank, 5100 (20 ×
    // 255, every byte 0xFF) is terminal, and anything else resets the blank counter. They change
    // no baselines and return before receivedPedBytes is updated.
    if ((record[1] & 0xFF) != 238)
    {
      int sum = 0;
      for (int i = 0; i < 20; i++) {
        sum += record[i] & 0xFF;
      }
      String message;
      if (sum == 0) {
        message = "BLANK record -- ignore";
        device.blankRecordCount++;
      } else if (sum == 5100) {
        message = "TERMINAL record -- ignore";
      } else {
        message = "padding record -- ignore";
        device.blankRecordCount = 0;
      }
      if (device.debugEnabled) {
        Log.i(TAG, "PEDOMETERY padding record: " + Arrays.toString(record));
      }
      Log.i(TAG, "PEDOMETERY message: " + message);
      return;
    }
    // Bytes 2..5 form a big-endian timestamp in seconds, e.g. 00 00 01 00 gives 256, which is
    // scaled to milliseconds for Date.
    long recordTime = ((record[2] & 0xFF) << 8 << 8 << 8) + ((record[3] & 0xFF) << 8 << 8) + ((record[4] & 0xFF) << 8) + (record[5] & 0xFF);
    String time = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(1000L * recordTime));
    String startTimeHeader = device.buildUploadHeader();
    String uploadHeader = startTimeHeader
            + "\n#\n#      GMT Time              Steps   TCalo    Dist   ACalo    sBPM    ener    mode  sPhase\n";
    String line = "" + time + ": ";
    // Each counter is an unsigned 16-bit big-endian pair, 0..65535.
    int steps = ((record[6] & 0xFF) << 8) + (record[7] & 0xFF);
    int totalCalories = ((record[8] & 0xFF) << 8) + (record[9] & 0xFF);
    int distance = ((record[10] & 0xFF) << 8) + (record[11] & 0xFF);
    int activeCalories = ((record[12] & 0xFF) << 8) + (record[13] & 0xFF);
    int bpm = ((record[14] & 0xFF) << 8) + (record[15] & 0xFF);
    int energy = ((record[16] & 0xFF) << 8) + (record[17] & 0xFF);
    int mode = record[18] & 0xFF;
    int sleepPhase = record[19] & 0xFF;
    if (mode >= 0 && mode <= 255 || (mode & 0xFF) == 254 && (sleepPhase & 0xFF) == 254)
    {
      // A record whose mode and sleepPhase are both 254 is handled specially below: it has no walk
      // or run seconds, never counts as a wrap and sends no data, but it still advances the time
      // and baselines.
      int walkSeconds = 0;
      int runSeconds = 0;
      if ((mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254) {
        // The low nibble of byte 18 is walk time and the high nibble is run time, each in units of
        // 4 s: 0x32 gives walk 8 and run 12.
        walkSeconds = (record[18] & 0xF) << 2;
        runSeconds = (record[18] >>> 4 & 0xF) << 2;
      }
      // A record is skipped as old when a previous time exists and this time is not later. The
      // exception is a 254/254 record carrying exactly the previous time, which is let through.
      if (device.lastRecordTime != 0L && device.lastRecordTime >= recordTime
              && (device.lastRecordTime != recordTime || (mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254))
      {
        if (device.debugEnabled) {
          Log.i(TAG, "------ old data: Don't send");
        }
        if (device.debugEnabled) {
          Log.i(TAG, "PED recording: " + recordTime + ", last recording: " + device.lastRecordTime);
        }
      }
      else
      {
        // counters may wrap around unless the record restarts them
        int counting = 1;
        // With counting = 0, a drop in a counter is read as a restart and the delta is the new raw
        // value; with counting = 1, a drop is read as a 16-bit wrap.
        if ((mode & 0xFF) == 254 && (sleepPhase & 0xFF) == 254) {
          counting = 0;
        } else if (steps == 0 && totalCalories == 0 && distance == 0) {
          counting = 0;
        }
        int stepDelta;
        if (steps > device.lastSteps) {
          stepDelta = steps - device.lastSteps;
        } else if (steps == device.lastSteps) {
          stepDelta = 0;
        } else if (counting != 0) {
          // Wrap example: last 65530 and now 5 give 65536 - 65530 + 5 = 11. Restart example with
          // counting 0: last 500 and now 20 give 20.
          stepDelta = 65536 - device.lastSteps + steps;
        } else {
          stepDelta = steps;
        }
        int totalCaloriesDelta;
        if (totalCalories > device.lastTotalCalories) {
          totalCaloriesDelta = totalCalories - device.lastTotalCalories;
        } else if (totalCalories == device.lastTotalCalories) {
          totalCaloriesDelta = 0;
        } else if (counting != 0) {
          totalCaloriesDelta = 65536 - device.lastTotalCalories + totalCalories;
        } else {
          totalCaloriesDelta = totalCalories;
        }
        int distanceDelta;
        if (distance > device.lastDistance) {
          distanceDelta = distance - device.lastDistance;
        } else if (distance == device.lastDistance) {
          distanceDelta = 0;
        } else if (counting != 0) {
          distanceDelta = 65536 - device.lastDistance + distance;
        } else {
          distanceDelta = distance;
        }
        int activeCaloriesDelta;
        if (activeCalories > device.lastActiveCalories) {
          activeCaloriesDelta = activeCalories - device.lastActiveCalories;
        } else if (activeCalories == device.lastActiveCalories) {
          activeCaloriesDelta = 0;
        } else if (counting != 0) {
          activeCaloriesDelta = 65536 - device.lastActiveCalories + activeCalories;
        } else {
          activeCaloriesDelta = activeCalories;
        }
        int energyDelta;
        if (energy > device.lastActiveEnergy) {
          energyDelta = energy - device.lastActiveEnergy;
        } else if (energy == device.lastActiveEnergy) {
          energyDelta = 0;
        } else if (counting != 0) {
          energyDelta = 65536 - device.lastActiveEnergy + energy;
        } else {
          energyDelta = energy;
        }
        if ((mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254)
        {
          // If active calories grew by more than total calories, nothing is sent, but the time and
          // baselines are still advanced.
          if (activeCaloriesDelta > totalCaloriesDelta) {
            Log.w(TAG, "pedometryRecord - INCONSISTENT actCalorie value suppressed, suspect FW restart!");
          }
          else
          {
            // Idle seconds are the time elapsed since the previous record minus walk and run time:
            // previous 1000, now 1060, walk 8 and run 12 give idle 40 and mode 7. Ties go to idle,
            // then walk, so 2 is chosen only when run is strictly largest. On the first record the
            // previous time is 0, so idle covers the whole timestamp.
            int idleSeconds = (int) (recordTime - device.lastRecordTime - walkSeconds - runSeconds);
            int activityMode;
            if (idleSeconds >= walkSeconds && idleSeconds >= runSeconds) {
              activityMode = 7;
            } else if (walkSeconds >= idleSeconds && walkSeconds >= runSeconds) {
              activityMode = 1;
            } else {
              activityMode = 2;
            }
            if (device.bleHandler != null)
            {
              // arg1 selects the field: 0 carries the time string, then 1 steps, 2 total calories,
              // 3 distance and 8 active calories. After those come 4 bpm and 7 sleep phase, which
              // are raw values rather than deltas, plus 5 energy and 6 activity mode. Then 9, 10
              // and 11 carry idle, walk and run seconds; both sinks receive the same order.
              device.bleHandler.onDataReceived(117, 0, 0, time);
              device.bleHandler.onDataReceived(117, 1, stepDelta, 0);
              device.bleHandler.onDataReceived(117, 2, totalCaloriesDelta, 0);
              device.bleHandler.onDataReceived(117, 3, distanceDelta, 0);
              device.bleHandler.onDataReceived(117, 8, activeCaloriesDelta, 0);
              device.bleHandler.onDataReceived(117, 4, bpm, 0);
              device.bleHandler.onDataReceived(117, 5, energyDelta, 0);
              device.bleHandler.onDataReceived(117, 6, activityMode, 0);
              device.bleHandler.onDataReceived(117, 7, sleepPhase, 0);
              device.bleHandler.onDataReceived(117, 9, idleSeconds, 0);
              device.bleHandler.onDataReceived(117, 10, walkSeconds, 0);
              device.bleHandler.onDataReceived(117, 11, runSeconds, 0);
            }
            else if (device.handler != null)
            {
              device.handler.obtainMessage(117, 0, 0, time).sendToTarget();
              device.handler.obtainMessage(117, 1, stepDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 2, totalCaloriesDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 3, distanceDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 8, activeCaloriesDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 4, bpm, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 5, energyDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 6, activityMode, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 7, sleepPhase, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 9, idleSeconds, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 10, walkSeconds, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 11, runSeconds, Integer.valueOf(0)).sendToTarget();
            }
          }
        }
        // Updated only for accepted records, unlike the baselines below, which every in-range
        // record overwrites.
        device.lastRecordTime = recordTime;
      }
      device.lastSteps = steps;
      device.lastTotalCalories = totalCalories;
      device.lastDistance = distance;
      device.lastActiveEnergy = energy;
      device.lastActiveCalories = activeCalories;
    }
    device.receivedPedBytes += 20;
  }

  /**
   * Reads each packet as ten big-endian signed 16-bit samples, scales them, writes them to the ECG
   * file when it is open, and delivers them one by one. It also increments
   * realtimePacketCount once per packet.
   */
  private void handleEcgPacket(byte[] packet)
  {
    this.realtimePacketCount = (1 + this.realtimePacketCount);
    if (this.debugEnabled) {
      Log.i(TAG, "Receive RT ECG Packet (UP):" + Arrays.toString(packet));
    }
    // the recording header is sent once, before the first samples
    if (!this.realtimeFileOpen)
    {
      this.realtimeFileOpen = true;
      byte timeZone = getTimeZoneCode();
      SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
      fileNameFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      String dateString = fileNameFormat.format(new Date());

      SimpleDateFormat df = (SimpleDateFormat) ByteUtil.formatHolder.get();
      String time = df.format(new Date());

      String startTimeHeader = buildUploadHeader();
      // The header text uses the sampleRate field, while the arg1 = 1 message carries a fixed 256.
      String uploadHeader = "# SR: " + sampleRate + "\n" + "# ";
      uploadHeader += "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
      uploadHeader += ("apparent local UTC offset: " + formatUtcOffset(timeZone)) + "\n" + 
              "# ";
      uploadHeader += "fHR: n/a \n";
      uploadHeader += (startTimeHeader + "\n");
      if (this.bleHandler != null)
      {
        this.bleHandler.onDataReceived(122, 0, 0, time);
        this.bleHandler.onDataReceived(122, 1, 256, null);
        this.bleHandler.onDataReceived(122, 2, 0, uploadHeader);
      }
      else
      {
        if (this.handler != null) {
          this.handler.obtainMessage(122, 0, 0, time).sendToTarget();
        }
        if (this.handler != null) {
          this.handler.obtainMessage(122, 1, 256).sendToTarget();
        }
        if (this.handler != null) {
          this.handler.obtainMessage(122, 2, 0, uploadHeader).sendToTarget();
        }
      }
    }
    for (int i = 0;; i += 2)//2字节的数据,所有这里加 2
    {
      // After all ten samples, both files are flushed, but only when both streams are open.
      if (i >= 20)
      {
        if ((this.ecgFileStream != null) && (this.diagFileStream != null))
          try
          {
            this.ecgFileStream.flush();
            this.diagFileStream.flush();
          }
          catch (IOException flushException)
          {
            flushException.printStackTrace();
          }
        return;
      }
      int value = ((0xFF & packet[i]) << 8) + (packet[(i + 1)] & 0xFF);
      // Two's-complement conversion: 0xFFFE is 65534, and minus 65536 gives -2; with ecgScale 3
      // the output is -6.
      if (value >= 32768) {
        value -= 65536;
      }
      value *= this.ecgScale;
      if (this.ecgFileStream != null)
      {
        // Each sample is written as a decimal text line. A write error is printed, and the sample
        // is still delivered below.
        String lineContent = value + "\n";
        try
        {
          this.ecgFileStream.write(lineContent.getBytes());
        }
        catch (IOException writeException)
        {
          writeException.printStackTrace();
        }
      }
      if (this.bleHandler != null)
      {
        // arg1 = 3 marks a single ECG sample.
        this.bleHandler.onDataReceived(122, 3, value, null);
      }
      else if (this.handler != null)
      {
        this.handler.obtainMessage(122, 3, value, Integer.valueOf(0)).sendToTarget();
      }
    }
  }

  /**
   * Returns false only when bleManager.setCharacteristicNotify fails, in which case no descriptor
   * is written. Otherwise it returns true whether or not the descriptor write worked.
   */
  boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable)
  {
    boolean success;
    if (this.bleManager.setCharacteristicNotify(characteristic, enable))
    {
      // The UUID fields are dereferenced in order until one matches, so a null field before the
      // match throws. Only these characteristics get the descriptor write, and gatt must be set
      // whenever the descriptor exists.
      if ((this.firstNotifyUuid.equals(characteristic.getUuid())) || (this.flashHeaderUuid.equals(characteristic.getUuid())) || (this.secondNotifyUuid.equals(characteristic.getUuid())) || (this.thirdNotifyUuid.equals(characteristic.getUuid())) || (this.fourthNotifyUuid.equals(characteristic.getUuid())) || (this.sixthNotifyUuid.equals(characteristic.getUuid())) || (this.fifthNotifyUuid.equals(characteristic.getUuid())))
      {
        // client characteristic configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null){
          if (this.debugEnabled) {
            Log.i(TAG, "count write descriptor");
          }
          if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          }
          // A failed writeDescriptor is only logged; the method still waits for the ack and
          // reports success.
          if (!this.gatt.writeDescriptor(descriptor)) {
            if (this.debugEnabled) {
              Log.i(TAG, "count write false");
            }
          }else if (this.debugEnabled) {
            Log.i(TAG, "count write succeed");
          }
        }else {
          Log.w(TAG, "count write descriptor falied");
        }
      }
      // The ack wait also runs for characteristics outside the list above.
      this.bleManager.waitForAck(1000, 25);
      success = true;
    }
    else
    {
      success = false;
    }
    return success;
  }

   // Scans 20 bytes for the vendor text and the model text, each followed by a dotted version
   // that is compared with the required one; the match state is kept across calls.
   static boolean checkVersionString(SeagullDevice device, byte[] data, String[] vendorVersion, String[] modelVersion) {
      // result is never set to true, so the method reports success only through the two static
      // flags.
      boolean result = false;
      // Every call reads exactly 20 bytes, so data must hold at least 20. Each byte goes to both
      // matchers, and a partial match carries over to the next call through the static state.
      for (int index = 0; index < 20; index++) {
         // Vendor matcher: states 0..13 require a fixed 14-byte sequence in order; a wrong byte
         // resets to 0 without testing that same byte as a new start.
         switch (vendorMatchState) {
            case 0:
               if ((data[index] & 0xff) == 78) {
                  vendorMatchState++;
               }
               break;
            case 1:
               if ((data[index] & 0xff) == 101) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 2:
               if ((data[index] & 0xff) == 117) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 3:
               if ((data[index] & 0xff) == 114) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 4:
               if ((data[index] & 0xff) == 111) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 5:
               if ((data[index] & 0xff) == 83) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 6:
               if ((data[index] & 0xff) == 107) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 7:
               if ((data[index] & 0xff) == 121) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 8:
               if ((data[index] & 0xff) == 44) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 9:
               if ((data[index] & 0xff) == 32) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 10:
               if ((data[index] & 0xff) == 73) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 11:
               if ((data[index] & 0xff) == 110) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 12:
               if ((data[index] & 0xff) == 99) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 13:
               if ((data[index] & 0xff) == 46) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            // State 14 needs a digit to open a version component; any other byte leaves the state
            // unchanged and only resets vendorVersionIndex.
            case 14:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  vendorVersionNumber = Character.getNumericValue(data[index]);
                  vendorMatchState++;
                  break;
               }
               vendorVersionIndex = 0;
               break;
            // Components are compared in order, as version numbers: required 1.2.3 against 2.0.5
            // passes at the first component, 2 > 1; a smaller component moves to state 16, where
            // the vendor check stops for good.
            case 15:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  vendorVersionNumber = vendorVersionNumber * 10 + Character.getNumericValue(data[index]);
                  break;
               }
               // A '.' (46) closes a component: a greater component sets vendorVersionOk, an equal
               // one moves to the next index and back to state 14, and a passing third component
               // sets vendorVersionOk.
               if ((data[index] & 0xff) == 46) {
                  if (vendorVersionNumber > Integer.parseInt(vendorVersion[vendorVersionIndex])) {
                     vendorVersionOk = true;
                     vendorMatchState++;
                     break;
                  }
                  if (vendorVersionNumber >= Integer.parseInt(vendorVersion[vendorVersionIndex])) {
                     if (vendorVersionIndex < 2) {
                        vendorVersionIndex++;
                        vendorMatchState = 14;
                        vendorVersionNumber = 0;
                        break;
                     }
                     if (vendorVersionIndex == 2) {
                        vendorVersionOk = true;
                        vendorMatchState++;
                     }
                     break;
                  }
                  vendorMatchState++;
                  break;
               }
               // Any other byte after the third component also closes it, so a version with no
               // trailing dot still counts; before the third component such a byte restarts the
               // current one.
               if (vendorVersionIndex == 2) {
                  if (vendorVersionNumber >= Integer.parseInt(vendorVersion[vendorVersionIndex])) {
                     vendorVersionOk = true;
                     vendorMatchState++;
                     break;
                  }
                  vendorMatchState++;
                  break;
               }
               vendorVersionNumber = 0;
               vendorMatchState = 14;
               break;
            default:
               break;
         }
         // Model matcher: states 0..6 require a fixed 7-byte sequence and state 7 just waits. From
         // any of 0..7, a byte 68 jumps to state 10 when hwVersion starts with "D", and a digit
         // starts a version in state 20 when modelVersion is given.
         switch (modelMatchState) {
            case 0:
               if ((data[index] & 0xff) == 83) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               // State 20 can only be entered through these null-checked branches, so modelVersion
               // is only indexed when it is non-null.
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
               }
               break;
            case 1:
               if ((data[index] & 0xff) == 101) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 2:
               if ((data[index] & 0xff) == 97) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 3:
               if ((data[index] & 0xff) == 66) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 4:
               if ((data[index] & 0xff) == 105) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 5:
               if ((data[index] & 0xff) == 114) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 6:
               if ((data[index] & 0xff) == 100) {
                  modelMatchState++;
                  break;
               }
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 7:
               if (hwVersion.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
               }
               break;
            // State 10 accepts a three-byte tag (86, 84, 49) counted in modelVersionIndex; a byte
            // 83 here is taken as the first byte of the 7-byte sequence and continues at state 1.
            case 10:
               if ((data[index] & 0xff) == 86 && modelVersionIndex == 0) {
                  modelVersionIndex++;
                  break;
               }
               if ((data[index] & 0xff) == 84 && modelVersionIndex == 1) {
                  modelVersionIndex++;
                  break;
               }
               if ((data[index] & 0xff) == 49 && modelVersionIndex == 2) {
                  modelVersionOk = true;
                  modelMatchState = 30;
                  break;
               }
               if ((data[index] & 0xff) == 83) {
                  modelMatchState = 1;
                  modelVersionIndex = 0;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            // Unlike the vendor check, model components must be equal. Example with modelVersion
            // {"1","0","4"} and bytes "1.0.4 ": the dot after 1 moves to state 21 with index 1,
            // the dot after 0 moves to index 2, then the space after 4 matches index 2 and sets
            // modelVersionOk with state 30.
            case 20:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = modelVersionNumber * 10 + Character.getNumericValue(data[index]);
                  break;
               }
               if ((data[index] & 0xff) == 46) {
                  if (modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                     if (modelVersionIndex < 2) {
                        modelVersionIndex++;
                        modelMatchState++;
                        modelVersionNumber = 0;
                        break;
                     }
                     if (modelVersionIndex == 2) {
                        modelVersionOk = true;
                        modelMatchState = 30;
                     }
                     break;
                  }
                  modelMatchState = 0;
                  modelVersionIndex = 0;
                  break;
               }
               // A byte 83 ends the version: it completes the check when the third component
               // matches, otherwise it is the first byte of the 7-byte sequence, at state 1.
               if ((data[index] & 0xff) == 83) {
                  if (modelVersionIndex == 2 && modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                     modelVersionOk = true;
                     modelMatchState = 30;
                     break;
                  }
                  modelMatchState = 1;
                  modelVersionIndex = 0;
                  break;
               }
               if (modelVersionIndex == 2 && modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                  modelVersionOk = true;
                  modelMatchState = 30;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            // State 21 needs the first digit of the next component right after the dot.
            case 21:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               if ((data[index] & 0xff) == 83) {
                  modelMatchState = 1;
                  modelVersionIndex = 0;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            default:
               break;
         }
      }
      // Both flags are static and stay set until the next download, so a later call returns true
      // even if its own 20 bytes match nothing.
      return vendorVersionOk && modelVersionOk ? true : result;
   }

   // Checks every byte against the padding value 0xFE; the value argument is not used.
   private static boolean isAllSameByte(byte[] bytes, byte value) {
      // An empty array yields true because the loop never runs; the first differing byte returns
      // false. Every call logs at error level.
      boolean result = false;

      Log.e(TAG, "isTheSameByte: src" + Arrays.toString(bytes) + "   dest: 254");

      for( int e = 0; e < bytes.length ; e++) {
         // -2 is the signed byte form of 0xFE, the same padding sendUserSettings writes for
         // out-of-range times.
         if( bytes[e] != -2 ) {
            return result;
         }
      }

      result = true;
      return result;
   }

   static String[] splitVersion(SeagullDevice device, String version) {
      // Drops everything from the first '-' and splits the rest on dots: "1.2.3-rc" gives
      // {"1","2","3"}. Arrays passed to checkVersionString need three numeric parts, because it
      // parses indexes 0..2.
      return version.split("-")[0].split("[.]");
   }

   static void sendUserSettings(SeagullDevice device) {
      // Does nothing when diagnosticCharacteristic is null: no write, no busy-status change and no
      // message.
      SeagullEnumInfo.TGsendResult result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
      if (device.diagnosticCharacteristic != null) {
         // Record layout: start hour and minute, end hour and minute, then the two limits as
         // big-endian 16-bit values.
         byte[] value = new byte[8];
         // out-of-range times are sent as 0xFE
         if (device.settings.startHour >= 0 && device.settings.startHour <= 23 && device.settings.startMinute >= 0 && device.settings.startMinute <= 59) {
            value[0] = ByteUtil.intToBytes(device.settings.startHour)[0];
            value[1] = ByteUtil.intToBytes(device.settings.startMinute)[0];
         } else {
            value[0] = -2;
            value[1] = -2;
         }
         if (device.settings.endHour >= 0 && device.settings.endHour <= 23 && device.settings.endMinute >= 0 && device.settings.endMinute <= 59) {
            value[2] = ByteUtil.intToBytes(device.settings.endHour)[0];
            value[3] = ByteUtil.intToBytes(device.settings.endMinute)[0];
         } else {
            value[2] = -2;
            value[3] = -2;
         }
         // falls back to 3000
         if (device.settings.firstLimit > 0 && device.settings.firstLimit <= 5000) {
            // High byte then low byte: firstLimit 4000 gives 15 and (byte)160, since 15*256+160 =
            // 4000; the fallback bytes 11 and -72 (0xB8) encode 11*256+184 = 3000.
            value[4] = (byte) (device.settings.firstLimit / 256);
            value[5] = (byte) device.settings.firstLimit;
         } else {
            value[4] = 11;
            value[5] = -72;
         }
         // falls back to 2000
         if (device.settings.secondLimit > 0 && device.settings.secondLimit <= 5000) {
            // The fallback 7 and -48 (0xD0) encode 7*256+208 = 2000.
            value[6] = (byte) (device.settings.secondLimit / 256);
            value[7] = (byte) device.settings.secondLimit;
         } else {
            value[6] = 7;
            value[7] = -48;
         }
         device.diagnosticCharacteristic.setValue(value);
         device.writeCharacteristic(device.diagnosticCharacteristic);
         // Blocks the calling thread on bleManager.waitForAck(3000, 25); its result becomes
         // settingsAcknowledged and decides the reported outcome.
         device.settingsAcknowledged = device.bleManager.waitForAck(3000, 25);
         // A missing acknowledgement is reported as a disconnect when the device is no longer
         // bonded, and as no acknowledgement otherwise.
         SeagullEnumInfo.TGsendResult sendResult = device.settingsAcknowledged ? SeagullEnumInfo.TGsendResult.TGSendSuccess
               : !device.isBond() ? SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected
               : SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
         device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
         if (device.handler != null) {
            // Posted as what 130 with the TGsendResult as obj.
            device.handler.obtainMessage(130, sendResult).sendToTarget();
         }
      }
   }

   /**
    * Each packet is 20 bytes of one of three kinds: a padding record whose first 8 bytes are 0xFF,
    * a header whose first 8 bytes are a fixed tag followed by four zeros, or ten big-endian 16-bit
    * samples.
    */
   static void parseEcgHistory(SeagullDevice device, byte[] packet) {
      if ((packet[0] & 0xff) == 255 && (packet[1] & 0xff) == 255 && (packet[2] & 0xff) == 255 && (packet[3] & 0xff) == 255
            && (packet[4] & 0xff) == 255 && (packet[5] & 0xff) == 255 && (packet[6] & 0xff) == 255 && (packet[7] & 0xff) == 255) {
         if (device.debugEnabled) {
            Log.v(TAG, "ECG History padding record");
         }
      } else if ((packet[0] & 0xff) == 69 && (packet[1] & 0xff) == 67 && (packet[2] & 0xff) == 71 && (packet[3] & 0xff) == 70
            && (packet[4] & 0xff) == 0 && (packet[5] & 0xff) == 0 && (packet[6] & 0xff) == 0 && (packet[7] & 0xff) == 0) {
         // A header that arrives before the previous record reached its declared count is logged
         // as a sync error and accepted anyway, so parsing resynchronises on it.
         if (!device.awaitingEcgHeader) {
            Log.e(TAG, "sync error, unexpected ECG History header: expect data: " + device.ecgSampleCount + " only: " + device.ecgReceivedCount);
            device.awaitingEcgHeader = true;
         }
         if (device.awaitingEcgHeader) {
            device.awaitingEcgHeader = false;
            // Bytes 8..11 are the start time in seconds and bytes 12..15 the declared count, both
            // big-endian; for example 00 00 01 00 gives 256. Byte 16 is the UTC offset key and
            // byte 17 the heart rate, 0..255.
            device.ecgStartTime = ((packet[8] & 0xff) << 8 << 8 << 8) + ((packet[9] & 0xff) << 8 << 8) + ((packet[10] & 0xff) << 8)
                  + (packet[11] & 0xff);
            device.ecgSampleCount = ((packet[12] & 0xff) << 8 << 8 << 8) + ((packet[13] & 0xff) << 8 << 8) + ((packet[14] & 0xff) << 8)
                  + (packet[15] & 0xff);
            byte timeKey = packet[16];
            device.ecgFinalHeartRate = packet[17] & 0xff;
            if (device.debugEnabled) {
               Log.i(TAG, "ECG History: timeKey: " + (int) timeKey);
            }
            // The count restarts at zero for each accepted header.
            device.ecgReceivedCount = 0;
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.format(new Date(device.ecgStartTime * 1000L));
            // The formatted start time from ByteUtil.formatHolder is what the start event
            // carries.
            String startText = ((SimpleDateFormat) ByteUtil.formatHolder.get())
                  .format(new Date(device.ecgStartTime * 1000L));
            // records that are not newer than the last one are not reported again
            if (device.lastEcgStartTime != 0L && device.lastEcgStartTime >= device.ecgStartTime) {
               Log.i(TAG, "TGBleManager: ECG Hist SUPPRESSED " + device.ecgStartTime);
               // lastEcgStartTime changes only when a record ends normally, so an interrupted
               // record is reported again on the next pass; 0 means no record has finished yet.
               device.ecgRecording = false;
            } else {
               Log.i(TAG, "ECG Hist recording" + device.ecgStartTime);
               device.ecgRecording = true;
               Log.i(TAG, "ECG History recording Starting: OLD: " + device.lastEcgStartTime + ", LAST: " + device.ecgStartTime);
            }
            // Event codes under what 118: arg1 0 is the start time text, 1 the sample rate 256, 2
            // the header text, 3 one sample, 5 the heart rate and 4 the final result.
            if (device.ecgRecording) {
               if (device.bleHandler != null) {
                  device.bleHandler.onDataReceived(118, 0, 0, startText);
               } else if (device.handler != null) {
                  device.handler.obtainMessage(118, 0, 0, startText).sendToTarget();
               }
            }
            String deviceInfo = device.buildUploadHeader();
            // The header is built as '#' comment lines: SR, sensor, UTC offset from
            // formatUtcOffset and fHR, followed by the device info text.
            String rateLine = "# SR: " + device.sampleRate + "\n# ";
            String sensorLine = new StringBuilder(String.valueOf(rateLine))
                  .append("ECG History Recording, sensor: BMD-101, 256Hz\n# ").toString();
            String offsetLine = new StringBuilder(String.valueOf(sensorLine)).append("apparent local UTC offset: ").append(formatUtcOffset(timeKey))
                  .append("\n# ").toString();
            String heartRateLine = new StringBuilder(String.valueOf(offsetLine)).append("fHR: ").append(device.ecgFinalHeartRate).append("\n")
                  .toString();
            String header = new StringBuilder(String.valueOf(heartRateLine)).append(deviceInfo).append("\n").toString();
            if (device.ecgRecording) {
               if (device.bleHandler != null) {
                  device.bleHandler.onDataReceived(118, 1, 256, null);
                  device.bleHandler.onDataReceived(118, 2, 0, header);
               } else {
                  if (device.handler != null) {
                     device.handler.obtainMessage(118, 1, 256).sendToTarget();
                  }
                  if (device.handler != null) {
                     device.handler.obtainMessage(118, 2, 0, header).sendToTarget();
                  }
               }
            }
            device.receivedEcgBytes += 20;
         }
      } else if (device.awaitingEcgHeader) {
         // While a header is awaited, data packets are dropped instead of being parsed as samples.
         Log.e(TAG, "sync error looking for ECG History header");
      } else {
         // Ten samples per packet; the count advances before the limit test, so samples beyond the
         // declared count in the last packet are neither reported nor added to receivedEcgBytes.
         for (int index = 0; index < 20; index += 2) {
            device.ecgReceivedCount += 2;
            // Example: bytes FF FE give 65534, which becomes -2 after the two's-complement step
            // below.
            int sample = ((packet[index] & 0xff) << 8) + (packet[index + 1] & 0xff);
            // 16-bit two's complement sample
            if (sample >= 32768) {
               sample -= 65536;
            }
            if (device.ecgReceivedCount <= device.ecgSampleCount) {
               if (device.ecgRecording) {
                  if (device.bleHandler != null) {
                     device.bleHandler.onDataReceived(118, 3, sample, null);
                  } else if (device.handler != null) {
                     device.handler.obtainMessage(118, 3, sample, Integer.valueOf(0)).sendToTarget();
                  }
               }
               device.receivedEcgBytes += 2;
            }
            // Example: a declared count of 6 is reached by the third sample, which sends the end
            // events once; the remaining seven samples of that packet only set awaitingEcgHeader
            // again.
            if (device.ecgReceivedCount >= device.ecgSampleCount) {
               if (device.ecgReceivedCount == device.ecgSampleCount) {
                  if (device.ecgRecording) {
                     device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                     device.lastEcgStartTime = device.ecgStartTime;
                     if (device.bleHandler != null) {
                        device.bleHandler.onDataReceived(118, 5, device.ecgFinalHeartRate, null);
                        device.bleHandler.onDataReceived(118, 4, 0, device.ecgResult);
                     } else {
                        if (device.handler != null) {
                           device.handler.obtainMessage(118, 5, device.ecgFinalHeartRate).sendToTarget();
                        }
                        if (device.handler != null) {
                           device.handler.obtainMessage(118, 4, 0, device.ecgResult).sendToTarget();
                        }
                     }
                  }
                  if (device.debugEnabled) {
                     Log.i(TAG, "ECG History recording complete: " + device.ecgSampleCount + device.ecgReceivedCount);
                  }
               }
               // Ending the record here makes the next packet be treated as a header, whether or
               // not the count ended exactly.
               device.awaitingEcgHeader = true;
            }
         }
      }
   }

   static long computeCrc32(String path) throws IOException {
      // Reads the file one byte at a time through a buffer and feeds each byte to CRC32; the
      // returned value is the 32-bit checksum as a non-negative long.
      InputStream stream = new BufferedInputStream(new FileInputStream(path));
      CRC32 crc = new CRC32();
      while (true) {
         int read = stream.read();
         // read() returns -1 at end of file, which is the only way out of the loop.
         if (read == -1) {
            stream.close();
            return crc.getValue();
         }
         crc.update(read);
      }
   }

   // Bit 7 is the sign, bits 2..6 the hours and bits 0..1 the quarter hours.
   private static String formatUtcOffset(int timeKey) {
      // Example: timeKey 0x21 gives hours (0x20 >> 2) = 8 and minutes 1*15 = 15, so the result is
      // "+0815".
      byte hours = (byte) ((timeKey & 0x7c) >> 2);
      int minutes = (timeKey & 3) * 15;
      // The negative branch is taken only when the int argument is negative, as a byte with bit 7
      // set becomes after sign extension; the value then counts quarter hours below UTC, so -14
      // gives "-0330".
      return (timeKey & ~0x7f) == -128 ? String.format("-%02d%02d", Integer.valueOf(-timeKey / 4), Integer.valueOf(-timeKey % 4 * 15))
            : String.format("+%02d%02d", Integer.valueOf(hours), Integer.valueOf(minutes));
   }

	// Record type in byte 1: 0xEE reset record, 0xDD phase change record, 0xCC fat burn record
	static void handleSleepRecord(SeagullDevice device, byte[] record) {
		// Anything other than the three record types is padding. A sum of 5100 means all 20 bytes
		// are 0xFF (20 × 255). Padding returns early, so receivedSleepBytes is not advanced.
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
			String timeText = ((SimpleDateFormat) ByteUtil.formatHolder.get())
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
			String timeText = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(time));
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
			String timeText = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(time));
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
				device.settings.setLastSleepEndTime(time);
				device.lastFatBurnTime = time;
			}
		}
		device.receivedSleepBytes += 20;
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
			String timeText = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(1000L * time));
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
			device.receivedDiagBytes += 20;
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
	private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return this.bleManager.readCharacteristic(characteristic);
	}

	// Returns true when another operation keeps the device busy
	private boolean isBusyFor(String methodName) {
		// FREE, BATTERY and PROFILE do not block, so a new request may start during a battery or
		// profile read; the caller's name is logged on refusal.
		TGBusyStatus busyStatus = this.bleManager.getBusyStatus();
		boolean bool;
		if ((busyStatus != TGBusyStatus.BUSY_STATUS_FREE) && (busyStatus != TGBusyStatus.BUSY_STATUS_BATTERY) && (busyStatus != TGBusyStatus.BUSY_STATUS_PROFILE)) {
			Log.e(TAG, methodName + "(): called failed, current work is: " + (this.bleManager.getBusyStatus()));
			bool = true;
		} else {
			bool = false;
		}
		return bool;
	}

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
            // refused with a read-back timeout unless readBondState moved bondMode off 2.
            if (bondMode == 2) {
                readBondState();
            }
            if (bondMode == 2) {
                if (handler != null) {
                    handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut).sendToTarget();
                }

                eventBus.post(new BondEvent(3, null, SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                return TGReturnCode.ERROR;
            }

            // Mode 0 always resets settings, passing the current time in milliseconds, the unit of
            // the alarm time it is compared with.
            if (bondMode == 0) {
                settings.reset(System.currentTimeMillis());

            } else if (bondMode == 1) {
                // Mode 1 resets only when settings.bondedSerial differs from the serial string
                // in hwSerialNumber; hwSerialNumber must already have been read, or equals throws
                // a NullPointerException.
                if (!hwSerialNumber.equals(settings.bondedSerial)) {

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
    * Erase task: sends the erase command and schedules a timeout task
    * Runs one erase request for the enclosing device; call() returns the tag "erase" on every
    * path.
    * Starts an erase on a bonded band; an unbonded band only gets its connection state reported.
    * If the bond was lost between queuing and running, it posts message 6 with the current
    * connection state and frees the executor. Otherwise it turns on notifications for the history
    * characteristic before sending commandBytes[3], then schedules EraseTimerTask 6000 ms later.
    * The busy status is still BUSY_STATUS_ERASE when call returns.
    * Task that starts erasing the device data and arms a timeout.
    * Starts an erase and schedules EraseTimerTask 6 seconds later, passing this task to it.
    * Starts a history erase. The busy status is not freed here on the bonded path; it stays ERASE
    * after the task returns.
    */
   final class EraseTask implements Callable {

       /**
        * Alias of the enclosing instance, used for all field access.
        */
       SeagullDevice device = SeagullDevice.this;

       public EraseTask() {}

       /**
        * When not bonded, posts message 6 with the current connection state and frees the
        * manager; when bonded, enables history notifications, sends the erase command and
        * schedules an EraseTimerTask 6000 ms later.
        */
       @Override
       public final Object call() {

           // When not bonded, nothing is sent: the current connection state is reported as message what
           // 6 and the busy status is released so other operations can start.
           // Without a bond it reports the connection state as what 6 and frees the busy status
           // without sending anything.
           if (!device.isBond()) {
               if (device.handler != null) {
                   // Message 6 carries the connection state boxed as an Integer.
                   // Without a bond, message 6 reports the current connection state and nothing
                   // is written.
                   device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
               }

               // Busy status is released here only when there is no bond; after a sent erase it
               // stays BUSY_STATUS_ERASE when this task returns.
               device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
           } else {
               if (device.debugEnabled) {
                   Log.d(TAG, "BUSY_STATUS_ERASE begin");
               }

               // On this path call() does not reset the busy status, so it is still ERASE when
               // call() returns.
               // Nothing in this method clears ERASE on the bonded path; the EraseTimerTask scheduled
               // below runs after 6000 ms.
               // The busy status stays ERASE after call() returns; EraseTimerTask is scheduled 6000
               // ms after the command is sent.
               device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
               // Notifications are enabled before the command is sent so that any reply to the
               // erase can be received.
               // Notifications are enabled before the command, so any reply on the history characteristic
               // can be delivered once the command goes out.
               // Notification on historyCharacteristic is turned on before commandBytes[3] is sent.
               // Notifications on the history characteristic are enabled before the command is
               // sent, so the band's reply is not missed.
               // History notifications are turned on before the erase command is sent.
               device.setNotification(device.historyCharacteristic, true);
               device.sendCommand(device.commandBytes[3]);

               // The Timer is reused while non-null; the acknowledgement path cancels it and sets
               // it to null.
               // The timer is created lazily and reused across erases; each call schedules one more task
               // on it.
               // The Timer is created once and reused by later erases.
               // One Timer is reused across erases; the busy status stays ERASE after this task
               // returns.
               // The timer is created once and reused by later erases.
               // The timer is created once and reused for later erases.
               if (device.eraseTimer == null) {
                   device.eraseTimer = new Timer();
               }
               // timeout for the erase acknowledgement of the band
               // Timer.schedule with a delay runs the task once, after 6000 ms, on the timer's
               // own background thread.
               // schedule a 6-second timer task for this erase
               // EraseTimerTask runs once, 6 s after the command.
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

    /**
     * Cleared by BatteryRequest once the bond that connect left pending is complete.
     */
    final void setBondPending(boolean pending) {
        bondPending = pending;
    }

    final void setCountReceived(boolean received) {
        countReceived = received;
    }

    private void setDeviceReady(boolean ready) {
        deviceReady = ready;
    }

    /**
     * Starts or ends the sync data transfer; SyncDataReader keeps reading while it is on.
     */
    final void setDataTransfer(boolean transfer) {
        syncRunning = transfer;
    }

    /**
     * Byte 18 of the user profile record is reserved and sent as 0.
     */
    private byte readReserved() {
        return 0;
    }

    /**
     * The real-time ECG log files are open only when both streams are.
     */
    private boolean isFileLoggingEnabled() {
        return ecgFileStream != null && diagFileStream != null;
    }

    /**
     * Cleared once the log files are closed, so that the next real-time ECG run sends its header
     * again.
     */
    private void setFileOpen(boolean open) {
        realtimeFileOpen = open;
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
                else if (characteristic.getUuid().equals(controlUuid)) {
                    goalCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(historyUuid)) {
                    historyCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(securityTokenUuid)) {
                    bondCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(notifyCharUuid)) {
                    firmwareCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(ecgNotifyUuid)) {
                    ecgCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(handshakeUuid)) {
                    handshakeCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(serialNumberUuid)) {
                    serialNumberCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(modelNumberUuid)) {
                    modelNumberCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(firmwareRevisionUuid)) {
                    fwVersionCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(softwareRevisionUuid)) {
                    swVersionCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().equals(hardwareRevisionUuid)) {
                    hwVersionCharacteristic = characteristic;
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
        if (syncDataUuid.equals(characteristic.getUuid())) {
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
                int start_id = settings.sessionCounter & 0xFF;
                // Example: sessionCounter 0x5A gives stop_id 0xA5. An 8-bit value always differs from its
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

                    // First header of a sync: its sizes become the expected totals, expectedTotalBytes
                    // gets their sum and syncHeaderReceived is set. Example: Ped 300, ECG 0, Diag 16
                    // and Sleep 40 give 356.
                    if (this.syncRunning && this.awaitingSyncHeader) {
                        this.expectedPedBytes = availableDataPed;
                        this.expectedEcgBytes = availableDataEcg;
                        this.expectedDiagBytes = availableDataDiag;
                        this.expectedSleepBytes = availableDataSleep;
                        this.expectedTotalBytes = (this.expectedPedBytes + this.expectedEcgBytes + this.expectedDiagBytes + this.expectedSleepBytes);
                        this.awaitingSyncHeader = false;
                        if (debugEnabled) {
                            Log.w(TAG, "Disable the sync_await_header");
                        }

                        this.syncHeaderReceived = true;
                    } else if (this.syncRunning) {
                        // Ending header. The inner test rejects a header equal to start_id only
                        // when nothing has been received yet. Given the outer test, that needs id
                        // 0 with start_id 0, which is logged as a duplicate start.
                        if ((this.headerId == 0) || this.headerId == stop_id) {       // ending header, finish the sync
                            if ((this.headerId != start_id) || (this.receivedPedBytes + this.receivedEcgBytes + this.receivedDiagBytes + this.receivedSleepBytes !=
                                    0)) {
                                // The ending header's sizes replace the start header's, with a
                                // debug warning for each one that changed.
                                if (this.expectedPedBytes != availableDataPed) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header PED size is different from the start header PED size");
                                    this.expectedPedBytes = availableDataPed;
                                }
                                if (this.expectedEcgBytes != availableDataEcg) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header ECG size is different from the start header ECG size");
                                    this.expectedEcgBytes = availableDataEcg;
                                }
                                if (this.expectedDiagBytes != availableDataDiag) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header DIAG size is different from the start header DIAG size");
                                    this.expectedDiagBytes = availableDataDiag;
                                }
                                if (this.expectedSleepBytes != availableDataSleep) {
                                    if (debugEnabled)
                                        Log.w(TAG, "Final header SLEEP size is different from the start header SLEEP size");
                                    this.expectedSleepBytes = availableDataSleep;
                                }


                                // A 20 ms pause is taken on this thread before the sync is marked
                                // finished.
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                                // Clearing syncRunning ends the sync: later headers are only
                                // checked for staleness and change no state.
                                this.syncRunning = false;

                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Ped  : " + this.receivedPedBytes);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: ECG  : " + this.receivedEcgBytes);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Diag : " + this.receivedDiagBytes);
                                if (debugEnabled)
                                    Log.i(TAG, " --- DATA received for SYNC: Sleep: " + this.receivedSleepBytes);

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
        else if (securityTokenUuid.equals(characteristic.getUuid())) {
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
            hwSerialNumber = new String(characteristic.getValue());

            // Short serial rules: empty gives a fixed placeholder, fourteen F characters give
            // mfgId, a string longer than 12 keeps its last 12 characters, and anything else is
            // kept whole. Example: ABCDEFGHIJKLMNOP gives EFGHIJKLMNOP.
            if (hwSerialNumber.length() <= 0){
                shortSerialNumber = "missing-sn-bnad";
            }
            else if (hwSerialNumber.equals("FFFFFFFFFFFFFF")){
                shortSerialNumber = mfgId;
            }
            else if (hwSerialNumber.length() > 12){
                shortSerialNumber = hwSerialNumber.substring(hwSerialNumber.length()-12);
            }
            else{
                shortSerialNumber = hwSerialNumber;
            }

            if (debugEnabled) {
                Log.i(TAG, "Serial num: " + hwSerialNumber);
            }
        }
        else if (modelNumberUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "Model num analyze");
            }

            // The Model Number string is kept in hwModel.
            hwModel = new String(characteristic.getValue());
            if (debugEnabled) {
                Log.i(TAG, "Model num: " + hwModel);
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

            // The Hardware Revision string is kept in the static hwVersion, which is a
            // different field from the settings.bondedSerial that adoptBond compares.
            hwVersion = new String(characteristic.getValue());

            if (debugEnabled) {
                Log.i(TAG, "HW version: " + hwVersion);
            }
        }
        else if (manufacturerNameUuid.equals(characteristic.getUuid())) {
            if (debugEnabled) {
                Log.i(TAG, "Manufacturer version analyze");
            }

            // The Manufacturer Name string is kept in hwManufacturer.
            hwManufacturer = new String(characteristic.getValue());

            if (debugEnabled) {
                Log.i(TAG, "Manufacturer version: " + hwManufacturer);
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
        else if (this.isBusyFor("askCurrentCount")) {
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
     * caches the Bluetooth device and GATT handle, resets pollCount to 60, fills advName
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
            // readCharacteristic, with an acknowledgement wait after each.
            SeagullDevice.this.writeCharacteristic(SeagullDevice.this.diagnosticCharacteristic);
            if (SeagullDevice.this.debugEnabled) {
                Log.i(SeagullDevice.TAG, "readMfgId writeCharacteristic");
            }
            SeagullDevice.this.bleManager.waitForAck(1000, 25);
            SeagullDevice.this.readCharacteristic(SeagullDevice.this.diagnosticCharacteristic);
            SeagullDevice.this.bleManager.waitForAck(1000, 25);
        }
        // Read the device information characteristics one after another
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.serialNumberCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.fwVersionCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.hwVersionCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.swVersionCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.manufacturerNameCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        this.bleManager.readCharacteristic(this.modelNumberCharacteristic);
        this.bleManager.waitForAck(1000, 25);
        // These are cached only after all the reads, so getConnectionID returns null until connect
        // has finished.
        this.bluetoothDevice = this.bleManager.getBluetoothDevice();
        this.gatt = this.bleManager.getGatt();
        SeagullDevice.pollCount = 60;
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
        else if (this.isBusyFor("eraseData")) {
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
        else if (this.isBusyFor("fwDown")) {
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
        else if (this.isBusyFor("fwDown")) {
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
     * Clears the stored bond locally: the settings are reset with the current time in
     * milliseconds, then the name, firmware version and address are cleared. Listeners are told
     * twice, through the optional handler as message 111 with arg1 3, and through eventBus, which
     * must be set, as BondEvent 3 with TGbondResultTokenReleased. Nothing is sent to the band.
     */
    public void releaseBond() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "releaseBond called");
        }
        if (this.debugEnabled) {
            Log.i(SeagullDevice.TAG, "TGbleManager: releaseBond");
        }
        this.settings.reset(System.currentTimeMillis());
        this.settings.setBondedAddress(null);
        this.settings.setBondedSerial(null);
        this.settings.setBondToken(null);
        if (this.handler != null) {
            this.handler.obtainMessage(111, 3, 0, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();
        }
        this.eventBus.post(new BondEvent(3, null, SeagullEnumInfo.TGbondResult.TGbondResultTokenReleased));
    }

    /**
     * Resets the local settings with the current time in milliseconds before sending command byte
     * 11, so local state is cleared first.
     */
    public void resetBand() {
        if (this.debugEnabled) {
            Log.d(SeagullDevice.TAG, "resetBand called");
        }
        this.settings.reset(System.currentTimeMillis());
        this.sendCommand((byte)11);
        Log.i(SeagullDevice.TAG, "restore to shipping mode");
    }

    /**
     * Values outside 0 to 23 are logged as disabling the alarm but are stored and committed under
     * key NS000-035 like valid ones. Every call also turns repeat off through
     * setRepeatSynced(false) and raises profileUpdatePending, even when the hour is unchanged.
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
        this.settings.setRepeatSynced(false);
        SeagullDevice.profileUpdatePending = true;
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
        this.settings.setRepeatSynced(false);
        SeagullDevice.profileUpdatePending = true;
    }

    /**
     * The mask is stored as given under NS000-039; like the other alarm setters, every call turns
     * repeat off and raises profileUpdatePending.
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
        this.settings.setRepeatSynced(false);
        SeagullDevice.profileUpdatePending = true;
    }

    /**
     * Writes only on an actual change, then raises both profileUpdatePending and bandLocationChanged;
     * choosing the same side again leaves both flags untouched.
     */
    public void setBandLocation(final boolean bandOnRight) {
        if (SeagullDevice.bandOnRight != bandOnRight) {
            SeagullDevice.bandOnRight = bandOnRight;
            this.settings.setBandOnRight(SeagullDevice.bandOnRight);
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            SeagullDevice.profileUpdatePending = true;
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
            this.settings.setAlarmSynced(false);
        }
        SeagullDevice.durationHour = durationHour;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationHour = SeagullDevice.durationHour;
        settings.editor.putInt("NS000-034", value);
        settings.editor.commit();
        SeagullDevice.profileUpdatePending = true;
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
            this.settings.setAlarmSynced(false);
        }
        SeagullDevice.durationMinute = durationMinute;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationMinute = SeagullDevice.durationMinute;
        settings.editor.putInt("NS000-037", value);
        settings.editor.commit();
        SeagullDevice.profileUpdatePending = true;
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
            this.settings.setAlarmSynced(false);
        }
        SeagullDevice.durationSecond = durationSecond;
        final DeviceSettings settings = this.settings;
        final int value = settings.goalDurationSecond = SeagullDevice.durationSecond;
        settings.editor.putInt("NS000-038", value);
        settings.editor.commit();
        SeagullDevice.profileUpdatePending = true;
    }

    /**
     * Queued task that only calls sendUserSettings and returns a fixed string as its result.
     */
    private final class VibrationSettingsTask implements Callable
    {
        private SeagullDevice device;

        private VibrationSettingsTask() {
            this.device = SeagullDevice.this;
        }

        @Override
        public final Object call() {
            SeagullDevice.sendUserSettings(this.device);
            return "SetVibLSQS";
        }
    }

    public void  setGoalSteps(int goal)
    {
        if (goal < 0 || goal  >  65535) {
            Log.e(TAG,  "setGoalSteps goal out of range(0,65535) " + goal);
            exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange;
            if (handler != null){
                handler.obtainMessage(6, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
           
        } else {
            SeagullDevice.goalSteps =  goal;
            settings.goalSteps = SeagullDevice.goalSteps;
            settings.editor.putInt("NS000-033", settings.goalSteps);
            settings.editor.commit();
            profileUpdatePending =  true;
            if (debugEnabled) {
                Log.i(TAG,  "setGoalSteps: " + goal);
            }
        }
    }

  
    public void  setHeight( int heightInCm)
    {
        if (heightInCm < 25 || heightInCm  >  250) {
            if (debugEnabled) {
                Log.w(TAG,  "setHeight out of range(25,250) cm: " + heightInCm);
            }
           
        } else {
            // store only when the value changed
            if (SeagullDevice.height !=  heightInCm) {
                SeagullDevice.height =  heightInCm;
                settings.height = SeagullDevice.height;
                settings.editor.putInt("NS000-023", settings.height);
                settings.editor.commit();
                profileUpdatePending =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "SetHeight in cm: " + heightInCm);
        }
    }

    public void  setRunningStepLength( int runningStepLength)
    {
        if (runningStepLength < 0 || runningStepLength  >  255) {
           
            Log.e(TAG,  "setRunningStepLength out of range(0,255):" + runningStepLength);
        } else {
            // store only when the value changed
            if (SeagullDevice.runningStepLength !=  runningStepLength) {
                SeagullDevice.runningStepLength =  runningStepLength;
                if (runningStepLength ==  0) {
                    walkingStepLength =  0;
                    settings.walkingStepLength = walkingStepLength;
                    settings.editor.putInt("NS000-025", settings.walkingStepLength);
                    settings.editor.commit();
                }
                settings.setRunningStepLength(SeagullDevice.runningStepLength);
                profileUpdatePending =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setRunningStepLength: " + runningStepLength);
        }
    }

    public void  setTGBleHandler(final TGBleHandler bleHandler)
    {
        this.bleHandler =  bleHandler;
    }

    public TGReturnCode  setVibrationLSQS()
    {
        if (debugEnabled) {
            Log.d(TAG,  "setVibrationLSQS called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "setVibrationLSQS:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("setVibrationLSQS")) {
            returncode =  TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_VIB_LSQS);
            SetVibrationTask task =  new SetVibrationTask();
            bleManager.submitTask(task);
        }
        return  returncode;
    }
    public void  setVibrationLSQSFirstHour( int firsthour)
    {
        settings.startHour = firsthour;
        settings.editor.putInt("NS000-056", firsthour);
        settings.editor.commit();
    }
    public void  setVibrationLSQSFirstMinute( int firstminute)
    {
        settings.startMinute = firstminute;
        settings.editor.putInt("NS000-057", firstminute);
        settings.editor.commit();
    }
    public void  setVibrationLSQSFirstThreshold( int firstthreshold)
    {
        settings.firstLimit = firstthreshold;
        settings.editor.putInt("NS000-060", firstthreshold);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondHour( int secondhour)
    {
        settings.endHour = secondhour;
        settings.editor.putInt("NS000-058", secondhour);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondMinute( int secondminute)
    {
        settings.endMinute = secondminute;
        settings.editor.putInt("NS000-059", secondminute);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondThreshold( int secondthreshold)
    {
        settings.secondLimit = secondthreshold;
        settings.editor.putInt("NS000-061", secondthreshold);
        settings.editor.commit();
    }
    public void  setWalkingStepLength( int walkingsteplength)
    {
        if (walkingsteplength < 0 || walkingsteplength  >  255) {
            Log.w(TAG,  "setWalkingStepLength out of range(0,255):" + walkingsteplength);
           
        } else {
            // store only when the value changed
            if (walkingStepLength !=  walkingsteplength) {
                walkingStepLength =  walkingsteplength;
                if (walkingsteplength ==  0) {
                    runningStepLength =  0;
                    settings.setRunningStepLength(runningStepLength);
                }
                settings.walkingStepLength = walkingStepLength;
                settings.editor.putInt("NS000-025", settings.walkingStepLength);
                settings.editor.commit();
                profileUpdatePending =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setWalkingStepLength" + walkingsteplength);
        }
    }

    public void  setWeight( int weightInKg)
    {
        if (weightInKg < 100 || weightInKg  >  13000) {
            if (debugEnabled) {
                Log.w(TAG,  "setWeight (1/10 of kg): " + weightInKg);
            }
        } else {
            // store only when the value changed
            if (weight !=  weightInKg) {
                weight =  weightInKg;
                settings.weight = weight;
                settings.editor.putInt("NS000-022", settings.weight);
                settings.editor.commit();
                profileUpdatePending =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setWeight (1/10 of kg): " + weightInKg);
        }
    }

    public TGReturnCode  startRealTimeECG()
    {
        if (debugEnabled) {
            Log.d(TAG,  "startRealTimeECG called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "startRealTimeECG:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("startRealTimeECG")) {
            returncode =  TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
            RealTimeEcgTask task =  new RealTimeEcgTask();
            bleManager.submitTask(task);
        }
        return  returncode;
    }

    public TGReturnCode  startRealTimeSport( )
    {
      
        if (debugEnabled) {
            Log.d(TAG,  "startRealTimeSport() called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "askCurrentCount:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (countPending || (bleManager.getBusyStatus() !=  TGBusyStatus.BUSY_STATUS_FREE)) {
            if (isBusyFor("startRealTimeSport")) {
                returncode =  TGReturnCode.BUSY;
            } else {
                Log.i(TAG,  "Realtime sports is already in progress");
               
                returncode =  TGReturnCode.BUSY;
            }
        } else {
            currentCountB = 0;
            currentCountC = 0;
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
            CurrentCountTask task =  new CurrentCountTask(true);
            bleManager.submitTask(task);
          
        }

        return  returncode;
    }

    public TGReturnCode startSyncData()
    {
        if (debugEnabled) {
            Log.d(TAG,  "startSyncData called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond()) {
            if (isBusyFor("startSyncData")) {
               
                returncode  =TGReturnCode.BUSY;
            } else {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
                SyncDataTask task =  new SyncDataTask();
                bleManager.submitTask(task);
            }
        } else {
            Log.e(TAG,  "startSyncData: is not in bond state");
           
            returncode  = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        return returncode;
    }

    public void  stopRealTimeECG()
    {
        if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeECG called");
        }
        if (isBond() ==  false) {
            Log.e(TAG,  "stopRealTimeECG:   device is not bond yet ");
        }
        else if (bleManager.getBusyStatus() ==  TGBusyStatus.BUSY_STATUS_REALTIME) {
            ecgRunning =  false;

            bleManager.getCurrentTask().cancel(true);
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            
        }
        else if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeECG: real time ecg is not started yet");
        }
    }

    public void  stopRealTimeSport()
    {
        if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeSport() called");
        }
        sendCommand((byte)  0x12);
        countPending =  false;
        if (bleManager.getBusyStatus() ==  TGBusyStatus.BUSY_STATUS_SPORTS) {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
        }
    }

    public TGReturnCode  takeBond()
    {
       
        if (debugEnabled) {
            Log.d(TAG,  "takeBond called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isConnected() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } else if (isBond()) {
            returncode =  TGReturnCode.SUCCESS;
        } else {
            if (bleManager.getConnectionState() !=  5) {
                if (handler != null){
                    handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
                }
               
            } else {
                if (debugEnabled) {
                    Log.i(TAG,  "takeBond selected");
                }

                if (bluetoothDevice ==  null) {
                    Log.i(TAG,  "-----No Perpherial to bind with");
                   
                } else {
                    UUID uuid =  UUID.randomUUID();
                   
                    String secureToken =  uuid.toString();
                   
                    if (debugEnabled) {
                        Log.i(TAG,  "secureToken generated");
                    }
                   
                    long    tsNow =  System.currentTimeMillis();
                    if (bondMode ==  0) {
                        settings.reset(tsNow);
                    }
                    else if ((bondMode ==  1) && !hwSerialNumber.equals(settings.bondedSerial)) {
                        settings.reset(tsNow);
                    }

                    synchronized (this) {
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
                        BondTask task =  new BondTask(secureToken);
                        bleManager.submitTask(task);
                    }
                }
            }
        }
        return  returncode;
    }

    public TGReturnCode  tryBond()
    {
       
        if (debugEnabled) {
            Log.d(TAG,  "tryBond called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isConnected() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } 
        else
        {
            SeagullEnumInfo.TGbondResult errorcode = SeagullEnumInfo.TGbondResult.TGbondResultError;
           
            if (isBond()) 
            {
                // report the current bond
                String secureToken =  generateRandomCode();
                if (handler != null)handler.obtainMessage(111, 0, 0,   secureToken).sendToTarget();
                if (handler != null)handler.obtainMessage(111, 1, 0,   hwSerialNumber).sendToTarget();
                if (handler != null)handler.obtainMessage(111, 2, 0,   advName).sendToTarget();
                eventBus.post(new BondEvent(0, secureToken, null));
                eventBus.post(new BondEvent(1, hwSerialNumber, null));
                eventBus.post(new BondEvent(2, advName, null));
            }
            else 
            {

                if (debugEnabled)Log.i(TAG,"tryBond selected");
                if ((bluetoothDevice == null) || (bleManager.getConnectionState() !=  5)) 
                {
                    errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
        				
                    Log.w(TAG,  "OOPS try bonding but not connected state:" +  bleManager.getConnectionState());
                }
                else
                {
                    if (bondCharacteristic ==  null) 
                    {
                        errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                    } 
                    else 
                    {
                        if (debugEnabled) Log.d(TAG, "tryBond: Start Bond Process");
			       
                        if (bondMode == 2)
                        {
                            errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                            readBondState();
                        } 
                        if(bondMode != 2)
                        {
                            String secureToken =  settings.bondToken;
                            secureToken =  generateRandomCode();
			            			
                            if (debugEnabled) Log.i(TAG, "delegate potentialBond");
                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                            if (handler != null)handler.obtainMessage(111, 0, 0,   secureToken).sendToTarget();
                            if (handler != null)handler.obtainMessage(111, 1, 0,   hwSerialNumber).sendToTarget();
                            if (handler != null)handler.obtainMessage(111, 2, 0,   advName).sendToTarget();
                            eventBus.post(new BondEvent(0, secureToken, null));
                            eventBus.post(new BondEvent(1, hwSerialNumber, null));
                            eventBus.post(new BondEvent(2, advName, null));
                            return  TGReturnCode.SUCCESS;
                        }
                    }
                }
        	        	   				
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (handler != null)handler.obtainMessage(111, 3, 0,   errorcode).sendToTarget();
                eventBus.post(new BondEvent(3, null, errorcode));
            }    
    
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }
    
    public TGReturnCode  trySyncProfile( int age, int gender, int height, int weight)
    {
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if ( isBond() ==  false) {
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else {
            sendHandshake( (byte) 0x14,  (byte) (age/256) , (byte) age,  (byte) (gender/256) , (byte) gender,  (byte) (height/256) ,  (byte) height,  (byte) (weight/256), (byte) weight);
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }
    public TGReturnCode trySyncTime()
    {
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if ( isBond() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else {
            if (debugEnabled) {
                Log.i(TAG, "Requare for user profile update.");
            }
            ProfileRequest request =  new ProfileRequest(profileCharacteristic, 0);
            bleManager.submitTask(request);
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }

    /**
     * Task that writes the security token and evaluates the bond result.
     */
    private final class BondTask implements Callable {
        private SeagullDevice device =  SeagullDevice.this;
    	
        private String token;

        public BondTask( String secureToken) {
            token =  secureToken;
        }

        @Override
        public final Object call()
        {
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
            if (device.debugEnabled) {
                Log.d(TAG,  "Bond task started");
            }

            SeagullEnumInfo.TGbondResult errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultError;
            byte[] tk =  new byte[20];  // security token packet

            if (device.bondCharacteristic !=  null) {
                // the first 16 bytes of the generated or adopted token follow the header
                byte[] secure =  Arrays.copyOf(token.getBytes(), 16);

                tk[0] =  0x55;       // security header
                for (int  ip =  0; ip < 20; ip++ ) {
                    if( ip < secure.length) {
                        tk[ip+1] =  secure[ip];
                    } else if ( ip != 16) {
                        tk[ip] =  0;
                    }
                }
                Log.d(TAG,  "token: " + Arrays.toString(tk));
                int characteristicProperties =  device.bondCharacteristic.getProperties();

                if (device.debugEnabled) {
                    Log.i(TAG, "-----securityToken: characteristicProperties: " + characteristicProperties);
                }
                android.util.Log.i(TAG,  "Initilize pair process");
                android.util.Log.i(TAG,  "bondState:" + device.bluetoothDevice.getBondState());
                android.util.Log.i(TAG,  "Initilize bonding process");
                if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    Log.i(TAG, "setSecurityToken: WITH RESPONSE");
                    device.bondCharacteristic.setValue(tk);
                    device.bondCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    device.bleManager.writeCharacteristic(device.bondCharacteristic);
                } else {
                    Log.i(TAG,  "setSecurityToken: withOut RESPONSE");
                    device.bondCharacteristic.setValue(tk);
                    device.bondCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    device.bleManager.writeCharacteristic(device.bondCharacteristic);
                }

                device.writeAcknowledged =  device.bleManager.waitForAck(6000, 25);

                if (device.writeAcknowledged) {
                    device.bleManager.readCharacteristic(device.bondCharacteristic);

                    device.batteryAcknowledged =   device.bleManager.waitForAck(6000, 25);

                    if (device.batteryAcknowledged) {
                        // last byte of the read-back holds the bond status
                        if (device.buffer[19] ==  1) {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted;
                            if (device.bondMode ==  0) {
                                device.exceptionEvent =  SeagullEnumInfo.TGBleExceptionEvent.TGBleReInitializedNeedAlarmAndGoalCheck;
                                if ( device.settings.repeatSynced ||  device.settings.alarmSynced) {
                                    if ( device.settings.repeatSynced && ( device.settings.alarmRepeat & 1 ) ==  1) {
                                        device.settings.setRepeatSynced(false);
                                    } else {
                                        if (device.handler != null){
                                            device.handler.obtainMessage(6,  device.exceptionEvent).sendToTarget();
                                        }
                                        device.eventBus.post(new ExceptionEvent(device.exceptionEvent));
                                    }
                                }
                                device.settings.reset(System.currentTimeMillis());
                            }

                            if (device.settings.bondedAddress !=  null) {
                                if (device.debugEnabled) Log.i(TAG, "-----Peripheral was bound to: " + device.settings.bondedAddress);
                            }

                            device.settings.setBondedAddress(device.bluetoothDevice.getAddress());
                            device.settings.setBondedSerial(hwSerialNumber);
                            device.settings.setBondToken(token);

                            if (device.debugEnabled) Log.i(TAG, "-----Peripherial Now bound to: " + device.settings.bondedAddress);

                            if ( device.handler  != null) device.handler.obtainMessage(111, 4, 0,  token).sendToTarget();
                            device.eventBus.post(new BondEvent(4, token, null));
                            SeagullDevice.profileUpdatePending =  true;
                        }
                        else if( (device.buffer[19] &(0xff)) ==  (0xfe) ) {
                            if ( device.bondMode !=  0) {
                                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded;
                            } else {
                                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat;
                            }
                        }
                        else if( (device.buffer[19] &(0xff)) ==  (0xff) ) {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch;
                        }
                        else {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                        }
                    }
                    else {
                        errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                }
                else {
                    errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorWriteFail;
                }
            } else {
                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }

            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            if (errorcode ==  SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted){
                device.bleManager.setConnectionState(12);
            }
            if ( device.handler  != null) device.handler.obtainMessage(111, 3, 0,   errorcode).sendToTarget();
            device.eventBus.post(new BondEvent(3, null, errorcode));
            return "bond";
        }
    }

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
            outerloop: while (device.syncRunning) {
                if (device.dataQueue.isEmpty()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    device.dataFlowing = true;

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
                                // For A, FF, B, FF, C the routing is: A to handlePedometryRecord, B
                                // to parseEcgHistory, C to handleDiagRecord; after the fourth
                                // separator, packets are only logged.
                                ++device.queueIndex;
                            } else {
                                switch (device.queueIndex) {
                                    case 0:
                                        SeagullDevice.handlePedometryRecord(device, this.packet);
                                        break;
                                    case 1:
                                        SeagullDevice.parseEcgHistory(device, this.packet);
                                        break;
                                    case 2:
                                        SeagullDevice.handleDiagRecord(device, this.packet);
                                        break;
                                    case 3:
                                        SeagullDevice.handleSleepRecord(device, this.packet);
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

            device.dataFlowing = false;
        }
    }

    /**
     * Runs sendUserSettings on whatever executor receives it and returns a fixed tag string.
     * Send vibrate command task
     * Task that applies the LSQS vibration settings.
     */
    private final class SetVibrationTask implements Callable {
        private SeagullDevice device;

        private SetVibrationTask(){
            device = SeagullDevice.this;
        }

        @Override
        public final Object call(){
            // Delegates to the static sendUserSettings on the enclosing device; the returned string
            // only tags the task result.
            SeagullDevice.sendUserSettings(device);
            return "SetVibLSQS";
        }
    }

    private final class RealTimeEcgTask implements Callable {
        private SeagullDevice device = SeagullDevice.this;

        public RealTimeEcgTask() {
        }

        /**
         * Starts ECG streaming, waits in two timed phases that watch realtimePacketCount, stops
         * streaming,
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
            device.ecgRunActive =true;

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

            // When realtimeFileOpen is set, the log streams are closed and the files marked
            // closed both before start and after stop.
            if (device.realtimeFileOpen) {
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
            device.realtimePacketCount = 0;
            device.sendCommand( device.commandBytes[ 0]);

            // if there is no realtime ECG data in the first few seconds, attempt a retry
            // by sending a "start realtime ECG" command again
            int time = device.ecgTimeout;
            // Last realtimePacketCount seen; the startup phase ends as soon as this becomes
            // non-zero.
            int previous = 0;

            // Example with ecgTimeout 10: a one-second tick counts down 9, 8, ..., and at 5 (10 / 2)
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
                if (device.realtimePacketCount > previous) {
                    previous = device.realtimePacketCount;
                } else {
                    --elapsedSeconds;
                    if (elapsedSeconds == device.ecgTimeout / 2 && device.retryEnabled) {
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
                if (device.realtimePacketCount > previous)
                {
                    previous = device.realtimePacketCount;
                    idleSeconds = 4;
                }
                else {
                    --idleSeconds;
                    if (idleSeconds == 1 && device.retryEnabled) {
                        if (device.debugEnabled)
                            Log.i(TAG, "realtimeECG no data - retry");

                        device.sendCommand(device.commandBytes[0]);
                    }
                }
            }

            // stop the realtime ECG
            device.sendCommand(device.commandBytes[1]);

            if (device.realtimeFileOpen)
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
            // timed out: no data if realtimePacketCount stayed 0, data stopped otherwise.
            // ecgRunning cleared elsewhere means a normal end.
            if (!this.device.isBond())
            {
                if (this.device.bleManager.isAborted())
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedAbort;
                else
                    this.device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
            }
            else if (device.ecgRunning){
                if (device.realtimePacketCount == 0)
                    device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNoData;
                else
                    device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
            }
            else
                device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;

            device.setNotification(device.ecgCharacteristic, false);
            device.ecgRunning = false;
            device.ecgRunActive = false;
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
     * Battery level request task
     * Reads the battery characteristic under BUSY_STATUS_BATTERY, and returns the busy status to
     * FREE on every path.
     * Runs under BUSY_STATUS_BATTERY, which isTaskExecutorFree still counts as free. It always
     * returns "battery" and always leaves the busy status at FREE, whether the read was
     * acknowledged, timed out or was skipped because the device is not bonded.
     * Task that reads the battery level.
     * Reads the battery through the battery characteristic and reports the level. It also
     * completes a pending bond when the read succeeds.
     */
    final class BatteryRequest implements Callable {
        /**
         * Captures the enclosing instance so call() reaches its private fields and the shared
         * bleManager.
         */
        private SeagullDevice device;

        public BatteryRequest() {
            this.device = SeagullDevice.this;
        }

        /**
         * Marks the manager busy, sends the battery characteristic only if bonded, waits through
         * waitForAck(6000, 25), then frees the manager; it returns "battery" on every path, so the
         * return value does not show whether the read succeeded.
         */
        @Override
        public final Object call() {
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            // When not bonded nothing is sent and control falls straight through to freeing the
            // busy status.
            if (this.device.isBond()) {
                this.device.readCharacteristic(this.device.batteryCharacteristic);

                // The result is kept in batteryAcknowledged as well as used right here.
                // The result is kept in batteryAcknowledged; when it is false, no battery message
                // is posted and the task just frees the busy status.
                // Waits with waitForAck(6000, 25) and keeps the outcome in batteryAcknowledged.
                // Blocks until the ack arrives or the wait ends (arguments 6000 and 25). The
                // result is kept on the device as batteryAcknowledged.
                this.device.batteryAcknowledged = this.device.bleManager.waitForAck(6000, 25);

                if (this.device.batteryAcknowledged) {
                    this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    // Posted as what 107 with batteryLevel as arg1.
                    // Message 107 carries the cached batteryLevel as arg1, and is posted only when
                    // a handler is set.
                    // Message 107 carries the static battery level in arg1.
                    if (this.device.handler != null)
                        this.device.handler.obtainMessage(107, batteryLevel, 0).sendToTarget();

                    // A pending bond is finished by the first acknowledged battery read.
                    // The pending bond is finished only after an acknowledged battery read, so a
                    // failed read leaves bondPending untouched.
                    // The bond started by connect completes here: the pending flag is cleared and
                    // the connection state is set to 13, which isBond accepts.
                    // A pending bond is finished only after a successful battery read: the flag is
                    // cleared and the connection state is set to 13.
                    if (this.device.bondPending) {
                        this.device.setBondPending(false);
                        this.device.bleManager.setConnectionState(13);
                    }

                    return "battery";
                } else {
                    // The task carries on to release busy status and returns the same tag as on
                    // success, so callers cannot tell failure from the return value.
                    // Waits with bleManager.waitForAck(6000, 25); a failure is only logged, with no
                    // message sent to handler.
                    // On a missed acknowledgement nothing is posted and bondPending stays set, so a
                    // later successful request can still complete the bond.
                    Log.w(TAG, "battery fail!, possilbe disconnected");
                }
            }

            // Both the timeout path and the not-bonded path end here, so the busy status does not
            // stay at BATTERY after call() returns normally.
            // Reached when the device is not bonded or the read was not acknowledged; no level
            // message is sent in either case.
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    private final class CurrentCountTask implements Callable {
        private SeagullDevice device;

        public CurrentCountTask() { this.device = SeagullDevice.this;}

        /**
         * Using this constructor sets countPending on the device to its argument; true switches
         * count requests to the real-time pedometer command.
         */
        public CurrentCountTask(boolean realtimeCountingOnly)
        {
            this.device = SeagullDevice.this; SeagullDevice.this.countPending = realtimeCountingOnly;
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
            this.mode = mode;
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
                    profileUpdatePending = false;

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

                    // Byte 6 is 1 or 0 from female.
                    if (female) {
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
                    this.device.writeAcknowledged = this.device.bleManager.waitForAck(6000, 25);
                    if (this.device.writeAcknowledged) {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendSuccess;
                    } else {
                        this.result = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
                        Log.e(TAG, "Profile set fail!");
                        profileUpdatePending = true;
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
			// ack arrives while waitingForAlarm is set.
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
                profileUpdatePending = false;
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
				// The goal ack is kept in writeAcknowledged.
				device.writeAcknowledged = device.bleManager.waitForAck(6000, 25);

				if (device.writeAcknowledged) {
					// An acknowledged write during waitingForAlarm clears the flag but does not
					// report success.
					if (device.waitingForAlarm) {
                        device.waitingForAlarm = false;
					} else {
						this.sendResult = SeagullEnumInfo.TGsendResult.TGSendSuccess;
					}
				} else {
					Log.e(TAG, "Goal set fail!");
					this.sendResult = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
					profileUpdatePending = true;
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
				// Command 9 goes out before resetSyncState and the first progress messages. The result
				// starts as Error, so an early exit never reports Normal.
				device.sendCommand(device.commandBytes[9]);
				device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultError;

				if (device.debugEnabled) Log.d(TAG, "sync, hand init sync");

				SeagullDevice.resetSyncState(device);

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
				device.setNotification(device.flashHeaderCharacteristic, true);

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
				int sessionCounter = device.settings.sessionCounter + 1;
				if (sessionCounter > 0xFF) { sessionCounter = 1; } // wraps back to 1 past 255
				device.settings.setSessionCounter(sessionCounter);
				device.sendCommand(device.commandBytes[5], (byte) sessionCounter, (byte) 0, (byte) 0, (byte) 0);

				// wait for receipt of header before starting reads
				int sleepCount = 0;
				while (!device.syncHeaderReceived && !device.bleManager.isAborted()) {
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

				device.setNotification(device.ecgDataCharacteristic, true);

				try {
					Thread.sleep(100);
				} catch(InterruptedException exception) {
					exception.printStackTrace();
					if (device.bleManager.isAborted()) {
						device.setNotification(device.ecgDataCharacteristic, false);
						if (device.syncRunning) {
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
						int currentCount = device.receivedPedBytes + device.receivedEcgBytes + device.receivedDiagBytes + device.receivedSleepBytes;

						// Integer division before storing to float. Example: 250 of 1000 gives 25,
						// and counts over the total are capped at 100 in the message. A band that
						// holds nothing announces a total of 0 and gets no progress message.
						if (device.expectedTotalBytes != 0 && readProgressPercent != currentCount * 100 / device.expectedTotalBytes) {
							readProgressPercent = currentCount * 100 / device.expectedTotalBytes;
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
						if (!device.syncRunning && !device.dataFlowing || device.blankRecordCount >= 100
								|| stalledReads >= 60 || device.bleManager.isAborted()) {
							// The exit test groups as (!syncRunning && !dataFlowing) ||
							// blank >= 100 || stalled >= 60 || aborted. With a 50 ms sleep, 60
							// stalled polls is about 3 s or more. On abort, notifications and the
							// transfer are stopped and command 9 is sent before reporting Abort.
							if (device.bleManager.isAborted()) {
								device.setNotification(device.ecgDataCharacteristic, false);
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
							// The cause is recorded only while syncRunning is still true. A
							// normal finish clears it, so it just breaks out.
							if (device.syncRunning) {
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
                    device.settings.setLastStepTime(device.lastRecordTime);
                    device.settings.setLastSteps(device.lastBattery);
                    device.settings.setLastCalories(device.lastTotalCalories);
                    device.settings.setLastDistance(device.lastDistance);
                    device.settings.setLastActiveTime(device.lastActiveEnergy);
                    device.settings.setLastHeartRate(device.lastActiveCalories);
				}
				if (device.diagStartTime != 0L) {
                    device.settings.setLastSyncTime(device.diagStartTime);
				}
				if (device.connectStartTime != 0L) {
                    device.settings.setLastSleepTime(device.connectStartTime);
				}
				if (device.lastFatBurnTime != 0L) {
                    device.settings.setLastSleepEndTime(device.lastFatBurnTime);
				}
				if (device.lastActivityTime != 0L) {
                    device.settings.setLastEcgTime(device.lastActivityTime);
				}
				// The transfer is stopped and command 9 is sent on every bonded path that reaches
				// here, including when no header arrived.
				device.setDataTransfer(false);
				device.sendCommand(device.commandBytes[9]);

				// Normal needs every group to have received at least its expected count. This
				// overwrites any result set inside the loop.
				if (device.expectedPedBytes <= device.receivedPedBytes && device.expectedEcgBytes <= device.receivedEcgBytes
						&& device.expectedDiagBytes <= device.receivedDiagBytes && device.expectedSleepBytes <= device.receivedSleepBytes) {
					device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultNormal;
				} else {
					device.syncResult = SeagullEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
				}

				// The report and cleanup run only when both flags are clear. Otherwise the task
				// just frees the busy status and returns without messages 114 or 116.
				if (!device.syncRunning && !device.dataFlowing) {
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
						device.handler.obtainMessage(114, 0, device.expectedPedBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 1, device.receivedPedBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 2, device.expectedEcgBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 3, device.receivedEcgBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 4, device.expectedDiagBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 5, device.receivedDiagBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 6, device.expectedSleepBytes).sendToTarget();
					}
					if (device.handler != null) {
						device.handler.obtainMessage(114, 7, device.receivedSleepBytes).sendToTarget();
					}
					// Only logs. When the expected counts add up to the total, it says whether the
					// received counts match too.
					if (device.expectedTotalBytes == device.expectedPedBytes + device.expectedEcgBytes + device.expectedDiagBytes + device.expectedSleepBytes) {
						if (device.expectedTotalBytes == device.receivedPedBytes + device.receivedEcgBytes + device.receivedDiagBytes + device.receivedSleepBytes) {
							if (device.debugEnabled) Log.i(TAG, " --- SYNC: sync counts matched: ERASE can be allowed");
						} else {
							Log.w(TAG, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
						}
					}
					// Any expected count below 0 or above 1,000,000 is reported as
					// TGBleHistoryCorruptErased, on the handler as message 6 and on the EventBus.
					if (device.expectedPedBytes < 0 || device.expectedPedBytes > 1000000 || device.expectedEcgBytes < 0 || device.expectedEcgBytes > 1000000
							|| device.expectedDiagBytes < 0 || device.expectedDiagBytes > 1000000
							|| device.expectedSleepBytes < 0 || device.expectedSleepBytes > 1000000) {
						Log.w(TAG, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");
						device.exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
						if (device.handler != null) {
							device.handler.obtainMessage(6, device.exceptionEvent).sendToTarget();
						}
						device.eventBus.post(new ExceptionEvent(device.exceptionEvent));
					}

					// Both notifications are turned off before the busy status is freed and the
					// final result is sent.
					device.setNotification(device.flashHeaderCharacteristic, false);
					device.setNotification(device.ecgDataCharacteristic, false);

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


    private final class FirmwareDownloadTask
            implements Callable
    {

        private boolean blockVerified;
        private String fileName;
        private String filePath;
        private SeagullDevice device;

        public FirmwareDownloadTask(String filePath, String fileName)
        {
            blockVerified = false;
            // each download checks its own image from the start
            vendorMatchState = modelMatchState = vendorVersionIndex = modelVersionIndex = 0;
            vendorVersionOk = modelVersionOk = false;
            device = SeagullDevice.this;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        private String downloadFirmware()
        {
            if(!isBond())
            {
                if(handler != null)
                    handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
            } else
            {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                if(batteryLevel < 25)
                {
                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;
                    if(handler != null)
                        handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                } else
                {
                    String parsedFwVersion[] = splitVersion(device, SeagullDevice.fwVersion);
                    String hwVersionParts[] = null;
                    if(!hwVersion.equals("DVT1"))
                        hwVersionParts = hwVersion.split("[.]");
                    if(firmwareCharacteristic == null)
                    {
                        Log.i(TAG, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                    } else
                    {
                        if((firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 && (firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)
                        {
                            Log.e(TAG, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");
                        } else
                        {
                            // true: every write waits for the device's response
                            boolean responseRequired;
                            responseRequired = true;
                            long checksum = 0L;
                            int i;
                            long length;
                            byte header[];
                            if(filePath == null)
                            {
                                if("mounted".equals(Environment.getExternalStorageState()))
                                {
                                    filePath = (new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()))).append("/nskfw.bin").toString();
                                } else
                                {
                                    filePath = "";
                                    Log.e(TAG, "External Storage Mounted fail");
                                }
                            } else
                            {
                                String s = filePath;
                                filePath = (new StringBuilder(String.valueOf(s))).append("/").append(fileName).toString();
                            }
                            Log.i(TAG, (new StringBuilder("-----DOWNLOAD: connected: will attempt file: ")).append(filePath).toString());
                            Log.i(TAG, "-----DOWNLOAD: characteristicProperties: " + firmwareCharacteristic.getProperties());

                            File file = new File(filePath);
                            length = file.length();
                            if(length < 60L)
                            {
                                Log.i(TAG, (new StringBuilder("-----DOWNLOAD: size: ")).append(length).append("Download file empty or missing.").toString());
                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound;
                                i = 0;
                            } else
                            {
                                header = new byte[8];
                                try (FileInputStream headerStream = new FileInputStream(file))
                                {
                                    headerStream.read(header);
                                } catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                if("NeuroBoy".equals(new String(header)))
                                {
                                    if((firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                                    {
                                        Log.i(TAG, "-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: " + firmwareCharacteristic.getProperties());
                                        Log.i(TAG, (new StringBuilder("-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################")).toString());
                                        responseRequired = false;
                                    } else
                                    {
                                        Log.i(TAG, "-----DOWNLOAD: configure for RESPONSE REQUIRED: " + firmwareCharacteristic.getProperties());
                                    }
                                    try {
                                        checksum = SeagullDevice.computeCrc32(filePath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    sendCommandWithTimes((byte) -1, length, checksum);
                                    if(handler != null)
                                        handler.obtainMessage(124, 1, 0).sendToTarget();
                                    if(handler != null)
                                        handler.obtainMessage(125, 0, 0).sendToTarget();

                                    try
                                    {
                                        Log.i(TAG, String.format("%%%% Sleep 3 sec. %%%%"));
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    int j = 0;
                                    byte buffer[] = new byte[20];
                                    long remaining = length;
                                    i = 0;
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    downloadResult = null;

                                    // the image is sent in 20-byte chunks; j is the transferred percentage
                                    while(remaining > 0L)
                                    {
                                        if(!isBond())
                                        {
                                            downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultDisconnect;
                                            Log.e(TAG, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                            try {
                                                fis.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                                            if(handler != null)
                                                handler.obtainMessage(124, 0, 0).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 1, 0, Long.valueOf(length)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 2, 0, Long.valueOf(checksum)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 3, 0, Integer.valueOf(i)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                                            return "firmware";
                                        }
                                        if(remaining < 20L) {
                                            for (int k = 0; k < 20; k++) {
                                                buffer[k] = 0;
                                            }
                                        }
                                        try {
                                            fis.read(buffer);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (j >= 90 && (vendorMatchState == 16 || modelMatchState == 30) || !firmwareReady) {
                                            if (!blockVerified && firmwareReady) {
                                                if (debugEnabled)
                                                    Log.i(TAG, "TGBleManager State: Invalide bin file, quit fw update.");
                                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                                break;
                                            }
                                        } else if (!blockVerified) {
                                            blockVerified = checkVersionString(device, buffer, parsedFwVersion, hwVersionParts);
                                        }
                                        firmwareCharacteristic.setValue(buffer);
                                        if (responseRequired) {
                                            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                        } else {
                                            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                        }
                                        writeCharacteristic(firmwareCharacteristic);
                                        if (responseRequired) {
                                            if (!bleManager.waitForAck(4000, 25)) {
                                                if (debugEnabled)
                                                    Log.d(TAG, (new StringBuilder("FW down timeout, transferPercentage:")).append(j).toString());
                                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                                break;
                                            }
                                        } else {
                                            try
                                            {
                                                Thread.sleep(20L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            Thread.sleep(20L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (i >= (j + 1) * length / 100L) {
                                            j++;
                                            if (handler != null) {
                                                handler.obtainMessage(125, j, 0).sendToTarget();
                                            }
                                        }
                                        if (remaining < 20L) {
                                            i = (int) (i + remaining);
                                            remaining = 0L;
                                            continue;
                                        }
                                        remaining -= 20L;
                                        i += 20;
                                    }
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    if(downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut && downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile)
                                    {
                                        if(handler != null)
                                            handler.obtainMessage(125, 100, 0).sendToTarget();
                                        downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNormal;
                                    }
                                    sendCommandWithTimes((byte) -1, 0L, 0x1000000L);
                                    try {
                                        Thread.sleep(1500L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.i(TAG, "-----DOWNLOAD: DONE");
                                } else
                                {
                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                    i = 0;
                                }
                            }

                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                            if(handler != null)
                                handler.obtainMessage(124, 0, 0).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 1, 0, Long.valueOf(length)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 2, 0, Long.valueOf(checksum)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 3, 0, Integer.valueOf(i)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                            return "Firmware";
                        }
                    }
                }
            }
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Firmware";
        }

        @Override
        public final Object call()
        {
            return downloadFirmware();
        }


    }
}
