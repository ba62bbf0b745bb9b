/*
 * Streams ECG samples from an NFC card reader to the web view through one long-lived Cordova
 * callback. The init action creates an NFCCommunication on first use, registers this plugin as its
 * listener and resumes it, then leaves the callback open. The listener methods later push status
 * strings and each decoded sample onto that saved callback, until a read complete or cancel closes
 * it. Activity resume and pause are forwarded to the reader, and resume happens only when an
 * enabled NFC adapter exists. disconnect force-stops and pauses the reader.
 */
package ca.com.veldetra;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.dalnevel.algorithm.CalcHRStress;
import com.dalnevel.nfcecg.communication.NFCCommunication;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class RefitSdk extends CordovaPlugin implements NFCCommunication.OnNFCCommListener {
	
	private CalcHRStress mHrCal = null;
	
	/**
	 * Static and shared by all instances; every listener event writes to whichever callback the
	 * last action stored.
	 */
	private static CallbackContext mCallbackContextSaved;
	
	/**
	 * Created lazily by initNFCComm, so it stays null until init runs or the activity resumes with
	 * NFC enabled.
	 */
	protected NFCCommunication mNFC;
	
	private ArrayList<Integer> ecgArray = new ArrayList<Integer>();
	
	public RefitSdk() {
		super();
		mNFC = null;
	}
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
	
    /**
     * Returns false for any action other than init and disconnect, so Cordova reports it as
     * unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean result = false;
    	
    	if (action.equals("init")) {
            mCallbackContextSaved = callbackContext;
            
            // The reader is created only once; later init calls just resume the same one.
            if(mNFC == null)
    			initNFCComm(cordova.getActivity());
    		mNFC.onResume();
    		
            // NO_RESULT with keep-callback sends nothing yet but keeps the callback open for the
            // NFC events that follow.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
        }
    	else if (action.equals("disconnect")) {
            // The disconnect callback replaces the saved one and is closed right after the reader
            // stops.
            mCallbackContextSaved = callbackContext;
            
    		nfcDisable();
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);
            mCallbackContextSaved.sendPluginResult(pluginResult);
            result = true;
    	}
    	
		return result;
    }
    
	/**
	 * Splits a received block into two-byte samples and sends each one as its own result. The
	 * counter fires on every second byte and takes the pair just passed, so 4 bytes give samples
	 * from bytes 0-1 and 2-3, and an odd trailing byte is ignored. Each decoded value is
	 * subtracted from 1024, so 300 becomes 724.
	 */
	private void parsingData(byte[] datas) {
		int subCnt = 0;
			
		for (byte rawdata : datas) {
			subCnt++;
			
			// Every two bytes form one raw sample
			if(subCnt % 2 == 0) {
			
				byte[] rawevery = { datas[subCnt-2], datas[subCnt-1] };
				
				int invEcg = NFCCommunication.getRawToEcg(rawevery);
				int ecg = 1024 - invEcg;
				
				Log.d("RefitSdk", String.format("%d = 1024 - 0x%X", ecg, invEcg));
				
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ecg);
		        // Keep-callback so that later samples and the end events still reach JavaScript.
		        pluginResult.setKeepCallback(true);
		        mCallbackContextSaved.sendPluginResult(pluginResult);
			}
		}
	}
	
	private void analysisHrStress(int subCnt, int ecg) {
	}

	private void updateValues(int hr, float stress) {
	}
	
	private void updateLast() {
	}
	
	//NFC Communication Listeners: >-------------------------------------->

	//END: CARD READ FINISHED SUCCESSFULLY
	@Override
	public void OnTagReadComplete(ArrayList<Byte> tagData) {
		Log.d("RefitSdk", "OnTagReadComplete");
		
		// Final message: keep-callback false closes the callback, so later events on it are not
		// delivered.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "RECORDING_COMPLETE");
        pluginResult.setKeepCallback(false);
        mCallbackContextSaved.sendPluginResult(pluginResult);
	}

	//END: CARD READ ABORTED
	@Override
	public void OnTagReadCanceled(ArrayList<Byte> tagData) {
		Log.d("RefitSdk", "OnTagReadCanceled");
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "RECORDING_CANCELLED");
        pluginResult.setKeepCallback(false);
        mCallbackContextSaved.sendPluginResult(pluginResult);
	}

	//START: CARD FOUND
	@Override
	public void OnTagFinded(String type) {
		Log.d("RefitSdk", "onTagFinded");
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "REFIT_FOUND");
        pluginResult.setKeepCallback(true);
        mCallbackContextSaved.sendPluginResult(pluginResult);
	}

	//START: APP CLOSED OR STARTED USING THE CARD
	@Override
	public void OnTagState(int state) {
		String stateString = String.valueOf(state);
		PluginResult pluginResult = null;
		
		// STATE_NONE and any unlisted state are only logged; the reading and complete states are
		// also sent, and both keep the callback open.
		switch(state){
		case NFCCommunication.STATE_NONE:
			stateString = "CLOSING_APP";
			break;
		case NFCCommunication.STATE_READING:
			stateString = "MEASURE_STARTED";
			
			pluginResult = new PluginResult(PluginResult.Status.OK, stateString);
	        pluginResult.setKeepCallback(true);
	        mCallbackContextSaved.sendPluginResult(pluginResult);
	        
			break;
		case NFCCommunication.STATE_COMPLETE:
			stateString = "MEASURE_ENDED";
			
			pluginResult = new PluginResult(PluginResult.Status.OK, stateString);
	        pluginResult.setKeepCallback(true);
	        mCallbackContextSaved.sendPluginResult(pluginResult);
	        
			break;
		}
		
		Log.d("RefitSdk", stateString);
	}

	@Override
	public void OnReciveData(byte[] data) {
		parsingData(data);
	}
	
	//Main Activity Events: >-------------------------------------->
	
	@Override
    public void onResume(boolean multitasking) {
		Log.d("RefitSdk", "onResume");
		// Resumes only when an enabled adapter exists, creating the reader if init never ran.
		if(nfcActivation()) {
			if(mNFC == null)
				initNFCComm(cordova.getActivity());
			mNFC.onResume();
		}
    }
	
	@Override
    public void onPause(boolean multitasking) {
		Log.d("RefitSdk", "onPause");
		// Pausing is skipped when no reader has been created yet.
		if(mNFC != null)
			mNFC.onPause();
    }
	
	@Override
    public void onNewIntent(Intent intent) {
		//Nothing
    }
	
	//Other: >-------------------------------------->
	
	private void initNFCComm(Context context) {
		Log.d("RefitSdk", "initNFCComm");
		
		mNFC = new NFCCommunication(context);
		mNFC.setOnNFCCommListener(this);
	}

	/**
	 * Returns false when the device has no NFC adapter; otherwise returns whether it is switched
	 * on.
	 */
	public boolean nfcActivation() {
		Log.d("RefitSdk", "nfcActivation");
		
		NfcAdapter nfcAdpater = NfcAdapter.getDefaultAdapter(cordova.getActivity().getApplicationContext());
		
		return nfcAdpater != null? nfcAdpater.isEnabled() : false;
	}

	public void nfcDisable() {
		// Stops any read in progress before pausing, and does nothing before the reader exists.
		if(mNFC != null){
			mNFC.forceStop();
			mNFC.onPause();
		}
	}
	
	public void nfcEnable() {
		if(mNFC != null)
			mNFC.onResume();
	}
}
