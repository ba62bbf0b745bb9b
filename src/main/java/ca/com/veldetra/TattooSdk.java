/*
 * Runs ECG bytes received by JavaScript through a native ECG algorithm. ecgInit initialises the
 * native state and returns a command as binary data. processData rebuilds a byte array from a JSON
 * object keyed "0" to "len-1", decodes each byte, scales it and feeds the samples one by one. Each
 * time the algorithm reports a ready block, its 500 output values are appended to the result, and
 * the heart rate is kept in mHeartRate.
 */
package ca.com.veldetra;

import android.util.Log;

import com.bltech.mobile.utils.EcgNative;
import com.calrenex.bleserver.utils.send_deal_packet_data;
import com.calrenex.bleserver.utils.typeTools;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TattooSdk extends CordovaPlugin {

    private static CallbackContext mCallbackContextSaved;
    public short[] tempBuf;// ecg output
    public short[] hearrate;// hearrate output
    public short mHeartRate;
    private final int DEFAULT_ALGO_SIZE = 500;// output size, the length of the
                                             // algorithm output result
    private final int fs = 250;// Ecg Channel Sampling Rate
    private final float adcMax = 256;// Vertical 0 ~ 256 inverse;
    private static final int TransferSize = 20;//20
    /**
     * Starts at 20 bytes and grows to the longest processData input seen, so only the first
     * data.length entries belong to the current call.
     */
    public byte[] dataBuffer = new byte[TransferSize];

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	super.initialize(cordova, webView);
	// One slot larger than DEFAULT_ALGO_SIZE; only the first 500 entries are copied out.
	tempBuf = new short[DEFAULT_ALGO_SIZE + 1];
	hearrate = new short[2];
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
	if (action.equals("ecgInit")) {
	    mCallbackContextSaved = callbackContext;
	    EcgNative.EcgIni(50);
	    String send_datas = send_deal_packet_data.deal_data("010108").replace(" ", "");
	    byte[] command = typeTools.hexStringToBytes(send_datas);
	    // Cordova delivers a byte array result to JavaScript as an ArrayBuffer.
	    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, command);
	    pluginResult.setKeepCallback(false);
	    mCallbackContextSaved.sendPluginResult(pluginResult);
	    return true;
	}
	if (action.equals("processData")) {
	    mCallbackContextSaved = callbackContext;
	    String ecgDataStr = args.getString(0);
	    int len = args.getInt(1);
	    // Throws JSONException if any key from "0" to len-1 is missing; each value is narrowed to
	    // a byte, so 200 becomes -56.
	    JSONObject jarr = new JSONObject(ecgDataStr);
	    byte[] data = new byte[len];
	    for (int i = 0; i < len; i++) {
		data[i] = (byte) jarr.getInt(String.valueOf(i));
	    }

	    JSONArray res = processEcgData(data);
	    // NO_RESULT is sent when no block was completed during this call.
	    if (res.length() > 0) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
		pluginResult.setKeepCallback(false);
		mCallbackContextSaved.sendPluginResult(pluginResult);
	    } else {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(false);
		mCallbackContextSaved.sendPluginResult(pluginResult);
	    }

	    return true;
	}
	return false;
    }

    /*
     * Ecg algorithm processing: the raw data is decoded and then passed to
     * the algorithm
     */
    private synchronized JSONArray processEcgData(byte[] txValue) {
	int n = 0, y = 0, k = 0;
	for (n = 0; n < txValue.length; n++) {
	    // Decodes in place, so the caller's array is overwritten.
	    txValue[n] = EcgNative.decode_raw(txValue[n]);
	}
    if (txValue.length > dataBuffer.length) {
        dataBuffer = new byte[txValue.length];
    }
    int j = 0;
    for (k = 0; k < txValue.length; k = k + 1) {

        dataBuffer[j] = txValue[k];
        j++;

    }

	JSONArray ecgData = new JSONArray();
	for (y = 0; y < txValue.length; y++) {
	    short tmp = dataBuffer[y];
	    // The byte is sign-extended into tmp, the mask restores its unsigned value 0 to 255, and
	    // the shift multiplies by 8: byte -56 gives 200, then 1600.
	    short tmp1 = (short) ((tmp & 0xff) << 3);
	    if (EcgNative.EcgInserData(tmp1) == 0) {
		Log.d("TAG", "time 异常");
	    }
	    // Can report a ready block for several samples in one call, so the result length is always
	    // a multiple of 500.
	    if (EcgNative.EcgProcessData(tempBuf, hearrate) == 1) {
		mHeartRate = hearrate[0];
		for (int q = 0; q < DEFAULT_ALGO_SIZE; q++) {
		    ecgData.put(tempBuf[q]);
		}
	    }
	}
	return ecgData;

    }

}
