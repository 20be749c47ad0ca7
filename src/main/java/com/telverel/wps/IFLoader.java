/*
 * Builds one still frame and hands it to a callback. Open either decodes a JPEG file through the
 * native wrapper or takes the in-memory pixel buffer when the file name is IMAGE_BUF_ID, and fits
 * and centers the image in a heap frame buffer of the requested output size. Start then passes
 * that whole buffer as a single IMAGE_BLOCK to the DLCAP_IB_FUNC given to Open, retrying on
 * failure. Rotation and color format must be set before Open because it sizes the buffer from
 * them, and Start needs a prior Open.
 */
package com.telverel.wps;

import android.graphics.Bitmap;

import com.telverel.util.JpegRDJniWrapper;
import com.telverel.util.SIZE;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.TimeUnit;

public class IFLoader extends FrameBufferBase {
	/**
	 * A file name equal to this string selects the pixel buffer passed to the constructor instead
	 * of a JPEG file.
	 */
	public static final String IMAGE_BUF_ID = "AWIND_IMAGE_BUFFER";
	private String				m_strFileName;
	private int					m_nWndWidth;
	private int					m_nWndHeight;
	/**
	 * Row stride of the frame buffer in pixels, set in Open from the row length rounded up to
	 * whole 4-byte words.
	 */
	private int					m_nFbWidth;
	/**
	 * Frame size before rotation; the fitted image of m_nWndWidth by m_nWndHeight sits centered
	 * inside it.
	 */
	private int					m_nOutWidth;
	private int					m_nOutHeight;
	private int					m_nRotateDegree;
	private STATUS				m_nStatus;
	private ByteBuffer			m_pFB;
	private DLCAP_IB_FUNC		m_IBFunc;
	private byte[]				m_pParameter;
	private int					m_nPicWidth;
	private int					m_nPicHeight;
	private short				m_biBitCount;
	private COLOR_FORMAT		m_nColorFormat;
	private ByteBuffer			m_imgBuf = null;
	/**
	 * Pixel depth of the in-memory buffer; 32 maps to ARGB_8888 bitmaps and CF_32BPP_0888, any
	 * other value to RGB_565 and CF_16BPP_565.
	 */
	private int m_imgBufWidth = 0, m_imgBufHeight = 0, m_imgBufBpp = 16;
	private boolean m_bScaleImgBufToFitScreen = true;
	private boolean				m_bRGB565 = false;
	
	/**
	 * imgBuf and its size and depth are used only when szFileName equals IMAGE_BUF_ID; depth
	 * starts at 32 while the color format stays unset until SetColorFormat, SetBitCount or
	 * Set16BitRGB assigns it.
	 */
	public IFLoader(String szFileName, ByteBuffer imgBuf, int width, int height, int bpp) {
		m_strFileName = szFileName;
		m_nWndWidth = 0;
		m_nWndHeight = 0;
		m_biBitCount = 32;
		m_nRotateDegree = 0;
		m_nStatus = STATUS.STATUS_STOP;
		m_IBFunc = null;
		m_pFB = null;
		m_imgBuf = imgBuf;
		m_imgBufWidth = width; m_imgBufHeight = height; m_imgBufBpp = bpp;
	}
	
	@Override
	protected void finalize() {
		Close();
	}
	
	@Override
	public void SetColorFormat(COLOR_FORMAT nColorFormat) {
		m_nColorFormat = nColorFormat;
		switch (nColorFormat) {
		case CF_16BPP_0555:
		case CF_16BPP_565:
			m_biBitCount = 16;
			m_bRGB565 = (COLOR_FORMAT.CF_16BPP_565 == nColorFormat);
			break;
		case CF_32BPP_0888:
		case CF_32BPP_8888:
		case CF_32BPP_X888:
			m_biBitCount = 32;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void SetBitCount(short biBitCount) {
		m_biBitCount = biBitCount;
		if (32 == m_biBitCount) {
			m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
		} else if (16 == m_biBitCount) {
			if (m_bRGB565) {
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
			} else {
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
			}
		}
	}
	
	@Override
	public void Set16BitRGB(boolean bRGB565) {
		m_bRGB565 = bRGB565;
		if (32 == m_biBitCount) {
			m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
		} else if (16 == m_biBitCount) {
			if (m_bRGB565) {
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
			} else {
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
			}
		}
	}
	
	@Override
	public void SetRotateDegree(int degree) {
		android.util.Log.d(Global.szLogTag, String.format("IFLoader:: SetRotateDegree %d", degree));
		m_nRotateDegree = degree;
	}
	
	@Override
	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
		// The width reported is the padded row stride, which can exceed the visible width.
		nWidth.put(m_nFbWidth);
		// For 90 or 270 degrees the frame is turned, so its height is the unrotated width.
		nHeight.put(m_nRotateDegree%180 == 0 ? m_nOutHeight : m_nOutWidth);
	}
	
	@Override
	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
		nWidth.put(0);
		nHeight.put(0);
	}

