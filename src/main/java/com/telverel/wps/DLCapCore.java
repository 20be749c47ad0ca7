/*
 * Captures the device screen, or a single View when one is set, into byte buffers and passes
 * changed regions to a callback on a dedicated capture thread. Open measures the source, picks the
 * output size and allocates m_pFBNew (the capture target) and m_pFBOld (the last sent frame, or a
 * JPEG). Start launches CapFunc, which loops through grab, dirty-rectangle scan, copy into
 * m_pFBOld, SendImageBlock and a sleep until the status becomes STOP. Frames come from native
 * calls, a FileChannel on the framebuffer device or a JPEG device node, chosen by Global flags.
 * Buffer sizes are computed in Open from m_biBitCount, so format setters called afterwards do not
 * resize them.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.WPSUtilJniWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * DLCapCore class
 * 
 * This class is responsible for DLCapture.
 * 
 */
public class DLCapCore extends FrameBufferBase {

	/**
	 * Codes returned by GetFbColorFormat; in the shown code only FMT_RGBA8888 triggers a byte
	 * swap, and only when the LZO format is selected.
	 */
	static final int FMT_BGR565  =  1;  // BGR565
    static final int FMT_BGRA8888 = 3;  // BGRA8888
    static final int FMT_RGB565  =  0;  // RGB565
    static final int FMT_RGBA8888 = 2;  // RGBA8888
    /** Frame Buffer Information */
    static long smem_len[] = null;
    /**
     * One-element arrays used as out-parameters for WPSUtilJniWrapper.getFBInfo. They are static,
     * so all instances share them and each constructor replaces them; they hold zeros until
     * getFBInfo has run.
     */
    static long line_length[] = null;
    static int xres[] = null;
    static int yres[] = null;
    static long xoffset[] = null;
    static long yoffset[] = null;
    static int bits_per_pixel[] = null;
    static int roffset[] = null;
    static int goffset[] = null;
    static int boffset[] = null;

	/**
	 * Constructor
	 */

	public DLCapCore() {

        // The static out-parameter arrays exist only after an instance has been constructed, so
        // GetFbColorFormat needs a DLCapCore to have been created first.
        smem_len = new long[1];
        line_length = new long[1];
        xres = new int[1];
        yres = new int[1];
        xoffset = new long[1];
        yoffset = new long[1];
        bits_per_pixel = new int[1];
        roffset = new int[1];
        goffset = new int[1];
        boffset = new int[1];
        
		initialize();

	}

    /**
     * Maps the bit depth and the red, green and blue bit offsets last reported by getFBInfo to an
     * FMT_ code. For example, 32 bpp with red at 0, green at 8 and blue at 16 gives FMT_RGBA8888,
     * and the same with red and blue exchanged gives FMT_BGRA8888; 16 bpp with red at 0, green at
     * 5 and blue at 11 gives FMT_RGB565.
     */
    public static int GetFbColorFormat()
    {

        int fb_format = FMT_RGB565;
        
        if ( bits_per_pixel[0] == 16 &&
            roffset[0] ==  0 &&
            goffset[0] == 5 && boffset[0] == 11 )
        {
            fb_format = FMT_RGB565;
        }
        else if ( bits_per_pixel[0] == 16 &&
            boffset[0] ==  0 &&
            goffset[0] == 5 && roffset[0] == 11 )
        {
            fb_format = FMT_BGR565;
        }
        else if ( bits_per_pixel[0] == 32 &&
            roffset[0] ==  0 &&
            goffset[0] == 8 && boffset[0] == 16 )
        {
            fb_format = FMT_RGBA8888;
        }
        else if ( bits_per_pixel[0] == 32 &&
            boffset[0] ==  0 &&
            goffset[0] == 8 && roffset[0] == 16 )
        {
            fb_format = FMT_BGRA8888;
        }
        else {
            Log.w("AWSENDER", String.format("DLCapCore:: Frame buffer color foramt unknown: red-off: %d, green-off: %d, blue-off: %d",
                    roffset[0], goffset[0], boffset[0]));
            // Offsets that match no pattern fall back by depth alone. Any depth other than 16 or
            // 32, including the zero present before the first getFBInfo call, keeps the initial
            // FMT_RGB565 after an error log.
            if (bits_per_pixel[0] == 16) {
                Log.i("AWSENDER", "DLCapCore:: Auto set to BGR565");
                fb_format = FMT_BGR565;
            } else if (bits_per_pixel[0] == 32) {
                Log.i("AWSENDER", "DLCapCore:: Auto set to RGBA8888");
                fb_format = FMT_RGBA8888;
            } else {
                Log.e("AWSENDER", "DLCapCore:: Unknown color format and incompatible color depth will cause a fatal error soon!");
            }
        }
        
        return fb_format;
    }

    /**
     * Swaps the first and third byte of every 4-byte pixel in place, turning R,G,B,A into B,G,R,A.
     * A heap buffer is swapped here over m_nWndWidth*m_nWndHeight*m_biBitCount/8 bytes. A direct
     * buffer, used in native read mode, has no backing array, so the swap is left to the native
     * side, which holds the buffer passed to InitBuffer.
     */
    public void ConvertBufferColor()
    {
        m_pFBNew.rewind();
        if (m_pFBNew.hasArray())
        {
            byte[] pixArray = m_pFBNew.array();
            byte tmp;
            for (int i=0; i<(m_nWndWidth * m_nWndHeight * m_biBitCount / 8); i += 4)
            {
                // swap R and B
                tmp = pixArray[i];
                pixArray[i] = pixArray[i+2];
                pixArray[i+2] = tmp;
            }
        }
        else
        {
            WPSUtilJniWrapper.ConvertBufferColor();
        }
    }

	/**
	 * SetWindowCapture function
	 * 
	 * Set the Windows capture.
	 * 
	 * @param hCapWnd
	 * @return void
	 */

	public void SetWindowCapture(View hCapWnd) {
		// A non-null view is used for size and bit depth at the next Open. GrabFullScreen checks
		// it on every frame to choose between the view's drawing cache and the framebuffer.
		Log.d("AWSENDER", String.format("DLCapCore:: SetWindowCapture %s", hCapWnd == null? "null" : hCapWnd));
		m_hCapWnd = hCapWnd;
	}

    public void SetRotateDegree(int degree)
    {
        Log.d("AWSENDER", String.format("DLCapCore:: SetRotateDegree %d", degree));
        // postRotate composes onto mtx, so repeated calls add up in the matrix, while
        // m_nRotateDegree keeps only the latest value. The degree is used modulo 180 to swap width
        // and height, and modulo 360 to decide whether RotateBitmap runs.
        m_nRotateDegree = degree;
        mtx.postRotate(m_nRotateDegree);
    }

