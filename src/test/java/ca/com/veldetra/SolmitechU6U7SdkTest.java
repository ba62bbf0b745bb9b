/*
 * Exercises the SolmitechU6U7Sdk plug-in through a Host over Robolectric's Bluetooth shadows. A
 * discover action with a name prefix is followed by ACTION_FOUND broadcasts for fake devices, then
 * a connect action picks the reported device. Recording then writes commands to the shadow
 * socket's output sink, and bytes fed into its input come back as messages from a background
 * thread, which await polls for. JUnit builds a new instance for each test, so each one starts
 * with a fresh Host.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.obtevo.gmrpm.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The plug-in as the page calls it, over Robolectric's Bluetooth device and socket. */
@RunWith(RobolectricTestRunner.class)
public class SolmitechU6U7SdkTest {
    private static final String SERVICE = "SolmitechU6U7Sdk";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Host host;

    public SolmitechU6U7SdkTest() throws Exception {
        host = new Host();
    }

    /** A tagged sample pair, 0ccc1vvv 1vvvvvvv. */
    public static byte[] pair(int channel, int value) {
        // The channel sits in bits 4 to 6 with bit 3 set, the first byte takes the top three bits
        // of the value, and the second byte has its high bit set over the low seven bits. Channel
        // 0, value 1000 = 0x3E8 gives 0x0F, 0xE8.
        return new byte[] {(byte) (channel << 4 | 0x08 | value >> 7), (byte) (0x80 | value & 0x7F)};
    }

    private static void found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Waits for the next messages that background threads send. */
    private List<String> await() throws Exception {
        List<String> out = new ArrayList<>();
        // Polls up to 250 times at 20 ms, about five seconds. It returns the first non-empty
        // batch, or an empty list on timeout.
        for (int i = 0; i < 250 && out.isEmpty(); i++) {
            out.addAll(host.messages());
            Thread.sleep(20);
        }
        return out;
    }

    private List<String> exec(String action, String callbackId, String args) throws Exception {
        host.exec(SERVICE, action, callbackId, args);
        return host.messages();
    }

