/*
 * Turns a stream of byte pairs from a device into callbacks on a registered UxParserEvent. putData
 * assembles a header frame that begins with STX1 and STX2. It dispatches the finished frame by its
 * command byte at index 3 to a handler that builds a HeaderPacket. Between frames, pairs are
 * treated as acquisition data, and the last acquisition or step reply decides whether they are
 * unmasked and decoded as ECG, accelerometer, temperature or special values, or read as step
 * counts. ECG and accelerometer values are held until every channel has arrived.
 */
package com.dalnevel.uxprotocol;

import java.util.ArrayList;
import java.util.Arrays;

public class UxParser {
	private final byte xorMask[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private final byte xorKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00 };

	private final int MODE_IDLE = 0;
	private final int MODE_SHORT = 1;
	private final int MODE_LONG = 2;
	/**
	 * Frame lengths in bytes with the STX pair included: commands given sampleLength 1 complete at
	 * 8 bytes, those given 2 at 16.
	 */
	private final int SHORT_LENGTH = 8;
	private final int LONG_LENGTH = 16;

	private UxParserEvent listener;
	/**
	 * Stays 0 until the command byte is known, then 1 for short frames or 2 for long ones.
	 */
	private int sampleLength;
	private ArrayList<Byte> buffer;
	private boolean inFrame;
	/**
	 * Index into the unmask tables for data pairs, taken from byte 5 of the acquisition reply.
	 */
	private byte frameIndex;
	/**
	 * One bit per ECG channel received since the last emit; 0x03 means both have arrived.
	 */
	private byte ecgMask;
	private int ecgValues[];
	/**
	 * One bit per accelerometer axis received since the last emit; 0x07 means all three have
	 * arrived.
	 */
	private byte accMask;
	private int accValues[];
	private byte deviceType;
	/**
	 * Set by setDeviceType; when true, only the first ECG channel is sent to the listener.
	 */
	private boolean singleChannel;

	/**
	 * Command of the last acquisition or step reply; it selects how pairs outside a frame are
	 * handled, and reset leaves it unchanged.
	 */
	private byte pendingCommand;
	/**
	 * Byte 4 of the last acquisition or step reply; for acquisition it chooses between pet-band
	 * and ECG/accelerometer decoding.
	 */
	private byte commandType;

	public UxParser() {
		listener = null;
		sampleLength = 0;
		buffer = new ArrayList<Byte>();
		inFrame = false;
		frameIndex = 0;
		ecgMask = 0;
		ecgValues = new int[2];
		accMask = 0;
		accValues = new int[3];
		deviceType = UxProtocol.SHC_U7D;
		singleChannel = true;
		pendingCommand = 0;
		commandType = 0;
	}

	private void setSampleLength() {
		// Index 3 is present once the first pair after the STX pair has been added; an unknown
		// command leaves sampleLength 0, so the lookup repeats on each later pair.
		byte command = buffer.get(3);
		switch (command) {
		case UxProtocol.RES_DEV_INFO:
			sampleLength = 1;
			break;
		case UxProtocol.RES_FIRM_INFO:
			sampleLength = 1;
			break;
		case UxProtocol.RES_SENSOR_INFO:
			sampleLength = 2;
			break;
		case UxProtocol.RES_ACC_INFO:
			sampleLength = 1;
			break;
		case UxProtocol.RES_GYRO_INFO:
			sampleLength = 1;
			break;
		case UxProtocol.RES_BATT_INFO:
			sampleLength = 1;
			break;
		case UxProtocol.RES_SYNC_INFO:
			sampleLength = 2;
			break;
		case UxProtocol.RES_DEV_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_SENSOR_SET:
			sampleLength = 2;
			break;
		case UxProtocol.RES_ACC_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_GYRO_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_SCALE_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_DATE_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_TIME_SET:
			sampleLength = 1;
			break;
		case UxProtocol.RES_DAQ:
			sampleLength = 1;
			break;
		case UxProtocol.RES_DAQ_STEP:
			sampleLength = 2;
			break;
		case UxProtocol.RES_DAQ_STOP:
			sampleLength = 1;
			break;
		default:
			break;
		}
	}

	private void emitEcgChannels(int ecg1, int ecg2) {
		// Channel two is negated before the leads are combined; e.g. ecg1 = 100 and ecg2 = 40 give
		// ecgh 60 and leads {100, 60, -40, -80, 70, 10}.
		ecg2 = -ecg2;

		float ecgh = ecg1 + ecg2;

		float ecg3 = -(ecg1 + ecgh) / 2.0f;
		float ecg4 = ecg1 - ecgh / 2.0f;
		float ecg5 = ecgh - ecg1 / 2.0f;

		float ecgs[] = { ecg1, ecgh, ecg2, ecg3, ecg4, ecg5 };
		// The listener is not checked here because the only caller runs this inside its own
		// listener check.
		listener.onParserECG(ecgs);
	}

