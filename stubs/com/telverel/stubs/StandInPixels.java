package com.telverel.stubs;

import java.nio.ByteBuffer;

/**
 * Pixel helpers shared by the stand-ins for the native libraries (not a stand-in itself). Formats use
 * DLCapCore's FMT_* codes; 16-bit pixels are little-endian words.
 */
final class StandInPixels {
	static final int RGB565 = 0;	// R bits 0-4, G 5-10, B 11-15
	static final int BGR565 = 1;	// B bits 0-4, G 5-10, R 11-15 (Android's RGB_565)
	static final int RGBA = 2;		// bytes R,G,B,A
	static final int BGRA = 3;		// bytes B,G,R,A
	static final int X555 = 4;		// B bits 0-4, G 5-9, R 10-14

	private StandInPixels() {
	}

	static int bytes(int fmt) {
		return fmt == RGBA || fmt == BGRA ? 4 : 2;
	}

	/** Writes ARGB colour c at b[o] in format fmt. */
	static void put(byte[] b, int o, int fmt, int c) {
		int r = (c >> 16) & 255, g = (c >> 8) & 255, bl = c & 255;
		if (fmt == RGBA || fmt == BGRA) {
			b[o] = (byte) (fmt == RGBA ? r : bl);
			b[o + 1] = (byte) g;
			b[o + 2] = (byte) (fmt == RGBA ? bl : r);
			b[o + 3] = (byte) (c >>> 24);
			return;
		}
		int w;
		if (fmt == RGB565)
			w = (r >> 3) | (g >> 2) << 5 | (bl >> 3) << 11;
		else if (fmt == BGR565)
			w = (bl >> 3) | (g >> 2) << 5 | (r >> 3) << 11;
		else
			w = (bl >> 3) | (g >> 3) << 5 | (r >> 3) << 10;
		b[o] = (byte) w;
		b[o + 1] = (byte) (w >> 8);
	}

	/** Reads the pixel at b[o] in format fmt as opaque ARGB. */
	static int get(byte[] b, int o, int fmt) {
		int r, g, bl;
		if (fmt == RGBA || fmt == BGRA) {
			r = b[fmt == RGBA ? o : o + 2] & 255;
			g = b[o + 1] & 255;
			bl = b[fmt == RGBA ? o + 2 : o] & 255;
		} else {
			int w = (b[o] & 255) | (b[o + 1] & 255) << 8;
			if (fmt == X555) {
				r = five(w >> 10);
				g = five(w >> 5);
				bl = five(w);
			} else {
				r = five(fmt == RGB565 ? w : w >> 11);
				g = ((w >> 5) & 63) << 2 | ((w >> 5) & 63) >> 4;
				bl = five(fmt == RGB565 ? w >> 11 : w);
			}
		}
		return 0xFF000000 | r << 16 | g << 8 | bl;
	}

	private static int five(int v) {
		v &= 31;
		return v << 3 | v >> 2;
	}

	/** Unpacks n pixels of src (format fmt, packed rows) to ARGB. */
	static int[] toArgb(byte[] src, int n, int fmt) {
		int[] argb = new int[n];
		int bp = bytes(fmt);
		for (int i = 0; i < n; i++)
			argb[i] = get(src, i * bp, fmt);
		return argb;
	}

	/** Copies len bytes from index 0 of a direct (or any) buffer, leaving its position alone. */
	static byte[] copyOf(ByteBuffer buf, int len) {
		byte[] b = new byte[len];
		ByteBuffer d = buf.duplicate();
		d.clear();
		d.get(b, 0, len);
		return b;
	}

	/**
	 * Rotates a w x h image of bp-byte pixels clockwise by deg (0, 90, 180 or 270); for 90 and 270 the
	 * result is h pixels wide.
	 */
	static byte[] rotate(byte[] src, int w, int h, int bp, int deg) {
		byte[] dst = new byte[w * h * bp];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int o;
				if (deg == 90)
					o = x * h + (h - 1 - y);
				else if (deg == 180)
					o = (h - 1 - y) * w + (w - 1 - x);
				else if (deg == 270)
					o = (w - 1 - x) * h + y;
				else
					o = y * w + x;
				System.arraycopy(src, (y * w + x) * bp, dst, o * bp, bp);
			}
		}
		return dst;
	}

	/** Normalises a rotation to 0, 90, 180 or 270; other angles count as 0. */
	static int degree(int deg) {
		int d = ((deg % 360) + 360) % 360;
		return d % 90 == 0 ? d : 0;
	}
}
