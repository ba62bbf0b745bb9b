/*
 * Describes a step-acquisition header: its mode, its load flag, the number of steps to load and
 * the date and time of the last sync. Byte setters widen their argument with sign extension.
 * UxParser fills the count and sync fields only for the multi-load start reply.
 */
package com.dalnevel.uxprotocol;

public class StepHeaderInfo {
	private byte stepMode;
	private byte stepLoadFlag;
	private int loadStepSize;
	
	private int lastSyncYear;
	private int lastSyncMonth;
	private int lastSyncDay;
	
	private int lastSyncHour;
	private int lastSyncMinute;
	private int lastSyncSecond;
	
	
	public int getLastSyncDay() {
		return lastSyncDay;
	}
	public int getLastSyncHour() {
		return lastSyncHour;
	}
	public int getLastSyncMinute() {
		return lastSyncMinute;
	}
	public int getLastSyncMonth() {
		return lastSyncMonth;
	}
	public int getLastSyncSecond() {
		return lastSyncSecond;
	}
	public int getLastSyncYear() {
		return lastSyncYear;
	}
	public int getLoadStepSize() {
		return loadStepSize;
	}
	public byte getStepLoadFlag() {
		return stepLoadFlag;
	}
	public byte getStepMode() {
		return stepMode;
	}
	public void setLastSyncDay(byte lastSyncDay) {
		this.lastSyncDay = lastSyncDay;
	}
	public void setLastSyncHour(byte lastSyncHour) {
		this.lastSyncHour = lastSyncHour;
	}
	public void setLastSyncMinute(byte lastSyncMinute) {
		this.lastSyncMinute = lastSyncMinute;
	}
	public void setLastSyncMonth(byte lastSyncMonth) {
		this.lastSyncMonth = lastSyncMonth;
	}
	public void setLastSyncSecond(byte lastSyncSecond) {
		this.lastSyncSecond = lastSyncSecond;
	}
	public void setLastSyncYear(byte lastSyncYear) {
		// The year is stored as an offset from 2017, e.g. byte 5 gives 2022; a negative byte gives
		// a year before 2017.
		this.lastSyncYear = 2017 + lastSyncYear;
	}
	public void setLoadStepSize(byte h8, byte l8) {
		// Combines the two bytes into an unsigned big-endian 16-bit count, masking each to 0..255
		// first; e.g. 0x01 and 0xF4 give 1*256+244 = 500, and the range is 0..65535.
		this.loadStepSize = (h8 & 0xFF)*256+(l8 & 0xFF);
	}
	public void setLoadStepSize(int loadStepSize) {
		this.loadStepSize = loadStepSize;
	}
	public void setStepLoadFlag(byte stepLoadFlag) {
		this.stepLoadFlag = stepLoadFlag;
	}
	public void setStepMode(byte stepMode) {
		this.stepMode = stepMode;
	}
	
	
}
