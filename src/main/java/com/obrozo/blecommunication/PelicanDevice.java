/*
 * Drives one BLE wearable over GATT for the surrounding manager: it finds the device's
 * characteristics, reads its identity strings, runs a security-token bonding exchange, and
 * performs the long jobs (history sync, real-time ECG, erase, ECG record time, clock setting,
 * battery read, firmware download) as Callable tasks that the public methods hand to TGBleManager
 * after setting its busy status. Incoming GATT values all pass through analyzeCharacteristic,
 * which updates fields that the running task polls. Sync packets are queued in receivedPackets and
 * parsed on a separate DataReceiver thread by recordEcgHistory, which writes ECG text files and
 * forwards samples. Results leave as Handler messages, TGBleHandler callbacks or EventBus events.
 * Commands to the device are 20-byte frames built by sendHandshake, and task bodies block their
 * thread on acknowledgements and sleeps between steps.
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

import com.obrozo.blecommunication.base.PelicanEnumInfo;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * State is split in two. The device detail strings, battery level and file name prefix are static,
 * so every PelicanDevice shares them and each constructor call overwrites them. Task, sync and ECG
 * state belong to the instance and are touched by the task thread, the DataReceiver thread and
 * whichever thread delivers GATT values.
 */
public class PelicanDevice extends Device {

    private final static String TAG = PelicanDevice.class.getSimpleName();

    /**
     * Message what for bonding progress. arg1 is one of the three POTENTIAL_BOND_* values,
     * BLE_BOND_TOKEN, or the literal 3, which carries a PelicanEnumInfo.TGbondResult as obj.
     */
    public static final int POTENTIAL_BOND     =      111;
    /**
     * obj is the code string built by sendRandomToken or deviceIdentify's digits; tryBond sends it
     * together with the two messages below.
     */
    public static final int POTENTIAL_BOND_CODE        = 0;
    /**
     * obj is hwSerialNumber as read from the serial number characteristic.
     */
    public static final int POTENTIAL_BOND_SN          = 1;
    /**
     * obj is advName, which setAddress or connect() fills in.
     */
    public static final int POTENTIAL_BOND_NAME        = 2;

    /**
     * Same value as the literal 3 that the bond-result messages use as arg1 with a TGbondResult in
     * obj.
     */
    public static final int BLE_DID_BOND = 3;

    // arg1 of a POTENTIAL_BOND message carrying the bond token as obj
    public static final int BLE_BOND_TOKEN     =        4;

    /**
     * obj is an Integer holding the manager's connection state when a task finds the device not
     * bonded, or a TGBleExceptionEvent when SyncTask detects a corrupt history size.
     */
    public static final int MSG_EXCEPTION_TYPE = 6;

    public static final int MSG_BATTERY_LEVEL  =       107; /* arg1 is the battery level */

    /* sync (history upload) messages */
    public static final int MSG_TRANSFER_REPORT      =  114;
    public static final int MSG_TRANSFER_PERCENT     =  115; /* arg1: percent complete */
    public static final int MSG_TRANSFER_IN_PROGRESS =  116; /* arg1: 1=start, 0=end */
    /**
     * arg1 values of MSG_TRANSFER_REPORT. ECG_AVAIL carries the header byte count in arg2,
     * ECG_RECV carries the bytes received in arg2, and RESULT carries a TGsyncResult as obj.
     */
    public static final int MSG_SYNC_ECG_AVAIL       =  2;
    public static final int MSG_SYNC_ECG_RECV        =  3;
    public static final int MSG_SYNC_RESULT          =  8;

    /* firmware download messages */
    public static final int MSG_FW_TRANSFER_IN_PROGRESS  =  124; /* arg1: 1=start, 0=end */
    public static final int MSG_FW_TRANSFER_PERCENT      =  125; /* arg1: percent complete */
    /**
     * arg1 picks the field of a firmware report. Its obj is a Long size, a Long CRC, an Integer
     * byte count or a TGdownResult, in the order the constants below are listed.
     */
    public static final int MSG_FW_TRANSFER_REPORT       =  126;
    public static final int MSG_FW_TRANSFER_REPORT_RESULT    = 0;
    public static final int MSG_FW_TRANSFER_REPORT_SIZE      = 1;
    public static final int MSG_FW_TRANSFER_REPORT_CHECKSUM  = 2;
    public static final int MSG_FW_TRANSFER_REPORT_TRANSFER  = 3; // number of bytes transferred

    public static final int MSG_DATA_ERASED = 128;

    public static final int MSG_SET_ECG_RECORD_TIME_RESULT        =      130; /* arg1: 1=OK */

    /* data transfer from real-time ECG */

    public static final int MSG_REALTIME_ECG   =       122;
    public static final int MSG_REALTIME_ECG_TS        = 0; /* timestamp, a string coming as 'obj' */
    public static final int MSG_REALTIME_ECG_SAMPLERATE = 1;
    public static final int MSG_REALTIME_ECG_COMMENT   = 2; /* obj is the file header text */
    public static final int MSG_REALTIME_ECG_SAMPLE    = 3; /* a sample, arg2 is the value */
    public static final int MSG_REALTIME_ECG_STOP      = 4; /* obj is the TGecgResult */
    public static final int MSG_REALTIME_ECG_FINALHR   = 5;

    /* real-time count data */

    public static final int MSG_REALTIME_COUNT          = 123;
    /**
     * arg1 values of MSG_REALTIME_COUNT. Each reading is spread over separate messages with the
     * value in arg2, except TS, whose obj is a time string.
     */
    public static final int MSG_REALTIME_COUNT_TS       = 0;
    public static final int MSG_REALTIME_COUNT_STEPS    = 1;
    public static final int MSG_REALTIME_COUNT_CALORIES = 2;
    public static final int MSG_REALTIME_COUNT_DISTANCE = 3;
    public static final int MSG_REALTIME_COUNT_ENERGY   = 4;
    public static final int MSG_REALTIME_COUNT_MODE     = 5;
    public static final int MSG_REALTIME_COUNT_HR       = 6;

    /* history data from ECG history*/

    public static final int MSG_HISTORY_ECG    =       118;
    public static final int MSG_HISTORY_ECG_TS         = 0; /* timestamp, a string coming as 'obj' */
    public static final int MSG_HISTORY_ECG_SAMPLERATE = 1;
    public static final int MSG_HISTORY_ECG_COMMENT    = 2; /* obj is the file header text */
    public static final int MSG_HISTORY_ECG_SAMPLE     = 3; /* a sample, arg2 is the value */
    public static final int MSG_HISTORY_ECG_STOP       = 4; /* obj is the TGecgResult */
    public static final int MSG_HISTORY_ECG_FINALHR    = 5; /* arg2 is the final heart rate */


    // true until the starting flash header of a sync arrives
    private boolean awaitingFlashHeader;

    // This counts successive blank records
    private int blankRecordCount = 0;

    private static boolean debugFlag = false;
    /**
     * Static, so the choice covers every instance. When false, no history or real-time files are
     * opened and only the handler output remains.
     */
    private static boolean saveFiles = true;           // write ECG files to storage

    /**
     * the count of packets received during a realtime call.
     */
    int realtimePacketCount;

    /**
     * setEnabled writes this flag, so that call switches logging detail and nothing else.
     */
    private boolean verboseLog  = true;                // extensive logging for debug

    /**
     * Owns the connection. Every read, write, notify change, acknowledgement wait, busy status
     * change and task submission goes through it.
     */
    TGBleManager bleManager                = null;

    /**
     * Copied from the manager in connect() and cleared in close(). setNotify writes descriptors
     * through it directly, so it has to be set before any notification is enabled.
     */
    private BluetoothGatt gatt                     = null;
    private BluetoothDevice bluetoothDevice        = null;
    // event bus instance
    private EventBus eventBus = null;

    boolean ready                 = false;

    // device details
    private static String advName;                    // advertised name
    private static String productId;                  // category/type
    private static String hwVersion;
    private static String fwVersion;
    private static String swVersion;
    private static String hwSerialNumber;
    private static String hwModel;
    private static String hwManufacturer;
    /**
     * Set by setName. It becomes the file name prefix when the serial number reads as all F
     * characters, and it appears in every ECG file header.
     */
    private static String mfgId;
    /**
     * Unsigned byte 0 of the battery characteristic. FirmwareDownloadTask refuses to start while
     * it is below 25, including the initial 0.
     */
    private static int batteryLevel;

    /**
     * Derived from the serial number in analyzeCharacteristic and used to start every ECG file
     * name. It stays null until a serial number has been read.
     */
    private static String fileNamePrefix;

    static int pollCount;

    /**
     * Set by connect() and consumed by the first successful BatteryTask, which then moves the
     * connection state to 13.
     */
    private boolean connectedFlag = false;

