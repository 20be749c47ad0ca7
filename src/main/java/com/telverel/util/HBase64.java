package com.telverel.util;

import android.util.Base64;

/**
 * Standard Base64. Text that is not Base64 decodes to an empty array.
 */
public class HBase64
{
	public static byte[] decode(String s)
	{
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
