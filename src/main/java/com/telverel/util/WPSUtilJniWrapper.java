/*
 * Declares the wpsutil native calls, loaded when the class initializes; a failed load is only
 * logged, so each call then throws UnsatisfiedLinkError. Tools.prepareFBServer calls InitFB, then
 * getFBBPP, then CleanUpFB, and takes a bits-per-pixel above 0 as a readable framebuffer.
 */
package com.telverel.util;

import java.nio.ByteBuffer;

import android.util.Log;

public class WPSUtilJniWrapper {
	static {
		try {
			System.loadLibrary("wpsutil");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","WPSUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [wpsutil]!");
		}
	}

	public static native int getFBBPP();
	public static native long getFBLineLen();
	public static native int getFBXRes();
	public static native int getFBYRes();
	/**
	 * Each array parameter lets native code hand back values through its elements.
	 */
	public static native int getFBInfo(long[] smem_len, long[] line_length, int[] xres, int[] yres,
			long[] xoffset, long[] yoffset, int[] bits_per_pixel, int[] roffset, int[] goffset, int[] boffset);
	public static native void InitFB();
	public static native void CleanUpFB();
	public static native void InitBuffer(ByteBuffer pBuffer);
	public static native void UpdateScreen();
	public static native void ConvertBufferColor();
	public static native void RotateBitmap(byte[] pPixels, ByteBuffer pDirectPixels, int width, int height, int bitCount, int degree);
	public static native int ScanDirtyRect(byte[] pOldFrame, byte[] pNewFrame, int fbWidth, int outWidth, int outHeight,
			int bitCount, int rectDist, byte[] pRectOut);
	public static native long EncodeJpeg(int width, int height, int bpp, int quality, int pixFmt, int rotateDegree,
			byte[] pSrc, int dstCapacity, byte[] pDst, ByteBuffer pSrcDirect, ByteBuffer pDstDirect);
	public static native int openJpegDevNode(int rotateDegree, int quality);
	public static native int getJpegFromDevNode(int fd, byte[] pOut, int rotateDegree, int quality);
	public static native void closeJpegDevNode(int fd);
	public static native int GetFBServerType();
	public static native void SetFBMaxResolution(int maxWidth, int maxHeight);
	public static native void StopFBServer();
	/**
	 * Java short is signed, so a port above 32767 arrives here as a negative value, e.g. 49152 as
	 * -16384.
	 */
	public static native int DeviceDiscover(int localIp, byte[] pOut, short usPortBegin, short usPortEnd, int nTimeout);
}
