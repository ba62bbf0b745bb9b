/*
 * Reassembles a spirometer byte stream into fixed-length packets and decodes them. arrangeMessage
 * treats each byte outside a packet as a header and asks PackLen for that packet's length. It
 * buffers bytes in curPack, across calls if needed, and hands each complete packet to processData.
 * processData switches on the header, checks some packets with Check, and restores high bits that
 * are carried in flag bytes. Waveform packets are appended to mDeviceSpiro, each with the summary
 * from the latest 0xE1 packet. Parser state lives in fields, so one instance serves one stream.
 */
package com.valberia.sdk.spirometer;

import android.util.Log;

import com.valberia.sdk.PrintBytes;

import java.util.ArrayList;
import java.util.List;

public class PackManagerSpirometer {
	int mCount;
	int mCount_ECG;
	int mPackCount;
	int _packCount = 0;
	int mSegmentLen;
	byte mYear;
	byte mMonth;
	byte mDay;
	byte mHour;
	byte mMinu;
	byte mSeco;
	/**
	 * Latest decoded record. Each 0xE2 packet reads its summary array and then replaces it, so all
	 * 0xE2 records after one 0xE1 packet share that same array.
	 */
	public DeviceSpirometer mDataSpirometer;
	// 客户端调用
	public List<DeviceSpirometer> mDeviceSpiro = new ArrayList<DeviceSpirometer>();
	/**
	 * bGetPackId:设置标志来判断是否为一包
	 */
	private boolean bGetPackId = false;
	/**
	 * curPack:连接拼接的总数据
	 */
	byte[] curPack = new byte[64];
	/**
	 * k:当前包已写入的字节数
	 */
	int k = 0;
	/**
	 * len:存储每包的数据长度
	 */
	int len = 0;
	/**
	 * The loop byte and index of arrangeMessage are fields, so every call overwrites them instead
	 * of keeping its own copies.
	 */
	byte value;
	int i;

	public ArrayList<Object> minDatas = new ArrayList<Object>();// 客户端调用

	/**
	 * 
	 * 解析数据 <br/>
	 * .
	 * 
	 * @param pbuffer 输入的数据
	 * @param bSize 输入数据的长度
	 * @return 返回成功失败
	 */

