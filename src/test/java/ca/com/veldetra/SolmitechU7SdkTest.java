/*
 * Drives the SolmitechU7Sdk plugin through Host.exec with an action name, a callback id and a JSON
 * argument string, then checks the reply strings the host collected. A Robolectric shadow adapter,
 * scanner and device act as the band: scan results are pushed into the scan callbacks the plugin
 * registered, and each new GATT is given a service built from random UUIDs. The helpers build on
 * each other: discoverDevice grants location and reports a matching name, connect then connects,
 * attaches the service and simulates the link, and deviceSends feeds notifications into the
 * plugin's GATT callback. Host.messages() returns only the replies since its previous call, and
 * the later asserts depend on that.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obtevo.gmrpm.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** SolmitechU7Sdk as the page calls it, with a shadow BLE device whose GATT uses made-up UUIDs. */
@RunWith(RobolectricTestRunner.class)
public class SolmitechU7SdkTest {
    /**
     * The same eight bytes UxBLECommManagerTest expects from start((byte) 0x80); the plugin must
     * write them once connected and again on startRecording.
     */
    private static final byte[] START = {0x33, 0x55, 0x77, 0x20, (byte) 0x80, 0x01, 0x00, 0x0D};
    /**
     * Forty copies of 1600 joined by commas inside brackets, "[1600,1600,…]", the one batch the
     * recording test expects.
     */
    private static final String ECG_BATCH = "[" + String.join(",", Collections.nCopies(40, "1600")) + "]";

    /**
     * JUnit makes a new instance for each test, so these shadows, the shared characteristic and
     * the host start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    /**
     * The address scanFinds reports in discoverDevice, so the plugin's connects land on this
     * shadow device and its GATT list.
     */
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    /**
     * Shared on purpose: latestGattWithDeviceService puts it in the service and deviceSends raises
     * notifications on it.
     */
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Host host = new Host();

