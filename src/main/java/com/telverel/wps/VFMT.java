package com.telverel.wps;

/**
 * One video format entry of DEVICE_CAP: 16 bytes of format name, FR_FF, SEEK and 2 reserved bytes.
 */
public class VFMT
{
	public byte[] FORMAT = new byte[16];
	public byte FR_FF;
	public byte SEEK;
	public byte[] Reserved = new byte[2];
}
