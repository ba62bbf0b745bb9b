/*
 * Loads the ecgalgo native library when the class is first used and bridges commands and received
 * packets. send frames a hex command with send_deal_packet_data, strips spaces and writes the
 * bytes to the BleService singleton's RX characteristic. get_ble_datas hands raw bytes to
 * EcgNative's business routines.
 */
package com.calrenex.bleserver.utils;

import android.content.Context;
import android.util.Log;

import com.bltech.mobile.utils.EcgNative;
import com.calrenex.bleserver.BleLib.BleService;

import java.util.Arrays;

public class send_data {

    static {
        // Exceptions and Errors such as UnsatisfiedLinkError are only logged, so a missing library
        // shows up later when an EcgNative method is called.
        try {
            System.loadLibrary("ecgalgo");
        } catch (Exception e) {
            Log.e("EcgActivityDataAnalyze", "loadLibrary error");
        } catch (Throwable e) {
            Log.e("EcgActivityDataAnalyze", "loadLibrary err");
        }
    }

    public  static String send(String senddata){
        String deal_data = send_deal_packet_data.deal_data(senddata);
        System.out.println("deal_data="+deal_data);
        String send_datas = deal_data.replace(" ", "");
        BleService.getInstance().writeRXCharacteristic(typeTools.hexStringToBytes(send_datas));
        return "写失败";
    }

    public static byte[] get_ble_datas(Context context, byte[] value){
        EcgNative.business_init();
        byte[] buffer = new byte[100000];
        System.out.println("接收的数据="+typeTools.bytesTohexString(value));
        // business_data writes into a 100000-byte buffer and returns a count; zero or less yields
        // null, otherwise a copy of just the first count bytes is returned.
        int count = EcgNative.business_data(value, buffer);
        if (count <= 0){
            return null;
        }
        return Arrays.copyOfRange(buffer,0,count);

    }
}