    // Device information service
    private UUID modelNumberUuid           = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid          = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID fwVersionUuid             = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hwVersionUuid             = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private UUID swVersionUuid             = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private UUID manufacturerUuid          = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    // Battery service
    private UUID batteryUuid               = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Receives the 20-byte command frames built by sendHandshake.
     */
    private UUID handshakeUuid             = UUID.fromString("039AFFA0-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * release() stores the characteristic with this UUID in firmwareCharacteristic, and
     * FirmwareDownloadTask writes image blocks to it.
     */
    private UUID ecgCommandUuid            = UUID.fromString("039AFFA1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID ecgDataUuid               = UUID.fromString("039AFFD1-2C94-11E3-9E06-0002A5D5C51B");
    private UUID firmwareUuid              = UUID.fromString("039AFFD3-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * Written with the bond token by BondTask and read back by BondTask and checkSecurityToken.
     * Byte 19 of the value read is the bond status.
     */
    private UUID securityTokenUuid         = UUID.fromString("039AFFD4-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * The five streaming characteristics on this and the next four lines are the ones for which
     * setNotify also writes the configuration descriptor.
     */
    private UUID realtimeEcgUuid           = UUID.fromString("039AFFF4-2C94-11E3-9E06-0002A5D5C51B");
    private UUID syncDataUuid              = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");
    private UUID syncAltUuid              = UUID.fromString("039AFFF6-2C94-11E3-9E06-0002A5D5C51B");
    private UUID countUuid                = UUID.fromString("039AFFF8-2C94-11E3-9E06-0002A5D5C51B");
    private UUID flashHeaderUuid          = UUID.fromString("039AFFF9-2C94-11E3-9E06-0002A5D5C51B");

    /**
     * Holds the same UUID as syncDataUuid. Sync data notifications therefore match the first
     * branch of analyzeCharacteristic and are only queued there.
     */
    private UUID syncHistoryUuid              = UUID.fromString("039AFFF5-2C94-11E3-9E06-0002A5D5C51B");

    BluetoothGattCharacteristic ecgDataCharacteristic;


    /**
     * Every characteristic field stays null until release() finds a match. sendHandshake, tryBond,
     * BondTask and FirmwareDownloadTask check their characteristic for null before writing.
     */
    private BluetoothGattCharacteristic modelNumberCharacteristic      = null;
    private BluetoothGattCharacteristic serialNumberCharacteristic     = null;
    private BluetoothGattCharacteristic fwVersionCharacteristic        = null;
    private BluetoothGattCharacteristic hwVersionCharacteristic        = null;
    private BluetoothGattCharacteristic swVersionCharacteristic        = null;
    private BluetoothGattCharacteristic manufacturerCharacteristic     = null;
    private BluetoothGattCharacteristic batteryLevelCharacteristic     = null;
    private BluetoothGattCharacteristic handshakeCharacteristic        = null;
    private BluetoothGattCharacteristic firmwareCharacteristic         = null;
    private BluetoothGattCharacteristic securityTokenCharacteristic    = null;
    private BluetoothGattCharacteristic realtimeCharacteristic         = null;
    private BluetoothGattCharacteristic syncDataCharacteristic         = null;
    private BluetoothGattCharacteristic countCharacteristic            = null;
    private BluetoothGattCharacteristic flashHeaderCharacteristic      = null;


    /*
     *  The following are used during the real-time operation.
     */

    private boolean realtimeRunning       = false;
    /**
     * No code in this class sets it false. It gates the start-command resends in RealtimeEcgTask's
     * two wait loops.
     */
    private boolean retryEnabled          = true;
    /**
     * True while ecgRawOut and ecgLogOut are open for a history recording. recordEcgHistory clears
     * it whenever it closes them, and resetSyncState clears it at the start of a sync.
     */
    private boolean recordingOpen;

    /**
     * Heart rate from byte 17 of the current history header, sent with the FINALHR message when
     * the recording completes.
     */
    private int fHR;
    /**
     * Start of the current history recording in seconds since 1970, from header bytes 8-11. It is
     * compared with lastSyncTime and multiplied by 1000 to build dates.
     */
    private long ecgStartTime;
    /**
     * Announced length of the current recording in bytes, two per sample, from header bytes 12-15.
     */
    private long expectedEcgCount;
    /**
     * Bytes of samples seen since the last header. It grows by two per sample whether or not the
     * sample is written.
     */
    private int receivedEcgCount;
    /**
     * True when the next history packet must be a header. resetSyncState sets it, and so does
     * every completed or overshot recording.
     */
    private boolean ecgHeaderExpected;
    private String ecgLogFileName;
    private String ecgRawFileName;
    private String ecgDirPath;
    private File ecgDir;
    private File ecgLogFile;
    private File ecgRawFile;
    private FileOutputStream ecgRawOut;
    private FileOutputStream ecgLogOut;

    /**
     * Whether the current history recording goes out to the handlers. It is false for recordings
     * at or before lastSyncTime, which are still written to files. RealtimeEcgTask also sets it
     * for the duration of a stream.
     */
    private boolean ecgRecording;


    /**
     * Indexed by the tasks rather than by value. RealtimeEcgTask sends index 0 at start and index
     * 1 at the end. SyncTask sends index 9 before and after, index 5 with the session counter, and
     * index 2 to start data. EraseTask sends index 3.
     */
    byte[] commandBytes = {0x01, 0x02, 0x03, 0x05, 0x06,
            0x07, 0x08, 0x09, (byte)0xff, 0x0a};


    /**
     * Outcomes of the last acknowledgement waits for a write and a read. Each task overwrites them
     * and checks them right away.
     */
    private boolean writeOk;
    private boolean readOk;

    /**
     * Sync packets queued by analyzeCharacteristic on the GATT side and read by index on the
     * DataReceiver thread, which is why it is synchronized. Only resetSyncState clears it, so it
     * holds every packet of a whole sync.
     */
    List receivedPackets = Collections.synchronizedList(new ArrayList(43236));
    private Thread deviceMonitorThread;

    /** Sync process states below */
    private volatile boolean syncAwaitingHeader;
    /**
     * Both this flag and syncAwaitingHeader above are read across threads, hence volatile.
     * syncAwaitingHeader keeps DataReceiver alive until the ending flash header. dataFlowing stays
     * true while DataReceiver is working through packets, and SyncTask keeps waiting while either
     * is set.
     */
    private volatile boolean dataFlowing;
    /**
     * Result reported at the end of SyncTask. SyncTask and the ending flash header in
     * analyzeCharacteristic both write it.
     */
    PelicanEnumInfo.TGsyncResult syncResult;

    /* Filter last sync time */
    private boolean syncFilterEnabled;
    private boolean syncFlag;
    private int syncErrors;

    /**
     * Start time in seconds of the newest history recording fully received. resetSyncState loads
     * it from prefs.timeStamp when the filter is on, otherwise sets it to 0. recordEcgHistory
     * advances it, and SyncTask saves it back.
     */
    private long lastSyncTime;
    /**
     * Byte 19 of the last flash header received. buildFileHeader also prints it in every file
     * header.
     */
    private int sessionId;
    private boolean syncHeaderReceived;
    /**
     * ECG byte count announced by the flash header. The starting header sets it, and an ending
     * header with a different count replaces it. SyncTask compares it with syncedBytes for the
     * final result.
     */
    private int headerSyncSize;
    /**
     * Count from the starting header only. Zero makes SyncTask finish at once with nothing to
     * receive.
     */
    private int expectedSyncSize;
    /**
     * Bytes accounted for by recordEcgHistory: 20 for each recording header plus 2 for each sample
     * within the announced length. Padding, suppressed extra samples and skipped regions do not
     * count.
     */
    private int syncedBytes;

    private String rtDirPath;
    private String rtRawFileName;
    private String rtLogFileName;
    private FileOutputStream rtRawOut;
    private FileOutputStream rtLogOut;

    private PelicanEnumInfo.TGdownResult downloadResult;
    /**
     * Set to 256 in the constructor. It is written into the first line of every ECG file header.
     */
    private int sampleRate;
    private PelicanEnumInfo.TGecgResult ecgResult;

    PelicanPreferences prefs;

    /**
     * Message target for most output. Each send is skipped when it is null, and the ECG paths use
     * tgHandler instead whenever that is set.
     */
    Handler handler = null;

    // This is the new SDK handler instance dedicated for Pelican
    private TGBleHandler tgHandler = null;

    // 0 = not bonded, 1 = bonded, 2 = unknown
    private int bondStatus = 2;

    /**
     * Replaced by the value read in analyzeCharacteristic. Readers look only at byte 19.
     */
    private byte[] securityTokenBytes = new byte[20];

    private PelicanEnumInfo.TGBleExceptionEvent lastException;

    /**
     * Set by the first real-time packet of a stream, which sends the header messages and opens the
     * files. RealtimeEcgTask clears it before and after each stream.
     */
    private boolean realtimeFileOpen;

    /**
     * Used by EraseTask to schedule its follow-up work 2.5 s later.
     */
    private Timer timer;

    // Constructor -- called out of BleManager collection of enabled devices
    // to prepare for connection
    PelicanDevice(TGBleManager manager, Handler gattHandler) {
        super();
        realtimeRunning = false;
        retryEnabled = true;
        blankRecordCount = 0;
        tgHandler = null;
        bondStatus = 2;
        // Created here and started near the end of the constructor if it is not already alive.
        deviceMonitorThread = new DeviceMonitorThread(this);
        bleManager = manager;
        handler = gattHandler;
        syncFilterEnabled = true;
        advName = "";
        productId = "Pelican";
        hwVersion = "";
        fwVersion = "";
        swVersion = "";
        hwSerialNumber = "";
        hwModel = "";
        hwManufacturer = "";
        batteryLevel = 0;

        // Without a context, prefs stays null and none of the stored bond data is loaded.
        if (bleManager.getContext() != null) {
            prefs = new PelicanPreferences(bleManager.getContext());
            // Defaults are set first. Each stored key below then either overrides its default or,
            // when missing, has the default written back.
            prefs.bondedAddress = null;
            prefs.bondToken = null;
            prefs.enabled      = false;
            prefs.bondedSerial      = null;
            prefs.timeStamp    = 0L;
            prefs.sessionCounter = 0;
            prefs.elapsedTime = 0L;
            prefs.bonded = false;
            prefs.mode = 1;
            // Each key follows the same pattern: load it when present, otherwise queue the
            // default. After the single commit at the end, every key exists in storage.
            if (prefs.preferences.contains("PelicanNS000-040")) {
                prefs.bondedAddress = prefs.preferences.getString("PelicanNS000-040", "");
            } else {
                prefs.editor.putString("PelicanNS000-040", prefs.bondedAddress);
            }

            if (prefs.preferences.contains("PelicanNS000-041")) {
                // A stored empty token stays null in memory instead of becoming an empty string.
                String value = prefs.preferences.getString("PelicanNS000-041", "");
                if (!value.equals("")) {
                    prefs.bondToken = value;
                }
            } else {
                prefs.editor.putString("PelicanNS000-041", prefs.bondToken);
            }

            if (prefs.preferences.contains("PelicanNS000-047")) {
                prefs.enabled = prefs.preferences.getBoolean("PelicanNS000-047", false);
            } else {
                prefs.editor.putBoolean("PelicanNS000-047", prefs.enabled);
            }

            if (prefs.preferences.contains("PelicanNS000-042")) {
                prefs.bondedSerial = prefs.preferences.getString("PelicanNS000-042", "");
            } else {
                prefs.editor.putString("PelicanNS000-042", prefs.bondedSerial);
            }

            if (prefs.preferences.contains("PelicanNS000-043")) {
                prefs.timeStamp = prefs.preferences.getLong("PelicanNS000-043", 0L);
            } else {
                prefs.editor.putLong("PelicanNS000-043", prefs.timeStamp);
            }

            if (prefs.preferences.contains("PelicanNS000-054")) {
                prefs.sessionCounter = prefs.preferences.getInt("PelicanNS000-054", 0);
            } else {
                prefs.editor.putInt("PelicanNS000-054", prefs.sessionCounter);
            }

            if (prefs.preferences.contains("PelicanNS000-049")) {
                prefs.elapsedTime = prefs.preferences.getLong("PelicanNS000-049", 0L);
            } else {
                prefs.editor.putLong("PelicanNS000-049", prefs.elapsedTime);
            }

            if (prefs.preferences.contains("PelicanNS000-030")) {
                prefs.bonded = prefs.preferences.getBoolean("PelicanNS000-030", false);
            } else {
                prefs.editor.putBoolean("PelicanNS000-030", prefs.bonded);
            }

            if (prefs.preferences.contains("PelicanNS000-056")) {
                prefs.mode = prefs.preferences.getInt("PelicanNS000-056", 1);
            } else {
                prefs.editor.putInt("PelicanNS000-056", prefs.mode);
            }

            // One commit covers all the default writes queued above.
            prefs.editor.commit();
        } else {
            Log.e(TAG, "SeagullDevice context is null");
        }


        // Fixed rate written into file headers. The SAMPLERATE messages send the literal 256
        // instead.
        sampleRate = 256;

        lastException = PelicanEnumInfo.TGBleExceptionEvent.TGBleUnexpectedEvent;

        realtimeFileOpen = false;

        // Starts the monitor thread once for this instance.
        if (!deviceMonitorThread.isAlive()) {
            deviceMonitorThread.start();
        }

        timer = new Timer();

        // Bond and exception events are posted here in addition to the handler messages.
        this.eventBus = manager.getEventBus();
    }


    /**
     * Returns true, after logging, when the manager is busy with anything other than a battery
     * read or a profile task. Those two states do not block a new command.
     */
    private boolean isBusyFor(String methodName){
        TGBusyStatus status = bleManager.getBusyStatus();
        if(status == TGBusyStatus.BUSY_STATUS_FREE
                || status ==TGBusyStatus.BUSY_STATUS_BATTERY
                || status ==TGBusyStatus.BUSY_STATUS_PROFILE){
            return false;
        } else {
            Log.e(TAG,  methodName + "(): called failed, current work is: "+ bleManager.getBusyStatus());
            return true;
        }
    }

    /**
     * Static, so it returns whatever the most recent constructor stored.
     */
    public static String getProductID() {
        return productId;
    }

    // proprietary command handshake, followed by a one second pause unless the task was aborted
    private void sendHandshake(byte typ, byte arg0, byte arg1, byte arg2,
                               byte arg3, byte arg4, byte arg5, byte arg6, byte arg7) {

        // When not connected, nothing is sent and the one-second pause below is also skipped.
        if (!isConnected()) {
            Log.e(TAG, "try handshake but not connected");
            return;
        }

        // Frame layout: byte 0 is a fixed marker, byte 1 is the length of the command plus its
        // arguments, byte 2 is the command, then come the arguments, zero fill, and a checksum in
        // byte 19. For example, type 7 with one argument has length 2, and boot control with eight
        // arguments has length 9.
        byte[] bytes = new byte[20];

        for (int i = 0; i < 20; i++) {
            bytes[i] = (byte) 0x00;
        }

        // payload
        byte  sum  = 0;
        bytes[0] = 0x77; // 'w'
        // Types 7, 9 and 19 copy their arguments and 0xff copies all eight. The listed types
        // without arguments send the command byte alone.
        switch (typ) {
            case (byte) 1:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x01;
                break;

            case (byte) 2:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x02;
                break;

            case (byte) 3:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x03;
                break;

            case (byte) 5:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x05;
                break;

            case (byte) 6:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x06;
                break;

            // SyncTask sends this type with the new session counter as arg0, which asks the device
            // for a flash header with that id.
            case (byte) 7:
                bytes[1] = (byte) 0x02;
                bytes[2] = (byte) 0x07;
                bytes[3] = (byte) arg0;
                break;

            case (byte) 8:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x08;
                break;

            case (byte) 9: // bond code
                bytes[1] = (byte) 0x05;
                bytes[2] = (byte) 0x09;
                bytes[3] = (byte) arg0;
                bytes[4] = (byte) arg1;
                bytes[5] = (byte) arg2;
                bytes[6] = (byte) arg3;
                break;

            case (byte) 10:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x0a;
                break;

            case (byte) 11:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) 0x0b;
                break;

            case (byte) 19: // ECG record time
                bytes[1] = (byte) 0x05;
                bytes[2] = (byte) 0x13;
                bytes[3] = (byte) arg0;
                bytes[4] = (byte) arg1;
                bytes[5] = (byte) arg2;
                bytes[6] = (byte) arg3;
                break;

            case (byte) 0xff:
                // boot control: arg0..arg3 = size, arg4..arg7 = CRC checksum
                bytes[1] = (byte) 0x09;
                bytes[2] = (byte) 0xff;
                bytes[3] = (byte) arg0;
                bytes[4] = (byte) arg1;
                bytes[5] = (byte) arg2;
                bytes[6] = (byte) arg3;
                bytes[7] = (byte) arg4;
                bytes[8] = (byte) arg5;
                bytes[9] = (byte) arg6;
                bytes[10] = (byte) arg7;
                if (verboseLog) Log.i(TAG, "hs: boot control handshake sent");
                break;

            // Types not listed still go out as a bare command with length 1. RealtimeEcgTask's
            // stop byte, commandBytes index 1, takes this branch.
            default:
                bytes[1] = (byte) 0x01;
                bytes[2] = (byte) typ;
                if (verboseLog) {
                    Log.i(TAG, "hs: OOPS unknown handshake sent (cmd = 0x%02x)" + typ);
                }
                break;
        }

        // compute and put checksum in place, logging payload if verbose
        for (int i = 1; i < 19; i++) {
            sum = (byte) (sum + (byte) bytes[i]);
        }
        // The checksum covers bytes 1-18, not the marker, and is inverted. For example, command 1
        // has bytes 1 and 2 equal to 1, so the sum is 2 and byte 19 is 2 ^ 0xff = 0xfd.
        bytes[19] = (byte) (sum ^ (byte) 0xff);

        // Only the first four bytes are logged: marker, length, command and first argument.
        if (verboseLog) {
            for (int i = 0; i < 4; i++) {
                String field;
                field = String.format("%02x", bytes[i]);
                Log.i(TAG, "hs data: " + field);
            }
        }

        // Without the characteristic the frame is dropped, but the one-second pause below still
        // happens.
        if (handshakeCharacteristic == null) {
            Log.w(TAG, "No handshake characteristic");
        } else {
            handshakeCharacteristic.setValue(bytes);
            bleManager.writeCharacteristic(handshakeCharacteristic);
        }

        // Every command costs about one second here unless the manager reports an abort, which is
        // why tasks that send several commands take several seconds. An interrupt is only printed
        // and does not end the caller.
        if (!bleManager.isAborted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    // Processes one packet of ECG history data received during a sync
    private void recordEcgHistory(byte[] buffer1) {

        // Runs on the DataReceiver thread, one 20-byte packet at a time, and only for packets
        // after the first blank record of the upload.
        if (verboseLog) Log.e(TAG, "recordECG");

        // Sorts each packet into one of three kinds. A packet whose first eight bytes are all 0xff
        // is padding and is ignored. A fixed eight-byte signature marks a recording header.
        // Anything else is sample data, which is accepted only while a header has opened a
        // recording.
        if ((int) (buffer1[0] & 0xff) == 255 && (int) (buffer1[1] & 0xff) == 255 && (int) (buffer1[2] & 0xff) == 255 && (int) (buffer1[3] & 0xff) == 255 &&
                (int) (buffer1[4] & 0xff) == 255 && (int) (buffer1[5] & 0xff) == 255 && (int) (buffer1[6] & 0xff) == 255 && (int) (buffer1[7] & 0xff) == 255) {

            if (verboseLog) Log.v(TAG, "ECG History padding record");

        } else if ((int) (buffer1[0] & 0xff) == 0x45 && (int) (buffer1[1] & 0xff) == 0x43 && (int) (buffer1[2] & 0xff) == 0x47 && (int) (buffer1[3] & 0xff) == 0x46 &&
                (int) (buffer1[4] & 0xff) == 0x00 && (int) (buffer1[5] & 0xff) == 0x00 && (int) (buffer1[6] & 0xff) == 0x00 && (int) (buffer1[7] & 0xff) == 0x00) {

            // Got an ECG History packet header

            if (!ecgHeaderExpected) {

                // A header arrived in the middle of a recording: close the current files

                if (recordingOpen && saveFiles) {
                    try {
                        ecgRawOut.write("#ECG HIST: early termination of recording\n".getBytes());
                        ecgRawOut.flush();
                        ecgRawOut.close();
                        ecgLogOut.flush();
                        ecgLogOut.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordingOpen = false;
                }

                // A header has arrived before the announced byte count was reached. The log shows
                // how far short the recording fell.
                Log.e(TAG, "sync error, unexpected ECG History header: expect data: " + expectedEcgCount + " only: " + receivedEcgCount);
                // Setting the flag lets the same packet start a fresh recording below instead of
                // being dropped.
                ecgHeaderExpected = true;

            }

            if (ecgHeaderExpected) {

                ecgHeaderExpected = false;

                // Bytes 8-11 hold the big-endian start time in seconds. For example, 00 01 51 80
                // gives 86400, exactly one day after 1970.
                ecgStartTime = ((((int) (buffer1[8] & 0xff)) << 8) << 8) << 8;
                ecgStartTime += (((int) (buffer1[9] & 0xff)) << 8) << 8;
                ecgStartTime += ((int) (buffer1[10] & 0xff) << 8);
                ecgStartTime += ((int) (buffer1[11] & 0xff));

                // Bytes 12-15 hold the big-endian recording length in bytes, which is compared
                // against receivedEcgCount. For example, 00 00 75 30 gives 30000 bytes, which is
                // 15000 samples.
                expectedEcgCount = ((((int) (buffer1[12] & 0xff)) << 8) << 8) << 8;
                expectedEcgCount += (((int) (buffer1[13] & 0xff)) << 8) << 8;
                expectedEcgCount += ((int) (buffer1[14] & 0xff)) << 8;
                expectedEcgCount += (int) (buffer1[15] & 0xff);

                // Byte 16 is a time zone byte in the shhhhhmm form that timeZoneCode decodes for
                // the header. Byte 17 is the final heart rate.
                byte  ecgTimeKey = buffer1[16];
                fHR = ((int)(buffer1[17] & 0xff));

                if (verboseLog) Log.i(TAG, "ECG History: timeKey: " + ecgTimeKey);

                receivedEcgCount = 0;

                // Closes files left open by a recording that never reached its count, before new
                // ones are opened for this header.
                if ( recordingOpen && saveFiles) {
                    try {
                        ecgRawOut.flush();
                        ecgRawOut.close();
                        ecgLogOut.flush();
                        ecgLogOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordingOpen = false;
                }

                // nowDateStr, in UTC, names the files. stamp comes from the shared formatter and
                // is the text sent with MSG_HISTORY_ECG_TS.
                SimpleDateFormat simpleDateFormatM = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
                simpleDateFormatM.setTimeZone(TimeZone.getTimeZone("GMT"));
                String nowDateStr = simpleDateFormatM.format(new Date(ecgStartTime * 1000L));
                String stamp = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(ecgStartTime * 1000L));

                // Check to see if we have already received the older packet

                if (lastSyncTime != 0 && lastSyncTime >= ecgStartTime) {
                    // A start time at or before lastSyncTime marks a recording delivered in an
                    // earlier sync. It is still parsed, counted in syncedBytes and written to
                    // files, but no handler messages are sent for it. A lastSyncTime of 0 lets
                    // everything through.
                    Log.i(TAG, "TGBleManager: ECG Hist SUPPRESSED " + ecgStartTime);
                    ecgRecording = false;
                } else {
                    Log.i(TAG, "ECG Hist recording" + ecgStartTime);
                    ecgRecording = true;
                    Log.i(TAG, "ECG History recording Starting: OLD: " + lastSyncTime + ", LAST: " + ecgStartTime);
                }

                if (ecgRecording) {
                    // When tgHandler is set it replaces the Handler for every ECG message, so a
                    // message goes to one target or the other, never both.
                    if (tgHandler != null) {
                        tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, stamp);
                    } else  if (handler != null) {
                        handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_TS, 0, stamp).sendToTarget();
                    }

                }

                String content = buildFileHeader();

                // The header text starts with rate, sensor line, decoded UTC offset and final
                // heart rate, followed by buildFileHeader's lines. It is written to both files and
                // sent as the COMMENT message.
                String fileContent = "# SR: " + sampleRate + "\n# ";
                fileContent += "ECG History Recording, sensor: BMD-101, 256Hz\n# ";
                fileContent += "apparent local UTC offset: " + timeZoneCode(ecgTimeKey) + "\n# ";
                fileContent += "fHR: " + fHR + "\n";

                fileContent += content + "\n";

                if (saveFiles) {

                    // File names are prefix, UTC start time and a RAW or LOG suffix. For example,
                    // prefix 123456789012 with start 86400 gives
                    // 123456789012-1970_01_02_00_00_00Z-RAW.txt.
                    ecgRawFileName = fileNamePrefix + "-" + nowDateStr + "-RAW.txt";
                    ecgLogFileName = fileNamePrefix  + "-" + nowDateStr + "-LOG.txt";
                    // External storage is used when mounted, otherwise the app's files directory,
                    // both under TG_log/ECGData.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        if (verboseLog) Log.i(TAG, "Write file in external storage.");
                        ecgDirPath = Environment.getExternalStorageDirectory() + "/TG_log/ECGData/";
                    } else {
                        if (verboseLog) Log.i(TAG, "Write file in internal storage.");
                        ecgDirPath = bleManager.getContext().getFilesDir().getPath() + "/TG_log/ECGData/";
                    }
                    ecgDir = new File(ecgDirPath);
                    if (!ecgDir.exists()) {
                        ecgDir.mkdirs();
                    }
                    try {
                        // fileInDir throws for a name that would resolve outside ecgDir. The catch
                        // below then leaves recordingOpen false, so the samples of this recording
                        // are still forwarded but not written.
                        ecgRawFile = fileInDir(ecgDir, ecgRawFileName);
                        ecgLogFile = fileInDir(ecgDir, ecgLogFileName);
                        // Append mode: a second recording with the same prefix and start second
                        // adds to the existing files.
                        ecgRawOut = new FileOutputStream(ecgRawFile, true);
                        ecgLogOut = new FileOutputStream(ecgLogFile, true);
                        recordingOpen = true;
                        String rawHeader = "# " + ecgRawFileName + "\n" + fileContent;
                        String logHeader = "# " + ecgLogFileName + "\n" + fileContent;
                        ecgRawOut.write(rawHeader.getBytes());
                        ecgLogOut.write(logHeader.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (ecgRecording) {
                    if (tgHandler != null) {
                        tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256, null);
                        tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, fileContent);
                    } else {
                        if (handler != null) {
                            handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLERATE, 256).sendToTarget();
                        }
                        if (handler != null) {
                            handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_COMMENT, 0, fileContent).sendToTarget();
                        }
                    }
                }
                // The header packet counts its full 20 bytes toward syncedBytes, so a sync of one
                // recording with L sample bytes ends with syncedBytes = L + 20.
                syncedBytes += 20;

            }

        } else if (ecgHeaderExpected) {

            // Non-header data while a header is awaited is dropped without counting. This is the
            // state after a recording completes and before the next header arrives.
            if (verboseLog) Log.d(TAG, "sync error looking for ECG History header");

        } else {

            // Receiving an ECG History packet, so output the samples

            for (int x = 0; x < 20; x = x + 2) {
                // Counts bytes, two per sample, so it can be compared directly with
                // expectedEcgCount.
                receivedEcgCount = receivedEcgCount + 2;

                // Each pair is a signed big-endian 16-bit sample. For example, FF 38 gives 65336,
                // which exceeds 0x8000, so it becomes 65336 - 65536 = -200.
                int ecgVal = ((buffer1[x] & 0xff) << 8) + (buffer1[x + 1] & 0xff);

                if (ecgVal >= 0x8000) {
                    ecgVal = ecgVal - 0x10000;
                }

                // Samples beyond the announced length fill out the last 20-byte packet and are
                // neither written, sent nor counted. With a length of 30, the second packet
                // delivers five samples (counts 22 to 30) and discards five.
                if (receivedEcgCount <= expectedEcgCount) {
                    if (saveFiles && recordingOpen) {
                        String rawData = Integer.toString(ecgVal) + "\n";
                        try {
                            ecgRawOut.write(rawData.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (ecgRecording) {
                        if (tgHandler != null) {
                            tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, ecgVal, null);
                        } else if (handler != null) {
                            handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_SAMPLE, ecgVal, 0).sendToTarget();
                        }
                    }

                    syncedBytes += 2;

                }

                // all samples of this recording received: close it and wait for the next header

                if (receivedEcgCount >= expectedEcgCount) {
                    // The files close as soon as the count reaches or passes the announced length.
                    // The later samples of the same packet find recordingOpen false and skip this
                    // block.
                    if ( recordingOpen && saveFiles) {

                        try {
                            ecgRawOut.close();
                            ecgLogOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        recordingOpen = false;

                        if (verboseLog) {
                            if (receivedEcgCount == expectedEcgCount) {
                                Log.i(TAG, "ECG History recording complete: last: " + prefs.timeStamp + ", this: " + lastSyncTime);
                            } else {
                                Log.i(TAG, "ECG History final record FILL: last: " + prefs.timeStamp + ", this: " + lastSyncTime);
                            }
                        }

                    }

                    // Stop messages go out and lastSyncTime advances only when the count lands
                    // exactly on the announced length.
                    if (receivedEcgCount == expectedEcgCount) {
                        if (ecgRecording) {
                            ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally;

                            // Only fully received, forwarded recordings advance the filter point.
                            // SyncTask writes it to prefs at the end.
                            lastSyncTime = ecgStartTime;

                            if ( tgHandler != null) {
                                tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, fHR, null);
                                tgHandler.onDataReceived(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, ecgResult);
                            } else {
                                if (handler != null) {
                                    handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_FINALHR, fHR).sendToTarget();
                                }
                                if (handler != null) {
                                    handler.obtainMessage(MSG_HISTORY_ECG, MSG_HISTORY_ECG_STOP, 0, ecgResult).sendToTarget();
                                }

                            }
                        }
                        if (verboseLog) {
                            Log.i(TAG, "ECG History recording complete: " + expectedEcgCount + receivedEcgCount);
                        }
                    }

                    // Set for every sample at or past the length. Any following data packet is
                    // then ignored until the next header.
                    ecgHeaderExpected = true;
                }

            }

        }
    }


    // Subroutine called out of the gatt call for realtime ECG
    private void onRealtimeEcgPacket(byte[] bytes) {

        // RealtimeEcgTask polls this count to decide whether data is still arriving and whether to
        // resend the start command.
        realtimePacketCount++;

        if (verboseLog) Log.i(TAG, "Receive RT ECG Packet (UP):" + Arrays.toString(bytes));

        // The first packet of a stream sends the timestamp, sample rate and header messages and
        // opens the files. RealtimeEcgTask clears the flag before each stream.
        if (!realtimeFileOpen) {
            realtimeFileOpen = true;

            // The device sends no zone for live data, so the phone's own offset is encoded and
            // decoded again for the header line.
            byte tzByte = currentTimeZoneByte();

            SimpleDateFormat simpleDateFormatM = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
            simpleDateFormatM.setTimeZone(TimeZone.getTimeZone("GMT"));
            String nowDateStr = simpleDateFormatM.format(new Date());

            String stamp = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date());
            String content = buildFileHeader();

            String fileContent = "# SR: " + sampleRate + "\n# ";
            fileContent += "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
            fileContent += "apparent local UTC offset: " + timeZoneCode(tzByte) + "\n# ";
            fileContent += "fHR: n/a \n";

            fileContent += content + "\n";

            if (tgHandler != null) {
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, stamp);
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256, null);
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, fileContent);
            } else {
                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_TS, 0, stamp).sendToTarget();
                }

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLERATE, 256).sendToTarget();
                }

                if (handler != null) {
                    handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_COMMENT, 0, fileContent).sendToTarget();
                }
            }
            if (saveFiles) {
                // Unlike history files, there is no dash between the prefix and the time. The time
                // is the phone's current UTC time, not a device timestamp.
                rtRawFileName = fileNamePrefix + nowDateStr + "-RAW.txt";
                rtLogFileName = fileNamePrefix + nowDateStr + "-LOG.txt";

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (verboseLog) { Log.i(TAG, "Write file in external storage.");}
                    rtDirPath = Environment.getExternalStorageDirectory() + "/TG_log/ECGData/";
                } else {
                    if (verboseLog) { Log.i(TAG, "Write file in internal storage. ");}
                    rtDirPath = bleManager.getContext().getFilesDir().getPath() + "/TG_log/ECGData/";
                }

                File rtDir = new File(rtDirPath);
                if (!rtDir.exists()) {
                    rtDir.mkdirs();
                }

                if (verboseLog) { Log.i(TAG, "RAW enabled: " + rtDirPath + rtRawFileName);}
                if (verboseLog) { Log.i(TAG, "Logging enabled: " + rtDirPath + rtLogFileName);}

                try {
                    // fileInDir throws for a name that escapes rtDir. The catch leaves rtRawOut
                    // null, so samples are then only forwarded.
                    File rtRawFile = fileInDir(rtDir, rtRawFileName);
                    File rtLogFile = fileInDir(rtDir, rtLogFileName);
                    rtRawOut = new FileOutputStream(rtRawFile, true);
                    rtLogOut = new FileOutputStream(rtLogFile, true);
                    String rawHeader = "# " + rtRawFileName + "\n" + fileContent;
                    String logHeader = "# " + rtLogFileName + "\n" + fileContent;
                    rtRawOut.write(rawHeader.getBytes());
                    rtLogOut.write(logHeader.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }


        /*
         * output ECG samples, each a signed 16 bit big-endian value
         */

        int data;

        // Ten signed samples per 20-byte packet. For example, 00 64 gives 100 and FF 9C gives
        // 65436 - 65536 = -100.
        for (int i = 0; i < 20; i = i + 2) {

            data = ((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff);
            if (data >= 0x8000) {
                data -= 0x10000;
            }


            if (rtRawOut != null) {
                String rawData = String.valueOf(data) + "\n";
                try {
                    rtRawOut.write(rawData.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (tgHandler != null) {
                tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, data, null);
            } else if (handler != null) {
                handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_SAMPLE, data, 0).sendToTarget();
            }
        }

        // Only the raw file receives samples. The log file holds just its header and is flushed
        // alongside it.
        if (rtRawOut != null && rtLogOut != null) {
            try {
                rtRawOut.flush();
                rtLogOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Returns false without further work when the manager refuses the change. Otherwise, for the
     * five streaming characteristics, it also writes the Client Characteristic Configuration
     * descriptor (0x2902) so the device starts or stops sending. It then waits up to one second
     * for an acknowledgement whose outcome is ignored, and returns true.
     */
    private boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {

        if(bleManager.setCharacteristicNotify(characteristic, enable)){

            if (realtimeEcgUuid.equals(characteristic.getUuid())
                    || syncDataUuid.equals(characteristic.getUuid())
                    || flashHeaderUuid.equals(characteristic.getUuid())
                    || syncAltUuid.equals(characteristic.getUuid())
                    || countUuid.equals(characteristic.getUuid())
                    ) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    if(verboseLog) Log.i(TAG, "count write descriptor");
                    if(enable){
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    // The descriptor write goes through the gatt copied in connect(), not through
                    // the manager.
                    if (gatt.writeDescriptor(descriptor) == false) {
                        if(verboseLog) Log.i(TAG, "count write false");
                    } else {
                        if(verboseLog) Log.i(TAG, "count write succeed");
                    }
                } else{
                    Log.w(TAG, "count write descriptor falied");
                }
            }
            bleManager.waitForAck(1000, 25);
            return true;
        } else {
            return false;
        }
    }

    // Reads the whole file and returns its CRC32 checksum
    private static long computeCrc(String path) throws IOException {
        // Feeds every byte of the file into a CRC32 one at a time. The unsigned 32-bit result
        // comes back in a long, from 0 to 0xFFFFFFFF, and is sent as the boot frame's details.
        InputStream is = new BufferedInputStream(new FileInputStream(path));
        CRC32 crc = new CRC32();
        while (true) {
            int c = is.read();
            if (c == -1) {
                is.close();
                return crc.getValue();
            }
            crc.update(c);
        }
    }

    // Returns the file with the given name, which must lie inside the given directory
    private static File fileInDir(File dir, String name) throws IOException {
        // Canonical paths resolve '..' and symbolic links. The trailing separator stops a sibling
        // such as ECGData2 from counting as inside ECGData, and a name such as '../x' is rejected
        // with an IOException.
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("File name leaves directory: " + name);
        }
        return file;
    }

    // Decodes a time zone byte [shhhhhmm] into "+HHMM" / "-HHMM" text
    private static String timeZoneCode(int encoded)
    {
        String result;

        // Bits 2-6 give the whole hours of a non-negative offset.
        byte tzb4 = (byte) ((encoded & 0x7c) >> 2) ;

        // low two bits count quarter hours
        int minutes = (encoded & 0x03) * 15;

        // sign bit set: negative offset, counted in quarter hours below UTC
        if ((encoded & ~0x7f) == -128) {
            // A negative offset arrives sign-extended from a byte, in the range -128..-1, and its
            // absolute value counts quarter hours. For example, -14 gives 14 / 4 = 3 hours and 14
            // % 4 * 15 = 30 minutes, which is "-0330".
            result = String.format("-%02d%02d", -encoded / 4,  -encoded % 4 * 15);
        } else {

            // For example, 22 (0x16) gives hours (0x14 >> 2) = 5 and quarters 2, which is "+0530".
            result = String.format("+%02d%02d", tzb4,  minutes);
        }


        return result;
    }


    // Parses the queued sync packets while a sync is running
    private final class DataReceiver implements Runnable {

        private PelicanDevice owner = PelicanDevice.this;

        private byte[] buffer1 = new byte[20];
        /**
         * Index of the next packet to parse. It lives as long as this receiver, so each queued
         * packet is parsed once, in arrival order, even though the list is never trimmed during a
         * sync.
         */
        private int i = 0;

        public DataReceiver(){ }

        @Override
        public void run() {

            // Keeps polling until the ending flash header or SyncTask clears syncAwaitingHeader.
            // An empty queue costs a 1 ms sleep per check.
            while (owner.syncAwaitingHeader) {
                if(!owner.receivedPackets.isEmpty()){
                    // Tells SyncTask that parsing is under way. SyncTask keeps its receive loop
                    // going while this is set.
                    owner.dataFlowing = true;
                    while(i < owner.receivedPackets.size()){
                        if(owner.receivedPackets.get(i) != null){
                            buffer1 = (byte[]) owner.receivedPackets.get(i);

                            // A packet of twenty 0xff bytes counts as a blank record. The running
                            // count decides which region of the upload the following packets
                            // belong to.
                            if( (int) (buffer1[0] & 0xff)  == 255 && (int) (buffer1[1] & 0xff) == 255 && (int) (buffer1[2] & 0xff) == 255 &&
                                    (int) (buffer1[3] & 0xff)  == 255 && (int) (buffer1[4] & 0xff)  == 255 && (int) (buffer1[5] & 0xff)  == 255 &&
                                    (int) (buffer1[6] & 0xff)  == 255 && (int) (buffer1[7] & 0xff)  == 255 && (int) (buffer1[8] & 0xff)  == 255 &&
                                    (int) (buffer1[9] & 0xff)  == 255 &&(int) (buffer1[10] & 0xff) == 255 && (int) (buffer1[11] & 0xff) == 255 &&
                                    (int) (buffer1[12] & 0xff) == 255 && (int) (buffer1[13] & 0xff) == 255 && (int) (buffer1[14] & 0xff) == 255 &&
                                    (int) (buffer1[15] & 0xff) == 255 && (int) (buffer1[16] & 0xff) == 255 && (int) (buffer1[17] & 0xff) == 255 &&
                                    (int) (buffer1[18] & 0xff) == 255 && (int) (buffer1[19] & 0xff)== 255){
                                owner.blankRecordCount++;

                            }else {
                                // Only packets after exactly one blank record are ECG history.
                                // Packets before the first blank record, and after the second or
                                // third, are skipped silently; from the fourth on they are skipped
                                // with a log line.
                                switch (owner.blankRecordCount) {

                                    case 0:
                                    case 2:
                                    case 3:
                                        break;

                                    case 1:
                                        owner.recordEcgHistory(buffer1);
                                        break;

                                    case 4:
                                        Log.i(TAG,"Got the end of synced data, the following data are junk or useless");
                                        break;

                                    default:
                                        Log.i(TAG,"Got more 20-bytes 0xFF");
                                        break;
                                }
                            }
                            i++;
                        }
                        // Pauses 10 ms after each packet, which limits parsing to roughly 100
                        // packets a second. A large upload can therefore finish arriving well
                        // before it finishes parsing.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Stops scanning when bonding is lost. The outer loop keeps running until
                        // syncAwaitingHeader drops.
                        if(!owner.isBond()){
                            break;
                        }
                    }
                }else{
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Clearing this lets SyncTask leave its receive loop and report.
            owner.dataFlowing = false;
        }
    }


    /*
     * Handles a characteristic value that was read or notified.
     */

    private void analyzeCharacteristic(BluetoothGattCharacteristic characteristic) {

        // Checked first. Because syncHistoryUuid equals syncDataUuid, sync packets are only queued
        // here and parsed later on the DataReceiver thread.
        if(syncHistoryUuid.equals(characteristic.getUuid())){
            if(verboseLog) Log.i(TAG, "Sync history analyze");
            Log.e(TAG, "Sync history analyze");
            byte[] bytes = characteristic.getValue();

            if (bytes != null && bytes.length > 0) {
                // Empty or missing values are not queued, so every queued entry can be indexed by
                // recordEcgHistory.
                receivedPackets.add(bytes);

            }

        } else if(flashHeaderUuid.equals(characteristic.getUuid())){
            if(verboseLog) Log.i(TAG,"Recorded data header analyze");

            byte[] bytes = characteristic.getValue();
            if (bytes != null  && bytes.length > 0) {

                int layoutVer = bytes[0] & 0xff;
                int ecgSize;
                // Bytes 5-8 hold the big-endian ECG byte count. For example, 00 00 17 70 gives
                // 6000.
                ecgSize = (bytes[5] & 0xff) << 24;
                ecgSize |= (bytes[6] & 0xff) << 16;
                ecgSize |= (bytes[7] & 0xff) << 8;
                ecgSize |= bytes[8] & 0xff;

                sessionId = bytes[19] & 0xff;

                // The expected ids are the session counter for the starting header and its bitwise
                // complement for the ending one. For example, counter 5 gives 5 and 250.
                int curr_start_id = prefs.sessionCounter & 0xff;
                int curr_stop_id = (~curr_start_id) & 0xff;

                if(verboseLog) Log.i(TAG, "curr_start_id: "+curr_start_id + ", curr_stop_id: "+curr_stop_id);

                // Headers carrying another session's id are dropped. An id of 0 passes this test
                // and is handled without a session check.
                if (sessionId != 0 && sessionId != curr_start_id && sessionId != curr_stop_id) {
                    Log.w(TAG, "Receive STALE FLASH HEADER -- ignored ---- expected: " + (curr_start_id) + ", received: " + sessionId);
                } else {

                    if (sessionId == 0) Log.w(TAG,"OLD FW -- SUPPRESSING STALE FLASH HEADER TEST");

                    if (verboseLog) Log.w(TAG,"Data Header Analyzing...");

                    // A sync gets a starting flash header and an ending flash header.

                    if (verboseLog) Log.i(TAG," --- DATA layout  : " + layoutVer);

                    if (verboseLog) Log.i(TAG," --- DATA available for SYNC: ECG  : " + ecgSize );

                    // While a sync waits, the first accepted header is the starting one.
                    // awaitingFlashHeader tells it apart from the ending one, and
                    // syncHeaderReceived releases SyncTask's wait.
                    if(syncAwaitingHeader && awaitingFlashHeader) {
                        headerSyncSize = ecgSize;
                        expectedSyncSize = headerSyncSize;
                        awaitingFlashHeader = false;
                        if (verboseLog) Log.w(TAG, "Disable the sync_await_header");

                        syncHeaderReceived = true;
                    } else if (syncAwaitingHeader) {

                        // In the ending branch only the complement id, or 0, completes the sync. A
                        // repeat of the start id is dropped without a log line.
                        if (sessionId != 0 && sessionId != curr_stop_id) {
                            if (sessionId != curr_start_id) {
                                Log.w(TAG, "Receive STALE Ending FLASH HEADER -- ignored ---- expected: " + (curr_stop_id) + ", received: " + sessionId);
                            }
                        } else if (sessionId == curr_start_id && syncedBytes == 0) {
                            Log.w(TAG, "Receive Duplicate Starting FLASH HEADER -- ignored ---- expected: " + (curr_start_id) + ", received: " + sessionId);
                        } else {

                            // The ending header's count becomes the one SyncTask compares with
                            // syncedBytes.
                            if(headerSyncSize != ecgSize) {
                                if (verboseLog) Log.w(TAG, "Final header ECG size is different from the start header ECG size");
                                headerSyncSize = ecgSize;
                            }

                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Clearing this ends both DataReceiver's loop and, once dataFlowing
                            // also drops, SyncTask's receive loop.
                            syncAwaitingHeader = false;

                            if (verboseLog) Log.i(TAG," --- DATA received for SYNC: ECG  : " + syncedBytes );
                            syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultNormal;
                        }
                    }

                }

                if (verboseLog) {
                    Log.i(TAG, Arrays.toString(bytes));
                }
            }
        } else if(countUuid.equals(characteristic.getUuid())){
            if(verboseLog) Log.i(TAG, "Count analyze");
            byte[] bytes = characteristic.getValue();
            int data,data1;
            if(verboseLog) Log.i(TAG, Arrays.toString(bytes));

            // Byte 2 selects the packet kind. 0xff is logged and dropped, 0xbb carries a reading,
            // and any other value is ignored.
            if( (int)(bytes[2] & 0xff) == 0xff ){
                Log.i(TAG, "% abort comment %");
            } else if( (int)(bytes[2] & 0xff ) == 0xbb ) {
                String stamp = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date());
                // The fields are big-endian: 16-bit values in bytes 0-1, 4-5, 6-7 and 8-9, with
                // single bytes at 3 and 10. For example, 03 E8 in bytes 4-5 gives 1000 steps.
                data = ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
                data1 = bytes[3] & 0xff;
                int step = ((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
                int mileage = ((bytes[6] & 0xff) << 8) + (bytes[7] & 0xff);
                int kalat = ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff);
                int hr = bytes[10] & 0xff;

                // Notifications are turned off as soon as one reading arrives, so each enable
                // yields one reading. The reading goes only to handler, never to tgHandler.
                setNotify(countCharacteristic, false);
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_TS,0,stamp).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_ENERGY,data, 0).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_MODE,data1, 0).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_STEPS,step, 0).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_DISTANCE,mileage, 0).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_CALORIES,kalat, 0).sendToTarget();
                if(handler != null) handler.obtainMessage(MSG_REALTIME_COUNT,MSG_REALTIME_COUNT_HR,hr, 0).sendToTarget();
            }
        } else if(realtimeEcgUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "Realtime ECG analyze");
            byte[] bytes = characteristic.getValue();
            if (bytes != null  && bytes.length > 0) {
                onRealtimeEcgPacket(bytes);
            }

        } else if(securityTokenUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "didRead: SecurityToken: " + characteristic.getUuid() + " ---> " + characteristic.getValue());
            // Stored as received. checkSecurityToken and BondTask read byte 19 once their read has
            // been acknowledged.
            securityTokenBytes = characteristic.getValue();

        } else if(serialNumberUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "Serial num analyze");
            // Decoded with the platform default charset.
            hwSerialNumber = new String(characteristic.getValue());

            // File prefix rules: an empty serial gets a fixed placeholder, an all-F serial uses
            // mfgId, and longer serials keep their last 12 characters. For example, 14 characters
            // AB123456789012 give 123456789012.
            if (hwSerialNumber.length() <= 0) {
                fileNamePrefix = "missing-sn-bnad";
            } else if (hwSerialNumber.equals("FFFFFFFFFFFFFF")){
                fileNamePrefix = mfgId;
            } else {
                if(hwSerialNumber.length() > 12) {
                    fileNamePrefix = hwSerialNumber.substring(hwSerialNumber.length()-12);
                } else{
                    fileNamePrefix = hwSerialNumber;
                }
            }

        } else if(modelNumberUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "Model num analyze");
            hwModel = new String(characteristic.getValue());

        } else if(fwVersionUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "FW version analyze");
            fwVersion = new String(characteristic.getValue());

        } else if(swVersionUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "SW version analyze");
            swVersion = new String(characteristic.getValue());

        } else if(hwVersionUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "HW version analyze");
            hwVersion = new String(characteristic.getValue());

        } else if(manufacturerUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "Manufacturer version analyze");
            hwManufacturer = new String(characteristic.getValue());

        } else if(batteryUuid.equals(characteristic.getUuid())){

            if(verboseLog) Log.i(TAG, "Battery Level analyze");
            byte[] value = characteristic.getValue();
            // Masked to read as unsigned, 0 to 255.
            batteryLevel = value[0] & 0xff;

            if(verboseLog) Log.i(TAG,"Battery Level: " +batteryLevel);

        } else {
            if(verboseLog) Log.i(TAG, "unexpect value:" + characteristic.getUuid());
        }

    }


    /*
     * Reads the security token to learn whether the device is bonded.
     */
    private boolean checkSecurityToken() {
        if(verboseLog) Log.d(TAG, "Check token begin");
        bleManager.readCharacteristic(securityTokenCharacteristic);
        // bondStatus changes only when the read is acknowledged within 1.5 s. On a timeout it
        // keeps its previous value, and callers that started at 2 see 2 and report a read-back
        // timeout.
        readOk = bleManager.waitForAck(1500, 25);

        if (readOk) {
            // Status byte 19 equal to 0 gives bondStatus 0. Any other value gives 1.
            if( securityTokenBytes[19] == 0) {

                bondStatus = 0;
            } else {

                bondStatus = 1;
            }
        }

        if(verboseLog) Log.d(TAG, "Check token end");
        return readOk;
    }

    /*
     * Sends a random four digit code to the device and returns it as text.
     */

    private String sendRandomToken() {

        // nextInt(9) yields 0 to 8, so each digit lies in 0 to 8. For example, draws of 3, 0, 7
        // and 1 send command 9 with those four arguments in order and return "3071".
        Random node = new Random();

        int x1 = node.nextInt(9);
        int x2 = node.nextInt(9);
        int x3 = node.nextInt(9);
        int x4 = node.nextInt(9);

        sendCommand((byte)9, (byte)x1, (byte)x2, (byte)x3, (byte)x4);

        return String.format("%d%d%d%d",x1,x2,x3,x4);
    }



    /*
     * construct the file header.
     */

    private  String buildFileHeader() {
        // Builds four '#' comment lines: upload time with session id, name and versions, mfgId,
        // and the Android release. The callers append this after their own lines.
        String content = "#\n# upload Time (GMT): " + ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date()) + " session# " + sessionId + "\n# ";

        content += advName + ", hv:" + hwVersion + ", fv:" + fwVersion + ", sv:" + swVersion + ", sdk:" + TGBleManager.getVersion() + " (" + productId + "/invalid" + ")\n# ";

        content += "mfgID: " + mfgId + "\n# ";

        content += "Android version: " + Build.VERSION.RELEASE + "\n# ";


        return content;
    }

    // Encodes the local UTC offset as [shhhhhmm]: hours in the upper six bits, quarter hours in the low two
    static private byte currentTimeZoneByte( ) {
        // the offset below is in seconds
        int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
        // rounded down, so the minutes left over are never negative: UTC-3:30 gives -4 and 30
        int hr = Math.floorDiv(offset, 3600);
        int mn = Math.floorMod(offset, 3600) / 60;
        // Clamped to -16..16 so the value still fits after shifting into bits 2-7.
        if (hr < -16) {
            hr = -16;
        }
        if (hr > 16) {
            hr = 16;
        }

        // Minutes round to quarters: 8-22 give 1, 23-37 give 2, 38-52 give 3, and other values
        // give 0.
        int minuteBy15 = 0;
        if (mn > (7) && mn <= 22)
        {minuteBy15 = 1;}
        else if (mn > 22 && mn <= 37)
        {minuteBy15 = 2;}
        else if (mn > 37 && mn <= 52)
        {minuteBy15 = 3;}

        // Shift binds tighter than & and |. For example, UTC+5:30 gives (5 << 2) | 2 = 0x16.
        // UTC-3:30 gives hr -4, so (-16 & 0xfc) | 2 = 0xf2, which timeZoneCode reads back as
        // "-0330".
        return (byte) (minuteBy15 | hr << 2 & 0xfc);
    }

    // Resets all sync state before a new sync starts
    private void resetSyncState() {
        // Must run before the starting flash header can arrive, because analyzeCharacteristic uses
        // awaitingFlashHeader and syncAwaitingHeader to classify headers. SyncTask calls it right
        // after its opening command.
        receivedPackets.clear();
        syncAwaitingHeader = true;
        awaitingFlashHeader = true;
        expectedSyncSize = 0;
        blankRecordCount = 0;
        syncErrors = 0;
        syncHeaderReceived = false;
        syncFlag = false;
        headerSyncSize = 0;
        syncedBytes = 0;
        // The first history packet after the blank record must then be a header, or it is dropped.
        ecgHeaderExpected = true;
        recordingOpen = false;

        // the saved timestamp flags previously uploaded recordings; without the filter everything is synced
        if (syncFilterEnabled) {
            // With the filter on, recordings at or before the saved time are parsed but not
            // forwarded. With it off, lastSyncTime 0 lets every recording through.
            lastSyncTime = prefs.timeStamp;
        } else {
            lastSyncTime = 0L;
        }
    }


    // looks up the characteristics used by this device
    @Override
    final void release() {
        // Matches by UUID across every service the manager holds. A UUID found in no service
        // leaves its field null, and a UUID found twice keeps the last match.
        Iterator it = bleManager.getServices().iterator();
        while(it.hasNext()){

            BluetoothGattService service = (BluetoothGattService) it.next();
            for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {

                if(characteristic.getUuid().equals(syncDataUuid)){

                    syncDataCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(syncAltUuid)){
                    // not used
                } else if(characteristic.getUuid().equals(flashHeaderUuid)){

                    flashHeaderCharacteristic =characteristic;

                } else if(characteristic.getUuid().equals(firmwareUuid)){
                    // not used
                } else if(characteristic.getUuid().equals(ecgDataUuid)){

                    ecgDataCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(countUuid)){

                    countCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(securityTokenUuid)){

                    securityTokenCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(ecgCommandUuid)){

                    // The command UUID is stored in firmwareCharacteristic, the field that
                    // FirmwareDownloadTask writes image blocks to.
                    firmwareCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(realtimeEcgUuid)){

                    realtimeCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(handshakeUuid)){

                    handshakeCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(serialNumberUuid)){

                    serialNumberCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(modelNumberUuid)){

                    modelNumberCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(fwVersionUuid)){

                    fwVersionCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(swVersionUuid)){

                    swVersionCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(hwVersionUuid)){

                    hwVersionCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(manufacturerUuid)){

                    manufacturerCharacteristic = characteristic;

                } else if(characteristic.getUuid().equals(batteryUuid)){

                    batteryLevelCharacteristic = characteristic;

                }

            }
        }
    }


    /**
     * Command with no arguments. Like every command, it blocks for about one second in
     * sendHandshake.
     */
    final void sendCommand( byte cmd) {
        sendHandshake(cmd, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }

    /**
     * Command with four arguments, used for the bond code (9), the record time (19) and the
     * session counter (7).
     */
    final void sendCommand( byte cmd, byte arg0, byte arg1, byte arg2, byte arg3 ) {
        sendHandshake(cmd, arg0, arg1, arg2, arg3, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }

    /*
     * Boot control handshake carrying the firmware size and its CRC checksum.
     */

    final void sendFirmwareSize( byte cmd, long size, long details) {

        // Splits both values big-endian into frame bytes 3-6 and 7-10. For example, size 128000
        // (0x0001F400) becomes 00 01 F4 00.
        sendHandshake((byte) 0xff,
                (byte) ((size               & 0xff000000L) >> 24),
                (byte) ((size               & 0x00ff0000L) >> 16),
                (byte) ((size               & 0x0000ff00L) >>  8),
                (byte) ((size               & 0x000000ffL)      ),

                (byte) ((details & 0xff000000L) >> 24),
                (byte) ((details & 0x00ff0000L) >> 16),
                (byte) ((details & 0x0000ff00L) >>  8),
                (byte) ((details & 0x000000ffL)      )
        );
    }


    @Override
    final void setMode(int mode) {
        // Writes bondStatus directly. The rest of the class tests the values 0, 1 and 2.
        bondStatus = mode;
    }

    @Override
    final void notifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Notifications and reads (applyCharacteristic below) share analyzeCharacteristic, so both
        // are handled the same way.
        analyzeCharacteristic(characteristic);
    }

    @Override
    final void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    final void setAddress(String address) {
        // The value given here is stored as advName, which goes into file headers and the
        // POTENTIAL_BOND_NAME message.
        advName = address;
    }

    @Override
    final void setEnabled(boolean enabled) {
        verboseLog = enabled;
    }

    /**
     * Bonds with a token supplied by the caller instead of a generated one. The checks run in
     * order: not connected, already bonded (success with no work), null token (failure reported),
     * then the token status is resolved and a BondTask is queued. SUCCESS means queued; the result
     * arrives later as a bond message and BondEvent.
     */
    public TGReturnCode adoptBond(String bondToken, String serialNumber) {
        if (verboseLog) {
            Log.d(TAG, "adoptBond called");
        }
        TGReturnCode code;
        if (!isConnected()) {
            Log.e(TAG, "adoptBond: Device is not ready");
            code = TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } else if (isBond()) {
            code = TGReturnCode.SUCCESS;
        } else if (bondToken == null) {
            Log.e(TAG, "Bonding: ---> illegal arguments");
            if (handler != null) {
                handler.obtainMessage(POTENTIAL_BOND, 3, 0, PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat).sendToTarget();
            }
            eventBus.post(new BondEvent(3, null, PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat));
            code = TGReturnCode.ERROR;
        } else {
            if (isBond()) {
                if (handler != null) {
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
                }
            } else {
                // An unknown status is resolved by reading the token. If it is still unknown
                // afterwards, the read timed out and the attempt is reported as failed.
                if (bondStatus == 2) {
                    checkSecurityToken();
                }
                if (bondStatus == 2) {
                    if (handler != null) {
                        handler.obtainMessage(POTENTIAL_BOND, 3, 0, PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut)
                                .sendToTarget();
                    }
                    eventBus.post(new BondEvent(3, null, PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut));
                    return TGReturnCode.ERROR;
                }
                // Stored bond data is cleared when the device reports no bond, or reports a bond
                // while the serial differs from the one saved.
                if (bondStatus == 0) {
                    prefs.reset();
                } else if (bondStatus == 1 && !hwSerialNumber.equals(prefs.bondedSerial)) {
                    prefs.reset();
                }
                // Busy is set before submission, so another command arriving before the task
                // starts gets BUSY from isBusyFor.
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
                BondTask task = new BondTask(bondToken);
                bleManager.submitTask(task);
            }
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    @Override
    final void connect() {

        if(verboseLog) Log.d(TAG, "onConnected called");

        // Six reads, each followed by a wait of up to one second, so the reads go out one at a
        // time. The values are stored by analyzeCharacteristic as they are delivered.
        bleManager.readCharacteristic(serialNumberCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(fwVersionCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(hwVersionCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(swVersionCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(manufacturerCharacteristic);
        bleManager.waitForAck(1000, 25);

        bleManager.readCharacteristic(modelNumberCharacteristic);
        bleManager.waitForAck(1000, 25);

        bluetoothDevice = bleManager.getBluetoothDevice();
        gatt = bleManager.getGatt();
        ready = false;


        pollCount = 60;

        // advName is null only after close(). In that case the platform device name refills it.
        if (advName == null) {
            advName = bluetoothDevice.getName();
        }

        // The first successful BatteryTask after this moves the connection state to 13.
        connectedFlag = true;

    }

    @Override
    final void applyCharacteristic(BluetoothGattCharacteristic characteristic) {
        analyzeCharacteristic(characteristic);
    }

    @Override
    final void setName(String name) {
        // The value given here becomes mfgId, which appears in file headers and can serve as the
        // file prefix.
        mfgId = name;
    }

    @Override
    final void disconnect() {
        // Stops a running real-time stream on the device before the link goes. The task itself is
        // not cancelled here.
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendCommand((byte) 0x02);
        }
    }


    final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic){
        return bleManager.writeCharacteristic(characteristic);
    }


    @Override
    final void close() {

        // Same stop as disconnect(), followed by clearing the link references.
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            sendCommand((byte) 0x02);
        }

        bluetoothDevice = null;
        gatt = null;
        advName = null;
        // Back to unknown, so the next bonding attempt reads the token again first.
        bondStatus = 2;

    }

    /**
     * Sends a fresh four-digit code the same way sendRandomToken does, with digits 0 to 8, but
     * only when bonded. It returns null otherwise.
     */
    public String deviceIdentify() {
        String code;
        if (isBond()) {
            Random node = new Random();
            int x1 = node.nextInt(9);
            int x2 = node.nextInt(9);
            int x3 = node.nextInt(9);
            int x4 = node.nextInt(9);
            sendCommand((byte) 9, (byte) x1, (byte) x2, (byte) x3, (byte) x4);
            code = String.format("%d%d%d%d", x1, x2, x3, x4);
        } else {
            code = null;
        }
        return code;
    }

    /**
     * Takes effect at the next resetSyncState, since lastSyncTime is loaded only there.
     */
    public void disableSyncFilter() {
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(TAG, "Sync in progress, filter setting will be applied for next sync operation.");
        }
        syncFilterEnabled = false;
    }

    public void enableSyncFilter() {
        if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_SYNC) {
            Log.w(TAG, "Sync in progress, filter setting will be applied for next sync operation.");
        }
        syncFilterEnabled = true;
    }

    /**
     * Same gate as the other device commands: bonded first, then not busy, then the busy status is
     * set before the task is queued.
     */
    public TGReturnCode eraseData() {
        if (verboseLog) {
            Log.d(TAG, "eraseData called");
        }
        TGReturnCode code;
        if (!isBond()) {
            Log.e(TAG, "eraseData:   device is not bond yet ");
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("eraseData")) {
            code = TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
            EraseTask task = new EraseTask();
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    public TGReturnCode fwDown() {
        if (verboseLog) {
            Log.d(TAG, "fwDown called");
        }
        TGReturnCode code;
        if (!isBond()) {
            Log.e(TAG, "fwDown: device is not bond yet");
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("fwDown")) {
            code = TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
            FirmwareDownloadTask task = new FirmwareDownloadTask(null, null);
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    /**
     * The directory and name are joined with '/' inside the task. The no-argument overload uses a
     * fixed file at the external storage root instead.
     */
    public TGReturnCode fwDown(String filePath, String fileName) {
        if (verboseLog) {
            Log.d(TAG, "fwDown(String filePath, String fileName) called");
        }
        TGReturnCode code;
        if (!isBond()) {
            Log.e(TAG, "fwDown: device is not bond yet");
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("fwDown")) {
            code = TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
            FirmwareDownloadTask task = new FirmwareDownloadTask(filePath, fileName);
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    public String getAdvName() {
        return advName;
    }

    public int getBatteryLevel() {
        // Returns the error code's value when not bonded. Otherwise it returns the last level
        // read, which stays 0 until a battery value has been read.
        return !isBond() ? TGReturnCode.ERROR_DEVICE_NOT_BOND.getValue() : batteryLevel;
    }

    public String getBondToken() {
        return prefs.bondToken;
    }

    public String getConnectionID() {
        // The link address of the connected device, or null after close() or before connect().
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getHwManufacturer() {
        return hwManufacturer;
    }

    public String getHwModel() {
        return hwModel;
    }

    public String getHwSerialNumber() {
        return hwSerialNumber;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getMfgId() {
        return mfgId;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public boolean isBond() {
        // States 12 and 13 count as bonded. BondTask sets 12 after an accepted token, and
        // BatteryTask sets 13 after the first battery read that follows connect().
        return bleManager != null && (bleManager.getConnectionState() == 12 || bleManager.getConnectionState() == 13);
    }

    @Override
    public boolean isConnected() {
        // State 5 counts as connected but not bonded. takeBond and tryBond need exactly 5 to start
        // bonding.
        return bleManager != null
                && (bleManager.getConnectionState() == 5 || bleManager.getConnectionState() == 12 || bleManager.getConnectionState() == 13);
    }

    /**
     * Same rule as isBusyFor, without the log line.
     */
    public boolean isTaskExecutorFree() {
        TGBusyStatus status = bleManager.getBusyStatus();
        return status == TGBusyStatus.BUSY_STATUS_FREE || status == TGBusyStatus.BUSY_STATUS_BATTERY
                || status == TGBusyStatus.BUSY_STATUS_PROFILE;
    }

    /**
     * Clears only the locally stored bond data and reports TGbondResultTokenReleased. No command
     * goes to the device.
     */
    public void releaseBond() {
        if (verboseLog) {
            Log.d(TAG, "releaseBond called");
        }
        if (verboseLog) {
            Log.i(TAG, "TGbleManager: releaseBond");
        }
        prefs.reset();
        prefs.setBondedAddress(null);
        prefs.setBondedSerial(null);
        prefs.setBondToken(null);
        if (handler != null) {
            handler.obtainMessage(POTENTIAL_BOND, 3, 0, PelicanEnumInfo.TGbondResult.TGbondResultTokenReleased).sendToTarget();
        }
        eventBus.post(new BondEvent(3, null, PelicanEnumInfo.TGbondResult.TGbondResultTokenReleased));
    }

    /**
     * Unlike the other commands, no busy status is set before submission. The task sets PROFILE
     * itself, which isBusyFor does not count as busy.
     */
    public TGReturnCode setECGRecordTime(int recordTime) {
        if (verboseLog) {
            Log.d(TAG, "setECGRecordTime called");
        }
        TGReturnCode code;
        if (!isBond()) {
            if (verboseLog) {
                Log.d(TAG, "setECGRecordTime not bond");
            }
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("setECGRecordTime")) {
            if (verboseLog) {
                Log.d(TAG, "setECGRecordTime is busy now");
            }
            code = TGReturnCode.BUSY;
        } else {
            SetEcgRecordTimeTask task = new SetEcgRecordTimeTask(recordTime, true);
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    public void setTGBleHandler(TGBleHandler tgHandler) {
        this.tgHandler = tgHandler;
    }

    /**
     * SUCCESS means the stream task was queued. Samples and the final TGecgResult arrive through
     * tgHandler or handler.
     */
    public TGReturnCode startRealTimeECG() {
        if (verboseLog) {
            Log.d(TAG, "startRealTimeECG called");
        }
        TGReturnCode code;
        if (!isBond()) {
            Log.e(TAG, "startRealTimeECG:   device is not bond yet ");
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("startRealTimeECG")) {
            code = TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
            RealtimeEcgTask task = new RealtimeEcgTask();
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    /**
     * SUCCESS means the sync task was queued. Progress and the final TGsyncResult arrive as
     * MSG_TRANSFER_* messages on handler only.
     */
    public TGReturnCode startSyncData() {
        if (verboseLog) {
            Log.d(TAG, "startSyncData called");
        }
        TGReturnCode code;
        if (!isBond()) {
            Log.e(TAG, "startSyncData: is not in bond state");
            code = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (isBusyFor("startSyncData")) {
            code = TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
            SyncTask task = new SyncTask();
            bleManager.submitTask(task);
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    public void stopRealTimeECG() {
        if (verboseLog) {
            Log.d(TAG, "stopRealTimeECG called");
        }
        if (!isBond()) {
            Log.e(TAG, "stopRealTimeECG:   device is not bond yet ");
        } else if (bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_REALTIME) {
            // Cleared first so RealtimeEcgTask's wait loops exit and its result becomes
            // TGecgTerminatedNormally. The busy status is freed here, ahead of the task's own
            // cleanup.
            realtimeRunning = false;
            bleManager.getCurrentTask().cancel(true);
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
        } else if (verboseLog) {
            Log.d(TAG, "stopRealTimeECG: real time ecg is not started yet");
        }
    }

    /**
     * Generates a fresh random UUID string as the token, and BondTask sends its first 16
     * characters. Returns SUCCESS whenever connected, even when no task was queued because the
     * state was not 5 or there was no device.
     */
    public TGReturnCode takeBond() {
        if (verboseLog) {
            Log.d(TAG, "takeBond called");
        }
        TGReturnCode code;
        if (!isConnected()) {
            code = TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } else if (isBond()) {
            code = TGReturnCode.SUCCESS;
        } else {
            // Any connected state other than 5 is reported as an exception message carrying the
            // state.
            if (bleManager.getConnectionState() != 5) {
                if (handler != null) {
                    handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
                }
            } else {
                if (verboseLog) {
                    Log.i(TAG, "takeBond selected");
                }
                if (bluetoothDevice == null) {
                    Log.i(TAG, "-----No Perpherial to bind with");
                } else {
                    UUID uuid = UUID.randomUUID();
                    String token = uuid.toString();
                    if (verboseLog) {
                        Log.i(TAG, "secureToken generated");
                    }
                    if (bondStatus == 0) {
                        prefs.reset();
                    } else if (bondStatus == 1 && !hwSerialNumber.equals(prefs.bondedSerial)) {
                        prefs.reset();
                    }
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
                    BondTask task = new BondTask(token);
                    bleManager.submitTask(task);
                }
            }
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }

    /**
     * When already bonded, it sends a new code and reports code, serial and name. Otherwise it
     * needs state 5, a device and the token characteristic; it resolves the token status, sends a
     * code and reports the same three messages. Failures go out as a bond result. The return value
     * is SUCCESS whenever connected.
     */
    public TGReturnCode tryBond() {
        if (verboseLog) {
            Log.d(TAG, "tryBond called");
        }
        TGReturnCode code;
        if (!isConnected()) {
            if (verboseLog) {
                Log.d(TAG, "tryBond : please connect first");
            }
            code = TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } else {
            PelicanEnumInfo.TGbondResult result = PelicanEnumInfo.TGbondResult.TGbondResultError;
            if (isBond()) {
                String bondCode = sendRandomToken();
                if (handler != null) {
                    handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, bondCode).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
                }
                if (handler != null) {
                    handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
                }
                eventBus.post(new BondEvent(POTENTIAL_BOND_CODE, bondCode, null));
                eventBus.post(new BondEvent(POTENTIAL_BOND_SN, hwSerialNumber, null));
                eventBus.post(new BondEvent(POTENTIAL_BOND_NAME, advName, null));
            } else {
                if (verboseLog) {
                    Log.i(TAG, "tryBond selected");
                }
                PelicanEnumInfo.TGbondResult failure;
                if (this.bluetoothDevice != null && bleManager.getConnectionState() == 5) {
                    if (securityTokenCharacteristic == null) {
                        failure = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                    } else {
                        if (verboseLog) {
                            Log.d(TAG, "tryBond: Start Bond Process");
                        }
                        // A status still at 2 after the read means the token read timed out,
                        // giving TGbondResultErrorReadBackTimeOut below.
                        if (bondStatus == 2) {
                            checkSecurityToken();
                        }
                        if (bondStatus != 2) {
                            String bondCode = sendRandomToken();
                            if (verboseLog) {
                                Log.i(TAG, "delegate potentialBond");
                            }
                            // No task runs for this path, so the busy status is set back to free
                            // directly.
                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                            if (handler != null) {
                                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_CODE, 0, bondCode).sendToTarget();
                            }
                            if (handler != null) {
                                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_SN, 0, hwSerialNumber).sendToTarget();
                            }
                            if (handler != null) {
                                handler.obtainMessage(POTENTIAL_BOND, POTENTIAL_BOND_NAME, 0, advName).sendToTarget();
                            }
                            eventBus.post(new BondEvent(POTENTIAL_BOND_CODE, bondCode, null));
                            eventBus.post(new BondEvent(POTENTIAL_BOND_SN, hwSerialNumber, null));
                            eventBus.post(new BondEvent(POTENTIAL_BOND_NAME, advName, null));
                            return TGReturnCode.SUCCESS;
                        }
                        failure = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                } else {
                    Log.w(TAG, "OOPS try bonding but not connected state:" + bleManager.getConnectionState());
                    failure = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                }
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (handler != null) {
                    handler.obtainMessage(POTENTIAL_BOND, 3, 0, failure).sendToTarget();
                }
                eventBus.post(new BondEvent(3, null, failure));
            }
            code = TGReturnCode.SUCCESS;
        }
        return code;
    }


    /**
     * Writes the token to the security token characteristic, reads the status back, and on
     * acceptance stores address, serial and token in prefs and moves the connection state to 12.
     * Each outcome ends with busy FREE, one bond-result message and one BondEvent.
     */
    private final class BondTask implements Callable {
        private PelicanDevice owner = PelicanDevice.this;
        private String token;

        public BondTask(String token) {
            this.token = token;
        }

        @Override
        public Object call() {

            if (owner.verboseLog) {
                Log.d(TAG, "Bond task started");
            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);

            PelicanEnumInfo.TGbondResult result = PelicanEnumInfo.TGbondResult.TGbondResultError;
            byte[] bytes = new byte[20];
            // Arrays.copyOf pads with zero bytes when the token encodes to fewer than 16 bytes.
            if (owner.securityTokenCharacteristic != null) {
                // the first 16 bytes of the generated or adopted token follow the header
                byte[] tokenBytes = Arrays.copyOf(token.getBytes(), 16);

                // Frame layout: 0x55 at byte 0, token bytes at 1-16, zeros at 17-19.
                bytes[0] = (byte) 0x55;
                for (int i = 0; i < 20; i++) {
                    if (i < tokenBytes.length) {
                        bytes[i + 1] = tokenBytes[i];
                    } else if (i != 16) {
                        bytes[i] = 0;
                    }
                }

                if(owner.verboseLog) Log.i(TAG, "-----securityToken: characteristicProperties: " + owner.securityTokenCharacteristic.getProperties());

                Log.i(TAG, "Initilize pair process");
                Log.i(TAG, "bondState:" + owner.bluetoothDevice.getBondState());

                Log.i(TAG, "Initilize bonding process");


                // With response when the characteristic allows plain writes, otherwise write
                // without response. Either way the write is followed by the same 6 s
                // acknowledgement wait.
                if ((owner.securityTokenCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    if (owner.verboseLog) {
                        Log.i(TAG, "setSecurityToken: WITH RESPONSE");
                    }
                    owner.securityTokenCharacteristic.setValue(bytes);
                    owner.securityTokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    owner.bleManager.writeCharacteristic(owner.securityTokenCharacteristic);
                } else {
                    if (owner.verboseLog) {
                        Log.i(TAG, "setSecurityToken: withOut RESPONSE");
                    }
                    owner.securityTokenCharacteristic.setValue(bytes);
                    owner.securityTokenCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    owner.bleManager.writeCharacteristic(owner.securityTokenCharacteristic);
                }

                owner.writeOk = owner.bleManager.waitForAck(6000, 25);

                if (!owner.writeOk) {
                    result = PelicanEnumInfo.TGbondResult.TGbondResultErrorWriteFail;
                }  else {

                    // Reads the status back. analyzeCharacteristic replaces securityTokenBytes
                    // before the acknowledgement is seen.
                    owner.bleManager.readCharacteristic(owner.securityTokenCharacteristic);
                    Log.e(TAG, "isTaskAbord: "+owner.bleManager.isAborted());

                    owner.readOk = owner.bleManager.waitForAck(6000, 25);

                    if (owner.readOk) {

                        // Byte 19 read back: 1 means accepted. 0xfe means already bonded when the
                        // earlier status was not 0, otherwise a bad token. 0xff means bonded with
                        // no match. Any other value counts as a read-back timeout.
                        if(owner.securityTokenBytes[19] == 1) {

                            result = PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted;

                            // A device that reported no bond before this write has its stale local
                            // bond data cleared before the new data is stored.
                            if (owner.bondStatus == 0) {
                                owner.prefs.reset();
                            }

                            if ((owner.prefs.bondedAddress != null) && owner.verboseLog) {
                                Log.i(TAG, "-----Peripheral was bound to: " + owner.prefs.bondedAddress);
                            }

                            // update persistent bond information
                            owner.prefs.setBondedAddress(owner.bluetoothDevice.getAddress());
                            owner.prefs.setBondedSerial(hwSerialNumber);
                            owner.prefs.setBondToken(token);

                            if (owner.verboseLog) {
                                Log.i(TAG, "-----Peripherial Now bound to: " + owner.prefs.bondedAddress);
                            }

                            // tell the app which token was used

                            if (owner.handler != null) {
                                // The token is sent to the app so it can be passed to adoptBond on
                                // a later connection.
                                owner.handler.obtainMessage(POTENTIAL_BOND, BLE_BOND_TOKEN, 0, token).sendToTarget();
                            }

                            owner.eventBus.post(new BondEvent(BLE_BOND_TOKEN, token, null));

                        } else if ((owner.securityTokenBytes[19] & 0xff) == 0xfe) {

                            if (owner.bondStatus != 0) {
                                result = PelicanEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded;
                            } else {
                                result = PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat;
                            }
                        } else   {
                            if ((owner.securityTokenBytes[19] & 0xff) == 0xff) {
                                result = PelicanEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch;
                            } else {
                                result = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                            }
                        }
                    } else {
                        result = PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                }
            } else {
                result = PelicanEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            // Only an accepted token changes the connection state, which makes isBond() true from
            // here on.
            if (result == PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted) {
                owner.bleManager.setConnectionState(12);
            }

            if (owner.handler != null) {
                owner.handler.obtainMessage(POTENTIAL_BOND, 3, 0, result).sendToTarget();
            }

            owner.eventBus.post(new BondEvent(3, null, result));

            return "bond";
        }

    }

    /**
     * Writes the current date, time and time zone to the given characteristic.
     */
    final class TimeUpdateTask implements Callable {
        private PelicanDevice owner = PelicanDevice.this;
        private BluetoothGattCharacteristic characteristic;
        private SeagullEnumInfo.TGsendResult sendResult = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;

        public TimeUpdateTask( BluetoothGattCharacteristic c) {
            characteristic = c;
        }

        @Override
        public Object call() {

            // PROFILE does not count as busy in isBusyFor, so other commands may be accepted while
            // this runs.
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

            if (!owner.isBond()) {
                Log.e(TAG, "Sercurity Token is not in place!");
                owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                return "Time Update";
            }

            Calendar date = Calendar.getInstance();
            int day_of_week = date.get(Calendar.DAY_OF_WEEK);

            // Calendar counts Sunday as 1; the device gets Monday as 1 and Sunday as 7
            if (day_of_week > 0 && day_of_week < 8) {
                day_of_week--;
                if (day_of_week == 0) {
                    day_of_week = 7;
                }
            } else {
                // Any value outside 1..7 sends weekday 0.
                day_of_week = 0;
            }

            if (characteristic == null) {
                Log.w(TAG, "SetCurrentTime: OOPS no characteristic");
                owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                return "Time Update";
            }

            // Frame layout: bytes 0-6 zero, 7-9 taken from the BCD form of the local time, 10-13
            // seconds since 1970 big-endian, 14-17 zero, 18 the time zone byte, 19 the weekday in
            // its top three bits.
            final byte[] byteValues = new byte[20];

            byteValues[0] = 0;
            byteValues[1] = 0;
            byteValues[2] = 0;
            byteValues[3] = 0;
            byteValues[4] = 0;
            byteValues[5] = 0;
            byteValues[6] = 0;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The local date and time as the 14 digits yyyyMMddHHmmss, parsed into one long.
            long m = Long.parseLong(simpleDateFormat.format(new Date()));

            if(owner.verboseLog) Log.i(TAG, "Date: " + m);
            // The BCD bytes are padded to eight so positions 4-6 always exist.
            byte[] bcd = ByteUtil.toBcd(m);
            bcd  = Arrays.copyOf(bcd, 8);
            bcd[7] = (byte) 0;
            byteValues[7] = bcd[4];
            byteValues[8] = bcd[5];
            byteValues[9] = bcd[6];

            long timeStamp = date.getTimeInMillis() / 1000;
            if(owner.verboseLog) Log.i(TAG, "Seconds from 1/1/1970: " + timeStamp);
            // Seconds since 1970, big-endian. For example, 86400 gives 00 01 51 80 in bytes 10-13.
            byteValues[10] = (byte) ((timeStamp >> 24) & 0xff);
            byteValues[11] = (byte) ((timeStamp >> 16) & 0xff);
            byteValues[12] = (byte) ((timeStamp >> 8) & 0xff);
            byteValues[13] = (byte) ( timeStamp  & 0xff);

            byteValues[14] = 0;
            byteValues[15] = 0;
            byteValues[16] = 0;
            byteValues[17] = 0;

            byteValues[18] = currentTimeZoneByte();
            // Weekday shifted into bits 5-7: Monday 1 gives 0x20, Sunday 7 gives 0xE0.
            byteValues[19] = (byte) (day_of_week <<5 | 0x00);

            characteristic.setValue(byteValues);
            owner.writeCharacteristic(characteristic);


            // Up to 6 s for the write acknowledgement. The result is kept in sendResult but not
            // sent anywhere.
            owner.writeOk = owner.bleManager.waitForAck(6000, 25);

            if (owner.writeOk) {
                sendResult = SeagullEnumInfo.TGsendResult.TGSendSuccess;
            } else {
                sendResult = SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
                Log.e(TAG, "Time set fail!");
            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Time Update";
        }
    }

    /**
     * Stores the ECG record time (in 30 second units, 1..8) and sends it to the device.
     */
    final class SetEcgRecordTimeTask implements Callable {

        private PelicanDevice owner = PelicanDevice.this;
        private boolean notify = true;
        private int recordTime;

        public SetEcgRecordTimeTask(int recordTime, boolean notify) {
            this.recordTime = recordTime;
            this.notify = notify;
        }

        @Override
        public Object call() throws InterruptedException {

            // PROFILE does not block other commands in isBusyFor.
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);

            Calendar date = Calendar.getInstance();
            int year = date.get(Calendar.YEAR);
            // Two-digit year, sent with month and day as command 19 arguments.
            year = year % 100;
            int month = date.get(Calendar.MONTH) + 1;
            int day = date.get(Calendar.DATE);

            // Seconds become 30-second units clamped to 1..8. For example, 90 gives 3, 10 gives 0
            // and is raised to 1, and 300 gives 10 and is lowered to 8.
            int time = recordTime / 30;
            if(time <= 0) time = 1;
            else if(time > 8) time = 8;

            // Stores the units both in memory and in storage before the device is told, so the
            // stored value changes even if the command is lost.
            PelicanPreferences prefs = owner.prefs;
            prefs.mode = time;
            prefs.editor.putInt("PelicanNS000-056", time);
            prefs.editor.commit();

            owner.sendCommand((byte) 19, (byte) year, (byte) month, (byte) day, (byte) time);
            if(owner.verboseLog) Log.d(TAG, "year: "+year+" Month:"+month+" Day:"+day+" Record:"+time);

            // A fixed 3 s wait stands in for an acknowledgement. The result message that follows
            // always carries 1.
            Thread.sleep(3000);

            if ( owner.handler != null && notify) {
                owner.handler.obtainMessage(MSG_SET_ECG_RECORD_TIME_RESULT, 1, 0, null).sendToTarget();
            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            return "SetECGRecordTime";
        }
    }

    /**
     * Reads the battery characteristic once. On success it reports the level and, on the first
     * read after connect(), moves the connection state to 13. On a timeout it only logs. It frees
     * the busy status on every path.
     */
    final class BatteryTask implements Callable{
        private PelicanDevice owner = PelicanDevice.this;

        public BatteryTask() { }

        @Override
        public Object call() {

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if(owner.isBond()) {
                owner.bleManager.readCharacteristic(owner.batteryLevelCharacteristic);
                owner.readOk = owner.bleManager.waitForAck(6000, 25);
                // analyzeCharacteristic has already stored the new level by the time the
                // acknowledgement is seen, so the message below carries the fresh value.
                if(owner.readOk) {
                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_BATTERY_LEVEL, batteryLevel, 0).sendToTarget();
                    }
                    if(owner.connectedFlag){
                        owner.connectedFlag = false;
                        owner.bleManager.setConnectionState(13);
                    }
                    return "battery";

                }
                // A read timeout usually follows a lost link. The level keeps its previous value
                // and no message is sent.
                Log.w(TAG, "battery fail!, possilbe disconnected");
            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }

    /**
     * Sends the erase command and resets the busy status after a delay.
     */
    final class EraseTask implements Callable {

        PelicanDevice owner = PelicanDevice.this;

        public EraseTask() { }

        @Override
        public Object call() {

            // Not bonded: only the exception message goes out, and the busy status set by
            // eraseData is left as it was.
            if (!owner.isBond()) {
                if (owner.handler != null) {
                    owner.handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(owner.bleManager.getConnectionState())).sendToTarget();
                }
            } else {

                owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);

                // Index 3 of commandBytes is the erase command.
                owner.sendCommand(owner.commandBytes[3]);

                // The task returns right after scheduling. The timer runs ResetStatusTask 2.5 s
                // later on its own thread.
                owner.timer.schedule(new ResetStatusTask(this), 2500L);

            }

            return "erase";
        }

    }

    /**
     * Enables real-time ECG notifications and sends the start command. It waits for the first
     * packets with one resend, then keeps going while packets arrive. When the stream ends or
     * stopRealTimeECG clears realtimeRunning, it sends the stop command and reports a TGecgResult
     * through tgHandler or handler.
     */
    private final class RealtimeEcgTask implements Callable {

        private PelicanDevice owner = PelicanDevice.this;

        public RealtimeEcgTask() { }

        @Override
        public Object call() {

            // Not bonded: report the state and free the busy status before touching notifications.
            if (!owner.isBond()) {

                if (owner.handler != null) {
                    owner.handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(owner.bleManager.getConnectionState())).sendToTarget();
                }
                owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                return "realtime ECG";

            }

            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
            owner.realtimeRunning = true;
            owner.ecgRecording = true;

            // Notifications go on before the start command, so the first packets are not missed.
            owner.setNotify(owner.realtimeCharacteristic, true);


            // Files left from a previous stream are closed and the flag cleared, so the first
            // packet of this stream opens new files and sends a fresh header.
            if (owner.realtimeFileOpen) {

                if (saveFiles) {
                    try {
                        owner.rtRawOut.close();
                        owner.rtLogOut.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                owner.realtimeFileOpen = false;
            }

            // Reset before the start command because onRealtimeEcgPacket counts every packet from
            // here on.
            owner.realtimePacketCount = 0;  // reset the count of processed packets
            owner.sendCommand(owner.commandBytes[0]);

            int retry = 12;
            int lastCount = 0;

            // wait for the first packets, resending the start command once
            while (retry > 0 && lastCount == 0) {

                // Each pass sleeps 500 ms. The loop ends on the first packet, on stopRealTimeECG,
                // on abort, or on an interrupt.
                if ( owner.realtimeRunning ) {
                    if (!owner.bleManager.isAborted()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        if (owner.realtimePacketCount > lastCount) {
                            lastCount = owner.realtimePacketCount;
                            continue;
                        }

                        // After six empty checks, about 3 s, the start command is resent once.
                        // After twelve, about 6 s plus the resend's own second, the loop gives up
                        // and the second loop still runs.
                        if ((--retry == 6) && owner.retryEnabled) {
                            if (owner.verboseLog) Log.i(TAG, "realtimeECG no data - retry");
                            owner.sendCommand(owner.commandBytes[0]);
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }

            /*
             * any received packets reset the loop counter
             */

            retry = 4;

            // Each pass sleeps 1 s. Any new packet resets retry to 4. After three silent seconds
            // the start command is resent, and each sendCommand adds its own one-second pause.
            // After four silent seconds the stream is treated as ended.
            while (retry > 0 ) {
                if ( owner.realtimeRunning ) {
                    if (!owner.bleManager.isAborted()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        if (owner.realtimePacketCount > lastCount) {
                            lastCount = owner.realtimePacketCount;
                            retry = 4;
                            continue;
                        }

                        if ((--retry == 1) && owner.retryEnabled) {
                            if (owner.verboseLog) Log.i(TAG, "realtimeECG no data - retry");
                            owner.sendCommand(owner.commandBytes[0]);
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }

            // Stop command, index 1 of commandBytes, sent on every exit path of the loops.
            owner.sendCommand(owner.commandBytes[1]);
            if (owner.verboseLog) Log.d(TAG, "Send stop real time command");

            // Closed after the stop command, so no packet processed after this point reopens the
            // files in this stream.
            if (owner.realtimeFileOpen) {

                if (saveFiles) {
                    try {
                        owner.rtRawOut.close();
                        owner.rtLogOut.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                owner.realtimeFileOpen = false;
            }


            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Result table: link lost gives Abort when the manager was aborted, otherwise
            // LostConnection. Still running (the stream ended by itself) gives NoData if no packet
            // ever came, otherwise DataStopped. Stopped through stopRealTimeECG gives
            // TerminatedNormally.
            if (!owner.isBond()) {

                if (owner.bleManager.isAborted()) {
                    owner.ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedAbort;
                } else {
                    owner.ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedLostConnection;
                }
            } else if ( owner.realtimeRunning ) {

                if ( owner.realtimePacketCount == 0 ) {

                    owner.ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNoData;
                } else {

                    owner.ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedDataStopped;
                }
            } else {
                owner.ecgResult = PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally;
            }

            // Notifications go off and the busy status is freed before the final messages are
            // sent.
            owner.setNotify(owner.realtimeCharacteristic, false);
            owner.realtimeRunning = false;
            owner.ecgRecording = false;
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

            // tgHandler, when set, receives the final messages instead of handler. The heart rate
            // sent is always 0 for real-time streams.
            if ( owner.tgHandler != null) {
                owner.tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_FINALHR, 0, null);
                owner.tgHandler.onDataReceived(MSG_REALTIME_ECG, MSG_REALTIME_ECG_STOP, 0, owner.ecgResult);
                return "realtime ECG";
            }
            if (owner.handler != null) {
                owner.handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_FINALHR, 0).sendToTarget();
            }
            if (owner.handler != null) {
                owner.handler.obtainMessage(MSG_REALTIME_ECG, MSG_REALTIME_ECG_STOP, 0, owner.ecgResult).sendToTarget();
            }

            return "realtime ECG";
        }

    }

    /**
     * Uploads the recorded history from the device.
     */
    private final class SyncTask implements Callable {
        private PelicanDevice owner = PelicanDevice.this;

        public SyncTask() { }

        @Override
        public Object call() {

            // Set again inside the task so the status reads SYNC even if it changed while the task
            // was queued.
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);

            if (owner.isBond()) {

                // Index 9 is sent before the state reset, at the sync timeout, on abort, and after
                // reception, so each sync starts and ends with it.
                owner.sendCommand(owner.commandBytes[9]);

                owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultError;
                owner.resetSyncState();

                if (owner.verboseLog) {Log.i(TAG,"%%%% start sync process %%%%" );}
                if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x01, 0).sendToTarget();}

                //send 0 for % complete
                if(owner.handler != null){owner.handler.obtainMessage(MSG_TRANSFER_PERCENT, 0, 0).sendToTarget();}

                // Flash headers must be observed before the session counter is sent, since the
                // device answers that command on the flash header characteristic.
                owner.setNotify(owner.flashHeaderCharacteristic, true);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    if (owner.bleManager.isAborted()) {
                        owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();}
                        return "sync";
                    }
                }

                // next session id, 1..255
                int sessionCounter = owner.prefs.sessionCounter + 1;
                // Wraps 255 to 1, never to 0. A device session id of 0 therefore never equals the
                // starting id.
                if (sessionCounter > 255) {
                    sessionCounter = 1;
                }
                // Saved before the command goes out, so the expected start id and complement id in
                // analyzeCharacteristic already use the new value.
                owner.prefs.setSessionCounter(sessionCounter);

                // The response is received in the Flash Header dataflow
                owner.sendCommand(owner.commandBytes[5],(byte) sessionCounter,(byte) 0x00,(byte) 0x00,(byte) 0x00);

                int retry = 0;

                // wait for the starting flash header
                while (!owner.syncHeaderReceived && !owner.bleManager.isAborted()) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        break;
                    }
                    // More than 80 checks of 100 ms, about 8 s, without the starting header end
                    // the sync with a timeout. The closing command goes out first.
                    if (retry > 80) {

                        Log.w(TAG, "sync out of time");

                        owner.sendCommand(owner.commandBytes[9]);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut).sendToTarget();}

                        return "sync";

                    }
                    // A link lost while waiting ends the sync with TGsyncResultDisconnect.
                    if (!owner.isBond()) {

                        Log.w(TAG, "disconnect");
                        owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultDisconnect).sendToTarget();}

                        return "sync";
                    }

                    retry = retry + 1;
                }

                // An abort during the header wait is reported as TGsyncResultAbort.
                if (owner.bleManager.isAborted()) {
                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();}
                    return "sync";
                }


                if (owner.verboseLog) {
                    Log.i(TAG, "%%%% Flash header received %%%%");
                }

                // A starting header that announces zero bytes finishes at once with a normal
                // result and 100 percent. Data notifications are never enabled in that case.
                if (owner.expectedSyncSize == 0) {

                    owner.setNotify(owner.flashHeaderCharacteristic,false);

                    owner.syncAwaitingHeader = false;
                    owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultNormal;

                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();}
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, owner.syncResult).sendToTarget();}
                    if(owner.verboseLog) Log.d(TAG, "Sync: 0 byte for sync, finish");
                    return "sync";
                }


                // The parser thread starts before data notifications are enabled, so it is already
                // polling when the first packet is queued.
                DataReceiver dr = owner.new DataReceiver();
                new Thread(dr).start();

                owner.setNotify(owner.syncDataCharacteristic,true);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    if (owner.bleManager.isAborted()) {
                        owner.setNotify(owner.syncDataCharacteristic, false);

                        if (owner.syncAwaitingHeader) {
                            owner.syncAwaitingHeader = false;
                        }

                        owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();}

                        return "sync";
                    }
                }

                // awaitingFlashHeader stays true only if the header wait was left by an interrupt.
                // That path skips reception and reports TGsyncResultError.
                if (!owner.awaitingFlashHeader) {

                    // Index 2 asks the device to start sending the recorded data.
                    owner.sendCommand(owner.commandBytes[2]);

                    float transferPercent = 0; // tracks percent for updates
                    int lastSyncedBytes = 0;
                    int stallCount = 0;
                    int currentSyncedBytes;

                    // receive until the ending header arrives, data stalls or the task is aborted
                    while (true) {

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            currentSyncedBytes = lastSyncedBytes;
                            break;
                        }

                        // syncedBytes is written on the DataReceiver thread, so this copy is what
                        // each pass compares and reports.
                        currentSyncedBytes = owner.syncedBytes;

                        // report percentage only when it changes

                        if (transferPercent != currentSyncedBytes * 100 / owner.expectedSyncSize) {

                            // Integer division happens before the float store. For example, 1500
                            // of 6000 bytes gives 25. A new message is sent only when that whole
                            // number changes.
                            transferPercent = currentSyncedBytes * 100 / owner.expectedSyncSize;
                            int nsUnrounded = (int) transferPercent;

                            // more data than was expected
                            if (nsUnrounded < 100) {
                                // Values of 100 or more are reported as 100.
                                if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_PERCENT, nsUnrounded, 0).sendToTarget();}
                            } else {
                                if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();}
                            }

                        }


                        // stallCount counts consecutive 50 ms passes without progress. Sixty of
                        // them, about 3 s, end the loop.
                        if (currentSyncedBytes == lastSyncedBytes) {
                            stallCount = stallCount + 1;
                        } else {
                            stallCount = 0;
                        }

                        // Keeps waiting while the sync is open or DataReceiver is parsing,
                        // provided data keeps advancing within about 3 s and there is no abort.
                        if ((owner.syncAwaitingHeader || owner.dataFlowing) && owner.syncErrors < 100 && stallCount < 60 && !owner.bleManager.isAborted()) {
                            lastSyncedBytes = currentSyncedBytes;
                            continue;
                        }
                        break;
                    }

                    // Abort during reception: notifications off, closing command,
                    // TGsyncResultAbort.
                    if (owner.bleManager.isAborted()) {
                        owner.setNotify(owner.syncDataCharacteristic,false);

                        owner.syncAwaitingHeader = false;

                        owner.sendCommand(owner.commandBytes[9]);

                        owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, PelicanEnumInfo.TGsyncResult.TGsyncResultAbort).sendToTarget();}

                        return "sync";
                    }

                    // syncAwaitingHeader still set means the ending header never came and the loop
                    // ended on a stall.
                    if (owner.syncAwaitingHeader) {
                        // Timed-out
                        if (owner.syncErrors >= 100) {
                            owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorBlankData;
                            Log.w(TAG, "Sync Failed, too many blank records received");
                        } else if (lastSyncedBytes >= currentSyncedBytes) {
                            if (owner.verboseLog) Log.e(TAG, "last:" + lastSyncedBytes + " this: " + currentSyncedBytes);
                            owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorTimeOut;
                            Log.w(TAG, "Sync Failed, stopped receiving data");
                        }

                    }
                } else {
                    owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultError;
                    Log.w(TAG, "Sync Start Failed, no flash header received");
                }

                // Persists the newest fully received recording's start time so the next filtered
                // sync suppresses that recording. A value of 0 is not stored.
                if (owner.lastSyncTime != 0L) {
                    owner.prefs.setTimeStamp(owner.lastSyncTime);
                }

                /*
                 * ===============stop sync=====================
                 */

                owner.syncAwaitingHeader = false;

                // Closing command after reception, which also costs its one-second pause.
                owner.sendCommand(owner.commandBytes[9]);

                if (owner.headerSyncSize != owner.syncedBytes) {
                    owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
                }

                // The final result depends on byte counts alone. Fewer bytes than the header
                // announced is data lost, and equal or more is normal. For example, a header of
                // 6000 with 5980 received gives TGsyncResultErrorDataLost.
                if (owner.headerSyncSize > owner.syncedBytes) {
                    owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultErrorDataLost;
                } else {
                    owner.syncResult = PelicanEnumInfo.TGsyncResult.TGsyncResultNormal;
                }


                // Reception complete - close and report
                if (!owner.syncAwaitingHeader && !owner.dataFlowing) {

                    // Reports are sent only when neither the sync nor the parser is still active.
                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                    if (owner.syncResult == PelicanEnumInfo.TGsyncResult.TGsyncResultNormal && owner.handler != null) {
                        owner.handler.obtainMessage(MSG_TRANSFER_PERCENT, 100, 0).sendToTarget();
                    }

                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_IN_PROGRESS, 0x00, 0).sendToTarget();}
                    // arg2 carries the announced count and then the received count, in that order.
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_AVAIL, owner.headerSyncSize).sendToTarget();}
                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_ECG_RECV, owner.syncedBytes).sendToTarget();}

                    // Check syncedBytes against the announced size
                    if (owner.expectedSyncSize == owner.headerSyncSize) {
                        // A match is logged as meaning the device memory can be erased without
                        // losing data. A mismatch is logged as a warning.
                        if (owner.expectedSyncSize == owner.syncedBytes) {
                            if (owner.verboseLog) Log.i(TAG, " --- SYNC: sync counts matched: ERASE can be allowed");
                        } else {
                            Log.w(TAG, " --- OOPS SYNC: bytes received didn't match sent count, ERASE will DESTROY data");
                        }
                    }

                    // A count outside 0..1,000,000 is reported as TGBleHistoryCorruptErased
                    // through both handler and EventBus.
                    if (owner.headerSyncSize < 0 || owner.headerSyncSize > 1000000) {
                        Log.w(TAG, " --- OOPS --- band memory has been corrupted, FORCE ERASE to clean up");
                        owner.lastException = PelicanEnumInfo.TGBleExceptionEvent.TGBleHistoryCorruptErased;
                        if (owner.handler != null) {owner.handler.obtainMessage(MSG_EXCEPTION_TYPE, owner.lastException).sendToTarget();}
                        owner.eventBus.post(new ExceptionEvent(owner.lastException));
                    }

                    // Both streams are switched off before the final result message.
                    owner.setNotify(owner.flashHeaderCharacteristic,false);
                    owner.setNotify(owner.syncDataCharacteristic,false);

                    if (owner.handler != null) {owner.handler.obtainMessage(MSG_TRANSFER_REPORT, MSG_SYNC_RESULT, 0, owner.syncResult).sendToTarget();}
                }
            } else if (owner.handler != null) {
                // Not bonded when the task started: only the connection state is reported.
                owner.handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(owner.bleManager.getConnectionState())).sendToTarget();
            }

            // Frees the busy status on the paths that fall through here, including the not-bonded
            // one.
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "sync";

        }

    }

    /**
     * Checks battery level and the target characteristic, then locates and validates the image
     * file. It sends a boot frame with size and CRC, streams the file in 20-byte blocks with
     * percent reports, and sends a closing boot frame. It then reports size, CRC, bytes sent and a
     * TGdownResult. A loss of bonding mid-transfer reports and returns at once.
     */
    private final class FirmwareDownloadTask implements Callable {

        private PelicanDevice owner = PelicanDevice.this;
        private String filePath;
        private String fileName;

        public FirmwareDownloadTask(String path, String name) {

            filePath = path;
            fileName = name;
        }

        @Override
        public Object call() {

            if (!owner.isBond()) {

                if (owner.handler != null) {
                    owner.handler.obtainMessage(MSG_EXCEPTION_TYPE, Integer.valueOf(owner.bleManager.getConnectionState())).sendToTarget();
                }

            } else {

                owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);

                // batteryLevel is the last value read. At its initial 0 the download is refused
                // too.
                if(batteryLevel < 25){

                    owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;

                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, owner.downloadResult).sendToTarget();
                    }

                } else if (owner.firmwareCharacteristic == null) {
                    // This case and the next send no result message. Only the busy status is freed
                    // at the end of call().
                    Log.i(TAG, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                } else if (((owner.firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)
                        && ((owner.firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)) {
                    Log.e(TAG, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");

                } else {
                    // With no path given, the image is expected at the external storage root. If
                    // storage is not mounted, the empty path gives length 0 and is reported as no
                    // file found.
                    if(filePath == null){
                        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nskfw.bin";
                        } else {
                            filePath = "";
                            Log.e(TAG, "External Storage Mounted fail");
                        }
                    } else {
                        filePath += "/"+fileName;
                    }

                    Log.i(TAG, "-----DOWNLOAD: connected: will attempt file: " + filePath);

                    Log.i(TAG, "-----DOWNLOAD: characteristicProperties: " + owner.firmwareCharacteristic.getProperties());

                    File file = new File(filePath);
                    // File.length() is 0 for a missing file, so the size test below also covers
                    // that case.
                    long size = file.length();
                    long details = 0; // CRC of the firmware file
                    int transferCount = 0;

                    // before doing anything else verify that the bin file exists

                    if (size < 60){
                        // Files under 60 bytes, including missing ones, are reported as not found
                        // and nothing is sent to the device.
                        Log.i(TAG, "-----DOWNLOAD: size: " + size + "Download file empty or missing.");
                        owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultNoFileFound;
                    } else {
                        // The first 8 bytes must match the expected signature string. A short or
                        // failed read leaves zero bytes in tmp and fails the comparison.
                        byte[] tmp = new byte[8];
                        try (FileInputStream headerStream = new FileInputStream(file)) {
                            headerStream.read(tmp);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if ("NeuroBoy".equals(new String(tmp))) {

                            boolean responseRequired;
                            // Write-without-response is chosen whenever the characteristic
                            // supports it, even if it also allows plain writes.
                            if ((owner.firmwareCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {

                                Log.i(TAG, "-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: " + owner.firmwareCharacteristic.getProperties());
                                Log.i(TAG, "-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################");
                                responseRequired  = false;
                            } else {
                                Log.i(TAG, "-----DOWNLOAD: configure for RESPONSE REQUIRED: " + owner.firmwareCharacteristic.getProperties());
                                responseRequired = true;
                            }

                            try {
                                // If the file cannot be read again, the CRC stays 0 and is still
                                // sent.
                                details = computeCrc(filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Boot frame with the file size in bytes 3-6 and the CRC in bytes
                            // 7-10, sent before any block.
                            owner.sendFirmwareSize((byte) 0xff, size, details);


                            if (owner.handler != null) {
                                owner.handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 1, 0).sendToTarget();
                            }
                            if (owner.handler != null) {
                                owner.handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 0, 0).sendToTarget();
                            }

                            try {
                                Log.i(TAG, String.format("%%%% Sleep 3 sec. %%%%"));
                                // Fixed 3 s pause before the first block.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            int transferPercentage = 0;
                            byte[] transferBytes = new byte[20];
                            FileInputStream fip1 = null;

                            try {
                                fip1 = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            long remainingBytes = size;
                            owner.downloadResult = null;

                            // One 20-byte block per pass until the whole size has been sent.
                            while (remainingBytes > 0) {

                                // Loss of bonding mid-transfer closes the file and reports the
                                // bytes sent so far with TGdownResultDisconnect, skipping the
                                // closing boot frame.
                                if (!owner.isBond()) {
                                    owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultDisconnect;
                                    Log.e(TAG, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                    try {
                                        fip1.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                                    }
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, Long.valueOf(size)).sendToTarget();
                                    }
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, Long.valueOf(details)).sendToTarget();
                                    }
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, Integer.valueOf(transferCount)).sendToTarget();
                                    }
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, owner.downloadResult).sendToTarget();
                                    }
                                    return "firmware";
                                }

                                // The buffer is zeroed before the last partial read, so the final
                                // block is padded with zeros instead of the previous block's
                                // bytes.
                                if (remainingBytes < 20) {       // short block
                                    for (int i = 0; i < 20; i++) {
                                        transferBytes[i] = (byte) 0;
                                    }
                                }

                                try {
                                    fip1.read(transferBytes);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                owner.firmwareCharacteristic.setValue(transferBytes);

                                if (responseRequired) {
                                    owner.firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                } else {
                                    owner.firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                }

                                owner.writeCharacteristic(owner.firmwareCharacteristic);

                                // With responses, each block waits up to 4 s for its
                                // acknowledgement and a timeout stops the transfer. Without them,
                                // a fixed 20 ms stands in for the acknowledgement.
                                if (responseRequired) {
                                    if (!owner.bleManager.waitForAck(4000, 25)) {

                                        if (owner.verboseLog) {
                                            Log.d(TAG, "FW down timeout, transferPercentage:" + transferPercentage);
                                        }
                                        owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                        break;
                                    }

                                } else {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Another 20 ms for every block, so without responses blocks are
                                // at least 40 ms apart. A 64000-byte image is 3200 blocks, at
                                // least 128 s.
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // At most one percent step per block, and tested before
                                // transferCount is updated, so each report trails by one block.
                                // For example, with size 2000 percent 1 is sent on the second
                                // block, when 20 bytes have been counted.
                                if (transferCount >= (transferPercentage + 1) * size / 100) {
                                    transferPercentage++;
                                    if (owner.handler != null) {
                                        owner.handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, transferPercentage, 0).sendToTarget();
                                    }
                                }

                                // The last block counts only its real bytes, so transferCount ends
                                // equal to size after a full transfer.
                                if (remainingBytes < 20) {
                                    transferCount += (int) remainingBytes;
                                    remainingBytes = 0;
                                } else {
                                    remainingBytes -= 20;
                                    transferCount += 20;
                                }

                            }
                            try {
                                fip1.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Any outcome other than a write timeout is reported as normal, with
                            // 100 percent.
                            if (owner.downloadResult != PelicanEnumInfo.TGdownResult.TGdownResultWriteTimeOut) {

                                if (owner.handler != null) {
                                    owner.handler.obtainMessage(MSG_FW_TRANSFER_PERCENT, 100, 0).sendToTarget();
                                }

                                owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultNormal;
                            }


                            // final boot control handshake after the transfer

                            owner.sendFirmwareSize((byte) 0xff, 0L, 0x01000000L);

                            // The closing boot frame just sent carries size 0 and details bytes 01
                            // 00 00 00. This 1.5 s pause follows it.
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.i(TAG, "-----DOWNLOAD: DONE");


                        } else {
                            // Wrong signature: nothing is sent to the device and the result is
                            // reported below.
                            owner.downloadResult = PelicanEnumInfo.TGdownResult.TGdownResultErrorImproperImageFile;
                        }
                    }

                    // The reports go out for every outcome of a validated start. The byte count is
                    // 0 when nothing was sent.
                    owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);

                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_IN_PROGRESS, 0, 0).sendToTarget();
                    }
                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_SIZE, 0, Long.valueOf(size)).sendToTarget();
                    }
                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_CHECKSUM, 0, Long.valueOf(details)).sendToTarget();
                    }
                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_TRANSFER, 0, Integer.valueOf(transferCount)).sendToTarget();
                    }
                    if (owner.handler != null) {
                        owner.handler.obtainMessage(MSG_FW_TRANSFER_REPORT, MSG_FW_TRANSFER_REPORT_RESULT, 0, owner.downloadResult).sendToTarget();
                    }

                    return "Firmware";
                }
            }

            // Reached when not bonded, when the battery is too low, or when the characteristic is
            // missing or not writable.
            owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Firmware";
        }
    }

}
