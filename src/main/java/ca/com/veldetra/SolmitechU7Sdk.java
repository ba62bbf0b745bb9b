/*
 * Bridges JavaScript actions to a Dalnevel BLE manager: discover scans for a device whose name
 * contains the given text, connectU7 connects to the device that scan stored, and the recording
 * actions start or stop ECG acquisition. The three event handlers are built in initialize before
 * the manager is created, because the manager registers whatever handler objects the fields hold
 * at that moment. The state handler sets mIsStart on connect and starts acquisition at once, and
 * the disconnect, connection-lost and stop paths clear it. The parser handler forwards negated ECG
 * samples in batches of at least 40 only while mIsStart is true.
 */
package ca.com.veldetra;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dalnevel.bluetoothlibrary.ble.UxBLECommManager;
import com.dalnevel.bluetoothlibrary.common.BTScanEvent;
import com.dalnevel.bluetoothlibrary.common.BTStateEvent;
import com.dalnevel.bluetoothlibrary.common.DataDefine;
import com.dalnevel.uxprotocol.BatteryInfo;
import com.dalnevel.uxprotocol.DeviceInfo;
import com.dalnevel.uxprotocol.HeaderPacket;
import com.dalnevel.uxprotocol.UxParserEvent;
import com.dalnevel.uxprotocol.UxProtocol;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that finds a device by name, connects over the Dalnevel BLE manager and streams ECG
 * samples to JavaScript. Every action and callback writes to the single most recently stored
 * callback context, so a later action redirects all pending events to the new caller.
 */
public class SolmitechU7Sdk extends CordovaPlugin {

    private final String TAG = "SolmitechU7";

    private boolean connected = false;
    /**
     * Set only by the scan handler on a name match and cleared by each discover call; connectU7
     * acts only when this and mDevice are both non-null.
     */
    private String mAddress = null;
    private BluetoothDevice mDevice = null;
    private String mDeviceName = "";
    /**
     * Static, so every instance of this plugin shares it; each action overwrites it, and all later
     * events go to the newest caller.
     */
    private static CallbackContext mCallbackContextSaved;
    private JSONArray sampleArr = new JSONArray();
    /**
     * Collects samples across parser callbacks until at least 40 are held; it is then sent and
     * replaced with a new array.
     */
    private JSONArray dataArray = new JSONArray();

    /**
     * These three stay null until initHandler fills them, and initComponent must run after that or
     * null handlers would be registered.
     */
    private BTScanEvent mBTScanEventHandler = null;
    private BTStateEvent mBTStateEventHandler = null;
    private UxParserEvent mUxParserEventHandler = null;

    private UxBLECommManager mBLEManager = null;

    /**
     * is recording keeper
     */
    private boolean mIsStart = false;

    /**
     * Uses the application context rather than the activity, registers the three prepared
     * handlers, then initialises BLE and sets the reconnect count to 3.
     */
    private void initComponent() {
        mBLEManager = new UxBLECommManager(cordova.getActivity().getApplicationContext());
        mBLEManager.registerBTScanEventHandler(mBTScanEventHandler);
        mBLEManager.registerBTStateEventHandler(mBTStateEventHandler);
        mBLEManager.registerParserEventHandler(mUxParserEventHandler);
        mBLEManager.initBLE();
        mBLEManager.setReconnectCount(3);
    }

    private void initHandler() {
        initBTScanEventHandler();
        initBTStateEventHandler();
        initUxParserEventHandler();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The order matters: initComponent passes the current handler fields to the manager, so
        // they must already exist.
        initHandler();
        initComponent();
    }