    /** The one socket Robolectric hands out for RFCOMM, the library's among them. */
    private static BluetoothSocket socket() throws Exception {
        // connectAnswersConnectFailWhenTheSocketFails relies on this being the same socket the
        // plug-in gets, so closing it here makes the plug-in's connect fail.
        return ShadowBluetoothDevice.newInstance(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Discovers the first device whose name starts with the prefix, then connects to it. */
    private List<String> connect(String action, String name) throws Exception {
        // discover answers nothing at once; found devices are reported later under the "found"
        // callback id.
        assertEquals(List.of(), exec("discover", "found", "[\"SHC-U\"]"));
        found("66:55:44:33:22:11", "Other SHC-U");
        found(ADDRESS, name);
        found("00:11:22:33:44:66", name);
        // "Other SHC-U" does not start with the prefix, and the second device with a matching name
        // adds no message, so exactly one DEVICE_FOUND comes back.
        assertEquals(List.of("S01 found sDEVICE_FOUND"), host.messages());
        host.exec(SERVICE, action, "connect", "[]");
        return await();
    }

    /** What the device sends; the flush wakes the reading thread at once. */
    private static void feed(BluetoothSocket socket, byte[] bytes) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private static byte[] written(BluetoothSocket socket) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads everything written since the previous call, so each check sees only the latest
        // command.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private void disconnect(BluetoothSocket socket) throws Exception {
        assertEquals(List.of("S01 off sDISCONNECTED"), exec("disconnect", "off", "[]"));
        assertEquals(List.of("S01 state sDEFAULT"), exec("getState", "state", "[]"));
        // Closing the feeder ends the input that the plug-in's reading thread is blocked on.
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void u6StreamsBatchesOfThirtyEcgValues() throws Exception {
        assertEquals(List.of("S01 state sDEFAULT"), exec("getState", "state", "[]"));
        assertEquals(List.of("S01 connect sCONNECTED"), connect("connectU6", "SHC-U6 01"));
        BluetoothSocket socket = socket();
        assertEquals(List.of("S01 state sCONNECTED"), exec("getState", "state", "[]"));

        assertEquals(List.of("S11 rec sRECSTARTED"), exec("startRecording", "rec", "[]"));
        byte[] start = written(socket);
        assertEquals(2, start.length);
        assertEquals((byte) 0xAA, start[0]);
        // The start command is 0xAA followed by one byte from 0 to 7, which the assertion message
        // calls a security code.
        assertTrue("security code " + start[1], start[1] >= 0 && start[1] < 8);

        List<Integer> batch = new ArrayList<>();
        for (int frame = 0; frame < 11; frame++) {
            for (int channel = 0; channel < 5; channel++) {
                // Values overlap across channels, for example frame 1 channel 0 and frame 0
                // channel 3 are both 3, so the batch shows which channels are kept.
                int value = frame * 3 + channel;
                feed(socket, pair(channel, value));
                // Only channels 0 to 2 of the first ten frames, 30 values, make up the expected
                // single message. The eleventh frame's values do not appear in it.
                if (frame < 10 && channel < 3) {
                    batch.add(value);
                }
            }
        }
        // The list's toString without spaces matches the plug-in's format, for example
        // "[0,1,2,3,4,5,...]".
        assertEquals(List.of("S11 rec " + batch.toString().replace(" ", "")), await());

        assertEquals(List.of("S01 stop sRECSTOPPED"), exec("stopRecording", "stop", "[]"));
        assertArrayEquals(new byte[] {(byte) 0xBB}, written(socket));
        disconnect(socket);
    }

    @Test
    public void u7SendsEachFrameAndWritesStartAndStop() throws Exception {
        assertEquals(List.of("S01 connect sCONNECTED"), connect("connectU7", "SHC-U7 02"));
        BluetoothSocket socket = socket();

        assertEquals(List.of("S11 rec sRECSTARTED"), exec("startRecording", "rec", "[]"));
        assertArrayEquals(new byte[] {0x33, 0x55, 0x77, 0x20, (byte) 0x80, 0x01, 0x00, 0x0D}, written(socket));
        feed(socket, new byte[] {0x33, 0x55, 0x77, 0, 0, 0, 0, 72, 0, 20});
        // 512 and 1023 need the high value bits carried in the first byte; 1023 is sent as 0x0F,
        // 0xFF.
        for (int value : new int[] {0, 1, 512, 1000, 1023}) {
            feed(socket, pair(0, value));
        }
        // All five channel-0 values are expected as one message, in the order they were fed.
        assertEquals(List.of("S11 rec [0,1,512,1000,1023]"), await());

        assertEquals(List.of("S01 stop sRECSTOPPED"), exec("stopRecording", "stop", "[]"));
        assertArrayEquals(new byte[] {0x33, 0x55, 0x77, 0x7F, 0, 0, 0, 0x0D}, written(socket));
        disconnect(socket);
    }

    @Test
    public void connectAnswersConnectFailWhenTheSocketFails() throws Exception {
        socket().close();
        assertEquals(List.of("S01 connect sCONNECT_FAIL"), connect("connectU6", "SHC-U6 01"));
        assertEquals(List.of("S01 state sCONNECT_FAIL"), exec("getState", "state", "[]"));
        // After a failed connect, startRecording answers DEVICE_NOT_CONNECTED and sends no further
        // messages.
        assertEquals(List.of("S01 rec sDEVICE_NOT_CONNECTED"), exec("startRecording", "rec", "[]"));

        // A new discover after the failure reports the device again.
        assertEquals(List.of(), exec("discover", "again", "[\"SHC-U\"]"));
        // The same address as before is enough to produce a new DEVICE_FOUND under the new
        // callback id.
        found(ADDRESS, "SHC-U6 01");
        assertEquals(List.of("S01 again sDEVICE_FOUND"), host.messages());
    }
}