	@Override
	public int Open(final DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException {
		// Swapping first builds the frame unrotated, so a 1280x800 request at 90 degrees gives an
		// 800x1280 buffer.
		if (m_nRotateDegree%180 != 0) {
			int tmp = nOutWidth;
			nOutWidth = nOutHeight;
			nOutHeight = tmp;
		}
		
		// Drops any earlier frame buffer and resets status to STATUS_STOP before the new load.
		Close();
		
		m_IBFunc = IBFunc;
		m_pParameter = pParameter;
		
		int[] picWidth = new int[1];
		int[] picHeight = new int[1];
		int ret = 0;
		// The buffer path takes its size from the constructor; the file path reads it from the
		// JPEG header, and a nonzero result throws IB_OPEN_JPGRD below.
		if (m_strFileName.equals(IMAGE_BUF_ID)) {
			picWidth[0] = m_imgBufWidth;
			picHeight[0] = m_imgBufHeight;
		} else {
			ret = JpegRDJniWrapper.GetJpegHeader(picWidth, picHeight, m_strFileName);
		}
		m_nPicWidth = picWidth[0];
		m_nPicHeight = picHeight[0];
		
		android.util.Log.d(
				Global.szLogTag,
				String.format(
						"IFLoader:: Get jpeg file header str:%s ret:%d Width:%d Height:%d",
						m_strFileName, ret, m_nPicWidth, m_nPicHeight
				)
		);
		
		if (0 != ret) {
			throw new WPSException(Error.IB_OPEN_JPGRD, Integer.toString(ret), null, null);
		}
		
		// An image that already fits keeps its own size and is never enlarged. Otherwise the
		// smaller factor keeps the aspect ratio, so 1920x1080 into 1280x800 uses 0.667 and gives
		// 1280x720. A size of zero or less does not limit its side.
		float fWidthScale = nOutWidth > 0 ? (float)nOutWidth / m_nPicWidth : 1.0f;
		float fHeightScale = nOutHeight > 0 ? (float)nOutHeight / m_nPicHeight : 1.0f;
		if ((fWidthScale >= 1.0f) && (fHeightScale >= 1.0f)) {
			m_nWndWidth = m_nPicWidth;
			m_nWndHeight = m_nPicHeight;
		} else if (fWidthScale < fHeightScale) {
			m_nWndWidth = nOutWidth;
			m_nWndHeight = (int) (m_nPicHeight * fWidthScale);
		} else {
			m_nWndWidth = (int) (m_nPicWidth * fHeightScale);
			m_nWndHeight = nOutHeight;
		}
		
		// A non-positive request takes the fitted image size, so that side gets no border.
		if (nOutWidth <= 0) {
			m_nOutWidth = m_nWndWidth;
		} else {
			m_nOutWidth = nOutWidth;
		}
		
		if (nOutHeight <= 0) {
			m_nOutHeight = m_nWndHeight;
		} else {
			m_nOutHeight = nOutHeight;
		}
		
		int nBytesPerLine = 0;
		int nBytesPerPixel = m_biBitCount/8;
		
		// nBytesPerLine holds the row length in 4-byte words, rounded up: 1281 pixels at 16 bits
		// give (2562+3)/4 = 641, and m_nFbWidth = 641*32/16 = 1282. At a quarter turn the row
		// follows m_nOutHeight, which is the requested width before the swap.
		if (m_nRotateDegree%180 == 0) {
			nBytesPerLine = ((m_nOutWidth * nBytesPerPixel) + 3) / 4;
		} else {
			nBytesPerLine = ((m_nOutHeight * nBytesPerPixel) + 3) / 4;
		}
		
		//FrameBuffer Width in pixels
		m_nFbWidth = nBytesPerLine * 32 / m_biBitCount;
		// Holds m_nOutWidth by m_nOutHeight pixels at m_biBitCount; 1280x720 at 16 bits is
		// 1,843,200 bytes.
		m_pFB = ByteBuffer.allocate(m_nOutWidth * m_nOutHeight * m_biBitCount / 8);
		
		if (m_pFB == null) {
			return -7702;
		}
		
		// Offsets that center the fitted image; 1280x720 inside 1280x800 gives nLeft 0 and nTop
		// 40.
		int nLeft = (m_nOutWidth - m_nWndWidth) / 2;
		int nTop = (m_nOutHeight - m_nWndHeight) / 2;
		
		ret = 0;
		java.lang.System.gc();
		long lTimeStart = java.lang.System.currentTimeMillis();
		if (!m_strFileName.equals(IMAGE_BUF_ID)) {
			// The native decode runs up to 10 times and stops at the first zero result; the last
			// result decides the exception thrown after timing.
			for(int i = 0; i < 10; i++) {
				ret = JpegRDJniWrapper.LoadJpegFile(m_pFB.array(), m_strFileName, m_nWndWidth, m_nWndHeight, nLeft, nTop, m_nOutWidth, m_nOutHeight, m_biBitCount, m_bRGB565);
				if (0 == ret) {
					break;
				}
			}
		} else {
			// A buffer without an accessible array, such as a direct buffer, is copied into a heap
			// array first because CopyImageBuffer takes arrays; rewinding before and after leaves
			// its position at zero. The buffer path keeps ret at 0, so it never throws below.
			if (!m_imgBuf.hasArray()) {
				if (!m_bScaleImgBufToFitScreen) {
					//create temp byte array in heap
					ByteBuffer bufTmp = ByteBuffer.allocate(m_imgBufWidth * m_imgBufHeight * m_imgBufBpp / 8);
					//copy m_imgBuf into heap
					m_imgBuf.rewind();
					bufTmp.put(m_imgBuf);
					//reset pointer in m_imgBuf
					m_imgBuf.rewind();
					//copy image into frame buffer
					DLCap.CopyImageBuffer(bufTmp.array(), m_pFB.array(),
							new android.graphics.Rect(nLeft, nTop, m_imgBufWidth + nLeft - 1, m_imgBufHeight + nTop - 1),
							new SIZE(m_nOutWidth, m_nOutHeight), m_imgBufBpp);
					java.lang.System.gc();					
				} else {
					ScaleImgBufToFitScreen();
				}
			} else {//m_imgBuf.hasArray() == true
				if (!m_bScaleImgBufToFitScreen) {
					// Copied unscaled at the centering offset; the rectangle's right and bottom
					// are inclusive, so a 640x480 image at (0,40) spans 0..639 and 40..519.
					DLCap.CopyImageBuffer(m_imgBuf.array(), m_pFB.array(),
							new android.graphics.Rect(nLeft, nTop, m_imgBufWidth + nLeft - 1, m_imgBufHeight + nTop - 1),
							new SIZE(m_nOutWidth, m_nOutHeight), m_imgBufBpp);					
				} else {
					ScaleImgBufToFitScreen();
				}
			}
		}
		long lTimeEnd = java.lang.System.currentTimeMillis();
		
		android.util.Log.d(
				Global.szLogTag, String.format("IFLoader:: Jpeg file: %s Size: %dx%d Time: %d ms",
						m_strFileName, m_nWndWidth, m_nWndHeight, lTimeEnd - lTimeStart)
		);
		
		if (0 != ret) {
			throw new WPSException(Error.IB_OPEN_JPGRD, Integer.toString(ret), null, null);
		}
		
		return 0;
	}
	
	@Override
	public boolean Start() throws WPSException {
		// Status reads STATUS_PLAY only while the frame is being sent and ends as STATUS_PAUSE.
		m_nStatus = STATUS.STATUS_PLAY;
		
		IMAGE_BLOCK ImageBlock = new IMAGE_BLOCK();
		ImageBlock.rectIB.left = 0;
		ImageBlock.rectIB.top = 0;
		
		// At a quarter turn the rectangle is reported with the sides swapped back to the requested
		// orientation.
		if (m_nRotateDegree%180 == 0) {
			ImageBlock.rectIB.right = m_nOutWidth - 1;
			ImageBlock.rectIB.bottom = m_nOutHeight - 1;
		} else {
			ImageBlock.rectIB.right = m_nOutHeight - 1;
			ImageBlock.rectIB.bottom = m_nOutWidth - 1;
		}
		
		ImageBlock.pFB = m_pFB;
		ImageBlock.lMilliseconds = 0;
		ImageBlock.lBytes = m_nOutWidth * m_nOutHeight * m_biBitCount / 8;
		ImageBlock.bRefresh = false;
		ImageBlock.bClear = false;
		ImageBlock.usIbSerialNum = 1;
		ImageBlock.usIbTotalNum = 1;
		// Buffer images are described by their own depth and ignore SetColorFormat; file images
		// use m_nColorFormat.
		if (m_strFileName.equals(IMAGE_BUF_ID)) {
			if (m_imgBufBpp == 32)
				ImageBlock.nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
			else
				ImageBlock.nColorFormat = COLOR_FORMAT.CF_16BPP_565;
		}
		else
			ImageBlock.nColorFormat = m_nColorFormat;
		
		// A negative callback result retries, up to 10 attempts in all and 10 ms apart, with
		// bRefresh set and lMilliseconds 10 on retries; an interrupt restores the flag and stops
		// retrying. True is returned even if every attempt fails.
		for (int i = 0 ; i < 10; i++) {
			if (m_IBFunc.performFunction(ImageBlock, m_pParameter) < 0) {
				ImageBlock.bRefresh = true;
				
				try {
					TimeUnit.MILLISECONDS.sleep(10);
				} catch (InterruptedException e) {
					android.util.Log.e(Global.szLogTag, "IFLoader:: " + e.getMessage());
					Thread.currentThread().interrupt();
					break;
				}
				
				ImageBlock.lMilliseconds = 10;
			} else {
				break;
			}
		}
		
		m_nStatus = STATUS.STATUS_PAUSE;
		
		return true;
	}
	
	@Override
	public void RefreshScreen() throws WPSException {
		// Resends the frame already built by Open without decoding it again.
		Start();
	}

	@Override
	public void Pause() {
		m_nStatus = STATUS.STATUS_PAUSE;
	}

	@Override
	public void Resume() {
		m_nStatus = STATUS.STATUS_PLAY;
	}

	@Override
	public STATUS GetStatus() {
		return m_nStatus;
	}

	@Override
	public void Stop() {
		m_nStatus = STATUS.STATUS_STOP;
	}

	@Override
	public void Close() {
		// After Close the frame buffer is gone, so Open must run again before Start.
		Stop();
		
		if (null != m_pFB) {
			m_pFB = ByteBuffer.allocate(0);
			m_pFB = null;
		}
	}
	
	/**
	 * Scales the in-memory image so it fills the output on its tighter side, possibly enlarging
	 * it, and copies it centered into m_pFB. On OutOfMemoryError the image is cut into twice as
	 * many horizontal strips and the whole copy starts again, so 1, 2, 4 and more strips are
	 * scaled one at a time to keep each bitmap small.
	 */
	private void ScaleImgBufToFitScreen() {
		float fWidthScale = (float)m_nOutWidth / m_imgBufWidth;
		float fHeightScale = (float)m_nOutHeight / m_imgBufHeight;
		float fNewWidth, fNewHeight;
		if (fWidthScale < fHeightScale) {
			fNewWidth = m_nOutWidth;
			fNewHeight = m_imgBufHeight * fWidthScale;
		} else {
			fNewHeight = m_nOutHeight;
			fNewWidth = m_imgBufWidth * fHeightScale;
		}
		// Sizes are truncated: 640x480 into 1280x800 has scales 2.0 and about 1.667, giving height
		// 800 and width 1066.
		int nNewHeight = (int)fNewHeight, nNewWidth = (int)fNewWidth;
		
		boolean bSuccess = false;		
		Bitmap bmSrc = null, bmDest = null;
		ByteBuffer bufTmp = null;
		int divideNum = 1;
		
		while (!bSuccess) {
			try {		
				android.util.Log.i(Global.szLogTag,
						String.format("IFLoader:: Start to divide into %d blocks and scale.", divideNum));
				
				// Every strip has the same number of source and destination rows; 480 rows into
				// 800 at 4 strips give 120 and 200 per strip.
				int nSrcHeightPerBlock = m_imgBufHeight / divideNum;
				int nDestHeightPerBlock = nNewHeight / divideNum;
	
				//create source bitmap for one block
				m_imgBuf.rewind();
				bmSrc = Bitmap.createBitmap(m_imgBufWidth, nSrcHeightPerBlock,
						(m_imgBufBpp == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	
				//create temp byte array in heap
				bufTmp = ByteBuffer.allocate(nNewWidth * nDestHeightPerBlock * (m_imgBufBpp / 8));
		
				int i;
				for (i = 0; i < divideNum; i++) {
					//reinit m_imgBuf pointer
					m_imgBuf.position(i * m_imgBufWidth * nSrcHeightPerBlock * (m_imgBufBpp / 8));
					m_imgBuf.limit(i * m_imgBufWidth * nSrcHeightPerBlock * (m_imgBufBpp / 8)
							+ m_imgBufWidth * nSrcHeightPerBlock * (m_imgBufBpp / 8));
					ByteBuffer bufTmpSlice = m_imgBuf.slice();
		
					//copy pixels of this block into the source bitmap
					bmSrc.copyPixelsFromBuffer(bufTmpSlice);
	
					//scale
					bmDest = Bitmap.createScaledBitmap(bmSrc, nNewWidth, nDestHeightPerBlock, true);
					
					//get pixels in resized bitmap and copy into frame buffer
					bufTmp.rewind();			
					bmDest.copyPixelsToBuffer(bufTmp);		
					int nLeft = (m_nOutWidth - nNewWidth) / 2;
					// Strips stack downward from the centered top edge, nDestHeightPerBlock rows
					// apart.
					int nTop = (m_nOutHeight - nNewHeight) / 2 + i * nDestHeightPerBlock;
					DLCap.CopyImageBuffer(bufTmp.array(), m_pFB.array(),
							new android.graphics.Rect(nLeft, nTop, bmDest.getWidth() + nLeft - 1, bmDest.getHeight() + nTop - 1),
							new SIZE(m_nOutWidth, m_nOutHeight), m_imgBufBpp);
					
					if (bmDest != null) {
						bmDest.recycle();						
					}
					
					java.lang.System.gc();
				}
		
				if (bmSrc != null) {
					bmSrc.recycle();
					bmSrc = null;
				}
						
				bufTmp = null;	
				java.lang.System.gc();
		
				//remainder
				if (m_imgBufHeight % nSrcHeightPerBlock != 0) {
					int nRemain = m_imgBufHeight % nSrcHeightPerBlock;
					int nRemainDest = nNewHeight % nDestHeightPerBlock;
					if (nRemain != 0 && nRemainDest != 0) { 
						//create source bitmap for the remaining rows
						bmSrc = Bitmap.createBitmap(m_imgBufWidth, nRemain,
								(m_imgBufBpp == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		
						//create temp byte array in heap
						bufTmp = ByteBuffer.allocate(nNewWidth * nRemainDest * (m_imgBufBpp / 8));
		
						//reset m_imgBuf pointer 
						m_imgBuf.position(i * m_imgBufWidth * nSrcHeightPerBlock * (m_imgBufBpp / 8));
						m_imgBuf.limit(i * m_imgBufWidth * nSrcHeightPerBlock * (m_imgBufBpp / 8)
								+ m_imgBufWidth * nRemain * (m_imgBufBpp / 8));
						ByteBuffer bufTmpSlice = m_imgBuf.slice();
		
						//copy pixels of the remaining rows into the source bitmap
						bmSrc.copyPixelsFromBuffer(bufTmpSlice);
		
						//scale
						bmDest = Bitmap.createScaledBitmap(bmSrc, nNewWidth, nRemainDest, true);
						bmDest.copyPixelsToBuffer(bufTmp);
						
						int nLeft = (m_nOutWidth - nNewWidth) / 2;
						int nTop = (m_nOutHeight - nNewHeight) / 2 + i * nDestHeightPerBlock;
						DLCap.CopyImageBuffer(bufTmp.array(), m_pFB.array(), 
								new android.graphics.Rect(nLeft, nTop, bmDest.getWidth() + nLeft - 1, bmDest.getHeight() + nTop - 1),
								new SIZE(m_nOutWidth, m_nOutHeight), m_imgBufBpp);
					}
				}
		
				if (bmDest != null) {
					bmDest.recycle();
					bmDest = null;
				}
				
				java.lang.System.gc();
				
				bSuccess = true;
			} catch (OutOfMemoryError e) {
				// Partial bitmaps are recycled before the next pass, which rescales from the first
				// strip.
				divideNum *= 2;
				android.util.Log.w(Global.szLogTag, "IFLoader:: OutOfMemoryError. The application MAY become UNSTABLE. We need to divide it into " + divideNum + " blocks.");
				bSuccess = false;
				if (bmSrc != null) {
					bmSrc.recycle();
					bmSrc = null;
				}
				if (bmDest != null) {
					bmDest.recycle();
					bmDest = null;
				}
				java.lang.System.gc();
			}
		}
	}
}
