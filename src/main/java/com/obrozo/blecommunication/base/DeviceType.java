/*
 * Names the device kinds the library tells apart, including an unknown kind.
 */
package com.obrozo.blecommunication.base;

public enum DeviceType
{
	/** 未知设备 */
	DEVICE_TYPE_UNKNOW(0),
	/** Seagull产品 */
	DEVICE_TYPE_SEAGULL(1),
	/** Pelican产品 */
	DEVICE_TYPE_PELICAN(2);

	DeviceType(int value)
	{
	}
}
