/*
 * Drives PelicanDevice jobs through the TGBleManager singleton on Robolectric's Bluetooth shadows,
 * with the nested Band standing in for the peer's GATT. connect starts a looper thread whose
 * handler copies each message into messages and registers this test on the EventBus so onEvent
 * fills events. It then feeds a scan result, connects and wraps the new gatt in a Band. Tests call
 * device methods, then poll messages, events and the Band's logged writes for up to 15 s. Band
 * answers token writes with a programmed read-back and hands handshake writes to onCommand, which
 * tests set to reply through send.
 */
package com.obrozo.blecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.obrozo.blecommunication.base.DeviceType;
import com.obrozo.blecommunication.base.PelicanEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ConnectionStateChangedEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Pelican jobs through TGBleManager, with a shadow band that answers the library's writes.
 */
@RunWith(RobolectricTestRunner.class)
public class PelicanDeviceTest {

    /**
     * The handler stores copies made with Message.obtain, because the looper recycles a Message
     * after dispatch. The copy-on-write list lets the test thread poll while the handler thread
     * appends.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Appended by the onEvent methods on whatever thread posts; read by bondResults, tokenEvent
     * and awaitState.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private HandlerThread handlerThread;
    private TGBleManager manager;
    private PelicanDevice device;
    private Band band;

    /**
     * EventBus finds these methods by parameter type once connect has registered this instance.
     */
    public void onEvent(BondEvent event) {
        events.add(event);
    }

    public void onEvent(ConnectionStateChangedEvent event) {
        events.add(event);
    }

    /**
     * Undoes state that outlives the test instance: the TGBleManager singleton, the static
     * pollCount and the handler thread.
     */
    @After
    public void tearDown() {
        // Unregistering first keeps later tests' events out of this instance's list.
        EventBus.getDefault().unregister(this);
        manager.reset();
        // Clears the handler before its thread is quit below.
        manager.setHandler(null);
        // The device's monitor thread outlives the test; parted from the manager it stays idle.
        manager.device = null;
        device.bleManager = null;
        // pollCount is static, so a count left from this test would carry into the next one.
        PelicanDevice.pollCount = 0;
        handlerThread.quit();
    }

    @Test
    public void takeBondStoresAndReportsTheTokenTheBandAccepts() throws Exception {
        connectAndBond();

        assertTrue(device.isBond());
        // After bonding, the token must match in three places: the BLE_BOND_TOKEN event, the
        // device and a POTENTIAL_BOND message.
        awaitState(12);
        Object token = tokenEvent().getValue();
        assertNotNull(token);
        assertEquals(token, device.getBondToken());
        assertEquals(token, await(PelicanDevice.POTENTIAL_BOND, PelicanDevice.BLE_BOND_TOKEN).obj);
        // the band got that token, not a fixed one
        assertArrayEquals(Arrays.copyOf(((String) token).getBytes(), 16), Arrays.copyOfRange(band.written.get(uuid("D4")), 1, 17));
        // The stored serial is the value the Band gave its 2A25 characteristic.
        assertEquals("PB0000012345", device.prefs.bondedSerial);
    }

