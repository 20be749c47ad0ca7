/*
 * Two public int fields, set by the constructor and writable afterwards.
 */
package com.telverel.util;

public class SIZE
{
	public int cx;
	public int cy;

	public SIZE(int cx, int cy)
	{
		this.cx = cx;
		this.cy = cy;
	}
}
