/*
 * Checks what the app does at start. Both raw resources must be copied into the files folder as
 * executable files with the same bytes, and a capture process that is already running must be
 * stopped when onCreate runs again.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
	@Test
	public void appStartCopiesBothBinariesAndStopsALeftoverCaptureServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int[] raw = { R.raw.awscreencap, R.raw.busybox };
		String[] name = { "awscreencap", "busybox" };
		for (int i = 0; i < 2; i++) {
			File f = new File(app.getFilesDir(), name[i]);
			assertTrue(name[i], f.canExecute());
			try (InputStream is = app.getResources().openRawResource(raw[i])) {
				assertArrayEquals(name[i], is.readAllBytes(), Files.readAllBytes(f.toPath()));
			}
		}

		// Starting the copied binary directly gives Tools.isFBServerRunning a process to find
		// before onCreate is called a second time.
		Process leftover = Runtime.getRuntime().exec(new File(app.getFilesDir(), "awscreencap").getPath());
		try {
			assertTrue(Tools.isFBServerRunning(app));
			app.onCreate();
			assertFalse(leftover.isAlive());
		} finally {
			leftover.destroy();
		}
	}
}
