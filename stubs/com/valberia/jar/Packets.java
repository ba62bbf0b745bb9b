/*
 * Stand-in code, shared by the replacements of the maker's binary jars com.valberia.jar.pm10 and
 * com.valberia.healthy50k, which can't be had: the maker's packet framing as the project's own
 * spirometer and blood-pressure parsers show it, written from those files. A packet is a head byte
 * with bit 7 set, a body of 7-bit bytes, and last the low 7 bits of the sum of all bytes before it.
 * Where a body carries 8-bit values, a byte of their high bits leads each group of up to seven
 * (bit j for the j-th value of the group).
 */
package com.valberia.jar;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

/**
 * Reassembles packets from a byte stream; parser state carries across calls, so a packet may
 * arrive split over several of them.
 */
public abstract class Packets {
	private byte[] curPack;
	private int k;

	/**
	 * Reads count bytes of device replies. Outside a packet a byte that is not a known head is
	 * skipped; a packet whose checksum fails is dropped. Returns the code of the last packet
	 * finished in this call, or 0.
	 */
	public byte arrangeMessage(byte[] buf, int count) {
		byte _return = 0;
		for (int i = 0; i < count; i++) {
			if (curPack == null) {
				int len = PackLen(buf[i]);
				if (len == 0) {
					continue;
				}
				curPack = new byte[len];
				k = 0;
			}
			curPack[k++] = buf[i];
			if (k == curPack.length) {
				byte[] pack = curPack;
				curPack = null;
				if (Check(pack)) {
					_return = processData(pack);
				}
			}
		}
		return _return;
	}

	/** Total length of the packet that the head starts, head and checksum included; 0 if unknown. */
	protected abstract int PackLen(byte head);

	/** Reads one whole packet whose checksum holds and returns its code. */
	protected abstract byte processData(byte[] pack);

	public static boolean Check(byte[] pack) {
		return sum(pack) == (pack[pack.length - 1] & 0x7F);
	}

	private static byte sum(byte[] pack) {
		int sum = 0;
		for (int i = 0; i < pack.length - 1; i++) {
			sum += pack[i] & 0xFF;
		}
		return (byte) (sum & 0x7F);
	}

	/** A whole packet: the head, the body, then the checksum. */
	public static byte[] frame(int head, byte... body) {
		byte[] pack = new byte[body.length + 2];
		pack[0] = (byte) head;
		System.arraycopy(body, 0, pack, 1, body.length);
		pack[pack.length - 1] = sum(pack);
		return pack;
	}

	/** 8-bit values as 7-bit bytes, a byte of their high bits before each group of up to seven. */
	public static byte[] group(byte... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int g = 0; g < values.length; g += 7) {
			int highBits = 0;
			for (int j = 0; j < 7 && g + j < values.length; j++) {
				highBits |= ((values[g + j] >> 7) & 1) << j;
			}
			out.write(highBits);
			for (int j = 0; j < 7 && g + j < values.length; j++) {
				out.write(values[g + j] & 0x7F);
			}
		}
		return out.toByteArray();
	}

	/** Undoes group: count values from the grouped bytes that start at pack[from]. */
	public static byte[] ungroup(byte[] pack, int from, int count) {
		byte[] values = new byte[count];
		for (int i = 0; i < count; i++) {
			int highBits = pack[from + i / 7 * 8];
			values[i] = (byte) (pack[from + i / 7 * 8 + 1 + i % 7] | ((highBits >> (i % 7)) & 1) << 7);
		}
		return values;
	}

	/** Int arguments as two values each, low byte first, grouped. */
	public static byte[] int16(int... args) {
		byte[] values = new byte[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			values[i * 2] = (byte) args[i];
			values[i * 2 + 1] = (byte) (args[i] >> 8);
		}
		return group(values);
	}

	/** The clock now, one byte each: year - 2000, month (1-12), day, hour, minute, second. */
	public static byte[] clock() {
		Calendar now = Calendar.getInstance();
		return new byte[] { (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND) };
	}
}
