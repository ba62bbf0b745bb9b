/*
 * Bridges JavaScript calls to the band's BLE manager and reports every asynchronous outcome
 * through one saved Cordova callback. initialize wires the manager to the message handler, the
 * device data callback and the event bus. execute then starts a scan, a connection or a sync,
 * stores the callback and keeps it open. The three onEvent handlers, handleStateChanged and the
 * two handlers at the end carry the flow onward: discovery answers the scan, connect success
 * starts bonding, bonding ends or retries, and ECG history streams to JavaScript until the sync
 * result closes the call and erases device data. All state except result and the two handlers is
 * static, so each new long-running action replaces the callback the others write to.
 */
package ca.com.veldetra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obrozo.blecommunication.SeagullDevice;
import com.obrozo.blecommunication.TGBleManager;
import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ConnectionStateChangedEvent;
import com.obrozo.blecommunication.eventbus.DiscoveredDeviceEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for a Obrozo Seagull band: scans for a device named "BeatBand", connects, bonds
 * and streams ECG history back to JavaScript.
 */
public class ObrozoSdk extends CordovaPlugin {

    private static final String TAG = ObrozoSdk.class.getSimpleName();

    /**
     * Posts to the main looper, so discovered devices are processed on the main thread whatever
     * thread the bus delivers on.
     */
    private static Handler mHandler;
    private static BluetoothAdapter mBluetoothAdapter;
    private static TGBleManager mTgBleManager;
    private static SeagullDevice mSeagullDevice;
    /**
     * Written only by the discovery handler and never cleared, so connect can use a device found
     * in an earlier scan.
     */
    private static BluetoothDevice bt; // last discovered BeatBand device
    /**
     * Target of every asynchronous result. startScan, syncData and connect (when bt is set)
     * replace it, so an earlier pending call gets nothing more.
     */
    private static CallbackContext mCallbackContextSaved;

    /**
     * Holds the return code of the latest tryBond or adoptBond; it is only logged.
     */
    private TGReturnCode result;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        mHandler = new Handler(Looper.getMainLooper());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mTgBleManager = TGBleManager.getInstance();

        // msgHandler and callback are instance fields set during construction, so they are ready
        // here. The manager must be initialised before getDevice below returns the Seagull device.
        mTgBleManager.initTGBleManager(cordova.getActivity().getApplicationContext(), mBluetoothAdapter, msgHandler, DeviceType.DEVICE_TYPE_SEAGULL);
        mSeagullDevice = (SeagullDevice) mTgBleManager.getDevice();
        mSeagullDevice.setTGBleHandler(callback);

        // Subscribes the three onEvent overloads to discovery, connection-state and bond events.
        mTgBleManager.getEventBus().register(this, 0);

