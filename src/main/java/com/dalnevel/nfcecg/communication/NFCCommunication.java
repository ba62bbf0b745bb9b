/*
 * Reads a sequence of page responses from an NFC-A or NFC-B tag and reports progress to one
 * listener. A tag arrives either through reader mode, where TagDiscoveryCallback starts a
 * TagDispatchTask, or through an intent passed to processingIntent; both resolve the tag
 * technology and call dispatchTag. dispatchTag runs a blocking read loop on that worker thread.
 * The loop sends a three-byte command, advances it after each response, and stops when it matches
 * runtimeSetting, when a cancel is requested, or when an I/O error occurs. After an I/O error the
 * state becomes RECONNECTING and a TimeoutTask waits for a new discovery to resume from
 * savedHeader.
 */
package com.dalnevel.nfcecg.communication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class NFCCommunication {
	/**
	 * Callbacks are invoked from worker threads (the AsyncTask background thread, reading threads
	 * and the timeout thread), never from the thread that created this object.
	 */
	public interface OnNFCCommListener{
		public void OnTagFinded(String detail);
		public void OnTagState(int state);
		public void OnReciveData(byte[] dataPacket);
		public void OnTagReadComplete(ArrayList<Byte> list);
		public void OnTagReadCanceled(ArrayList<Byte> list);
	}
	
	public final static int NFC_REQUEST = 10000;
	/**
	 * Every state change goes through setState, which also reports the new value through
	 * OnTagState.
	 */
	public final static int STATE_NONE = 2000;
	public final static int STATE_READY = 2001;
	public final static int STATE_READING = 2002;
	public final static int STATE_CANCEL  = 2003;
	public final static int STATE_RECONNECTING = 2004;	
	public final static int STATE_COMPLETE = 2005;
	//////////////////////////////////////////////////////////////////////////
	public final static int RT_10 = 100;
	public final static int RT_20 = 101;
	public final static int RT_30 = 102;
	public final static int RT_40 = 103;

	private final static byte[][] readCommands = new byte[][] {	
		{ (byte) 0x93, (byte) 0x20 },
		{ (byte) 0x95, (byte) 0x20 },
		{ (byte) 0x97, (byte) 0x20 }
	};
	private final static byte[][] altReadCommands = new byte[][] { 
		{ (byte) 0x93, (byte) 0x70 }, 
		{ (byte) 0x95, (byte) 0x70 },
		{ (byte) 0x97, (byte) 0x70 } 
	};	
	private final static byte[] initCommand =  new byte[] {
		(byte)0xA0, (byte)0x00, (byte)0x01, (byte)0x80, (byte)0x00, 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };	
	/**
	 * Starting read command; bytes 1 and 2 form a counter that processResponse advances after each
	 * response.
	 */
	private final static byte[] pageHeader =new byte[] { 
		(byte)0x30, (byte)0x10, (byte)0x0 };
	
	private final static byte[] expectedPrefix = new byte[] { 
		(byte)0xC0, (byte)0x00 };
	
	/**
	 * Stop targets: a read completes when bytes 1 and 2 of the command equal the pair that
	 * setRuntime copied into runtimeSetting.
	 */
	public final static byte[] SEC_40 =new byte[] { 0x4E, (byte)0x80 };
	public final static byte[] SEC_30 =new byte[] { 0x3E, (byte)0xE0 };
	public final static byte[] SEC_20 =new byte[] { 0x2F, (byte)0x40 };
	public final static byte[] SEC_10 =new byte[] { 0x1F, (byte)0xA0 };
	
	/**
	 * Holds the SEC_30 values until setRuntime overwrites it in place, so it must stay two bytes
	 * long.
	 */
	private byte[] runtimeSetting = new byte[]{ 0x3E, (byte)0xE0  };
	
	/**
	 * Set once a read has prepared its command, so a reconnect can resume from savedHeader;
	 * setState clears it on NONE, CANCEL and COMPLETE.
	 */
	private boolean headerReady = false;
	/**
	 * Copy of the next command to send, set when a read starts and updated after every response.
	 */
	private byte[] savedHeader= { 0x00, 0x00, 0x00 };
	
	private OnNFCCommListener listener = null;
	private Context context = null;
	private NfcAdapter nfcAdapter = null;
	private PendingIntent pendingIntent = null;
	private ArrayList<Byte> receivedBytes = new ArrayList<Byte>();
	private IntentFilter[] intentFilters = null;
	private String[][] techLists = null;
	/**
	 * Set by forceStop and cleared by dispatchTag before each new read; the read loops poll it
	 * after every transceive.
	 */
	private boolean cancelRequested = false;
	/**
	 * True while a TimeoutTask is polling; it stops an I/O error outside READING from starting a
	 * second timer.
	 */
	private boolean timeoutRunning = false;
	private int state = STATE_NONE; 
	/**
	 * Package-private so TagDiscoveryCallback can count discoveries made in STATE_NONE.
	 */
	int discoveryCount = 0;
	private NfcAdapter.ReaderCallback readerCallback = new TagDiscoveryCallback(this);
	
	
	/**
	 * The context must be an Activity, because onPause and onResume cast it to one.
	 */
	public NFCCommunication(Context context){		
		this.context = context;
		this.nfcAdapter =  NfcAdapter.getDefaultAdapter(context);		
		Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
		this.intentFilters = new IntentFilter[] { 			
			new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
	    this.techLists = new String[][] {  
	    	{ NfcA.class.getName() }, 
	    	{ NfcB.class.getName() } };
	    	    
	}
	
	// 10002 = NfcA, 10003 = NfcB, 10001 = any other technology
	private int resolveTechType(String[] techList){
		int result = 10001;
		for(String tech : techList){
			if(tech.equals(NfcA.class.getName())){
				result = 10002; break;
			}
			else if(tech.equals(NfcB.class.getName())){
				result = 10003; break;
			}			
		}		
		return result;
	}
	
	/**
	 * Handles an intent delivered to the activity: it builds a tag description, reports it through
	 * OnTagFinded, then runs the blocking read on the pool thread.
	 */
	private class IntentReadTask extends AsyncTask<Intent, Void, Void> {
		@Override
		protected void onPreExecute() {
			Thread.currentThread().setName("ReadingTask<Intent>");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Intent... params) {
			
			Intent passedIntent 	= params[0];			
			Tag tag 				= passedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			StringBuilder sb 		= new StringBuilder();			
    		
			if(tag != null){
				byte[] tagId = tag.getId();
    			sb.append("********Tag ID********\n");
    			for(byte bt : tagId){
    				sb.append(Byte.toString(bt));    				
    			}
    			sb.append("\n********Tag supported technologies********\n");
    			for(String tech : tag.getTechList()){
    				sb.append(tech + "\n");
    			}
			}
			
			if(passedIntent.getAction() == NfcAdapter.ACTION_NDEF_DISCOVERED){				
				if(listener != null){
					sb.append("********Tag Action********\n" 
						+ NfcAdapter.ACTION_NDEF_DISCOVERED + "\n");
					listener.OnTagFinded(sb.toString());
				}
				
				dispatchTag(resolveTechType(tag.getTechList()), tag);	
			}
			else if(passedIntent.getAction() == NfcAdapter.ACTION_TECH_DISCOVERED){
				if(listener != null){
					sb.append("********Tag Action********\n" 
						+ NfcAdapter.ACTION_TECH_DISCOVERED + "\n");
					listener.OnTagFinded(sb.toString());
				}
				
				dispatchTag(resolveTechType(tag.getTechList()), tag);
			}
			else if (passedIntent.getAction() == NfcAdapter.ACTION_TAG_DISCOVERED) {	    		
				if(listener != null){
					sb.append("********Tag Action********\n" 
						+ NfcAdapter.ACTION_TAG_DISCOVERED + "\n");					
					listener.OnTagFinded(sb.toString());
				}
	    		
	    		dispatchTag(resolveTechType(tag.getTechList()), tag);	    		
	    	}
			
			return null;
		}
	};
	
	/**
	 * Runs a read on its own thread; TagDiscoveryCallback creates it for each accepted discovery.
	 */
	class TagDispatchTask implements Runnable{
		private Tag tag = null;
		
		public TagDispatchTask(Tag tag){
			this.tag = tag;			
		}
		
		@Override
		public void run() {
			
			// The tag is described only for a fresh read; a discovery in RECONNECTING goes
			// straight to dispatchTag without OnTagFinded.
			if((getState() == STATE_NONE) || (getState() == STATE_READY)){
				StringBuilder sb 	= new StringBuilder();				
				
				if(tag != null){
					byte[] tagId = tag.getId();
	    			sb.append("********Tag ID********\n");
	    			for(byte bt : tagId){
	    				sb.append(Byte.toString(bt));    				
	    			}
	    			sb.append("\n********Tag supported technologies********\n");
	    			for(String tech : tag.getTechList()){
	    				sb.append(tech + "\n");
	    			}
				}
				
				if(listener != null){					
					sb.append("********Tag Action********\n" 
							+ NfcAdapter.ACTION_TECH_DISCOVERED + "\n");
						listener.OnTagFinded(sb.toString());					
				}
			}
			
			dispatchTag(resolveTechType(tag.getTechList()), tag);	
		}
	}
	
	/**
	 * Clearing headerReady on reset and end states makes the next NfcA read send initCommand and
	 * restart from pageHeader.
	 */
	private void setState(int state){

		switch(state){		
			case STATE_NONE:
				this.headerReady = false;
				break;
				
			case STATE_CANCEL:
				this.headerReady = false;
				break;
				
			case STATE_COMPLETE:
				this.headerReady = false;
				break;
		}
		
		this.state = state;
		
		if(listener != null){
			listener.OnTagState(state);
		}
	}
	
	
	/**
	 * Clears the cancel flag before each read so that an earlier forceStop does not end the new
	 * read at once.
	 */
	private void dispatchTag(int techType, Tag tag){
		
		try{
			if(techType == 10002){
				this.cancelRequested = false;		
				this.readNfcA(tag);
			}
			
			if(techType == 10003){			
				this.cancelRequested = false;			
				this.readNfcB(tag);
			}			
		}
		catch(InterruptedException e){			
			if(listener != null){
				listener.OnTagReadCanceled(this.receivedBytes);				
			}
			e.printStackTrace();
			
		}catch(IOException e){
			// An error while READING means the tag was lost in mid-read: the state moves to
			// RECONNECTING and a three-second timer with code 20002 starts, expecting a
			// rediscovery to resume the read.
			if(getState() == STATE_READING){
				setState(STATE_RECONNECTING);
				Thread timeoutTh = new Thread(new TimeoutTask(3, 20002));
				timeoutTh.setName("Timeout Thread!");
				timeoutTh.start();
			}
			else{
				// Outside READING, a timer starts only if the read was not cancelled and no timer
				// is already running.
				if((getState() != STATE_CANCEL) && this.timeoutRunning == false){
					setState(STATE_RECONNECTING);
					Thread timeoutTh = new Thread(new TimeoutTask(3, 20001));
					timeoutTh.setName("Timeout Thread!");
					timeoutTh.start();				
				}
			}
			e.printStackTrace();
		}
	}
	
	private void readNfcA(Tag tag) throws IOException, InterruptedException{
		NfcA nfcA = null;		
		
		nfcA = NfcA.get(tag);
		
		if (nfcA != null){
			nfcA.connect();			
			if (nfcA.isConnected()) {					
				
				byte[] curCommand = new byte[pageHeader.length];
				
				// The read resumes from savedHeader only when reconnecting with a prepared header;
				// otherwise it sends the init command, waits 80 ms and restarts from pageHeader.
				if((getState() == STATE_RECONNECTING) && this.headerReady){
					System.arraycopy(savedHeader, 0, curCommand, 0, pageHeader.length);
				}
				else{
					receivedBytes = new ArrayList<Byte>();
					//Init command
					nfcA.transceive(initCommand);					
					Thread.sleep(80);					
					System.arraycopy(pageHeader, 0, curCommand, 0, pageHeader.length);
					System.arraycopy(pageHeader, 0, savedHeader, 0, pageHeader.length);
				}
				
				headerReady = true;
				
				setState(STATE_READING);
								
				// Sending read command
				while (nfcA.isConnected()) {
					// processResponse changes curCommand in place, so each pass sends the next
					// command.
					byte[] response = nfcA.transceive(curCommand);
										
					// The cancel flag is checked after transceive, so the response just received
					// is dropped without reaching processResponse.
					if (cancelRequested) {		
						setState(STATE_CANCEL);
						
						if(listener != null){
							listener.OnTagReadCanceled(this.receivedBytes);
						}
						
						break;
					}

					if (processResponse(curCommand, response)) {					
						//Complete
						setState(STATE_COMPLETE);
						
						if(listener != null){
							listener.OnTagReadComplete(this.receivedBytes);
						}
												
						break;
					}				
					Thread.sleep(35);
				}
			}			
			nfcA.close();
		}		
	}
	
	
	/**
	 * Advances the counter and returns true when it reaches runtimeSetting. Byte arithmetic wraps
	 * byte 2, so starting from {0x30,0x10,0x00}, sixteen calls take byte 2 from 0x10 through 0xF0
	 * back to 0x00 and raise byte 1 to 0x11. Byte 2 only ever holds multiples of 0x10, so a target
	 * whose second byte is not one is never reached. With the default {0x3E,0xE0}, completion
	 * comes after 46*16+14 = 750 responses.
	 */
	private boolean processResponse(byte[] header, byte[] data){
		boolean result = true;
		
		if(listener != null){
			listener.OnReciveData(data);
		}
		for(byte bt : data){
			receivedBytes.add(bt);
		}
		
		header[2] += 0x10;
			
		if(header[2] == 0x00){
			header[1]++;
		}						
		
		// Saved after each response so that a reconnect sends the command for the next page
		// instead of repeating this one.
		System.arraycopy(header, 0, savedHeader, 0, 3);
		
		
		if(header[1] == runtimeSetting[0] && header[2] == runtimeSetting[1]){
			result = true;
		}
		else{
			result = false; 
		}
		
		return result;
	}
	
	/**
	 * Builds the attach command from the first four tag ID bytes, so the ID must have at least
	 * four. Like readNfcA, it resumes only when reconnecting with a prepared header.
	 */
	private void readNfcB(Tag tag) throws IOException, InterruptedException{
		NfcB nfcB = null;
		byte[] id = tag.getId();
		nfcB = NfcB.get(tag);
		if (nfcB != null){
			nfcB.connect();
			if (nfcB.isConnected()) {

				byte[] curCommand = new byte[pageHeader.length];
				
				if((getState() == STATE_RECONNECTING) && this.headerReady){
					System.arraycopy(savedHeader, 0, curCommand, 0, pageHeader.length);
				}
				else{	
					receivedBytes = new ArrayList<Byte>();
					//Attach Command		
					byte flag = 0x00;
					byte param = 0x08;
					byte[] attachCmd = new byte[] {0x1d, id[0], id[1], id[2], id[3], flag, param, 0x01, 0x00};
					nfcB.transceive(attachCmd);
					
					//Init command
					nfcB.transceive(initCommand);					
					Thread.sleep(100);
					
					System.arraycopy(pageHeader, 0, curCommand, 0, pageHeader.length);
					System.arraycopy(pageHeader, 0, savedHeader, 0, pageHeader.length);
				}
				
				headerReady = true;
				
				setState(STATE_READING);				
				
				while (nfcB.isConnected()) {
					byte[] response = nfcB.transceive(curCommand);										
					boolean completed = processResponse(curCommand, response);
					
					// A cancel ends in STATE_CANCEL and OnTagReadCanceled, as in readNfcA.
					if(cancelRequested == true){
						setState(STATE_CANCEL);
						
						if(listener != null){
							listener.OnTagReadCanceled(this.receivedBytes);
						}
						
						break;
					}
					
					if(completed){	
						setState(STATE_COMPLETE);
						
						if(listener != null){
							listener.OnTagReadComplete(this.receivedBytes);
						}
						
						break;
					}
										
					Thread.sleep(35);
				}
				nfcB.close();
			}
		}
	}	
	
	/**
	 * Combines two bytes as an unsigned big-endian value from 0 to 65535; data must hold at least
	 * two bytes. For example, {0x01, (byte)0xFF} gives first=1 and second=-1+256=255, so the
	 * result is 256+255 = 511.
	 */
	public static int getRawToEcg(byte[] data){
		int result = 0;
		int first = 0;
		int second = 0;
		
		first = data[0];
		second = data[1];
		
		if(first < 0){
			first += 256;
		}
		
		if(second < 0){
			second += 256;
		}
		
		result = (first * 256) + second;
		
		return result;
	}
	
	/**
	 * STATE_CANCEL also makes TagDiscoveryCallback ignore tags until initTagState, onPause or
	 * onResume resets the state to NONE.
	 */
	public void forceStop(){
		this.cancelRequested = true;
		setState(NFCCommunication.STATE_CANCEL);
	}
	
	public int getState(){
		return this.state;
	}
		
	public void initTagState(){
		setState(STATE_NONE);
	}
	
	public void onPause(){
		if(this.nfcAdapter != null){
			this.nfcAdapter.disableReaderMode((Activity)context);
		}
		setState(STATE_NONE);
	}
	
	/**
	 * Reader mode is limited to types A and B and skips the NDEF check, so discoveries go to
	 * readerCallback.
	 */
	public void onResume(){
		if(this.nfcAdapter != null){
			this.nfcAdapter.enableReaderMode((Activity)context, readerCallback, 
				NfcAdapter.FLAG_READER_NFC_A 
			    | NfcAdapter.FLAG_READER_NFC_B 
			    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK 
			    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
			    null);
		}
		setState(STATE_NONE);
	}
	
	/**
	 * Uses the thread-pool executor, so this read does not wait behind other AsyncTasks.
	 */
	public void processingIntent(Intent intent){
		new IntentReadTask().executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR, intent);
	}
	
	public void setOnNFCCommListener(OnNFCCommListener listener){
		this.listener = listener;
	}
	
	public void setRuntime(int code){
		switch(code){
			case RT_10:
				System.arraycopy(SEC_10, 0, runtimeSetting, 0, SEC_10.length);
				break;
				
			case RT_20:
				System.arraycopy(SEC_20, 0, runtimeSetting, 0, SEC_20.length);
				break;
				
			case RT_30:
				System.arraycopy(SEC_30, 0, runtimeSetting, 0, SEC_30.length);
				break;
				
			case RT_40:
				System.arraycopy(SEC_40, 0, runtimeSetting, 0, SEC_40.length);
				break;
				
				default:
				System.arraycopy(SEC_10, 0, runtimeSetting, 0, SEC_10.length);
		}
	}
	
	/**
	 * Waits for a reconnect read to reach READING. It polls every 100 ms for timeoutTime*10 ticks,
	 * so 3 gives 30 ticks, about three seconds. If that runs out, it sets CANCEL and reports a
	 * cancel; codes 20001 and 20002 are handled the same way.
	 */
	private class TimeoutTask implements Runnable{
		private int timeoutCode = 0;
		private int maxWaitTicks = 0;
		
		public TimeoutTask(int timeoutTime, int code){
			this.timeoutCode = code;
			this.maxWaitTicks = timeoutTime * 10;
		}
		
		@Override
		public void run() {			
			int cnt = 0;			
			boolean result = true;
			
			timeoutRunning = true;
			
			// The loop ends as soon as a resumed read on another thread sets STATE_READING.
			while(getState() != STATE_READING){
				
				try{
					Thread.sleep(100);
					cnt++;
					
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				
				if(cnt == this.maxWaitTicks){
					setState(STATE_CANCEL);
					result = false;
					break;
				}
			}
			
			timeoutRunning = false;
			
			if(result == false){
				if(this.timeoutCode == 20001){
					setState(STATE_CANCEL);
					
					if(listener != null){
						listener.OnTagReadCanceled(receivedBytes);				
					}										
				}
				else{
					setState(STATE_CANCEL);
					
					if(listener != null){
						listener.OnTagReadCanceled(receivedBytes);				
					}							
				}
			}
		}		
	}
}
