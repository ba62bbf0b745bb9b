package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

/**
 * Every method is a no-op default, and isConnected reports false unless overridden.
 * Package-private methods are overridable only inside this package.
 */
public abstract class Device {

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        return false;
    }

    /**
     * 设置handler
     * @param handler
     */
    void setHandler(Handler handler) {

    }

    /**
     * 设置设备的模式
     * @param mode
     */
    void setMode(int mode) {

    }

    /**
     * 设置设备地址
     * @param address
     */
    void setAddress(String address) {

    }

    /**
     * 设置是活跃状态
     * @param enabled
     */
    void setEnabled(boolean enabled) {

    }

    /**
     * 连接设备
     */
    void connect() {

    }

    /**
     * 关闭设备
     */
    void release() {

    }

    /**
     * 更新
     * @param characteristic
     */
    void notifyCharacteristic(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * 设置设备名
     * @param name
     */
    void setName(String name) {

    }

    void disconnect() {

    }

    void close() {

    }

    void applyCharacteristic(BluetoothGattCharacteristic characteristic) {

    }
}
