package com.telverel.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Stand-in for a device's Bitmap pixel copies: Robolectric's legacy Bitmap reads and writes the
 * bytes of an ARGB_8888 ByteBuffer as A,R,G,B, where a device uses R,G,B,A. Byte buffers are
 * turned to that order here; the rest is Robolectric's legacy Bitmap.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowRgbaBitmap extends ShadowLegacyBitmap {

	@Override
	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (!(src instanceof ByteBuffer)) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		ByteBuffer b = (ByteBuffer) src;
		ByteBuffer rgba = b.duplicate().order(ByteOrder.BIG_ENDIAN);
		IntBuffer argb = IntBuffer.allocate(Math.min(rgba.remaining() / 4, getWidth() * getHeight()));
		while (argb.hasRemaining())
			argb.put(Integer.rotateRight(rgba.getInt(), 8));
		argb.flip();
		super.copyPixelsFromBuffer(argb);
		b.position(rgba.position());
	}

	@Override
	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		if (!(dst instanceof ByteBuffer)) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		IntBuffer argb = IntBuffer.allocate(getWidth() * getHeight());
		super.copyPixelsToBuffer(argb);
		ByteBuffer b = (ByteBuffer) dst;
		ByteBuffer rgba = b.duplicate().order(ByteOrder.BIG_ENDIAN);
		for (int c : argb.array())
			rgba.putInt(Integer.rotateLeft(c, 8));
		b.position(rgba.position());
	}
}
