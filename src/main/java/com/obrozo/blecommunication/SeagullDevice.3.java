/*
 * Drives a device over Bluetooth LE through a TGBleManager. It frames and checksums 20-byte
 * handshake commands, switches notifications on characteristics, and decodes 20-byte pedometry and
 * ECG packets into callbacks. Decoded values go to the TGBleHandler when one is set, and otherwise
 * to the Android Handler as messages. The message what code groups a stream (117 for pedometry,
 * 122 for ECG) and arg1 says which field the value is. Pedometry decoding keeps the previous
 * record's time and counters in instance fields, so records must arrive in order and each delta
 * depends on the one before. Handshakes and notification changes call bleManager.waitForAck, so
 * they block the calling thread.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Extends Device and uses the fields and methods it inherits from it (historyCharacteristic,
 * commandBytes, eraseTimer, isBond, sendCommand) as shared state alongside the fields below.
 */
public class SeagullDevice extends Device {
  static final String TAG = SeagullDevice.class.getSimpleName();
  private BluetoothGattCharacteristic batteryCharacteristic;
  private BluetoothGattCharacteristic firmwareCharacteristic;
  private BluetoothGattCharacteristic handshakeCharacteristic;
  /**
   * Time in seconds of the last accepted pedometry record. A value of 0 means none yet, which
   * turns off the old-data check, so the first record is always accepted.
   */
  private long lastRecordTime;
  /**
   * Raw 16-bit counters from the previous in-range record, used as baselines for the next deltas;
   * they are overwritten even when a record is skipped as old.
   */
  private int lastSteps;
  private int lastTotalCalories;
  private int lastDistance;
  private int lastActiveEnergy;
  private int lastActiveCalories;
  int retryCount;
  /**
   * Counts consecutive all-zero padding records; any other non-terminal padding record resets it,
   * and terminal records leave it unchanged.
   */
  private int blankRecordCount;
  private FileOutputStream ecgFileStream;
  private FileOutputStream diagFileStream;
  /**
   * Grows by 20 for each record whose second byte is 238; padding records are not counted.
   */
  private int receivedByteCount;
  boolean debugEnabled = false;
  TGBleManager bleManager = null;
  private BluetoothGatt gatt = null;
  Handler handler = null;
  /**
   * When set, this takes precedence over handler for every decoded value.
   */
  private TGBleHandler bleHandler = null;
  private UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
  private UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
  private UUID firstNotifyUuid;
  private UUID secondNotifyUuid;
  private UUID thirdNotifyUuid;
  private UUID fourthNotifyUuid;
  private UUID fifthNotifyUuid;
  private UUID flashHeaderUuid;
  private UUID sixthNotifyUuid;
  private byte[] buffer;
  ArrayList dataQueue;
  /**
   * Multiplier applied to each signed ECG sample before it is written or delivered.
   */
  private int ecgScale;
  private int sampleRate;
  SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;
  /**
   * In handleEcgPacket, only a false value causes the ECG header to be emitted; the first packet
   * sets it to true.
   */
  private boolean bondRetry;

  private final class SetVibrationTask
          implements Callable
  {
    private SetVibrationTask()
    {
    }

    @Override
    public final Object call()
    {
      // Delegates to the static sendVibrationSettings on the enclosing device; the returned string
      // only tags the task result.
      SeagullDevice.sendVibrationSettings(SeagullDevice.this);
      return "SetVibLSQS";
    }
  }

  final class EraseTask implements Callable{

    public EraseTask(){
    }

