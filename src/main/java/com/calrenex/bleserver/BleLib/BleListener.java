/*
 * Callback interfaces through which BleService passes its GATT events on: connection changes,
 * service discovery, and data events, each with its own setter.
 */
package com.calrenex.bleserver.BleLib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/** What BleService hands on from its GATT callback. */
public interface BleListener {

    interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    interface OnServicesDiscoveredListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    /**
     * Groups the three data callbacks, so one listener gets reads, notified values and descriptor
     * reads together.
     */
    interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }
}
