/*
 * Exercises the classic-Bluetooth SHC_BTService and CommManager over Robolectric's shadow RFCOMM
 * sockets. To see the link, a test makes a socket for the same address and serial-port UUID and
 * uses its shadow's output sink to read what the service wrote, or its input feeder to end what
 * the service reads. Connections finish on other threads, so the tests poll state or events in 20
 * ms steps for up to five seconds; pairing broadcasts and service binding run only when the main
 * looper is idled.
 */
package com.dalnevel.bluetoothlibrary.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.dalnevel.protocol.rev5.SHC_M1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SHC_BTServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** A device whose RFCOMM socket can't be made, as with Bluetooth off. */
    @Implements(BluetoothDevice.class)
    public static class ShadowBluetoothOffDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Every RFCOMM socket request fails, so no connect can get a link; only the test that
            // names this class in @Config uses it.
            throw new IOException("Bluetooth is off");
        }
    }

    /** The library's manager over its bound service, reporting connection events into events. */
    private static CommManager boundManager(List<String> events, boolean idle) {
        // The callback records each connection event in order in events; receiveData is ignored.
        CommManager manager = new CommManager(RuntimeEnvironment.getApplication());
        manager.setOnBluetoothCallback(new SHC_BTCallback() {
            public void receiveData(int deviceId, SHC_M1.SHC_Data data) { }
            public void connected(int deviceId) { events.add("connected"); }
            public void connectFail(int deviceId) { events.add("connectFail"); }
            public void connectionLost(int deviceId) { events.add("connectionLost"); }
            public void reconnect(int deviceId, int state) { events.add("reconnect"); }
        });
        manager.bindService();
        // Without idling the binding stays unfinished, which the failing-connect test relies on.
        if (idle) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager;
    }

    private static void awaitEvent(List<String> events) throws Exception {
        // Returns after 5 s even with no event, leaving the caller's assert to fail.
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    private static void pairingRequest(BluetoothDevice device, int variant) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant));
        // Idles so the receivers of the broadcast have run before the caller checks pin and
        // confirmation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes what was written and checks it is the frame 33 55 77 <command and payload> 0D. */
    private static void assertWritten(PipedInputStream sink, int... body) throws Exception {
        // Body plus four bytes: three head bytes and 0D; assertWritten(sink, 0x00, 0, 0, 0)
        // expects 33 55 77 00 00 00 00 0D.
        byte[] expected = new byte[body.length + 4];
        expected[0] = 0x33;
        expected[1] = 0x55;
        expected[2] = 0x77;
        for (int i = 0; i < body.length; i++) {
            expected[3 + i] = (byte) body[i];
        }
        expected[expected.length - 1] = 0x0D;
        // Reads all bytes available, so each call must follow one command and checks only what was
        // written since the previous call.
        byte[] written = new byte[sink.available()];
        sink.read(written);
        assertArrayEquals(expected, written);
    }

    @Test
    public void eachCallWritesItsCommandFrame() throws Exception {
        SHC_BTService service = Robolectric.buildService(SHC_BTService.class).create().get();
        service.connectBluetooth(0, "00:11:22:33:44:55", BluetoothConnection.DeviceModel.SHC_U6);
        // Connects on another thread; up to 250 waits of 20 ms.
        for (int i = 0; i < 250 && service.getBluetoothState(0) != SHC_BTService.STATE_CONNECTED; i++) {
            Thread.sleep(20);
        }
        assertEquals(SHC_BTService.STATE_CONNECTED, service.getBluetoothState(0));
        // 00001101-0000-1000-8000-00805F9B34FB is the standard Serial Port Profile UUID.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();

        service.getDeviceInfo(0);
        assertWritten(sink, 0x00, 0, 0, 0);
        service.getFirmwareInformation(0);
        assertWritten(sink, 0x01, 0, 0, 0);
        service.setDate(0, 2020, 2, 8, 6);
        assertWritten(sink, 0x1E, 3, 2, 8, 6);
        service.setTime(0, 15, 56, 44);
        assertWritten(sink, 0x1F, 15, 56, 44);
        service.setUserInfo(0, true, 175, 70, 40);
        // 175 is past 127 as a byte, but assertWritten casts the expected values the same way, so
        // they match.
        assertWritten(sink, 0x15, 1, 175, 70, 40);
        service.setDeviceInfo(0, 1, 2);
        assertWritten(sink, 0x10, 0, 0, 0);
        service.setRunTime(0, SHC_BTService.RT_60SEC);
        assertWritten(sink, 0x10, 0, 2, 0);
        service.setRunTime(0, SHC_BTService.RT_180SEC);
        assertWritten(sink, 0x10, 0, 4, 0);
        service.setRunTime(0, SHC_BTService.RT_CONTINUE);
        assertWritten(sink, 0x10, 0, 0xFF, 0);
        service.setAccelerometer(0, SHC_BTService.ACC_RANGE_8G);
        assertWritten(sink, 0xC1, 0x10, 0, 8);
        service.setAccelerometer(0, SHC_BTService.ACC_RANGE_16G, (byte) 0x20);
        assertWritten(sink, 0xC1, 0x20, 0, 16);
        service.setInitAccelerometer(0);
        assertWritten(sink, 0xC0, 0x10, 0, 0);
        service.startHrStressECGMode(0);
        assertWritten(sink, 0x20, 2, 1, 0);
        service.stopDevice(0);
        assertWritten(sink, 0x7F, 0, 0, 0);

        service.disconnectBluetooth(0);
        // Closing the feeder ends the stream the service reads, so its reading thread can finish.
        shadowOf(socket).getInputStreamFeeder().close();
    }

    /** The device the app connects to gets its PIN; another device, or a request to confirm, is left to the user. */
    @Test
    public void onlyThePinRequestOfTheDeviceBeingConnectedIsAnswered() throws Exception {
        List<String> events = new ArrayList<>();
        CommManager manager = boundManager(events, true);
        manager.doConnect(ADDRESS);
        awaitEvent(events);
        assertEquals(List.of("connected"), events);

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:55:44:33:22:11");
        BluetoothDevice chosen = ShadowBluetoothDevice.newInstance(ADDRESS);
        // A PIN request for another device and a confirmation request for the chosen one both stay
        // unanswered.
        pairingRequest(other, BluetoothDevice.PAIRING_VARIANT_PIN);
        pairingRequest(chosen, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        assertNull(shadowOf(other).getPin());
        assertNull(shadowOf(other).getPairingConfirmation());
        assertNull(shadowOf(chosen).getPin());
        assertNull(shadowOf(chosen).getPairingConfirmation());
        pairingRequest(chosen, BluetoothDevice.PAIRING_VARIANT_PIN);
        assertArrayEquals(new byte[] {0x31, 0x32, 0x33, 0x34}, shadowOf(chosen).getPin());

        manager.doDisconnect();
        // Closes the feeder as in the first test, after the disconnect.
        shadowOf(ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder().close();
    }

    /** Before its service is bound, and with Bluetooth off, a connect ends in connectFail. */
    @Test
    @Config(shadows = ShadowBluetoothOffDevice.class)
    public void aConnectThatCannotBeMadeFails() throws Exception {
        List<String> events = new ArrayList<>();
        CommManager manager = boundManager(events, false);
        manager.doConnect(ADDRESS);
        // The service is not bound yet, so connectFail comes at once in this call and the state is
        // 0.
        assertEquals(0, manager.getState());
        assertEquals(List.of("connectFail"), events);
        // Now the binding completes; the next connect reaches the service and fails when the
        // socket cannot be made.
        shadowOf(Looper.getMainLooper()).idle();

        events.clear();
        manager.doConnect(ADDRESS);
        // This failure is reported from another thread, so it is awaited.
        awaitEvent(events);
        assertEquals(List.of("connectFail"), events);
        assertEquals(SHC_BTService.STATE_CONNECTFAIL, manager.getState());
    }

    /** A disconnect made while a lost link is being reconnected ends the reconnects. */
    @Test
    public void aDisconnectWhileReconnectingEndsTheReconnects() throws Exception {
        SHC_BTService service = Robolectric.buildService(SHC_BTService.class).create().get();
        AtomicInteger reconnects = new AtomicInteger();
        AtomicInteger atDisconnect = new AtomicInteger(-1);
        service.registerBluetoothCallback(new SHC_BTCallback() {
            public void receiveData(int deviceId, SHC_M1.SHC_Data data) { }
            public void connected(int deviceId) { }
            public void connectFail(int deviceId) { }
            public void connectionLost(int deviceId) { }
            public void reconnect(int deviceId, int count) {
                reconnects.incrementAndGet();
                // compareAndSet from −1 lets only the first reconnect disconnect; MAX_VALUE marks
                // the slot taken until the count at that moment is stored.
                if (atDisconnect.compareAndSet(-1, Integer.MAX_VALUE)) {
                    service.disconnectBluetooth(0);
                    atDisconnect.set(reconnects.get());
                }
            }
        });
        service.connectBluetooth(0, ADDRESS, BluetoothConnection.DeviceModel.SHC_U6);
        for (int i = 0; i < 250 && service.getBluetoothState(0) != SHC_BTService.STATE_CONNECTED; i++) {
            Thread.sleep(20);
        }
        // the feeding side ends, so the next read fails: the link is lost
        Thread feeder = new Thread(() -> {
            try {
                shadowOf(ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder().write(0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        feeder.start();
        feeder.join();
        // Waits up to five seconds for the first reconnect.
        for (int i = 0; i < 250 && atDisconnect.get() < 0; i++) {
            Thread.sleep(20);
        }
        // A further 500 ms for any reconnect that would still follow the disconnect.
        Thread.sleep(500);
        // at most one more, from a failed connect already past its check when the disconnect came
        assertTrue(reconnects.get() <= atDisconnect.get() + 1);
        // State 0 after the disconnect, the same as before any connect.
        assertEquals(0, service.getBluetoothState(0));
    }
}
