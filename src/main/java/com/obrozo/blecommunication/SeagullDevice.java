/*
 * Holds the state for one Bluetooth LE peripheral connection: the GATT and device handles, cached
 * characteristic references, the UUIDs used to find them, public integer codes with their index
 * constants, and flags and counters for sync, ECG, diagnostics and firmware transfer. Profile,
 * goal, alarm, identity strings and several packet indices are static, so every SeagullDevice
 * instance shares one copy of them. Connection handles and transfer progress are per instance.
 * Fields without initializers start as null, zero or false, so any reader must tolerate that
 * starting state.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;

import de.greenrobot.event.EventBus;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

/**
 * Extends Device and declares only fields, so all behaviour and shared state comes from these
 * fields plus whatever Device supplies.
 */
public class SeagullDevice extends Device {
    /**
     * getSimpleName yields the bare class name, without the package prefix.
     */
    static final String TAG = SeagullDevice.class.getSimpleName();
    boolean debugEnabled = false;
    /**
     * Static, unlike debugEnabled above, so one switch applies across all instances at once.
     */
    private static boolean debugEnabled2 = false;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    EventBus eventBus = null;
    /**
     * An android.os.Handler delivers posted work on the Looper it is bound to, so code that runs
     * through it stays on that thread.
     */
    Handler handler = null;
    private TGBleHandler bleHandler = null;
    private boolean bondPending = false;

    /**
     * Every characteristic reference starts as null and stays null until something assigns it, so
     * any read or write through one must first check that it has been set.
     */
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic2;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic2;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic handshakeCharacteristic;
    BluetoothGattCharacteristic historyCharacteristic;
    private BluetoothGattCharacteristic flashHeaderCharacteristic;
    private BluetoothGattCharacteristic ecgCharacteristic;
    private BluetoothGattCharacteristic userProfileCharacteristic;
    private BluetoothGattCharacteristic bondCharacteristic;
    BluetoothGattCharacteristic profileCharacteristic;
    BluetoothGattCharacteristic realtimeCharacteristic;
    private BluetoothGattCharacteristic ecgDataCharacteristic;
    private BluetoothGattCharacteristic diagnosticCharacteristic;

    /**
     * These follow the Bluetooth base UUID pattern 0000xxxx-0000-1000-8000-00805F9B34FB, where the
     * short codes are standard assigned numbers: 2A24 model number, 2A25 serial number, 2A26
     * firmware revision, 2A27 hardware revision, 2A28 software revision and 2A29 manufacturer
     * name.
     */
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    /**
     * 2A19 is the standard Battery Level characteristic in the Battery Service.
     */
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * These three are vendor UUIDs rather than base-pattern ones. They share the suffix
     * -2C94-11E3-9E06-0002A5D5C51B and differ only in their first segment.
     */
    private UUID serviceUuid = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyCharUuid = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID notifyUuid = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * Unlike the fixed UUIDs above, these have no initializer and stay null until assigned, so a
     * lookup that uses one before then passes null.
     */
    private UUID ecgServiceUuid;
    private UUID pedServiceUuid;
    private UUID secondaryNotifyUuid;
    private UUID commandUuid;
    private UUID responseUuid;
    private UUID statusUuid;
    private UUID historyUuid;
    private UUID flashHeaderUuid;
    private UUID profileUuid;
    private UUID realtimeServiceUuid;
    private UUID characteristicUuid;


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
     */
    private static int birthDay;
    private static int birthMonth;
    private static int birthYear;
    private static int height;
    private static int weight;
    private static boolean bandOnRight;
    private static boolean bandLocationChanged = false;
    private static int walkingStepLength;
    private static int runningStepLength;
    /**
     * Package-private and static, so any class in this package can change these without going
     * through an instance.
     */
    static int durationHour;
    static int durationMinute;
    static int durationSecond;
    private static int goalSteps;
    private static int alarmHour;
    private static int alarmMinute;
    private static int alarmMask;
    private static boolean displayImperialUnits;
    /**
     * The device-ready flag and identity strings are also static, so a newly created instance
     * starts with whatever a previous instance left here.
     */
    private static boolean deviceReady;
    private static String advName;
    private static String deviceModel;
    private static String firmwareVersion;
    private static String fwVersion;
    private static String softwareVersion;
    private static String deviceName;
    private static String bondedDeviceName;
    private static String bondedDeviceSn;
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
    private static int batteryLevel;
    private static boolean pendingProfileUpdate;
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
    private long lastRecordTime;
    /**
     * Static and package-private, so one keep-alive setting is shared by every instance.
     */
    static int keepAliveSeconds;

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
    static boolean ageChanged;
    private boolean ecgEnabled;
    private int age;
    private int diagBytesRead;
    private boolean recordingPaused;
    private boolean syncCancelled;
    private int fatburnHr;
    private int fatburnTrainingZone;
    private int blankRecordCount;
    private boolean fwUpdateRequested;
    private boolean awaitingSyncHeader;
    private boolean corruptRecord;
    private int headerId;
    private boolean realtimeEnabled;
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
    private SeagullEnumInfo.TGsyncResult syncResult;
    private long ecgStartTime;
    private long diagStartTime;
    private long expectedSampleCount;
    private int fwChunkIndex;
    private int fwChunkSize;

    private long lastFatBurnTime;
    private long lastActivityTime;

    boolean autoReconnect;
    int retryCount;
    private int countReceived;
    /**
     * volatile makes writes to this flag visible to other threads without locking. It does not
     * make check-then-set sequences on the flag atomic.
     */
    private volatile boolean ecgRunning;
    private boolean firstPhaseChange;
    private boolean countPending;
    private boolean bondRetry;
    /**
     * When these streams are non-null they hold open file handles, and those handles stay open
     * until close is called on them.
     */
    private FileOutputStream ecgFileStream;
    private FileOutputStream diagFileStream;
    private boolean connectedFlag;

    private int bondMode;

    private int ecgIndex;
    private int ecgScale;
    private int ecgSampleIndex;

    private int pedStepIndex;
    private int receivedBandCount;

    SeagullEnumInfo.TGecgResult ecgResult;
    private byte[] payloadBuffer;
    private byte[] recordTypes;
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
    DeviceSettings settings;
    private int fwBlockIndex;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    private boolean ignoreFlash;
    /**
     * A java.util.Timer runs its scheduled tasks on its own single background thread. Work it does
     * happens off the thread the handler above is bound to.
     */
    Timer eraseTimer;
}
