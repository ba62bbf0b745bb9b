/*
 * Turns system Bluetooth broadcasts into CommManager actions. Found devices and name changes reach
 * the search listener as searched devices, the end of discovery reaches OnSearchFinished, and the
 * adapter turning on starts discovery again. A PIN request from the device whose address matches
 * service.getDeviceAddress(0) is answered with a fixed PIN.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

class BluetoothEventReceiver extends BroadcastReceiver {

    final CommManager commManager;

    BluetoothEventReceiver(CommManager commManager) {
        super();
        this.commManager = commManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_FOUND.equals(action))  {
    /* 장치가 검색되었을때 */
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(commManager.searchListener != null) {
                commManager.searchListener.OnSearchedDevice(device);
            }
        }
        else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only a PIN request from the device this app connects to gets the device's PIN; any
            // other request is left to the system's pairing dialog, for the user to confirm.
            if(commManager.service == null || !device.getAddress().equals(commManager.service.getDeviceAddress(0))
                    || intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1) != BluetoothDevice.PAIRING_VARIANT_PIN) {
                Log.d(">>BT<<", "Pairing left to the user");
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A fixed four-byte PIN; setPin returns whether it was set for this pairing.
                byte[] pinCode = { 0x31, 0x32, 0x33, 0x34 };
                if (device.setPin(pinCode)) {
                    Log.d(">>BT<<", "Paired OK");
                } else {
                    Log.d(">>BT<<", "Paired Fail");
                }
            } else {
                Log.d(">>BT<<", "Not supported OS version");
            }
        }
        else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            // A device whose name changed is passed again as a searched device, so the listener
            // receives it with its new name.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(commManager.searchListener != null) {
                commManager.searchListener.OnSearchedDevice(device);
            }
        }
        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
    /* 장치 검색이 완류되었을때 */
            if(commManager.searchListener != null) {
                commManager.searchListener.OnSearchFinished();

            }
        }
        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state reads as STATE_OFF, so only an explicit change to STATE_ON starts
            // discovery.
            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
                commManager.doDiscover();
            }
        }
    }
}
