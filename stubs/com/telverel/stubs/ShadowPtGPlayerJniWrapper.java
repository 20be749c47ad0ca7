package com.telverel.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.telverel.util.PtGPlayerJniWrapper;
import com.telverel.util.PtGPlayerJniWrapper.PtGP_STATE;
import com.telverel.util.PtGPlayerJniWrapper.PtGPropID;

import io.airlift.compress.lzo.LzoCompressor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Stand-in for the native library "ptgplayer" behind PtGPlayerJniWrapper. PtG files are the maker's own
 * format, which no package reads, so this is a plain player of a simple page file (big-endian):
 * <pre>
 *  0  4  magic "PTGS"
 *  4  2  version (8 or more: thumbnails are offered)
 *  6  2  page width
 *  8  2  page height
 * 10  2  pixel format: 0x10 RGB1555, 0x110 RGB565, 0x20 RGB8888, 0x120 JPEG
 * 12  2  page count (at least 1)
 * 14     each page: u32 length, then a JPEG (0x120) or width*height raw pixels, rows top down:
 *        1555 and 565 as little-endian words with blue in bits 0-4 (red in 10-14 or 11-15),
 *        8888 as bytes B,G,R,A
 * </pre>
 * Each page is one item. Play, GoToPage, NextPage, PrevItem and NextItem show a page: while IS_SENDER
 * is set it goes over m_Socket as one image-block packet in IBClient's framing ("AWINDIB" header,
 * payload JPEG (format 4, bpp 32) or the raw pixels LZO1X-compressed (format 2, bpp 16 or 32), trailer
 * ending "IBTAIL", split 0x80), placed at m_Context's m_nPtGShiftX/Y; then m_Context.ShowPageNum(page+1)
 * is called. Moving past the last page keeps it shown with STAY_END set, else stops the player.
 */
