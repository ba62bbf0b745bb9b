package com.obrozo.blecommunication;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Seagull band named BeatBand for tests, on Robolectric's Bluetooth shadows. Its GATT answers by
 * UUID as the band does: device information reads, the bond token read-back, the handshake
 * commands that start a sync (flash header), stream the stored history (then the ending header)
 * and erase it (acknowledged with 0xFE bytes). Notifications come from the band's own thread.
 */
public final class FakeBand {
    static final UUID HANDSHAKE = vendor("FFA0");
    static final UUID BOND = vendor("FFD4");
    static final UUID DATA = vendor("FFF5");
    static final UUID COUNT = vendor("FFF8");
    static final UUID FLASH_HEADER = vendor("FFF9");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    /** Characteristics written, in order. */
    public final List<UUID> written = Collections.synchronizedList(new ArrayList<>());
    /** Handshake commands received, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    /** The stored history: pedometry, ECG, diagnostic and sleep packets of 20 bytes. */
    public final List<List<byte[]>> history = new ArrayList<>();
    /** Byte 19 of the bond read-back: 1 accepts the token. */
    public volatile int bondReply = 1;
    /** Packets of the next transfer left out, as if lost on the air. */
    public volatile int dropNext;
    /** While set, a sync start gets no flash header. */
    public volatile boolean silent;
    /** How long the band takes to answer a sync start, in ms. */
    public volatile long headerDelay;
    public volatile byte[] tokenWritten;
    /** Set once the band has erased its history and the app has taken the acknowledgement. */
    public volatile boolean erased;
    public volatile BluetoothGatt gatt;
    /** The 8-byte id it advertises; one starting with 0 or 8 sets the app's bond mode. */
    public volatile String id;

    private final BluetoothGattService service = new BluetoothGattService(vendor("FFA0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ExecutorService air = Executors.newSingleThreadExecutor();
    private volatile BluetoothGattCallback app;
    private int session;

    public FakeBand(String id) {
        this.id = id;
        shadowOf(device).setName("BeatBand");
        for (int i = 0; i < 4; i++) {
            history.add(new ArrayList<>());
        }
        characteristic(sig("2A25"), "SN-0042".getBytes());
        characteristic(sig("2A24"), "Seagull".getBytes());
        characteristic(sig("2A26"), "1.2.3".getBytes());
        characteristic(sig("2A27"), "DVT2".getBytes());
        characteristic(sig("2A28"), "4.5.6".getBytes());
        characteristic(sig("2A29"), "Obrozo".getBytes());
        characteristic(sig("2A19"), new byte[] {80});
        characteristic(BOND, new byte[20]);
        for (String code : new String[] {"FFA0", "FFA1", "FFA3", "FFD1", "FFD2", "FFD3", "FFF4", "FFF5", "FFF6", "FFF7", "FFF8", "FFF9", "FFFA"}) {
            if (service.getCharacteristic(vendor(code)) == null) {
                characteristic(vendor(code), new byte[8]);
            }
        }
        shadowOf(device).setGattConnectionInterceptor(this::linkUp);
    }

    public static UUID vendor(String code) {
        return UUID.fromString("039A" + code + "-2C94-11E3-9E06-0002A5D5C51B");
    }

    private static UUID sig(String code) {
        return UUID.fromString("0000" + code + "-0000-1000-8000-00805F9B34FB");
    }

    private void characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        service.addCharacteristic(c);
    }

    /** Advertises to every LE scan that is on: BeatBand and its id. */
    public void advertise() {
        advertise(device, "BeatBand", id);
    }

    /** An advertisement of a name record, then an 8-byte manufacturer record holding the id. */
    public static void advertise(BluetoothDevice from, String name, String id) {
        byte[] record = new byte[name.length() + 12];
        record[0] = (byte) (name.length() + 1);
        record[1] = 9;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        record[name.length() + 2] = 9;
        record[name.length() + 3] = (byte) 0xFF;
        System.arraycopy(id.getBytes(), 0, record, name.length() + 4, 8);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(from, -50, record);
        }
    }

    /** A new GATT client: the band offers its service and takes the link once the manager holds it. */
    private void linkUp(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        gatt = newGatt;
        air.execute(() -> {
            while (TGBleManager.getInstance().gatt != newGatt) {
                pause(5);
            }
            newGatt.connect();
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(CCC).getValue())) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    private byte[] flashHeader(int id) {
        int[] sizes = new int[4];
        for (int i = 0; i < 4; i++) {
            sizes[i] = 20 * history.get(i).size();
        }
        return new byte[] {1, 0, 0, (byte) (sizes[0] >> 8), (byte) sizes[0], 0, 0, (byte) (sizes[1] >> 8), (byte) sizes[1],
                (byte) (sizes[2] >> 8), (byte) sizes[2], (byte) (sizes[3] >> 8), (byte) sizes[3], 0, 0, 0, 0, 0, 0, (byte) id};
    }

    /** What the band does with a handshake frame: 0x77, length, command, payload. */
    private void handshake(byte[] frame) {
        int command = frame[2];
        commands.add(command);
        if (command == 7) {
            session = frame[3] & 0xFF;
            if (!silent) {
                air.execute(() -> {
                    pause(headerDelay);
                    notify(FLASH_HEADER, flashHeader(session));
                });
            }
        } else if (command == 3) {
            air.execute(() -> {
                List<byte[]> stream = new ArrayList<>();
                for (List<byte[]> section : history) {
                    stream.addAll(section);
                    byte[] separator = new byte[20];
                    Arrays.fill(separator, (byte) 0xFF);
                    stream.add(separator);
                }
                for (byte[] packet : stream.subList(0, stream.size() - dropNext)) {
                    notify(DATA, packet);
                }
                dropNext = 0;
                notify(FLASH_HEADER, flashHeader(~session & 0xFF));
            });
        } else if (command == 5) {
            air.execute(() -> {
                pause(300);
                for (List<byte[]> section : history) {
                    section.clear();
                }
                byte[] ack = new byte[20];
                Arrays.fill(ack, (byte) 0xFE);
                notify(COUNT, ack);
                erased = true;
            });
        }
    }

    /** Sits between the phone's GATT and the app's callback, so the band sees what is written. */
    private final class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            written.add(c.getUuid());
            if (c.getUuid().equals(BOND)) {
                tokenWritten = value.clone();
                byte[] readBack = value.clone();
                readBack[19] = (byte) bondReply;
                c.setValue(readBack);
            } else if (c.getUuid().equals(HANDSHAKE)) {
                handshake(value);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
