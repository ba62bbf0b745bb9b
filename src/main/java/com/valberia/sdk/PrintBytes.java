package com.valberia.sdk;

import android.util.Log;

/**
 * Debug dump of received bytes.
 */
public class PrintBytes {

	/** Logs the first len bytes of buf in hex, e.g. "F3 00 73". */
	public static void printData(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X ", buf[i] & 0xff));
		}
		Log.d("printData", sb.toString().trim());
	}
}
