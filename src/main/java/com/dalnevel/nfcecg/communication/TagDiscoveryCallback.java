/*
 * Receives reader-mode tag discoveries and decides whether to start a TagDispatchTask thread for
 * its owner, based on the owner's state.
 */
package com.dalnevel.nfcecg.communication;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

class TagDiscoveryCallback implements NfcAdapter.ReaderCallback {
	final NFCCommunication owner;
	
	TagDiscoveryCallback(NFCCommunication caller){
		owner = caller;
	}
	
	@Override
	public void onTagDiscovered(Tag tag) {
		if(owner.getState() != NFCCommunication.STATE_COMPLETE
				&& owner.getState() != NFCCommunication.STATE_CANCEL){
			
			// In NONE, only every fourth discovery starts a read, after which the count resets.
			// RECONNECTING starts a read at once so it can resume. READY and READING discoveries
			// are dropped.
			if(owner.getState() == NFCCommunication.STATE_NONE){
				owner.discoveryCount++;
				if(owner.discoveryCount >= 4){
					owner.discoveryCount = 0;
					Thread readingThread = new Thread(
							owner.new TagDispatchTask(tag)); 
					readingThread.setName("ReadingTagThread!!");
					readingThread.start();
				}
			}
			else if(owner.getState() == NFCCommunication.STATE_RECONNECTING){
				Thread readingThread = new Thread(
						owner.new TagDispatchTask(tag)); 
				
				readingThread.setName("ReadingTagThread!!");
				
				readingThread.start();
			}
		}
	}

}
