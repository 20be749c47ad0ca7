package com.telverel.stubs;

import android.util.Log;

import com.telverel.util.InputUtilJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library "inpututil" behind InputUtilJniWrapper (the phone's input injector).
 * It keeps the screen size and rotation that remote pointer coordinates would be mapped with; no
 * input is injected here.
 */
@Implements(value = InputUtilJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowInputUtilJniWrapper {
	static int xres, yres, rotateDegree;

	@Resetter
	public static synchronized void reset() {
		xres = yres = rotateDegree = 0;
	}

	@Implementation
	protected static synchronized void SetScrInfo(int x, int y, int degree) {
		xres = x;
		yres = y;
		rotateDegree = degree;
		Log.d("AWSENDER", String.format("inpututil stand-in: screen %dx%d rotate %d", x, y, degree));
	}
}
