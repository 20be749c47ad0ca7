package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStandIn;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PtG player: a three-page file in the player stand-in's format, opened through
 * FileBrowser and played on a receiver stand-in. PtG is started as Function's PtG button would
 * start it (the code's empty literals hide that button). Open needs /sdcard, which the setup
 * makes when the machine lacks it; FileBrowser starts in the test's folder, as the last-used
 * "PtGFolder" that PtG saves.
 */
@RunWith(RobolectricTestRunner.class)
public class PtGTest {
	private static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File sdcard = new File("/sdcard");
	private boolean madeSdcard;
	private AppFlow app;
	private ReceiverStandIn r;
	private PtG ptg;

	@Before
	public void setUp() {
		madeSdcard = sdcard.mkdir();
		assertTrue("/sdcard can't be made", sdcard.isDirectory());
	}

	@After
	public void tearDown() throws Exception {
		if (madeSdcard)
			sdcard.delete();
		Global.m_PtGContext = null; // PtG never clears it: keep later tests' events from a closed PtG
		app.close();
	}

	/** A page file of the three COLOURS, 32x24, in the pixel format fmt (0x20 or 0x110). */
	private File ptgFile(int fmt) throws Exception {
		File f = new File(tmp.getRoot(), "slides.ptg");
		int bytes = fmt == 0x20 ? 4 : 2;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.writeBytes("PTGS");
			for (int v : new int[] { 8, 32, 24, fmt, COLOURS.length })
				out.writeShort(v);
			for (int c : COLOURS) {
				out.writeInt(32 * 24 * bytes);
				for (int i = 0; i < 32 * 24; i++) {
					if (fmt == 0x20) {
						out.write(c & 0xFF);
						out.write(c >> 8 & 0xFF);
						out.write(c >> 16);
						out.write(0xFF);
					} else {
						int v = (c >> 19) << 11 | (c >> 10 & 63) << 5 | (c & 0xFF) >> 3;
						out.write(v & 0xFF);
						out.write(v >> 8);
					}
				}
			}
		}
		return f;
	}

	/** Logs in to a receiver at address, starts PtG, clicks Open and picks the file in FileBrowser. */
	private void open(String address, int fmt) throws Exception {
		open(address, fmt, 1);
	}

	/** As open, the receiver answering its mode with ncc (255: conference mode) from the login on. */
	private void open(String address, int fmt, int ncc) throws Exception {
		File file = ptgFile(fmt);
		app = new AppFlow(tmp.newFolder());
		r = app.receiver(address, null);
		Function function = app.toFunction(address, "1234");
		r.ncc = ncc;
		ptg = app.start(PtG.class, new Intent(function, PtG.class));
		ptg.getSharedPreferences("SPhone2TV-Pref", 0).edit().putString("PtGFolder", tmp.getRoot().getPath()).commit();
		ptg.findViewById(R.id.ImageButtonOpen).performClick();
		app.pickFile(ptg, file.getName());
	}

	private String text(int id) {
		return ((TextView) ptg.findViewById(id)).getText().toString();
	}

	/** Waits until the receiver has saved picture n and PtG shows page n; the page's colour is in the picture's middle. */
	private void shows(int n, int page) throws Exception {
		AppFlow.idleUntil(() -> r.picturesSaved.get() == n && text(R.id.TextViewPageNum).equals(page + "/3"));
		assertEquals(COLOURS[page - 1], ImageIO.read(r.lastPicture).getRGB(640, 360) & 0xFFFFFF);
	}

	@Test
	public void opensPlaysTurnsPagesAndStops() throws Exception {
		open("127.0.5.1", 0x20);
		shows(1, 1);
		assertTrue(r.playingImage);
		assertEquals(ptg.getString(R.string.STR_IDX_MEDIA_STOP), text(R.id.TextViewPlayStop));
		assertEquals("slides.ptg", text(R.id.TextViewFileName));

		ptg.findViewById(R.id.ImageButtonNext).performClick();
		shows(2, 2);
		ptg.findViewById(R.id.ImageButtonPgDown).performClick();
		shows(3, 3);
		ptg.findViewById(R.id.ImageButtonPgUp).performClick();
		shows(4, 2);
		ptg.findViewById(R.id.ImageButtonHome).performClick();
		shows(5, 1);

		ptg.findViewById(R.id.ImageButtonPlayStop).performClick();
		AppFlow.idleUntil(() -> text(R.id.TextViewPlayStop).equals(ptg.getString(R.string.STR_IDX_PTG_PLAY)));
		assertFalse(ptg.ptgPlayer.m_Socket.isOpen());
		assertTrue(r.commands.contains(0x88));
		assertFalse(r.playingImage);
	}

	@Test
	public void thumbnailsLoadAndAClickGoesToItsPage() throws Exception {
		open("127.0.5.2", 0x20);
		shows(1, 1);
		Gallery gallery = (Gallery) ptg.findViewById(R.id.GalleryThumb);
		AppFlow.idleUntil(() -> gallery.getChildCount() > 1 && thumb(gallery, 0) != null && thumb(gallery, 1) != null);
		for (int i = 0; i < 2; i++)
			assertEquals(COLOURS[i], thumb(gallery, i).getPixel(68, 51) & 0xFFFFFF);

		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		shows(2, 2);
	}

	private static android.graphics.Bitmap thumb(Gallery gallery, int i) {
		ImageView v = (ImageView) gallery.getChildAt(i);
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void theReceiversStopEventStopsPlayback() throws Exception {
		open("127.0.5.3", 0x20);
		shows(1, 1);
		r.sendStopPlayImage();
		AppFlow.idleUntil(() -> text(R.id.TextViewPlayStop).equals(ptg.getString(R.string.STR_IDX_PTG_PLAY)));
		assertFalse(ptg.ptgPlayer.m_Socket.isOpen());
		assertEquals(PtG.STATE.STATE_STOP, ptg.m_State);
	}

	@Test
	public void aFileWhoseStartFailsCanBePlayedWithPlay() throws Exception {
		open("127.0.5.5", 0x20, 255);
		assertEquals(ptg.getString(R.string.STR_IDX_CONFERENCE_MODE), AppFlow.message());
		AppFlow.idleUntil(() -> ptg.findViewById(R.id.ImageButtonPlayStop).isEnabled());
		assertEquals("slides.ptg", text(R.id.TextViewFileName));
		assertFalse(r.playingImage);

		r.ncc = 1;
		ptg.findViewById(R.id.ImageButtonPlayStop).performClick();
		shows(1, 1);
		assertEquals(PtG.STATE.STATE_PLAY, ptg.m_State);
	}

	@Test
	public void aPixelFormatTheReceiverCantShowGivesTheColourDepthMessage() throws Exception {
		open("127.0.5.4", 0x110);
		assertEquals(ptg.getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), AppFlow.message());
		assertFalse(r.playingImage);
		assertEquals(PtG.STATE.STATE_CLOSE, ptg.m_State);
	}
}
