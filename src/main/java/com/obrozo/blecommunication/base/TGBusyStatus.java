/*
 * Names what a device is busy doing, each state carrying a fixed integer code from 0 for free up
 * to 12.
 */
package com.obrozo.blecommunication.base;

/**
 * 设备状态
 * 
 */
public enum TGBusyStatus
{
	BUSY_STATUS_FREE(0), BUSY_STATUS_CONNECT(1), BUSY_STATUS_BOND(2), BUSY_STATUS_PROFILE(3), BUSY_STATUS_GOALS(4), BUSY_STATUS_BATTERY(5), BUSY_STATUS_SYNC(6), BUSY_STATUS_REALTIME(7), BUSY_STATUS_CURRENTCOUNT(8), BUSY_STATUS_FIRMWARE(9), BUSY_STATUS_ERASE(10), BUSY_STATUS_SPORTS(11), BUSY_STATUS_VIB_LSQS(12);

	private int status;

	TGBusyStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns the code from the constant's declaration, e.g. BUSY_STATUS_SYNC gives 6.
	 */
	public final int getStatus()
	{
		return status;
	}
}
