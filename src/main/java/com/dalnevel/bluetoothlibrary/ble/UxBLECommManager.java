/*
 * Builds fixed eight-byte request frames for a Ux-protocol device and hands each one to the
 * inherited sendData. Every frame has the same three-byte header, an opcode from UxProtocol, three
 * argument bytes (zero where the request takes none) and a closing 0x0D byte. The methods differ
 * only in the opcode and in how the arguments are filled.
 */
package com.dalnevel.bluetoothlibrary.ble;

import android.content.Context;

import com.dalnevel.uxprotocol.UxProtocol;

public class UxBLECommManager extends BaseCommManager {
	private final String tag = UxBLECommManager.class.getSimpleName();
	
	public UxBLECommManager(Context context) {
		super(context);
	}

	public void getBatteryInfo() {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_BATT_INFO, 0x00, 0x00, 0x00, 0x0D};

		sendData(buf);
	}

	public void getFirmwareVersion() {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_FIRM_INFO, 0x00, 0x00, 0x00, 0x0D};

		sendData(buf);
	}

	public void getStoredStep() {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_DAQ_STEP, UxProtocol.STEP_MODE_ML, 0x00, 0x00, 0x0D};

		sendData(buf);
	}

	/**
	 * The year is sent as an offset from 2017 in a single byte. Month and day go out exactly as
	 * the caller passes them, so the month stays 1-based.
	 */
	public void setDate(int year, int month, int day) {
		//ex. 2020 2 8 => 33 55 77 1E 03 02 08 0D
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_DATE_SET, (byte)(year-2017), (byte)month, (byte)day, 0x0D};

		sendData(buf);
	}

	public void setECGSignalScale(byte scale) {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_SCALE_SET, scale, 0x00, 0x00, 0x0D};

		sendData(buf);
	}

	public void setTime(int hour, int minute, int second) {
		//ex. 15:56:44 => 33 55 77 1F 0F 38 2C 0D
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_TIME_SET, (byte)hour, (byte)minute, (byte)second, 0x0D};

		sendData(buf);
	}

	public void start(byte daq) {
		// The sampling byte defaults to UxProtocol.SAMPLINGRATE_250.
		start(daq, UxProtocol.SAMPLINGRATE_250);
	}
	
	public void start(byte daq, byte sampling) {
		// frame: 33 55 77 20 <daq> 01 <sampling> 0D
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_DAQ, daq, 0x01, sampling, 0x0D};

		sendData(buf);
	}

	public void startRealTimeStep() {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_DAQ_STEP, UxProtocol.STEP_MODE_RT, 0x00, 0x00, 0x0D};

		sendData(buf);
	}

	public void stop() {
		byte[] buf = new byte[] {0x33, 0x55, 0x77, UxProtocol.REQ_DAQ_STOP, 0x00, 0x00, 0x00, 0x0D};

		sendData(buf);
		// After handing off the stop frame, this blocks the calling thread for 200 ms, so a call
		// on the main thread stalls it for that long. An interrupt only cuts the wait short and
		// prints the trace.
		try { Thread.sleep(200);
		} catch (InterruptedException e) { e.printStackTrace(); }
	}
}
