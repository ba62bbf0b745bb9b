/*
 * Holds two public byte arrays with no behavior; the empty constructor leaves both null until a
 * caller assigns them.
 */
package com.valberia.sdk.uran;

public class DeviceUran {
	public byte[] mDataNumber;
	public byte[] mUranData;

	public DeviceUran() {
	}
}
