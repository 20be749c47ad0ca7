package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageButton;

import com.telverel.stubs.ReceiverStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Screen projection from Function's Screen button, through ScreenCapService and the capture, to a receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static final int RED = 0xE02020, GREEN = 0x20E020, BLUE = 0x2020E0, YELLOW = 0xE0E000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;
	private ReceiverStandIn r;
	private BufferedImage fb;

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/** A 64x48 framebuffer (quarters red, green / blue, yellow, split at x 32 and y 32); Screen from Function. */
	private Screen screen(String address, boolean audio, Consumer<ReceiverStandIn.Settings> settings) throws Exception {
		fb = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				fb.setRGB(x, y, y < 32 ? (x < 32 ? RED : GREEN) : (x < 32 ? BLUE : YELLOW));
		File f = tmp.newFile("fb.png");
		ImageIO.write(fb, "png", f);
		System.setProperty("standin.framebuffer", f.getPath());
		app = new AppFlow(tmp.getRoot());
		r = app.receiver(address, s -> {
			s.width = 64;
			s.height = 48;
			if (settings != null)
				settings.accept(s);
		});
		Function function = app.toFunction(address, "1234");
		PreferenceManager.getDefaultSharedPreferences(function).edit().putBoolean("bAudioProjection", audio).commit();
		function.findViewById(R.id.ImageButtonScreen).performClick();
		return app.next(function, Screen.class);
	}

	/** Clicks the button; each (re)start of the projection starts ScreenCapService; waits for a new picture. */
	private ScreenCapService play(Screen screen, int id) {
		int n = r.picturesSaved.get();
		screen.findViewById(id).performClick();
		ScreenCapService service = app.service(ScreenCapService.class);
		AppFlow.idleUntil(() -> r.picturesSaved.get() > n);
		return service;
	}

	/** Picks the item of the options menu's submenu; the projection starts anew. */
	private void menu(Screen screen, int index, int subIndex) {
		int n = r.picturesSaved.get();
		Menu sub = shadowOf(screen).getOptionsMenu().getItem(index).getSubMenu();
		sub.performIdentifierAction(sub.getItem(subIndex).getItemId(), 0);
		app.service(ScreenCapService.class);
		AppFlow.idleUntil(() -> r.picturesSaved.get() > n);
	}

	private static boolean enabled(Screen screen, int id) {
		AppFlow.idleUntil(() -> true);
		return screen.findViewById(id).isEnabled();
	}

	/** The button shows the drawable (a selector, in the button's state). */
	private static boolean shows(Screen screen, int id, int drawable) {
		AppFlow.idleUntil(() -> true);
		ImageButton b = screen.findViewById(id);
		Drawable d = screen.getDrawable(drawable);
		d.setState(b.getDrawableState());
		return ((BitmapDrawable) b.getDrawable().getCurrent()).getBitmap().sameAs(((BitmapDrawable) d.getCurrent()).getBitmap());
	}

	/** The colour at x, y of the receiver's last picture is near rgb (JPEG is lossy). */
	private void assertColour(int rgb, int x, int y) throws Exception {
		int got = ImageIO.read(r.lastPicture).getRGB(x, y);
		for (int s = 0; s < 24; s += 8)
			assertTrue(x + "," + y + ": " + Integer.toHexString(got), Math.abs((got >> s & 0xFF) - (rgb >> s & 0xFF)) < 48);
	}

	@Test
	public void playPausesResumesAndStops() throws Exception {
		Screen screen = screen("127.0.2.1", false, null);
		ScreenCapService service = play(screen, R.id.ImageButtonPlay);
		BufferedImage got = ImageIO.read(r.lastPicture);
		assertEquals(64, got.getWidth());
		assertEquals(48, got.getHeight());
		for (int y = 0; y < 48; y += 3)
			for (int x = 0; x < 64; x += 3)
				assertColour(fb.getRGB(x, y), x, y);
		assertFalse(enabled(screen, R.id.ImageButtonPlay));
		// the capture service is in the foreground with its notification
		String title = shadowOf(service).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE);
		assertTrue(title, title.endsWith(screen.getString(R.string.STR_IDX_SCREEN_IS_RUNNING)));

		screen.findViewById(R.id.ImageButtonPause).performClick();
		assertTrue(shows(screen, R.id.ImageButtonPause, R.drawable.btn_pause_enable));
		play(screen, R.id.ImageButtonPause);
		assertTrue(shows(screen, R.id.ImageButtonPause, R.drawable.btn_pause));

		screen.findViewById(R.id.ImageButtonStop).performClick();
		assertTrue(enabled(screen, R.id.ImageButtonPlay));
		assertFalse(r.playingImage);
	}

	@Test
	public void splitTwoThenFullScreenWithAudioAndBack() throws Exception {
		Screen screen = screen("127.0.2.2", true, null);
		play(screen, R.id.ImageButtonPlay2);
		assertEquals(2, r.lastSplit);
		// LZO, in the top right quarter of the display
		assertColour(RED, 40, 6);
		assertColour(YELLOW, 56, 20);
		assertFalse(enabled(screen, R.id.ImageButtonPlay2));
		assertEquals(0, r.audioBytes.get());
		// the receiver stops the projection: the buttons are drawn anew
		r.sendStopPlayImage();
		AppFlow.idleUntil(() -> screen.findViewById(R.id.ImageButtonPlay2).isEnabled());

		// audio goes with full screen only
		play(screen, R.id.ImageButtonPlay);
		AppFlow.idleUntil(() -> r.audioBytes.get() > 0);
		assertTrue(r.playingImage);

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		AppFlow.idleUntil(() -> !r.playingImage);
	}

	@Test
	public void menuTurnsTheScreenSetsTheQualityAndShowsTheBenchmark() throws Exception {
		Screen screen = screen("127.0.2.3", false, null);
		play(screen, R.id.ImageButtonPlay);
		// rotate 90: the 48x64 turned picture is fitted (36x48) in the middle of the 64x48 display
		menu(screen, 0, 2);
		assertColour(BLUE, 20, 12);
		assertColour(RED, 38, 12);
		assertColour(YELLOW, 20, 36);
		assertColour(GREEN, 38, 36);

		menu(screen, 1, Screen.ID_MENU_Q_LOW);
		assertEquals(Screen.Q_LOW_VALUE, com.telverel.wps.Global.nQuality);
		assertEquals(2, screen.getSharedPreferences(Global.PREF_NAME, 0).getInt("quality", -1));
		// the restarted run counts a pass before it sends the next picture: a new framebuffer, one more picture
		File black = tmp.newFile("black.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", black);
		int n = r.picturesSaved.get();
		System.setProperty("standin.framebuffer", black.getPath());
		AppFlow.idleUntil(() -> r.picturesSaved.get() > n);

		screen.findViewById(R.id.ImageButtonStop).performClick();
		AppFlow.idleUntil(() -> !r.playingImage);
		shadowOf(screen).getOptionsMenu().performIdentifierAction(Screen.ID_MENU_ITEM_BENCHMARK, 0);
		String text = AppFlow.message();
		assertTrue(text, text.contains("Average FPS = " + com.telverel.wps.Global.screenBenchmark.getAvg()));
		assertTrue(com.telverel.wps.Global.screenBenchmark.getAvg() > 0);
	}

	@Test
	public void splitWithATurnKeepsTheColours() throws Exception {
		Screen screen = screen("127.0.2.5", false, null);
		play(screen, R.id.ImageButtonPlay4);
		// rotate 270: the turned 48x64 picture (green, yellow / red, blue) fills the height of the
		// bottom right quarter; the yellow has no blue
		menu(screen, 0, 4);
		assertColour(GREEN, 42, 28);
		assertColour(YELLOW, 52, 28);
		assertColour(RED, 42, 44);
		assertColour(BLUE, 52, 44);
	}

	/**
	 * Holds the phone still with gravity (m/s²) along x, y, z for 21 accelerometer readings, enough
	 * for the app to take the side; when it plays, the projection starts anew, turned: waits for its
	 * picture and until the app listens again.
	 */
	private void hold(Screen screen, float x, float y, float z, boolean plays) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		int n = r.picturesSaved.get();
		for (int i = 0; i < 21; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
		if (plays) {
			app.service(ScreenCapService.class);
			AppFlow.idleUntil(() -> r.picturesSaved.get() > n && !ReflectionHelpers.<Boolean>getField(screen, "m_bRotating"));
		}
	}

	@Test
	public void autoRotateWithAnAccelerometerAloneTurnsToTheSideUpAlsoAfterAPause() throws Exception {
		// a phone with an accelerometer and no magnetometer; the app reads its sensors anew
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ReflectionHelpers.setStaticField(OrientationManager.class, "supported", null);
		Screen screen = screen("127.0.2.6", false, null);
		play(screen, R.id.ImageButtonPlay);

		// upright in portrait: top up, not turned
		hold(screen, 0, 9.81f, 0, true);
		assertColour(RED, 6, 6);
		assertColour(YELLOW, 58, 42);
		// on its left edge (gravity along +x): right side up, turned 270 (as the menu's 270 turns it)
		hold(screen, 9.81f, 0, 0, true);
		assertColour(GREEN, 24, 12);
		assertColour(YELLOW, 44, 12);
		assertColour(RED, 24, 36);

		// turned while paused, then resumed: the app still follows the phone
		screen.findViewById(R.id.ImageButtonPause).performClick();
		hold(screen, -9.81f, 0, 0, false);
		play(screen, R.id.ImageButtonPause);
		hold(screen, 0, 9.81f, 0, true);
		assertColour(RED, 6, 6);
		assertColour(YELLOW, 58, 42);
	}

	@Test
	public void zoomTogglesTheEnlargeFactorWithAHardwareScaler() throws Exception {
		Screen screen = screen("127.0.2.4", false, s -> {
			s.funcFlags = 0x0F;
			s.width = 128;
			s.height = 96;
		});
		assertTrue(shows(screen, R.id.ImageButtonZoom, R.drawable.btn_zoom_enable));
		// enlarged 4 times: the receiver's frame buffer is set to a quarter of its display
		play(screen, R.id.ImageButtonPlay);
		assertEquals(64, ImageIO.read(r.lastPicture).getWidth());
		play(screen, R.id.ImageButtonZoom);
		assertEquals(128, ImageIO.read(r.lastPicture).getWidth());
		assertTrue(shows(screen, R.id.ImageButtonZoom, R.drawable.btn_zoom));
	}
}
