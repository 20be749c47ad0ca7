/*
 * Drives DeviceScan, the launcher screen, under Robolectric against local receivers that each test
 * starts through AppFlow. Each test gets a new AppFlow rooted in a JUnit temporary folder, built
 * in setUp and closed in tearDown, so what one test opens does not reach the next. The tests cover
 * a search that finds nothing and then finds a receiver added later, a manual connect through
 * Login with bad and good addresses, the options menu items, the Wi-Fi lock on Exit or Back,
 * refused licence registration, and a start that carries an address in an extra.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.stubs.LicenceServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** DeviceScan's jobs: search, connect manually, its menu, and a start by another app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
	/**
	 * Root folder handed to AppFlow; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;

	@Before
	public void setUp() {
		app = new AppFlow(tmp.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when an assertion fails, so whatever the AppFlow holds is released before the
		// next test starts.
		app.close();
	}

	/**
	 * Reads the address field of a Login screen as text; the tests use it to see which address
	 * Login was opened with.
	 */
	private static String ip(Login login) {
		return ((TextView) login.findViewById(R.id.EditTextIPAddress)).getText().toString();
	}

	@Test
	public void noReceiverFoundThenSearchFindsTheNewOne() throws Exception {
		// The discovery property names one host before anything listens there, so the search at
		// launch finds nothing and shows the empty-result dialog.
		System.setProperty("standin.discover.hosts", "127.0.1.9");
		DeviceScan scan = app.launch();
		assertEquals("No receiver found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, scan.getListAdapter().getCount());

		// Only now does a receiver listen on that host, so pressing Search again must list it; the
		// wait ends once the adapter holds one entry.
		app.receiver("127.0.1.9", null);
		scan.findViewById(R.id.ButtonSearchDevice).performClick();
		AppFlow.idleUntil(() -> scan.getListAdapter().getCount() == 1);
	}

	@Test
	public void connectManuallySavesTheIpAndOffersItNextTime() throws Exception {
		// This receiver requires login code 2468, which every connect attempt below types.
		app.receiver("127.0.1.10", s -> s.loginCode = "2468");
		DeviceScan scan = app.start(DeviceScan.class, AppFlow.launcher());
		// Menu item 0 opens Login for a manual connect; with nothing saved yet, its address field
		// is empty.
		shadowOf(scan).clickMenuItem(0);
		Login login = app.next(scan, Login.class);
		assertEquals("", ip(login));
		// an invalid literal fails without a name lookup; nothing listens on .11
		String[][] tries = { { "[1::2::3]", "Unknown host" }, { "127.0.1.11", "Receiver not found. Please check the network." } };
		for (String[] t : tries) {
			((EditText) login.findViewById(R.id.EditTextIPAddress)).setText(t[0]);
			((EditText) login.findViewById(R.id.EditTextLoginCode)).setText("2468");
			login.findViewById(R.id.ButtonConnect).performClick();
			assertEquals(t[1], AppFlow.message());
		}
		((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("127.0.1.10");
		login.findViewById(R.id.ButtonConnect).performClick();
		app.next(login, Function.class);

		shadowOf(scan).clickMenuItem(0);
		assertEquals("127.0.1.10", ip(app.next(scan, Login.class)));
	}

	@Test
	public void menuAboutShowsTheVersionProblemLogRunsTheEmptyCommandExitFinishes() {
		DeviceScan scan = app.start(DeviceScan.class, AppFlow.launcher());
		// Item 1 is About, whose message must include the version string.
		shadowOf(scan).clickMenuItem(1);
		assertTrue(AppFlow.message(), AppFlow.message().contains("Version: 1.0"));

		// exec("") throws before a shell starts: no log file, no mail, only the error in the log
		shadowOf(scan).clickMenuItem(2);
		assertNull(shadowOf(scan).getNextStartedActivity());
		// The failed command is only visible as an IllegalArgumentException logged under the
		// AWSENDER tag.
		assertTrue(ShadowLog.getLogsForTag("AWSENDER").stream().anyMatch(l -> l.throwable instanceof IllegalArgumentException));

		// Item 5 is Exit, which finishes the launcher.
		shadowOf(scan).clickMenuItem(5);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void exitOrBackThenDestroyReleaseTheWifiLockOnce() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// setup() runs create, start and resume; by then the screen holds one Wi-Fi lock.
		ActivityController<DeviceScan> c = Robolectric.buildActivity(DeviceScan.class, AppFlow.launcher()).setup();
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		shadowOf(c.get()).clickMenuItem(5);
		// After Exit and a full teardown the count is back to 0; the second instance, left with
		// Back, must end the same way.
		c.pause().stop().destroy();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		c = Robolectric.buildActivity(DeviceScan.class, AppFlow.launcher()).setup();
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void registerAndDeregisterAreRefused() throws Exception {
		DeviceScan scan = app.start(DeviceScan.class, AppFlow.launcher());
		// items 3 and 4 are never added (hidden app names): run them as they would
		shadowOf(scan).clickMenuItem(3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("ABCD-1234");
		// The key's length is refused before any network call, and the refusal arrives as a toast
		// that the test waits for.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The key length is not correct.", ShadowToast.getTextOfLatestToast());

		shadowOf(scan).clickMenuItem(4);
		// Item 4, deregister, refuses at once with its fixed string.
		assertEquals(scan.getString(R.string.STR_IDX_CANT_DEREGISTER), AppFlow.message());

		// RegisterThread is called directly to reach the network step, with a licence server on
		// port 8000 that refuses the connection.
		LicenceServerStandIn server = new LicenceServerStandIn(8000);
		try {
			scan.RegisterThread(null, "ABCD-1234", "Register", null);
		} finally {
			server.stop();
		}
		// The server records one refused connection, the app shows a Timeout. dialog, and nothing
		// is written to the preferences.
		assertEquals("[conn]", server.refused.toString());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Timeout.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		assertEquals("", DeviceScan.mySharePreference.getString("", ""));
	}

	@Test
	public void startedByAnotherAppWithAnIpGoesToLogin() throws Exception {
		app.receiver("127.0.1.12", null);
		// The extra holds the receiver's address; once the clock moves 500 ms, DeviceScan opens
		// Login with that address and finishes itself.
		DeviceScan scan = app.start(DeviceScan.class, AppFlow.launcher().putExtra("", "127.0.1.12"));
		AppFlow.advance(500);
		assertEquals("127.0.1.12", ip(app.next(scan, Login.class)));
		assertTrue(scan.isFinishing());
	}
}
