package com.telverel.stubs;

import com.telverel.util.CommonUtilityJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "commonutility" behind CommonUtilityJniWrapper: pixel conversion.
 */
@Implements(value = CommonUtilityJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowCommonUtilityJniWrapper {
	/**
	 * Expands, in place, the w*h little-endian 565 pixels (R in the high bits) at the start of the
	 * array to B,G,R,A bytes. It runs from the last pixel back so no pixel is overwritten before read.
	 */
	@Implementation
	protected static void BGR565ToBGRA8888(byte[] pByteArray, int w, int h) {
		for (int i = w * h - 1; i >= 0; i--) {
			int c = StandInPixels.get(pByteArray, i * 2, StandInPixels.BGR565);
			StandInPixels.put(pByteArray, i * 4, StandInPixels.BGRA, c);
		}
	}
}
