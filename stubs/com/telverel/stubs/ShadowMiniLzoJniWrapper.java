package com.telverel.stubs;

import com.telverel.util.MiniLzoJniWrapper;

import io.airlift.compress.lzo.LzoCompressor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "minilzo" behind MiniLzoJniWrapper: LZO1X-1 compression through
 * aircompressor's LzoCompressor (a raw LZO1X stream, no header).
 */
@Implements(value = MiniLzoJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowMiniLzoJniWrapper {
	private static final int LZO_E_OK = 0, LZO_E_OUTPUT_OVERRUN = -5;

	@Implementation
	protected static int lzo_init() {
		return LZO_E_OK;
	}

	/**
	 * Compresses pSrc[srcOffset, srcOffset+srcLen) into pDst from index 0. The caller passes one array
	 * as both, so the source is copied out first.
	 */
	@Implementation
	protected static int lzo1x_1_compress(byte[] pSrc, int srcLen, byte[] pDst, long[] pDstLen, byte[] pWrkMem, int srcOffset) {
		byte[] src = java.util.Arrays.copyOfRange(pSrc, srcOffset, srcOffset + srcLen);
		LzoCompressor lzo = new LzoCompressor();
		byte[] out = new byte[lzo.maxCompressedLength(srcLen)];
		int n = lzo.compress(src, 0, srcLen, out, 0, out.length);
		if (n > pDst.length)
			return LZO_E_OUTPUT_OVERRUN;
		System.arraycopy(out, 0, pDst, 0, n);
		pDstLen[0] = n;
		return LZO_E_OK;
	}
}
