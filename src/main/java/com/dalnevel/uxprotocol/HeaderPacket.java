/*
 * Carries one decoded header reply from UxParser to its listener. The packet type records which
 * reply it came from. Only the part that matches that reply is filled: battery, device, time or
 * step info, or the ECG scale byte. The other objects stay null.
 */
package com.dalnevel.uxprotocol;

public class HeaderPacket {
	
	private byte packetType;
	private TimeInfo timeInfo;
	private DeviceInfo deviceInfo;
	private BatteryInfo batteryInfo;
	private StepHeaderInfo stepHeaderInfo;
	
	private byte ecgSignalScale;
	
	/**
	 * The no-argument form leaves packetType zero and every contained object null.
	 */
	public HeaderPacket(){}
	
	public HeaderPacket(byte packetType){
		this.packetType = packetType;
	}
	
	public BatteryInfo getBatteryInfo() {
		return batteryInfo;
	}
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	public byte getECGSignalScale() {
		return ecgSignalScale;
	}
	public byte getPacketType() {
		return packetType;
	}
	public StepHeaderInfo getStepHeaderInfo() {
		return stepHeaderInfo;
	}
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}
	public void setBatteryInfo(BatteryInfo batteryInfo) {
		this.batteryInfo = batteryInfo;
	}
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	public void setECGSignalScale(byte ecgSignalScale) {
		this.ecgSignalScale = ecgSignalScale;
	}
	public void setPacketType(byte packetType) {
		this.packetType = packetType;
	}
	public void setStepHeaderInfo(StepHeaderInfo stepHeaderInfo) {
		this.stepHeaderInfo = stepHeaderInfo;
	}
	public void setTimeInfo(TimeInfo timeInfo) {
		this.timeInfo = timeInfo;
	}
}