	private boolean handleStepData(byte h8, byte l8) {
		boolean r = true;
		// Unsigned big-endian 16-bit count, e.g. 0x01 and 0x2C give 300; the result is always
		// true.
		int step = (h8 & 0xFF) * 256 + (l8 & 0xFF);
		if (listener != null) {
			listener.onParserStep(step);
		}

		return r;
	}

	private void dispatchHeaderCommand() {
		// Runs once per completed frame. Only the acquisition and step replies set pendingCommand,
		// which switches putData to a data path for later pairs outside frames.
		byte cmd = buffer.get(3);
		switch (cmd) {
		case UxProtocol.RES_DEV_INFO:
			emitDeviceInfoReply();
			break;

		case UxProtocol.RES_FIRM_INFO:
			emitFirmwareInfo();
			break;

		case UxProtocol.RES_SENSOR_INFO:
			skipSensorInfo();
			break;

		case UxProtocol.RES_ACC_INFO:
			skipAccInfo();
			break;

		case UxProtocol.RES_GYRO_INFO:
			skipGyroInfo();
			break;

		case UxProtocol.RES_BATT_INFO:
			emitBatteryInfo();
			break;

		case UxProtocol.RES_SYNC_INFO:
			skipSyncInfo();
			break;

		case UxProtocol.RES_DEV_SET:
			skipDevSet();
			break;
		case UxProtocol.RES_SENSOR_SET:
			skipSensorSet();
			break;

		case UxProtocol.RES_ACC_SET:
			skipAccSet();
			break;

		case UxProtocol.RES_GYRO_SET:
			skipGyroSet();
			break;

		case UxProtocol.RES_SCALE_SET:
			emitEcgScale();
			break;

		case UxProtocol.RES_DATE_SET:
			emitDate();
			break;

		case UxProtocol.RES_TIME_SET:
			emitTime();
			break;

		case UxProtocol.RES_DAQ:
			pendingCommand = cmd;
			emitDaqReply();
			break;

		case UxProtocol.RES_DAQ_STEP:
			pendingCommand = cmd;
			emitStepHeader();
			break;

		case UxProtocol.RES_DAQ_STOP:
			emitDaqStop();
			break;

		default:
			break;
		}
	}

	private boolean parseDataFrame(byte b0, byte b1) {
		boolean r = true;
		// A frameIndex outside 0..7 rejects the pair before any table lookup.
		if (frameIndex < 0 || frameIndex >= xorMask.length
				|| frameIndex >= xorKey.length) {
			return false;
		}
		b0 = (byte) (b0 ^ xorMask[frameIndex]);
		b1 = (byte) (b1 ^ xorKey[frameIndex]);
		// A sample pair has the first byte's top bit clear and the second byte's top bit set. A
		// pair whose upper nibbles are both 0xF is a special packet, and anything else returns
		// false.
		if (((b0 & (byte) 0x80) == 0) && ((b1 & 0x80) == 0x80)) {
			if (commandType == UxProtocol.DAQ_PET_BAND) {
				parsePetBandFrame(b0, b1);
			} else {
				parseEcgAccFrame(b0, b1);
			}
		} else if (((b0 & 0xF0) == 0xF0) && ((b1 & 0xF0) == 0xF0)) {
			emitSpecialPacket(b0, b1);
		} else {
			r = false;
		}

		return r;
	}

