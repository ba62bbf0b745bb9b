/*
 * Stand-in for part of the maker's binary jar com.valberia.jar.pm10, which can't be had: the PM10
 * reply parser, with the members PM10Sdk reads and the parsing method its owner feeds, in the
 * maker's framing (com.valberia.jar.Packets). Written from its callers; the reply layouts are this
 * stand-in's own.
 */
package com.valberia.jar.pm10;

import com.valberia.jar.Packets;

import java.io.ByteArrayOutputStream;

/**
 * Parses PM10 replies (head, total length: body) and returns a code for each:
 * <ul>
 * <li>E1, 10: year - 2000, month, day, hour, minute, second, then the heart rate grouped: a
 * record's info, into mDeviceData (20).</li>
 * <li>E2, 13: last flag, then 8 sample bytes grouped: the next samples of a record (21); the one
 * with the flag set ends it and puts the samples into mDeviceData.CaseData (22).</li>
 * <li>E4, 5: the settings (SetParamInfo's body): a query reply (34).</li>
 * <li>E5, 2: a set reply (35).</li>
 * </ul>
 */
public class DevicePackManager extends Packets {
	/** The record that the last replies described. */
	public final DeviceData mDeviceData = new DeviceData();
	private QueryParamInfo mQueryOrSetParam = new QueryParamInfo(null);
	private final ByteArrayOutputStream mSamples = new ByteArrayOutputStream();

	/** One stored record: its time, heart rate and samples (16-bit, low byte first). */
	public static class DeviceData {
		public byte[] CaseData = new byte[0];
		public int mYear;
		public int mMonth;
		public int mDay;
		public int mHour;
		public int mMin;
		public int mSec;
		public int Plus;
	}

	/** The last parameter reply, query or set. */
	public QueryParamInfo getmQueryOrSetParam() {
		return mQueryOrSetParam;
	}

	@Override
	protected int PackLen(byte head) {
		switch (head) {
		case (byte) 0xE1:
			return 10;
		case (byte) 0xE2:
			return 13;
		case (byte) 0xE4:
			return 5;
		case (byte) 0xE5:
			return 2;
		default:
			return 0;
		}
	}

	@Override
	protected byte processData(byte[] pack) {
		switch (pack[0]) {
		case (byte) 0xE1:
			mDeviceData.mYear = 2000 + pack[1];
			mDeviceData.mMonth = pack[2];
			mDeviceData.mDay = pack[3];
			mDeviceData.mHour = pack[4];
			mDeviceData.mMin = pack[5];
			mDeviceData.mSec = pack[6];
			mDeviceData.Plus = ungroup(pack, 7, 1)[0] & 0xFF;
			return 20;
		case (byte) 0xE2:
			mSamples.write(ungroup(pack, 2, 8), 0, 8);
			if (pack[1] == 0) {
				return 21;
			}
			mDeviceData.CaseData = mSamples.toByteArray();
			mSamples.reset();
			return 22;
		case (byte) 0xE4:
			mQueryOrSetParam = new QueryParamInfo(QueryParamInfo.ReturnType.RETURN_QUERY);
			mQueryOrSetParam.readBody(pack, 1);
			return 34;
		case (byte) 0xE5:
			mQueryOrSetParam = new QueryParamInfo(QueryParamInfo.ReturnType.RETURN_SET);
			return 35;
		default:
			return 0;
		}
	}
}
