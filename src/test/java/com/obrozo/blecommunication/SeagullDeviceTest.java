/*
 * Drives a SeagullDevice taken from the TGBleManager singleton under Robolectric, and checks that
 * what one path writes is what another path reads. Most tests write through a setter or a
 * DeviceSettings method. They then build a fresh device with newDevice and read the value back
 * from its settings, so the check covers what carries over from one device to the next within a
 * test. The ECG test instead feeds raw packets to the static parser and records each handler event
 * as a string.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.SeagullEnumInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Values that one member of SeagullDevice stores under a preference key and another member reads
 * under the name DeviceSettings gives that key; and the ECG history decode.
 */
@RunWith(RobolectricTestRunner.class)
public class SeagullDeviceTest {

    /**
     * Enables the shadowed default adapter, initialises the manager for the Seagull type and casts
     * the device it holds; each call re-runs initTGBleManager, and the tests read a later device's
     * settings to see what an earlier one stored.
     */
    private static SeagullDevice newDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        TGBleManager manager = TGBleManager.getInstance();
        manager.initTGBleManager(RuntimeEnvironment.getApplication(), adapter, null, DeviceType.DEVICE_TYPE_SEAGULL);
        return (SeagullDevice) manager.getDevice();
    }

    @Test
    public void bondAndSessionStoredByTheTasksComeBackInTheNextDevice() {
        DeviceSettings settings = newDevice().settings;
        // as BondTask stores a granted bond and SyncDataTask the sync session id
        settings.setBondedSerial("SN-0042");
        settings.setBondToken("token-7");
        settings.setSessionCounter(90);

        // The token comes back through the device getter, while the serial and counter are read
        // straight from the fields of the next device's settings.
        SeagullDevice next = newDevice();
        assertEquals("token-7", next.getBondToken());
        assertEquals("SN-0042", next.settings.bondedSerial);
        assertEquals(90, next.settings.sessionCounter);
    }

    @Test
    public void vibrationScheduleSetByTheLsqsSettersIsWhatTheSettingsRecordReads() {
        SeagullDevice device = newDevice();
        device.setVibrationLSQSFirstHour(22);
        device.setVibrationLSQSFirstMinute(30);
        device.setVibrationLSQSSecondHour(6);
        device.setVibrationLSQSSecondMinute(15);
        device.setVibrationLSQSFirstThreshold(4000);
        device.setVibrationLSQSSecondThreshold(2500);

        // The first LSQS hour and minute land in the start fields, the second ones in the end
        // fields, and the two thresholds in firstLimit and secondLimit.
        DeviceSettings settings = newDevice().settings;
        assertEquals(22, settings.startHour);
        assertEquals(30, settings.startMinute);
        assertEquals(6, settings.endHour);
        assertEquals(15, settings.endMinute);
        assertEquals(4000, settings.firstLimit);
        assertEquals(2500, settings.secondLimit);
    }

    @Test
    public void timerAndAlarmSentFlagsSurviveTheSettersTheConstructorReplays() {
        SeagullDevice device = newDevice();
        device.setGoalDurationHour(5);
        DeviceSettings settings = device.settings;
        // as GoalRequest marks the timer sent, with the alarm still to send
        settings.setAlarmSynced(true);
        settings.setRepeatSynced(false);

        DeviceSettings next = newDevice().settings;
        assertTrue(next.alarmSynced);
        assertFalse(next.repeatSynced);
    }

    @Test
    public void profileSettersMarkTheProfileForSyncThread() {
        SeagullDevice device = newDevice();
        // The flag is static, so it is cleared first; otherwise a value left by newDevice or an
        // earlier setter would pass the check on its own.
        SeagullDevice.profileUpdatePending = false;
        // Negating the current value makes sure the setter gets a real change.
        device.setFemale(!device.getFemale());
        assertTrue(SeagullDevice.profileUpdatePending);
    }

    @Test
    public void aBirthdayOnTheFirstOfThisMonthCountsItsYears() {
        SeagullDevice device = newDevice();
        Calendar today = Calendar.getInstance();
        // 28 years back, a year as leap as this one
        device.setBirthYear(today.get(Calendar.YEAR) - 28);
        // Calendar months count from 0, so one is added for the setter's month; with day 1, this
        // month's birthday has always passed, so the age must be exactly 28.
        device.setBirthMonth(today.get(Calendar.MONTH) + 1);
        device.setBirthDay(1);
        assertEquals(28, device.getAge());
    }

    @Test
    public void runningStepLengthZeroAlsoStoresTheWalkingLengthZero() {
        SeagullDevice device = newDevice();
        device.setWalkingStepLength(70);
        device.setRunningStepLength(90);
        // Walking 70, then running 90, then running 0 must leave both lengths stored as 0 on the
        // next device.
        device.setRunningStepLength(0);

        DeviceSettings settings = newDevice().settings;
        assertEquals(0, settings.walkingStepLength);
        assertEquals(0, settings.runningStepLength);
    }

    @Test
    public void releasingTheBondDropsTheSentMarkOfAOneOffAlarmThatHasPassed() {
        SeagullDevice device = newDevice();
        DeviceSettings settings = device.settings;
        // as GoalRequest marks a one-off alarm sent, with its time (in ms) an hour ago
        settings.alarmRepeat = 0;
        settings.syncTime = System.currentTimeMillis() - 3600000;
        settings.setRepeatSynced(true);

        // With alarmRepeat 0 and syncTime 3,600,000 ms in the past, releaseBond must clear
        // repeatSynced on this same settings object.
        device.releaseBond();
        assertFalse(settings.repeatSynced);
    }

    @Test
    public void ecgHistoryReportsTheDeclaredSamplesSignedAndARecordOnlyOnce() {
        SeagullDevice device = newDevice();
        List<String> events = new ArrayList<>();
        // the header event as its UTC offset and heart rate lines
        device.setTGBleHandler((what, arg, value, obj) -> events.add(what + "/" + arg + " " + (arg == 2
                ? ((String) obj).replaceAll("(?s).*offset: (\\S+)\n# fHR: (\\d+).*", "$1 $2") : value + " " + obj)));
        byte[] padding = new byte[20];
        // Only the first 8 bytes are 0xFF, and the expected list starts with the header's events,
        // so this packet must give none.
        Arrays.fill(padding, 0, 8, (byte) 0xFF);
        // start 1700000000 s, 6 bytes declared (three samples), UTC+08:15, heart rate 72
        byte[] header = {'E', 'C', 'G', 'F', 0, 0, 0, 0, 0x65, 0x53, (byte) 0xF1, 0, 0, 0, 0, 6, 0x21, 72, 0, 0};
        // Ten big-endian pairs, of which only the three declared are reported: 0x0001 is 1, 0xFFFE
        // is -2, 0x8000 is -32768.
        byte[] samples = {0, 1, (byte) 0xFF, (byte) 0xFE, (byte) 0x80, 0, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10};
        // 600 s later, one sample, UTC-03:30 (-14 quarter hours), heart rate 60
        byte[] later = {'E', 'C', 'G', 'F', 0, 0, 0, 0, 0x65, 0x53, (byte) 0xF3, 0x58, 0, 0, 0, 2, (byte) 0xF2, 60, 0, 0};

        // The repeated header and samples add no events, so a record is reported only once; the
        // last samples packet supplies the later record's one declared sample, 1.
        for (byte[] packet : new byte[][] {padding, header, samples, header, samples, later, samples}) {
            SeagullDevice.parseEcgHistory(device, packet);
        }
        String end = "118/4 0 " + SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
        // Each record gives its start time formatted in UTC, 118/1 with 256, the offset and heart
        // rate, one 118/3 per sample, 118/5 with the heart rate, then 118/4 with normal
        // termination.
        assertEquals(List.of("118/0 0 2023_11_14_22_13_20+0000", "118/1 256 null", "118/2 +0815 72", "118/3 1 null",
                "118/3 -2 null", "118/3 -32768 null", "118/5 72 null", end,
                "118/0 0 2023_11_14_22_23_20+0000", "118/1 256 null", "118/2 -0330 60", "118/3 1 null", "118/5 60 null", end), events);
    }
}