    @Test
    public void bandAnswerToTheTokenDecidesTheBondResult() throws Exception {
        connect();
        // Each bond call sets the byte Band puts at index 19 of the token read-back, so 0xff,
        // 0xfe, 0xfe and 0 map to four different errors.
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch, bond((byte) 0xff));
        // 0xfe: an unbonded band (advertised id "0…") calls the token malformed, a bonded one is taken
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat, bond((byte) 0xfe));
        device.setMode(1);
        // After setMode(1) the same 0xfe answer is reported as already bonded instead of a bad
        // format.
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded, bond((byte) 0xfe));
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut, bond((byte) 0));

        // None of the failed bonds moves the connection off state 5, stores a token or posts a
        // token event.
        assertEquals(5, manager.getConnectionState());
        assertNull(device.getBondToken());
        assertNull(tokenEvent());
    }

    @Test
    public void firstMonitorPassReadsTheBatterySetsTheRecordTimeAndTheClock() throws Exception {
        // Here device.ready is left false, so the monitor's first pass runs alongside the bond.
        connect();
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted, bond((byte) 1));

        // The arg1 being matched is the level itself: 87, as set on the Band's 2A19
        // characteristic.
        assertEquals(87, await(PelicanDevice.MSG_BATTERY_LEVEL, 87).arg1);
        assertEquals(87, device.getBatteryLevel());
        awaitState(13);
        awaitCommand(0x06);
        // stored mode 1 gives 30 s, sent as one 30 s unit
        assertEquals(1, awaitCommand(0x13)[6]);

        byte[] time = band.awaitWrite("D1");
        // ByteBuffer reads big-endian, so bytes 10 to 13 of the D1 write are taken as epoch
        // seconds and checked to within a minute of now.
        long seconds = ByteBuffer.wrap(time, 10, 4).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        // The top three bits of byte 19 must hold a value from 1 to 7.
        int weekday = (time[19] & 0xff) >> 5;
        assertTrue(weekday >= 1 && weekday <= 7);
    }

    @Test
    public void syncDeliversNewRecordsSignedAndReportsNormal() throws Exception {
        connectAndBond();
        // The two start times are 600 s apart, and the stored timestamp equals the older one, so
        // only the newer record is new.
        long old = 1700000000L;
        long recent = 1700000600L;
        device.prefs.setTimeStamp(old);
        // recorded at UTC-03:30, -14 quarter hours
        byte[] recentHeader = ecgRecord(recent, 40, 72);
        recentHeader[16] = (byte) 0xF2;
        // Command byte 2 picks the reply. 0x07 gets a flash header with size 100 that echoes
        // session byte 3; 0x03 starts the stored stream.
        band.onCommand = command -> {
            int session = command[3] & 0xff;
            if (command[2] == 0x07) {
                band.send("F9", flashHeader(100, session));
            } else if (command[2] == 0x03) {
                // onCommand runs inside Band.onCharacteristicWrite, before the library hears of
                // the write, and send calls the library on the caller's thread. A new thread lets
                // the stream arrive after that write callback returns.
                new Thread(() -> {
                    // The stream holds an all-0xFF packet, then the old header with 20 sample
                    // bytes in one packet, then the recent header with 40 sample bytes over two
                    // packets.
                    band.send("F5", filled(20, 0xff));
                    band.send("F5", ecgRecord(old, 20, 60));
                    band.send("F5", samples(9, 9, 9, 9, 9, 9, 9, 9, 9, 9));
                    band.send("F5", recentHeader);
                    band.send("F5", samples(0x8000, 0xffff, 0x7fff, 1, 0, 0x8001, 2, 3, 4, 5));
                    band.send("F5", samples(6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
                    sleep(400);
                    // The ending header carries the stored session counter with all eight bits
                    // flipped; a counter of 5 becomes 0xFA.
                    band.send("F9", flashHeader(100, device.prefs.sessionCounter ^ 0xff));
                }).start();
            }
        };

        assertEquals(TGReturnCode.SUCCESS, device.startSyncData());

        assertEquals(PelicanEnumInfo.TGsyncResult.TGsyncResultNormal,
                await(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_RESULT).obj);
        // The received count matches the size 100 sent in the flash headers.
        assertEquals(100, await(PelicanDevice.MSG_TRANSFER_REPORT, PelicanDevice.MSG_SYNC_ECG_RECV).arg2);
        // the record already synced is left out
        List<Integer> values = new ArrayList<>();
        // Collects ECG sample values from every recorded message, in arrival order.
        for (Message m : messages) {
            if (m.what == PelicanDevice.MSG_HISTORY_ECG && m.arg1 == PelicanDevice.MSG_HISTORY_ECG_SAMPLE) {
                values.add(m.arg2);
            }
        }
        // Twenty values come from the recent record's two packets read as signed 16-bit: 0x8000 is
        // -32768, 0xffff is -1 and 0x8001 is -32767.
        assertEquals(List.of(-32768, -1, 32767, 1, 0, -32767, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15), values);
        // The timestamp string begins with the recent record's start, 1700000600, in
        // year_month_day_hour_minute_second form.
        assertTrue(((String) await(PelicanDevice.MSG_HISTORY_ECG, PelicanDevice.MSG_HISTORY_ECG_TS).obj)
                .startsWith("2023_11_14_22_23_20"));
        assertEquals(256, await(PelicanDevice.MSG_HISTORY_ECG, PelicanDevice.MSG_HISTORY_ECG_SAMPLERATE).arg2);
        // Byte 16 holds -14 quarter hours, which is 14 × 15 = 210 minutes and so shows as offset
        // -0330.
        assertTrue(((String) await(PelicanDevice.MSG_HISTORY_ECG, PelicanDevice.MSG_HISTORY_ECG_COMMENT).obj)
                .contains("offset: -0330\n"));
        // The final heart rate is byte 17 of the recent header.
        assertEquals(72, await(PelicanDevice.MSG_HISTORY_ECG, PelicanDevice.MSG_HISTORY_ECG_FINALHR).arg2);
        assertEquals(PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally,
                await(PelicanDevice.MSG_HISTORY_ECG, PelicanDevice.MSG_HISTORY_ECG_STOP).obj);
        // After the sync, the stored timestamp has moved to the newest record's start.
        assertEquals(recent, device.prefs.timeStamp);
    }

    @Test
    public void realTimeEcgStreamsSignedSamplesUntilStopped() throws Exception {
        connectAndBond();
        // Only the start command 0x01 gets an answer: one F4 packet of ten samples.
        band.onCommand = command -> {
            if (command[2] == 0x01) {
                band.send("F4", samples(0x8000, 0xfffe, 0x7fff, 3, 4, 5, 6, 7, 8, 9));
            }
        };

        assertEquals(TGReturnCode.SUCCESS, device.startRealTimeECG());
        assertEquals(-32768, await(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_SAMPLE).arg2);
        assertEquals(256, await(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_SAMPLERATE).arg2);
        // Stopping yields a normal STOP message and a 0x02 command, and leaves the busy status
        // free.
        device.stopRealTimeECG();

        assertEquals(PelicanEnumInfo.TGecgResult.TGecgTerminatedNormally,
                await(PelicanDevice.MSG_REALTIME_ECG, PelicanDevice.MSG_REALTIME_ECG_STOP).obj);
        awaitCommand(0x02);
        assertEquals(TGBusyStatus.BUSY_STATUS_FREE, manager.getBusyStatus());
    }

    @Test
    public void recordTimeIsSentInThirtySecondUnitsWithTodaysDate() throws Exception {
        connectAndBond();

        // 95 s is sent as 3 thirty-second units.
        assertEquals(TGReturnCode.SUCCESS, device.setECGRecordTime(95));

        assertEquals(1, await(PelicanDevice.MSG_SET_ECG_RECORD_TIME_RESULT, 1).arg1);
        Calendar today = Calendar.getInstance();
        // Bytes 3 to 6 of the 0x13 frame hold the two-digit year, the month (Calendar counts
        // months from 0, hence +1), the day of the month and the unit count.
        assertArrayEquals(new byte[] {(byte) (today.get(Calendar.YEAR) % 100),
                (byte) (today.get(Calendar.MONTH) + 1), (byte) today.get(Calendar.DATE), 3},
                Arrays.copyOfRange(awaitCommand(0x13), 3, 7));
        // The same unit count is also stored in the preferences.
        assertEquals(3, device.prefs.preferences.getInt("PelicanNS000-056", 0));
    }

    @Test
    public void eraseSendsTheCommandAndReportsWhenTheBandIsFree() throws Exception {
        connectAndBond();

        assertEquals(TGReturnCode.SUCCESS, device.eraseData());

        // While the erase is pending, a sync is refused with BUSY.
        assertEquals(TGReturnCode.BUSY, device.startSyncData());
        assertEquals(PelicanEnumInfo.TGeraseResult.TGeraseResultNormal, await(PelicanDevice.MSG_DATA_ERASED, 0).obj);
        awaitCommand(0x05);
        assertEquals(TGBusyStatus.BUSY_STATUS_FREE, manager.getBusyStatus());
    }

    /** Scans, connects and lets the band's GATT come up, until state 5. */
    private void connect() throws Exception {
        handlerThread = new HandlerThread("pelican");
        handlerThread.start();
        // The handler runs on its own looper thread, which tearDown quits.
        Handler handler = new Handler(handlerThread.getLooper(), msg -> messages.add(Message.obtain(msg)));
        EventBus.getDefault().register(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before initTGBleManager is called.
        shadowOf(adapter).setEnabled(true);
        manager = TGBleManager.getInstance();
        assertEquals(TGReturnCode.SUCCESS, manager.initTGBleManager(
                RuntimeEnvironment.getApplication(), adapter, handler, DeviceType.DEVICE_TYPE_PELICAN));
        device = (PelicanDevice) manager.getDevice();

        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        manager.startScan();
        // The advertisement is a list of length, type and data records. First come 8 bytes of type
        // 9 (complete local name) holding Pelican, then 9 bytes of type 0xFF
        // (manufacturer-specific data) holding the 8-byte id.
        byte[] advert = {8, 9, 'P', 'e', 'l', 'i', 'c', 'a', 'n', 9, (byte) 0xff, '0', '1', '2', '3', '4', '5', '6', '7'};
        // The scan callback is called directly, as if the adapter had seen this advertisement.
        manager.leScanCallback.onLeScan(peer, -50, advert);
        assertEquals(TGReturnCode.SUCCESS, manager.candidateConnect(peer));
        // Band must wrap the gatt the manager creates, so this waits up to 5 s for it; on timeout
        // Band is built on null.
        long end = System.currentTimeMillis() + 5000;
        while (manager.gatt == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        band = new Band(manager.gatt);
        // The simulated link-up reaches the library through Band, which by now holds the library's
        // callback.
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        awaitState(5);
    }

    /** Connects and bonds; with the monitor's first pass marked done, the job does not queue behind it. */
    private void connectAndBond() throws Exception {
        connect();
        device.ready = true;
        assertEquals(PelicanEnumInfo.TGbondResult.TGbondResultTokenAccepted, bond((byte) 1));
    }

    /** takeBond with the band answering the token read-back with the given byte 19. */
    private Object bond(byte answer) throws Exception {
        // Counting first picks this call's result even when earlier bonds in the same test have
        // already reported.
        int before = bondResults().size();
        band.tokenAnswer = answer;
        assertEquals(TGReturnCode.SUCCESS, device.takeBond());
        long end = System.currentTimeMillis() + 15000;
        while (bondResults().size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // If nothing arrives within 15 s, get throws IndexOutOfBoundsException rather than an
        // assertion error.
        return bondResults().get(before);
    }

    /**
     * Returns BLE_DID_BOND results in posting order.
     */
    private List<Object> bondResults() {
        List<Object> results = new ArrayList<>();
        for (Object e : events) {
            if (e instanceof BondEvent && ((BondEvent) e).getEventType() == PelicanDevice.BLE_DID_BOND) {
                results.add(((BondEvent) e).getResult());
            }
        }
        return results;
    }

    /**
     * Returns the first token event, or null when none has been posted.
     */
    private BondEvent tokenEvent() {
        for (Object e : events) {
            if (e instanceof BondEvent && ((BondEvent) e).getEventType() == PelicanDevice.BLE_BOND_TOKEN) {
                return (BondEvent) e;
            }
        }
        return null;
    }

    private void awaitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Each pass scans every event from the start, so a state reached before the call also
        // counts.
        while (System.currentTimeMillis() < end) {
            for (Object e : events) {
                if (e instanceof ConnectionStateChangedEvent && ((ConnectionStateChangedEvent) e).getCurState() == state) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no state " + state);
    }

    /**
     * Returns the earliest message with this what and arg1; if that pair repeats, later copies are
     * never returned.
     */
    private Message await(int what, int arg1) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (Message m : messages) {
                if (m.what == what && m.arg1 == arg1) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what + "/" + arg1);
    }

    /** The handshake frame the band got with this command code. */
    private byte[] awaitCommand(int code) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (byte[] frame : band.commands) {
                // Frames are 0x77, length, command and payload, so the command code sits at index
                // 2.
                if (frame[0] == 0x77 && frame[2] == code) {
                    return frame;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no command " + code);
    }

    private static byte[] flashHeader(int size, int session) {
        // Byte 0 is 1, the size is a big-endian int at bytes 5 to 8, and byte 19 holds the
        // session.
        byte[] header = ByteBuffer.allocate(20).put(0, (byte) 1).putInt(5, size).array();
        header[19] = (byte) session;
        return header;
    }

    private static byte[] ecgRecord(long start, int sampleBytes, int heartRate) {
        // The layout is ECGF at bytes 0 to 3, start seconds at 8 to 11, the sample byte count at
        // 12 to 15 and the heart rate at 17. Byte 16 stays 0 unless the caller sets it.
        return ByteBuffer.allocate(20).put("ECGF".getBytes()).putInt(8, (int) start).putInt(12, sampleBytes)
                .put(17, (byte) heartRate).array();
    }

    /**
     * Up to ten big-endian shorts fill the 20 bytes; fewer leave trailing zeros, and more overflow
     * the buffer.
     */
    private static byte[] samples(int... values) {
        ByteBuffer packet = ByteBuffer.allocate(20);
        for (int value : values) {
            packet.putShort((short) value);
        }
        return packet.array();
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Turns an interruption into a test failure.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Two-character ids use the vendor base; all others use the Bluetooth base UUID, such as 2902
     * for the notification descriptor and 2A19 for battery level.
     */
    private static UUID uuid(String id) {
        return id.length() == 2 ? UUID.fromString("039AFF" + id + "-2C94-11E3-9E06-0002A5D5C51B")
                : UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }

    /**
     * The band's GATT: one service with the characteristics the library looks up. It answers a
     * token write with the read-back byte 19, hands each handshake command to onCommand, and
     * sends notifications through the library's callback.
     */
    private static final class Band extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        /**
         * The callback the library registered, taken in the constructor before Band replaces it.
         */
        final BluetoothGattCallback library;
        final BluetoothGattService service = new BluetoothGattService(uuid("A0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final List<byte[]> commands = new CopyOnWriteArrayList<>();
        /**
         * The last value written per characteristic, cloned because the characteristic object is
         * reused.
         */
        final Map<UUID, byte[]> written = new ConcurrentHashMap<>();
        /**
         * Put in byte 19 of the next token read-back.
         */
        volatile byte tokenAnswer;
        volatile Consumer<byte[]> onCommand = command -> { };

        Band(BluetoothGatt gatt) {
            this.gatt = gatt;
            // This must run before setGattCallback(this) below; otherwise library would be this
            // Band itself.
            this.library = shadowOf(gatt).getGattCallback();
            add("2A25", "PB0000012345".getBytes());
            for (String info : new String[] {"2A24", "2A26", "2A27", "2A28", "2A29"}) {
                add(info, "1.0".getBytes());
            }
            add("2A19", new byte[] {87});
            add("D4", new byte[20]);
            for (String id : new String[] {"A0", "A1", "D1", "F4", "F5", "F6", "F8", "F9"}) {
                // These stay without a value until the library writes one or send sets one.
                add(id, null);
            }
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(this);
        }

        private void add(String id, byte[] value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets a 2902 descriptor that the library can write to enable
            // notifications.
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            if (value != null) {
                c.setValue(value);
            }
            service.addCharacteristic(c);
        }

        /**
         * Delivers the value synchronously on the caller's thread.
         */
        void send(String id, byte[] value) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid(id));
            c.setValue(value);
            library.onCharacteristicChanged(gatt, c);
        }

        byte[] awaitWrite(String id) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                if (written.containsKey(uuid(id))) {
                    return written.get(uuid(id));
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no write to " + id);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Recorded before the D4 value is replaced, so written keeps the token the library
            // sent.
            written.put(c.getUuid(), c.getValue().clone());
            if (c.getUuid().equals(uuid("D4"))) {
                // A later read then returns 20 bytes, all zero except byte 19.
                byte[] answer = new byte[20];
                answer[19] = tokenAnswer;
                c.setValue(answer);
            } else if (c.getUuid().equals(uuid("A0"))) {
                byte[] command = c.getValue().clone();
                commands.add(command);
                onCommand.accept(command);
            }
            // The library learns of the write only after Band has logged it and run onCommand.
            library.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            library.onDescriptorWrite(g, d, status);
        }
    }
}
