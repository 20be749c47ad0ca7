/*
 * Holds a mutable pair of int coordinates, x and y, with no behaviour.
 */
package com.telverel.util;

public class POINT
{
	public int x;
	public int y;
}
