/*
 * Drives the ObrozoSdk plug-in through Host. exec passes an action and a callback id, and
 * messages() drains the answers, each made of a status code, the callback id and a payload. Tests
 * scan for and connect to a FakeBand, then exercise bonding, history sync, firmware download and
 * disconnect. They check both the answers and what the band received or holds. Answers arrive
 * asynchronously, so messagesUntil and waitFor poll for up to 20 seconds, and the TGBleManager
 * singleton outlives each test.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrozo.blecommunication.FakeBand;
import com.obrozo.blecommunication.SeagullDevice;
import com.obrozo.blecommunication.TGBleManager;
import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obtevo.gmrpm.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** ObrozoSdk as the page calls it, with a shadow Seagull band (FakeBand) answering by UUID. */
@RunWith(RobolectricTestRunner.class)
public class ObrozoSdkTest {
    /**
     * The header message expected for the ECG record; its serial number is the one the band
     * reports on connect.
     */
    private static final String DATE = "{\"date\":\"2023_11_14_22_13_20+0000\",\"serialNumber\":\"SN-0042\"}";

    private final Host host = new Host();
    /**
     * The fake band; one test changes its id to draw a different bond error.
     */
    private final FakeBand band = new FakeBand("01234567");

    /** The plug-in stays subscribed to the library's EventBus; later tests must not meet it there. */
    @After
    public void unsubscribe() throws Exception {
        TGBleManager.getInstance().getEventBus().unregister(host.pluginManager().getPlugin("ObrozoSdk"));
    }

    /** Bridge messages until one starts with last, for up to 20 s. */
    private List<String> messagesUntil(String last) throws Exception {
        List<String> out = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Stops once the newest message starts with last; on timeout it returns what arrived, so
        // the assertion shows that instead of hanging.
        while (System.currentTimeMillis() < end && (out.isEmpty() || !out.get(out.size() - 1).startsWith(last))) {
            out.addAll(host.messages());
            Thread.sleep(20);
        }
        return out;
    }

