/*
 * Holds three public byte arrays with no logic; each starts null until a caller assigns it.
 */
package com.valberia.ecg;

public class DeviceDataECG {
    public byte[] ECG_Data;
    public byte[] Point_data;
    public byte[] UpLoad_Data;
}
