package com.obrozo.blecommunication.base;

/**
 * 返回码
 */
public enum TGReturnCode
{
	/**
	 * Error codes are negative and success is zero, so callers can treat any value below 0 as a
	 * failure.
	 */
	SUCCESS/* 成功 */(0),// SUCCESS
	ERROR/* 错误 */(-1),// ERROR
	/**
	 * There is a gap between -4 and -10, so codes cannot be mapped by index.
	 */
	INIT_FAILD(-2), PARAMETER_ERROR/* 参数错误 */(-3),// PARAMETER_ERROR
	BUSY/* 忙碌 */(-4),// BUSY
	ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE/* 蓝牙无效 */(-10),// ERROR_BLUETOOTHADAPTER_NOT_AVAILABLE
	ERROR_DEVICE_TYPE_NOT_FOUND/* 设备不存在 */(-11),// ERROR_DEVICE_TYPE_NOT_FOUND
	ERROR_DEVICE_NOT_CONNECTED/* 设备未连接 */(-12),// ERROR_DEVICE_NOT_CONNECTED
	ERROR_DEVICE_NOT_BOND/* 设备未绑定 */(-13)
	;// ERROR_DEVICE_NOT_BOND

	private int value;

	TGReturnCode(int value)
	{
		this.value = value;
	}

	public final int getValue()
	{
		return value;
	}
}
