/*
 * Sends photos through Photo and FileBrowser to a 200x120 local receiver, then reads back each
 * picture the receiver saves to check its size and colours. photo stores the photo folder, builds
 * the AppFlow, logs in and presses Photo, so it must run before app or r is used. nextPicture
 * finds the box of non-black pixels in the saved picture and samples colours inside it. colour
 * rounds each channel to full or none, so JPEG noise does not change a match.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Photo and FileBrowser from Function's Photo button, against a 200x120 receiver. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * Pure colours as 24-bit RGB; colour maps every pixel to one of these or to a mix of them.
	 */
	private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;
	private ReceiverStandIn r;

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/** A folder with a.jpg (160x120, red left half, blue right half), b.jpg (green) and a text file. */
	private File pictures() throws Exception {
		File dir = tmp.newFolder("pics");
		BufferedImage a = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), b = new BufferedImage(160, 120,
				BufferedImage.TYPE_INT_RGB);
		// One loop over all 19200 pixels: x is i % 160 and y is i / 160, so a is red where x is
		// below 80.
		for (int i = 0; i < 160 * 120; i++) {
			a.setRGB(i % 160, i / 160, i % 160 < 80 ? RED : BLUE);
			b.setRGB(i % 160, i / 160, GREEN);
		}
		ImageIO.write(a, "jpg", new File(dir, "a.jpg"));
		ImageIO.write(b, "jpg", new File(dir, "b.jpg"));
		Files.writeString(new File(dir, "notes.txt").toPath(), "not a photo");
		return dir;
	}

	/** Logs in from the launcher and presses Function's Photo button, with folder as the last photo folder. */
	private Photo photo(File folder) throws Exception {
		// The folder is stored before Photo opens, since Photo looks in its last folder as soon as
		// it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.PREF_NAME, 0).edit()
				.putString("PhotoFolder", folder.getPath()).commit();
		app = new AppFlow(tmp.newFolder("out"));
		r = app.receiver("127.0.3.2", s -> { s.width = 200; s.height = 120; });
		Function function = app.toFunction("127.0.3.2", "1234");
		function.findViewById(R.id.ImageButtonPhoto).performClick();
		return app.next(function, Photo.class);
	}

	/** Waits for the receiver's next picture; returns {width, height, colour top left, colour bottom left} of what is lit. */
	private int[] nextPicture(int saved) throws Exception {
		// saved is the count seen before the action, so the wait ends only on a newer picture.
		AppFlow.idleUntil(() -> r.picturesSaved.get() > saved);
		BufferedImage p = ImageIO.read(r.lastPicture);
		// x1 and y1 start at the far edges and x2 and y2 at -1, so the first lit pixel sets all
		// four; an all-black picture would give a width of minus its width.
		int x1 = p.getWidth(), y1 = p.getHeight(), x2 = -1, y2 = -1;
		for (int y = 0; y < p.getHeight(); y++)
			for (int x = 0; x < p.getWidth(); x++)
				if (colour(p.getRGB(x, y)) != 0) {
					x1 = Math.min(x1, x); y1 = Math.min(y1, y); x2 = Math.max(x2, x); y2 = Math.max(y2, y);
				}
		// Samples are taken 5 pixels inside the box's left edge, one near the top and one near the
		// bottom.
		return new int[] { x2 - x1 + 1, y2 - y1 + 1, colour(p.getRGB(x1 + 5, y1 + 5)), colour(p.getRGB(x1 + 5, y2 - 5)) };
	}

	/** The pure colour nearest to rgb (each channel rounded to 0 or 255). */
	private static int colour(int rgb) {
		// Tests the top bit of each 8-bit channel, so 128 or more counts as full: 0xF01010 rounds
		// to RED.
		return ((rgb & 0x800000) != 0 ? RED : 0) | ((rgb & 0x8000) != 0 ? GREEN : 0) | ((rgb & 0x80) != 0 ? BLUE : 0);
	}

	private static void click(ListView list, int position) {
		// getView builds the row so that performItemClick gets a real view; the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String row(ListView list, int position) {
		return list.getAdapter().getItem(position).toString();
	}

	@Test
	public void openWalksTheFoldersAndSendsThePickedPhotoThenNextAndRotateRight() throws Exception {
		File pics = pictures();
		Photo photo = photo(pics);
		photo.findViewById(R.id.ImageButtonOpen).performClick();
		FileBrowser browser = app.next(photo, FileBrowser.class);
		ListView list = browser.getListView();
		// notes.txt is not among the four rows.
		assertEquals(4, list.getCount()); // back to root, up, a.jpg, b.jpg
		click(list, 1);
		assertEquals(tmp.getRoot().getPath(), ((TextView) browser.findViewById(R.id.TextViewPath)).getText().toString());
		// The root's entries have no fixed order, so the pics row is searched for from index 2,
		// past the two navigation rows.
		int i = 2;
		while (!row(list, i).equals("pics"))
			i++;
		click(list, i);
		assertEquals("a.jpg", row(list, 2));
		click(list, 2);
		assertTrue(browser.isFinishing());
		// Picking a file finishes the browser with its full path in the path extra; returnResult
		// hands that to Photo, which sends it.
		assertEquals(new File(pics, "a.jpg").getPath(), shadowOf(browser).getResultIntent().getStringExtra("path"));
		AppFlow.returnResult(photo, browser);

		int[] p = nextPicture(0);
		// The 160x120 photo fits within 200x120 without scaling, so the lit box keeps its size.
		assertEquals(160, p[0]);
		assertEquals(120, p[1]);
		photo.findViewById(R.id.ImageButtonNext).performClick();
		p = nextPicture(1);
		assertEquals(GREEN, p[2]);
		// The board shows the file name and its place among the two JPEGs.
		assertTrue(((TextView) photo.findViewById(R.id.TextViewBoard)).getText().toString().contains("b.jpg (2/2)"));
		photo.findViewById(R.id.ImageButtonPrev).performClick();
		nextPicture(2);
		photo.findViewById(R.id.ImageButtonRotateR).performClick();
		p = nextPicture(3);
		assertEquals(90, p[0]); // 120x160 turned, fitted into 200x120
		assertEquals(120, p[1]);
		// Turned right, the photo's red left half becomes its top, so the top sample is red and
		// the bottom sample blue.
		assertEquals(RED, p[2]);
		assertEquals(BLUE, p[3]);
	}

	@Test
	public void slideshowSendsBothInTurnAtTheMenuDelayUntilTheReceiverStops() throws Exception {
		Photo photo = photo(pictures());
		photo.openOptionsMenu();
		// Each 2000 ms of clock afterwards brings the next photo.
		shadowOf(photo).getOptionsMenu().performIdentifierAction(2, 0); // 2 s
		photo.findViewById(R.id.ImageButtonPlayPause).performClick();
		assertEquals(RED, nextPicture(0)[2]);
		AppFlow.advance(2000);
		assertEquals(GREEN, nextPicture(1)[2]);
		TextView label = photo.findViewById(R.id.TextViewPlayPause), board = photo.findViewById(R.id.TextViewBoard);
		assertEquals("Pause", label.getText().toString());

		// When the receiver stops the slideshow the button returns to Play, and 4 s of clock, two
		// delays, leaves the board unchanged.
		r.sendStopPlayImage();
		AppFlow.idleUntil(() -> label.getText().toString().equals("Play"));
		String shown = board.getText().toString();
		AppFlow.advance(4000);
		assertEquals(shown, board.getText().toString());
	}

	@Test
	public void aFolderWithoutJpegAndAnUndecodableJpegShowTheirMessages() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: junk has no size
		// bad lies inside empty, so the browser's row 2 is that folder first and then its bad.jpg.
		File empty = tmp.newFolder("empty"), bad = tmp.newFolder("empty", "bad");
		Files.writeString(new File(empty, "notes.txt").toPath(), "not a photo");
		Files.write(new File(bad, "bad.jpg").toPath(), new byte[] { 1, 2, 3, 4 });
		Photo photo = photo(empty);
		// Photo checks its stored folder at once and, finding no JPEG, shows this message.
		assertEquals(photo.getString(R.string.STR_IDX_PHOTO_NO_JPG), AppFlow.message());

		photo.findViewById(R.id.ImageButtonOpen).performClick();
		FileBrowser browser = app.next(photo, FileBrowser.class);
		click(browser.getListView(), 2);
		click(browser.getListView(), 2);
		AppFlow.returnResult(photo, browser);
		assertEquals(photo.getString(R.string.STR_IDX_PHOTO_CANT_DECODE), AppFlow.message());
		// Neither case sends anything to the receiver.
		assertEquals(0, r.picturesSaved.get());
	}
}
