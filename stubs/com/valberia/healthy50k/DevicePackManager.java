/*
 * Stand-in for part of the maker's binary jar com.valberia.healthy50k, which can't be had: the
 * watch reply parser, with the members ValberiaWatchSdk calls, in the maker's framing
 * (com.valberia.jar.Packets). Written from its callers; the reply layouts are this stand-in's own.
 */
package com.valberia.healthy50k;

import com.valberia.ecg.DeviceDataECG;
import com.valberia.jar.Packets;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses watch replies (head, total length: body) and returns a code for each:
 * <ul>
 * <li>F3, 3: status, 0 when the clock was set (0x10, else 0x11).</li>
 * <li>E2, 14: last flag, the point (marker) byte of the next 8 ECG bytes, then those grouped
 * (21); the one with the flag set ends the record and adds it to mEcgs (22).</li>
 * </ul>
 */
public class DevicePackManager extends Packets {
	/** Every ECG record received, in order. */
	public final List<DeviceDataECG> mEcgs = new ArrayList<DeviceDataECG>();
	private final ByteArrayOutputStream mEcg = new ByteArrayOutputStream();
	private final ByteArrayOutputStream mPoints = new ByteArrayOutputStream();

	@Override
	protected int PackLen(byte head) {
		switch (head) {
		case (byte) 0xF3:
			return 3;
		case (byte) 0xE2:
			return 14;
		default:
			return 0;
		}
	}

	@Override
	protected byte processData(byte[] pack) {
		switch (pack[0]) {
		case (byte) 0xF3:
			return (byte) (pack[1] == 0 ? 0x10 : 0x11);
		case (byte) 0xE2:
			mPoints.write(pack[2]);
			mEcg.write(ungroup(pack, 3, 8), 0, 8);
			if (pack[1] == 0) {
				return 21;
			}
			DeviceDataECG ecg = new DeviceDataECG();
			ecg.ECG_Data = mEcg.toByteArray();
			ecg.Point_data = mPoints.toByteArray();
			mEcgs.add(ecg);
			mEcg.reset();
			mPoints.reset();
			return 22;
		default:
			return 0;
		}
	}
}
