package com.obrozo.blecommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Device side settings. Every setter stores its value in the default SharedPreferences as well.
 */
final class DeviceSettings {
    public int firstValue;
    public int secondValue;
    public int thirdValue;
    public int fourthValue;
    public int fifthValue;
    public int sixthValue;
    public int alarmFlags;
    public boolean alarmConfigured;
    public boolean alarmPending;
    public long alarmTime;
    public int seventhValue;
    public int eighthValue;
    public int ninthValue;
    public int tenthValue;
    public int eleventhValue;
    public int twelfthValue;
    public String firstText;
    public String secondText;
    public boolean firstFlag;
    public String thirdText;
    public long firstDailyTime;
    public long secondDailyTime;
    public long fourthDailyTime;
    public int firstDailyCount;
    public int secondDailyCount;
    public int thirdDailyCount;
    public int fourthDailyCount;
    public int fifthDailyCount;
    public int sixthDailyCount;
    public long thirdDailyTime;
    public long fifthDailyTime;
    public boolean secondFlag;
    public int thirteenthValue;
    public int fourteenthValue;
    public boolean savedFlag;
    public int fifteenthValue;
    public int savedValue;
    public int sixteenthValue;
    public int seventeenthValue;
    public int eighteenthValue;
    public boolean thirdFlag;
    public boolean fourthFlag;
    /**
     * Every setter goes through this one editor and calls commit(), so each change is written
     * synchronously on the calling thread before the setter returns.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public DeviceSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * Keys "NS000-050" to "NS000-055" hold the six daily counts in order; changing a key string
     * leaves the old stored value orphaned.
     */
    public final void setFirstDailyCount(int firstDailyCount) {
        this.firstDailyCount = firstDailyCount;
        editor.putInt("NS000-050", firstDailyCount);
        editor.commit();
    }

    // Clears all daily values; the pending alarm is dropped if it repeats or its time has passed.
    public final void resetDailyValues(long time) {
        setFirstDailyTime(0L);
        setSecondDailyTime(0L);
        setFirstDailyCount(0);
        setSecondDailyCount(0);
        setThirdDailyCount(0);
        setFourthDailyCount(0);
        setFifthDailyCount(0);
        setSixthDailyCount(0);
        setThirdDailyTime(0L);
        setFourthDailyTime(0L);
        setFifthDailyTime(0L);
        // Bit 0 of alarmFlags marks a repeating alarm; the pending flag survives only for a
        // non-repeating alarm whose time is still ahead of the given time.
        if ((alarmFlags & 1) == 1 || time > alarmTime) {
            setAlarmPending(false);
        }
    }

    public final void setFirstText(String firstText) {
        this.firstText = firstText;
        editor.putString("NS000-040", firstText);
        editor.commit();
    }

    public final void setSavedFlag(boolean savedFlag) {
        this.savedFlag = savedFlag;
        editor.putBoolean("NS000-024", savedFlag);
        editor.commit();
    }

    public final void setSecondDailyCount(int secondDailyCount) {
        this.secondDailyCount = secondDailyCount;
        editor.putInt("NS000-051", secondDailyCount);
        editor.commit();
    }

    /**
     * Daily times are stored under keys 043, 044, 045, 048 and 049; 046 and 047 are not used in
     * this class.
     */
    public final void setFirstDailyTime(long firstDailyTime) {
        this.firstDailyTime = firstDailyTime;
        editor.putLong("NS000-043", firstDailyTime);
        editor.commit();
    }

    public final void setSecondText(String secondText) {
        this.secondText = secondText;
        editor.putString("NS000-041", secondText);
        editor.commit();
    }

    /**
     * Read by SyncThread: while this is false and the static alarm hour, minute or second is out
     * of range, a profile update waits for the alarm.
     */
    public final void setAlarmConfigured(boolean configured) {
        alarmConfigured = configured;
        editor.putBoolean("NS000-03A", configured);
        editor.commit();
    }

    public final void setThirdDailyCount(int thirdDailyCount) {
        this.thirdDailyCount = thirdDailyCount;
        editor.putInt("NS000-052", thirdDailyCount);
        editor.commit();
    }

    public final void setSecondDailyTime(long secondDailyTime) {
        this.secondDailyTime = secondDailyTime;
        editor.putLong("NS000-044", secondDailyTime);
        editor.commit();
    }

    public final void setThirdText(String text) {
        thirdText = text;
        editor.putString("NS000-042", text);
        editor.commit();
    }

    /**
     * Also cleared by SyncThread after it finishes waiting for an alarm during a profile update.
     */
    public final void setAlarmPending(boolean pending) {
        alarmPending = pending;
        editor.putBoolean("NS000-03B", pending);
        editor.commit();
    }

    public final void setFourthDailyCount(int fourthDailyCount) {
        this.fourthDailyCount = fourthDailyCount;
        editor.putInt("NS000-053", fourthDailyCount);
        editor.commit();
    }

    public final void setThirdDailyTime(long thirdDailyTime) {
        this.thirdDailyTime = thirdDailyTime;
        editor.putLong("NS000-045", thirdDailyTime);
        editor.commit();
    }

    public final void setFifthDailyCount(int fifthDailyCount) {
        this.fifthDailyCount = fifthDailyCount;
        editor.putInt("NS000-054", fifthDailyCount);
        editor.commit();
    }

    public final void setFourthDailyTime(long fourthDailyTime) {
        this.fourthDailyTime = fourthDailyTime;
        editor.putLong("NS000-048", fourthDailyTime);
        editor.commit();
    }

    public final void setSixthDailyCount(int sixthDailyCount) {
        this.sixthDailyCount = sixthDailyCount;
        editor.putInt("NS000-055", sixthDailyCount);
        editor.commit();
    }

    public final void setFifthDailyTime(long fifthDailyTime) {
        this.fifthDailyTime = fifthDailyTime;
        editor.putLong("NS000-049", fifthDailyTime);
        editor.commit();
    }

    public final void setSavedValue(int savedValue) {
        this.savedValue = savedValue;
        editor.putInt("NS000-026", savedValue);
        editor.commit();
    }
}
