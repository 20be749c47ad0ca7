/*
 * Loads inpututil when the class initializes; a failed load is only logged, and SetScrInfo then
 * throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

public class InputUtilJniWrapper {
	static {
		try {
			System.loadLibrary("inpututil");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","InputUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [inpututil]!");
		}
	}

	public static native void SetScrInfo(int xres, int yres, int rotateDegree);
}
