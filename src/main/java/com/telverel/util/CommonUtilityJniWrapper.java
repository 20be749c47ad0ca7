/*
 * Loads the native library once when the class loads; if loading fails it only logs, so calling
 * the native method then throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

public class CommonUtilityJniWrapper {
	static {
		try {
			System.loadLibrary("commonutility");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","UtilityJniWrapper:: Unsatisfied Link Error: Failed to load library [commonutility]!");
		}
	}
	
	public static native void BGR565ToBGRA8888(byte[] pByteArray, int w, int h);
}
