/*
 * Cordova plugin that lets JavaScript find, connect to and record from two kinds of Bluetooth
 * classic device through a shared CommManager. The flow is discover (match a device by name prefix
 * and keep its address), then connectU6 or connectU7 (choose the device type and connect), then
 * startRecording, after which receiveData pushes sample arrays to JavaScript. Every action stores
 * its callback in one static field, and all later asynchronous events go to whichever callback was
 * stored last. A connect action does nothing until discovery has set an address, and start and
 * stop only act in the connected state.
 */
package ca.com.veldetra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalnevel.bluetoothlibrary.classic.CommManager;
import com.dalnevel.bluetoothlibrary.classic.OnSearchedDeviceListener;
import com.dalnevel.bluetoothlibrary.classic.SHC_BTCallback;
import com.dalnevel.bluetoothlibrary.classic.SHC_BTService;
import com.dalnevel.bluetoothlibrary.classic.U6CommManager;
import com.dalnevel.bluetoothlibrary.classic.U7CommManager;
import com.dalnevel.protocol.rev5.SHC_M1;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SolmitechU6U7Sdk extends CordovaPlugin {
    private boolean isStarted = false;
    private CommManager commManager = null;
    private boolean connected = false;

    /**
     * Address of the device matched by the latest discovery. It stays null until a match is found,
     * and a connect action sends no result at all while it is null.
     */
    private String mAddress = null;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so it is shared by every instance of the plugin. Each action overwrites it, so
     * device found, connection and data events go to the most recent JavaScript call's callback.
     */
    private static CallbackContext mCallbackContextSaved;
    private String mDeviceName = "";

    /**
     * Buffer for the first device type. It gains three ECG channel values per data packet and is
     * flushed to JavaScript once it holds 30 values.
     */
    private JSONArray sampleArr = new JSONArray();

    /**
     * Stays 0 until a connect action runs. With 0, doConnect, doStart and doStop match neither
     * branch and do nothing.
     */
    private int deviceType = 0;
    public static final int SHC_U6 = 1;
    public static final int SHC_U7 = 2;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is used so the manager does not hold the activity. Both
        // listeners are registered here, before any discover call can produce events.
        commManager = new CommManager(cordova.getActivity().getApplicationContext());
        commManager.bindService();
        commManager.setOnSearchedDeviceListener(mSearchedListenner);
        commManager.setOnBluetoothCallback(mBTCallback);
    }

    public void setDeviceType(int devType) {
        deviceType = devType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = true;


        // Clearing mAddress and connected lets updateSearchedDevice report a match again for this
        // search.
        if (action.equals("discover")) {
            mCallbackContextSaved = callbackContext;
            mAddress = null;
            connected = false;
            // The name prefix to match. JSONArray.getString throws JSONException if no argument is
            // given.
            mDeviceName = args.getString(0);
            doDiscover();
            PluginResult r;
            // NO_RESULT with keepCallback leaves the JavaScript callback open, so DEVICE_FOUND can
            // arrive later from updateSearchedDevice.
            r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(r);


        } else if (action.equals("connectU7")) {

            mCallbackContextSaved = callbackContext;

            if (mAddress != null) {
                // The type must be set before doConnect, which picks the U7 manager from it.
                setDeviceType(SHC_U7);
                PluginResult r = null;
                r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(r);
                // The outcome (CONNECTED or CONNECT_FAIL) comes later through mBTCallback, not
                // from this call.
                doConnect(mAddress);
            }


        } else if (action.equals("connectU6")) {

            mCallbackContextSaved = callbackContext;

            if (mAddress != null) {
                setDeviceType(SHC_U6);
                PluginResult r = null;
                r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(r);
                doConnect(mAddress);
            }


        } else if (action.equals("disconnect")) {
            mCallbackContextSaved = callbackContext;
            PluginResult r = null;
            // In any state other than connected, the manager is left untouched and
            // ALREADY_DISCONNECTED is reported.
            if (commManager.getState() == SHC_BTService.STATE_CONNECTED) {
                doDisconnect();
                r = new PluginResult(PluginResult.Status.OK, "DISCONNECTED");
            } else {
                r = new PluginResult(PluginResult.Status.OK, "ALREADY_DISCONNECTED");
            }
            r.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(r);

        } else if (action.equals("startRecording")) {
            mCallbackContextSaved = callbackContext;
            if (commManager.getState() == SHC_BTService.STATE_CONNECTED) {
                doStart();
                PluginResult r;
                r = new PluginResult(PluginResult.Status.OK, "RECSTARTED");
                // keepCallback stays true so receiveData can keep sending sample arrays to this
                // same callback.
                r.setKeepCallback(true);
                mCallbackContextSaved.sendPluginResult(r);
            } else {
                PluginResult r;
                r = new PluginResult(PluginResult.Status.OK, "DEVICE_NOT_CONNECTED");
                r.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(r);
            }

        } else if (action.equals("stopRecording")) {
            mCallbackContextSaved = callbackContext;
            if (commManager.getState() == SHC_BTService.STATE_CONNECTED) {
                doStop();
                PluginResult r;
                r = new PluginResult(PluginResult.Status.OK, "RECSTOPPED");
                r.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(r);
            } else {
                PluginResult r;
                r = new PluginResult(PluginResult.Status.OK, "REC_ALREADY_STOPPED");
                r.setKeepCallback(false);
                mCallbackContextSaved.sendPluginResult(r);
            }

        } else if (action.equals("getState")) {
            mCallbackContextSaved = callbackContext;
            PluginResult r = null;
            // Maps the service state to a string. Any state not listed here is reported as
            // DEFAULT.
            switch (commManager.getState()) {
                case SHC_BTService.STATE_NONE:
                    r = new PluginResult(PluginResult.Status.OK, "NONE");
                    break;
                case SHC_BTService.STATE_CONNECTING:
                    r = new PluginResult(PluginResult.Status.OK, "CONNECTING");
                    break;
                case SHC_BTService.STATE_CONNECTED:
                    r = new PluginResult(PluginResult.Status.OK, "CONNECTED");
                    break;
                case SHC_BTService.STATE_CONNECTFAIL:
                    r = new PluginResult(PluginResult.Status.OK, "CONNECT_FAIL");
                    break;
                case SHC_BTService.STATE_CONNECTIONLOST:
                    r = new PluginResult(PluginResult.Status.OK, "CONNECTION_LOST");
                    break;
                default:
                    r = new PluginResult(PluginResult.Status.OK, "DEFAULT");
                    break;
            }
            r.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(r);
        } else {
            // Returning false tells Cordova the action name is unknown.
            isValidAction = false;
        }

        return isValidAction;
    }

    @Override
    public void onDestroy() {
        // Unbinds the service bound in initialize before the base class is torn down.
        commManager.unbindService();
        super.onDestroy();
    }

    /**
     * Forwards each device found during a search to updateSearchedDevice. OnSearchFinished does
     * nothing, so a search with no match sends no further result.
     */
    public OnSearchedDeviceListener mSearchedListenner = new OnSearchedDeviceListener() {

        @Override
        public void OnSearchedDevice(BluetoothDevice device) {
            updateSearchedDevice(device);
        }

        @Override
        public void OnSearchFinished() {

        }
    };

    public void doDiscover() {
        commManager.doDiscover();
    }

    public void doConnect(String address) {
        // Skipped when already connected. Each call wraps the shared commManager in a fresh
        // type-specific manager.
        if (commManager.getState() != SHC_BTService.STATE_CONNECTED) {
            if (getDeviceType() == SHC_U6) {
                U6CommManager u6Manager = new U6CommManager(commManager);
                u6Manager.doConnect(address);
            } else if (getDeviceType() == SHC_U7) {
                U7CommManager u7Manager = new U7CommManager(commManager);
                u7Manager.doConnect(address);
            }
        }
    }

    public void doDisconnect() {
        commManager.doDisconnect();
        // Resetting the flag lets a later discovery report a device again.
        connected = false;
    }

    public void doStart() {
        // Uses the type chosen by the last connect action. Either way, the type-specific wrapper
        // drives the same shared commManager.
        if (getDeviceType() == SHC_U6) {
            U6CommManager u6Manager = new U6CommManager(commManager);
            u6Manager.doStart();
        } else if (getDeviceType() == SHC_U7) {
            U7CommManager u7Manager = new U7CommManager(commManager);
            u7Manager.doStart();
        }
    }

    public void doStop() {
        if (getDeviceType() == SHC_U6) {
            U6CommManager u6Manager = new U6CommManager(commManager);
            u6Manager.doStop();
        } else if (getDeviceType() == SHC_U7) {
            U7CommManager u7Manager = new U7CommManager(commManager);
            u7Manager.doStop();
        }
    }


    /**
     * Devices with no name or no address are skipped. Matching is a prefix test: with mDeviceName
     * "ABC", "ABC01" matches but "XABC" does not.
     */
    public void updateSearchedDevice(BluetoothDevice device) {
        PluginResult r = null;
        if (device != null) {
            if (device.getName() != null && device.getAddress() != null) {
                // The connected flag marks that a match was already reported. Only the first
                // device whose name starts with the requested prefix is reported, and all later
                // ones are ignored. Each discover and doDisconnect clear the flag.
                if (!connected) {
                    if (device.getName().startsWith(mDeviceName)) {
                        connected = true;
                        mAddress = device.getAddress();
                        r = new PluginResult(PluginResult.Status.OK, "DEVICE_FOUND");
                        r.setKeepCallback(false);
                        mCallbackContextSaved.sendPluginResult(r);
                    }
                }
            }
        }

    }

    /**
     * Connection and data events from the service, each sent to the latest saved callback.
     */
    public SHC_BTCallback mBTCallback = new SHC_BTCallback() {
        @Override
        public void connected(int deviceID) {
            PluginResult r = null;
            r = new PluginResult(PluginResult.Status.OK, "CONNECTED");
            r.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(r);
            // Once the link is up, any discovery still running is stopped.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }

        @Override
        public void connectFail(int deviceID) {
            PluginResult r = null;
            r = new PluginResult(PluginResult.Status.OK, "CONNECT_FAIL");
            r.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(r);

        }

        @Override
        public void connectionLost(int deviceID) {
            PluginResult r = null;
            r = new PluginResult(PluginResult.Status.OK, "CONNECTION_LOST");
            r.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(r);

        }

        @Override
        public void reconnect(int deviceID, int count) {
            // 重连
            PluginResult r = null;
            r = new PluginResult(PluginResult.Status.OK, "RECONNECT");
            // Unlike the other connection events, keeps the callback open so a later connected or
            // failure result can still reach it.
            r.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(r);
        }

        @Override
        public void receiveData(int deviceID, SHC_M1.SHC_Data data) {
            // 数据回调
            if (getDeviceType() == SHC_U6) {
                // Packets of type 204 are ignored; only type 203 is turned into samples.
                if (data.packetType == 204) {
                } else if (data.packetType == 203) {
                    // The check runs before appending, so each sent array holds exactly 30 values.
                    // For example, after ten packets the buffer holds 30; the eleventh packet
                    // sends those 30, starts a new buffer, then adds its own three values.
                    if (sampleArr.length() >= 30) {
                        PluginResult r = null;
                        r = new PluginResult(PluginResult.Status.OK, sampleArr);
                        r.setKeepCallback(true);
                        mCallbackContextSaved.sendPluginResult(r);
                        sampleArr = new JSONArray();
                    }
                    // Values are stored as ch0, ch1, ch2 for each packet, so JavaScript can split
                    // each array into triples.
                    sampleArr.put(data.rawData.Ecg.ch0);
                    sampleArr.put(data.rawData.Ecg.ch1);
                    sampleArr.put(data.rawData.Ecg.ch2);
                }
            } else if (getDeviceType() == SHC_U7) {
                if (data.packetType == 204) {
                } else if (data.packetType == 203) {
                    // Each U7 packet's bodySample values are sent at once as one array, with no
                    // buffering across packets.
                    int[] type2Data = new int[data.rawData.bodySample.length];
                    System.arraycopy(data.rawData.bodySample, 0, type2Data, 0,
                            data.rawData.bodySample.length);
                    // This local array shadows the field, so the U6 buffer is left untouched.
                    JSONArray sampleArr = new JSONArray();
                    for (int sample : type2Data) {
                        sampleArr.put(sample);
                    }
                    PluginResult r = null;
                    r = new PluginResult(PluginResult.Status.OK, sampleArr);
                    r.setKeepCallback(true);
                    mCallbackContextSaved.sendPluginResult(r);
                }
            }
        }
    };

}
