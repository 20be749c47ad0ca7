package com.telverel.util;

/**
 * Reads a byte as the unsigned value 0..255.
 */
public final class UnsignedByte
{
	public static int unsignedByteToInt(byte b)
	{
		return b & 0xFF;
	}

	public static short unsignedByteToShort(byte b)
	{
		return (short) (b & 0xFF);
	}
}
