/*
 * Reads the first two bytes of an array as one little-endian 16-bit value, either sign-extended or
 * as 0 to 65535.
 */
package com.dalnevel.pulse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class LittleEndianReader {
	public static int readSignedShortLE(byte[] data)
	{
		int value = 0;
		byte[] byteArr = new byte[2];
		System.arraycopy(data, 0, byteArr, 0, 2);
		
		ShortBuffer sb = ByteBuffer.wrap(byteArr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); 
		
		value = sb.get();
		
		return value;
	}
	
	public static int readUnsignedShortLE(byte[] data)
	{
		int value = 0;
		byte[] byteArr = new byte[2];
		System.arraycopy(data, 0, byteArr, 0, 2);
		
		ShortBuffer sb = ByteBuffer.wrap(byteArr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); 
		
		// The mask undoes sign extension: bytes 0xFF, 0xFF give 65535 here and -1 in
		// readSignedShortLE.
		value = sb.get() & 0xFFFF;
		
		return value;
	}
}