    /**
     * Never fails by itself: on timeout it just returns, and the assertion that follows reports
     * the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private static SeagullDevice seagull() {
        return (SeagullDevice) TGBleManager.getInstance().getDevice();
    }

    private void scan() throws Exception {
        host.exec("ObrozoSdk", "startScan", "s", "[]");
        band.advertise();
        // Exactly one message, naming the advertised BeatBand, answers the scan.
        assertEquals(List.of("S01 s sBeatBand"), host.messages());
    }

    private void connect(String callbackId) throws Exception {
        host.exec("ObrozoSdk", "connect", callbackId, "[]");
        // Nothing else may arrive before the answer to the connect.
        assertEquals(List.of("S01 " + callbackId + " n12"), messagesUntil("S01 " + callbackId));
    }

    /** One ECG record of ten samples, with a pedometry, a diagnostic and a sleep record beside it. */
    private void bandRecords() {
        // The band's history lists; list 1 gets the ECG record, and its second entry holds the
        // samples.
        band.history.get(0).add(new byte[] {0, (byte) 0xEE, 0x65, 0x53, (byte) 0xF1, 0, 0, 100, 0, 50, 0, 70, 0, 10, 0, 80, 0, 5, 0x32, 1});
        band.history.get(1).add(new byte[] {'E', 'C', 'G', 'F', 0, 0, 0, 0, 0x65, 0x53, (byte) 0xF1, 0, 0, 0, 0, 20, 0, 72, 0, 0});
        // Ten big-endian signed 16-bit samples: 00 01 is 1, and FF FE is -2, which matches the
        // third value in ecgRecordMessages.
        band.history.get(1).add(new byte[] {0, 1, 0, 2, (byte) 0xFF, (byte) 0xFE, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10});
        band.history.get(2).add(new byte[] {0, (byte) 0xEE, 0x65, 0x53, (byte) 0xF1, 0, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        band.history.get(3).add(new byte[] {0, (byte) 0xEE, 0x65, 0x53, (byte) 0xF1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private static List<String> ecgRecordMessages() {
        // The header, then one message per sample in order, then the end marker; the other records
        // produce no message.
        List<String> expected = new ArrayList<>(List.of("S11 y " + DATE));
        for (int sample : new int[] {1, 2, -2, 4, 5, 6, 7, 8, 9, 10}) {
            expected.add("S11 y {\"data\":" + sample + "}");
        }
        expected.add("S11 y {\"endOfEcg\":1}");
        return expected;
    }

    @Test
    public void startScanAnswersBeatBandAndStopScanStopsIt() throws Exception {
        scan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        host.exec("ObrozoSdk", "startScan", "s2", "[]");
        // A second start adds no scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        host.exec("ObrozoSdk", "stopScan", "t", "[]");
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Neither the second start nor the stop answers with a message.
        assertEquals(List.of(), host.messages());
    }

    @Test
    public void connectReadsTheBandAndBondsWithANewToken() throws Exception {
        scan();
        connect("c");

        assertEquals("SN-0042", seagull().getHwSerialNumber());
        assertEquals("1.2.3", seagull().getFwVersion());
        assertEquals("Seagull", seagull().getHwModel());
        assertEquals("DVT2", seagull().getHwVersion());
        assertEquals("Obrozo", seagull().getHwManufacturer());
        assertNotNull(seagull().getBondToken());
        // The token write starts with 0x55 and carries the first 16 bytes of the new token.
        assertEquals(0x55, band.tokenWritten[0]);
        // the band keeps the new token, not a fixed one
        assertArrayEquals(Arrays.copyOf(seagull().getBondToken().getBytes(), 16), Arrays.copyOfRange(band.tokenWritten, 1, 17));
        // once bonded, the user profile and the goal go to the band
        waitFor(() -> band.written.contains(FakeBand.vendor("FFD2")));
        // The wait is for FFD2; both vendor characteristics must then have been written.
        assertTrue(band.written.containsAll(List.of(FakeBand.vendor("FFD1"), FakeBand.vendor("FFD2"))));
    }

    @Test
    public void connectWithTheStoredTokenBondsAgain() throws Exception {
        scan();
        connect("c");
        // The token stored by this first bond is the one expected on the reconnect.
        String token = seagull().getBondToken();
        host.exec("ObrozoSdk", "disconnect", "d", "[]");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // with no scan left over, the connect scans for the band itself; a disconnect stops that scan
        host.exec("ObrozoSdk", "connect", "c1", "[]");
        // Polls until the connect has registered its own scan.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        host.exec("ObrozoSdk", "disconnect", "d1", "[]");
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        host.exec("ObrozoSdk", "connect", "c2", "[]");
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Advertising only after that scan is registered lets it find the band.
        band.advertise();
        assertEquals(List.of("S01 c2 n12"), messagesUntil("S01 c2"));
        // bonded with the stored token, not a new one, and the band got that token
        assertEquals(token, seagull().getBondToken());
        assertArrayEquals(Arrays.copyOf(token.getBytes(), 16), Arrays.copyOfRange(band.tokenWritten, 1, 17));
    }

    @Test
    public void aRefusedBondAnswersItsResultByTheBandsMode() throws Exception {
        // A bond reply of 0xFE is refused; the error answered depends on the band's id.
        band.bondReply = 0xFE;
        scan();
        host.exec("ObrozoSdk", "connect", "c", "[]");
        assertEquals(List.of("F09 c sTGbondResultErrorBadTokenFormat"), messagesUntil("F09 c"));

        // Only the first digit of the id changes, and with it the error reported.
        band.id = "81234567";
        scan();
        host.exec("ObrozoSdk", "connect", "c2", "[]");
        assertEquals(List.of("F09 c2 sTGbondResultErrorTargetIsAlreadyBonded"), messagesUntil("F09 c2"));
    }

    @Test
    public void aSecondScanConnectsWithTheNameAndIdItSaw() throws Exception {
        host.exec("ObrozoSdk", "startScan", "s", "[]");
        // Another device shows up first in the same scan.
        FakeBand.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), "Other", "87654321");
        scan();
        connect("c");
        // The connect still reaches the band by its advertised name.
        assertEquals("BeatBand", seagull().getAdvName());
    }

    @Test
    public void aConnectToTheBandALaterScanMissedScansForItItself() throws Exception {
        scan();
        host.exec("ObrozoSdk", "startScan", "s2", "[]");
        // The later scan sees only the other device.
        FakeBand.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), "Other", "87654321");

        host.exec("ObrozoSdk", "connect", "c", "[]");
        // The connect therefore starts its own scan, and the band is advertised only after that.
        waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        band.advertise();
        assertEquals(List.of("S01 c n12"), messagesUntil("S01 c"));
    }

    @Test
    public void syncDataSendsTheEcgHistoryThenSuccessAndErasesIt() throws Exception {
        scan();
        connect("c");
        bandRecords();

        host.exec("ObrozoSdk", "syncData", "y", "[]");
        List<String> expected = ecgRecordMessages();
        expected.add("S01 y {\"success\":1}");
        assertEquals(expected, messagesUntil("S01 y"));
        waitFor(() -> band.erased);
        assertTrue(band.history.stream().allMatch(List::isEmpty));

        // the band now holds nothing
        waitFor(() -> TGBleManager.getInstance().getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE);
        // The second sync starts only after the manager reports itself free, and it answers
        // success with no records.
        host.exec("ObrozoSdk", "syncData", "y2", "[]");
        assertEquals(List.of("S01 y2 {\"success\":1}"), messagesUntil("S01 y2"));
    }

    @Test
    public void aSyncThatLosesDataIsStartedAgain() throws Exception {
        scan();
        connect("c");
        bandRecords();
        // the sleep record and the last separator are lost on the first transfer, and each sync
        // start is answered late
        band.dropNext = 2;
        band.headerDelay = 1500;

        host.exec("ObrozoSdk", "syncData", "y", "[]");
        List<String> expected = ecgRecordMessages();
        expected.add("S01 y {\"success\":1}");
        // Every record message still comes exactly once and in order, although the transfer ran
        // twice.
        assertEquals(expected, messagesUntil("S01 y"));
        // Code 7 is the command a sync sends first, as the abort test waits for it; two of them
        // mean one restart.
        assertEquals(2, band.commands.stream().filter(c -> c == 7).count());
        waitFor(() -> band.erased);
    }

    @Test
    public void disconnectDuringASyncAnswersAbort() throws Exception {
        scan();
        connect("c");
        // A silent band never answers, so the sync is still running when the disconnect comes.
        band.silent = true;
        host.exec("ObrozoSdk", "syncData", "y", "[]");
        // Waits until the sync's command has reached the band.
        waitFor(() -> band.commands.contains(7));

        host.exec("ObrozoSdk", "disconnect", "d", "[]");
        assertEquals(List.of("F09 y sTGsyncResultAbort"), messagesUntil("F09 y"));
    }

    /** A 2000-byte image: the file tag, then text, then spaces. */
    private File image(String name, String text) throws Exception {
        byte[] bytes = new byte[2000];
        Arrays.fill(bytes, (byte) ' ');
        byte[] head = ("NeuroBoy" + text).getBytes();
        System.arraycopy(head, 0, bytes, 0, head.length);
        // Written to the activity's files directory, which fwDown gets back as a directory and a
        // file name.
        File file = new File(host.activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void eachFirmwareDownloadChecksAndReportsItsOwnImage() throws Exception {
        scan();
        connect("c");
        // Waits for the band's battery level of 80 to be read before downloading.
        waitFor(() -> seagull().getBatteryLevel() == 80);
        List<Object> results = new CopyOnWriteArrayList<>();
        HandlerThread thread = new HandlerThread("download");
        thread.start();
        // Only messages with what 126 and arg1 0 are collected, and their obj is the download
        // result. The handler returns the result of add, true, to mark them handled.
        TGBleManager.getInstance().setHandler(new Handler(thread.getLooper(), m -> m.what == 126 && m.arg1 == 0 && results.add(m.obj)));
        // the band's hardware revision starts with D: an image holding the DVT1 tag but no vendor
        // text is refused near its end
        File tagged = image("tagged.bin", "DVT1");
        // fwDown is called on every poll until it returns SUCCESS, so the download starts once the
        // manager accepts it.
        waitFor(() -> seagull().fwDown(tagged.getParent(), tagged.getName()) == TGReturnCode.SUCCESS);
        waitFor(() -> results.size() == 1);
        assertEquals(List.of(SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile), results);

        // an image with neither is sent whole
        File plain = image("plain.bin", "");
        waitFor(() -> seagull().fwDown(plain.getParent(), plain.getName()) == TGReturnCode.SUCCESS);
        waitFor(() -> results.size() == 2);
        // The untagged image finishes normally and is reported as the second result.
        assertEquals(SeagullEnumInfo.TGdownResult.TGdownResultNormal, results.get(1));
        // Stops the handler thread the test started.
        thread.quit();
    }

    @Test
    public void disconnectAndCloseEndTheLink() throws Exception {
        scan();
        connect("c");
        // Kept so the connection can be checked after the plug-in has let go of it.
        BluetoothGatt gatt = band.gatt;

        host.exec("ObrozoSdk", "disconnect", "d", "[]");
        // disconnect ends the link but leaves the gatt open, with state DISCONNECTED.
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(TGBleManager.STATE_DISCONNECTED, TGBleManager.getInstance().getConnectionState());

        host.exec("ObrozoSdk", "close", "x", "[]");
        // Only close closes the gatt, giving state CLOSED.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(TGBleManager.STATE_CLOSED, TGBleManager.getInstance().getConnectionState());
        // Neither action answers with a message.
        assertEquals(List.of(), host.messages());
    }
}
