/*
 * Handles one BLE device: it identifies the firmware by feeding 20-byte chunks through two
 * persistent byte matchers, writes an 8-byte user settings record, decodes ECG history
 * notifications into start, header, sample and end events, and runs erase and battery jobs as
 * Callables. Results go out through bleHandler.onDataReceived when it is set, otherwise as Message
 * objects on handler, keyed by what codes such as 118, 130, 107 and 6. The erase and battery jobs
 * set a bleManager busy status, and the battery and settings paths return it to BUSY_STATUS_FREE
 * after waiting for an acknowledgement. The version matcher state is static, so every instance
 * shares it and it carries over between calls.
 */
package com.obrozo.blecommunication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBleHandler;
import com.obrozo.blecommunication.base.TGBusyStatus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

public class SeagullDevice extends Device {
   /**
    * Must be non-null before checkVersionString runs, because the model matcher calls startsWith
    * on it for every byte.
    */
   private static String hardwareName;
   /**
    * Set to true by checkVersionString and never cleared in this class, so once a check passes it
    * stays passed for all instances.
    */
   private static boolean modelVersionOk;
   private static boolean vendorVersionOk;
   static final String TAG = SeagullDevice.class.getSimpleName();
   /**
    * Positions of the two byte matchers in checkVersionString: vendor uses 0..15 and model uses
    * 0..7, 10, 20, 21 and 30; any later value falls to the default branch and never moves again.
    */
   private static int vendorMatchState = 0;
   private static int modelMatchState = 0;
   /**
    * Index 0..2 of the dotted version component being compared; in the model matcher's state 10 it
    * instead counts how many bytes of the three-byte tag have been seen.
    */
   private static int vendorVersionIndex = 0;
   private static int modelVersionIndex = 0;
   /**
    * Decimal value of the digits read so far for the current version component.
    */
   private static int vendorVersionNumber = 0;
   private static int modelVersionNumber = 0;
   private BluetoothGattCharacteristic batteryCharacteristic2;
   private BluetoothGattCharacteristic firstCharacteristic;
   private BluetoothGattCharacteristic secondCharacteristic;
   private BluetoothGattCharacteristic thirdCharacteristic;
   private BluetoothGattCharacteristic fourthCharacteristic;
   /**
    * True while parseEcgHistory waits for the next history header; non-header packets are dropped
    * while it is set.
    */
   private boolean awaitingEcgHeader;
   private boolean ecgVerbose;
   private BluetoothGattCharacteristic settingsCharacteristic;
   /**
    * Record start time in seconds, multiplied by 1000 to build a Date; lastEcgStartTime holds the
    * start of the last record that ended normally and is used to skip replays.
    */
   private long ecgStartTime;
   private long lastEcgStartTime;
   /**
    * Declared count from the header; ecgReceivedCount grows by 2 per 16-bit sample, so the two are
    * compared as byte counts.
    */
   private long ecgSampleCount;
   private int ecgHeartRate;
   private int ecgReceivedCount;
   /**
    * Whether samples of the current record are reported; false for a record whose start time is
    * not newer than lastEcgStartTime.
    */
   private boolean ecgRecording;
   private boolean settingsAcknowledged;
   /**
    * Running total: 20 per accepted header plus 2 per sample that falls within the declared count.
    */
   private int ecgBytesRead;
   SeagullEnumInfo.TGecgResult ecgResult;
   boolean debugEnabled = false;
   TGBleManager bleManager = null;
   private BluetoothGatt gatt = null;
   /**
    * When bleHandler is set, parseEcgHistory reports to it instead of handler; the other paths
    * post only to handler.
    */
   Handler handler = null;
   private TGBleHandler bleHandler = null;
   /**
    * Standard Bluetooth Manufacturer Name String characteristic (0x2A29).
    */
   private UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
   private UUID characteristicUuid;
   private byte[] receiveBuffer;
   ArrayList dataList;
   DeviceSettings settings;
   private int sampleRate;
   SeagullEnumInfo.TGBleExceptionEvent exceptionEvent;