    @Override
    public final Object call(){
      // When not bonded, nothing is sent: the current connection state is reported as message what
      // 6 and the busy status is released so other operations can start.
      if (!SeagullDevice.this.isBond()){
        if (SeagullDevice.this.handler != null) {
          SeagullDevice.this.handler.obtainMessage(6, Integer.valueOf(SeagullDevice.this.bleManager.getConnectionState())).sendToTarget();
        }
        SeagullDevice.this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
      }else {
        if (SeagullDevice.this.debugEnabled){
          Log.d((String) SeagullDevice.TAG, (String) "BUSY_STATUS_ERASE begin");
        }
        // Nothing in this method clears ERASE on the bonded path; the EraseTimerTask scheduled
        // below runs after 6000 ms.
        SeagullDevice.this.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
        // Notifications are enabled before the command, so any reply on the history characteristic
        // can be delivered once the command goes out.
        SeagullDevice.this.setNotification(SeagullDevice.this.historyCharacteristic, true);
        SeagullDevice.this.sendCommand(SeagullDevice.this.commandBytes[3]);
        // The timer is created lazily and reused across erases; each call schedules one more task
        // on it.
        if (SeagullDevice.this.eraseTimer == null){
          SeagullDevice.this.eraseTimer = new Timer();
        }
        SeagullDevice.this.eraseTimer.schedule(new EraseTimerTask(this), 6000L);
      }
      return "erase";
    }
  }

  /**
   * Builds a 20-byte frame: byte 0 is fixed at 119, byte 1 counts the command byte plus its
   * payload bytes, byte 2 is the command, and the payload starts at byte 3. The rest is zero
   * padding, with a checksum in byte 19. Commands 14 and 7 use payload1, command 9 uses
   * payload1..4, and commands 20 and -1 use all eight; other payload arguments are ignored. When
   * not connected, only an error is logged.
   */
  private void sendHandshake(byte command, byte payload1, byte payload2, byte payload3, byte payload4, byte payload5, byte payload6, byte payload7, byte payload8)
  {
    if (isConnected()) {
      byte[] packet = new byte[20];
      for (int i = 0; i < 20; i++) {
        packet[i] = 0;
      }
      int checksum = 0;
      packet[0] = 119;
      switch (command)
      {
      // An unknown command is still sent, framed as a bare command with length 1.
      default:
        packet[1] = 1;
        packet[2] = (byte)command;
        if (this.debugEnabled) {
          Log.i(TAG, "hs: OOPS unknown handshake sent (cmd = 0x%02x)" + (int) command);
        }
        break;
      case 1:
        packet[1] = 1;
        packet[2] = 1;
        break;
      case 18:
        packet[1] = 1;
        packet[2] = 18;
        break;
      case 5:
        packet[1] = 1;
        packet[2] = 5;
        break;
      case 2:
        packet[1] = 1;
        packet[2] = 2;
        break;
      case 14:
        packet[1] = 2;
        packet[2] = 14;
        packet[3] = (byte)payload1;
        break;
      case 3:
        packet[1] = 1;
        packet[2] = 3;
        break;
      case 8:
        packet[1] = 1;
        packet[2] = 8;
        break;
      case 10:
        packet[1] = 1;
        packet[2] = 10;
        break;
      case 6:
        packet[1] = 1;
        packet[2] = 6;
        break;
      case 11:
        packet[1] = 1;
        packet[2] = 11;
        break;
      case 12:
        packet[1] = 1;
        packet[2] = 12;
        break;
      case 13:
        packet[1] = 1;
        packet[2] = 13;
        break;
      case 17:
        packet[1] = 1;
        packet[2] = 17;
        break;
      case 7:
        packet[1] = 2;
        packet[2] = 7;
        packet[3] = (byte)payload1;
        break;
      case 9:
        packet[1] = 5;
        packet[2] = 9;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        break;
      case 20:
        packet[1] = 9;
        packet[2] = 20;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        packet[7] = (byte)payload5;
        packet[8] = (byte)payload6;
        packet[9] = (byte)payload7;
        packet[10] = (byte)payload8;
        break;
      case -1:
        packet[1] = 9;
        packet[2] = -1;
        packet[3] = (byte)payload1;
        packet[4] = (byte)payload2;
        packet[5] = (byte)payload3;
        packet[6] = (byte)payload4;
        packet[7] = (byte)payload5;
        packet[8] = (byte)payload6;
        packet[9] = (byte)payload7;
        packet[10] = (byte)payload8;
        if (this.debugEnabled)
          Log.i(TAG, "hs: boot control handshake sent");
        break;
      }

      // checksum over bytes 1..18, inverted into the last byte
      for (int k = 1; k < 19; k++)
      {
        // Example: command 1 puts 1 in bytes 1 and 2, the sum is 2, and 2 ^ 0xFF gives 0xFD in
        // byte 19. Bytes are summed as signed values, but the byte cast keeps only the low 8 bits,
        // so the result equals the inverted low byte of the unsigned sum.
        checksum += packet[k];
      }
      packet[19] = (byte)(checksum ^ 0xFF);
      if (this.debugEnabled)
        for (int m = 0;m < 4 ;m++)
          Log.i(TAG, String.format("hs data: %02x", new Object[] { Byte.valueOf(packet[m]) }));
      // Without the characteristic the frame is dropped with a warning, but the pause below still
      // runs.
      if (this.handshakeCharacteristic == null) {
        Log.w(TAG, "No handshake characteristic");
      } else {
        this.handshakeCharacteristic.setValue(packet);
        this.bleManager.writeCharacteristic(this.handshakeCharacteristic);
        this.bleManager.waitForAck(1000, 25);
      }
      // After the write, waits 60 ms unless the manager reports an abort, which spaces out
      // consecutive handshakes. An interrupt is printed and swallowed, leaving the thread's
      // interrupt flag cleared.
      if (!this.bleManager.isAborted()) {
        try
        {
          Thread.sleep(60L);
          return;
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          return;
        }
      }
      return;
    }
    Log.e(TAG, "try handshake but not connected");
  }