	private void emitDeviceInfoReply() {
		if (listener != null) {
			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DEV_INFO);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void emitSpecialPacket(byte b0, byte b1) {
		if (listener != null) {
			// Only the low nibble of each byte is passed on.
			listener.onParserSpecialPacket((byte) (b0 & 0x0f), (byte) (b1 & 0x0f));
		}
	}

	private void emitFirmwareInfo() {
		if (listener != null) {
			// Bytes 4 to 6 of the frame hold the major, minor and build numbers.
			byte major = buffer.get(4);
			byte minor = buffer.get(5);
			byte build = buffer.get(6);
			DeviceInfo dInfo = new DeviceInfo();
			dInfo.setMajorVersion(major);
			dInfo.setMinorVersion(minor);
			dInfo.setBuildVersion(build);

			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_FIRM_INFO);
			pkt.setDeviceInfo(dInfo);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void parseEcgAccFrame(byte b0, byte b1) {
		// Bits 5-6 of the first byte select the kind: 0x00 and 0x20 are ECG channels one and two,
		// 0x40 is an accelerometer axis chosen by bits 3-4, and 0x60 is decoded but not emitted.
		byte t = (byte) (b0 & 0x60);
		int v = 0, ch = 0;

		switch (t) {
		case 0x00:
			v = decodeSignedSample(b0, b1);
			ecgMask |= 0x01;
			ecgValues[0] = v;
			break;

		case 0x20:
			v = decodeSignedSample(b0, b1);
			ecgMask |= 0x02;
			ecgValues[1] = v;
			break;

		case 0x40:
			// Axis index 3 matches no case and the pair is ignored.
			ch = (b0 & 0x18) >> 3;
			switch (ch) {
			case 0:
				v = decodeSigned10Bit(b0, b1);
				accMask |= 0x01;
				accValues[0] = v;
				break;
			case 1:
				v = decodeSigned10Bit(b0, b1);
				accMask |= 0x02;
				accValues[1] = v;
				break;
			case 2:
				v = decodeSigned10Bit(b0, b1);
				accMask |= 0x04;
				accValues[2] = v;
				break;
			}
			break;

		case 0x60:
			ch = (b0 & 0x18) >> 3;
			v = decodeSigned10Bit(b0, b1);
			break;

		default:
			break;
		}

		// ECG is emitted only after both channels have arrived, even in single-channel mode, where
		// only the first value is sent; the mask then starts over.
		if (ecgMask == 0x03) {
			ecgMask = 0x00;
			if (listener != null) {
				if (singleChannel) {
					float ecgs[] = { ecgValues[0] };
					listener.onParserECG(ecgs);

				} else {
					emitEcgChannels(ecgValues[0], ecgValues[1]);
				}
			}
		}

		if (accMask == 0x07) {
			accMask = 0;
			if (listener != null) {
				// The same accValues array instance is passed on every emit, so later frames
				// overwrite its contents.
				listener.onParserACC(accValues);
			}
		}
	}

	private void skipSensorInfo() {
		// ignore
	}

	private void parsePetBandFrame(byte b0, byte b1) {
		// Pet-band values are emitted at once, with no channel masks. Kind 0x00 is a 12-bit signed
		// ECG sample, 0x40 is a 10-bit signed accelerometer value in a one-element array, 0x60 is
		// a temperature, and 0x20 is ignored.
		byte t = (byte) (b0 & 0x60);
		short v = 0;

		switch (t) {
		case 0x00:
			v = (short) ((b0 & 0x1F) << 7 | (b1 & 0x7F));
			// Bit 11 is the sign, and negatives are rebuilt from two's complement; e.g. raw 0xFFE
			// gives ((~0xFFE & 0x7FF) + 1) = 2, so -2.
			if ((v & 0x800) != 0) {
				v = (short) (((~v) & 0x7FF) + 1);
				v = (short) (-(v & 0x7FF));
			} else {
				v = (short) (v & 0x7FF);
			}

			if (listener != null) {
				listener.onParserECG(new float[] { v });
			}
			break;
		case 0x40:
			v = (short) ((b0 & 0x07) << 7 | (b1 & 0x7F));
			if ((v & 0x200) != 0) {
				v = (short) (((~v) & 0x1FF) + 1);
				v = (short) (-(v & 0x1FF));
			} else {
				v = (short) (v & 0x1FF);
			}

			if (listener != null) {
				listener.onParserACC(new int[] { v });
			}
			break;

		case 0x60:
			// Temperature places the first byte's low 5 bits above the second byte's 7 bits and
			// shifts them left by two; e.g. 0x01 and 0x01 give (1<<9)|(1<<2) = 516.
			v = (short) ((b0 & 0x1F) << 9 | (b1 & 0x7F) << 2);
			if (listener != null) {
				listener.onParserTEMP(v);
			}
			break;

		default:
			break;
		}
	}

	private int decodeSignedSample(byte b0, byte b1) {
		int v;
		short sv;

		// Builds a 12-bit two's-complement value from 5 + 7 bits, e.g. raw 0x005 gives 5. The
		// result is then negated, and for SHC_U7D and SHC_P1 it is also multiplied by 16, so 5
		// becomes -80.
		sv = (short) ((b0 & 0x1F) << 7 | (b1 & 0x7F));
		if ((sv & 0x800) != 0) {
			v = (-((((~sv) & 0x7FF) + 1) & 0xFFF));

		} else {
			v = sv & 0x7FF;
		}

		if ((deviceType == UxProtocol.SHC_U7D) || (deviceType == UxProtocol.SHC_P1)) {
			v = (-(v << 4));
		} else {
			v = (-v);
		}

		return v;
	}

	private void skipAccInfo() {
		// nothing to do
	}

	private int decodeSigned10Bit(byte b0, byte b1) {

		// 10-bit two's complement from the first byte's low 3 bits and the second byte's 7; e.g.
		// raw 0x3FF gives -1 and raw 0x005 gives 5.
		short sv = (short) ((b0 & 0x07) << 7 | (b1 & 0x7F));
		int v;
		if ((sv & 0x200) != 0) {
			v = (-((((~sv) & 0x1FF) + 1) & 0x3FF));
		} else {
			v = sv & 0x1FF;
		}

		return v;
	}

	private void skipGyroInfo() {
		// nothing to do
	}

	private void emitBatteryInfo() {
		if (listener != null) {
			// Voltages arrive in tenths, e.g. a byte of 42 becomes 4.2; bytes are signed, so raw
			// values above 127 come out negative.
			float maxVoltage = (float) (buffer.get(4)) / 10.0f;
			float currVoltage = (float) (buffer.get(5)) / 10.0f;

			BatteryInfo batteryInfo = new BatteryInfo();
			batteryInfo.setMaximumVoltage(maxVoltage);
			batteryInfo.setCurrentVoltage(currVoltage);

			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_BATT_INFO);
			pkt.setBatteryInfo(batteryInfo);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void skipSyncInfo() {
		// nothing to do
	}

	private void skipDevSet() {
		// nothing to do
	}

	private void skipSensorSet() {
		// nothing to do
	}

	private void skipAccSet() {
		// nothing to do
	}

	private void skipGyroSet() {
		// nothing to do
	}

	private void emitEcgScale() {
		if (listener != null) {
			// Byte 4 of the frame is the scale, passed on unchanged.
			byte scale = buffer.get(4);

			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_SCALE_SET);
			pkt.setECGSignalScale(scale);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void emitDate() {
		if (listener != null) {
			// Year, month and day come from bytes 4 to 6; TimeInfo adds 2017 to the year.
			byte year = buffer.get(4);
			byte month = buffer.get(5);
			byte day = buffer.get(6);

			TimeInfo date = new TimeInfo();
			date.setYear(year);
			date.setMonth(month);
			date.setDay(day);

			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DATE_SET);
			pkt.setTimeInfo(date);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void emitTime() {
		if (listener != null) {
			// Hour, minute and second come from bytes 4 to 6 of the frame.
			byte hour = buffer.get(4);
			byte min = buffer.get(5);
			byte sec = buffer.get(6);

			TimeInfo time = new TimeInfo();
			time.setHour(hour);
			time.setMinute(min);
			time.setSecond(sec);

			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_TIME_SET);
			pkt.setTimeInfo(time);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void emitDaqReply() {
		// Byte 4 chooses the decoder and byte 5 the unmask index; parseDataFrame reads both for
		// every data pair that follows.
		commandType = buffer.get(4);
		frameIndex = buffer.get(5);
		if (listener != null) {
			HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DAQ);
			listener.onParserHeaderPacket(pkt);
		}
	}

	private void emitStepHeader() {
		byte mode = 0;
		byte status = 0;
		byte size_h8 = 0;
		byte size_l8 = 0;

		// Real-time mode reports only the mode. Multi-load mode reads its status from byte 5, and
		// only the start status carries a count (bytes 6-7) and the last-sync date and time (bytes
		// 8-13). Any other mode or status emits nothing.
		commandType = buffer.get(4);
		if (commandType == UxProtocol.STEP_MODE_RT) {
			if (listener != null) {
				StepHeaderInfo stepHeader = new StepHeaderInfo();
				mode = UxProtocol.STEP_MODE_RT;
				stepHeader.setStepMode(mode);

				HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
				pkt.setStepHeaderInfo(stepHeader);
				listener.onParserHeaderPacket(pkt);
			}
		} else if (commandType == UxProtocol.STEP_MODE_ML) {
			status = buffer.get(5);

			if (status == UxProtocol.STEP_MODE_ML_FINISH) {
				if (listener != null) {
					StepHeaderInfo stepHeader = new StepHeaderInfo();
					mode = UxProtocol.STEP_MODE_ML;
					stepHeader.setStepMode(mode);

					stepHeader.setStepLoadFlag(status);

					HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
					pkt.setStepHeaderInfo(stepHeader);
					listener.onParserHeaderPacket(pkt);
				}
			} else if (status == UxProtocol.STEP_MODE_ML_START) {
				if (listener != null) {
					StepHeaderInfo stepHeader = new StepHeaderInfo();
					mode = UxProtocol.STEP_MODE_ML;
					stepHeader.setStepMode(mode);

					stepHeader.setStepLoadFlag(status);
					size_h8 = buffer.get(6);
					size_l8 = buffer.get(7);
					stepHeader.setLoadStepSize(size_h8, size_l8);

					stepHeader.setLastSyncYear(buffer.get(8));
					stepHeader.setLastSyncMonth(buffer.get(9));
					stepHeader.setLastSyncDay(buffer.get(10));

					stepHeader.setLastSyncHour(buffer.get(11));
					stepHeader.setLastSyncMinute(buffer.get(12));
					stepHeader.setLastSyncSecond(buffer.get(13));

					HeaderPacket pkt = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
					pkt.setStepHeaderInfo(stepHeader);
					listener.onParserHeaderPacket(pkt);
				}
			}
		}
	}

	private void emitDaqStop() {
		if (listener != null) {
			HeaderPacket data = new HeaderPacket(UxProtocol.RES_DAQ_STOP);
			listener.onParserHeaderPacket(data);
		}
	}

	public byte getDeviceType() {
		return deviceType;
	}

	public boolean putData(byte b0, byte b1) {
		boolean r = true;

		if (inFrame) {
			// While sampleLength is still 0, the short length of 8 is used for the length test.
			if (b1 == UxProtocol.EOC && buffer.size() + 2 >= (sampleLength == 2 ? LONG_LENGTH : SHORT_LENGTH)) {
				// 0x0d in the frame's last pair, end of frame
				buffer.add(b0);
				buffer.add(b1);
				// This path is the only one that calls dispatchHeaderCommand; a frame that reaches
				// full length in the branches below is closed without it.
				sampleLength = 0;
				inFrame = false;
				dispatchHeaderCommand();
			} else {
				buffer.add(b0);
				buffer.add(b1);
				switch (sampleLength) {
				case 0:
					setSampleLength();
					break;
				case 1:
					if (buffer.size() >= SHORT_LENGTH) {
						sampleLength = 0;
						inFrame = false;
					}
					break;
				case 2:
					if (buffer.size() >= LONG_LENGTH) {
						sampleLength = 0;
						inFrame = false;
					}
					break;
				}
			}

		} else {
			// Outside a frame, an STX1/STX2 pair always starts a new frame, even during
			// acquisition, so a data pair with these bytes is taken as a frame start.
			if (b0 == UxProtocol.STX1 && b1 == UxProtocol.STX2) {
				inFrame = true;
				sampleLength = 0;
				buffer.clear();
				buffer.add(b0);
				buffer.add(b1);
			} else if (pendingCommand == UxProtocol.RES_DAQ) {
				// When pendingCommand is neither reply, the pair is ignored and true is returned.
				r = parseDataFrame(b0, b1);
			} else if (pendingCommand == UxProtocol.RES_DAQ_STEP) {
				r = handleStepData(b0, b1);
			}
		}

		return r;
	}

	public void registerParserEventHandler(UxParserEvent obj) {
		// Only one handler is kept, and a later call replaces it; with null, every callback in
		// this class is skipped.
		listener = obj;
	}

	/**
	 * Clears frame assembly and partial ECG and accelerometer state, but keeps the listener,
	 * device type, pendingCommand and commandType, so data decoding continues with frameIndex 0.
	 */
	public void reset() {
		sampleLength = 0;
		buffer.clear();
		inFrame = false;
		frameIndex = 0;
		ecgMask = 0;
		Arrays.fill(ecgValues, 0);
		accMask = 0;
		Arrays.fill(accValues, 0);
	}

	public void setDeviceType(byte value) {
		deviceType = value;
		// A device type not listed leaves singleChannel as it was; only SHC_U8 and SHC_U8A select
		// two-channel ECG, and decodeSignedSample reads the stored type.
		switch (deviceType) {
		case UxProtocol.SHC_U7B:
			singleChannel = true;
			break;
		case UxProtocol.SHC_U7D:
			singleChannel = true;
			break;
		case UxProtocol.SHC_U8:
			singleChannel = false;
			break;
		case UxProtocol.SHC_U9:
			singleChannel = true;
			break;
		case UxProtocol.SHC_P1:
			singleChannel = true;
			break;
		case UxProtocol.SHC_U8A:
			singleChannel = false;
			break;
		case UxProtocol.SHC_U9A:
			singleChannel = true;
			break;
		case UxProtocol.SHC_PET_BAND:
			singleChannel = true;
			break;
		}
	}
}
