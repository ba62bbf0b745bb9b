package com.obrozo.blecommunication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import com.obrozo.blecommunication.base.TGReturnCode;
import com.obrozo.blecommunication.eventbus.BondEvent;
import com.obrozo.blecommunication.eventbus.ExceptionEvent;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SeagullDevice extends Device
{
    // user profile values
    private static int height;
    private static int weight;
    private static int walkingStepLength;
    private static int runningStepLength;
    private static int goalSteps;
    private static String advName;
    private static String deviceName;
    static boolean ageChanged;
    static final String TAG = SeagullDevice.class.getSimpleName();
    private static boolean initialized = false;

    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic bondCharacteristic;
    BluetoothGattCharacteristic profileCharacteristic;
    int dateIndex;
    private int currentCountB;
    private int currentCountC;
    private boolean countPending;
    private boolean ecgFileOpen;
    private boolean batteryAcknowledged;
    SeagullEnumInfo.TGecgResult ecgResult;
    boolean debugEnabled = false;
    TGBleManager bleManager = null;
    private BluetoothGatt gatt = null;
    private BluetoothDevice bluetoothDevice = null;
    EventBus eventBus = null;
    Handler handler = null;
    private TGBleHandler bleHandler = null;

    // Device Information Service
    private UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    // Battery Service
    private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private UUID flashHeaderUuid;
    private UUID bondCharacteristicUuid;
    private UUID currentCountCharUuid;
    private UUID realtimeCharUuid;
    private UUID realtimeServiceUuid;

    private boolean ecgRunning;
    private int bondMode;
    private byte[] buffer;
    ArrayList dataList;
    DeviceSettings settings;
    SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

    public void  setGoalSteps(int goal)
    {
        if (goal < 0 || goal  >  65535) {
            Log.e(TAG,  "setGoalSteps goal out of range(0,65535) " + goal);
            exceptionEvent = SeagullEnumInfo.TGBleExceptionEvent.TGBleStepGoalRejected_OutOfRange;
            if (handler != null){
                handler.obtainMessage(6, exceptionEvent).sendToTarget();
            }
            eventBus.post(new ExceptionEvent(exceptionEvent));
           
        } else {
            SeagullDevice.goalSteps =  goal;
            settings.goalSteps = SeagullDevice.goalSteps;
            settings.editor.putInt("NS000-033", settings.goalSteps);
            settings.editor.commit();
            ageChanged =  true;
            if (debugEnabled) {
                Log.i(TAG,  "setGoalSteps: " + goal);
            }
        }
    }

  
    public void  setHeight( int heightInCm)
    {
        if (heightInCm < 25 || heightInCm  >  250) {
            if (debugEnabled) {
                Log.w(TAG,  "setHeight out of range(25,250) cm: " + heightInCm);
            }
           
        } else {
            // store only when the value changed
            if (SeagullDevice.height !=  heightInCm) {
                SeagullDevice.height =  heightInCm;
                settings.height = SeagullDevice.height;
                settings.editor.putInt("NS000-023", settings.height);
                settings.editor.commit();
                ageChanged =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "SetHeight in cm: " + heightInCm);
        }
    }

    public void  setRunningStepLength( int runningStepLength)
    {
        if (runningStepLength < 0 || runningStepLength  >  255) {
           
            Log.e(TAG,  "setRunningStepLength out of range(0,255):" + runningStepLength);
        } else {
            // store only when the value changed
            if (SeagullDevice.runningStepLength !=  runningStepLength) {
                SeagullDevice.runningStepLength =  runningStepLength;
                if (runningStepLength ==  0) {
                    walkingStepLength =  0;
                    settings.setVolume(walkingStepLength);
                }
                settings.setVolume(SeagullDevice.runningStepLength);
                ageChanged =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setRunningStepLength: " + runningStepLength);
        }
    }

    public void  setTGBleHandler(final TGBleHandler bleHandler)
    {
        this.bleHandler =  bleHandler;
    }

    public TGReturnCode  setVibrationLSQS()
    {
        if (debugEnabled) {
            Log.d(TAG,  "setVibrationLSQS called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "setVibrationLSQS:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (checkNotBusy("setVibrationLSQS")) {
            returncode =  TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_VIB_LSQS);
            SetVibrationTask task =  new SetVibrationTask();
            bleManager.submitTask(task);
        }
        return  returncode;
    }
    public void  setVibrationLSQSFirstHour( int firsthour)
    {
        settings.lsqsFirstHour = firsthour;
        settings.editor.putInt("NS000-056", firsthour);
        settings.editor.commit();
    }
    public void  setVibrationLSQSFirstMinute( int firstminute)
    {
        settings.lsqsFirstMinute = firstminute;
        settings.editor.putInt("NS000-057", firstminute);
        settings.editor.commit();
    }
    public void  setVibrationLSQSFirstThreshold( int firstthreshold)
    {
        settings.lsqsFirstThreshold = firstthreshold;
        settings.editor.putInt("NS000-060", firstthreshold);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondHour( int secondhour)
    {
        settings.lsqsSecondHour = secondhour;
        settings.editor.putInt("NS000-058", secondhour);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondMinute( int secondminute)
    {
        settings.lsqsSecondMinute = secondminute;
        settings.editor.putInt("NS000-059", secondminute);
        settings.editor.commit();
    }
    public void  setVibrationLSQSSecondThreshold( int secondthreshold)
    {
        settings.lsqsSecondThreshold = secondthreshold;
        settings.editor.putInt("NS000-061", secondthreshold);
        settings.editor.commit();
    }
    public void  setWalkingStepLength( int walkingsteplength)
    {
        if (walkingsteplength < 0 || walkingsteplength  >  255) {
            Log.w(TAG,  "setWalkingStepLength out of range(0,255):" + walkingsteplength);
           
        } else {
            // store only when the value changed
            if (walkingStepLength !=  walkingsteplength) {
                walkingStepLength =  walkingsteplength;
                if (walkingsteplength ==  0) {
                    runningStepLength =  0;
                    settings.setVolume(runningStepLength);
                }
                settings.walkingStepLength = walkingStepLength;
                settings.editor.putInt("NS000-025", settings.walkingStepLength);
                settings.editor.commit();
                ageChanged =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setWalkingStepLength" + walkingsteplength);
        }
    }

    public void  setWeight( int weightInKg)
    {
        if (weightInKg < 100 || weightInKg  >  13000) {
            if (debugEnabled) {
                Log.w(TAG,  "setWeight (1/10 of kg): " + weightInKg);
            }
        } else {
            // store only when the value changed
            if (weight !=  weightInKg) {
                weight =  weightInKg;
                settings.weight = weight;
                settings.editor.putInt("NS000-022", settings.weight);
                settings.editor.commit();
                ageChanged =  true;
            }
        }
        if (debugEnabled) {
            Log.i(TAG,  "setWeight (1/10 of kg): " + weightInKg);
        }
    }

    public TGReturnCode  startRealTimeECG()
    {
        if (debugEnabled) {
            Log.d(TAG,  "startRealTimeECG called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "startRealTimeECG:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (checkNotBusy("startRealTimeECG")) {
            returncode =  TGReturnCode.BUSY;
        } else {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_REALTIME);
            RealTimeEcgTask task =  new RealTimeEcgTask();
            bleManager.submitTask(task);
        }
        return  returncode;
    }

    public TGReturnCode  startRealTimeSport( )
    {
      
        if (debugEnabled) {
            Log.d(TAG,  "startRealTimeSport() called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond() ==  false) {
            Log.e(TAG,  "askCurrentCount:   device is not bond yet ");
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else if (countPending || (bleManager.getBusyStatus() !=  TGBusyStatus.BUSY_STATUS_FREE)) {
            if (checkNotBusy("startRealTimeSport")) {
                returncode =  TGReturnCode.BUSY;
            } else {
                Log.i(TAG,  "Realtime sports is already in progress");
               
                returncode =  TGReturnCode.BUSY;
            }
        } else {
            currentCountB = 0;
            currentCountC = 0;
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SPORTS);
            CurrentCountTask task =  new CurrentCountTask(true);
            bleManager.submitTask(task);
          
        }

        return  returncode;
    }

    public TGReturnCode startSyncData()
    {
        if (debugEnabled) {
            Log.d(TAG,  "startSyncData called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isBond()) {
            if (checkNotBusy("startSyncData")) {
               
                returncode  =TGReturnCode.BUSY;
            } else {
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_SYNC);
                SyncDataTask task =  new SyncDataTask();
                bleManager.submitTask(task);
            }
        } else {
            Log.e(TAG,  "startSyncData: is not in bond state");
           
            returncode  = TGReturnCode.ERROR_DEVICE_NOT_BOND;
        }
        return returncode;
    }

    public void  stopRealTimeECG()
    {
        if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeECG called");
        }
        if (isBond() ==  false) {
            Log.e(TAG,  "stopRealTimeECG:   device is not bond yet ");
        }
        else if (bleManager.getBusyStatus() ==  TGBusyStatus.BUSY_STATUS_REALTIME) {
            ecgRunning =  false;

            bleManager.getConnectFuture().cancel(true);
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            
        }
        else if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeECG: real time ecg is not started yet");
        }
    }

    public void  stopRealTimeSport()
    {
        if (debugEnabled) {
            Log.d(TAG,  "stopRealTimeSport() called");
        }
        sendCommand((byte)  0x12);
        countPending =  false;
        if (bleManager.getBusyStatus() ==  TGBusyStatus.BUSY_STATUS_SPORTS) {
            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
        }
    }

    public TGReturnCode  takeBond()
    {
       
        if (debugEnabled) {
            Log.d(TAG,  "takeBond called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isConnected() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } else if (isBond()) {
            returncode =  TGReturnCode.SUCCESS;
        } else {
            if (bleManager.getConnectionState() !=  5) {
                if (handler != null){
                    handler.obtainMessage(6, Integer.valueOf(bleManager.getConnectionState())).sendToTarget();
                }
               
            } else {
                if (debugEnabled) {
                    Log.i(TAG,  "takeBond selected");
                }

                if (bluetoothDevice ==  null) {
                    Log.i(TAG,  "-----No Perpherial to bind with");
                   
                } else {
                    UUID uuid =  UUID.randomUUID();
                   
                    String secureToken =  uuid.toString();
                   
                    if (debugEnabled) {
                        Log.i(TAG,  "secureToken generated");
                    }
                   
                    long    tsNow =  System.currentTimeMillis();
                    if (bondMode ==  0) {
                        settings.reset(tsNow);
                    }
                    else if ((bondMode ==  1) && !deviceName.equals(settings.firmwareVersion)) {
                        settings.reset(tsNow);
                    }

                    synchronized (this) {
                        bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
                        final String dName =  deviceName;
                        
                        BondTask task =  new BondTask(secureToken);
                        bleManager.submitTask(task);
                    }
                }
            }
        }
        return  returncode;
    }

    public TGReturnCode  tryBond()
    {
       
        if (debugEnabled) {
            Log.d(TAG,  "tryBond called");
        }
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if (isConnected() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_CONNECTED;
        } 
        else
        {
            SeagullEnumInfo.TGbondResult errorcode = SeagullEnumInfo.TGbondResult.TGbondResultError;
           
            if (isBond()) 
            {
                // report the current bond
                String secureToken =  generateRandomCode();
                if (handler != null)handler.obtainMessage(111, 0, 0,   secureToken).sendToTarget();
                if (handler != null)handler.obtainMessage(111, 1, 0,   deviceName).sendToTarget();
                if (handler != null)handler.obtainMessage(111, 2, 0,   advName).sendToTarget();
                eventBus.post(new BondEvent(0, secureToken, null));
                eventBus.post(new BondEvent(1, deviceName, null));
                eventBus.post(new BondEvent(2, advName, null));
            }
            else 
            {

                if (debugEnabled)Log.i(TAG,"tryBond selected");
                if ((bluetoothDevice == null) || (bleManager.getConnectionState() !=  5)) 
                {
                    errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
        				
                    Log.w(TAG,  "OOPS try bonding but not connected state:" +  bleManager.getConnectionState());
                }
                else
                {
                    if (bondCharacteristic ==  null) 
                    {
                        errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
                    } 
                    else 
                    {
                        if (debugEnabled) Log.d(TAG, "tryBond: Start Bond Process");
			       
                        if (bondMode == 2)
                        {
                            errorcode = SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                            readWristSide();
                        } 
                        if(bondMode != 2)
                        {
                            String secureToken =  settings.deviceAddress;
                            secureToken =  generateRandomCode();
			            			
                            if (debugEnabled) Log.i(TAG, "delegate potentialBond");
                            bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                            if (handler != null)handler.obtainMessage(111, 0, 0,   secureToken).sendToTarget();
                            if (handler != null)handler.obtainMessage(111, 1, 0,   deviceName).sendToTarget();
                            if (handler != null)handler.obtainMessage(111, 2, 0,   advName).sendToTarget();
                            eventBus.post(new BondEvent(0, secureToken, null));
                            eventBus.post(new BondEvent(1, deviceName, null));
                            eventBus.post(new BondEvent(2, advName, null));
                            return  TGReturnCode.SUCCESS;
                        }
                    }
                }
        	        	   				
                bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                if (handler != null)handler.obtainMessage(111, 3, 0,   errorcode).sendToTarget();
                eventBus.post(new BondEvent(3, null, errorcode));
            }    
    
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }
    
    public TGReturnCode  trySyncProfile( int age, int gender, int height, int weight)
    {
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if ( isBond() ==  false) {
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else {
            sendHandshake( (byte) 0x14,  (byte) (age/255) , (byte) age,  (byte) (gender/255) , (byte) gender,  (byte) (height/255) ,  (byte) height,  (byte) (weight/255), (byte) weight);
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }
    public TGReturnCode trySyncTime()
    {
        TGReturnCode  returncode =  TGReturnCode.SUCCESS;
        if ( isBond() ==  false) {
           
            returncode =  TGReturnCode.ERROR_DEVICE_NOT_BOND;
        } else {
            if (debugEnabled) {
                Log.i(TAG, "Requare for user profile update.");
            }
            ProfileRequest request =  new ProfileRequest(profileCharacteristic, 0);
            bleManager.submitTask(request);
            returncode =  TGReturnCode.SUCCESS;
        }
        return  returncode;
    }

    /**
     * Task that applies the LSQS vibration settings.
     */
    private final class SetVibrationTask implements Callable {
        private SeagullDevice device =  SeagullDevice.this;
        
        private SetVibrationTask()
        {
        }
        
        @Override
        public final Object call()
        {
            device.runVibrationLsqs();
            return  "SetVibLSQS";
        }
    }

    /**
     * Task that reads the battery level.
     */
    final class BatteryRequest implements Callable {
        private SeagullDevice device =  SeagullDevice.this;

        public BatteryRequest()
        {
        
        }

        @Override
        public final Object call()
        {
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
            if (device.isBond()) {
                device.sendCharacteristic(device.batteryCharacteristic);
                device.batteryAcknowledged =  device.bleManager.waitForAck(6000, 25);
                if (device.batteryAcknowledged) {
                    device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                    if ( device.handler  != null) device.handler.obtainMessage(107, SeagullDevice.batteryLevel,  0).sendToTarget();
                    if (device.bondPending) {
                        device.setEnabled(false);
                        device.bleManager.setConnectionState(13);
                    }
                    return "battery";
                }
                Log.w(TAG, "battery fail!, possilbe disconnected");
            } 

            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
                
            return "battery";
        }
    }

    /**
     * Task that starts erasing the device data and arms a timeout.
     */
    final class EraseTask implements Callable {
        SeagullDevice device =  SeagullDevice.this;

        public EraseTask()
        {
        }

        @Override
        public final Object call()
        {
            if (!device.isBond()) {
                if (device.handler != null) {
                    device.handler.obtainMessage(6, Integer.valueOf(device.bleManager.getConnectionState())).sendToTarget();
                }
                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            } else {
                if (device.debugEnabled) {
                    Log.d(TAG, "BUSY_STATUS_ERASE begin");
                }
                device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
                device.setCharacteristicNotification(device.controlCharacteristic, true);
                device.sendCommand(device.commandBytes[3]);
                if (device.eraseTimer == null) {
                    device.eraseTimer = new Timer();
                }
                device.eraseTimer.schedule(new EraseTimeoutTask(this), 6000L);
            }
            return "erase";
        }
    }

    /**
     * Task that writes the security token and evaluates the bond result.
     */
    private final class BondTask implements Callable {
        private SeagullDevice device =  SeagullDevice.this;
    	
        private String token;

        public BondTask( String secureToken) {
            token =  secureToken;
        }

        @Override
        public final Object call()
        {
            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BOND);
            if (device.debugEnabled) {
                Log.d(TAG,  "Bond task started");
            }

            SeagullEnumInfo.TGbondResult errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultError;
            byte[] tk =  new byte[20];  // security token packet

            if (device.bondCharacteristic !=  null) {
                byte[] secure =  "TESTsecurityTEST".getBytes();

                tk[0] =  0x55;       // security header
                for (int  ip =  0; ip < 20; ip++ ) {
                    if( ip < secure.length) {
                        tk[ip+1] =  secure[ip];
                    } else if ( ip != 16) {
                        tk[ip] =  0;
                    }
                }
                Log.d(TAG,  "token: " + Arrays.toString(tk));
                int characteristicProperties =  device.bondCharacteristic.getProperties();

                if (device.debugEnabled) {
                    Log.i(TAG, "-----securityToken: characteristicProperties: " + characteristicProperties);
                }
                android.util.Log.i(TAG,  "Initilize pair process");
                android.util.Log.i(TAG,  "bondState:" + device.bluetoothDevice.getBondState());
                android.util.Log.i(TAG,  "Initilize bonding process");
                if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    Log.i(TAG, "setSecurityToken: WITH RESPONSE");
                    device.bondCharacteristic.setValue(tk);
                    device.bondCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    device.bleManager.writeCharacteristic(device.bondCharacteristic);
                } else {
                    Log.i(TAG,  "setSecurityToken: withOut RESPONSE");
                    device.bondCharacteristic.setValue(tk);
                    device.bondCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    device.bleManager.writeCharacteristic(device.bondCharacteristic);
                }

                device.ecgFileOpen =  device.bleManager.waitForAck(6000, 25);

                if (device.ecgFileOpen) {
                    device.bleManager.readCharacteristic(device.bondCharacteristic);

                    device.batteryAcknowledged =   device.bleManager.waitForAck(6000, 25);

                    if (device.batteryAcknowledged) {
                        // last byte of the read-back holds the bond status
                        if (device.buffer[19] ==  1) {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted;
                            if (device.bondMode ==  0) {
                                device.exceptionEvent =  SeagullEnumInfo.TGBleExceptionEvent.TGBleReInitializedNeedAlarmAndGoalCheck;
                                if ( device.settings.repeatEnabled ||  device.settings.alarmEnabled) {
                                    if ( device.settings.repeatEnabled && ( device.settings.settingsFlags & 1 ) ==  1) {
                                        device.settings.setRepeatEnabled(false);
                                    } else {
                                        if (device.handler != null){
                                            device.handler.obtainMessage(6,  device.exceptionEvent).sendToTarget();
                                        }
                                        device.eventBus.post(new ExceptionEvent(device.exceptionEvent));
                                    }
                                }
                                device.settings.reset(System.currentTimeMillis());
                            }

                            if (device.settings.deviceName !=  null) {
                                if (device.debugEnabled) Log.i(TAG, "-----Peripheral was bound to: " + device.settings.deviceName);
                            }

                            device.settings.setDeviceName(device.bluetoothDevice.getAddress());
                            device.settings.setFirmwareVersion(deviceName);
                            device.settings.setDeviceAddress(token);

                            if (device.debugEnabled) Log.i(TAG, "-----Peripherial Now bound to: " + device.settings.deviceName);

                            if ( device.handler  != null) device.handler.obtainMessage(111, 4, 0,  token).sendToTarget();
                            device.eventBus.post(new BondEvent(4, token, null));
                            SeagullDevice.ageChanged =  true;
                        }
                        else if( (device.buffer[19] &(0xff)) ==  (0xfe) ) {
                            if ( device.bondMode !=  0) {
                                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorTargetIsAlreadyBonded;
                            } else {
                                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorBadTokenFormat;
                            }
                        }
                        else if( (device.buffer[19] &(0xff)) ==  (0xff) ) {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorBondedNoMatch;
                        }
                        else {
                            errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                        }
                    }
                    else {
                        errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorReadBackTimeOut;
                    }
                }
                else {
                    errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorWriteFail;
                }
            } else {
                errorcode =  SeagullEnumInfo.TGbondResult.TGbondResultErrorNoConnection;
            }

            device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            if (errorcode ==  SeagullEnumInfo.TGbondResult.TGbondResultTokenAccepted){
                device.bleManager.setConnectionState(12);
            }
            if ( device.handler  != null) device.handler.obtainMessage(111, 3, 0,   errorcode).sendToTarget();
            device.eventBus.post(new BondEvent(3, null, errorcode));
            return "bond";
        }
    }
}
