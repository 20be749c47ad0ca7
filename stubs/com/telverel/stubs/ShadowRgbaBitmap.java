package com.telverel.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for a device's Bitmap pixel copies to and from byte buffers, which Robolectric's legacy
 * Bitmap lacks: a device lays ARGB_8888 pixels out as bytes R,G,B,A (legacy reads A,R,G,B) and
 * RGB_565 pixels as little-endian words with red in the top bits (legacy has none). Pixels are
 * taken as opaque. The rest is Robolectric's legacy Bitmap.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowRgbaBitmap extends ShadowLegacyBitmap {

	@Override
	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		int fmt = format();
		if (!(src instanceof ByteBuffer) || fmt < 0) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		int n = getWidth() * getHeight();
		byte[] px = new byte[n * StandInPixels.bytes(fmt)];
		if (src.remaining() < px.length)
			throw new RuntimeException("Buffer not large enough for pixels");
		((ByteBuffer) src).get(px);
		setPixels(StandInPixels.toArgb(px, n, fmt), 0, getWidth(), 0, 0, getWidth(), getHeight());
	}

	@Override
	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		int fmt = format();
		if (!(dst instanceof ByteBuffer) || fmt < 0) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		int n = getWidth() * getHeight(), bp = StandInPixels.bytes(fmt);
		int[] argb = new int[n];
		getPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
		byte[] px = new byte[n * bp];
		for (int i = 0; i < n; i++)
			StandInPixels.put(px, i * bp, fmt, argb[i]);
		((ByteBuffer) dst).put(px);
	}

	private int format() {
		return getConfig() == Bitmap.Config.ARGB_8888 ? StandInPixels.RGBA
				: getConfig() == Bitmap.Config.RGB_565 ? StandInPixels.BGR565 : -1;
	}
}
