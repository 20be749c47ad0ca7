/*
 * Tests Function, the screen reached after login, and what follows it, each through a new AppFlow
 * and a local receiver. setUp writes a 64x48 PNG and names it in the framebuffer system property.
 * It also clears the static screen references in Global, so that no screen from an earlier test
 * receives events. The tests check which buttons a receiver model enables, and that Back logs out
 * and then quits, releasing the Wi-Fi lock and the capture process. They also check that engineer
 * preferences reach the client, and the messages for a channel failure and for a receiver that
 * closes the connection.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;

import com.telverel.stubs.ReceiverStandIn;
import com.telverel.wps.WPSClient;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Function and what follows it: the buttons, Back, engineer preferences and the receiver's events. */
@RunWith(RobolectricTestRunner.class)
public class FunctionTest {
	/**
	 * Key-down Back event, passed straight to onKeyDown rather than through key dispatch.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;

	@Before
	public void setUp() throws Exception {
		app = new AppFlow(tmp.getRoot());
		File fb = tmp.newFile("fb.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", fb);
		// The path is published before any screen starts.
		System.setProperty("standin.framebuffer", fb.getPath());
		// a new process: no screen of an earlier test is registered
		Global.m_ScreenContext = Global.m_PtGContext = Global.m_PhotoContext = null;
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	private static boolean captureServerRunning() {
		// Looks for a child process of the test JVM whose command line contains awscreencap; an
		// absent command line counts as no match.
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("awscreencap"));
	}

	@Test
	public void noCodeReceiverConnectsAtOnceButtonsFollowModelBackLogsOutAndQuits() throws Exception {
		// disableLoginCode = 1 makes the receiver accept a login without a code, so toFunction is
		// given null.
		ReceiverStandIn r = app.receiver("127.0.1.30", s -> {
			s.disableLoginCode = 1;
			s.model = "STANDIN_011111111111"; // no media
		});
		Function f = app.toFunction("127.0.1.30", null);
		// Result 1 is an accepted login on the receiver's side, and Login finishes once Function
		// opens.
		assertEquals(1, r.lastLoginResult);
		assertTrue(((Login) Global.m_LoginContext).isFinishing());
		assertTrue(f.findViewById(R.id.ImageButtonScreen).isEnabled());
		assertFalse(f.findViewById(R.id.ImageButtonMediaSender).isEnabled());
		assertEquals(View.GONE, f.findViewById(R.id.ImageButtonPtG).getVisibility());
		// Opening Function also starts the capture process, which must end again when the app
		// quits.
		assertTrue(captureServerRunning());

		// Back on Function only logs out: Function finishes and the client disconnects, while the
		// launcher still holds its Wi-Fi lock.
		f.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(f.isFinishing());
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, Global.wpsClient.GetStatus());

		DeviceScan scan = (DeviceScan) Global.m_DeviceScanContext;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		// Back on the launcher then quits the app, releasing the lock and ending the capture
		// process.
		scan.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(scan.isFinishing());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertFalse(captureServerRunning());
	}

	@Test
	public void engineerPreferencesReachTheClientAndTheSwitches() throws Exception {
		app.receiver("127.0.1.31", null);
		// A receiver built without settings accepts code 1234.
		Function f = app.toFunction("127.0.1.31", "1234");
		// menu item 0 is never added (no onCreateOptionsMenu): run it as it would
		shadowOf(f).clickMenuItem(0);
		EngineerPreferences prefs = app.next(f, EngineerPreferences.class);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		screen.onItemClick(null, null, 0, 0); // image codec: pick JPEG in its list
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the codec list stores the value 4, which the wait below checks before going
		// on.
		shadowOf(list).clickOnItem(2);
		list.dismiss(); // the pick posts this to the dialog's window, which does not run here
		AppFlow.idleUntil(() -> "4".equals(((ListPreference) screen.getPreference(0)).getValue()));
		screen.onItemClick(null, null, 5, 0); // "Send only changed areas" off
		// The Screen button passes the preferences to the client before starting Screen, so the
		// JPEG codec and the disabled dirty-rectangle scan are visible there.
		try {
			f.findViewById(R.id.ImageButtonScreen).performClick();
			assertEquals(WPSClient.IC_JPEG, Global.wpsClient.imageCodec);
			assertFalse(com.telverel.wps.Global.bEnableScanDirtyRect);
			assertEquals(Screen.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// The switch is a static in the library's Global, so it is set back for later tests
			// even if an assertion fails.
			com.telverel.wps.Global.bEnableScanDirtyRect = true;
		}
	}

	@Test
	public void receiverClosingTheConnectionClosesTheScreensAndTimeoutShowsItsMessage() throws Exception {
		ReceiverStandIn r = app.receiver("127.0.1.32", null);
		Function f = app.toFunction("127.0.1.32", "1234");
		Login login = (Login) Global.m_LoginContext;
		// the image channel's failure, as the library reports it
		Global.wpsClient.OnSendIBError();
		assertEquals("Projection timed out.", AppFlow.message());

		// When the receiver closes its side, the app reports the disconnect and finishes both
		// Function and Login.
		r.closeConnection();
		AppFlow.idleUntil(() -> AppFlow.message().equals("The receiver disconnected."));
		assertTrue(f.isFinishing() && login.isFinishing());
	}
}