  /**
   * Decodes one pedometry record; the array must hold at least 20 bytes, since all 20 are read.
   * Only a record whose byte 1 is 238 carries data; anything else is a padding record.
   */
  static void handlePedometryRecord(SeagullDevice device, byte[] record)
  {
    // Padding records are classified by the unsigned sum of all 20 bytes: 0 is blank, 5100 (20 ×
    // 255, every byte 0xFF) is terminal, and anything else resets the blank counter. They change
    // no baselines and return before receivedByteCount is updated.
    if ((record[1] & 0xFF) != 238)
    {
      int sum = 0;
      for (int i = 0; i < 20; i++) {
        sum += record[i] & 0xFF;
      }
      String message;
      if (sum == 0) {
        message = "BLANK record -- ignore";
        device.blankRecordCount++;
      } else if (sum == 5100) {
        message = "TERMINAL record -- ignore";
      } else {
        message = "padding record -- ignore";
        device.blankRecordCount = 0;
      }
      if (device.debugEnabled) {
        Log.i(TAG, "PEDOMETERY padding record: " + Arrays.toString(record));
      }
      Log.i(TAG, "PEDOMETERY message: " + message);
      return;
    }
    // Bytes 2..5 form a big-endian timestamp in seconds, e.g. 00 00 01 00 gives 256, which is
    // scaled to milliseconds for Date.
    long recordTime = ((record[2] & 0xFF) << 8 << 8 << 8) + ((record[3] & 0xFF) << 8 << 8) + ((record[4] & 0xFF) << 8) + (record[5] & 0xFF);
    String time = ((SimpleDateFormat) ByteUtil.formatHolder.get()).format(new Date(1000L * recordTime));
    String startTimeHeader = device.buildUploadHeader();
    String uploadHeader = startTimeHeader
            + "\n#\n#      GMT Time              Steps   TCalo    Dist   ACalo    sBPM    ener    mode  sPhase\n";
    String line = "" + time + ": ";
    // Each counter is an unsigned 16-bit big-endian pair, 0..65535.
    int steps = ((record[6] & 0xFF) << 8) + (record[7] & 0xFF);
    int totalCalories = ((record[8] & 0xFF) << 8) + (record[9] & 0xFF);
    int distance = ((record[10] & 0xFF) << 8) + (record[11] & 0xFF);
    int activeCalories = ((record[12] & 0xFF) << 8) + (record[13] & 0xFF);
    int bpm = ((record[14] & 0xFF) << 8) + (record[15] & 0xFF);
    int energy = ((record[16] & 0xFF) << 8) + (record[17] & 0xFF);
    int mode = record[18] & 0xFF;
    int sleepPhase = record[19] & 0xFF;
    if (mode >= 0 && mode <= 255 || (mode & 0xFF) == 254 && (sleepPhase & 0xFF) == 254)
    {
      // A record whose mode and sleepPhase are both 254 is handled specially below: it has no walk
      // or run seconds, never counts as a wrap and sends no data, but it still advances the time
      // and baselines.
      int walkSeconds = 0;
      int runSeconds = 0;
      if ((mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254) {
        // The low nibble of byte 18 is walk time and the high nibble is run time, each in units of
        // 4 s: 0x32 gives walk 8 and run 12.
        walkSeconds = (record[18] & 0xF) << 2;
        runSeconds = (record[18] >>> 4 & 0xF) << 2;
      }
      // A record is skipped as old when a previous time exists and this time is not later. The
      // exception is a 254/254 record carrying exactly the previous time, which is let through.
      if (device.lastRecordTime != 0L && device.lastRecordTime >= recordTime
              && (device.lastRecordTime != recordTime || (mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254))
      {
        if (device.debugEnabled) {
          Log.i(TAG, "------ old data: Don't send");
        }
        if (device.debugEnabled) {
          Log.i(TAG, "PED recording: " + recordTime + ", last recording: " + device.lastRecordTime);
        }
      }
      else
      {
        // counters may wrap around unless the record restarts them
        int counting = 1;
        // With counting = 0, a drop in a counter is read as a restart and the delta is the new raw
        // value; with counting = 1, a drop is read as a 16-bit wrap.
        if ((mode & 0xFF) == 254 && (sleepPhase & 0xFF) == 254) {
          counting = 0;
        } else if (steps == 0 && totalCalories == 0 && distance == 0) {
          counting = 0;
        }
        int stepDelta;
        if (steps > device.lastSteps) {
          stepDelta = steps - device.lastSteps;
        } else if (steps == device.lastSteps) {
          stepDelta = 0;
        } else if (counting != 0) {
          // Wrap example: last 65530 and now 5 give 65535 - 65530 + 5 = 10. Restart example with
          // counting 0: last 500 and now 20 give 20.
          stepDelta = 65535 - device.lastSteps + steps;
        } else {
          stepDelta = steps;
        }
        int totalCaloriesDelta;
        if (totalCalories > device.lastTotalCalories) {
          totalCaloriesDelta = totalCalories - device.lastTotalCalories;
        } else if (totalCalories == device.lastTotalCalories) {
          totalCaloriesDelta = 0;
        } else if (counting != 0) {
          totalCaloriesDelta = 65535 - device.lastTotalCalories + totalCalories;
        } else {
          totalCaloriesDelta = totalCalories;
        }
        int distanceDelta;
        if (distance > device.lastDistance) {
          distanceDelta = distance - device.lastDistance;
        } else if (distance == device.lastDistance) {
          distanceDelta = 0;
        } else if (counting != 0) {
          distanceDelta = 65535 - device.lastDistance + distance;
        } else {
          distanceDelta = distance;
        }
        int activeCaloriesDelta;
        if (activeCalories > device.lastActiveCalories) {
          activeCaloriesDelta = activeCalories - device.lastActiveCalories;
        } else if (activeCalories == device.lastActiveCalories) {
          activeCaloriesDelta = 0;
        } else if (counting != 0) {
          activeCaloriesDelta = 65535 - device.lastActiveCalories + activeCalories;
        } else {
          activeCaloriesDelta = activeCalories;
        }
        int energyDelta;
        if (energy > device.lastActiveEnergy) {
          energyDelta = energy - device.lastActiveEnergy;
        } else if (energy == device.lastActiveEnergy) {
          energyDelta = 0;
        } else if (counting != 0) {
          energyDelta = 65535 - device.lastActiveEnergy + energy;
        } else {
          energyDelta = energy;
        }
        if ((mode & 0xFF) != 254 || (sleepPhase & 0xFF) != 254)
        {
          // If active calories grew by more than total calories, nothing is sent, but the time and
          // baselines are still advanced.
          if (activeCaloriesDelta > totalCaloriesDelta) {
            Log.w(TAG, "pedometryRecord - INCONSISTENT actCalorie value suppressed, suspect FW restart!");
          }
          else
          {
            // Idle seconds are the time elapsed since the previous record minus walk and run time:
            // previous 1000, now 1060, walk 8 and run 12 give idle 40 and mode 7. Ties go to idle,
            // then walk, so 2 is chosen only when run is strictly largest. On the first record the
            // previous time is 0, so idle covers the whole timestamp.
            int idleSeconds = (int) (recordTime - device.lastRecordTime - walkSeconds - runSeconds);
            int activityMode;
            if (idleSeconds >= walkSeconds && idleSeconds >= runSeconds) {
              activityMode = 7;
            } else if (walkSeconds >= idleSeconds && walkSeconds >= runSeconds) {
              activityMode = 1;
            } else {
              activityMode = 2;
            }
            if (device.bleHandler != null)
            {
              // arg1 selects the field: 0 carries the time string, then 1 steps, 2 total calories,
              // 3 distance and 8 active calories. After those come 4 bpm and 7 sleep phase, which
              // are raw values rather than deltas, plus 5 energy and 6 activity mode. Then 9, 10
              // and 11 carry idle, walk and run seconds; both sinks receive the same order.
              device.bleHandler.onDataReceived(117, 0, 0, time);
              device.bleHandler.onDataReceived(117, 1, stepDelta, 0);
              device.bleHandler.onDataReceived(117, 2, totalCaloriesDelta, 0);
              device.bleHandler.onDataReceived(117, 3, distanceDelta, 0);
              device.bleHandler.onDataReceived(117, 8, activeCaloriesDelta, 0);
              device.bleHandler.onDataReceived(117, 4, bpm, 0);
              device.bleHandler.onDataReceived(117, 5, energyDelta, 0);
              device.bleHandler.onDataReceived(117, 6, activityMode, 0);
              device.bleHandler.onDataReceived(117, 7, sleepPhase, 0);
              device.bleHandler.onDataReceived(117, 9, idleSeconds, 0);
              device.bleHandler.onDataReceived(117, 10, walkSeconds, 0);
              device.bleHandler.onDataReceived(117, 11, runSeconds, 0);
            }
            else if (device.handler != null)
            {
              device.handler.obtainMessage(117, 0, 0, time).sendToTarget();
              device.handler.obtainMessage(117, 1, stepDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 2, totalCaloriesDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 3, distanceDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 8, activeCaloriesDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 4, bpm, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 5, energyDelta, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 6, activityMode, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 7, sleepPhase, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 9, idleSeconds, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 10, walkSeconds, Integer.valueOf(0)).sendToTarget();
              device.handler.obtainMessage(117, 11, runSeconds, Integer.valueOf(0)).sendToTarget();
            }
          }
        }
        // Updated only for accepted records, unlike the baselines below, which every in-range
        // record overwrites.
        device.lastRecordTime = recordTime;
      }
      device.lastSteps = steps;
      device.lastTotalCalories = totalCalories;
      device.lastDistance = distance;
      device.lastActiveEnergy = energy;
      device.lastActiveCalories = activeCalories;
    }
    device.receivedByteCount += 20;
  }

  /**
   * Reads each packet as ten big-endian signed 16-bit samples, scales them, writes them to the ECG
   * file when it is open, and delivers them one by one. It also increments retryCount once per
   * packet.
   */
  private void handleEcgPacket(byte[] packet)
  {
    this.retryCount = (1 + this.retryCount);
    if (this.debugEnabled) {
      Log.i(TAG, "Receive RT ECG Packet (UP):" + Arrays.toString(packet));
    }
    // the recording header is sent once, before the first samples
    if (!this.bondRetry)
    {
      this.bondRetry = true;
      byte timeZone = getTimeZoneCode();
      SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
      fileNameFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      String dateString = fileNameFormat.format(new Date());

      SimpleDateFormat df = (SimpleDateFormat) ByteUtil.formatHolder.get();
      String time = df.format(new Date());

      String startTimeHeader = buildUploadHeader();
      // The header text uses the sampleRate field, while the arg1 = 1 message carries a fixed 256.
      String uploadHeader = "# SR: " + sampleRate + "\n" + "# ";
      uploadHeader += "ECG Real Time Recording, sensor: BMD-101, 256Hz\n# ";
      uploadHeader += ("apparent local UTC offset: " + formatUtcOffset(timeZone)) + "\n" + 
              "# ";
      uploadHeader += "fHR: n/a \n";
      uploadHeader += (startTimeHeader + "\n");
      if (this.bleHandler != null)
      {
        this.bleHandler.onDataReceived(122, 0, 0, time);
        this.bleHandler.onDataReceived(122, 1, 256, null);
        this.bleHandler.onDataReceived(122, 2, 0, uploadHeader);
      }
      else
      {
        if (this.handler != null) {
          this.handler.obtainMessage(122, 0, 0, time).sendToTarget();
        }
        if (this.handler != null) {
          this.handler.obtainMessage(122, 1, 256).sendToTarget();
        }
        if (this.handler != null) {
          this.handler.obtainMessage(122, 2, 0, uploadHeader).sendToTarget();
        }
      }
    }
    for (int i = 0;; i += 2)//2字节的数据,所有这里加 2
    {
      // After all ten samples, both files are flushed, but only when both streams are open.
      if (i >= 20)
      {
        if ((this.ecgFileStream != null) && (this.diagFileStream != null))
          try
          {
            this.ecgFileStream.flush();
            this.diagFileStream.flush();
          }
          catch (IOException flushException)
          {
            flushException.printStackTrace();
          }
        return;
      }
      int value = ((0xFF & packet[i]) << 8) + (packet[(i + 1)] & 0xFF);
      // Two's-complement conversion: 0xFFFE is 65534, and minus 65536 gives -2; with ecgScale 3
      // the output is -6.
      if (value >= 32768) {
        value -= 65536;
      }
      value *= this.ecgScale;
      if (this.ecgFileStream != null)
      {
        // Each sample is written as a decimal text line. A write error is printed, and the sample
        // is still delivered below.
        String lineContent = value + "\n";
        try
        {
          this.ecgFileStream.write(lineContent.getBytes());
        }
        catch (IOException writeException)
        {
          writeException.printStackTrace();
        }
      }
      if (this.bleHandler != null)
      {
        // arg1 = 3 marks a single ECG sample.
        this.bleHandler.onDataReceived(122, 3, value, null);
      }
      else if (this.handler != null)
      {
        this.handler.obtainMessage(122, 3, value, Integer.valueOf(0)).sendToTarget();
      }
    }
  }

  /**
   * Returns false only when bleManager.setCharacteristicNotify fails, in which case no descriptor
   * is written. Otherwise it returns true whether or not the descriptor write worked.
   */
  private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable)
  {
    boolean success;
    if (this.bleManager.setCharacteristicNotify(characteristic, enable))
    {
      // The UUID fields are dereferenced in order until one matches, so a null field before the
      // match throws. Only these characteristics get the descriptor write, and gatt must be set
      // whenever the descriptor exists.
      if ((this.firstNotifyUuid.equals(characteristic.getUuid())) || (this.flashHeaderUuid.equals(characteristic.getUuid())) || (this.secondNotifyUuid.equals(characteristic.getUuid())) || (this.thirdNotifyUuid.equals(characteristic.getUuid())) || (this.fourthNotifyUuid.equals(characteristic.getUuid())) || (this.sixthNotifyUuid.equals(characteristic.getUuid())) || (this.fifthNotifyUuid.equals(characteristic.getUuid())))
      {
        // client characteristic configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null){
          if (this.debugEnabled) {
            Log.i((String) TAG, (String) ("count write descriptor"));
          }
          if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          }
          // A failed writeDescriptor is only logged; the method still waits for the ack and
          // reports success.
          if (!this.gatt.writeDescriptor(descriptor)) {
            if (this.debugEnabled) {
              Log.i((String) TAG, (String) "count write false");
            }
          }else if (this.debugEnabled) {
            Log.i((String) TAG, (String) "count write succeed");
          }
        }else {
          Log.w((String) TAG, (String) "count write descriptor falied");
        }
      }
      // The ack wait also runs for characteristics outside the list above.
      this.bleManager.waitForAck(1000, 25);
      success = true;
    }
    else
    {
      success = false;
    }
    return success;
  }

}
