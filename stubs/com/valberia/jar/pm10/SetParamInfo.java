/*
 * Stand-in for part of the maker's binary jar com.valberia.jar.pm10, which can't be had: the PM10
 * settings that PM10Sdk sets, with only the members it calls. Written from its callers.
 */
package com.valberia.jar.pm10;

/** The device's settings; DeviceCommand.SET_PARAM sends them. */
public class SetParamInfo {
	/** How long the device records. */
	public enum SaveTimeChoose {
		SECONDS_30, SECONDS_60, MINUTES_5
	}

	private SaveTimeChoose mSaveTime;
	private int mCurrentLanguage;
	private boolean mWaveFilter;
	private boolean mAntialias;
	private boolean mMeasureMode;
	private boolean mHeartbeatSound;
	private boolean mShieldAnalyseSet;

	public SaveTimeChoose getSaveTime() {
		return mSaveTime;
	}

	public void setSaveTime(SaveTimeChoose saveTime) {
		mSaveTime = saveTime;
	}

	public int getCurrentLanguage() {
		return mCurrentLanguage;
	}

	public void setCurrentLanguage(int currentLanguage) {
		mCurrentLanguage = currentLanguage;
	}

	public boolean getWaveFilter() {
		return mWaveFilter;
	}

	public void setWaveFilter(boolean waveFilter) {
		mWaveFilter = waveFilter;
	}

	public boolean getAntialias() {
		return mAntialias;
	}

	public void setAntialias(boolean antialias) {
		mAntialias = antialias;
	}

	public boolean getMeasureMode() {
		return mMeasureMode;
	}

	public void setMeasureMode(boolean measureMode) {
		mMeasureMode = measureMode;
	}

	public boolean getHeartbeatSound() {
		return mHeartbeatSound;
	}

	public void setHeartbeatSound(boolean heartbeatSound) {
		mHeartbeatSound = heartbeatSound;
	}

	public boolean getShieldAnalyseSet() {
		return mShieldAnalyseSet;
	}

	public void setShieldAnalyseSet(boolean shieldAnalyseSet) {
		mShieldAnalyseSet = shieldAnalyseSet;
	}

	/**
	 * The settings as packets carry them: save time (its ordinal), language, then one byte of
	 * flags: wave filter, antialias, measure mode, heartbeat sound, shield analyse (bits 0-4).
	 */
	byte[] toBody() {
		int flags = (mWaveFilter ? 1 : 0) | (mAntialias ? 2 : 0) | (mMeasureMode ? 4 : 0)
				| (mHeartbeatSound ? 8 : 0) | (mShieldAnalyseSet ? 16 : 0);
		return new byte[] { (byte) mSaveTime.ordinal(), (byte) mCurrentLanguage, (byte) flags };
	}

	/** Reads the settings from a body laid out as toBody writes it, starting at pack[from]. */
	void readBody(byte[] pack, int from) {
		mSaveTime = SaveTimeChoose.values()[pack[from]];
		mCurrentLanguage = pack[from + 1];
		int flags = pack[from + 2];
		mWaveFilter = (flags & 1) != 0;
		mAntialias = (flags & 2) != 0;
		mMeasureMode = (flags & 4) != 0;
		mHeartbeatSound = (flags & 8) != 0;
		mShieldAnalyseSet = (flags & 16) != 0;
	}
}
