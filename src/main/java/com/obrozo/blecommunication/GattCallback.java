/*
 * Receives Android GATT callbacks and feeds them to the shared TGBleManager: notified and read
 * values go to manager.device, and successful notifies, reads and writes raise ackReceived.
 * Connection events drive manager.setConnectionState. Connecting sets 2 and starts service
 * discovery, a successful discovery releases the device and sets 4, and a disconnect sets 0 or -3
 * depending on the prior state. A failed discovery asks the same gatt to connect again.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class GattCallback extends BluetoothGattCallback {
    private TGBleManager manager;

    GattCallback(TGBleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is handed to the device before ackReceived is set.
        this.manager.device.notifyCharacteristic(characteristic);
        // Every successful notify, read or write sets ackReceived.
        this.manager.ackReceived = true;
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // 0 is GATT_SUCCESS; on a failed read nothing is applied and ackReceived is left
        // unchanged.
        if (status == 0) {
            if (this.manager.loggingEnabled) {
                Log.i(TGBleManager.TAG, "--------onCharacteristicRead-----");
            }

            this.manager.device.applyCharacteristic(characteristic);
            this.manager.ackReceived = true;
        } else {
            Log.e(TGBleManager.TAG, "onCharacteristicRead Failed: " + characteristic.getUuid().toString());
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == 0) {
            if (this.manager.loggingEnabled) {
                Log.i(TGBleManager.TAG, "--------onCharacteristicWrite-----");
            }

            this.manager.ackReceived = true;
        } else if (status == 5) {
            if (this.manager.loggingEnabled) {
                Log.w(TGBleManager.TAG, "--------GATT ERROR----- status: " + status);
            }
        } else if (this.manager.loggingEnabled) {
            Log.i(TGBleManager.TAG, "--------GATT ERROR----- status: " + status);
        }

    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TGBleManager.TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TGBleManager.TAG, "onConnectionStateChange :STATE_CONNECTED");
            // State 2 is set before discovery is requested, whether or not gatt exists.
            this.manager.setConnectionState(2);
            if (this.manager.gatt != null) {
                this.manager.gatt.discoverServices();
                Log.i(TGBleManager.TAG, "Attempting to start service discovery");
            } else {
                Log.e(TGBleManager.TAG, "onConnectionStateChange: mBluetoothGatt is null");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TGBleManager.TAG, "onConnectionStateChange :STATE_DISCONNECTED");
            // A disconnect from state 3 ends at 0. From any other state it becomes -3, which the
            // log calls connection lost, and the running task gets cancel(true) and is dropped.
            if (3 == this.manager.connectionState) {
                this.manager.setConnectionState(0);
            } else {
                this.manager.setConnectionState(-3);
                if (this.manager.currentTask != null) {
                    this.manager.currentTask.cancel(true);
                    this.manager.currentTask = null;
                }

                Log.i(TGBleManager.TAG, "STATE_CONNECTION_LOST  was sent");
            }
        }

    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (this.manager.loggingEnabled) {
            Log.i(TGBleManager.TAG, "onDescriptorWriteonDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
        }

    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (this.manager.loggingEnabled) {
            Log.i(TGBleManager.TAG, "rssi = " + rssi);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == 0) {
            if (this.manager.loggingEnabled) {
                Log.i(TGBleManager.TAG, "onServicesDiscovered");
            }

            // release() runs first, then serviceDiscovered is set, then state 4, in that order.
            this.manager.device.release();
            this.manager.serviceDiscovered = true;
            this.manager.setConnectionState(4);
        } else {
            if (this.manager.loggingEnabled) {
                Log.w(TGBleManager.TAG, "onServicesDiscovered received: " + status);
            }

            Log.e(TGBleManager.TAG, "GATT error, try GATT reconnect");
            // Only a failed discovery reaches here; it reuses the existing BluetoothGatt object
            // instead of creating a new one.
            this.manager.gatt.connect();
        }

    }
}