    public void SetSelectFmt(IBClient.IB_FORMAT selectFmt) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetSelectFmt %s", selectFmt));
        // With LZO_FMT selected, an RGBA8888 framebuffer is swapped to BGRA order in both grab
        // paths before the frame is sent.
        m_SelectFmt = selectFmt;
    }

	/**
	 * initialize function
	 * 
	 * Initialize the capture module.
	 * 
	 * @param void
	 * @return void
	 */

	private void initialize() {
		Log.d("AWSENDER", "DLCapCore:: initialize");
		// m_nRelinquish starts at RELINQUISH_UNIT, which is the 5 ms sleep of the first
		// FrameTimeControl call.
		m_hCapWnd = null;
		m_bSlowCap = false;
		m_nRelinquish = RELINQUISH_UNIT;
		m_pCursorPosition = new POINT();
	}

	/**
	 * GetWindowSize function
	 * 
	 * Get the Windows size.
	 * 
	 * @param nWidth
	 * @param nHeight
	 * @return void
	 */

	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
		
		Log.v("AWSENDER", "DLCapCore:: GetWindowSize");
        
		// With no view, the width is the framebuffer line length in pixels (its stride, not xres).
		// For example, 2880-byte lines at 32 bpp give 720. For 90 or 270 degrees, width and height
		// are exchanged. A zero bpp yields -1, which keeps the loop retrying; after the eleventh
		// attempt it returns with whatever was last written.
		if (m_hCapWnd == null) {
			
			int times = 0; 
            do {
                times++;
                // Rewinding makes each attempt overwrite index 0, which the loop condition reads
                // back with get(0).
                nWidth.rewind();
                nHeight.rewind();
                
                if (m_nRotateDegree % 180 == 0) {
                    // X: WPSUtilJniWrapper.getFBLineLen(), Y: WPSUtilJniWrapper.getFBYRes()
                    int bpp = WPSUtilJniWrapper.getFBBPP();
                    int linelen = (int)WPSUtilJniWrapper.getFBLineLen();
                    Log.d("AWSENDER", String.format("DLCapCore:: bpp = %d, linelen = %d", bpp, linelen));
                    int x =  bpp == 0? -1 : (int)(WPSUtilJniWrapper.getFBLineLen() / (WPSUtilJniWrapper.getFBBPP() / 8));
                    int y =  WPSUtilJniWrapper.getFBYRes();
                    nWidth.put(x);
                    nHeight.put(y);
                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d", m_nRotateDegree, x, y));
                } else {
                    // X: WPSUtilJniWrapper.getFBYRes(), Y: WPSUtilJniWrapper.getFBLineLen()
                    int x =  WPSUtilJniWrapper.getFBYRes();
                    int bpp = WPSUtilJniWrapper.getFBBPP();
                    int y =  bpp == 0? -1 : (int)(WPSUtilJniWrapper.getFBLineLen() / (bpp / 8));
                    nWidth.put(x);
                    nHeight.put(y);
                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d", m_nRotateDegree, x, y));
                }
                if ( times > 10 ) {
                    Log.e("AWSENDER", "Can not get window size");
                    return;
                }
    			// The 500 ms wait runs on every pass, including one whose values are already
    			// valid, before the loop condition is tested; Open can therefore block for up to
    			// about 5.5 seconds here.
    			try {
    				TimeUnit.MILLISECONDS.sleep(500L);
    			} catch (InterruptedException e) {
    				Log.e("AWSENDER", "DLCapCore:: ", e);
                }
            } while ( nWidth.get(0) < 0 || nHeight.get(0) < 0); 
		} else {
			nWidth.rewind();
			nHeight.rewind();
			// A view reports its current laid-out size, with no adjustment for rotation.
			nWidth.put(m_hCapWnd.getWidth());
			nHeight.put(m_hCapWnd.getHeight());
		}
	}

	/**
	 * GetWindowBitCount function
	 * 
	 * Get the Window bit counts.
	 * 
	 * @param void
	 * @return the bit count of the frame buffer or the captured window
	 */

	public int GetWindowBitCount() {
        
		// The default of 16 is kept for a view whose drawing cache has a config other than RGB_565
		// or ARGB_8888.
		int biBitCount = 16;

		Log.v("AWSENDER", "DLCapCore:: GetWindowBitCount");

		if (m_hCapWnd == null) {

            biBitCount = WPSUtilJniWrapper.getFBBPP();
            Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount %d", biBitCount));

		} else {
			// getDrawingCache builds a bitmap only while the drawing cache is enabled; it stays
			// enabled for later grabs.
			m_hCapWnd.setDrawingCacheEnabled(true);
			Bitmap bm = m_hCapWnd.getDrawingCache();
			Bitmap.Config elementType = bm.getConfig();
			if (elementType == Bitmap.Config.RGB_565)
				biBitCount = 16;
			else if (elementType == Bitmap.Config.ARGB_8888)
				biBitCount = 32;
		}
		
		return biBitCount;
	}

	/**
	 * InitFrameBuffer function
	 * 
	 * Initialize framebuffer.
	 * 
	 * @param void
	 * @return int
	 */

	private int InitFrameBuffer() throws WPSException {

		Log.v("AWSENDER", "DLCapCore:: InitFrameBuffer");
		
		try {
			// Opens the frame source chosen by the Global flags, and only when no view is set. The
			// choices are a JPEG device node (plus the m_bm bitmap when the Android encoder
			// compresses), native framebuffer access, or a FileChannel on the framebuffer device.
			// Any failure here is reported as IB_OPEN_SCR_CAP with detail -1.
			if (m_hCapWnd == null) {
                if ( Global.bGetJpegDirectly ) {
                    // The rotation is passed modulo 360, so for example 450 becomes 90.
                    jpegDevFd = WPSUtilJniWrapper.openJpegDevNode(m_nRotateDegree % 360, Global.nQuality);
                    Log.d("AWSENDER", "DLCapCore:: JpegFd =" + jpegDevFd);
                    if ( Global.bUseAndroidEncoder ) {
                        Bitmap.Config config = Bitmap.Config.RGB_565;
                        if(WPSUtilJniWrapper.getFBBPP() == 32) {
                            config = Bitmap.Config.ARGB_8888;
                        }
                        // m_bm has the padded output size, so copyPixelsFromBuffer in
                        // GrabFullScreen can fill it from a full m_pFBNew frame.
                        m_bm = Bitmap.createBitmap(m_nFbWidth, m_nOutHeight, config);
                    }
                } else {
                    if ( Global.bUseNativeToReadFB ) {
                        WPSUtilJniWrapper.InitFB();
                    } else {
                        fb0 = new File("/dev/graphics/fb0");
                        fic = new FileInputStream(fb0).getChannel();
                    }
                }
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "DLCapCore:: ",e);
			throw new WPSException(
					Error.IB_OPEN_SCR_CAP, Integer
							.toString(-1), null, null);
		}

		// Both buffers hold one output frame of m_nFbWidth*m_nOutHeight*m_biBitCount/8 bytes; for
		// example, 720x1280 at 32 bpp gives 3,686,400. An allocation exception becomes
		// IB_OPEN_SCR_CAP with detail -2, and OutOfMemoryError becomes JAVA_EXCEPTION.
		try {
            if (Global.bUseNativeToReadFB) {
                Log.d("AWSENDER", 
                    "DLCapCore:: Use native to read fb and allocate direct buffer (m_pFBNew) size=" +
                    m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                if (m_pFBNew != null) {
                    // An existing direct buffer whose limit covers the size is only trimmed, so
                    // the native side keeps the memory it got from InitBuffer. A buffer that is
                    // too small is dropped and replaced, and the replacement must be registered
                    // with InitBuffer again.
                    if (m_pFBNew.limit() >= m_nFbWidth * m_nOutHeight * m_biBitCount / 8) {
                        m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                    } else {
                        m_pFBNew = null;
                        System.gc();

                        m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                        Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
                        WPSUtilJniWrapper.InitBuffer(m_pFBNew);
                    }
                } else {
                    m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                    Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
                    WPSUtilJniWrapper.InitBuffer(m_pFBNew);
                }
            } else {
                Log.d("AWSENDER", 
                    "DLCapCore:: Use Java to read fb and allocate buffer (m_pFBNew) size=" +
                    m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                // Java reading uses a heap buffer, so its array() can be handed to arraycopy,
                // RotateBitmap and ScanDirtyRect.
                m_pFBNew = ByteBuffer.allocate(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
            }

            Log.d("AWSENDER", 
                "DLCapCore:: allocate buffer (m_pFBOld) size=" +
                m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
            // m_pFBOld is always a heap buffer because ScanDirtyRect, both JPEG paths and CapFunc
            // write through its backing array.
            m_pFBOld = ByteBuffer.allocate(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
		} catch (Exception e) {
			Log.e("AWSENDER", "DLCapCore:: ", e);
			throw new WPSException(
					Error.IB_OPEN_SCR_CAP, Integer
							.toString(-2), null, null);
		} catch (OutOfMemoryError e) {
			Log.e("AWSENDER", "DLCapCore:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION,
					null, null, e);
		}

		return 0;
	}

	/**
	 * ReleaseFrameBuffer function
	 * 
	 * Release framebuffer.
	 * 
	 * @param void
	 * @return void
	 */

	private void ReleaseFrameBuffer() {

		Log.v("AWSENDER", "DLCapCore:: ReleaseFrameBuffer");

        // Releases what InitFrameBuffer opened: the JPEG node only while a positive descriptor is
        // held, then the channel, the native framebuffer state and both buffers. Close calls this,
        // and Open calls Close first, so a reopen starts from nothing.
        if ( Global.bGetJpegDirectly && jpegDevFd > 0 ) {
            WPSUtilJniWrapper.closeJpegDevNode(jpegDevFd);
            jpegDevFd = 0;
        }

        if (fic != null) {
            try {
                fic.close();
            } catch (Exception e) {
                Log.w("AWSENDER", e);
            }
            fic = null;
        }

        if ( Global.bUseNativeToReadFB ) {
            WPSUtilJniWrapper.CleanUpFB();
        }

        if (m_pFBNew != null) {
            m_pFBNew = null;
        }

        if (m_pFBOld != null) {
            m_pFBOld = null;
        }

        // Requests a collection so the large frame buffers, including direct ones, can be
        // reclaimed before new ones are allocated.
        System.gc();
	}

	/**
	 * Fills m_pFBNew, or m_pFBOld with a JPEG, with the current frame at output size. Framebuffer
	 * geometry is refreshed first, unless a view is set or the JPEG device node alone delivers
	 * same-size frames. A getFBInfo failure is only logged, so the grab goes on with the previous
	 * values.
	 */
	private void GrabFullScreen() throws WPSException {
        int ret = 0;
        
        if ((m_hCapWnd == null) &&
        		(!Global.bGetJpegDirectly || (!m_bSameSize || Global.bUseAndroidEncoder))) {

			ret = WPSUtilJniWrapper.getFBInfo(
				smem_len,
				line_length,
				xres,
				yres,
				xoffset,
				yoffset,
				bits_per_pixel,
				roffset,
				goffset,
				boffset);

			if (ret < 0) {
				Log.e("AWSENDER", "DLCapCore:: Failed to get frame buffer information.");
			}
        }

        m_pFBNew.rewind();

		// Same size means the frame is taken as is. Otherwise it is read at window size, scaled to
		// the output size and then rotated.
		if (m_bSameSize) {
            try {
	        if (m_hCapWnd == null) {
	        	if (Global.bGetJpegDirectly) {
	        		int size;
	        		if (Global.bUseAndroidEncoder) {
                        // UpdateScreen fills m_pFBNew from the native side, and the rest of this
                        // branch reads it from there; the T0_* timestamps only feed the timing
                        // log.
                        WPSUtilJniWrapper.UpdateScreen();
                        long T0_0 = System.currentTimeMillis();
	                    ByteArrayOutputStream os=new ByteArrayOutputStream();
                        long T0_1 = System.currentTimeMillis();
                        long T0_2 = System.currentTimeMillis();

                        long T0,T1,T2;
                        m_pFBNew.rewind();
                        m_pFBOld.limit(m_pFBOld.capacity());
                        m_pFBOld.rewind();
                        m_pFBOld.position(0);
                        m_pFBNew.rewind();
                        // Rotate (WPSUtilJniWrapper.RotateBitmap)
                        if (m_nRotateDegree % 360 != 0) {
                            // RotateBitmap gets either the heap array or the direct buffer, with
                            // null for the other. Width is the stride in pixels (line_length
                            // divided by bytes per pixel) and height is yres.
                            WPSUtilJniWrapper.RotateBitmap(
                                    m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                                    m_pFBNew.isDirect() ? m_pFBNew : null,
                                    (int)(line_length[0] / (bits_per_pixel[0] / 8)),
                                    yres[0],
                                    m_biBitCount,
                                    m_nRotateDegree);
                        }
                        // copyPixelsFromBuffer reads from the buffer's current position, which the
                        // rewinds above set to zero.
                        m_bm.copyPixelsFromBuffer(m_pFBNew);

                        // compress
                        os.reset();
                        T0=System.currentTimeMillis();
                        // The JPEG is copied into m_pFBOld's array because SendImageBlock always
                        // points the callback at m_pFBOld.
                        m_bm.compress(Bitmap.CompressFormat.JPEG, Global.nQuality, os);

                        T1=System.currentTimeMillis();

                        size=os.size();
                        System.arraycopy(os.toByteArray(),0,m_pFBOld.array(),0,os.size());
                        T2=System.currentTimeMillis();
                        Log.i("AWSENDER", String.format("a)initos: %d, initbm: %d, copyfrombuf: %d, cmp: %d, memcpy: %d",
                                T0_1-T0_0,T0_2-T0_1,T0-T0_2, T1-T0,T2-T1));
	        		}
	        		else
	        		{
	        			// The device node writes the JPEG straight into m_pFBOld's array and
	        			// returns its size; zero or a negative value is treated as failure.
	        			size=WPSUtilJniWrapper.getJpegFromDevNode(jpegDevFd, m_pFBOld.array(),m_nRotateDegree%360, Global.nQuality);
	        		}
	        		if (size > 0)
	        		{
	        			// The limit marks the valid JPEG length. On failure the limit is left as
	        			// it was.
	        			m_pFBOld.limit(size);
	        		}
	        		else
	        		{
	        			Log.e("AWSENDER", String.format("DLCapCore:: Failed in getJpegFromDevNode (err: %d)", size));
	        		}
	        	} else {

	                if ( Global.bUseNativeToReadFB ) {
	                    WPSUtilJniWrapper.UpdateScreen();
	                } else {
	                    // Byte offset of the visible page: yoffset rows of line_length bytes plus
	                    // xoffset pixels. For example, yoffset 1280 with 2880-byte lines starts at
	                    // 3,686,400. read then fills m_pFBNew from its position up to its limit.
	                    fic.position(yoffset[0] * line_length[0] + xoffset[0] * bits_per_pixel[0] / 8);
	                    fic.read(m_pFBNew);
	                }

                    // Rotate (WPSUtilJniWrapper.RotateBitmap)
                    if (m_nRotateDegree % 360 != 0) {
                        WPSUtilJniWrapper.RotateBitmap(
                            m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null,
                            (int)(line_length[0] / (bits_per_pixel[0] / 8)),
                            yres[0],
                            m_biBitCount,
                            m_nRotateDegree);
                    }

	        		// Only an RGBA8888 framebuffer combined with the LZO format is swapped to
	        		// BGRA. The swap runs after rotation, and any other combination is sent in
	        		// framebuffer byte order.
	        		if (GetFbColorFormat() == FMT_RGBA8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
	        			Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
	        			ConvertBufferColor();
                    }
	        	}
	        }
	        else {
	        	if (m_hCapWnd.isDrawingCacheEnabled() == false)
	        		m_hCapWnd.setDrawingCacheEnabled(true);
                // The drawing cache is copied into a new bitmap and then into m_pFBNew.
                // copyPixelsToBuffer needs the buffer to hold the whole bitmap, so the view's size
                // and depth must fit the buffer allocated in Open.
                Bitmap bm = Bitmap.createBitmap(m_hCapWnd.getDrawingCache());
                if (bm != null)
	        		bm.copyPixelsToBuffer(m_pFBNew);
	        }
            } catch (Exception e) {
                throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
            } catch (OutOfMemoryError e) {
                Log.e("AWSENDER", "DLCapCore:: ", e);
                throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
            }
	    }
	    else {
            try {
                long T0=System.currentTimeMillis();
                // Bitmap buffer size is too small to continue.
                if (m_nWndWidth * m_nWndHeight * m_biBitCount / 8 > m_pFBNew.capacity()) {
                    Log.i("AWSENDER", "DLCapCore:: The size of m_pFBNew (device frame buffer size) is smaller than the screen size. We have to re-allocate.");
                    Log.d("AWSENDER", "DLCapCore:: re-allocate size: " + (m_nWndWidth * m_nWndHeight * m_biBitCount / 8));

                    if ( Global.bUseNativeToReadFB ) {
                        if (m_pFBNew != null) {
                            m_pFBNew = null;
                            System.gc();
                        }

                        m_pFBNew = ByteBuffer.allocateDirect(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);
                        WPSUtilJniWrapper.InitBuffer(m_pFBNew);
                    } else {
                        m_pFBNew = ByteBuffer.allocate(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);
                    }
                }
                // The limit is set to one window frame, so the read and copyPixelsFromBuffer each
                // handle exactly one full-size frame.
                m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);

                long T1=System.currentTimeMillis();

                if ( Global.bUseNativeToReadFB ) {
                    WPSUtilJniWrapper.UpdateScreen();
                } else {
                    fic.position(yoffset[0] * line_length[0] + xoffset[0] * bits_per_pixel[0] / 8);
                    fic.read(m_pFBNew);
                }

                if (GetFbColorFormat() == FMT_RGBA8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                    Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                    ConvertBufferColor();
                }

                long T2=System.currentTimeMillis();

                Bitmap bm = null;
                // For 90 or 270 degrees, GetWindowSize already exchanged width and height.
                // Exchanging them again here gives the framebuffer's unrotated layout, which is
                // what the raw read contains.
                if (m_nRotateDegree % 180 == 0)
                    bm = Bitmap.createBitmap(m_nWndWidth, m_nWndHeight, m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                else
                    bm = Bitmap.createBitmap(m_nWndHeight, m_nWndWidth, m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

                long T3=System.currentTimeMillis();
    		
                m_pFBNew.rewind();
    		
                bm.copyPixelsFromBuffer(m_pFBNew);

                long T4=System.currentTimeMillis();

                // Scaling happens before rotation. For 90 or 270 degrees the target is therefore
                // m_nOutHeight by m_nFbWidth, and the RotateBitmap call below is given those
                // dimensions.
                if (m_nRotateDegree % 180 == 0)
                    bm = Bitmap.createScaledBitmap(bm, m_nFbWidth, m_nOutHeight, true);
                else
                    bm = Bitmap.createScaledBitmap(bm, m_nOutHeight, m_nFbWidth, true);
                long T5=System.currentTimeMillis();

                // The limit is reset to one output frame, so copyPixelsToBuffer and the rotation
                // work on the scaled frame only.
                m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                m_pFBNew.rewind();
                bm.copyPixelsToBuffer(m_pFBNew);

                // Rotate (WPSUtilJniWrapper.RotateBitmap)
                if (m_nRotateDegree % 360 != 0) {
                    if (m_nRotateDegree % 180 == 0) {
                        WPSUtilJniWrapper.RotateBitmap(
                            m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null,
                            m_nFbWidth,
                            m_nOutHeight,
                            m_biBitCount,
                            m_nRotateDegree);
                    } else {
                        WPSUtilJniWrapper.RotateBitmap(
                            m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null,
                            m_nOutHeight,
                            m_nFbWidth,
                            m_biBitCount,
                            m_nRotateDegree);
                    }
                }

                long T6=System.currentTimeMillis();
                // A collection is requested after every scaled frame, since each grab here creates
                // two temporary bitmaps.
                System.gc();
                long T7=System.currentTimeMillis();
            } catch (Exception e) {
                throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
            } catch (OutOfMemoryError e) { 
				Log.e("AWSENDER", "DLCapCore:: ", e); 
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e); 
			}
	    }
	}

	/**
	 * SetCursorMode function
	 * 
	 * Set the Cursor mode.
	 * 
	 * @param bCursorMode
	 * true	: Indicate to send the cursor.
	 * false : Don't send the cursor.
	 * @return void
	 */

	public void SetCursorMode(boolean bCursorMode) {
		
		// Cursor mode sets the idle sleep in FrameTimeControl to 50 ms instead of 100 ms, and
		// enables the cursor-only branch of CapFunc that skips a grab.
		m_bCursorMode = bCursorMode;
		Log.d("AWSENDER", String.format("DLCapCore:: SetCursorMode %s.", m_bCursorMode));
	}

	/**
	 * SetScreenCapture function
	 * 
	 * Set the screen capture.
	 * 
	 * @param hCapScr
	 * Capture full screen or work area.
	 * @return void
	 */

	public void SetScreenCapture(int hCapScr) {
		
		m_nCapScr = hCapScr;
		Log.d("AWSENDER", String.format("DLCapCore:: SetScreenCapture %d.", m_nCapScr));
	}

	/**
	 * SetMaxFPS function
	 * 
	 * Set the MAX frame rate for transmitting.
	 * 
	 * @param nMaxFPS
	 * The max frame rate.
	 * @return void
	 */

	
	public void SetMaxFPS(int nMaxFPS) {
		
		m_nMaxFPS = nMaxFPS;
		Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFPS %d.", m_nMaxFPS));
	}

	/**
	 * SetColorFormat function
	 * 
	 * Set the Color format for transmitting.
	 * 
	 * @param nColorFormat
	 * One of the following values:
	 *
	 *		CF_16BPP_0555	// XRGB 1:5:5:5
	 *		CF_16BPP_565	// RGB 5:6:5
	 *		CF_32BPP_0888	// XRGB 8:8:8
	 *		CF_32BPP_8888	// ARGB 8:8:8:8
	 *		CF_32BPP_X888
	 *
	 * @return void
	 */

	public void SetColorFormat(COLOR_FORMAT nColorFormat) {
		// The 16-bit formats set m_biBitCount to 16, with m_bRGB565 true only for 565. The 32-bit
		// formats set 32 and leave m_bRGB565 as it was. Other values are still stored but leave
		// the bit count unchanged.
		m_nColorFormat = nColorFormat;

		switch (m_nColorFormat) {
		case CF_16BPP_565:
		case CF_16BPP_0555:
			m_biBitCount = 16;
			m_bRGB565 = COLOR_FORMAT.CF_16BPP_565 == nColorFormat ? true : false;
			break;

		case CF_32BPP_0888:
		case CF_32BPP_8888:
		case CF_32BPP_X888:
			m_biBitCount = 32;
			break;

		default:
			break;
		}
		
		Log.d("AWSENDER", String.format(
				"DLCapCore:: SetColorFormat ColorFormat=%s BitCount=%d RGB565=%s.",
				m_nColorFormat, m_biBitCount, m_bRGB565));
	}

	/**
	 * SetBitCount function
	 * 
	 * Set the bit counts for transmitting.
	 * 
	 * @param biBitCount
	 *       16bit(0555: RGB = 5:5:5; 565: RGB = 5:6:5) or 32bit(RGB:888)
	 * @return void
	 */
	public void SetBitCount(short biBitCount) {
		// Derives the format from the depth. 32 always gives CF_32BPP_8888, replacing an earlier
		// CF_32BPP_0888 or X888; 16 gives 565 or 0555 according to m_bRGB565; any other value
		// keeps the previous format.
		m_biBitCount = biBitCount;

		if (32 == m_biBitCount) {
			m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
		} else if (16 == m_biBitCount) {
			if (m_bRGB565)
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
			else
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
		}
		
		Log.d("AWSENDER", String.format(
				"DLCapCore:: SetBitCount ColorFormat=%s BitCount=%d RGB565=%s.",
				m_nColorFormat, m_biBitCount, m_bRGB565));
	}

	/**
	 * Set16BitRGB function
	 * 
	 * Set the 16bit format.
	 * 
	 * @param bRGB565
	 * true	:	"565"
	 * false :	"0555"
	 * @return void
	 */

	public void Set16BitRGB(boolean bRGB565) {
		// Re-derives the format with the same rule as SetBitCount, so the flag changes the format
		// only while the depth is 16.
		m_bRGB565 = bRGB565;

        if (32 == m_biBitCount) {
            m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
        } else if (16 == m_biBitCount) {
            if (m_bRGB565)
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
            else
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
        }

        Log.d("AWSENDER", String.format(
                "DLCapCore:: SetBitCount ColorFormat=%s BitCount=%d RGB565=%s.",
                m_nColorFormat, m_biBitCount, m_bRGB565));
	}

	/**
	 * SetRectDist function
	 * 
	 * Set the Rectangle difference.
	 * 
	 * @param nRectDist
	 * Rectangle difference.
	 * @return void
	 */

	public void SetRectDist(int nRectDist) {
		// Passed to the native ScanDirtyRect on every scan.
		m_nRectDist = nRectDist;
		Log.d("AWSENDER", String.format("DLCapCore:: SetRectDist %d.", m_nRectDist));
	}

	/**
	 * SetMaxFrameTime function
	 * 
	 * Set the Max frame time.
	 * 
	 * @param nMaxFrameTime
	 * The max frame time.
	 * @return void
	 */

	public void SetMaxFrameTime(int nMaxFrameTime) {
		m_nMaxFrameTime = nMaxFrameTime;
		Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFrameTime %d.", m_nMaxFrameTime));
	}

	/**
	 * GetFrameBufSize function
	 * 
	 * Get the Frame buffer size.
	 * 
	 * @param nWidth
	 * The width of the frame buffer.
	 * @param nHeight
	 * The height of the frame buffer.
	 * 
	 * @return void
	 */

	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
		// Writes at the buffers' current positions without rewinding, and reports the padded
		// m_nFbWidth rather than the requested output width.
		nWidth.put(m_nFbWidth);
		nHeight.put(m_nOutHeight);
		Log.d("AWSENDER", String.format("DLCapCore:: GetFrameBufSize Width=%d Height=%d.", m_nFbWidth, m_nOutHeight));
	}

	/**
	 * Open function
	 * 
	 * Open DLCapCore and allocate the frame buffers.
	 * 
	 * @param IBFunc
	 * The interface for updating screen to client.
	 * @param pParameter
	 * The parameter for screen update function.
	 * @param nOutWidth
	 * The output width of the screen.
	 * @param nOutHeight
	 * The output height of the screen.
	 * @return int
	 */

	public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter,
			int nOutWidth, int nOutHeight)
			throws WPSException {

		Log.v("AWSENDER", "DLCapCore:: Open");
		// Close stops any running capture thread and frees the buffers, so Open can be called
		// again to change sizes.
		Close();

		m_IBFunc = IBFunc;

		m_pParameter = pParameter;

		IntBuffer nWndWidth = IntBuffer.allocate(1);
		IntBuffer nWndHeight = IntBuffer.allocate(1);

		GetWindowSize(nWndWidth, nWndHeight);

		m_nWndWidth = nWndWidth.get(0);
		m_nWndHeight = nWndHeight.get(0);
		Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize Width=%d Height=%d.", m_nWndWidth, m_nWndHeight));

		m_biWndBitCount = (short) GetWindowBitCount();
		Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount BitCount=%d.", m_biWndBitCount));

		m_nBytesPerPixel = m_biWndBitCount / 8;

		// A non-positive output size falls back to the window size.
		if (nOutWidth <= 0)
			m_nOutWidth = m_nWndWidth;
		else
			m_nOutWidth = nOutWidth;

		if (nOutHeight <= 0)
			m_nOutHeight = m_nWndHeight;
		else
			m_nOutHeight = nOutHeight;

		m_dScaleX = (double) nOutWidth / (double) m_nWndWidth;
		m_dScaleY = (double) nOutHeight / (double) m_nWndHeight;

		// Pads each output row to whole 32-bit words; m_nFbWidth is the pixel count of the padded
		// row. For example, 721 pixels at 16 bpp is 1442 bytes, which rounds up to 361 words,
		// giving 722. At 32 bpp every width is already aligned.
		int nBytesPerPixel = m_biBitCount / 8;
		int nIntPerLine = ((m_nOutWidth * nBytesPerPixel + 3) / 4);
		m_nFbWidth = nIntPerLine * 32 / m_biBitCount;

		// This compares the raw arguments, so a size passed as 0 to mean the window size counts as
		// different and takes the scaling path.
		m_bSameSize = (nOutWidth == m_nWndWidth && nOutHeight == m_nWndHeight);

		Log.d("AWSENDER", String.format("DLCapCore:: SameSize = %s nOutWidth = %d, m_nWndWidth = %d, nOutHeight = %d, m_nWndHeight = %d", 
				m_bSameSize,
				nOutWidth,
				m_nWndWidth,
				nOutHeight,
				m_nWndHeight
				)
			);

		// The JPEG paths take the frame without scaling, so for differing sizes the global is
		// switched off and m_bAutoDisableGetJpegDirectly records that. CapFunc switches it back on
		// when its loop ends.
		if (!m_bSameSize && Global.bGetJpegDirectly) {
			Global.m_bAutoDisableGetJpegDirectly = true;
			Global.bGetJpegDirectly = false;
			Log.w("AWSENDER", String.format("DLCapCore:: GetJpegDirectly option can't use in different size pair! Auto disable it."));
		}
		return InitFrameBuffer();
	}

	/**
	 * Start function
	 * 
	 * Start capturing
	 * 
	 * @param void
	 * @return true if success; false otherwise
	 */

	public boolean Start() {
		Log.v("AWSENDER", "DLCapCore:: Start");
		boolean bOK = true;

		// An already playing capture is left alone and reports success. Otherwise any old thread
		// is joined before a new one is started.
		if (STATUS.STATUS_PLAY != m_nStatus) {
			EndThreadTender();
			m_nStatus = STATUS.STATUS_STOP;
			if (0 == StartThreadTender())
				m_nStatus = STATUS.STATUS_PLAY;
			else
				bOK = false;
		}

		return bOK;
	}

	/**
	 * RefreshScreen function
	 * 
	 * Refresh the full screen
	 * 
	 * @param void
	 * @return void;
	 */

	public void RefreshScreen() {
        // The flag is consumed by the next pass of CapFunc, which then sends the whole frame as
        // one rectangle. It also lets a paused loop run one pass.
        m_bRefreshing=true;
		Log.v("AWSENDER", "DLCapCore:: Set RefreshScreen.");
	}

	/**
	 * Pause function
	 * 
	 * Pause capturing.
	 * 
	 * @param void
	 * @return void;
	 */

	public void Pause() {
		// The capture thread keeps running but idles in 100 ms sleeps. SendImageBlock also stops
		// sending the remaining rectangles of a frame unless that frame is a refresh.
		m_nStatus = STATUS.STATUS_PAUSE;
		Log.v("AWSENDER", "DLCapCore:: Set Pause.");
	}

	/**
	 * Resume function
	 * 
	 * Resume capturing.
	 * 
	 * @param void
	 * @return void;
	 */

	public void Resume() {
		m_nStatus = STATUS.STATUS_PLAY;
		Log.v("AWSENDER", "DLCapCore:: Resume.");
	}

	/**
	 * GetStatus function
	 * 
	 * Get DLCapCore status.
	 * 
	 * @param void
	 * @return STATUS_PLAY or STATUS_PAUSE or STATUS_STOP
	 */

	public STATUS GetStatus() {
		
		Log.d("AWSENDER", String.format("DLCapCore:: GetStatus %s.", m_nStatus));
		return m_nStatus;
	}

	/**
	 * Stop function
	 * 
	 * Stop capturing.
	 * 
	 * @param void
	 * @return void;
	 */

	public void Stop() {
		// The status is set before the join, so the loop, which checks it on each pass, can end.
		m_nStatus = STATUS.STATUS_STOP;
		Log.v("AWSENDER", "DLCapCore:: Set Stop.");
		EndThreadTender();
	}

	/**
	 * Close function
	 * 
	 * Stop capturing and release all resources.
	 * 
	 * @param void
	 * @return void;
	 */

	public void Close() {
		Stop();
		ReleaseFrameBuffer();
		Log.v("AWSENDER", "DLCapCore:: Close.");
	}

	/**
	 * Body of the capture thread. Each pass grabs a frame, finds the changed rectangles, copies
	 * the frame into m_pFBOld, sends it through SendImageBlock and sleeps in FrameTimeControl,
	 * until m_nStatus becomes STOP. A WPSException in a pass stops capture through Stop, which
	 * skips the join because it runs on this thread.
	 */
	private int CapFunc() {
		long startT = System.currentTimeMillis();

		RectAlgebra lRectList = new RectAlgebra();

		OutputStream logFile = null;
		try {
			// The performance log file is opened only when bLogPerformance is set; if opening
			// fails, the error is logged and logFile stays null.
			if (bLogPerformance)
				logFile = new FileOutputStream("/sdcard/sphone2tv_perf.txt");
		} catch (Exception e) {
			Log.e("AWSENDER", "DLCapCore:: ",e);
		}

        Global.screenBenchmark.setInit();
        Global.screenBenchmark.setStartTime(System.currentTimeMillis());
		while (STATUS.STATUS_STOP != m_nStatus) {
			try {
			// While paused, the loop only sleeps, unless a refresh has been requested.
			if (STATUS.STATUS_PAUSE == m_nStatus && !m_bRefreshing) {
				 /*Pause function. Otherwise, it runs losing speed.*/
                try {
        			TimeUnit.MILLISECONDS.sleep(100L);
        		} catch (InterruptedException e) {
        			Log.w("AWSENDER", e);
                }
				continue;
			}

			m_nDozeCount++;

			boolean bRefreshing= false,bClear= false;
			
			m_timeLastCap = System.currentTimeMillis();

			long time1 = System.currentTimeMillis();

			/** GrabFullScreen */
			long dwT0 = System.currentTimeMillis();

			// A pending cursor-only update in cursor mode skips the grab for one pass and consumes
			// the flag; the rectangles are then recomputed from the frames already in the buffers.
			if (m_bCursorOnly && m_bCursorMode) { // check cursor
				m_bCursorOnly = false;
			} else {
				lRectList.Clear();
				
				// If Global.bEnableScanDirtyRect is enabled, we keep using m_bRefreshing as usual.
				// Otherwise, m_bRefreshing is always true (refresh full page for each transmission).
				bRefreshing = (Global.bGetJpegDirectly || !Global.bEnableScanDirtyRect) ? true : m_bRefreshing; // m_bRefreshing == set by RefreshScreen() or first op
				// Both request flags are copied to locals and cleared before the grab, so a
				// RefreshScreen call that arrives during this pass is kept for the next one.
				m_bRefreshing = false;
				bClear = m_bClear;
				m_bClear = false;
				
				// m_bFullScreen starts true and PredictionScreenChange only sets it true, so every
				// grab is requested as full screen.
				if (!bRefreshing) {
					if (!m_bFullScreen) {
						if (!bClear) {
							PredictionScreenChange(lRectList);
						}
					}
				}
				CaptureScreen(bRefreshing || m_bFullScreen || bClear, lRectList);	
			}
			
			m_timeCap = System.currentTimeMillis() - time1;

			long dwT1 = System.currentTimeMillis();
			// A refresh or clear sends one rectangle covering the whole output. Otherwise
			// ScanDirtyRect compares m_pFBOld (last sent) with m_pFBNew, which must happen before
			// the copy below overwrites the reference.
			if (!Global.bGetJpegDirectly) { // if get jpeg directly, no need to scanDirtyRect
				lRectList.Clear();
				if (bRefreshing || bClear) {
					lRectList.Add(new RECT(0, 0, m_nOutWidth - 1,
							m_nOutHeight - 1));
				} else {
					ScanDirtyRect(lRectList);
				}
			}

			long dwT2 = System.currentTimeMillis();
			
			// Keep the captured frame as the reference for the next dirty-rect scan
			if (lRectList.GetRectList().size() > 0 && !Global.bGetJpegDirectly) {
				
				// With no rectangles, m_pFBOld stays as the last sent frame. A direct buffer has
				// no array, so a bulk get copies from it; the byte count is one padded output
				// frame.
				if ( Global.bUseNativeToReadFB ) {
					m_pFBNew.rewind();
					m_pFBNew.get(m_pFBOld.array(), 0, m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
				} else {
					System.arraycopy(m_pFBNew.array(), 0,
						m_pFBOld.array(), 0,
						m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
				}
			}

			long dwT3 = System.currentTimeMillis();

			// A STOP from SendImageBlock ends the thread at once, restoring the JPEG option the
			// same way as the normal exit below.
			if (FrameBufferBase.STATUS.STATUS_STOP == SendImageBlock(lRectList, bRefreshing,bClear)) {
                Global.screenBenchmark.setEndTime(System.currentTimeMillis());
                if ( Global.m_bAutoDisableGetJpegDirectly ) {
                    Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
                    Global.bGetJpegDirectly = true;
                    Global.m_bAutoDisableGetJpegDirectly = false;
                }
                return 0;
            }

            m_bClear=false;

			m_timeSend = System.currentTimeMillis() - time1;

			long dwT4 = System.currentTimeMillis();

			// The next sleep is chosen from m_nDiffArea, which SendImageBlock set in this pass.
			FrameTimeControl(time1);

			lRectList.Clear();

			long dwT5 = System.currentTimeMillis();

            Global.screenBenchmark.setValue(dwT5-dwT0);

			if (bLogPerformance) {
				// Each log line holds the elapsed ms, the frames per second for this pass, then
				// the grab, scan, copy and send times in ms. For example, a 40 ms pass writes
				// 25.00.
				szPerf = String.format(
                    "%07d %02.2f %d %d %d %d\n",
					System.currentTimeMillis() - startT,
					1000.0F / (dwT5 - dwT0),
					dwT1 - dwT0,
					dwT2 - dwT1,
					dwT3 - dwT2,
					dwT4 - dwT3);
				try{
					logFile.write(szPerf.getBytes());
				}catch(Exception e){
					Log.w("AWSENDER", e);
				}
			}
			}catch(WPSException ex){
				Log.e("AWSENDER", "DLCapCore:: ", ex);
				this.Stop();
			}

		}

        // This reached-by-loop-exit path restores the auto-disabled JPEG option and closes the
        // log.
        Global.screenBenchmark.setEndTime(System.currentTimeMillis());
        if ( Global.m_bAutoDisableGetJpegDirectly ) {
            Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
            Global.bGetJpegDirectly = true;
            Global.m_bAutoDisableGetJpegDirectly = false;
        }
		if (logFile != null)
			try {
				logFile.close();
			} catch (Exception e) {
				Log.w("AWSENDER", e);
			}

		return 0;
	}

	/**
	 * PredictionScreenChange function
	 * 
	 * Predict the screen changes.
	 * 
	 * @param lRectList
	 * RectAlgebra
	 * @return void
	 */

	private void PredictionScreenChange(RectAlgebra lRectList) {
		// Both cases set m_bFullScreen, and GetOSType always returns OS_OTHER, so the prediction
		// always asks for a full-screen grab and leaves the list untouched.
		switch (GetOSType()) {

		case OS_WINDOWS_VISTA:
		{
			m_bFullScreen = true;
			break;
		}

		default:
		{
			m_bFullScreen = true;
			break;
		}
		}
	}

	/**
	 * CaptureScreen function
	 * 
	 * Capture Screen and update a vector table.
	 * 
	 * @param bFullScreen
	 * Refresh a full screen
	 * @param lRectList
	 * The vector table to be updated.
	 * @return void
	 */

	private void CaptureScreen(boolean bFullScreen, RectAlgebra lRectList) throws WPSException {
			// Every capture grabs the whole frame regardless of the arguments; m_nCapArea records
			// the window area.
			GrabFullScreen();
			m_nCapArea = m_nWndWidth * m_nWndHeight;
	}

	/**
	 * ScanDirtyRect function
	 * 
	 * Scan and update a vector table.
	 * 
	 * @param lRectList
	 * The vector table to be updated.
	 * @return void
	 */

	private void ScanDirtyRect(RectAlgebra lRectList) {
		// The native scan writes rectangles into vecRectBlk's array as four ints each (left, top,
		// right, bottom) and returns their count. vecRectBlk has 512 bytes, room for 32
		// rectangles. In native mode the new frame is passed as null, since m_pFBNew is then a
		// direct buffer without an array.
		vecRectBlk.rewind();
		int numRect = WPSUtilJniWrapper.ScanDirtyRect(
				m_pFBOld.array(),
				Global.bUseNativeToReadFB ? null : m_pFBNew.array(),
				m_nFbWidth,
				m_nOutWidth,
				m_nOutHeight,
				m_biBitCount,
				m_nRectDist,
				vecRectBlk.array());
		vecRectBlk.rewind();
		// The byte order must be little-endian before the getInt reads; a ByteBuffer starts as
		// big-endian.
		vecRectBlk.order(ByteOrder.LITTLE_ENDIAN);

		// each rectangle is stored as left, top, right, bottom
		for (int i = 0; i < numRect; i++) {
			int left = vecRectBlk.getInt();
			int top = vecRectBlk.getInt();
			int right = vecRectBlk.getInt();
			int bottom = vecRectBlk.getInt();
			lRectList.Join(new RECT(left, top, right, bottom));
		}
	}

	/**
	 * SendImageBlock function
	 * 
	 * Send the dirty rectangles to the image block callback.
	 * 
	 * @param lRectList
	 * The vector table.
	 * @param bRefreshing
	 * Refresh the full screen.
	 * @param bClear
	 * Clear the receiver's screen.
	 * @return m_nStatus
	 */

	private STATUS SendImageBlock(RectAlgebra lRectList, boolean bRefreshing, boolean bClear) throws WPSException {
		
		// Handles three cases. With no rectangles (not paused, not JPEG) it sends one empty marker
		// block; with dirty rectangles it sends one block per rectangle; in JPEG mode it sends one
		// full-frame block. Every block points at m_pFBOld, and a negative callback result sets
		// m_bClear. It returns STOP as soon as the status is STOP, and otherwise the current
		// status.
		m_nDiffArea = 0;
        if ((lRectList.GetRectList().size() == 0) &&
            (STATUS.STATUS_PAUSE != m_nStatus) &&
            !Global.bGetJpegDirectly)
        {
            // In the marker block, all coordinates are -1 and the byte count is zero, meaning
            // nothing changed; the callback still runs once for this pass.
            m_ImageBlock.pFB=m_pFBOld;
            m_ImageBlock.lMilliseconds=0;
            m_ImageBlock.lBytes=0;
            m_ImageBlock.rectIB.left=-1;
            m_ImageBlock.rectIB.top=-1;
            m_ImageBlock.rectIB.right=-1;
            m_ImageBlock.rectIB.bottom=-1;
            m_ImageBlock.bRefresh=false;
            m_ImageBlock.bClear=false;
            m_ImageBlock.usIbSerialNum=1;
            m_ImageBlock.usIbTotalNum=1;
            m_ImageBlock.nColorFormat=m_nColorFormat;

            if (STATUS.STATUS_STOP == m_nStatus){
                return STATUS.STATUS_STOP;
            }

            if (m_IBFunc != null) {
	            if (m_IBFunc.performFunction(
	                m_ImageBlock, m_pParameter) < 0)
	            {
	                m_bClear=true;
	            }
            }
        }
        else if (!Global.bGetJpegDirectly) {
			ListIterator<RECT> li = lRectList.GetRectList().listIterator(0);

			RECT rect;

			int x, y;
			int x2, y2;

			int i = 0;
            while (li.hasNext()) {
                rect = li.next();
                // Each rectangle is grown by one pixel per side within the output. Its left and
                // top are then moved to even coordinates, and its right and bottom to odd ones
                // where the edge allows, so widths and heights come out even. For example,
                // (3,4)-(6,7) grows to (2,3)-(7,8) and aligns to (2,2)-(7,9): 6x8 pixels, 96 bytes
                // at 16 bpp. The list's RECT objects are changed in place.
                if (rect.left > 0) {
                        rect.left--;
                }
                if (rect.right < m_nOutWidth - 1) {
                        rect.right++;
                }
                if (rect.top > 0) {
                        rect.top--;
                }
                if (rect.bottom < m_nOutHeight - 1) {
                        rect.bottom++;
                }
                // align to even left/top and odd right/bottom
                if (rect.left%2 != 0)
                {
                        rect.left--;
                }
                if (rect.right%2 == 0 && rect.right < m_nOutWidth - 1)
                {
                        rect.right++;
                }
                if (rect.top%2 != 0)
                {
                        rect.top--;
                }
                if (rect.bottom%2 == 0 && rect.bottom < m_nOutHeight - 1)
                {
                	rect.bottom++;
                }
                
                x = rect.left;
                y = rect.top;

                x2 = rect.right;
                y2 = rect.bottom;

                // The first send measures zero elapsed time. After that, lMilliseconds is the gap
                // between this capture and the capture of the last send.
                if (m_timeLastSend == 0) {
                        m_timeLastSend = m_timeLastCap;
                }

                m_ImageBlock.pFB = m_pFBOld;
                m_ImageBlock.lMilliseconds = (int)(m_timeLastCap - m_timeLastSend);
                m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1) * m_biBitCount / 8;
                m_ImageBlock.rectIB.left = x;
                m_ImageBlock.rectIB.top = y;
                m_ImageBlock.rectIB.right = x2;
                m_ImageBlock.rectIB.bottom = y2;
                
                m_ImageBlock.bRefresh = bRefreshing;
                m_ImageBlock.bClear = bClear||bRefreshing;
                // Blocks are numbered 1 to N out of the list size; a pause break can leave the
                // later numbers unsent.
                m_ImageBlock.usIbSerialNum = (short)(++i);
                m_ImageBlock.usIbTotalNum = (short)(lRectList.GetRectList().size());
                m_ImageBlock.nColorFormat = m_nColorFormat;
 
                m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);
                if (STATUS.STATUS_STOP == m_nStatus){
                    return STATUS.STATUS_STOP;
                }

                // A pause stops the remaining rectangles of this frame, but a refresh is always
                // sent in full.
                if (STATUS.STATUS_PAUSE == m_nStatus && !bRefreshing) {
                    break;
                }

                if (m_IBFunc != null) {
	                if ((m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0)){
	                    m_bClear = true;
	                }
                }
                
                m_timeLastSend = m_timeLastCap;
                m_nDozeCount = 0;
            }
        } else {
			int x, y;
			int x2, y2;

			int i = 0;

			// The full-frame rectangle starts at even 0 and ends on the last pixel, so the grow
			// and align steps below leave it unchanged. lBytes is the raw frame size, while
			// m_pFBOld holds the JPEG up to its limit.
			x = 0;
            y = 0;
            x2 = m_nOutWidth - 1;
            y2 = m_nOutHeight - 1;

			if (x > 0) {
					x--;
			}
			if (x2 < m_nOutWidth - 1) {
					x2++;
			}
			if (y > 0) {
					y--;
			}
			if (y2 < m_nOutHeight - 1) {
					y2++;
			}
			if (x%2 != 0)
			{
					x--;
			}
			if (x2%2 == 0 && x2 < m_nOutWidth - 1) 
			{
					x2++;
			}
			if (y%2 != 0)
			{
					y--;
			}
			if (y2%2 == 0 && y2 < m_nOutHeight - 1) 
			{
					y2++;
			}

			if (m_timeLastSend == 0) {
					m_timeLastSend = m_timeLastCap;
			}

			m_ImageBlock.pFB = m_pFBOld;
			m_ImageBlock.lMilliseconds = (int)(m_timeLastCap - m_timeLastSend);
			m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1) * m_biBitCount / 8;

			m_ImageBlock.rectIB.left = x;
			m_ImageBlock.rectIB.top = y;
			m_ImageBlock.rectIB.right = x2;
			m_ImageBlock.rectIB.bottom = y2;

			m_ImageBlock.bRefresh = bRefreshing;
			m_ImageBlock.bClear = bClear||bRefreshing;

			m_ImageBlock.usIbSerialNum = (short)(++i);
			m_ImageBlock.usIbTotalNum = 1;
			
			m_ImageBlock.nColorFormat = m_nColorFormat;

			m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);

			if (STATUS.STATUS_STOP == m_nStatus) {
				return STATUS.STATUS_STOP;
			}

			if (m_IBFunc != null) {
				if ((m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0)) {
					m_bClear = true;
				}
			}

			// Updating the send time and clearing m_nDozeCount happen only after a block has
			// actually gone to the callback.
			m_timeLastSend = m_timeLastCap;
			m_nDozeCount = 0;
		}

		return m_nStatus;
	}

	/**
	 * FrameTimeControl function
	 * 
	 * Sleep for the relinquish time and adjust it to the changed area.
	 * 
	 * @param timeStart
	 * start time
	 * @return void
	 */

	private void FrameTimeControl(long timeStart) {

		// Sleeps for the delay chosen by the previous call, then picks the next one from the
		// changed area as an integer percent of the output. Anything below 1% counts as no change:
		// for example, 9,000 of 921,600 pixels (720x1280) gives 0, so the next sleep is 50 ms in
		// cursor mode or 100 ms otherwise. Any larger change gives 5 ms.
		try {
			TimeUnit.MILLISECONDS.sleep(m_nRelinquish);
		} catch (Exception e) { // sleep error
			Log.w("AWSENDER", e);
		}

		/* Modify Relinquish timer */
		int nPercent =  m_nDiffArea * 100 / (m_nOutWidth * m_nOutHeight);
		if (nPercent == 0) {
			if (m_bCursorMode) {
				m_nRelinquish = 50;
			} else {
				m_nRelinquish = 100;
			}
		} else if (nPercent <= 3) {
			m_nRelinquish = 5;
		} else if (nPercent <= 10) {
			m_nRelinquish = 5;
		} else if (nPercent <= 50) {
			m_nRelinquish = 5;
		} else {
			 m_nRelinquish = 5;
		}
	}

	/**
	 * GetOSType function
	 * 
	 * Get the OS Type.
	 * 
	 * @param void
	 * @return An OSTYPE value.
	 */

	private OSTYPE GetOSType() {
		return OSTYPE.OS_OTHER;
	}

	protected void CapThread(ThreadGroup group, String name) {
		// m_hCapThread is assigned before start, so EndThreadTender can join it; the thread runs
		// at default priority.
		m_hCapThread = new Thread(group, name) {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				CapFunc();
			}
		};

		m_hCapThread.start();
	}

	/**
	 * StartThreadTender function
	 * 
	 * Start capture thread.
	 * 
	 * @param void
	 * @return success: 0; failure: -1;
	 */

	private int StartThreadTender() {
		// STATUS_PLAY is set before the thread starts; otherwise CapFunc's loop would see STOP and
		// exit at once. The method returns -1 only if creating or starting the thread throws.
		int ret = -1;
		try {
			m_nStatus = STATUS.STATUS_PLAY;
			CapThread(null, "CapThread");
			Log.v("AWSENDER", "DLCapCore:: StartThread succeed.");
			ret = 0;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * EndThreadTender function
	 * 
	 * End capture thread.
	 * 
	 * @param void
	 * @return 0
	 */

	private int EndThreadTender() {
		Log.v("AWSENDER", "DLCapCore:: EndThreadTender.");
		// Setting STOP makes the loop exit at its next status check. The join then waits for the
		// pass in progress, including its sleep, to finish.
		m_nStatus = STATUS.STATUS_STOP;
		try {
			// The capture thread itself stops on an error; it must not wait for itself.
			if (m_hCapThread != null && m_hCapThread != Thread.currentThread())
				m_hCapThread.join();
		} catch (Exception e) {
			Log.e("AWSENDER", "DLCapCore:: ",e);
		}
		return 0;
	}

	private boolean 			bLogPerformance = false;
	private String 			szPerf 			= new String();

	enum OSTYPE {
		OS_OTHER, OS_WINDOWS_VISTA
	}

    /**
     * Collects the rotations applied by SetRotateDegree.
     */
    private Matrix mtx = new Matrix();
    private View m_hCapWnd = null;
    private byte[] m_pParameter;
    private POINT m_pCursorPosition;
    private int m_nRotateDegree;
    private int m_nMaxFPS = 50;
    private int m_nWndWidth;
    private int m_nWndHeight;
    private int m_nOutWidth;
    private int m_nOutHeight;
    /**
     * Output row width in pixels after padding rows to 32-bit words; together with m_nOutHeight
     * and m_biBitCount it sets every buffer size.
     */
    private int m_nFbWidth;
    private int m_nBytesPerPixel;
    /**
     * Delay in ms for the next FrameTimeControl sleep, updated after each sleep.
     */
    private int m_nRelinquish;
    private double m_dScaleX;
    private double m_dScaleY;
    private short m_biWndBitCount;
    /**
     * Bit depth of the transmitted frames; it sets buffer sizes and is kept in step with
     * m_nColorFormat by the format setters.
     */
    private short m_biBitCount = 16;
    /**
     * 0 means no JPEG node is open; ReleaseFrameBuffer closes only positive values.
     */
    private int jpegDevFd = 0;
    /**
     * Last sent frame, used as the dirty-scan reference, or the JPEG in the JPEG modes; always a
     * heap buffer.
     */
    private ByteBuffer m_pFBOld = null;
    /**
     * Capture target: a direct buffer shared with native code in native mode, and a heap buffer
     * otherwise.
     */
    private ByteBuffer m_pFBNew = null;
    /**
     * 2*4*64 = 512 bytes, filled by the native ScanDirtyRect with 16 bytes per rectangle.
     */
    private ByteBuffer vecRectBlk = ByteBuffer.allocate(2 * Integer.SIZE / Byte.SIZE * 64);
    /**
     * A single block object is refilled and passed to the callback for every block.
     */
    public IMAGE_BLOCK m_ImageBlock = new IMAGE_BLOCK();
    private boolean m_bCursorMode = false;
    private boolean m_bRGB565 = false;
    private DLCAP_IB_FUNC m_IBFunc = null;
    /**
     * Written by control calls on other threads and read by the capture thread on each pass.
     */
    private volatile STATUS m_nStatus = STATUS.STATUS_STOP;
    private COLOR_FORMAT m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;

    private boolean m_bSlowCap;
    private int m_nDozeCount = 0;
    private int m_nFPS = 15;
    private int m_nMinusTime = 0;
    private int m_nRectDist = 32;
    private int m_nMaxFrameTime = 250;

    private int m_nCapScr = 0;
    private int m_nScreenOffsetx = 0;
    private int m_nScreenOffsety = 0;
    /**
     * These three flags start true, so the first pass sends the whole frame with a clear.
     */
    private boolean m_bFullScreen = true;
    private boolean m_bRefreshing = true;
    private boolean m_bClear = true;
    private boolean m_bCursorOnly = false;
    private long m_timeLastCap = 0L;
    private long m_timeLastSend = 0L;
    private long m_timeCap = 0L;
    private long m_timeSend = 0L;
    private Thread m_hCapThread = null;
    /**
     * True when both requested output dimensions equal the window's; chooses the direct or scaling
     * path in GrabFullScreen.
     */
    private boolean m_bSameSize = false;
    private int m_nCapArea = 0;
    /**
     * Sum of the pixel areas sent in the current pass, used by FrameTimeControl.
     */
    private int m_nDiffArea = 0;
    private File fb0 = null;
    private FileChannel fic = null;
    private Bitmap m_bm = null;
    private IBClient.IB_FORMAT m_SelectFmt;

    static final int MIN_FPS = 15;
    static final int TOLERABLE_CAPTURE_TIME = 200;
    static final int RELINQUISH_UNIT = 5;
}