    /**
     * Each known action stores its context and returns true; any other action returns false, which
     * Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("discover")) {
            Log.d("SOLTECH", "discover called.");
            mCallbackContextSaved = callbackContext;
            // The previous match is cleared so connectU7 cannot reuse a device from an earlier
            // scan.
            mAddress = null;
            mDevice = null;
            // Throws JSONException if the first argument is missing; the value is matched as a
            // substring of scanned device names.
            mDeviceName = args.getString(0);
            discover();
            // NO_RESULT with keepCallback holds the JavaScript callback open, so the later
            // DEVICE_FOUND result from the scan handler still reaches it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            return true;
        } else if (action.equals("connectU7")) {
            mCallbackContextSaved = callbackContext;
            // With no device found yet, nothing is sent back on this context.
            if (mAddress != null && mDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(pluginResult);
                Log.d("connectU7", mAddress);
                connectDevice(mDevice);
            }
            return true;
        } else if (action.equals("disconnect")) {
            mCallbackContextSaved = callbackContext;
            // mIsStart doubles as the connection flag; it is not cleared here, only by the state
            // handler, stopRecording or onDestroy.
            if (mIsStart) {
                mBLEManager.disconnect();
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "DISCONNECTED");
                pluginResult.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "ALREADY_DISCONNECTED");
                pluginResult.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
            return true;
        } else if (action.equals("startRecording")) {
            mCallbackContextSaved = callbackContext;
            // Acquisition already begins on STATE_CONNECTED; this sends the same start again and
            // keeps the callback open, so ECG batches go to this caller.
            if (mIsStart) {
                mBLEManager.start(UxProtocol.DAQ_ECG_SET);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "RECSTARTED");
                pluginResult.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "DEVICE_NOT_CONNECTED");
                pluginResult.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
            return true;
        } else if (action.equals("stopRecording")) {
            mCallbackContextSaved = callbackContext;
            if (mIsStart) {
                // Clearing the flag first stops onParserECG forwarding samples; afterwards
                // disconnect and startRecording answer ALREADY_DISCONNECTED and
                // DEVICE_NOT_CONNECTED.
                mIsStart = false;
                mBLEManager.stop();
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "RECSTOPPED");
                pluginResult.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "REC_ALREADY_STOPPED");
                pluginResult.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Acquisition is stopped only while recording and the link is closed only when connected,
        // but the service is stopped whenever the manager exists.
        if (mBLEManager != null) {
            if (mBLEManager.getBluetoothState() == DataDefine.BluetoothState.STATE_CONNECTED) {
                if (mIsStart) {
                    mIsStart = false;
                    mBLEManager.stop();
                }
                mBLEManager.disconnect();
            }
            mBLEManager.stopService();
        }
    }

    private void initBTStateEventHandler() {
        mBTStateEventHandler = new BTStateEvent() {
            @Override
            public void onStateChanged(DataDefine.BluetoothState bluetoothState) {
                switch (bluetoothState) {
                    case STATE_CONNECTED: {
                        Log.i(TAG, "onStateChanged: STATE_CONNECTED");
                        // Marks the device as connected and recording, which gates disconnect,
                        // startRecording, discover and the ECG forwarding.
                        mIsStart = true;
                        Log.d(">>state updated : ", "custom gatt service <SHC-U7D> connected");
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "CONNECTED");
                        // CONNECTED completes the connectU7 call; acquisition then starts without
                        // waiting for startRecording.
                        pluginResult.setKeepCallback(false);
                        mCallbackContextSaved.sendPluginResult(pluginResult);
                        mBLEManager.start(UxProtocol.DAQ_ECG_SET);
                    }
                    break;

                    case STATE_CONNECTING: {
                        Log.i(TAG, "onStateChanged: STATE_CONNECTING");
                    }
                    break;

                    case STATE_DISCONNECTED: {
                        Log.i(TAG, "onStateChanged: STATE_DISCONNECTED");
                        // No result is sent for a plain disconnect, unlike CONNECTION_LOST.
                        mIsStart = false;
                    }
                    break;

                    case STATE_CONNECT_FAIL: {
                        Log.d(">>state updated : ", "connect fail");
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "CONNECT_FAIL");
                        pluginResult.setKeepCallback(false);
                        mCallbackContextSaved.sendPluginResult(pluginResult);
                    }
                    break;

                    case STATE_CONNECTION_LOST: {
                        Log.d(">>state updated : ", "connection lost");
                        mIsStart = false;
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "CONNECTION_LOST");
                        pluginResult.setKeepCallback(false);
                        mCallbackContextSaved.sendPluginResult(pluginResult);
                    }
                    break;

                    default: {
                        Log.i(TAG, bluetoothState.toString());
                    }
                }
            }

            @Override
            public void onReconnect(int i) {
                Log.d(">>state updated : ", "reconnect");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "RECONNECT");
                // Kept open so a later CONNECTED or CONNECT_FAIL from the retry can still reach
                // the same caller.
                pluginResult.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }

            @Override
            public void onReconnectStop() {
            }
        };
    }


    /**
     * The device type is chosen by the first matching name fragment, checked in this order; a name
     * matching none leaves the type unchanged. The name is non-null here because the scan handler
     * stores only devices with a name.
     */
    private void connectDevice(BluetoothDevice mBTDevice) {
        String deviceName = mBTDevice.getName();

        if(deviceName.contains("SHC-U7D")) {
            mBLEManager.setDeviceType(DataDefine.DeviceType.SHC_U7D);
        } else if(deviceName.contains("SHC-U8")) {
            mBLEManager.setDeviceType(DataDefine.DeviceType.SHC_U8);
        } else if(deviceName.contains("SHC-U9")) {
            mBLEManager.setDeviceType(DataDefine.DeviceType.SHC_U9);
        } else if(deviceName.contains("SHC-P1")) {
            mBLEManager.setDeviceType(DataDefine.DeviceType.SHC_P1);
        }

        String bleAddr = mBTDevice.getAddress();
        mBLEManager.connect(bleAddr);
    }

