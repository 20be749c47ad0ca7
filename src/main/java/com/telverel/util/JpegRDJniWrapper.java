/*
 * Loads jpegrd when the class initializes; a failed load is only logged, and both native calls
 * then throw UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

public class JpegRDJniWrapper {
	static {
		try {
			System.loadLibrary("jpegrd");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","JpegRDJniWrapper:: Unsatisfied Link Error: Failed to load library [jpegrd]!");
		}
	}

	/**
	 * Native code can return values through the array elements.
	 */
	public static native int GetJpegHeader(int[] width, int[] height, String path);
	public static native int LoadJpegFile(byte[] pFrame, String path, int wndWidth, int wndHeight, int left, int top,
			int outWidth, int outHeight, int bitCount, boolean bRGB565);
}
