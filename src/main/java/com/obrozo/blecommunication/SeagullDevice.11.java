package com.obrozo.blecommunication;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device {
    static final String TAG = SeagullDevice.class.getSimpleName();
    private static int batteryLevel;
    private static int ecgPacketIndex = 0;
    private static int ecgCommentIndex = 0;

    private byte[] buffer;
    private BluetoothGattCharacteristic userProfileCharacteristic;
    private SeagullEnumInfo.TGdownResult downloadResult;
    boolean debugEnabled;
    SeagullEnumInfo.TGecgResult ecgResult;
    TGBleManager bleManager;
    private BluetoothGatt gatt;
    Handler handler;
    private boolean firmwareReady;
    private static String firmwareVersion;
    private static String fwVersion;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
    DeviceSettings settings;
    ArrayList dataQueue;

    final class EraseTask implements Callable
    {
        SeagullDevice device = SeagullDevice.this;

        public EraseTask()
        {
        }

        @Override
        public final Object call()
        {
            if (!isBond())
            {
                if (handler != null)
                    handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else
            {
                if (debugEnabled)
                    Log.d(TAG, "BUSY_STATUS_ERASE begin");
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                setNotification(historyCharacteristic, true);
                sendCommand(commandBytes[3]);
                if (eraseTimer == null)
                    eraseTimer = new Timer();
                eraseTimer.schedule(new EraseTimerTask(this), 6000L);
            }
            return "erase";
        }

    }


    private final class FirmwareDownloadTask
            implements Callable
    {

        private boolean blockVerified;
        private String fileName;
        private String filePath;
        private SeagullDevice device;

        public FirmwareDownloadTask(String filePath, String fileName)
        {
            blockVerified = false;
            device = SeagullDevice.this;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        private String downloadFirmware()
        {
            if(!isBond())
            {
                if(handler != null)
                    handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
            } else
            {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FIRMWARE);
                if(batteryLevel < 25)
                {
                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultBatteryTooLowForDownload;
                    if(handler != null)
                        handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                } else
                {
                    String parsedFwVersion[] = splitVersion(SeagullDevice.fwVersion);
                    String firmwareVersionParts[] = null;
                    if(!firmwareVersion.equals("DVT1"))
                        firmwareVersionParts = firmwareVersion.split("[.]");
                    if(userProfileCharacteristic == null)
                    {
                        Log.i(TAG, "-----DOWNLOAD: no BLE characteristic for downloading, ignored");
                    } else
                    {
                        if((userProfileCharacteristic.getProperties() & 0x8) == 0 && (userProfileCharacteristic.getProperties() & 4) == 0)
                        {
                            Log.e(TAG, "-----DOWNLOAD: suppressed, characteristic IS NOT writeable");
                        } else
                        {
                            // true: every write waits for the device's response
                            boolean blockbool;
                            blockbool = true;
                            long checksum = 0L;
                            int i;
                            long length;
                            byte header[];
                            if(filePath == null)
                            {
                                if("mounted".equals(Environment.getExternalStorageState()))
                                {
                                    filePath = (new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()))).append("/nskfw.bin").toString();
                                } else
                                {
                                    filePath = "";
                                    Log.e(TAG, "External Storage Mounted fail");
                                }
                            } else
                            {
                                String s = filePath;
                                filePath = (new StringBuilder(String.valueOf(s))).append("/").append(fileName).toString();
                            }
                            Log.i(TAG, (new StringBuilder("-----DOWNLOAD: connected: will attempt file: ")).append(filePath).toString());
                            Log.i(TAG, (new StringBuilder("-----DOWNLOAD: characteristicProperties: ")).append(userProfileCharacteristic.getProperties()).toString());

                            File file = new File(filePath);
                            length = file.length();
                            if(length < 60L)
                            {
                                Log.i(TAG, (new StringBuilder("-----DOWNLOAD: size: ")).append(length).append("Download file empty or missing.").toString());
                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNoFileFound;
                                i = 0;
                            } else
                            {
                                header = new byte[8];
                                try
                                {
                                    new FileInputStream(file).read(header);
                                } catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                if("NeuroBoy".equals(new String(header)))
                                {
                                    if((userProfileCharacteristic.getProperties() & 4) != 0)
                                    {
                                        Log.i(TAG, (new StringBuilder("-----DOWNLOAD: CONFIGURE FOR NO RESPONSE: ")).append(userProfileCharacteristic.getProperties()).toString());
                                        Log.i(TAG, (new StringBuilder("-----DOWNLOAD: NO readback, only 20 ms delay between writes ###################")).toString());
                                        blockbool = false;
                                    } else
                                    {
                                        Log.i(TAG, (new StringBuilder("-----DOWNLOAD: configure for RESPONSE REQUIRED: ")).append(userProfileCharacteristic.getProperties()).toString());
                                    }
                                    try {
                                        checksum = SeagullDevice.readFileChecksum(filePath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    sendCommandWithTimes((byte) -1, length, checksum);
                                    if(handler != null)
                                        handler.obtainMessage(124, 1, 0).sendToTarget();
                                    if(handler != null)
                                        handler.obtainMessage(125, 0, 0).sendToTarget();

                                    try
                                    {
                                        Log.i(TAG, String.format("%%%% Sleep 3 sec. %%%%"));
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    int j = 0;
                                    byte buffer[] = new byte[20];
                                    long remaining = length;
                                    i = 0;
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // the image is sent in 20-byte chunks; j is the transferred percentage
                                    while(remaining > 0L)
                                    {
                                        if(!isBond())
                                        {
                                            downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultDisconnect;
                                            Log.e(TAG, "-----DOWNLOAD: FAILED: DISCONNECTED");
                                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                                            if(handler != null)
                                                handler.obtainMessage(124, 0, 0).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 1, 0, Long.valueOf(length)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 2, 0, Long.valueOf(checksum)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 3, 0, Integer.valueOf(i)).sendToTarget();
                                            if(handler != null)
                                                handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                                            return "firmware";
                                        }
                                        if(remaining < 20L) {
                                            for (int k = 0; k < 20; k++) {
                                                buffer[k] = 0;
                                            }
                                        }
                                        try {
                                            fis.read(buffer);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (j >= 90 && (ecgPacketIndex == 16 || ecgCommentIndex == 30) || !firmwareReady) {
                                            if (!blockVerified && firmwareReady) {
                                                if (debugEnabled)
                                                    Log.i(TAG, "TGBleManager State: Invalide bin file, quit fw update.");
                                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                                break;
                                            }
                                        } else if (!blockVerified) {
                                            blockVerified = verifyBlock(buffer, parsedFwVersion, firmwareVersionParts);
                                        }
                                        userProfileCharacteristic.setValue(buffer);
                                        if (blockbool) {
                                            userProfileCharacteristic.setWriteType(2);
                                        } else {
                                            userProfileCharacteristic.setWriteType(1);
                                        }
                                        writeCharacteristic(userProfileCharacteristic);
                                        if (blockbool) {
                                            if (!bleManager.waitForAck(4000, 25)) {
                                                if (debugEnabled)
                                                    Log.d(TAG, (new StringBuilder("FW down timeout, transferPercentage:")).append(j).toString());
                                                downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut;
                                                break;
                                            }
                                        } else {
                                            try
                                            {
                                                Thread.sleep(20L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            Thread.sleep(20L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (i >= (j + 1) * length / 100L) {
                                            j++;
                                            if (handler != null) {
                                                handler.obtainMessage(125, j, 0).sendToTarget();
                                            }
                                        }
                                        if (remaining < 20L) {
                                            i = (int) (i + remaining);
                                            remaining = 0L;
                                            continue;
                                        }
                                        remaining -= 20L;
                                        i += 20;
                                    }

                                    if(downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultWriteTimeOut && downloadResult != SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile)
                                    {
                                        if(handler != null)
                                            handler.obtainMessage(125, 100, 0).sendToTarget();
                                        downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultNormal;
                                    }
                                    sendCommandWithTimes((byte) -1, 0L, 0x1000000L);
                                    try {
                                        Thread.sleep(1500L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.i(TAG, "-----DOWNLOAD: DONE");
                                } else
                                {
                                    downloadResult = SeagullEnumInfo.TGdownResult.TGdownResultErrorInvalidImageFile;
                                    i = 0;
                                }
                            }

                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                            if(handler != null)
                                handler.obtainMessage(124, 0, 0).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 1, 0, Long.valueOf(length)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 2, 0, Long.valueOf(checksum)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 3, 0, Integer.valueOf(i)).sendToTarget();
                            if(handler != null)
                                handler.obtainMessage(126, 0, 0, downloadResult).sendToTarget();
                            return "Firmware";
                        }
                    }
                }
            }
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "Firmware";
        }

        @Override
        public final Object call()
        {
            return downloadFirmware();
        }


    }

    final class BatteryRequest implements Callable {
        private SeagullDevice device = SeagullDevice.this;

        public BatteryRequest()
        {
        }

        @Override
        public final Object call()
        {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if(isBond())
            {
                sendCharacteristic(batteryCharacteristic);
                batteryAcknowledged = bleManager.waitForAck(6000, 25);
                if(batteryAcknowledged)
                {
                    bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if(handler != null)
                        handler.obtainMessage(107, batteryLevel, 0).sendToTarget();
                    if(bondPending)
                    {
                        setEnabled(false);
                        bleManager.setConnectionState(13);
                    }
                    return "battery";
                }
                Log.w(TAG, "battery fail!, possilbe disconnected");
            }
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
        }
    }
}
