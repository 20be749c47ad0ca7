package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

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
		ib.CloseConnect();
		accepted.close();
		server.close();
		System.clearProperty("standin.framebuffer");
	}

	private DataInputStream connect(String file) throws Exception {
		server = lowPort();
		ib = new IBClient();
		ib.SetFileName(file);
		Vector<Short> ports = new Vector<>();
		ports.add((short) server.getLocalPort());
		ib.OpenConnect(InetAddress.getLoopbackAddress(), ports, true);
		accepted = server.accept();
		accepted.setSoTimeout(10000);
		return new DataInputStream(accepted.getInputStream());
	}

	/** A listener on a port that fits the code's short port numbers. */
	static ServerSocket lowPort() throws Exception {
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
		byte[] payload = new byte[ByteBuffer.wrap(head).getInt(34)];
		in.readFully(payload);
		in.readFully(tail);
		assertEquals("IBTAIL", new String(tail, 36, 6));
		return new byte[][] { head, payload };
	}

	private File picture(String name, int w, int h, int color, int x0, int y0, int x1, int y1, int blockColor) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				bm.setPixel(x, y, blockColor);
		File f = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f;
	}

	@Test
	public void screenGoesOutAsBgraLzoThenOnlyTheChangedRect() throws Exception {
		int bg = 0xFF102030, fg = 0xFFF0E0D0;
		System.setProperty("standin.framebuffer", picture("a.png", 64, 48, bg, 0, 0, 0, 0, bg).getPath());
		File changed = picture("b.png", 64, 48, bg, 40, 20, 47, 27, fg);
		DataInputStream in = connect("");
		ib.Start(64, 48, (byte) 32, (byte) 0x80, IBClient.IB_FORMAT.LZO_FMT, false, 1.0f, 0, IBClient.TRI_BOOL.TRUE);

		byte[][] p = packet(in);
		ByteBuffer h = ByteBuffer.wrap(p[0]);
		assertEquals(32, h.get(7));
		assertEquals(2, h.get(8));
		assertEquals(63, h.getShort(18));
		byte[] px = new byte[h.getInt(30)];
		assertEquals(64 * 48 * 4, new LzoDecompressor().decompress(p[1], 0, p[1].length, px, 0, px.length));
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
		assertEquals(fg, ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * (12 * 2 + 2)));
		assertEquals(bg, ByteBuffer.wrap(px).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
	}

	@Test
	public void photoIsDecodedAndSentAsJpegTurnedClockwise() throws Exception {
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
}
