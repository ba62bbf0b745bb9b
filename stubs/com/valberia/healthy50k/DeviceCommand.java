/*
 * Stand-in for part of the maker's binary jar com.valberia.healthy50k, which can't be had: the
 * watch commands that ValberiaWatchSdk sends, in the maker's framing (com.valberia.jar.Packets).
 * Written from its callers; the heads and bodies are this stand-in's own.
 */
package com.valberia.healthy50k;

import static com.valberia.jar.Packets.clock;
import static com.valberia.jar.Packets.frame;
import static com.valberia.jar.Packets.int16;

public class DeviceCommand {
	/** Sets the watch's clock to now (answered by an F3 reply). */
	public static byte[] SET_TIME() {
		return frame(0xB3, clock());
	}

	/** Asks how much data of the given type is stored. */
	public static byte[] GET_DATA_SIZE(int type) {
		return frame(0xA0, int16(type));
	}

	/** Asks for the info of count ECG records. */
	public static byte[] GET_ECG_INFO(int count) {
		return frame(0xA1, int16(count));
	}

	/** Asks for the ECG record of the given type (answered by E2 replies). */
	public static byte[] GET_ECG_DATA(int type) {
		return frame(0xA2, int16(type));
	}
}
