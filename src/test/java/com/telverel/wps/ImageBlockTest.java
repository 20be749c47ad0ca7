/*
 * Runs the image-block client against a loopback server socket that the test accepts, and reads
 * back what the capture sends. Each packet is a 46-byte header starting "AWINDIB", a payload whose
 * length is the header's int at offset 34, and a 42-byte tail ending "IBTAIL". The screen path
 * reads the image file named by the standin.framebuffer property, at the depth given by
 * standin.framebuffer.bpp, and setting the property again mid-run changes what the next capture
 * sees. Payloads are checked by LZO-decompressing or JPEG-decoding them, and DLCapPool and
 * RectAlgebra are also tested directly, with no socket.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.telverel.util.RECT;

import io.airlift.compress.lzo.LzoDecompressor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen and photo projection through IBClient, with the framebuffer, LZO and JPEG stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ImageBlockTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServerSocket server;
	private Socket accepted;
	private IBClient ib;

	@After
	public void tearDown() throws Exception {
		// Each field is null until connect sets it, so the tests that never connect skip these
		// closes.
		if (ib != null)
			ib.CloseConnect();
		if (accepted != null)
			accepted.close();
		if (server != null)
			server.close();
		// System properties outlive the test, so clearing them keeps the next test from reading
		// this test's framebuffer files.
		System.clearProperty("standin.framebuffer");
		System.clearProperty("standin.framebuffer.bpp");
	}

	private DataInputStream connect(String file) throws Exception {
		server = lowPort();
		ib = new IBClient();
		// The tests pass an empty name to capture the screen and a file path to send that photo.
		ib.SetFileName(file);
		Vector<Short> ports = new Vector<>();
		ports.add((short) server.getLocalPort());
		ib.OpenConnect(InetAddress.getLoopbackAddress(), ports, true);
		accepted = server.accept();
		// A 10-second read timeout turns a packet that never comes into a failure instead of a
		// hang.
		accepted.setSoTimeout(10000);
		return new DataInputStream(accepted.getInputStream());
	}

	/** A listener on a port that fits the code's short port numbers. */
	static ServerSocket lowPort() throws Exception {
		// The start is 20000 plus a nanoTime remainder of magnitude below 9000, which keeps every
		// port under 32767, the largest Short; ports already taken are skipped one at a time.
		for (int p = 20000 + (int) (System.nanoTime() % 9000);; p++) {
			try {
				return new ServerSocket(p, 1, InetAddress.getLoopbackAddress());
			} catch (BindException e) {
				// taken; try the next
			}
		}
	}

	/** Reads one packet: returns its 46-byte header, then its payload. */
	private static byte[][] packet(DataInputStream in) throws Exception {
		byte[] head = new byte[46], tail = new byte[42];
		in.readFully(head);
		assertEquals("AWINDIB", new String(head, 0, 7));
		// ByteBuffer reads big-endian by default, so the length is taken in network order.
		byte[] payload = new byte[ByteBuffer.wrap(head).getInt(34)];
		in.readFully(payload);
		in.readFully(tail);
		assertEquals("IBTAIL", new String(tail, 36, 6));
		return new byte[][] { head, payload };
	}

	private File picture(String name, int w, int h, int color, int x0, int y0, int x1, int y1, int blockColor) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		// Both bounds are inclusive: 40 to 47 paints 8 pixels.
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				bm.setPixel(x, y, blockColor);
		File f = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 100 keeps the JPEG loss small enough for the colour checks.
			bm.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f;
	}

	/** A PNG of random colours, which neither LZO nor JPEG can make small. */
	private File noise(String name, int w, int h) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Seed 1 gives the same pixels on every run, and the alpha byte is forced opaque.
		Random rnd = new Random(1);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bm.setPixel(x, y, 0xFF000000 | rnd.nextInt());
		File f = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static Set<Thread> capThreads() {
		Set<Thread> found = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CapThread"))
				found.add(t);
		return found;
	}

	@Test
	public void screenGoesOutAsBgraLzoThenOnlyTheChangedRect() throws Exception {
		int bg = 0xFF102030, fg = 0xFFF0E0D0;
		// The single-pixel block at 0,0 is bg as well, so the first frame is one flat colour.
		System.setProperty("standin.framebuffer", picture("a.png", 64, 48, bg, 0, 0, 0, 0, bg).getPath());
		File changed = picture("b.png", 64, 48, bg, 40, 20, 47, 27, fg);
		DataInputStream in = connect("");
		ib.Start(64, 48, (byte) 32, (byte) 0x80, IBClient.IB_FORMAT.LZO_FMT, false, 1.0f, 0, IBClient.TRI_BOOL.TRUE);

		byte[][] p = packet(in);
		ByteBuffer h = ByteBuffer.wrap(p[0]);
		// Byte 7 holds the bit count 32 and byte 8 holds 2 in this LZO run (4 in the JPEG run);
		// the short at 18 is the inclusive right edge, 63.
		assertEquals(32, h.get(7));
		assertEquals(2, h.get(8));
		assertEquals(63, h.getShort(18));
		// The int at 30 is the uncompressed size, 64*48*4 = 12288 bytes.
		byte[] px = new byte[h.getInt(30)];
		assertEquals(64 * 48 * 4, new LzoDecompressor().decompress(p[1], 0, p[1].length, px, 0, px.length));
		// Pixels go out as B,G,R,A, so a little-endian int gives back the ARGB value; 4*(64*47+63)
		// is the offset of the last pixel.
		assertEquals(0xFF102030, ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * (64 * 47 + 63)));

		System.setProperty("standin.framebuffer", changed.getPath());
		p = packet(in);
		h = ByteBuffer.wrap(p[0]);
		// the 8x8 change, grown by a pixel and aligned even/odd by DLCapCore
		assertEquals(38, h.getShort(14));
		assertEquals(18, h.getShort(16));
		assertEquals(49, h.getShort(18));
		assertEquals(29, h.getShort(20));
		px = new byte[12 * 12 * 4];
		assertEquals(px.length, new LzoDecompressor().decompress(p[1], 0, p[1].length, px, 0, px.length));
		// Pixel (40,20) is 2 columns and 2 rows into the rect that starts at (38,18), so it sits
		// at index 12*2+2; index 0 is still bg.
		assertEquals(fg, ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * (12 * 2 + 2)));
		assertEquals(bg, ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
	}

	@Test
	public void photoIsDecodedAndSentAsJpegTurnedClockwise() throws Exception {
		// A 48x64 portrait photo, blue, with its top 32 rows red.
		File photo = picture("p.jpg", 48, 64, Color.BLUE, 0, 0, 47, 31, Color.RED);
		DataInputStream in = connect(photo.getPath());
		ib.Start(64, 48, (byte) 32, (byte) 0x80, IBClient.IB_FORMAT.JPEG_FMT, false, 1.0f, 90, IBClient.TRI_BOOL.TRUE);

		byte[][] p = packet(in);
		assertEquals(4, p[0][8]);
		Bitmap jpg = BitmapFactory.decodeByteArray(p[1], 0, p[1].length);
		assertEquals(64, jpg.getWidth());
		assertEquals(48, jpg.getHeight());
		// the photo's red top half ends up on the right
		assertTrue(Integer.toHexString(jpg.getPixel(48, 24)), Color.red(jpg.getPixel(48, 24)) > 200 && Color.blue(jpg.getPixel(48, 24)) < 60);
		assertTrue(Integer.toHexString(jpg.getPixel(16, 24)), Color.blue(jpg.getPixel(16, 24)) > 200 && Color.red(jpg.getPixel(16, 24)) < 60);
	}

	@Test
	public void aScreenThatDoesNotCompressStillGoesOutAsLzo() throws Exception {
		File fb = noise("n.png", 64, 48);
		System.setProperty("standin.framebuffer", fb.getPath());
		DataInputStream in = connect("");
		ib.Start(64, 48, (byte) 32, (byte) 0x80, IBClient.IB_FORMAT.LZO_FMT, false, 1.0f, 0, IBClient.TRI_BOOL.TRUE);

		byte[][] p = packet(in);
		// The compressed noise is bigger than the 12288 raw bytes, yet the payload is still LZO.
		assertTrue(p[1].length > 64 * 48 * 4);
		byte[] px = new byte[64 * 48 * 4];
		assertEquals(px.length, new LzoDecompressor().decompress(p[1], 0, p[1].length, px, 0, px.length));
		assertEquals(BitmapFactory.decodeFile(fb.getPath()).getPixel(63, 47),
				ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * (64 * 47 + 63)));
	}

	@Test
	public void sixteenBitScreenOfOddWidthGoesOutToItsLastRow() throws Exception {
		System.setProperty("standin.framebuffer.bpp", "16");
		System.setProperty("standin.framebuffer", picture("c.png", 64, 48, 0xFF3060C0, 0, 0, 0, 0, 0xFF3060C0).getPath());
		DataInputStream in = connect("");
		// a 61x45 display: the frame's rows are padded to 62 pixels
		ib.Start(61, 45, (byte) 16, (byte) 0x80, IBClient.IB_FORMAT.LZO_FMT, false, 1.0f, 0, IBClient.TRI_BOOL.FALSE);

		byte[][] p = packet(in);
		ByteBuffer h = ByteBuffer.wrap(p[0]);
		// The right edge is 60 and the bottom 44; the payload decompresses to 61*45*2 = 5490 bytes
		// of 16-bit pixels.
		assertEquals(60, h.getShort(18));
		assertEquals(44, h.getShort(20));
		byte[] px = new byte[61 * 45 * 2];
		assertEquals(px.length, new LzoDecompressor().decompress(p[1], 0, p[1].length, px, 0, px.length));
		ByteBuffer b = ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(b.getShort(0) != 0);
		// Matching non-zero first and last pixels show that the flat colour reaches the end of the
		// last row.
		assertEquals(b.getShort(0), b.getShort(px.length - 2));
	}

	@Test
	public void aJpegTooBigForItsBufferEndsTheCaptureThread() throws Exception {
		System.setProperty("standin.framebuffer.bpp", "16");
		System.setProperty("standin.framebuffer", noise("n.png", 64, 48).getPath());
		connect("");
		// nQuality is static, so it is saved here and restored in finally, leaving later tests at
		// their own quality.
		int quality = Global.nQuality;
		Global.nQuality = 100; // the quality menu's High
		try {
			Set<Thread> before = capThreads();
			ib.Start(64, 48, (byte) 16, (byte) 0x80, IBClient.IB_FORMAT.JPEG_FMT, false, 1.0f, 0, IBClient.TRI_BOOL.TRUE);
			Set<Thread> started = capThreads();
			started.removeAll(before); // empty when the thread has already ended
			// Each capture thread that Start began must end within 10 seconds.
			for (Thread capture : started) {
				capture.join(10000);
				assertFalse(capture.isAlive());
			}
			assertEquals(FrameBufferBase.STATUS.STATUS_STOP, Global.dlcapPool.dlcap.GetStatus());
		} finally {
			Global.nQuality = quality;
		}
	}

	@Test
	public void poolClosesTheLastPhotoAndSizesTheFrameForAnySizeAndTurn() throws Exception {
		File photo = picture("q.jpg", 48, 64, Color.BLUE, 0, 0, 0, 0, Color.BLUE);
		DLCAP_IB_FUNC sent = new DLCAP_IB_FUNC();
		// The listener returns 0 and sends nothing, so the pool runs with no socket.
		sent.setOnFunctionListener((block, parameter) -> 0);
		DLCapPool pool = new DLCapPool();
		pool.SetFileName(photo.getPath());
		pool.SetBitCount((short) 32);
		// no size asked: the photo's own
		pool.Open(sent, null, 0, 0);
		IntBuffer w = IntBuffer.allocate(1), h = IntBuffer.allocate(1);
		pool.dlcap.GetFrameBufSize(w, h);
		assertEquals(48, w.get(0));
		assertEquals(64, h.get(0));
		FrameBufferBase first = pool.dlcap;
		first.Start();

		// turned a quarter into 64x48: the last photo is closed; the frame is 64 wide, 48 high
		pool.SetRotateDegree(90);
		pool.Open(sent, null, 64, 48);
		assertEquals(FrameBufferBase.STATUS.STATUS_STOP, first.GetStatus());
		// clear resets each buffer's position and limit before they are reused for the second
		// size.
		w.clear();
		h.clear();
		pool.dlcap.GetFrameBufSize(w, h);
		assertEquals(64, w.get(0));
		assertEquals(48, h.get(0));
		pool.dlcap.Close();
	}

	private static String rects(RectAlgebra ra) {
		List<String> list = new ArrayList<>();
		// Each rect is written "left,top-right,bottom" with inclusive edges, in list order.
		for (RECT r : ra.GetRectList())
			list.add(r.left + "," + r.top + "-" + r.right + "," + r.bottom);
		return list.toString();
	}

	@Test
	public void dirtyRectsAreMergedAndCutWithoutLosingAnyArea() {
		// far apart, they stay apart and as they were
		RectAlgebra ra = new RectAlgebra();
		ra.Add(new RECT(0, 0, 9, 9));
		ra.Add(new RECT(500, 500, 509, 509));
		assertEquals("[0,0-9,9, 500,500-509,509]", rects(ra));

		// a band cut out of two rects leaves all four pieces
		ra = new RectAlgebra();
		ra.Add(new RECT(0, 0, 99, 99));
		ra.Add(new RECT(900, 0, 999, 99));
		// Rows 10 to 89 leave both rects, which keeps rows 0 to 9 and 90 to 99 of each.
		ra.Sub(new RECT(0, 10, 999, 89));
		assertEquals("[0,0-99,9, 0,90-99,99, 900,0-999,9, 900,90-999,99]", rects(ra));

		// a thin strip cut out of the middle: the rect is cheaper kept whole, right part included
		ra = new RectAlgebra();
		ra.Add(new RECT(0, 0, 99, 99));
		// Taking out 10 of 100 columns would split the rect in two; the list must still hold it
		// whole.
		ra.Sub(new RECT(45, 0, 54, 99));
		assertEquals("[0,0-99,99]", rects(ra));
	}
}
