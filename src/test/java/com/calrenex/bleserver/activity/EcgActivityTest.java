/*
 * Runs EcgActivity against a real BleService whose binder Robolectric hands to the screen's
 * bindService, with the device's shadow GATT as the link. start creates the screen for ADDRESS,
 * idles the main looper so the service connects, and gives that GATT a UART service with a
 * notifying TX characteristic. frame then notifies 500 samples in 25 packets and idles the looper
 * before reading the screen's mHeartRate; sent carries the sample index across frames so a wave
 * continues without a jump.
 */
package com.calrenex.bleserver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bltech.mobile.utils.EcgNative;
import com.calrenex.bleserver.BleLib.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class EcgActivityTest {

    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same address as the intent extra, so the GATT the screen opens shows up in this device's
     * shadow list.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private ActivityController<EcgActivity> controller;
    private EcgActivity activity;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    /**
     * Sample index shared by successive frame calls within one test.
     */
    private int sent;

    /** The screen started for ADDRESS with its service bound, the device offering the UART service. */
    private void start() {
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // Registers the service's binder so the screen's bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        Intent intent = new Intent(app, EcgActivity.class).putExtra(EcgActivity.EXTRA_DEVICE_ADDRESS, ADDRESS);
        controller = Robolectric.buildActivity(EcgActivity.class, intent).create();
        activity = controller.get();
        // Idling runs the binding callbacks, after which the screen has connected and the GATT at
        // index 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        EcgNative.EcgIni(50);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // TX notifies; its descriptor is the service's CCCD, whose value the first test reads
        // back.
        tx = new BluetoothGattCharacteristic(BleService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BleService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uart(tx));
        // Lets the shadow accept setCharacteristicNotification for TX.
        shadowOf(gatt).allowCharacteristicNotification(tx);
    }

    private static BluetoothGattService uart(BluetoothGattCharacteristic... characteristics) {
        // RX is always included; TX only when passed in, so uart() with no argument is a service
        // without TX, as the last test needs.
        BluetoothGattService uart = new BluetoothGattService(BleService.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            uart.addCharacteristic(characteristic);
        }
        return uart;
    }

    /** Notifies one 500-sample frame in 25 packets of 20 bytes, sample t being wave(t), and gives the rate shown then. */
    private short frame(IntUnaryOperator wave) {
        for (int packet = 0; packet < 25; packet++) {
            byte[] value = new byte[20];
            for (int i = 0; i < 20; i++) {
                // The cast keeps the low eight bits, so samples 68 to 188 arrive as bytes, those
                // above 127 negative in Java.
                value[i] = (byte) wave.applyAsInt(sent++);
            }
            tx.setValue(value);
            // The two-argument callback reads the value just set on tx.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        }
        // Idles so the rate update the screen posted to the main thread has run before mHeartRate
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.mHeartRate;
    }

    /** ±60 around 0x80, peaks period samples apart: 200 is 75 beats a minute at 250 samples a second. */
    private static IntUnaryOperator sine(int period) {
        return t -> 128 + (int) Math.round(60 * Math.sin(2 * Math.PI * t / period));
    }

    @Test
    public void bindsConnectsStreamsAndShowsTheHeartRate() throws Exception {
        start();
        // Both location permissions are requested when the screen starts.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // 0x55 is below 0x80, so toByteArray gives exactly these nine bytes with no sign byte;
        // TattooSdkTest expects the same frame from ecgInit.
        byte[] startFrame = new BigInteger("55aa00030a7d010108", 16).toByteArray();
        // Polls up to 100 times every 20 ms, two seconds, since the start frame may be written
        // after this point.
        for (int wait = 0; !Arrays.equals(startFrame, shadowOf(gatt).getLatestWrittenBytes()) && wait < 100; wait++) {
            Thread.sleep(20);
        }
        assertArrayEquals(startFrame, shadowOf(gatt).getLatestWrittenBytes());
        // The CCCD holds the enable-notification value, so TX notifications were turned on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(BleService.CCCD).getValue());

        assertEquals(75, frame(sine(200)));
    }

    @Test
    public void ignoresServicesOfAnotherDevice() {
        start();
        BluetoothGatt other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:CC")
                .connectGatt(app, false, new BluetoothGattCallback() { });
        // Services reported for another device's GATT post nothing to the main thread; those of
        // the screen's own GATT do.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(other, BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void destroyEndsTheNotificationRetriesAndNeedsNoBoundService() throws Exception {
        start();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Only the screen's own crashes: threads that earlier test classes left running may end meanwhile.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Only stack traces through this package count, so crashes from threads of other test
            // classes are ignored.
            if (Arrays.toString(e.getStackTrace()).contains("com.calrenex.")) crashes.add(e);
        });
        try {
            // Not connected, so no UART service: enabling TX fails and is retried until the screen goes.
            shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
            // 700 ms lets several retries run before destroy, and the 1200 ms after it would catch
            // a retry crashing on the destroyed screen.
            Thread.sleep(700);
            controller.destroy();
            Thread.sleep(1200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
        // No write was made, so the start frame was never sent on the unconnected link.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // Closed before its service is bound.
        Robolectric.buildActivity(EcgActivity.class).create().destroy();
    }

    @Test
    public void smoothsTheRate() {
        start();
        assertEquals(75, frame(sine(200)));
        assertEquals(75, frame(sine(200)));
        // About 158 from the library: the shown rate moves 5 towards it, to 80, averaged with 75.
        assertEquals(77, frame(sine(100)));
    }

    @Test
    public void leavesTheRateOfABlockWithoutSignal() {
        start();
        assertEquals(75, frame(sine(200)));
        // Narrow beats 100 samples apart on a flat line: 485 samples of 500 near zero.
        short rate = frame(t -> t % 100 == 50 ? 228 : t % 100 == 49 || t % 100 == 51 ? 178 : 128);
        assertNotEquals(0xFF, rate);
        // The shown rate is hearrate[0] and not 0xFF.
        assertEquals(activity.hearrate[0], rate);
    }

    @Test
    public void enableTXNotificationIsFalseWhileTheCharacteristicIsMissing() {
        // Built on its own, not bound to the screen.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        assertTrue(service.initialize());
        // False before any connect, after connect but before discovery, and with a UART service
        // that lacks TX.
        assertFalse(service.enableTXNotification());
        service.connect(ADDRESS);
        assertFalse(service.enableTXNotification());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(uart());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertFalse(service.enableTXNotification());
    }
}