    private void scanFinds(String address, String name) {
        BluetoothDevice found = adapter.getRemoteDevice(address);
        shadowOf(found).setName(name);
        // The callback list is copied first so the loop is not disturbed if a callback stops the
        // scan and is removed meanwhile.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            // A result with no scan record, RSSI −60 and timestamp 0; only the device and its name
            // matter here.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, null, -60, 0));
        }
    }

    /** The GATT of the latest connect, with a device service that notifies and takes writes. */
    private BluetoothGatt latestGattWithDeviceService() {
        // Each connect adds a GATT to the shadow device, so the newest is the last in the list.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        // A second, writable characteristic to take the commands, like START, that the asserts
        // read back.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Returned only once the plugin runs service discovery on this GATT.
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    private void discoverDevice() throws Exception {
        // Granted first so discover scans at once instead of asking for the permission, as the
        // first test shows it otherwise does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.exec("SolmitechU7Sdk", "discover", "d", "[\"U7D\"]");
        scanFinds("00:11:22:33:44:55", "SHC-U7D 0042");
    }

    private BluetoothGatt connect() throws Exception {
        discoverDevice();
        host.exec("SolmitechU7Sdk", "connectU7", "c", "[]");
        BluetoothGatt gatt = latestGattWithDeviceService();
        // The service is attached before the simulated connection so the discovery that follows
        // finds it; both replies and the START write are checked before returning.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("S01 d sDEVICE_FOUND", "S01 c sCONNECTED"), host.messages());
        assertArrayEquals(START, shadowOf(gatt).getLatestWrittenBytes());
        return gatt;
    }

    private void deviceSends(BluetoothGatt gatt, byte[] value) {
        // Calls the three-argument onCharacteristicChanged directly, as a notification of value on
        // the data characteristic would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, value);
    }

    @Test
    public void discoverAsksForLocationPermissionBeforeScanning() throws Exception {
        host.exec("SolmitechU7Sdk", "discover", "d", "[\"U7\"]");

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // While the permission is missing no scan is started and no reply is sent.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(List.of(), host.messages());

        // Denied once: a second discover asks again.
        ShadowActivity.PermissionsRequest first = shadowOf(host.activity).getLastRequestedPermission();
        // The rationale flag makes the permission look denied once before; the plugin still makes
        // a new request, which assertNotSame shows.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        host.exec("SolmitechU7Sdk", "discover", "d2", "[\"U7\"]");
        assertNotSame(first, shadowOf(host.activity).getLastRequestedPermission());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void discoverAnswersDeviceFoundForANamePart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.exec("SolmitechU7Sdk", "discover", "d", "[\"U7\"]");
        // A name without the part "U7" gets no reply; the matching "SHC-U7D 0042" below gets one
        // DEVICE_FOUND.
        scanFinds("00:11:22:33:44:66", "Other band");
        assertEquals(List.of(), host.messages());

        scanFinds("00:11:22:33:44:55", "SHC-U7D 0042");
        assertEquals(List.of("S01 d sDEVICE_FOUND"), host.messages());
    }

    @Test
    public void connectU7StartsDaqAndRecordingStreamsEcgInBatchesOf40() throws Exception {
        BluetoothGatt gatt = connect();
        host.exec("SolmitechU7Sdk", "startRecording", "r", "[]");
        assertArrayEquals(START, shadowOf(gatt).getLatestWrittenBytes());

        deviceSends(gatt, new byte[] {0x33, 0x55, 0x77, (byte) 0xA0, (byte) 0x80, 0x00, 0x00, 0x0D});
        // Eight packets of five four-byte groups give 40 groups, as many as the values in
        // ECG_BATCH; both the recording start and the batch answer callback r.
        byte[] samples = new byte[20];
        for (int i = 0; i < samples.length; i += 4) {
            samples[i] = 0x00;
            samples[i + 1] = (byte) 0xE4;
            samples[i + 2] = 0x20;
            samples[i + 3] = (byte) 0x80;
        }
        for (int i = 0; i < 8; i++) {
            deviceSends(gatt, samples);
        }
        assertEquals(List.of("S11 r sRECSTARTED", "S11 r " + ECG_BATCH), host.messagesWithin(1000));
    }

    @Test
    public void stopRecordingWritesStopAndTheDeviceStopReplyDisconnects() throws Exception {
        BluetoothGatt gatt = connect();
        host.exec("SolmitechU7Sdk", "stopRecording", "s", "[]");
        assertArrayEquals(new byte[] {0x33, 0x55, 0x77, 0x7F, 0x00, 0x00, 0x00, 0x0D}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("S01 s sRECSTOPPED"), host.messages());

        deviceSends(gatt, new byte[] {0x33, 0x55, 0x77, (byte) 0xFF, 0x00, 0x00, 0x00, 0x0D});
        // The wait lets the plugin handle the device's reply before the GATT is checked as closed.
        host.messagesWithin(1000);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        host.exec("SolmitechU7Sdk", "disconnect", "x", "[]");
        // With no link yet the plugin answers ALREADY_DISCONNECTED.
        assertEquals(List.of("S01 x sALREADY_DISCONNECTED"), host.messages());

        BluetoothGatt gatt = connect();
        host.exec("SolmitechU7Sdk", "disconnect", "y", "[]");
        assertEquals(List.of("S01 y sDISCONNECTED"), host.messages());
        assertTrue(shadowOf(gatt).isClosed());

        // After a disconnect the plugin can scan again; the permission granted in connect still
        // holds.
        host.exec("SolmitechU7Sdk", "discover", "d2", "[\"U7D\"]");
        scanFinds("00:11:22:33:44:55", "SHC-U7D 0042");
        assertEquals(List.of("S01 d2 sDEVICE_FOUND"), host.messages());
    }

    @Test
    public void aFailedConnectAndALostLinkAfterThreeRetriesAreReported() throws Exception {
        discoverDevice();
        host.exec("SolmitechU7Sdk", "connectU7", "c", "[]");
        // Status 133 with the disconnected state is a failed connect, answered with CONNECT_FAIL.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("S01 d sDEVICE_FOUND", "S01 c sCONNECT_FAIL"), host.messages());

        // No new discover is needed: the plugin still holds the device it found for callback d.
        host.exec("SolmitechU7Sdk", "connectU7", "c2", "[]");
        latestGattWithDeviceService();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        host.exec("SolmitechU7Sdk", "startRecording", "r", "[]");
        for (int i = 0; i < 4; i++) {
            // Each reconnect opens a new GATT, so every pass drops the newest link with status 8.
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            BluetoothGatt gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertEquals(List.of("S01 c2 sCONNECTED", "S11 r sRECSTARTED", "S11 r sRECONNECT", "S11 r sRECONNECT",
                "S11 r sRECONNECT", "S01 r sCONNECTION_LOST"), host.messages());
        host.exec("SolmitechU7Sdk", "startRecording", "r2", "[]");
        assertEquals(List.of("S01 r2 sDEVICE_NOT_CONNECTED"), host.messages());
        // Five GATTs: the failed connect, the c2 connect and three reconnects; the fourth drop
        // ends the retries and gives CONNECTION_LOST.
        assertEquals(5, shadowOf(device).getBluetoothGatts().size());
    }
}
