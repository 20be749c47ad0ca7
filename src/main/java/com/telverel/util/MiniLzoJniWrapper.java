/*
 * Loads minilzo when the class initializes, logging a failed load instead of throwing, so its
 * calls throw UnsatisfiedLinkError later.
 */
package com.telverel.util;

import android.util.Log;

public class MiniLzoJniWrapper {
	static {
		try {
			System.loadLibrary("minilzo");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","MiniLzoJniWrapper:: Unsatisfied Link Error: Failed to load library [minilzo]!");
		}
	}

	public static native int lzo_init();
	public static native int lzo1x_1_compress(byte[] pSrc, int srcLen, byte[] pDst, long[] pDstLen, byte[] pWrkMem, int srcOffset);
}
