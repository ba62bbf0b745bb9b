/*
 * Runs the RefitSdk plug-in's NFC card read against shadow NfcA and NfcB technologies whose
 * transceive plays the ECG card. presentCard dispatches tag discoveries through the shadow
 * NfcAdapter, and the plug-in then reads on other threads. The tests therefore poll host messages,
 * the shadows' static counters or mNFC.getState() against a deadline. Because the shadow state is
 * static, startWithNfc resets it before each test and turns on the NFC system feature.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dalnevel.nfcecg.communication.NFCCommunication;
import com.obtevo.gmrpm.Host;
import com.obtevo.gmrpm.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RefitSdkTest.ShadowCardNfcA.class, RefitSdkTest.ShadowCardNfcB.class})
public class RefitSdkTest {

    /**
     * The ECG card on the NFC-A side: answers each READ {30, hi, lo} with 16 bytes, eight raw
     * big-endian samples 0, 128, ... 896, and is lost for good from read number lostAt on.
     */
    @Implements(NfcA.class)
    public static class ShadowCardNfcA extends ShadowBasicTagTechnology {
        /**
         * Written by the reading thread and polled by the test thread.
         */
        static volatile int reads;
        static volatile int lostAt;

        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            // Any command not starting with 0x30 gets the one-byte answer 0x0A and is not counted
            // as a read.
            if (command[0] != 0x30) {
                return new byte[] {0x0A};
            }
            // The pre-increment makes lostAt the first failing read. With lostAt 3, reads 1 and 2
            // answer and read 3 and every later one throws.
            if (++reads >= lostAt) {
                throw new IOException("card lost");
            }
            return answer();
        }

        static byte[] answer() {
            byte[] answer = new byte[16];
            for (int i = 0; i < 8; i++) {
                // High and low byte of i * 128. For i = 3: 384 = 0x0180 gives 0x01, 0x80. For i =
                // 7: 896 = 0x0380 gives 0x03, 0x80.
                answer[2 * i] = (byte) (i * 128 >> 8);
                answer[2 * i + 1] = (byte) (i * 128);
            }
            return answer;
        }
    }

    /**
     * The ECG card on the NFC-B side: answers each READ as the NFC-A card does, keeps the first
     * three bytes of each command in hex, and is lost at the commands numbered in lostAt.
     */
    @Implements(NfcB.class)
    public static class ShadowCardNfcB extends ShadowBasicTagTechnology {
        /**
         * Synchronized because the reading thread appends while the test thread reads size and
         * subList.
         */
        static final List<String> commands = Collections.synchronizedList(new ArrayList<>());
        static volatile List<Integer> lostAt = List.of();

        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            // Formatter prints a negative byte unsigned, so 0xA0 logs as "a0". Every command must
            // be at least three bytes long.
            commands.add(String.format("%02x%02x%02x", command[0], command[1], command[2]));
            // The list size after the add is the command's number counted from 1, so lostAt (1, 4)
            // fails the first and fourth commands.
            if (lostAt.contains(commands.size())) {
                throw new IOException("card lost");
            }
            return command[0] == 0x30 ? ShadowCardNfcA.answer() : new byte[] {0x0A};
        }
    }

    private Host host;

    @Before
    public void startWithNfc() throws Exception {
        ShadowCardNfcA.reads = 0;
        // MAX_VALUE keeps the NFC-A card answering for the whole test.
        ShadowCardNfcA.lostAt = Integer.MAX_VALUE;
        ShadowCardNfcB.commands.clear();
        ShadowCardNfcB.lostAt = List.of();
        host = new Host();
        // Without the NFC system feature on the activity's package manager, the plug-in would not
        // see NFC.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** Holds the card to the reader: the read starts at the fourth discovery. */
    private NfcAdapter presentCard() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return presentCard(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NFC_A},
                new Bundle[] {extras}, 0L), 4);
    }

    // Dispatches the same Tag the given number of times and returns the adapter so callers can
    // check its reader mode.
    private NfcAdapter presentCard(Tag tag, int discoveries) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.activity);
        for (int i = 0; i < discoveries; i++) {
            shadowOf(adapter).dispatchTagDiscovered(tag);
        }
        return adapter;
    }

    /** Waits until the NFC-B card has had count commands and the read is in state. */
    private void awaitCommands(int count, int state) throws Exception {
        NFCCommunication nfc = ((RefitSdk) host.pluginManager().getPlugin("RefitSdk")).mNFC;
        // Polls every 10 ms for up to five seconds. Only the state is asserted afterwards, so a
        // timeout shows up as a state mismatch.
        for (long end = System.currentTimeMillis() + 5000; (ShadowCardNfcB.commands.size() < count
                || nfc.getState() != state) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(state, nfc.getState());
    }

    // Collects messages every 20 ms until the last one ends with the expected text or the time
    // runs out. The callers' size and content checks catch a timeout.
    private List<String> messagesUntil(String last, long waitMs) throws Exception {
        List<String> out = new ArrayList<>();
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end && (out.isEmpty() || !out.get(out.size() - 1).endsWith(last))) {
            out.addAll(host.messages());
            Thread.sleep(20);
        }
        return out;
    }

    @Test
    public void initStreamsACardReadToRecordingComplete() throws Exception {
        host.exec("RefitSdk", "init", "cb1", "[]");
        ((RefitSdk) host.pluginManager().getPlugin("RefitSdk")).mNFC.setRuntime(NFCCommunication.RT_10);
        presentCard();
        List<String> messages = messagesUntil("RECORDING_COMPLETE", 30000);
        // 2004 is 2 status messages, 2000 samples, MEASURE_ENDED and RECORDING_COMPLETE. That
        // matches 250 reads of 8 samples each, as counted in aCompletedReadHandsOverTheBytesRead.
        assertEquals(2004, messages.size());
        assertEquals("S11 cb1 sREFIT_FOUND", messages.get(0));
        assertEquals("S11 cb1 sMEASURE_STARTED", messages.get(1));
        for (int i = 0; i < 2000; i++) {
            // Each reported value is 1024 minus the card's raw sample. The raw samples cycle 0,
            // 128, ... 896, so i % 8 = 3 means raw 384 and a report of 640.
            assertEquals("S11 cb1 n" + (1024 - i % 8 * 128), messages.get(2 + i));
        }
        assertEquals("S11 cb1 sMEASURE_ENDED", messages.get(2002));
        assertEquals("S01 cb1 sRECORDING_COMPLETE", messages.get(2003));
    }

    @Test
    public void aCardLostForGoodEndsInRecordingCancelled() throws Exception {
        ShadowCardNfcA.lostAt = 3;
        host.exec("RefitSdk", "init", "cb1", "[]");
        presentCard();
        List<String> messages = messagesUntil("RECORDING_CANCELLED", 10000);
        // Reads 1 and 2 succeed with 8 samples each. That gives the 2 status messages, 16 samples
        // and the closing RECORDING_CANCELLED.
        assertEquals(2 + 2 * 8 + 1, messages.size());
        assertEquals("S01 cb1 sRECORDING_CANCELLED", messages.get(messages.size() - 1));
    }

    @Test
    public void disconnectStopsTheReadAndReaderMode() throws Exception {
        host.exec("RefitSdk", "init", "cb1", "[]");
        NfcAdapter adapter = presentCard();
        // Waits until at least two reads have happened, so disconnect hits a read that is under
        // way.
        for (long end = System.currentTimeMillis() + 5000; ShadowCardNfcA.reads < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        host.exec("RefitSdk", "disconnect", "cb2", "[]");
        List<String> messages = host.messagesWithin(300);
        int reads = ShadowCardNfcA.reads;
        assertTrue(messages.contains("S00 cb2 sNo result"));
        // A second quiet window with an unchanged read count shows the read loop has stopped, not
        // merely paused.
        assertEquals(new ArrayList<String>(), host.messagesWithin(300));
        assertEquals(reads, ShadowCardNfcA.reads);
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    /** Android 12 and later refuse a PendingIntent with no mutability flag when targeting 31+. */
    @Test
    public void initBuildsItsTagPendingIntentMutable() throws Exception {
        host.exec("RefitSdk", "init", "cb1", "[]");
        // FLAG_NO_CREATE only looks up the PendingIntent that init registered for MainActivity
        // with request code 0.
        PendingIntent tagIntent = PendingIntent.getActivity(host.activity, 0,
                new Intent(host.activity, MainActivity.class), PendingIntent.FLAG_NO_CREATE);
        // Masking both flags requires MUTABLE to be set and IMMUTABLE to be clear.
        assertEquals(PendingIntent.FLAG_MUTABLE,
                shadowOf(tagIntent).getFlags() & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * A card lost at its attach is read from the start when it is back, one lost at its first
     * read resumes at that read; a forceStop then ends in RECORDING_CANCELLED.
     */
    @Test
    public void anNfcBCardLostBeforeItsFirstAnswerResumesRightAndAForceStopCancels() throws Exception {
        ShadowCardNfcB.lostAt = List.of(1, 4);
        host.exec("RefitSdk", "init", "cb1", "[]");
        Bundle extras = new Bundle();
        // Tag.createMockTag for NFC-B is given both the application-data and protocol-info extras,
        // here all zero.
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NFC_B},
                new Bundle[] {extras}, 0L);
        // Command 1 is the attach and fails, so the read waits in RECONNECTING.
        presentCard(tag, 4);
        awaitCommands(1, NFCCommunication.STATE_RECONNECTING);
        // Command 2 repeats the attach and succeeds, command 3 follows, and command 4, the first
        // READ at 0x1000, fails.
        presentCard(tag, 1);
        awaitCommands(4, NFCCommunication.STATE_RECONNECTING);
        // Command 5 retries the READ at 0x1000 and command 6 reads 16 bytes further at 0x1010, so
        // the read is back in READING.
        presentCard(tag, 1);
        awaitCommands(6, NFCCommunication.STATE_READING);
        ((RefitSdk) host.pluginManager().getPlugin("RefitSdk")).mNFC.forceStop();
        List<String> messages = messagesUntil("RECORDING_CANCELLED", 5000);
        // Only the first six commands are compared, since more may be sent before forceStop takes
        // effect.
        assertEquals(List.of("1d0102", "1d0102", "a00001", "301000", "301000", "301010"),
                ShadowCardNfcB.commands.subList(0, 6));
        assertEquals("S01 cb1 sRECORDING_CANCELLED", messages.get(messages.size() - 1));
    }

    /** The listener's end of a read gets every byte the card answered. */
    @Test
    public void aCompletedReadHandsOverTheBytesRead() throws Exception {
        host.exec("RefitSdk", "init", "cb1", "[]");
        NFCCommunication nfc = ((RefitSdk) host.pluginManager().getPlugin("RefitSdk")).mNFC;
        nfc.setRuntime(NFCCommunication.RT_10);
        List<ArrayList<Byte>> ended = Collections.synchronizedList(new ArrayList<>());
        // Both end callbacks store their list, so the wait below ends on a completion or a cancel.
        // The state check then tells them apart.
        nfc.setOnNFCCommListener(new NFCCommunication.OnNFCCommListener() {
            public void OnTagFinded(String detail) { }
            public void OnTagState(int state) { }
            public void OnReciveData(byte[] dataPacket) { }
            public void OnTagReadComplete(ArrayList<Byte> list) { ended.add(list); }
            public void OnTagReadCanceled(ArrayList<Byte> list) { ended.add(list); }
        });
        presentCard();
        for (long end = System.currentTimeMillis() + 30000; ended.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(NFCCommunication.STATE_COMPLETE, nfc.getState());
        // 250 reads of 16 bytes each; the last read's bytes sit at 3984 to 3999.
        assertEquals(250 * 16, ended.get(0).size());
        for (int i = 0; i < 16; i++) {
            assertEquals(ShadowCardNfcA.answer()[i], (byte) ended.get(0).get(3984 + i));
        }
    }
}