    private void initBTScanEventHandler() {
        mBTScanEventHandler = new BTScanEvent() {
            @Override
            public void onSearchedDevice(BluetoothDevice bluetoothDevice) {
                // Devices without a name are skipped, which is what lets connectDevice call
                // contains on the name.
                if (bluetoothDevice.getName() != null) {
                    // Every matching device overwrites the stored one and sends DEVICE_FOUND, so
                    // the last match seen wins.
                    if (bluetoothDevice.getName().contains(mDeviceName)) {
                        mDevice = bluetoothDevice;
                        mAddress = bluetoothDevice.getAddress();
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "DEVICE_FOUND");
                        pluginResult.setKeepCallback(false);
                        mCallbackContextSaved.sendPluginResult(pluginResult);
                    }
                }
            }

            @Override
            public void onSearchFinished() {
                if (mAddress != null) {
                    Log.d(">>found : ", mAddress);
                }
            }

            @Override
            public void onPairingDevice(BluetoothDevice bluetoothDevice) {

            }

            @Override
            public void onPairedDevice(boolean b) {

            }

            @Override
            public void onPairedException(int i) {

            }
        };
    }

    /**
     * Needs coarse location permission before scanning; when it is not granted, the permission is
     * requested and no scan starts, so discover must be called again after the grant.
     */
    public void discover() {

        if ( ContextCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Denied once before; there is no explanation to show here, so it is asked again.
                ActivityCompat.requestPermissions(cordova.getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        22);
            } else {
                ActivityCompat.requestPermissions(cordova.getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        22);
                Log.d("SOLTECH", "requesting permission...");
            }
        } else {
            // No scan is started while a device is connected and recording.
            if (!mIsStart) {
                Log.d("SOLTECH", "Start scanning device...");
                mBLEManager.startScanDevice(true);                
            }
        }
    }

    private void initUxParserEventHandler() {
        mUxParserEventHandler = new UxParserEvent() {
            @Override
            public void onParserHeaderPacket(HeaderPacket headerPacket) {
                // The packet type is printed as two hex digits.
                Log.i(TAG, String.format("onParserHeaderPacket res code : %02X", headerPacket.getPacketType()));

                switch (headerPacket.getPacketType()) {
                    case UxProtocol.RES_FIRM_INFO: {
                        DeviceInfo deviceInfo = headerPacket.getDeviceInfo();
                        Log.i(TAG, String.format("RES_FIRM_INFO: Major: %d Minor: %d Build: %d"
                                , deviceInfo.getMajorVersion()
                                , deviceInfo.getMinorVersion()
                                , deviceInfo.getBuildVersion()));
                    }
                    break;

                    case UxProtocol.RES_BATT_INFO: {
                        BatteryInfo batteryInfo = headerPacket.getBatteryInfo();
                        Log.i(TAG, String.format("RES_BATT_INFO: Max: %.1f Cur: %.1f"
                                , batteryInfo.getMaximumVoltage()
                                , batteryInfo.getCurrentVoltage()));
                    }
                    break;

                    case UxProtocol.RES_SCALE_SET: {
                        Log.i(TAG, String.format("RES_SCALE_SET: Scale: %02X"
                                , headerPacket.getECGSignalScale()));
                    }
                    break;

                    case UxProtocol.RES_DAQ: {
                        Log.i(TAG, "RES_DAQ: ");
                    }
                    break;

                    case UxProtocol.RES_DAQ_STOP: {
                        Log.i(TAG, "RES_DAQ_STOP: ");
                        // The device's answer to a stop request closes the link, so stopRecording
                        // ends the connection as well.
                        mBLEManager.disconnect();                          
                    } 
                    break;

                    default:
                        break;
                }
            }

            @Override
            public void onParserSpecialPacket(byte packetType, byte dataType) {

            }

            @Override
            public void onParserECG(float[] ecgData) {
                // Samples arriving while mIsStart is false are dropped, but any partial batch
                // already held stays and is sent with the next batch.
                if (mIsStart) {
                    for (int index = 0; index < ecgData.length; index++) {
                        // The cast truncates toward zero before negation, so 12.7 becomes 12 and
                        // then -12, and -3.9 becomes 3.
                        int value = -(int) ecgData[index];

                        dataArray.put(value);
                    }
                    // Checked after the whole packet is appended, so a batch can exceed 40: with
                    // 25-sample packets the first check sees 25, the second 50, and 50 values are
                    // sent.
                    if (dataArray.length() >= 40) {
                        
                        Log.d(">>data rcv : ", "ECG : " + dataArray.toString());
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataArray);
                        pluginResult.setKeepCallback(true);
                        mCallbackContextSaved.sendPluginResult(pluginResult);
                        dataArray = new JSONArray();
                    }                
                }
            }

            @Override
            public void onParserACC(int[] accData) {
            }

            @Override
            public void onParserGYRO(int[] gyroData) {
            }

            @Override
            public void onParserTEMP(int temperature) {

            }

            @Override
            public void onParserStep(int stepCount) {

            }
        };
    }

    
}
