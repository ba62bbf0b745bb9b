package com.valberia.sphygmomanometer;

import java.util.ArrayList;
import java.util.Arrays;

// 血压包处理类
public class PackManagerSphygmomanometer {

	/**
	 * Parser state is kept in fields, so a packet split across several arrangeMessage calls
	 * resumes where it stopped.
	 */
	private boolean bGetPackId = false;
	byte[] curPack = new byte[64];
	int i, k = 0;
	byte value;
	int len = 0;

	byte mMonth;
	byte mDay;
	byte mHour;
	byte mMinu;
	byte mSeco;
	byte mYear;
	int mPackCount;

	int mCount;
	int mCount_ECG;

	public ArrayList<Object> minDatas = new ArrayList<Object>();
	int _packCount = 0;
	int mSegmentLen;

	public PackManagerSphygmomanometer() {

	}

	/**
	 * Reads bytes one by one. An unknown head byte is dropped, and the next byte is tried as a
	 * head. Returns the last completed packet's result, or 0.
	 */
	public byte arrangeMessage(byte[] buf, int length) {
		byte _return = 0;
		for (i = 0; i < length; i++) {
			value = buf[i];
			if (bGetPackId) {
				curPack[k++] = value;
				if (k >= len) {
					bGetPackId = false;
					_return = processData(curPack);
				}
			} else {
				bGetPackId = true;
				k = 0;
				len = PackLen(value);
				if (len == 0) {
					_return = 0;
					bGetPackId = false;
					continue;
				} else
					curPack = new byte[len];
				curPack[k++] = value;
				if (len == 1) {
					_return = processData(curPack);
					bGetPackId = false;
				}
			}
		}
		return _return;
	}

	/**
	 * Maps a head byte to the full packet length, head included. 0 marks an unknown head.
	 */
	public int PackLen(byte pHead) {
		int _return = 0;
		switch (pHead) {
		case -60: // C4
			_return = 7;
			break;
		case -59: // C5
			_return = 3;
			break;
		case -56: // C8
			_return = 2;
			break;
		case -32: // E0
			_return = 6;
			break;
		case -31: // E1
			_return = 18;
			break;
		case -14: // F2
			_return = 8;
			break;
		case -13: // F3
			_return = 3;
			break;
		case -10: // F6
			_return = 10;
			break;
		}// switch
		return _return;
	}

	/**
	 * The low 7 bits of the sum of all bytes but the last must equal the last byte's low 7 bits.
	 * For a two-byte C8 packet, 200 & 0x7f = 0x48. An empty array throws.
	 */
	public boolean Check(byte[] pack) {
		int CHECK_SUM = 0;
		int _size = pack.length - 1;
		for (int i = 0; i < _size; i++) {
			CHECK_SUM += (pack[i] & 0xff);
		}
		return (CHECK_SUM & 0x7f) == (pack[pack.length - 1] & 0x7f);
	}

	/**
	 * F3 time ack: 0x10, or 0x11 when the status isn't 0 or the sum fails. E0 storage reply: 19.
	 * E1 record: the high bits restored, the date and time read from bytes 4-9 and the record's
	 * twelve bytes 4-15 (date and time, then the readings) added to minDatas (20); a record whose
	 * sum fails is dropped (0).
	 */
	public byte processData(byte[] pack) {
		byte _return = 0;
		byte head = pack[0];
		switch (head) {
		case -13: // F3
			_return = (byte) (Check(pack) && pack[1] == 0 ? 0x10 : 0x11);
			break;
		case -32: // E0
			_return = 19;
			break;
		case -31: // E1
			if (Check(pack)) {
				unPack(pack);
				mYear = pack[4];
				mMonth = pack[5];
				mDay = pack[6];
				mHour = pack[7];
				mMinu = pack[8];
				mSeco = pack[9];
				minDatas.add(Arrays.copyOfRange(pack, 4, 16));
				_return = 20;
			}
			break;
		}
		return _return;
	}

	// Restores the high bit of each data byte from the packed bit byte
	static byte[] unPackPedometer(byte[] pack) {
		// Bits 0–3 of pack[5] become bit 7 of pack[6..9]. Needs at least 10 bytes.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				pack[j + 6] |= pack[5] << 7 - j & 0x80;
			}
		}
		return pack;
	}

	// Restores the high bit of each data byte from the two packed bit bytes
	static byte[] unPack(byte[] pack) {
		int j;
		// Bit j of pack[2] becomes bit 7 of pack[4+j]. Bits 0–4 of pack[3] go to pack[11..15].
		// Needs 16 bytes and changes the array in place.
		for (j = 0; j < 7; j++) {
			pack[j + 4] |= pack[2] << 7 - j & 0x80;
		}
		for (j = 0; j < 5; j++) {
			pack[j + 11] |= pack[3] << 7 - j & 0x80;
		}
		return pack;
	}
}