        mTgBleManager.setScanPeriod(10000L);
    }

    @Override
    public void onDestroy() {
        // Unregisters what initialize registered; a reloaded page builds a new instance.
        mTgBleManager.getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only an unknown action turns this false; known actions return true even when they send
        // nothing.
        boolean isValidAction = true;

        if (action.equals("startScan")) {
            // Any current link is dropped and closed before the new scan starts.
            mTgBleManager.disconnect();
            mTgBleManager.close();
            mTgBleManager.startScan();
            mCallbackContextSaved = callbackContext;

            // NO_RESULT with keepCallback leaves the JavaScript call pending, so the discovery
            // handler can answer it later. connect and syncData use the same pattern.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(pluginResult);
        }
        else if (action.equals("stopScan")) {
            // Sends no result; a call left open by startScan stays pending.
            mTgBleManager.stopScan();
        }
        else if (action.equals("connect")) {
            // Runs even when no device has been found yet.
            mTgBleManager.disconnect();

            // With no BeatBand discovered, nothing is sent and the saved callback is unchanged,
            // yet the action still counts as valid.
            if(bt != null) {
                mTgBleManager.candidateConnect(bt);
                mCallbackContextSaved = callbackContext;

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
        }
        else if (action.equals("syncData")) {
            // ECG records then arrive through callback and the final sync result through
            // msgHandler.
            mSeagullDevice.startSyncData();
            mCallbackContextSaved = callbackContext;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(pluginResult);
        }
        else if (action.equals("disconnect")) {
            // Like close below, this sends no result and stores no callback.
            mTgBleManager.disconnect();
        }
        else if (action.equals("close")) {
            mTgBleManager.close();
        }
        else { // Returns an error if no action exists
            isValidAction = false;
        }

        return isValidAction;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(DiscoveredDeviceEvent event) {

        // The event is consumed here, so delivery to further subscribers on the bus stops.
        mTgBleManager.getEventBus().cancelEventDelivery(event);
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = event.getDevice();
                String name = device.getName();

                // Only an exact, non-null name "BeatBand" matches; every other device is ignored.
                if(name != null && name.equals("BeatBand")) {
                    // Each match overwrites bt, so the most recent matching device is the one
                    // connect uses.
                    bt = event.getDevice();

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, name);
                    pluginResult.setKeepCallback(false); // release status callback in js
                    mCallbackContextSaved.sendPluginResult(pluginResult);
                }

                Log.d(TAG, "DiscoveredDeviceEvent 2 called by" + this);
            }
        });
    }


    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(ConnectionStateChangedEvent event) {
        // Unlike discovery, state changes are handled at once on the delivering thread.
        mTgBleManager.getEventBus().cancelEventDelivery(event);

        handleStateChanged(event.getCurState());
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(BondEvent event) {

        mTgBleManager.getEventBus().cancelEventDelivery(event);

        // Type 3 carries a TGbondResult, as the cast below shows; type 0 takes the bond; types 1,
        // 2 and 4 are only logged.
        int eventType = event.getEventType();
        if (3 == eventType) {
            Log.d(TAG, "Bond info:" + event.getResult().toString());

            // Runs for every type-3 event, before the result is examined.
            mSeagullDevice.deviceIdentify();
            handleBondResult((SeagullEnumInfo.TGbondResult) event.getResult());
        }
        if (eventType == 0) {
            Log.d(TAG, "The code should be " + event.getValue());
            // takeBond is called inside the log message, so it runs on every type-0 event and its
            // return value is only logged.
            Log.d(TAG, "seagullDevice.takeBond():" + mSeagullDevice.takeBond());
        }
        if (1 == eventType) {
            Log.d(TAG, "Bond serial number: " + event.getValue());
        }
        if (2 == eventType) {
            Log.d(TAG, "Bond name: " + event.getValue());
        }
        if (4 == eventType) {
            Log.d(TAG, "Bond token: " + event.getValue());
        }
    }

    /**
     * CONNECTION_LOST and CONNECTING_TIMEOUT end the saved call with ERROR and the state number,
     * BOND_BONDED ends it with OK, and the service-discovery timeout keeps it open while
     * reconnecting. States with no case here are ignored.
     */
    private void handleStateChanged(int curState) {
        switch (curState) {
            case TGBleManager.STATE_DISCONNECTED:
                Log.d(TAG, " STATE_DISCONNECTED");
                break;
            case TGBleManager.STATE_CONNECTING:
                Log.d(TAG, " STATE_CONNECTING");
                break;
            case TGBleManager.STATE_CONNECTED:
                Log.d(TAG, " STATE_CONNECTED");
                break;
            case TGBleManager.STATE_CONNECTION_LOST:
                PluginResult connectionLostResult = new PluginResult(PluginResult.Status.ERROR, curState);
                connectionLostResult.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(connectionLostResult);
                Log.d(TAG, "connection lost ");
                break;
            case TGBleManager.STATE_DISCOVER_SERIVCE_TIMEOUT:
                // NO_RESULT with keepCallback holds the JavaScript call open during the reconnect
                // below instead of failing it.
                PluginResult connLostCallback = new PluginResult(PluginResult.Status.NO_RESULT, curState);
                connLostCallback.setKeepCallback(true); // keep status callback in js
                mCallbackContextSaved.sendPluginResult(connLostCallback);

                BluetoothDevice bt_device = mTgBleManager.getBluetoothDevice();
                Log.d(TAG, "reconn call candidateReConnect ");
                // Reconnects only if the manager still holds a device.
                if (bt_device != null)
                    mTgBleManager.candidateReConnect(bt_device);
                break;
            case TGBleManager.STATE_CONNECTING_TIMEOUT:
                PluginResult timeoutCallback = new PluginResult(PluginResult.Status.ERROR, curState);
                timeoutCallback.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(timeoutCallback);
                Log.d(TAG, "state connecting timeout ");
                
                break;
            case TGBleManager.STATE_CONNECT_SUCCESS:
            {
                Log.d(TAG, " TGBleManager.STATE_CONNECT_SUCESS");
                // With no stored token a fresh bond is tried; otherwise the token is reused
                // together with the hardware serial number. bond() repeats this logic and the two
                // must stay in step.
                if (null == mSeagullDevice.getBondToken()) {
                    result = mSeagullDevice.tryBond();
                    Log.d(TAG, " seagullDevice.tryBond: " + result);
                }
                else {
                    result = mSeagullDevice.adoptBond(mSeagullDevice.getBondToken(),
                            mSeagullDevice.getHwSerialNumber());
                    Log.d(TAG, "seagullDevice.adoptBond:   " + result);
                }
            }
                break;
            case TGBleManager.STATE_CLOSED:
                Log.d(TAG, "STATE_CLOSED");
                break;
            case TGBleManager.STATE_BOND_BONDED: {
                // The connect call succeeds only here, not at connect success; the payload is the
                // state number.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, curState);
                pluginResult.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(pluginResult);
                Log.d(TAG, "STATE_BOND_BONDED");
            }
                break;
        }
    }

    /**
     * Called again by handleBondResult for each retryable bond error, so the token-or-fresh choice
     * is repeated on every retry.
     */
    public void bond() {

        if (null == mSeagullDevice.getBondToken()) {
            result = mSeagullDevice.tryBond();
            Log.d(TAG, " seagullDevice.tryBond: " + result);
        } else {
            result = mSeagullDevice.adoptBond(mSeagullDevice.getBondToken(),
                    mSeagullDevice.getHwSerialNumber());
            Log.d(TAG, "seagullDevice.adoptBond:   " + result);
        }
    }

    /**
     * TokenAccepted sends nothing to JavaScript; five read, write, connection, timeout and
     * mismatch errors retry via bond(). Every other value, listed or not, ends the saved call with
     * ERROR and the enum name.
     */
    private void handleBondResult(SeagullEnumInfo.TGbondResult bondResult) {

        switch (bondResult) {
            case TGbondResultTokenAccepted:
                //请求得到hw version等信息
                mSeagullDevice.deviceIdentify();
                break;
            case TGbondResultErrorReadTimeOut:
            case TGbondResultErrorWriteFail:
            case TGbondResultErrorNoConnection:
            case TGbondResultErrorTimeOut:
            case TGbondResultErrorBondedNoMatch:
                //write fail, none connection, timeout and bonded no match, need bond again.
                bond();
                break;
            case TGbondResultErrorTargetIsAlreadyBonded:
            case TGbondAppErrorNoPotentialBondDelegate:
            case TGbondResultTokenReleased:
            case TGbondResultErrorUnSupportedHardware:
            case TGbondResultErrorTargetHasWrongSN:
            case TGbondResultError:
            case TGbondResultErrorBadTokenFormat:
            {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, bondResult.toString());
                pluginResult.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
                break;
            default:
            {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, bondResult.toString());
                pluginResult.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
                break;
        }
    }


    /**
     * Reached from msgHandler with msg.arg1 as the sub-type; it only logs, as ECG data reaches
     * JavaScript through callback instead.
     */
    protected void handleHistoryECG(int what, int status, Object obj) {

        switch (what) {
            case SeagullDevice.MSG_HISTORY_ECG_TS:
                Log.d(TAG, "MSG_HISTORY_ECG_TS:" + obj);
                break;
            case SeagullDevice.MSG_HISTORY_ECG_SAMPLERATE:
                Log.d(TAG, "MSG_HISTORY_ECG_SAMPLERATE:" + obj);
                break;
            case SeagullDevice.MSG_HISTORY_ECG_COMMENT:
                Log.d(TAG, "MSG_HISTORY_ECG_COMMENT:" + obj);
                break;
            case SeagullDevice.MSG_HISTORY_ECG_SAMPLE:
                Log.d(TAG, "MSG_HISTORY_ECG_SAMPLE:" + obj);
                break;
            case SeagullDevice.MSG_HISTORY_ECG_STOP:
                Log.d(TAG, "MSG_HISTORY_ECG_STOP:" + obj);
                break;
            case SeagullDevice.MSG_HISTORY_ECG_FINALHR:
                Log.d(TAG, "MSG_HISTORY_ECG_FINALHR:" + obj);
                break;
        }
    }

    /**
     * Only MSG_SYNC_RESULT is acted on, with obj cast to TGsyncResult; other sub-types are
     * dropped.
     */
    protected void handleTransferReport(int what, int status, Object obj) {
        switch (what) {
            case SeagullDevice.MSG_SYNC_RESULT:/**
             * 以下是同步数据结束时若出现错误，一般应重新开始同步
             **/
                handleSyncResult((SeagullEnumInfo.TGsyncResult) obj);
                break;
            default:
        }
    }

    /**
     * Three outcomes: Normal succeeds, the five listed errors fail, and a disconnect, timeout or
     * data loss restarts the sync with the JavaScript call still open. Values not listed do
     * nothing.
     */
    private void handleSyncResult(SeagullEnumInfo.TGsyncResult syncResult) {

        switch (syncResult) {

            case TGsyncResultNormal://normal 数据同步正常
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("success", 1);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                    pluginResult.setKeepCallback(false); // release status callback in js
                    // The success result is sent before eraseData, so JavaScript is answered
                    // before the erase completes; MSG_DATA_ERASED is later only logged.
                    mCallbackContextSaved.sendPluginResult(pluginResult);
                    mSeagullDevice.eraseData();
                }
                catch (JSONException e) {
                    Log.d(TAG, "JSONObject error" + e);
                }
                break;
            case TGsyncResultError://此为同步数据时产生错误
            case TGsyncResultErrorFirmwareNotCompatible://固件不兼容
            case TGsyncResultErrorBlankData://数据空白
            case TGsyncResultErrorFlashCorrupt://flash破坏
            case TGsyncResultAbort://此为同步过程中停止
            {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, syncResult.toString());
                pluginResult.setKeepCallback(false); // release status callback in js
                mCallbackContextSaved.sendPluginResult(pluginResult);
            }
            break;
            case TGsyncResultDisconnect://此为同步过程中出现断开连接、超时、数据丢失等情况时重新同步
            case TGsyncResultErrorTimeOut:
            case TGsyncResultErrorDataLost:
                mSeagullDevice.startSyncData();
                break;
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * plugin. For history ECG and transfer reports, arg1 is passed on as the sub-type and arg2 as
     * the status.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SeagullDevice.MSG_HISTORY_ECG:
                    Log.d(TAG, "Msd history ecg:  " + msg.obj);
                    handleHistoryECG(msg.arg1, msg.arg2, msg.obj);
                    break;
                case SeagullDevice.MSG_EXCEPTION_TYPE:
                    Log.d(TAG, "Exception:  " + msg.obj);
                    break;
                case SeagullDevice.MSG_TRANSFER_REPORT:
                    Log.d(TAG, "msg transfer percent_report:  " + msg.arg1 + " " + msg.arg2 + " " + msg.obj);
                    handleTransferReport(msg.arg1, msg.arg2, msg.obj);
                    break;
                case SeagullDevice.MSG_BATTERY_LEVEL:
                    Log.d(TAG, "Battery info: " + msg.arg1);
                    break;
                case SeagullDevice.MSG_DATA_ERASED:
                    Log.d(TAG, "MSG_DATA_ERASED: " + msg.obj.toString());
                    break;

            }
        }
    };

    /**
     * Only MSG_HISTORY_ECG reaches JavaScript, and status selects the payload. Each message keeps
     * the callback open so the stream continues until the sync result closes it.
     */
    private TGBleHandler callback = new TGBleHandler() {

        @Override
        public void onDataReceived(int what, int status, int value, Object obj) {

            switch (what) {
                case SeagullDevice.MSG_HISTORY_PED: {
                    Log.d(TAG, "oDR.MSG_HISTORY_PED: " + value);
                }
                break;
                case SeagullDevice.MSG_HISTORY_SLEEP:
                    Log.d(TAG, "oDR.MSG_HISTORY_SLEEP: " + value);
                    break;
                case SeagullDevice.MSG_HISTORY_FATBURN:
                    Log.d(TAG, "oDR.MSG_HISTORY_FATBURN: " + value);
                    break;
                case SeagullDevice.MSG_HISTORY_DIAGEVENT:
                    Log.d(TAG, "oDR.MSG_HISTORY_DIAGEVENT: " + value);
                    break;
                case SeagullDevice.MSG_HISTORY_ECG: {
                    JSONObject jsonObject = new JSONObject();

                    // If the device sends a timestamp, three samples and a stop, JavaScript
                    // receives five OK messages in that order: date with serial number, data three
                    // times, then endOfEcg.
                    if (status == SeagullDevice.MSG_HISTORY_ECG_TS) {
                        try {
                            jsonObject.put("date", obj);
                            jsonObject.put("serialNumber", mSeagullDevice.getHwSerialNumber());

                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                            pluginResult.setKeepCallback(true); // keep status callback in js
                            mCallbackContextSaved.sendPluginResult(pluginResult);
                        } catch (JSONException e) {
                            Log.d(TAG, "JSONObject error" + e);
                        }
                    } else if (status == SeagullDevice.MSG_HISTORY_ECG_STOP) {
                        try {
                            jsonObject.put("endOfEcg", 1);

                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                            pluginResult.setKeepCallback(true); // keep status callback in js
                            mCallbackContextSaved.sendPluginResult(pluginResult);
                        } catch (JSONException e) {
                            Log.d(TAG, "JSONObject error" + e);
                        }
                    } else if (status == SeagullDevice.MSG_HISTORY_ECG_SAMPLE) {
                        try {
                            // Each sample is its own message holding the int value; the sample
                            // rate, comment and final heart-rate statuses send nothing.
                            jsonObject.put("data", value);

                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                            pluginResult.setKeepCallback(true); // keep status callback in js
                            mCallbackContextSaved.sendPluginResult(pluginResult);

                        } catch (JSONException e) {
                            Log.d(TAG, "JSONObject error" + e);
                        }
                    }
                }
                break;
            }
        }
    };
}