	public byte arrangeMessage(byte[] pbuffer, int bSize) {
		Log.e("arrangeMessage", "-------测试--------");
		PrintBytes.printData(pbuffer, bSize);
		byte _return = 0;
		// State carries over between calls. For example, F3 00 in one call and 73 in the next
		// completes the packet when k reaches 3 in the second call.
		for (i = 0; i < bSize; i++) {
			value = pbuffer[i];
			if (bGetPackId) {

				// processData runs once k reaches len. Only the code of the last packet processed,
				// or 0 for a dropped header, is returned for the whole buffer.
				curPack[k++] = value;
				if (k >= len) {
					bGetPackId = false;
					_return = processData(curPack);
				}
			} else {
				// PackLen's length includes this header byte, because the header is stored at
				// index 0.
				bGetPackId = true;
				k = 0;
				len = PackLen(value);
				// 如果不是返回的有用的数据
				if (len == 0) {
					_return = 0;
					bGetPackId = false;
					continue;
				}
				// A fresh array sized exactly to len, so processData can index it by the packet's
				// fixed layout.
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
	 * 
	 * PackLen:得到数据总长度. <br/>
	 * .
	 */
	public int PackLen(final byte pHead) {
		// A length counts the header byte itself: 0xE1 spans 33 bytes, its header included. A
		// result of 0 means the header is unknown.
		int _return = 0;
		switch (pHead) {
		case (byte) 0xF9:
			_return = 10;
			break;
		// 肺活量基本信息部分数据
		case (byte) 0xE1:
			_return = 33;
			break;
		// 肺活量波形数据
		case (byte) 0xE2:
			_return = 17;
			break;
		// 肺活量删除数据
		case (byte) 0xE3:
			_return = 3;
			break;
		// 数据存储空间操作得到正确返回
		case (byte) 0xE0:
			_return = 6;
			break;
		// 同步时间
		case (byte) 0xF3:
			_return = 3;
			break;
		case (byte) 0xC4:
			_return = 7;
			break;
		case (byte) 0xD5:
			_return = 12;
			break;
		case (byte) 0xF8:
			_return = 10;
			break;
		case (byte) 0xF2:
			_return = 8;
			break;
		case (byte) 0xC8:
			_return = 2;
			break;
		case (byte) 0xC5:
			_return = 3;
			break;
		case (byte) 0xF6:
			_return = 3;
			break;
		default:
			break;
		}
		return _return;
	}

	/**
	 * 
	 * Check:校验连包. <br/>
	 * .
	 */

	public boolean Check(final byte[] pack) {
		// Adds every byte except the last as an unsigned value and compares the low 7 bits with
		// those of the last byte. Example: F3 00 73 sums to 243, and 243 & 0x7f = 0x73 matches the
		// last byte.
		int CHECK_SUM = 0;
		for (int i = 0, _size = pack.length - 1; i < _size; i++) {
			CHECK_SUM += (pack[i] & 0xff);
		}
		return ((CHECK_SUM & 0x7f) == (pack[pack.length - 1] & 0x7f));
	}

	/**
	 * 
	 * processData:处理返回数据. <br/>
	 * .
	 */

	public byte processData(final byte[] pack) {
		// Result codes: 0x10/0x11 for time sync success/failure, 20 for a summary, 21 for a
		// waveform, 19 for storage, 32/33 for delete success/failure, and 0 for any other header.
		byte _return = 0;
		byte status;
		switch (pack[0]) {
		case (byte) 0xF3:
			// A checksum mismatch returns the same failure code as a nonzero status from the
			// device.
			if (Check(pack)) {
				status = (byte) (pack[1] & 0xff);
				if (status == 0) {
					Log.e("肺活量对时操作成功", "---------------");
					_return = 0x10;
				} else {
					Log.e("肺活量对时操作失败", "---------------");
					_return = 0x11;
				}
			} else {
				_return = 0x11;
			}
			break;
		// 肺活量基本信息部分数据
		case (byte) 0xE1:
			Log.e("肺活量基本信息部分操作成功", "---------------");
			// Summary packets get no checksum check and are not added to mDeviceSpiro. They only
			// supply the summary for following 0xE2 packets.
			mDataSpirometer = new DeviceSpirometer();
			mDataSpirometer.mSpirometer = new byte[40];
			mDataSpirometer.mSpirometer[0] = (byte) (pack[1] & 0xff);
			mDataSpirometer.mSpirometer[1] = (byte) (pack[2] & 0xff);
			mDataSpirometer.mSpirometer[2] = (byte) (pack[3] & 0xff);
			mDataSpirometer.mSpirometer[3] = (byte) (pack[4] & 0xff);
			mDataSpirometer.mSpirometer[4] = (byte) (pack[5] & 0xff);
			mDataSpirometer.mSpirometer[5] = (byte) (pack[6] & 0xff);
			// High bits are kept in flag bytes (pack[9], pack[17], pack[25]), and each mask and
			// shift moves one flag bit to 0x80. Example: pack[17] = 0x01 and pack[18] = 0x05 give
			// 0x80 | 0x05 = 0x85.
			mDataSpirometer.mSpirometer[6] = (byte) (pack[15] | ((pack[9] & 32) << 2));
			mDataSpirometer.mSpirometer[7] = (byte) (pack[16] | ((pack[9] & 64) << 1));
			mDataSpirometer.mSpirometer[8] = (byte) (pack[18] | ((pack[17] & 1) << 7));
			mDataSpirometer.mSpirometer[9] = (byte) (pack[19] | ((pack[17] & 2) << 6));
			mDataSpirometer.mSpirometer[10] = (byte) (pack[20] | ((pack[17] & 4) << 5));
			mDataSpirometer.mSpirometer[11] = (byte) (pack[21] | ((pack[17] & 8) << 4));
			mDataSpirometer.mSpirometer[12] = (byte) (pack[22] | ((pack[17] & 16) << 3));
			mDataSpirometer.mSpirometer[13] = (byte) (pack[23] | ((pack[17] & 32) << 2));
			mDataSpirometer.mSpirometer[14] = (byte) (pack[24] | ((pack[17] & 64) << 1));
			mDataSpirometer.mSpirometer[15] = (byte) (pack[26] | ((pack[25] & 1) << 7));
			mDataSpirometer.mSpirometer[16] = (byte) (pack[27] | ((pack[25] & 2) << 6));
			mDataSpirometer.mSpirometer[17] = (byte) (pack[28] | ((pack[25] & 4) << 5));
			mDataSpirometer.mSpirometer[18] = (byte) (pack[29] | ((pack[25] & 8) << 4));
			mDataSpirometer.mSpirometer[19] = (byte) (pack[30] | ((pack[25] & 16) << 3));
			mDataSpirometer.mSpirometer[20] = (byte) (pack[31] | ((pack[25] & 32) << 2));
			Log.e("===========", "===========");
			Log.e("年", "" + mDataSpirometer.mSpirometer[0]);
			Log.e("月", "" + mDataSpirometer.mSpirometer[1]);
			Log.e("日", "" + mDataSpirometer.mSpirometer[2]);
			Log.e("时", "" + mDataSpirometer.mSpirometer[3]);
			Log.e("分", "" + mDataSpirometer.mSpirometer[4]);
			Log.e("秒", "" + mDataSpirometer.mSpirometer[5]);
			// Two-byte values take the lower index as the low byte, so [6] = 0x34 and [7] = 0x12
			// give 0x1234. The waveform length below is the exception, with [19] as the high byte.
			Log.e("FVC的值", "" + ((((mDataSpirometer.mSpirometer[7] & 0xff) << 8) | (mDataSpirometer.mSpirometer[6] & 0xff)) & 0xffff));
			Log.e("FEV1的值", "" + ((((mDataSpirometer.mSpirometer[9] & 0xff) << 8) | (mDataSpirometer.mSpirometer[8] & 0xff)) & 0xffff));
			Log.e("FEV1%的值", "" + mDataSpirometer.mSpirometer[10]);
			Log.e("PEF的值", "" + ((((mDataSpirometer.mSpirometer[12] & 0xff) << 8) | (mDataSpirometer.mSpirometer[11] & 0xff)) & 0xffff));
			Log.e("FEF25的值", "" + ((((mDataSpirometer.mSpirometer[14] & 0xff) << 8) | (mDataSpirometer.mSpirometer[13] & 0xff)) & 0xffff));
			Log.e("FEF75的值", "" + ((((mDataSpirometer.mSpirometer[16] & 0xff) << 8) | (mDataSpirometer.mSpirometer[15] & 0xff)) & 0xffff));
			Log.e("FEF2575的值", "" + ((((mDataSpirometer.mSpirometer[18] & 0xff) << 8) | (mDataSpirometer.mSpirometer[17] & 0xff)) & 0xffff));
			Log.e("波形数据长度的值", "" + ((((mDataSpirometer.mSpirometer[19] & 0xff) << 8) | (mDataSpirometer.mSpirometer[20] & 0xff)) & 0xffff));
			Log.e("===========", "===========");
			_return = 20;
			break;
		// 肺活量波形数据
		case (byte) 0xE2:
			Log.e("肺活量波形数据部分操作成功", "---------------");
			// Each wave packet is a new record with the summary of the last 0xE1 packet; before any
			// summary packet its summary is null.
			byte[] summary = mDataSpirometer == null ? null : mDataSpirometer.mSpirometer;
			mDataSpirometer = new DeviceSpirometer();
			mDataSpirometer.mSpirometer = summary;
			// The array holds 17 bytes, but only indexes 0 to 10 are filled and the rest stay 0.
			// Flag bits come from pack[2] (bits 0–5) and pack[3] (bits 0–4).
			mDataSpirometer.mWaveData = new byte[17];
			mDataSpirometer.mWaveData[0] = (byte) (pack[4] | ((pack[2] & 1) << 7));
			mDataSpirometer.mWaveData[1] = (byte) (pack[5] | ((pack[2] & 2) << 6));
			mDataSpirometer.mWaveData[2] = (byte) (pack[6] | ((pack[2] & 4) << 5));
			mDataSpirometer.mWaveData[3] = (byte) (pack[7] | ((pack[2] & 8) << 4));
			mDataSpirometer.mWaveData[4] = (byte) (pack[8] | ((pack[2] & 16) << 3));
			mDataSpirometer.mWaveData[5] = (byte) (pack[9] | ((pack[2] & 32) << 2));
			mDataSpirometer.mWaveData[6] = (byte) (pack[10] | ((pack[3] & 1) << 7));
			mDataSpirometer.mWaveData[7] = (byte) (pack[11] | ((pack[3] & 2) << 6));
			mDataSpirometer.mWaveData[8] = (byte) (pack[12] | ((pack[3] & 4) << 5));
			mDataSpirometer.mWaveData[9] = (byte) (pack[13] | ((pack[3] & 8) << 4));
			mDataSpirometer.mWaveData[10] = (byte) (pack[14] | ((pack[3] & 16) << 3));
			// Each waveform packet adds one record, and nothing here clears the list.
			mDeviceSpiro.add(mDataSpirometer);
			_return = 21;
			break;
		// 数据存储空间操作得到正确返回
		case (byte) 0xE0:
			Log.e("肺活量数据存储空间操作成功", "---------------");
			// (pack[2] << 7) & 0xff keeps only bit 0 of pack[2], moved to 0x80, so pack[2] = 0x03
			// gives 0x80. These bytes are only printed, and this packet gets no checksum check.
			byte[] storage = { (byte) (pack[1] & 0xff), (byte) ((pack[2] << 7) & 0xff), (byte) (pack[3] & 0xff),
					(byte) ((pack[4] << 7) & 0xff) };
			System.out.println(storage[0] + "****" + storage[1] + "****" + storage[2] + "****" + storage[3]);
			_return = 19;
			break;
		// 肺活量删除数据
		case (byte) 0xE3:
			// Same scheme as time sync: a status byte of 0 succeeds, while any other status or a
			// bad checksum fails.
			if (Check(pack)) {
				status = (byte) (pack[1] & 0xff);
				if (status == 0) {
					Log.e("肺活量删除数据操作成功", "---------------");
					_return = 32;
				} else {
					Log.e("肺活量删除数据操作失败", "---------------");
					_return = 33;
				}
			} else {
				Log.e("肺活量删除数据操作失败", "---------------");
				_return = 33;
			}
			break;
		// Headers such as 0xF9 or 0xC4 have lengths in PackLen, so their bytes are consumed, but
		// they decode to nothing and return 0.
		default:
			break;
		}
		return _return;
	}

	/**
	 * 将第5字节中的各位作为最高位还原到第6至9字节
	 */
	static byte[] unPackPedometer(byte[] mpack) {
		// For q = 0..3, bit q of mpack[5] is shifted to 0x80 and ORed into mpack[6 + q], in place.
		// Example: mpack[5] = 0x05 sets the high bits of mpack[6] and mpack[8].
		for (int p = 0; p < 2; p++) {
			for (int q = 0; q < 4; q++) {
				mpack[q + 6] |= (mpack[5] << (7 - q)) & 0x80;
			}
		}
		return mpack;
	}

	/**
	 * 将第2、3字节中的各位作为最高位还原到第4至15字节
	 */
	static byte[] unPack(byte[] mpack) {
		// Bits 0–6 of mpack[2] become the high bits of mpack[4..10], and bits 0–4 of mpack[3]
		// those of mpack[11..15]. The array must hold at least 16 bytes. Example: mpack[2] = 0x40
		// sets only mpack[10]'s high bit.
		for (int p = 0; p < 7; p++) {
			mpack[p + 4] |= (mpack[2] << (7 - p)) & 0x80;
		}
		for (int p = 0; p < 5; p++) {
			mpack[p + 11] |= (mpack[3] << (7 - p)) & 0x80;
		}
		return mpack;
	}
}