   // Scans 20 bytes for the vendor text and the model text, each followed by a dotted version
   // that is compared with the required one; the match state is kept across calls.
   static boolean checkVersionString(SeagullDevice device, byte[] data, String[] vendorVersion, String[] modelVersion) {
      // result is never set to true, so the method reports success only through the two static
      // flags.
      boolean result = false;
      // Every call reads exactly 20 bytes, so data must hold at least 20. Each byte goes to both
      // matchers, and a partial match carries over to the next call through the static state.
      for (int index = 0; index < 20; index++) {
         // Vendor matcher: states 0..13 require a fixed 14-byte sequence in order; a wrong byte
         // resets to 0 without testing that same byte as a new start.
         switch (vendorMatchState) {
            case 0:
               if ((data[index] & 0xff) == 78) {
                  vendorMatchState++;
               }
               break;
            case 1:
               if ((data[index] & 0xff) == 101) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 2:
               if ((data[index] & 0xff) == 117) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 3:
               if ((data[index] & 0xff) == 114) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 4:
               if ((data[index] & 0xff) == 111) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 5:
               if ((data[index] & 0xff) == 83) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 6:
               if ((data[index] & 0xff) == 107) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 7:
               if ((data[index] & 0xff) == 121) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 8:
               if ((data[index] & 0xff) == 44) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 9:
               if ((data[index] & 0xff) == 32) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 10:
               if ((data[index] & 0xff) == 73) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 11:
               if ((data[index] & 0xff) == 110) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 12:
               if ((data[index] & 0xff) == 99) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            case 13:
               if ((data[index] & 0xff) == 46) {
                  vendorMatchState++;
                  break;
               }
               vendorMatchState = 0;
               break;
            // State 14 needs a digit to open a version component; any other byte leaves the state
            // unchanged and only resets vendorVersionIndex.
            case 14:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  vendorVersionNumber = Character.getNumericValue(data[index]);
                  vendorMatchState++;
                  break;
               }
               vendorVersionIndex = 0;
               break;
            // Each component is compared with >= on its own, not lexicographically: required 1.2.3
            // against 2.0.5 passes 2>=1, then fails 0>=2 and moves to state 16, where the vendor
            // check stops for good.
            case 15:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  vendorVersionNumber = vendorVersionNumber * 10 + Character.getNumericValue(data[index]);
                  break;
               }
               // A '.' (46) closes a component: a passing component moves to the next index and
               // back to state 14, and a passing third component sets vendorVersionOk.
               if ((data[index] & 0xff) == 46) {
                  if (vendorVersionNumber >= Integer.parseInt(vendorVersion[vendorVersionIndex])) {
                     if (vendorVersionIndex < 2) {
                        vendorVersionIndex++;
                        vendorMatchState = 14;
                        vendorVersionNumber = 0;
                        break;
                     }
                     if (vendorVersionIndex == 2) {
                        vendorVersionOk = true;
                        vendorMatchState++;
                     }
                     break;
                  }
                  vendorMatchState++;
                  break;
               }
               // Any other byte after the third component also closes it, so a version with no
               // trailing dot still counts; before the third component such a byte restarts the
               // current one.
               if (vendorVersionIndex == 2) {
                  if (vendorVersionNumber >= Integer.parseInt(vendorVersion[vendorVersionIndex])) {
                     vendorVersionOk = true;
                     vendorMatchState++;
                     break;
                  }
                  vendorMatchState++;
                  break;
               }
               vendorVersionNumber = 0;
               vendorMatchState = 14;
               break;
            default:
               break;
         }
         // Model matcher: states 0..6 require a fixed 7-byte sequence and state 7 just waits. From
         // any of 0..7, a byte 68 jumps to state 10 when hardwareName starts with "D", and a digit
         // starts a version in state 20 when modelVersion is given.
         switch (modelMatchState) {
            case 0:
               if ((data[index] & 0xff) == 83) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               // State 20 can only be entered through these null-checked branches, so modelVersion
               // is only indexed when it is non-null.
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
               }
               break;
            case 1:
               if ((data[index] & 0xff) == 101) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 2:
               if ((data[index] & 0xff) == 97) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 3:
               if ((data[index] & 0xff) == 66) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 4:
               if ((data[index] & 0xff) == 105) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 5:
               if ((data[index] & 0xff) == 114) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 6:
               if ((data[index] & 0xff) == 100) {
                  modelMatchState++;
                  break;
               }
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               modelMatchState = 0;
               break;
            case 7:
               if (hardwareName.startsWith("D") && (data[index] & 0xff) == 68) {
                  modelMatchState = 10;
                  break;
               }
               if (modelVersion != null && (data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
               }
               break;
            // State 10 accepts a three-byte tag (86, 84, 49) counted in modelVersionIndex; a byte
            // 83 here is taken as the first byte of the 7-byte sequence and continues at state 2.
            case 10:
               if ((data[index] & 0xff) == 86 && modelVersionIndex == 0) {
                  modelVersionIndex++;
                  break;
               }
               if ((data[index] & 0xff) == 84 && modelVersionIndex == 1) {
                  modelVersionIndex++;
                  break;
               }
               if ((data[index] & 0xff) == 49 && modelVersionIndex == 2) {
                  modelVersionOk = true;
                  modelMatchState = 30;
                  break;
               }
               if ((data[index] & 0xff) == 83) {
                  modelMatchState = 2;
                  modelVersionIndex = 0;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            // Unlike the vendor check, model components must be equal. Example with modelVersion
            // {"1","0","4"} and bytes "1.0.4 ": the dot after 1 moves to state 21 with index 1,
            // the dot after 0 moves to index 2, then the space after 4 matches index 2 and sets
            // modelVersionOk with state 30.
            case 20:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = modelVersionNumber * 10 + Character.getNumericValue(data[index]);
                  break;
               }
               if ((data[index] & 0xff) == 46) {
                  if (modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                     if (modelVersionIndex < 2) {
                        modelVersionIndex++;
                        modelMatchState++;
                        modelVersionNumber = 0;
                        break;
                     }
                     if (modelVersionIndex == 2) {
                        modelVersionOk = true;
                        modelMatchState = 30;
                     }
                     break;
                  }
                  modelMatchState = 0;
                  modelVersionIndex = 0;
                  break;
               }
               // A byte 83 ends the version: it completes the check when the third component
               // matches, otherwise it restarts the 7-byte sequence at state 2.
               if ((data[index] & 0xff) == 83) {
                  if (modelVersionIndex == 2 && modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                     modelVersionOk = true;
                     modelMatchState = 30;
                     break;
                  }
                  modelMatchState = 2;
                  modelVersionIndex = 0;
                  break;
               }
               if (modelVersionIndex == 2 && modelVersionNumber == Integer.parseInt(modelVersion[modelVersionIndex])) {
                  modelVersionOk = true;
                  modelMatchState = 30;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            // State 21 needs the first digit of the next component right after the dot.
            case 21:
               if ((data[index] & 0xff) >= 48 && (data[index] & 0xff) <= 57) {
                  modelVersionNumber = Character.getNumericValue(data[index]);
                  modelMatchState = 20;
                  break;
               }
               if ((data[index] & 0xff) == 83) {
                  modelMatchState = 2;
                  modelVersionIndex = 0;
                  break;
               }
               modelMatchState = 0;
               modelVersionIndex = 0;
               break;
            default:
               break;
         }
      }
      // Both flags are static and stay set, so a later call returns true even if its own 20 bytes
      // match nothing.
      return vendorVersionOk && modelVersionOk ? true : result;
   }

   // Checks every byte against the padding value 0xFE; the value argument is not used.
   private static boolean isAllSameByte(byte[] bytes, byte value) {
      // An empty array yields true because the loop never runs; the first differing byte returns
      // false. Every call logs at error level.
      boolean result = false;

      Log.e(TAG, "isTheSameByte: src" + Arrays.toString(bytes) + "   dest: 254");

      for( int e = 0; e < bytes.length ; e++) {
         // -2 is the signed byte form of 0xFE, the same padding sendUserSettings writes for
         // out-of-range times.
         if( bytes[e] != -2 ) {
            return result;
         }
      }

      result = true;
      return result;
   }

   static String[] splitVersion(SeagullDevice device, String version) {
      // Drops everything from the first '-' and splits the rest on dots: "1.2.3-rc" gives
      // {"1","2","3"}. Arrays passed to checkVersionString need three numeric parts, because it
      // parses indexes 0..2.
      return version.split("-")[0].split("[.]");
   }

   static void sendUserSettings(SeagullDevice device) {
      // Does nothing when settingsCharacteristic is null: no write, no busy-status change and no
      // message.
      SeagullEnumInfo.TGsendResult result = SeagullEnumInfo.TGsendResult.TGSendUnexpectedEvent;
      if (device.settingsCharacteristic != null) {
         // Record layout: start hour and minute, end hour and minute, then the two limits as
         // big-endian 16-bit values.
         byte[] value = new byte[8];
         // out-of-range times are sent as 0xFE
         if (device.settings.startHour >= 0 && device.settings.startHour <= 23 && device.settings.startMinute >= 0 && device.settings.startMinute <= 59) {
            value[0] = CommonUtils.intToBytes(device.settings.startHour)[0];
            value[1] = CommonUtils.intToBytes(device.settings.startMinute)[0];
         } else {
            value[0] = -2;
            value[1] = -2;
         }
         if (device.settings.endHour >= 0 && device.settings.endHour <= 23 && device.settings.endMinute >= 0 && device.settings.endMinute <= 59) {
            value[2] = CommonUtils.intToBytes(device.settings.endHour)[0];
            value[3] = CommonUtils.intToBytes(device.settings.endMinute)[0];
         } else {
            value[2] = -2;
            value[3] = -2;
         }
         // falls back to 3000
         if (device.settings.firstLimit > 0 && device.settings.firstLimit <= 5000) {
            // High byte then low byte: firstLimit 4000 gives 15 and (byte)160, since 15*256+160 =
            // 4000; the fallback bytes 11 and -72 (0xB8) encode 11*256+184 = 3000.
            value[4] = (byte) (device.settings.firstLimit / 256);
            value[5] = (byte) device.settings.firstLimit;
         } else {
            value[4] = 11;
            value[5] = -72;
         }
         // falls back to 2000
         if (device.settings.secondLimit > 0 && device.settings.secondLimit <= 5000) {
            // The fallback 7 and -48 (0xD0) encode 7*256+208 = 2000.
            value[6] = (byte) (device.settings.secondLimit / 256);
            value[7] = (byte) device.settings.secondLimit;
         } else {
            value[6] = 7;
            value[7] = -48;
         }
         device.settingsCharacteristic.setValue(value);
         device.writeCharacteristic(device.settingsCharacteristic);
         // Blocks the calling thread on bleManager.waitForAck(3000, 25); its result becomes
         // settingsAcknowledged and decides the reported outcome.
         device.settingsAcknowledged = device.bleManager.waitForAck(3000, 25);
         // A missing acknowledgement is reported as a disconnect when the device is no longer
         // bonded, and as no acknowledgement otherwise.
         SeagullEnumInfo.TGsendResult sendResult = device.settingsAcknowledged ? SeagullEnumInfo.TGsendResult.TGSendSuccess
               : !device.isBond() ? SeagullEnumInfo.TGsendResult.TGSendFailedDisconnected
               : SeagullEnumInfo.TGsendResult.TGSendFailedNoAcknowledgement;
         device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
         if (device.handler != null) {
            // Posted as what 130 with the TGsendResult as obj.
            device.handler.obtainMessage(130, sendResult).sendToTarget();
         }
      }
   }

   /**
    * Each packet is 20 bytes of one of three kinds: a padding record whose first 8 bytes are 0xFF,
    * a header whose first 8 bytes are a fixed tag followed by four zeros, or ten big-endian 16-bit
    * samples.
    */
   static void parseEcgHistory(SeagullDevice device, byte[] packet) {
      if ((packet[0] & 0xff) == 255 && (packet[1] & 0xff) == 255 && (packet[2] & 0xff) == 255 && (packet[3] & 0xff) == 255
            && (packet[4] & 0xff) == 255 && (packet[5] & 0xff) == 255 && (packet[6] & 0xff) == 255 && (packet[7] & 0xff) == 255) {
         if (device.debugEnabled) {
            Log.v(TAG, "ECG History padding record");
         }
      } else if ((packet[0] & 0xff) == 69 && (packet[1] & 0xff) == 67 && (packet[2] & 0xff) == 71 && (packet[3] & 0xff) == 70
            && (packet[4] & 0xff) == 0 && (packet[5] & 0xff) == 0 && (packet[6] & 0xff) == 0 && (packet[7] & 0xff) == 0) {
         // A header that arrives before the previous record reached its declared count is logged
         // as a sync error and accepted anyway, so parsing resynchronises on it.
         if (!device.awaitingEcgHeader) {
            boolean verbose = device.ecgVerbose;
            Log.e(TAG, "sync error, unexpected ECG History header: expect data: " + device.ecgSampleCount + " only: " + device.ecgReceivedCount);
            device.awaitingEcgHeader = true;
         }
         if (device.awaitingEcgHeader) {
            device.awaitingEcgHeader = false;
            // Bytes 8..11 are the start time in seconds and bytes 12..15 the declared count, both
            // big-endian; for example 00 00 01 00 gives 256. Byte 16 is the UTC offset key and
            // byte 17 the heart rate, 0..255.
            device.ecgStartTime = ((packet[8] & 0xff) << 8 << 8 << 8) + ((packet[9] & 0xff) << 8 << 8) + ((packet[10] & 0xff) << 8)
                  + (packet[11] & 0xff);
            device.ecgSampleCount = ((packet[12] & 0xff) << 8 << 8 << 8) + ((packet[13] & 0xff) << 8 << 8) + ((packet[14] & 0xff) << 8)
                  + (packet[15] & 0xff);
            byte timeKey = packet[16];
            device.ecgHeartRate = packet[17] & 0xff;
            if (device.debugEnabled) {
               Log.i(TAG, "ECG History: timeKey: " + (int) timeKey);
            }
            // The count restarts at zero for each accepted header.
            device.ecgReceivedCount = 0;
            boolean verbose = device.ecgVerbose;
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.format(new Date(device.ecgStartTime * 1000L));
            // The formatted start time from CommonUtils.dateFormat is what the start event
            // carries.
            String startText = ((SimpleDateFormat) CommonUtils.dateFormat.get())
                  .format(new Date(device.ecgStartTime * 1000L));
            // records that are not newer than the last one are not reported again
            if (device.lastEcgStartTime != 0L && device.lastEcgStartTime >= device.ecgStartTime) {
               Log.i(TAG, "TGBleManager: ECG Hist SUPPRESSED " + device.ecgStartTime);
               // lastEcgStartTime changes only when a record ends normally, so an interrupted
               // record is reported again on the next pass; 0 means no record has finished yet.
               device.ecgRecording = false;
            } else {
               Log.i(TAG, "ECG Hist recording" + device.ecgStartTime);
               device.ecgRecording = true;
               Log.i(TAG, "ECG History recording Starting: OLD: " + device.lastEcgStartTime + ", LAST: " + device.ecgStartTime);
            }
            // Event codes under what 118: arg1 0 is the start time text, 1 the sample rate 256, 2
            // the header text, 3 one sample, 5 the heart rate and 4 the final result.
            if (device.ecgRecording) {
               if (device.bleHandler != null) {
                  device.bleHandler.onDataReceived(118, 0, 0, startText);
               } else if (device.handler != null) {
                  device.handler.obtainMessage(118, 0, 0, startText).sendToTarget();
               }
            }
            String deviceInfo = device.getDeviceInfoText();
            // The header is built as '#' comment lines: SR, sensor, UTC offset from
            // formatUtcOffset and fHR, followed by the device info text.
            String rateLine = "# SR: " + device.sampleRate + "\n# ";
            String sensorLine = new StringBuilder(String.valueOf(rateLine))
                  .append("ECG History Recording, sensor: BMD-101, 256Hz\n# ").toString();
            String offsetLine = new StringBuilder(String.valueOf(sensorLine)).append("apparent local UTC offset: ").append(formatUtcOffset(timeKey))
                  .append("\n# ").toString();
            String heartRateLine = new StringBuilder(String.valueOf(offsetLine)).append("fHR: ").append(device.ecgHeartRate).append("\n")
                  .toString();
            String header = new StringBuilder(String.valueOf(heartRateLine)).append(deviceInfo).append("\n").toString();
            if (device.ecgRecording) {
               if (device.bleHandler != null) {
                  device.bleHandler.onDataReceived(118, 1, 256, null);
                  device.bleHandler.onDataReceived(118, 2, 0, header);
               } else {
                  if (device.handler != null) {
                     device.handler.obtainMessage(118, 1, 256).sendToTarget();
                  }
                  if (device.handler != null) {
                     device.handler.obtainMessage(118, 2, 0, header).sendToTarget();
                  }
               }
            }
            device.ecgBytesRead += 20;
         }
      } else if (device.awaitingEcgHeader) {
         // While a header is awaited, data packets are dropped instead of being parsed as samples.
         Log.e(TAG, "sync error looking for ECG History header");
      } else {
         // Ten samples per packet; the count advances before the limit test, so samples beyond the
         // declared count in the last packet are neither reported nor added to ecgBytesRead.
         for (int index = 0; index < 20; index += 2) {
            device.ecgReceivedCount += 2;
            // Example: bytes FF FE give 65534, which becomes -2 after the two's-complement step
            // below.
            int sample = ((packet[index] & 0xff) << 8) + (packet[index + 1] & 0xff);
            // 16-bit two's complement sample
            if (sample >= 32768) {
               sample -= 65536;
            }
            if (device.ecgReceivedCount <= device.ecgSampleCount) {
               if (device.ecgRecording) {
                  if (device.bleHandler != null) {
                     device.bleHandler.onDataReceived(118, 3, sample, null);
                  } else if (device.handler != null) {
                     device.handler.obtainMessage(118, 3, sample, Integer.valueOf(0)).sendToTarget();
                  }
               }
               device.ecgBytesRead += 2;
            }
            // Example: a declared count of 6 is reached by the third sample, which sends the end
            // events once; the remaining seven samples of that packet only set awaitingEcgHeader
            // again.
            if (device.ecgReceivedCount >= device.ecgSampleCount) {
               boolean verbose = device.ecgVerbose;
               if (device.ecgReceivedCount == device.ecgSampleCount) {
                  if (device.ecgRecording) {
                     device.ecgResult = SeagullEnumInfo.TGecgResult.TGecgTerminatedNormally;
                     device.lastEcgStartTime = device.ecgStartTime;
                     if (device.bleHandler != null) {
                        device.bleHandler.onDataReceived(118, 5, device.ecgHeartRate, null);
                        device.bleHandler.onDataReceived(118, 4, 0, device.ecgResult);
                     } else {
                        if (device.handler != null) {
                           device.handler.obtainMessage(118, 5, device.ecgHeartRate).sendToTarget();
                        }
                        if (device.handler != null) {
                           device.handler.obtainMessage(118, 4, 0, device.ecgResult).sendToTarget();
                        }
                     }
                  }
                  if (device.debugEnabled) {
                     Log.i(TAG, "ECG History recording complete: " + device.ecgSampleCount + device.ecgReceivedCount);
                  }
               }
               // Ending the record here makes the next packet be treated as a header, whether or
               // not the count ended exactly.
               device.awaitingEcgHeader = true;
            }
         }
      }
   }

   static long computeCrc32(String path) throws IOException {
      // Reads the file one byte at a time through a buffer and feeds each byte to CRC32; the
      // returned value is the 32-bit checksum as a non-negative long.
      InputStream stream = new BufferedInputStream(new FileInputStream(path));
      CRC32 crc = new CRC32();
      while (true) {
         int read = stream.read();
         // read() returns -1 at end of file, which is the only way out of the loop.
         if (read == -1) {
            stream.close();
            return crc.getValue();
         }
         crc.update(read);
      }
   }

   // Bit 7 is the sign, bits 2..6 the hours and bits 0..1 the quarter hours.
   private static String formatUtcOffset(int timeKey) {
      // Example: timeKey 0x21 gives hours (0x20 >> 2) = 8 and minutes 1*15 = 15, so the result is
      // "+0815".
      byte hours = (byte) ((timeKey & 0x7c) >> 2);
      int minutes = (timeKey & 3) * 15;
      // The negative branch is taken only when the int argument is negative, as a byte with bit 7
      // set becomes after sign extension; hours is then ORed with 0xffffffe0 and printed with
      // %03d.
      return (timeKey & ~0x7f) == -128 ? String.format("%03d%02d", Integer.valueOf(hours | 0xffffffe0), Integer.valueOf(minutes))
            : String.format("+%02d%02d", Integer.valueOf(hours), Integer.valueOf(minutes));
   }

   /**
    * Runs one erase request for the enclosing device; call() returns the tag "erase" on every
    * path.
    */
   final class EraseTask implements Callable {
      SeagullDevice device;
      public EraseTask() {
         this.device = SeagullDevice.this;
      }

      @Override
      public final Object call() {
         // Without a bond it reports the connection state as what 6 and frees the busy status
         // without sending anything.
         if(!this.device.isBond()) {
            if(this.device.handler != null) {
               this.device.handler.obtainMessage(6, Integer.valueOf(this.device.bleManager.getConnectionState())).sendToTarget();
            }
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "erase";
         } else {
            if(this.device.debugEnabled) {
               Log.d(SeagullDevice.TAG, "BUSY_STATUS_ERASE begin");
            }

            // The busy status stays ERASE after call() returns; EraseTimeoutTask is scheduled 6000
            // ms after the command is sent.
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_ERASE);
            // Notification on historyCharacteristic is turned on before commandBytes[3] is sent.
            this.device.setNotification(this.device.historyCharacteristic, true);
            this.device.sendCommand(this.device.commandBytes[3]);
            // The Timer is created once and reused by later erases.
            if(this.device.eraseTimer == null) {
               this.device.eraseTimer = new Timer();
            }

            this.device.eraseTimer.schedule(new EraseTimeoutTask(this), 6000L);
            return "erase";
         }
      }
   }

   /**
    * Reads the battery through batteryCharacteristic2 and reports it; call() returns "battery" on
    * every path and always leaves the busy status FREE.
    */
   final class BatteryRequest implements Callable {
      private SeagullDevice device;

      public BatteryRequest() {
         this.device = SeagullDevice.this;
      }

      @Override
      public final Object call() {
         this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
         if(!this.device.isBond()) {
            this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
            return "battery";
         } else {
            this.device.sendCharacteristic( device.batteryCharacteristic2 );
            // Waits with bleManager.waitForAck(6000, 25); a failure is only logged, with no
            // message sent to handler.
            this.device.batteryAcknowledged = this.device.bleManager.waitForAck(6000, 25);
            if(!this.device.batteryAcknowledged) {
               Log.w(SeagullDevice.TAG, "battery fail!, possilbe disconnected");
               this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
               return "battery";
            } else {
               this.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
               if(this.device.handler != null) {
                  // Posted as what 107 with batteryLevel as arg1.
                  this.device.handler.obtainMessage(107, SeagullDevice.batteryLevel, 0).sendToTarget();
               }

               // When a bond is pending, a successful battery read ends with setEnabled(false) and
               // connection state 13.
               if(this.device.bondPending) {
                  this.device.setEnabled(false);
                  this.device.bleManager.setConnectionState(13);
               }

               return "battery";
            }
         }
      }
   }
}
