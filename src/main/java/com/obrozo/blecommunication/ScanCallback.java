/*
 * Parses each scan result's advertisement for a name and an eight-byte manufacturer id. While the
 * manager is scanning, it appends the device, id and name to the manager's lists and posts a
 * DiscoveredDeviceEvent. If a handler is set, it also sends message 7. When the manager is not
 * scanning, it records only the id and name of the manager's chosen device and then stops the
 * scan.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.obrozo.blecommunication.eventbus.DiscoveredDeviceEvent;

final class ScanCallback implements BluetoothAdapter.LeScanCallback {
    private TGBleManager manager;

    ScanCallback(TGBleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLeScan(BluetoothDevice scannedDevice, int rssi, byte[] advertisement) {
        // Unused positions stay zero, and all eight bytes go into the id string.
        byte[] manufacturerData = new byte[8];
        int offset = 0;
        int found = 0;
        String advertisedDeviceName = "";

        // Walk the advertisement records: the first one holds the name, a 0xFF record holds the device id
        while (found == 0 && offset < advertisement.length - 1) {
            int recordLength = advertisement[offset] & 255;
            if (offset + recordLength >= advertisement.length) {
                break;
            }

            // The first record's bytes from index 2 to its end become the name, one char per byte:
            // {5, type, 'A', 'B', 'C', 'D'} gives "ABCD".
            if (offset == 0) {
                for (int nameIndex = 2; nameIndex < recordLength + 1; ++nameIndex) {
                    advertisedDeviceName = advertisedDeviceName + Character.toString((char) advertisement[nameIndex]);
                }
            } else if ((advertisement[offset + 1] & 255) == 255) {
                if (recordLength - 1 > 8) {
                    break;
                }

                for (int dataIndex = 0; dataIndex < recordLength - 1; ++dataIndex) {
                    manufacturerData[dataIndex] = advertisement[offset + 2 + dataIndex];
                }

                found = 1;
            }

            // The next record starts after the length byte and the recordLength bytes it counts.
            offset += recordLength + 1;
            if (offset >= advertisement.length - 1) {
                break;
            }
        }

        String advertisedDeviceId = new String(manufacturerData);
        if (this.manager.scanning) {
            // Nothing here skips a device already in the lists, so repeated reports add repeated
            // entries.
            this.manager.scannedDevices.add(scannedDevice);
            this.manager.scannedIds.add(advertisedDeviceId);
            this.manager.scannedNames.add(advertisedDeviceName);
            if (this.manager.loggingEnabled) {
                Log.i(TGBleManager.TAG, "Device- " + scannedDevice.getName() + " Address- " + scannedDevice.getAddress() + " RSSI: " + rssi);
            }

            this.manager.eventBus.post(new DiscoveredDeviceEvent(scannedDevice, rssi, advertisement));
            if (this.manager.handler != null) {
                this.manager.handler.obtainMessage(7, scannedDevice).sendToTarget();
            }
        } else if (scannedDevice.equals(this.manager.bluetoothDevice)) {
            this.manager.scannedIds.add(advertisedDeviceId);
            this.manager.scannedNames.add(advertisedDeviceName);
            this.manager.bluetoothAdapter.stopLeScan(this.manager.leScanCallback);
        }

    }
}