@Implements(value = PtGPlayerJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowPtGPlayerJniWrapper {
	private static final String TAG = "AWSENDER";

	@RealObject
	private PtGPlayerJniWrapper real;

	private String path;
	private int version, width, height, pxfmt, cur, serial;
	private long[] offsets;
	private int[] lengths;
	private PtGP_STATE state = PtGP_STATE.PtGP_STATE_STOP;
	private int isSender, stayEnd;

	@Implementation
	protected synchronized int PtGP_Init() {
		PtGP_Close();
		return 1;
	}

	/** Returns 1 when the page file is read, 0 otherwise. */
	@Implementation
	protected synchronized int PtGP_Open(String strPath) {
		PtGP_Close();
		try (InputStream fin = new FileInputStream(strPath); DataInputStream in = new DataInputStream(fin)) {
			byte[] magic = new byte[4];
			in.readFully(magic);
			int v = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
			int f = in.readUnsignedShort(), n = in.readUnsignedShort();
			int raw = f == 0x20 ? w * h * 4 : f == 0x10 || f == 0x110 ? w * h * 2 : -1;
			if (!Arrays.equals(magic, "PTGS".getBytes()) || w == 0 || h == 0 || n == 0)
				return 0;
			long[] off = new long[n];
			int[] len = new int[n];
			long pos = 14, size = new File(strPath).length();
			for (int i = 0; i < n; i++) {
				len[i] = in.readInt();
				off[i] = pos + 4;
				pos = off[i] + len[i];
				if (len[i] <= 0 || pos > size || (raw > 0 && len[i] != raw))
					return 0;
				in.skipNBytes(len[i]);
			}
			path = strPath;
			version = v;
			width = w;
			height = h;
			pxfmt = f;
			offsets = off;
			lengths = len;
			return 1;
		} catch (IOException e) {
			Log.e(TAG, "ptgplayer stand-in: can't read " + strPath + ": " + e);
			return 0;
		}
	}

	@Implementation
	protected synchronized int PtGP_Close() {
		path = null;
		version = width = height = pxfmt = cur = serial = 0;
		offsets = null;
		lengths = null;
		state = PtGP_STATE.PtGP_STATE_STOP;
		return 1;
	}

	@Implementation
	protected int PtGP_Release() {
		return PtGP_Close();
	}

	@Implementation
	protected int PtGP_Play() {
		int page;
		synchronized (this) {
			if (path == null)
				return 0;
			page = cur;
		}
		return show(page);
	}

	/** Returns 1 when the player is paused (it was playing or paused), 0 otherwise. */
	@Implementation
	protected synchronized int PtGP_Pause() {
		if (path == null || state == PtGP_STATE.PtGP_STATE_STOP)
			return 0;
		state = PtGP_STATE.PtGP_STATE_PAUSE;
		return 1;
	}

	@Implementation
	protected synchronized int PtGP_Resume() {
		if (state != PtGP_STATE.PtGP_STATE_PAUSE)
			return 0;
		state = PtGP_STATE.PtGP_STATE_PLAYING;
		return 1;
	}

	/** Shows page nPage (0-based); 0 when out of range. */
	@Implementation
	protected int PtGP_GoToPage(int nPage) {
		synchronized (this) {
			if (path == null || nPage < 0 || nPage >= offsets.length)
				return 0;
		}
		return show(nPage);
	}

	@Implementation
	protected int PtGP_NextPage() {
		synchronized (this) {
			if (path == null)
				return 0;
			if (cur + 1 >= offsets.length) {
				state = stayEnd != 0 ? PtGP_STATE.PtGP_STATE_PLAYING : PtGP_STATE.PtGP_STATE_STOP;
				return 0;
			}
		}
		return show(cur + 1);
	}

	@Implementation
	protected int PtGP_NextItem() {
		return PtGP_NextPage();
	}

	@Implementation
	protected int PtGP_PrevItem() {
		synchronized (this) {
			if (path == null || cur == 0)
				return 0;
		}
		return show(cur - 1);
	}

	@Implementation
	protected synchronized int GetPtGPropertyInt(int propId) {
		if (propId < 0 || propId >= PtGPropID.values().length)
			return -1;
		switch (PtGPropID.values()[propId]) {
		case PtGPT_PTG_VERSION:
			return version;
		case PtGPT_PTG_W:
			return width;
		case PtGPT_PTG_H:
			return height;
		case PtGPT_PTG_PXFMT:
			return pxfmt;
		case PtGPT_TOTAL_PAGE:
			return offsets == null ? 0 : offsets.length;
		case PtGPT_CURR_PAGE_NUM:
			return cur;
		case PtGPT_PLAYER_STATUS:
			return state.ordinal();
		case PtGPT_IS_SENDER:
			return isSender;
		default:
			return stayEnd;
		}
	}

	/** Sets IS_SENDER or STAY_END (1); the other properties are read-only (0). */
	@Implementation
	protected synchronized int SetPtGPropertyInt(int propId, int value) {
		if (propId == PtGPropID.PtGPT_IS_SENDER.ordinal())
			isSender = value;
		else if (propId == PtGPropID.PtGPT_STAY_END.ordinal())
			stayEnd = value;
		else
			return 0;
		return 1;
	}

	/** Draws page nPage scaled (aspect kept, centred on black) into bmThumb; 0 when done. */
	@Implementation
	protected int GetPageThumb(int nPage, Bitmap bmThumb) {
		Bitmap src;
		synchronized (this) {
			if (path == null || nPage < 0 || nPage >= offsets.length)
				return -1;
			byte[] page = read(nPage);
			if (page == null)
				return -1;
			src = pxfmt == 0x120 ? BitmapFactory.decodeByteArray(page, 0, page.length)
					: Bitmap.createBitmap(StandInPixels.toArgb(page, width * height, rawFormat()), width, height, Bitmap.Config.ARGB_8888);
		}
		if (src == null)
			return -1;
		int tw = bmThumb.getWidth(), th = bmThumb.getHeight();
		float s = Math.min((float) tw / src.getWidth(), (float) th / src.getHeight());
		int sw = Math.max(1, Math.round(src.getWidth() * s)), sh = Math.max(1, Math.round(src.getHeight() * s));
		Bitmap sc = Bitmap.createScaledBitmap(src, sw, sh, true);
		int[] px = new int[sw * sh];
		sc.getPixels(px, 0, sw, 0, 0, sw, sh);
		bmThumb.eraseColor(Color.BLACK);
		bmThumb.setPixels(px, 0, sw, (tw - sw) / 2, (th - sh) / 2, sw, sh);
		return 0;
	}

	private int rawFormat() {
		return pxfmt == 0x20 ? StandInPixels.BGRA : pxfmt == 0x110 ? StandInPixels.BGR565 : StandInPixels.X555;
	}

	private byte[] read(int nPage) {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			byte[] b = new byte[lengths[nPage]];
			f.seek(offsets[nPage]);
			f.readFully(b);
			return b;
		} catch (IOException e) {
			Log.e(TAG, "ptgplayer stand-in: can't read page " + nPage + ": " + e);
			return null;
		}
	}

	/** Makes nPage current and playing, sends it, then tells m_Context. 1 when done, -1 on a read or send error. */
	private int show(int nPage) {
		int ret = 1;
		synchronized (this) {
			cur = nPage;
			state = PtGP_STATE.PtGP_STATE_PLAYING;
			if (isSender != 0) {
				byte[] page = read(nPage);
				ret = page == null ? -1 : send(packet(page));
			}
		}
		try {
			Object ctx = real.m_Context;
			if (ctx != null)
				ctx.getClass().getMethod("ShowPageNum", int.class).invoke(ctx, nPage + 1);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			Log.w(TAG, "ptgplayer stand-in: no ShowPageNum(int) on m_Context");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "ptgplayer stand-in: ShowPageNum failed", e.getCause());
		}
		return ret;
	}

	private ByteBuffer packet(byte[] page) {
		boolean jpeg = pxfmt == 0x120;
		int bpp = jpeg || pxfmt == 0x20 ? 32 : 16;
		byte[] payload = page;
		if (!jpeg) {
			LzoCompressor lzo = new LzoCompressor();
			byte[] out = new byte[lzo.maxCompressedLength(page.length)];
			payload = Arrays.copyOf(out, lzo.compress(page, 0, page.length, out, 0, out.length));
		}
		int x1 = shift("m_nPtGShiftX"), y1 = shift("m_nPtGShiftY");
		int x2 = x1 + width - 1, y2 = y1 + height - 1, org = width * height * bpp / 8;
		ByteBuffer b = ByteBuffer.allocate(88 + payload.length);
		b.put("AWINDIB".getBytes()).put((byte) bpp).put((byte) (jpeg ? 4 : 2)).put((byte) 0).putInt(0);
		b.putShort((short) x1).putShort((short) y1).putShort((short) x2).putShort((short) y2);
		b.putInt(org).putInt(x1 + y1 + x2 + y2 + org).putInt(org).putInt(payload.length);
		b.put("VSMK".getBytes()).putInt(20070810).put(payload);
		b.putInt(++serial).put((byte) 0x80).putShort((short) 1).putShort((short) 1);
		b.position(b.position() + 27);
		b.put("IBTAIL".getBytes());
		b.flip();
		return b;
	}

	private int shift(String field) {
		try {
			return real.m_Context == null ? 0 : real.m_Context.getClass().getField(field).getInt(real.m_Context);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}

	/** Writes the whole packet on the (non-blocking) socket, giving up after 30 s. */
	private int send(ByteBuffer b) {
		SocketChannel s = real.m_Socket;
		if (s == null || !s.isOpen()) {
			Log.e(TAG, "ptgplayer stand-in: no image-block socket");
			return -1;
		}
		long t0 = System.currentTimeMillis();
		try {
			while (b.hasRemaining()) {
				if (s.write(b) == 0) {
					if (System.currentTimeMillis() - t0 > 30000)
						return -1;
					Thread.sleep(1);
				}
			}
			return 1;
		} catch (IOException | InterruptedException e) {
			Log.e(TAG, "ptgplayer stand-in: send failed: " + e);
			return -1;
		}
	}
}
