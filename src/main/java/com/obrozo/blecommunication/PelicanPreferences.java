/*
 * Holds bond and session settings in public fields and copies each setter's value into the app's
 * default SharedPreferences under its own key. Every setter updates the field, writes through one
 * shared editor and commits synchronously before returning. Assigning a field directly changes
 * only memory, and nothing here reads stored values back, so fields start from their Java defaults
 * or the values given.
 */
package com.obrozo.blecommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PelicanPreferences {

	public boolean enabled;
	public long elapsedTime;
	SharedPreferences.Editor editor;
	public String bondedAddress;
	/**
	 * Starts with this default until setBondToken is called.
	 */
	public String bondToken = "TESTsecurityTEST";
	public String bondedSerial;
	public long timeStamp;
	/**
	 * Multiplied by 30 for the record time the monitor thread sets, so the default 1 gives 30.
	 */
	public int mode = 1;
	public int sessionCounter;
	SharedPreferences preferences;
	public boolean bonded;

	public PelicanPreferences(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is reused for every write.
		this.editor = this.preferences.edit();
	}

	/**
	 * Clears the time stamp, session counter and elapsed time. Each setter commits separately, so
	 * three synchronous writes happen here.
	 */
	public final void reset()
	{
		setTimeStamp(0L);
		setSessionCounter(0);
		this.elapsedTime = 0;
		this.editor.putLong("PelicanNS000-049", this.elapsedTime);
		this.editor.commit();
	}

	public final void setSessionCounter(int sessionCounter)
	{
		this.sessionCounter = sessionCounter;
		this.editor.putInt("PelicanNS000-054", sessionCounter);
		this.editor.commit();
	}

	public final void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
		this.editor.putLong("PelicanNS000-043", timeStamp);
		this.editor.commit();
	}

	public final void setBondedAddress(String bondedAddress)
	{
		this.bondedAddress = bondedAddress;
		this.editor.putString("PelicanNS000-040", bondedAddress);
		this.editor.commit();
	}

	public final void setBondToken(String bondToken)
	{
		this.bondToken = bondToken;
		this.editor.putString("PelicanNS000-041", bondToken);
		this.editor.commit();
	}

	public final void setBondedSerial(String bondedSerial)
	{
		this.bondedSerial = bondedSerial;
		this.editor.putString("PelicanNS000-042", bondedSerial);
		this.editor.commit();
	}
}
