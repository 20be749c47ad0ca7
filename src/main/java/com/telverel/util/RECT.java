package com.telverel.util;

/**
 * A rectangle with inclusive edges: its width is right - left + 1. A top of -1 marks an empty one.
 */
public class RECT
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public RECT(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
