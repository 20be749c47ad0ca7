package com.telverel.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telverel.util.JpegRDJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "jpegrd" behind JpegRDJniWrapper: reads a JPEG's size and decodes
 * it into the caller's frame, through Android's BitmapFactory.
 */
@Implements(value = JpegRDJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowJpegRDJniWrapper {
	private static final int ERR_DECODE = -1;

	@Implementation
	protected static int GetJpegHeader(int[] width, int[] height, String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return ERR_DECODE;
		width[0] = o.outWidth;
		height[0] = o.outHeight;
		return 0;
	}

	/**
	 * Decodes path, scales it to wndWidth x wndHeight and writes it at (left, top) into the
	 * outWidth x outHeight frame: 32 bpp as B,G,R,A bytes, 16 bpp as little-endian 565 (bRGB565) or 555.
	 */
	@Implementation
	protected static int LoadJpegFile(byte[] pFrame, String path, int wndWidth, int wndHeight, int left, int top,
			int outWidth, int outHeight, int bitCount, boolean bRGB565) {
		int[] w = new int[1], h = new int[1];
		if (GetJpegHeader(w, h, path) != 0 || wndWidth <= 0 || wndHeight <= 0)
			return ERR_DECODE;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 1;
		while (w[0] / (o.inSampleSize * 2) >= wndWidth && h[0] / (o.inSampleSize * 2) >= wndHeight)
			o.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(path, o);
		if (bm == null) {
			Log.e("AWSENDER", "jpegrd stand-in: can't decode " + path);
			return ERR_DECODE;
		}
		bm = Bitmap.createScaledBitmap(bm, wndWidth, wndHeight, true);
		int[] argb = new int[wndWidth * wndHeight];
		bm.getPixels(argb, 0, wndWidth, 0, 0, wndWidth, wndHeight);
		int fmt = bitCount == 32 ? StandInPixels.BGRA : bRGB565 ? StandInPixels.BGR565 : StandInPixels.X555;
		int bp = StandInPixels.bytes(fmt);
		for (int y = 0; y < wndHeight; y++) {
			for (int x = 0; x < wndWidth; x++) {
				int fx = left + x, fy = top + y;
				if (fx >= 0 && fy >= 0 && fx < outWidth && fy < outHeight)
					StandInPixels.put(pFrame, (fy * outWidth + fx) * bp, fmt, argb[y * wndWidth + x]);
			}
		}
		return 0;
	}
}
