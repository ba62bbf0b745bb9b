/*
 * Turns a challenge from JavaScript into a response by running it through XXTEA with a key that is
 * unscrambled first. The encryptChallengeData action takes the challenge as an ArrayBuffer and the
 * scrambled key as a JSON array of integers, and returns bytes. The data passes through
 * XXTEA.changeEndian before and after XXTEA.decrypt, which uses the key produced by
 * decryptChallengeKey.
 */
package ca.com.veldetra;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SironaSdk extends CordovaPlugin {
	
	/**
	 * Static and shared by all instances, and replaced on each call.
	 */
	private static CallbackContext mCallbackContextSaved;
	// Target position of each challenge key byte (placeholder values)
	private static int[] challengeKeyEncryptKey = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
		
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    
    /**
     * Only encryptChallengeData is handled. Arguments must be an ArrayBuffer and then a JSON
     * array, or a JSONException propagates.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    	boolean result = true;
    	
    	if(action.equals("encryptChallengeData")) {
            mCallbackContextSaved = callbackContext;
            
            byte[] challengeData = args.getArrayBuffer(0);
            JSONArray sironaEncryptKey = args.getJSONArray(1);
            
            byte[] encryptedChallengeData = 
            encryptChallengeData
            (
            	challengeData,
            	sironaEncryptKey
            );
            
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, encryptedChallengeData);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
        } else {
        	result = false;
        }
    
    	return result;
    }
    
    public byte[] encryptChallengeData(byte[] challengeData, JSONArray sironaEncryptKey) {
        // Each JSON number is cast to a byte, which keeps its low eight bits, so 200 becomes -56.
        byte[] sironaChallengeKey = new byte[sironaEncryptKey.length()];
        
        try {
        	for (int i = 0; i < sironaEncryptKey.length(); i++) {
				sironaChallengeKey[i] = (byte) sironaEncryptKey.getInt(i);
        	}

        	byte[] challengeReverseData = XXTEA.changeEndian(challengeData);
        	
        	byte[] challengeKey = decryptChallengeKey(sironaChallengeKey);
        	
        	byte[] encryptedChallengeData = XXTEA.decrypt(challengeReverseData , challengeKey);
        	
        	byte[] reverseEncryptedChallengeData = XXTEA.changeEndian(encryptedChallengeData);
        	// The input is replaced only after the whole chain succeeds; a non-integer key element
        	// is logged, and the original challenge bytes are returned unchanged.
        	challengeData = reverseEncryptedChallengeData;
        	
        } catch (JSONException e) {
			Log.d("SironaSDK", "JSONArray error" + e);
		}
        
        return challengeData;
	}
    
    /**
     * Places byte i of the input at position challengeKeyEncryptKey[i] of the output. The input
     * may be no longer than that table, or the lookup throws.
     */
    public byte[] decryptChallengeKey(byte[] sironaEncryptedKey) {
        byte[] challengeDecryptedKey = new byte[sironaEncryptedKey.length];
        
        for(int i = 0; i < sironaEncryptedKey.length; i++) {
        	int index = SironaSdk.challengeKeyEncryptKey[i];
        	byte value = sironaEncryptedKey[i];
        	challengeDecryptedKey[index] = value;
        }
        
		return challengeDecryptedKey;

	}

}
