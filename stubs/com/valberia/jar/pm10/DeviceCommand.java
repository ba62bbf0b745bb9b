/*
 * Stand-in for part of the maker's binary jar com.valberia.jar.pm10, which can't be had: the PM10
 * commands that PM10Sdk sends, in the maker's framing (com.valberia.jar.Packets). Written from its
 * callers; the heads and bodies are this stand-in's own: each reply head is its command's head
 * with bit 6 set (DevicePackManager).
 */
package com.valberia.jar.pm10;

import static com.valberia.jar.Packets.clock;
import static com.valberia.jar.Packets.frame;
import static com.valberia.jar.Packets.int16;

public class DeviceCommand {
	/** Asks for the settings (answered by an E4 reply). */
	public static final byte[] GET = frame(0xA4);

	/** Sets the device's clock to now. */
	public static byte[] SET_TIME() {
		return frame(0xB3, clock());
	}

	/** Asks for the info of the stored records, a page of the given size (E1 replies). */
	public static byte[] GET_DATA_INFO(int page, int size) {
		return frame(0xA1, int16(page, size));
	}

	/** Asks for the samples of the record at position (E2 replies). */
	public static byte[] GET_DATA(int position) {
		return frame(0xA2, int16(position));
	}

	/** Deletes count records from position; both zero deletes all. */
	public static byte[] DELETE_DATA(int position, int count) {
		return frame(0xA3, int16(position, count));
	}

	/** Sets the settings (answered by an E5 reply). */
	public static byte[] SET_PARAM(SetParamInfo param) {
		return frame(0xA5, param.toBody());
	}
}
