package com.telverel.photosender;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.telverel.stubs.ReceiverStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Walks the app as a user does, from the launcher activity to the screen that a test needs, with
 * receiver stand-ins on loopback. Activities started by the app are built from the intents it
 * sends, so they run as Android would run them.
 */
public class AppFlow implements AutoCloseable {
	public final List<ReceiverStandIn> receivers = new ArrayList<>();
	private final List<String> addresses = new ArrayList<>();
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final File out;

	public AppFlow(File out) {
		this.out = out;
	}

	public ReceiverStandIn receiver(String address, Consumer<ReceiverStandIn.Settings> settings) throws Exception {
		ReceiverStandIn.Settings s = new ReceiverStandIn.Settings();
		s.address = address;
		s.name = "Receiver " + address;
		s.outDir = new File(out, address);
		if (settings != null)
			settings.accept(s);
		ReceiverStandIn r = new ReceiverStandIn(s).start();
		receivers.add(r);
		addresses.add(address);
		System.setProperty("standin.discover.hosts", String.join(",", addresses));
		return r;
	}

	/** Runs the main looper, as the app's threads post to it, until done holds (15 s at most). */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on, for the app's timers. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Builds the activity that from started last, which must be of the class cls. */
	public <T extends Activity> T next(Activity from, Class<T> cls) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		return start(cls, intent);
	}

	/** Starts the launcher activity of the manifest and waits for its first search to end. */
	public DeviceScan launch() {
		Intent intent = launcher();
		assertNotNull(intent);
		DeviceScan scan = start(DeviceScan.class, intent);
		advance(500);
		idleUntil(() -> scan.getListAdapter() != null && scan.findViewById(R.id.ButtonSearchDevice).isEnabled());
		return scan;
	}

	/** Picks the listed receiver, types the code into Login and connects; returns Login. */
	public Login pick(DeviceScan scan, int index, String code) {
		View row = scan.getListAdapter().getView(index, null, scan.getListView());
		scan.getListView().performItemClick(row, index, index);
		Login login = next(scan, Login.class);
		if (code != null) {
			((EditText) login.findViewById(R.id.EditTextLoginCode)).setText(code);
			login.findViewById(R.id.ButtonConnect).performClick();
		}
		return login;
	}

	/** From the launcher to Function, logged in to the receiver at the given address. */
	public Function toFunction(String address, String code) {
		DeviceScan scan = launch();
		int index = 0;
		while (!DeviceScan.vecDevAnnounce.get(index).IP_Address.getHostAddress().equals(address))
			index++;
		return next(pick(scan, index, code), Function.class);
	}

	@Override
	public void close() throws Exception {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		if (Global.wpsClient != null)
			Global.wpsClient.Logout();
		for (ReceiverStandIn r : receivers)
			r.stop();
		Tools.stopFBServer(RuntimeEnvironment.getApplication(), Tools.SHELL_COMMAND);
		System.clearProperty("standin.discover.hosts");
		System.clearProperty("standin.framebuffer");
	}

	/** Hands the result that child, started for a result by from, finished with back to from, as Android does. */
	public static void returnResult(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Picks the named file in the FileBrowser that from started and hands its result back to from. */
	public void pickFile(Activity from, String name) {
		FileBrowser fb = next(from, FileBrowser.class);
		int i = 0;
		while (!fb.getListAdapter().getItem(i).equals(name))
			i++;
		fb.getListView().performItemClick(fb.getListAdapter().getView(i, null, fb.getListView()), i, i);
		returnResult(from, fb);
	}

	/**
	 * Waits until the app starts a service, which must be of the class cls, and creates and starts it as
	 * Android would (Robolectric runs no started service by itself); returns it.
	 */
	public <T extends Service> T service(Class<T> cls) {
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		idleUntil(() -> sa.peekNextStartedService() != null);
		Intent intent = sa.getNextStartedService();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		// a service that the app stopped since is destroyed first
		for (Intent stopped; (stopped = sa.getNextStoppedService()) != null;)
			for (ServiceController<?> s : services)
				if (s.get().getClass().getName().equals(stopped.getComponent().getClassName()) && services.remove(s)) {
					s.destroy();
					break;
				}
		ServiceController<T> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		services.add(c);
		return c.get();
	}

	/** The intent by which Android starts the manifest's launcher activity. */
	public static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Waits until the latest alert dialog is no progress dialog, and returns its message. */
	public static String message() {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
