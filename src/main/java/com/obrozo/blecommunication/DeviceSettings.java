/*
 * Holds band settings and the latest synced readings in public fields. Setters write each value
 * through one shared editor and commit it at once. reset clears the daily readings and, depending
 * on the alarm repeat bit and syncTime, the repeatSynced flag. The constructor only opens the
 * default preferences, so fields start at Java defaults until a setter runs or code assigns them
 * directly.
 */
package com.obrozo.blecommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Device side settings. Every setter stores its value in the default SharedPreferences as well.
 */
final class DeviceSettings {
    public int goalSteps;
    public int goalDurationHour;
    public int goalDurationMinute;
    public int goalDurationSecond;
    public int alarmHour;
    public int alarmMinute;
    /**
     * Only bit 0 is read in this class.
     */
    public int alarmRepeat;
    /**
     * SyncThread reads this flag: while it is false, an alarm time outside 0-23 h or 0-59 min and
     * s makes that thread wait for the alarm.
     */
    public boolean alarmSynced;
    public boolean repeatSynced;
    /**
     * reset compares this with the time it is given; nothing in this class assigns it.
     */
    public long syncTime;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int firstLimit;
    public int secondLimit;
    public String bondedAddress;
    public String bondedSerial;
    public boolean bonded;
    public String bondToken;
    public long lastSyncTime;
    public long lastStepTime;
    public long lastEcgTime;
    public int lastSteps;
    public int lastCalories;
    public int lastDistance;
    public int lastActiveTime;
    public int sessionCounter;
    public int lastHeartRate;
    public long lastSleepTime;
    public long lastSleepEndTime;
    public boolean female;
    public int height;
    public int weight;
    public boolean bandOnRight;
    public int walkingStepLength;
    public int runningStepLength;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public boolean displayTime24Hour;
    public boolean displayImperialUnits;
    SharedPreferences prefs;
    /**
     * One editor is reused by all setters, and each setter commits right after its put, so no edit
     * is left pending between calls.
     */
    SharedPreferences.Editor editor;

    public DeviceSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public final void setLastSteps(int lastSteps) {
        this.lastSteps = lastSteps;
        // These key strings are what persist; renaming one leaves values stored earlier unread
        // under the old key.
        editor.putInt("NS000-050", lastSteps);
        // commit() writes synchronously and blocks the calling thread until storage is updated.
        editor.commit();
    }

    // Clears all daily values; the pending alarm is dropped if it repeats or its time has passed.
    public final void reset(long time) {
        // Each setter commits on its own, so this performs eleven separate writes in this order.
        setLastSyncTime(0L);
        setLastStepTime(0L);
        setLastSteps(0);
        setLastCalories(0);
        setLastDistance(0);
        setLastActiveTime(0);
        setSessionCounter(0);
        setLastHeartRate(0);
        setLastSleepTime(0L);
        setLastEcgTime(0L);
        setLastSleepEndTime(0L);
        // Bit 0 of alarmRepeat marks a repeating alarm; the pending flag survives only for a
        // non-repeating alarm whose time is still ahead of the given time.
        if ((alarmRepeat & 1) == 1 || time > syncTime) {
            // Example: with alarmRepeat 0 and syncTime 500, reset(400) keeps the flag and
            // reset(600) clears it; with alarmRepeat 1 any time clears it.
            setRepeatSynced(false);
        }
    }

    public final void setBondedAddress(String bondedAddress) {
        this.bondedAddress = bondedAddress;
        // Android treats putString with a null value as removing the key.
        editor.putString("NS000-040", bondedAddress);
        editor.commit();
    }

    public final void setBandOnRight(boolean bandOnRight) {
        this.bandOnRight = bandOnRight;
        editor.putBoolean("NS000-024", bandOnRight);
        editor.commit();
    }

    public final void setLastCalories(int lastCalories) {
        this.lastCalories = lastCalories;
        editor.putInt("NS000-051", lastCalories);
        editor.commit();
    }

    public final void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        editor.putLong("NS000-043", lastSyncTime);
        editor.commit();
    }

    public final void setBondedSerial(String bondedSerial) {
        this.bondedSerial = bondedSerial;
        editor.putString("NS000-041", bondedSerial);
        editor.commit();
    }

    public final void setAlarmSynced(boolean configured) {
        alarmSynced = configured;
        editor.putBoolean("NS000-03A", configured);
        editor.commit();
    }

    public final void setLastDistance(int lastDistance) {
        this.lastDistance = lastDistance;
        editor.putInt("NS000-052", lastDistance);
        editor.commit();
    }

    public final void setLastStepTime(long lastStepTime) {
        this.lastStepTime = lastStepTime;
        editor.putLong("NS000-044", lastStepTime);
        editor.commit();
    }

    public final void setBondToken(String text) {
        bondToken = text;
        editor.putString("NS000-042", text);
        editor.commit();
    }

    /**
     * Cleared by reset, and by SyncThread after it has waited for an alarm.
     */
    public final void setRepeatSynced(boolean pending) {
        repeatSynced = pending;
        editor.putBoolean("NS000-03B", pending);
        editor.commit();
    }

    public final void setLastActiveTime(int lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
        editor.putInt("NS000-053", lastActiveTime);
        editor.commit();
    }

    public final void setLastSleepTime(long lastSleepTime) {
        this.lastSleepTime = lastSleepTime;
        editor.putLong("NS000-045", lastSleepTime);
        editor.commit();
    }

    public final void setSessionCounter(int sessionCounter) {
        this.sessionCounter = sessionCounter;
        editor.putInt("NS000-054", sessionCounter);
        editor.commit();
    }

    public final void setLastEcgTime(long lastEcgTime) {
        this.lastEcgTime = lastEcgTime;
        editor.putLong("NS000-048", lastEcgTime);
        editor.commit();
    }

    public final void setLastHeartRate(int lastHeartRate) {
        this.lastHeartRate = lastHeartRate;
        editor.putInt("NS000-055", lastHeartRate);
        editor.commit();
    }

    public final void setLastSleepEndTime(long lastSleepEndTime) {
        this.lastSleepEndTime = lastSleepEndTime;
        editor.putLong("NS000-049", lastSleepEndTime);
        editor.commit();
    }

    public final void setRunningStepLength(int runningStepLength) {
        this.runningStepLength = runningStepLength;
        editor.putInt("NS000-026", runningStepLength);
        editor.commit();
    }
}
