package com.telverel.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telverel.util.WPSUtilJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native library "wpsutil" behind WPSUtilJniWrapper: the phone's framebuffer (or its
 * capture server), the JPEG encoder, the pixel helpers and receiver discovery.
 * <ul>
 * <li>The framebuffer is the picture file (PNG/JPEG) named by the system property
 * {@code standin.framebuffer}, re-read when the file or settings change. {@code standin.framebuffer.bpp}
 * picks 32 (default; bytes R,G,B,A, reported as offsets R0 G8 B16) or 16 (RGB565 little-endian,
 * offsets R11 G5 B0). Without the setting the framebuffer calls report -1.</li>
 * <li>The capture server honours SetFBMaxResolution by scaling the picture down to fit, keeping its
 * aspect; StopFBServer clears that cap and ends the awscreencap process that this program started.
 * No JPEG device node exists.</li>
 * <li>DeviceDiscover sends the probe "wppcmd\0\0"+0x90 over UDP to each host of
 * {@code standin.discover.hosts} (comma list, default 127.0.0.1; never a broadcast) on ports
 * begin..end-1 and gathers the 128-byte records of the replies ("wppcmd\0\0"+0x91+record) for the
 * timeout in seconds, or until every probed port answered.</li>
 * </ul>
 */
@Implements(value = WPSUtilJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowWPSUtilJniWrapper {
	private static final String TAG = "AWSENDER";
	private static final byte[] PREFIX = "wppcmd\0\0".getBytes();

	private static final class Frame {
		String key;
		int w, h, bpp, lineLen;
		byte[] pixels;
	}

	private static Frame frame;
	private static ByteBuffer buffer;
	private static int maxW, maxH;
	private static boolean stopped;

	@Resetter
	public static synchronized void reset() {
		frame = null;
		buffer = null;
		maxW = maxH = 0;
		stopped = false;
	}

	private static synchronized Frame frame() {
		String path = System.getProperty("standin.framebuffer");
		if (path == null || path.isEmpty())
			return null;
		int bpp = Integer.getInteger("standin.framebuffer.bpp", 32) == 16 ? 16 : 32;
		File f = new File(path);
		String key = f.getAbsolutePath() + ':' + f.lastModified() + ':' + f.length() + ':' + bpp + ':' + maxW + 'x' + maxH;
		if (frame != null && frame.key.equals(key))
			return frame;
		frame = null;
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null) {
			Log.e(TAG, "wpsutil stand-in: can't read framebuffer picture " + path);
			return null;
		}
		if (maxW > 0 && maxH > 0 && (bm.getWidth() > maxW || bm.getHeight() > maxH)) {
			float s = Math.min((float) maxW / bm.getWidth(), (float) maxH / bm.getHeight());
			bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * s)), Math.max(1, (int) (bm.getHeight() * s)), true);
		}
		Frame fr = new Frame();
		fr.key = key;
		fr.w = bm.getWidth();
		fr.h = bm.getHeight();
		fr.bpp = bpp;
		fr.lineLen = (fr.w * bpp / 8 + 3) & ~3;
		fr.pixels = new byte[fr.lineLen * fr.h];
		int[] argb = new int[fr.w * fr.h];
		bm.getPixels(argb, 0, fr.w, 0, 0, fr.w, fr.h);
		int fmt = bpp == 32 ? StandInPixels.RGBA : StandInPixels.BGR565;
		for (int y = 0; y < fr.h; y++)
			for (int x = 0; x < fr.w; x++)
				StandInPixels.put(fr.pixels, y * fr.lineLen + x * bpp / 8, fmt, argb[y * fr.w + x]);
		frame = fr;
		return fr;
	}

	@Implementation
	protected static int getFBBPP() {
		Frame f = frame();
		return f == null ? -1 : f.bpp;
	}

	@Implementation
	protected static long getFBLineLen() {
		Frame f = frame();
		return f == null ? -1 : f.lineLen;
	}

	@Implementation
	protected static int getFBXRes() {
		Frame f = frame();
		return f == null ? -1 : f.w;
	}

	@Implementation
	protected static int getFBYRes() {
		Frame f = frame();
		return f == null ? -1 : f.h;
	}

	@Implementation
	protected static int getFBInfo(long[] smem_len, long[] line_length, int[] xres, int[] yres, long[] xoffset,
			long[] yoffset, int[] bits_per_pixel, int[] roffset, int[] goffset, int[] boffset) {
		Frame f = frame();
		if (f == null)
			return -1;
		smem_len[0] = (long) f.lineLen * f.h;
		line_length[0] = f.lineLen;
		xres[0] = f.w;
		yres[0] = f.h;
		xoffset[0] = 0;
		yoffset[0] = 0;
		bits_per_pixel[0] = f.bpp;
		roffset[0] = f.bpp == 32 ? 0 : 11;
		goffset[0] = f.bpp == 32 ? 8 : 5;
		boffset[0] = f.bpp == 32 ? 16 : 0;
		return 0;
	}

	@Implementation
	protected static synchronized void InitFB() {
		stopped = false;
		if (frame() == null)
			Log.e(TAG, "wpsutil stand-in: no framebuffer (set standin.framebuffer)");
	}

	@Implementation
	protected static synchronized void CleanUpFB() {
		frame = null;
	}

	@Implementation
	protected static synchronized void InitBuffer(ByteBuffer pBuffer) {
		buffer = pBuffer;
	}

	/** Copies the current frame, from its first row, into the buffer given to InitBuffer, up to its limit. */
	@Implementation
	protected static synchronized void UpdateScreen() {
		Frame f = frame();
		if (f == null || buffer == null)
			return;
		ByteBuffer d = buffer.duplicate();
		d.position(0);
		d.put(f.pixels, 0, Math.min(d.limit(), f.pixels.length));
	}

	/** Swaps bytes 0 and 2 of each 32-bit pixel of the registered buffer, up to its limit. */
	@Implementation
	protected static synchronized void ConvertBufferColor() {
		if (buffer == null)
			return;
		for (int i = 0; i + 3 < buffer.limit(); i += 4) {
			byte t = buffer.get(i);
			buffer.put(i, buffer.get(i + 2));
			buffer.put(i + 2, t);
		}
	}

	@Implementation
	protected static void RotateBitmap(byte[] pPixels, ByteBuffer pDirectPixels, int width, int height, int bitCount, int degree) {
		int d = StandInPixels.degree(degree);
		int bp = bitCount / 8;
		int n = width * height * bp;
		if (d == 0 || n <= 0)
			return;
		byte[] src = pPixels != null ? Arrays.copyOf(pPixels, n) : StandInPixels.copyOf(pDirectPixels, n);
		byte[] dst = StandInPixels.rotate(src, width, height, bp, d);
		if (pPixels != null) {
			System.arraycopy(dst, 0, pPixels, 0, n);
		} else {
			ByteBuffer b = pDirectPixels.duplicate();
			b.clear();
			b.put(dst);
		}
	}

	/**
	 * Compares the outWidth x outHeight area of two frames of fbWidth-pixel rows (null new frame: the
	 * registered buffer). Changed pixels are boxed per rectDist-sized cell and touching cells are
	 * joined; while that gives more than 32 rectangles the cells are doubled. The rectangles go out as
	 * little-endian left, top, right, bottom, inclusive. Returns their count.
	 */
	@Implementation
	protected static int ScanDirtyRect(byte[] pOldFrame, byte[] pNewFrame, int fbWidth, int outWidth, int outHeight,
			int bitCount, int rectDist, byte[] pRectOut) {
		int bp = bitCount / 8;
		if (pNewFrame == null) {
			synchronized (ShadowWPSUtilJniWrapper.class) {
				if (buffer == null)
					return 0;
				pNewFrame = StandInPixels.copyOf(buffer, Math.min(buffer.capacity(), fbWidth * outHeight * bp));
			}
		}
		int len = Math.min(pOldFrame.length, pNewFrame.length);
		int cell = Math.max(1, rectDist);
		int cw = (outWidth + cell - 1) / cell, ch = (outHeight + cell - 1) / cell;
		int[][] box = new int[cw * ch][];
		for (int y = 0; y < outHeight; y++) {
			for (int x = 0; x < outWidth; x++) {
				int o = (y * fbWidth + x) * bp;
				if (o + bp > len)
					break;
				boolean diff = false;
				for (int k = 0; k < bp && !diff; k++)
					diff = pOldFrame[o + k] != pNewFrame[o + k];
				if (!diff)
					continue;
				int c = (y / cell) * cw + x / cell;
				if (box[c] == null)
					box[c] = new int[] { x, y, x, y };
				else
					union(box[c], x, y, x, y);
			}
		}
		int max = Math.min(32, pRectOut.length / 16);
		if (max == 0)
			return 0;
		List<int[]> rects;
		while ((rects = components(box, cw, ch)).size() > max) {
			int nw = (cw + 1) / 2, nh = (ch + 1) / 2;
			int[][] coarse = new int[nw * nh][];
			for (int c = 0; c < box.length; c++) {
				int nc = (c / cw / 2) * nw + (c % cw) / 2;
				if (box[c] == null)
					continue;
				if (coarse[nc] == null)
					coarse[nc] = box[c].clone();
				else
					union(coarse[nc], box[c][0], box[c][1], box[c][2], box[c][3]);
			}
			box = coarse;
			cw = nw;
			ch = nh;
		}
		ByteBuffer out = ByteBuffer.wrap(pRectOut).order(ByteOrder.LITTLE_ENDIAN);
		for (int[] r : rects)
			out.putInt(r[0]).putInt(r[1]).putInt(r[2]).putInt(r[3]);
		return rects.size();
	}

	/** Joins touching (8-neighbour) changed cells of a cw x ch grid into rectangles. */
	private static List<int[]> components(int[][] box, int cw, int ch) {
		List<int[]> rects = new ArrayList<>();
		ArrayDeque<Integer> todo = new ArrayDeque<>();
		boolean[] seen = new boolean[box.length];
		for (int c = 0; c < box.length; c++) {
			if (box[c] == null || seen[c])
				continue;
			int[] r = box[c].clone();
			seen[c] = true;
			todo.add(c);
			while (!todo.isEmpty()) {
				int cur = todo.poll();
				union(r, box[cur][0], box[cur][1], box[cur][2], box[cur][3]);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = cur % cw + dx, ny = cur / cw + dy, nc = ny * cw + nx;
						if (nx >= 0 && ny >= 0 && nx < cw && ny < ch && box[nc] != null && !seen[nc]) {
							seen[nc] = true;
							todo.add(nc);
						}
					}
				}
			}
			rects.add(r);
		}
		return rects;
	}

	private static void union(int[] r, int l, int t, int rt, int b) {
		r[0] = Math.min(r[0], l);
		r[1] = Math.min(r[1], t);
		r[2] = Math.max(r[2], rt);
		r[3] = Math.max(r[3], b);
	}

	/**
	 * Encodes width x height pixels of src (bpp 16: pixFmt 0 RGB565 / 1 BGR565; 32: pixFmt 2 RGBA /
	 * 3 BGRA), turned clockwise by rotateDegree, as a JPEG into dst. Returns its size, -1 if it does
	 * not fit.
	 */
	@Implementation
	protected static long EncodeJpeg(int width, int height, int bpp, int quality, int pixFmt, int rotateDegree,
			byte[] pSrc, int dstCapacity, byte[] pDst, ByteBuffer pSrcDirect, ByteBuffer pDstDirect) {
		int fmt = bpp == 16 ? (pixFmt == 0 ? StandInPixels.RGB565 : StandInPixels.BGR565)
				: (pixFmt == 2 ? StandInPixels.RGBA : StandInPixels.BGRA);
		int bp = StandInPixels.bytes(fmt);
		int n = width * height * bp;
		byte[] src = pSrc != null ? pSrc : StandInPixels.copyOf(pSrcDirect, n);
		int d = StandInPixels.degree(rotateDegree);
		int w = width, h = height;
		if (d != 0) {
			src = StandInPixels.rotate(src, width, height, bp, d);
			if (d % 180 != 0) {
				w = height;
				h = width;
			}
		}
		Bitmap bm = Bitmap.createBitmap(StandInPixels.toArgb(src, w * h, fmt), w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, os);
		byte[] jpg = os.toByteArray();
		int cap = Math.min(dstCapacity, pDst != null ? pDst.length : pDstDirect.capacity());
		if (jpg.length > cap) {
			Log.e(TAG, "wpsutil stand-in: JPEG of " + jpg.length + " bytes exceeds " + cap);
			return -1;
		}
		if (pDst != null)
			System.arraycopy(jpg, 0, pDst, 0, jpg.length);
		else
			pDstDirect.duplicate().clear().put(jpg);
		return jpg.length;
	}

	@Implementation
	protected static int openJpegDevNode(int rotateDegree, int quality) {
		return -1;
	}

	@Implementation
	protected static int getJpegFromDevNode(int fd, byte[] pOut, int rotateDegree, int quality) {
		return -1;
	}

	@Implementation
	protected static void closeJpegDevNode(int fd) {
	}

	/** 1: a capture server that takes a maximum resolution; 0 once stopped (until the next InitFB). */
	@Implementation
	protected static synchronized int GetFBServerType() {
		return stopped ? 0 : 1;
	}

	@Implementation
	protected static synchronized void SetFBMaxResolution(int maxWidth, int maxHeight) {
		maxW = maxWidth;
		maxH = maxHeight;
	}

	@Implementation
	protected static synchronized void StopFBServer() {
		// ends the capture server process (awscreencap) that this program started
		ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("awscreencap"))
				.forEach(p -> {
					p.destroy();
					try {
						p.onExit().get(1, java.util.concurrent.TimeUnit.SECONDS);
					} catch (Exception e) {
						Log.w(TAG, "awscreencap did not end: " + e);
					}
				});
		stopped = true;
		maxW = maxH = 0;
		frame = null;
	}

	@Implementation
	protected static int DeviceDiscover(int localIp, byte[] pOut, short usPortBegin, short usPortEnd, int nTimeout) {
		DatagramSocket s;
		try {
			InetAddress local = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(localIp).array());
			s = bind(local);
		} catch (IOException e) {
			Log.e(TAG, "wpsutil stand-in: DeviceDiscover socket", e);
			return -1;
		}
		int n = 0;
		try {
			byte[] probe = Arrays.copyOf(PREFIX, 9);
			probe[8] = (byte) 0x90;
			Set<InetSocketAddress> pending = new HashSet<>();
			for (String host : System.getProperty("standin.discover.hosts", "127.0.0.1").split(",")) {
				if (host.trim().isEmpty())
					continue;
				for (int port = usPortBegin & 0xFFFF; port < (usPortEnd & 0xFFFF); port++) {
					try {
						InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(host.trim()), port);
						s.send(new DatagramPacket(probe, probe.length, to));
						pending.add(to);
					} catch (IOException e) {
						Log.w(TAG, "wpsutil stand-in: probe to " + host + ":" + port + " failed: " + e);
					}
				}
			}
			long end = System.currentTimeMillis() + nTimeout * 1000L;
			byte[] rb = new byte[1024];
			while (!pending.isEmpty() && n + 128 <= pOut.length) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				s.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(rb, rb.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				if (p.getLength() < 9 + 128 || !Arrays.equals(Arrays.copyOf(rb, 8), PREFIX) || rb[8] != (byte) 0x91)
					continue;
				System.arraycopy(rb, 9, pOut, n, 128);
				n += 128;
				pending.remove(p.getSocketAddress());
			}
		} catch (IOException e) {
			Log.w(TAG, "wpsutil stand-in: DeviceDiscover", e);
		} finally {
			s.close();
		}
		Arrays.fill(pOut, n, pOut.length, (byte) 0);
		return 0;
	}

	/** Binds to the NIC address when it is a loopback one, else to the loopback address: stand-ins stay on loopback. */
	private static DatagramSocket bind(InetAddress local) throws IOException {
		return new DatagramSocket(new InetSocketAddress(local.isLoopbackAddress() ? local : InetAddress.getLoopbackAddress(), 0));
	}
}
