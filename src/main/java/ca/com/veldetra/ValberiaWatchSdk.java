/*
 * Builds device command byte arrays and returns them to JavaScript, and feeds byte sequences that
 * JavaScript passes back into a DevicePackManager whose collected ECG records getEcgData can then
 * read. Each handled action except getEcgInfo replies once with OK and releases its callback.
 */
package ca.com.veldetra;

import com.valberia.healthy50k.DeviceCommand;
import com.valberia.healthy50k.DevicePackManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValberiaWatchSdk extends CordovaPlugin {

    /**
     * Static and overwritten by each action; since every reply is sent at once, it only holds the
     * latest callback.
     */
    private static CallbackContext mCallbackContextSaved;
    /**
     * One parser per plugin instance, created in initialize; arrangeMessage writes to it and
     * getEcgData reads from it.
     */
    private DevicePackManager mDevicePackManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mDevicePackManager = new DevicePackManager();
    }

        /**
         * Executes the request and returns PluginResult.
     * @param action        The action to execute.
     * @param args          JSONArray of arguments for the plugin.
     * @param callbackContext   The callback id used when calling back into JavaScript.
     * @return              True if the action was valid, false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Stays false for unknown actions, which Cordova then reports as invalid.
        boolean isValidAction = false;
        
        if (action.equals("setTime")) {
            mCallbackContextSaved = callbackContext;

            // A byte array result reaches JavaScript as an ArrayBuffer.
            byte[] _comd_date = DeviceCommand.SET_TIME();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                                                         _comd_date);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("arrangeMessage")) {
            mCallbackContextSaved = callbackContext;
            // args[0] is a JSON object string keyed "0" to "count-1", and args[1] is count. A
            // missing key throws JSONException out of execute; a count of 0 gives an empty array.
            String arr = args.getString(0);

            JSONObject jarr = new JSONObject(arr);

            int count = args.getInt(1);
            byte[] message = new byte[count];

            for (int i = 0; i < count; ++i) {
                // Only the low eight bits are kept, so 200 becomes -56 and 256 becomes 0.
                message[i] = (byte) jarr.getInt(String.valueOf(i));
            }

            byte _back = mDevicePackManager.arrangeMessage(message, count);
            // The single byte widens to int, so JavaScript gets a number, not an ArrayBuffer.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    _back);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("getDataSize")) {
            mCallbackContextSaved = callbackContext;
            byte[] _data_size = DeviceCommand.GET_DATA_SIZE(3);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    _data_size);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("requestEcgInfo")) {
            mCallbackContextSaved = callbackContext;
            byte[] _CaseInfo = DeviceCommand.GET_ECG_INFO(1);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    _CaseInfo);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("requestEcgData")) {
            mCallbackContextSaved = callbackContext;
            // The type is passed on unchanged to the command builder.
            int type = args.getInt(0);
            byte[] _single_data = DeviceCommand.GET_ECG_DATA(type);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    _single_data);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("getEcgData")) {
            mCallbackContextSaved = callbackContext;

            JSONArray allEcgs = new JSONArray();

            // Each record becomes {"ecgData": [...], "pointData": [...]} in list order; an empty
            // list yields [].
            for(int i = 0; i < mDevicePackManager.mEcgs.size(); i++)
            {
                JSONObject ecg = new JSONObject();
                ecg.put("ecgData", new JSONArray(mDevicePackManager.mEcgs.get(i).ECG_Data));
                ecg.put("pointData", new JSONArray(mDevicePackManager.mEcgs.get(i).Point_data));

                allEcgs.put(ecg);
            }


            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    allEcgs);
            pluginResult.setKeepCallback(false); // release status callback in js
            mCallbackContextSaved.sendPluginResult(pluginResult);
            isValidAction = true;
        }
        else if (action.equals("getEcgInfo")) {
            // accepted, but sends no result
            isValidAction = true;
        }

        return isValidAction;
    }

}
