/*
 * Bridges a Cordova web view to a PM10 ECG device. Request actions return command byte arrays from
 * DeviceCommand for the JavaScript side to send, and read actions report data already held in a
 * shared DevicePackManager. The plugin does not talk to the device in this code: setTime,
 * requestEcgInfo, requestEcgData, deleteAllData, requestEcgDuration and setParams only build
 * bytes, while getEcgData, getEcgInfo and getParams read whatever mDevicePackManager currently
 * holds. initialize must run before any read action, since it creates that manager. Every action
 * answers once and closes its callback, and ECG samples go out as a hex string built by
 * dataToIntArray and then intArrayToHexString.
 */
package ca.com.veldetra;

import android.util.Log;

import com.valberia.jar.pm10.DeviceCommand;
import com.valberia.jar.pm10.DevicePackManager;
import com.valberia.jar.pm10.QueryParamInfo;
import com.valberia.jar.pm10.SetParamInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PM10Sdk extends CordovaPlugin {

	/**
	 * Static, so one slot is shared by all instances; each action overwrites it with its own
	 * callback just before sending its single result.
	 */
	private static CallbackContext mCallbackContextSaved;
	
	/**
	 * Public and static so other code can reach the same manager; initialize replaces it with a
	 * new one, dropping anything the old one held.
	 */
	public static DevicePackManager mDevicePackManager;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mDevicePackManager = new DevicePackManager();
    }
    
    /**
     * Dispatches on the action name; returning false for an unknown action lets Cordova report it
     * as invalid, and a JSONException from a missing or wrong-typed argument propagates to
     * Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	// Set true by each action handled; stays false only for an unknown action.
    	boolean result = false;
    	
    	if (action.equals("setTime")) {
            mCallbackContextSaved = callbackContext;
            byte[] mSetcommand = DeviceCommand.SET_TIME();
    		// A byte array result reaches JavaScript as an ArrayBuffer, which the caller must send
    		// to the device itself.
    		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mSetcommand);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("requestEcgInfo")) {
            mCallbackContextSaved = callbackContext;
            // args[0] is the page and args[1] the page size, both required integers.
            int page = args.getInt(0);
            int size = args.getInt(1);
            byte[] caseInfoData = DeviceCommand.GET_DATA_INFO(page, size);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, caseInfoData);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("requestEcgData")) {
            mCallbackContextSaved = callbackContext;
            // args[0] is the position of the record to request.
            int position = args.getInt(0);
            byte[] singleData = DeviceCommand.GET_DATA(position);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, singleData);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("deleteAllData")) {
            mCallbackContextSaved = callbackContext;
            // deleteAllData always passes zero for both arguments.
            byte[] deleteData = DeviceCommand.DELETE_DATA(0, 0);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, deleteData);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("getEcgData")) {
            mCallbackContextSaved = callbackContext;
            // CaseData must be non-null here; an odd trailing byte is dropped by dataToIntArray.
            int[] mOutData = dataToIntArray(mDevicePackManager.mDeviceData.CaseData);
            String mStr = intArrayToHexString(mOutData);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mStr);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
            // The hex string holds four hex digits per sample
        }
    	else if (action.equals("getEcgInfo")) {
            mCallbackContextSaved = callbackContext;
            // Time fields and heart rate come straight from the manager's last device data, with
            // Plus reported under the key heartRate.
            JSONObject ecgInfo = new JSONObject();
            ecgInfo.put("year", mDevicePackManager.mDeviceData.mYear);
            ecgInfo.put("month", mDevicePackManager.mDeviceData.mMonth);
            ecgInfo.put("day", mDevicePackManager.mDeviceData.mDay);
            ecgInfo.put("hour", mDevicePackManager.mDeviceData.mHour);
            ecgInfo.put("min", mDevicePackManager.mDeviceData.mMin);
            ecgInfo.put("sec", mDevicePackManager.mDeviceData.mSec);
            ecgInfo.put("heartRate", mDevicePackManager.mDeviceData.Plus);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ecgInfo);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("requestEcgDuration")) {
            mCallbackContextSaved = callbackContext;
            // GET is a fixed array rather than a builder call, so the same instance is sent every
            // time.
            byte[] getData = DeviceCommand.GET;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getData);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
    	}
    	else if (action.equals("getParams")) {
            mCallbackContextSaved = callbackContext;
            // Only a RETURN_QUERY reply carries settings; any other state answers with the plain
            // string NO_DATA, so JavaScript must check the result type.
            QueryParamInfo mQueryOrSetParam = mDevicePackManager.getmQueryOrSetParam();
            QueryParamInfo.ReturnType type = mQueryOrSetParam.getQureyReturnOrSetReturn();
            
            if(type == QueryParamInfo.ReturnType.RETURN_QUERY){
                SetParamInfo.SaveTimeChoose timeChoose = mQueryOrSetParam.getSaveTime();			
                // The language is read but not reported.
                mQueryOrSetParam.getCurrentLanguage();
                boolean filter =mQueryOrSetParam.getWaveFilter();
                boolean antialias =mQueryOrSetParam.getAntialias();
                boolean measureMode =mQueryOrSetParam.getMeasureMode();
                boolean hearbeatSound =mQueryOrSetParam.getHeartbeatSound();
                boolean shieldAnalyseSet =mQueryOrSetParam.getShieldAnalyseSet();
                
                JSONObject settings = new JSONObject();
                settings.put("time", timeChoose.toString());
                // The device keeps a shield flag and JavaScript sees its inverse, which setParams
                // inverts back.
                settings.put("isUnlocked", !shieldAnalyseSet);
                settings.put("antiAlias", antialias);
                settings.put("measureMode", measureMode);
                settings.put("heartbeatSound", hearbeatSound);
    			settings.put("waveFilter", filter);
    			
    	        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, settings);
    	        pluginResult.setKeepCallback(false);
    	        mCallbackContextSaved.sendPluginResult(pluginResult);
            } else {
            	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "NO_DATA");
    	        pluginResult.setKeepCallback(false);
    	        mCallbackContextSaved.sendPluginResult(pluginResult);
            }
            result = true;
        }
    	else if (action.equals("setParams")) {
            mCallbackContextSaved = callbackContext;
            byte[] data;
            // args must be: 0 a SaveTimeChoose constant name, 1 isUnlocked, 2 antialias, 3
            // heartbeat sound. valueOf throws IllegalArgumentException rather than JSONException
            // for an unknown name.
            String savingTime = args.getString(0);
            Boolean isUnlocked = args.getBoolean(1);
            // The antialias argument is read but the device is always set to antialias
            args.getBoolean(2);
            Boolean heartBeatSound = args.getBoolean(3);
            SetParamInfo mSetParam = new SetParamInfo();
            mSetParam.setSaveTime(SetParamInfo.SaveTimeChoose.valueOf(savingTime));
            mSetParam.setCurrentLanguage(1); //TODO: NEED A PARAM FOR THIS
            // Wave filter, antialias and measure mode are fixed to true whatever the arguments
            // say.
            mSetParam.setWaveFilter(true);//TODO: NEED A PARAM FOR THIS
            mSetParam.setAntialias(true);
            mSetParam.setMeasureMode(true);
            mSetParam.setHeartbeatSound(heartBeatSound);
            
            // For example, isUnlocked true sends shieldAnalyseSet false, and false sends true.
            if(isUnlocked){
    			Log.i("PM10", "unlocking");
    			mSetParam.setShieldAnalyseSet(false);
    		} else {
    			mSetParam.setShieldAnalyseSet(true);
    		}
            data = DeviceCommand.SET_PARAM(mSetParam);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	
    	return result;
    }
    
	/**
	 * Writes each value as exactly four lowercase hex digits, moving negatives into 0..0xFFFF by
	 * adding 0x10000: 4660 gives 1234, 10 gives 000a, and -256 gives ff00. Values outside the
	 * signed 16-bit range would not fit four digits, so input is expected from dataToIntArray.
	 */
	public String intArrayToHexString(int[] bArray) {
		// The capacity is only a starting size; the buffer grows to four characters per value.
		StringBuffer sb = new StringBuffer(bArray.length);
		 String sTemp = null;
		 for (int i = 0; i < bArray.length; i++) {
				int mValue = bArray[i]>=0?bArray[i]:(bArray[i]+0x10000);
				sTemp = Integer.toHexString(mValue);
				int len = sTemp.length();
				if(sTemp.length()<4){
					for(int j = 0;j<(4-len);j++){
						sb.append(0);
					}
				}
				sb.append(sTemp);
			}
		 return sb.toString();  
	}   
	
	/**
	 * Joins byte pairs little-endian into signed 16-bit samples. The low byte is masked to 0..255
	 * while the high byte keeps its sign through the shift: bytes 0x34,0x12 give 0x1234 = 4660,
	 * and bytes 0x00,0xFF give -256. An odd length drops the last byte, and an empty array gives
	 * an empty result.
	 */
	public int[] dataToIntArray(byte[] caseData) {
		int mArraySize = caseData.length/2;
		int[] mOut = new int[mArraySize];
		for(int i = 0;i<mArraySize;i++){
			int mLow = caseData[i*2]&0x00FF;
			int mHight = caseData[i*2+1]<<8;
			mOut[i] = mHight|mLow;
		}
		return mOut;
	}
}
