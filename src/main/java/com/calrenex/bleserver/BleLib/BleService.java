package com.calrenex.bleserver.BleLib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bound service, in the app's process, holding the GATT connection to one ECG device over the
 * Nordic UART service: the device notifies its data on TX and takes commands on RX. The GATT
 * callbacks go on to the listeners that are set.
 */
public class BleService extends Service {

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleService instance;

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private BleListener.OnConnectionStateChangeListener onConnectionStateChangeListener;
    private BleListener.OnServicesDiscoveredListener onServicesDiscoveredListener;
    private BleListener.OnDataAvailableListener onDataAvailableListener;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /** The service that was created last, the one that is bound. */
    public static BleService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Takes the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Turns the adapter on or off; true when it is on already or is being turned as asked. */
    public boolean enableBluetooth(boolean enable) {
        return enable ? mBluetoothAdapter.isEnabled() || mBluetoothAdapter.enable() : mBluetoothAdapter.disable();
    }

    /** Connects to the device at address; its services are discovered once it is connected. */
    public boolean connect(String address) {
        mBluetoothDeviceAddress = address;
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return mBluetoothGatt != null;
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Has the device notify on TX and writes the TX descriptor to say so; false while the device,
     * the UART service or the characteristic is missing, or either step is refused.
     */
    public boolean enableTXNotification() {
        BluetoothGattCharacteristic tx = characteristic(TX_CHAR_UUID);
        if (tx == null || !mBluetoothGatt.setCharacteristicNotification(tx, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /** Writes value to RX; false while it is missing or the write is refused. */
    public boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = characteristic(RX_CHAR_UUID);
        if (rx == null) {
            return false;
        }
        rx.setValue(value);
        return mBluetoothGatt.writeCharacteristic(rx);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UART_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void setOnConnectListener(BleListener.OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    public void setOnServicesDiscoveredListener(BleListener.OnServicesDiscoveredListener listener) {
        onServicesDiscoveredListener = listener;
    }

    public void setOnDataAvailableListener(BleListener.OnDataAvailableListener listener) {
        onDataAvailableListener = listener;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            if (onConnectionStateChangeListener != null) {
                onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (onServicesDiscoveredListener != null) {
                onServicesDiscoveredListener.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
            }
        }
    };
}
