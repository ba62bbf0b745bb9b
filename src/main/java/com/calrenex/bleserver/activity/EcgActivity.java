/*
 * Binds to BleService and, once bound, registers the GATT listeners on the main-thread handler,
 * enables Bluetooth and asks for location permission. When services are discovered on the device
 * whose address matches the one the service keeps, a 0x1234 message to handler_src starts a
 * background task. That task retries enableTXNotification until it succeeds. Each notified
 * characteristic value is decoded byte by byte and fed into EcgNative. Whenever the native
 * processor reports a result, the heart rate is read and message 17 goes to mHandler, which
 * smooths it. tempBuf and hearrate must be allocated in onCreate before any data arrives.
 */
package com.calrenex.bleserver.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.bltech.mobile.utils.EcgNative;
import com.calrenex.bleserver.BleLib.BleListener;
import com.calrenex.bleserver.BleLib.BleService;
import com.calrenex.bleserver.utils.send_data;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

// 接收、处理
public class EcgActivity extends Activity {

    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    /** Name of the launching Intent's extra that holds the address of the device to connect. */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * What value posted to handler when the connection delivers a BleService, so that listener
     * registration runs on the looper of the thread that built the activity.
     */
    public static final int SERVICE_BIND = 1;

    volatile BleService bleService;
    /**
     * Holds the result of bindService; doUnBindService only unbinds while it is true, so a second
     * call does nothing.
     */
    private boolean mIsBind;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SERVICE_BIND:
                    setBleServiceListener();
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to BleService.LocalBinder works only for a service in the same process.
            // Listener setup is posted, while initialize, enableBluetooth(true) and the permission
            // check run at once, and permission is requested and the device named by the Intent
            // connected only when both calls return true.
            bleService = ((BleService.LocalBinder) service).getService();
            if (bleService != null) {
                handler.sendEmptyMessage(SERVICE_BIND);
            }
            if (bleService.initialize()){
                if (bleService.enableBluetooth(true)){
                    verifyIfRequestPermission();
                    String mac = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
                    if (mac != null) {
                        connectBleService(mac);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            mIsBind = false;
        }
    };

    /**
     * Every 0x1234 message creates a new single-thread executor and runs one
     * EnableTXNotificationTask on it, and its thread ends with that task; msg.obj carries the
     * device address but is not read here.
     */
    Handler handler_src = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0x1234:
                    ExecutorService executorService =  Executors.newSingleThreadExecutor();
                    executorService.execute(new EnableTXNotificationTask());
                    executorService.shutdown();
                    break;
                default:
                    break;
            }
        }
    };


    private void doBindService() {
        Intent serviceIntent = new Intent(this, BleService.class);
        // bindService returns false when the service cannot be bound, and that result becomes
        // mIsBind.
        mIsBind = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void doUnBindService() {
        if (mIsBind) {
            unbindService(serviceConnection);
            bleService = null;
            mIsBind = false;
        }
    }

    private void connectBleService(String mac){
         bleService.connect(mac);
    }


    protected void verifyIfRequestPermission(){
        // Acts only on API 23 and later, and only while coarse location is not granted; it requests
        // coarse and fine location together, after a toast when location was denied before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "只有允许访问位置才能搜索到蓝牙设备", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this,new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }else {
                    // 请求权限
                    ActivityCompat.requestPermissions(this,new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]permissions, @NonNull int[]grantResults) {
        if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION){
            Log.i("onRequestPermissionsRes", "onRequestPermissionsResult: permissions.length = "+permissions.length+", grantResults.length = "+grantResults.length);
            // Only the first result, coarse location by request order, is checked; an empty result
            // array is treated as a denial.
            if (grantResults.length<=0||grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "位置访问权限被拒绝将无法搜索到ble设备", Toast.LENGTH_SHORT).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setBleServiceListener(){
        // The connection-state listener is empty, so connection changes cause no action in this
        // activity.
        bleService.setOnConnectListener(new BleListener.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            }
        });

        bleService.setOnServicesDiscoveredListener(new BleListener.OnServicesDiscoveredListener() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS){
                    // Only discoveries from the address the service itself stores lead to
                    // notification setup; other devices are ignored.
                    if (gatt.getDevice().getAddress().equals(bleService.getBluetoothDeviceAddress()))
                    {
                        Log.e("haha"," handler_src.sendEmptyMessage(1)");
                        Message msg = new Message();
                        msg.what = 0x1234;
                        msg.obj = gatt.getDevice().getAddress();
                        handler_src.sendMessage(msg);
                    }
                }
            }
        });

        bleService.setOnDataAvailableListener(new BleListener.OnDataAvailableListener() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.e("setOnDataAvailableListe","onCharacteristicRead mac=" + gatt.getDevice().getAddress());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // processEcgData is synchronized, so packets from concurrent callbacks are
                // processed one at a time.
                processEcgData(characteristic.getValue());
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.e("setOnDataAvailableListe","onDescriptorRead mac="+gatt.getDevice().getAddress());
            }
        });
    }


    private static final int TransferSize = 20;
    public short[] hearrate;   // 0:心率 1:置信度
    public short[] tempBuf; // 原始波形数据缓存
    public short mHeartRate;
    /**
     * Starts at 20 bytes and grows to the largest packet seen, never shrinking, so only the first
     * data.length entries belong to the current packet.
     */
    public byte[] dataBuffer = new byte[TransferSize];

    short last_heartRate;   // 心率
    private int noDataTimes;// 记录数值接近零的采样次数

    private synchronized void processEcgData(byte[] data) {

        // Decoding happens in place, so the characteristic's own byte array is overwritten before
        // it is copied.
        for (int i = 0; i < data.length; i++) {
            data[i] = EcgNative.decode_raw(data[i]);// ble数据解码
        }
        if (data.length > dataBuffer.length) {
            dataBuffer = new byte[data.length];
        }
        for (int i = 0; i < data.length; i++) {
            dataBuffer[i] = data[i];
        }
        for (int i = 0; i < data.length; i++) {
            // Each decoded byte is read unsigned and shifted left by 3: 0x80 gives 128 << 3 = 1024
            // and 0xFF gives 2040, so samples span 0 to 2040.
            short ecgVal = (short) ((dataBuffer[i] & 0xff) << 3);// 取数据
            // A return of 0 from EcgInserData is only logged; the sample still goes on to
            // EcgProcessData.
            if (EcgNative.EcgInserData(ecgVal) == 0) {
                Log.d("TAG", "time 异常");
            }// 插入数据
            // EcgProcessData fills tempBuf and hearrate, and only a return of 1 counts as a new
            // result, after which hearrate[0] becomes mHeartRate.
            if (EcgNative.EcgProcessData(tempBuf, hearrate) == 1) {// 处理数据
                mHeartRate = hearrate[0];
                for (int j = 0; j < DEFAULT_ALGO_SIZE; j++) {
                    // Scales by 2880 / 32 / 2048: a sample of 256 gives 11.25, outside ±10, while
                    // 200 gives about 8.79 and counts as near zero.
                    float dataEcg = (float) ((60 * 48) * tempBuf[j] / 32.0 / 2048.0);
                    if (dataEcg > -10 && dataEcg < 10) {
                        noDataTimes++;
                    }

                    // Exactly one message 17 is posted per processed block of 500 samples.
                    if (j == 0) {
                        Message msg = new Message();
                        msg.what = 17;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 17:

                    // 450 (90 × 5) or more near-zero samples since the last reset mean the block
                    // is treated as no signal: the count is cleared and the rate left as it was.
                    if (noDataTimes >= 90 * 5) {
                        noDataTimes = 0;
                    } else {
                        noDataTimes = 0;
                        // A rate of 0xff (255) skips the update entirely.
                        if (mHeartRate != 0xff) {
                            // The first valid rate is taken as it is and does not enter the
                            // history buffer.
                            if (last_heartRate == 0) {
                                last_heartRate = mHeartRate;
                            } else {
                                // Jumps larger than 10 are limited to 5 per message: last 70 and
                                // new 90 gives 75, while a change within 10 takes the new value.
                                if (last_heartRate - mHeartRate > 10) {
                                    last_heartRate -= 5;
                                } else if (mHeartRate - last_heartRate > 10) {
                                    last_heartRate += 5;
                                } else {
                                    last_heartRate = mHeartRate;
                                }
                                // Shifts the five-entry history left by one and puts the limited
                                // rate at index 4.
                                for (int ii = 0; ii < 5 - 1; ii++) {
                                    tempHeartBuf[ii] = tempHeartBuf[ii + 1];
                                }
                                tempHeartBuf[5 - 1] = last_heartRate;
                                short sum = 0;
                                int count = 0;
                                // Averages the positive entries of the history, the rate just
                                // stored at index 4 among them: {0,0,70,72,75} gives 72.
                                for (int ii = 0; ii < 5; ii++) {
                                    if (tempHeartBuf[ii] > 0) {
                                        sum += tempHeartBuf[ii];
                                        count++;
                                    }
                                }
                                last_heartRate = (short) (1.0 * sum / count);
                            }
                            // The smoothed value replaces mHeartRate until processEcgData
                            // overwrites it with the next processed block.
                            mHeartRate = last_heartRate;
                        }
                    }

                    break;
                default:
                    break;
            }

        }
    };

    /**
     * tempBuf gets one slot more than this size, and the processing loop reads indices 0 to 499.
     */
    private final int DEFAULT_ALGO_SIZE = 500;
    private BlockingQueue<Float> data0Q = new LinkedBlockingQueue<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doBindService();
        mHeartRate = 0;
        // These buffers must exist before the first notification, because processEcgData hands
        // them to native code without checking them.
        tempBuf = new short[DEFAULT_ALGO_SIZE + 1];
        hearrate = new short[2];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The device is disconnected before unbinding (when a service is bound); exceptions from
        // unbinding are caught, and only a DeadObjectException is printed.
        if (bleService != null) {
            bleService.disconnect();
        }
        try {
            doUnBindService();
        } catch (Exception e){
            if (e instanceof DeadObjectException){
                e.printStackTrace();
            }
        }
    }

    private void startEcg() {
        // cycle = 1 * 250 / 5 = 50, passed to EcgIni before the start command is sent.
        int cycle = (1 * 250 / 5);
        EcgNative.EcgIni(cycle);
        send_datas("010108");// 可以获取数据了

    }

    private void send_datas(String senddatas) {
        String result = send_data.send(senddatas);
        Log.e("RotextMain"," private void send_datas(String senddatas) 已被调用*********");
        // send_data.send reports its outcome as a string; on the failure string, message 0x10101
        // goes to handler, whose switch has no case for it.
        if (result.equals("写失败")) {
            handler.sendEmptyMessage(0x10101);

            Log.e("RotextMain"," private void send_datas(String senddatas) 已被调用*********   出问题");
        }
    }

    private int fs = 250;
    private float adcMax = (256);
    private short[] tempHeartBuf = new short[5]; // 心率缓存

    /**
     * Runs on the executor thread and polls enableTXNotification every 500 ms until it returns
     * true or the service is unbound (onDestroy clears bleService, so the service is read once);
     * an interrupt is caught and followed by another attempt. On success it starts the ECG.
     */
    class EnableTXNotificationTask implements Runnable{
        @Override
        public void run() {
            BleService service = bleService;
            boolean notification = service != null && service.enableTXNotification();
            Log.e("aaa", "notification=" + notification);
            while (!notification && bleService != null) {
                try {
                    notification = service.enableTXNotification();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    notification = service.enableTXNotification();
                }
            }
            if (notification) {
                startEcg();
            }
        }
    }

}
