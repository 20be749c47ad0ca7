/*
 * Sends captured screen regions over a socket as framed image-block packets. The constructor wires
 * the capture callback and the acknowledgement handlers. Start then sizes the output area,
 * allocates the work buffers, opens the shared capture pool with that callback and starts capture.
 * Each block that reaches IBCallback may be rotated, is cut into strips when it is too big for the
 * non-JPEG path, and is then converted, compressed, framed and sent by WriteImageBlock. The send
 * path reads the format, bpp, offset and buffer fields that Start sets, so Start must run before
 * blocks arrive; Stop closes capture, and CloseConnect stops capture before closing the socket.
 */
package com.telverel.wps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.telverel.util.CommonUtilityJniWrapper;
import com.telverel.util.MiniLzoJniWrapper;
import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;
import com.telverel.util.WPSUtilJniWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class IBClient extends ProtocolBase {

	/**
	 * Message type used as an index into both dispatch tables and as the eighth byte of the
	 * expected handshake reply.
	 */
	public static final int IB_ACK = 0x10;

	/**
	 * Tag that opens each packet header, written by WriteRectHeader.
	 */
	private static final String szAWINDIB = new String("AWINDIB");
	/**
	 * Tag written after the two length fields and before the version field.
	 */
	private static final String szVSMK = new String("VSMK");
	/**
	 * Tag that closes every packet.
	 */
	private static final String szIBTAIL = new String("IBTAIL");
	
	/**
	 * GetStatus maps the capture engine state to these values and reports DISCONNECTED whenever
	 * the socket is not connected.
	 */
	public static enum STATUS {
		STATUS_STOP,
		STATUS_PLAY,
		STATUS_PAUSE,
		STATUS_DISCONNECTED
	};

	/**
	 * In WriteImageBlock only JPEG_FMT has its own encoding path; every other value goes through
	 * the LZO compressor. Start builds the LZO headroom buffers only for LZO_FMT.
	 */
	public static enum IB_FORMAT {
		BMP_FMT,
		RLE_FMT,
		LZO_FMT,
		XLZO_FMT,
		JPEG_FMT,
		LZH_FMT
	};
	
	/**
	 * Used for the aspect-ratio choice in Start; INDETERMINATE lets the split mode decide.
	 */
	public static enum TRI_BOOL {
		TRUE,
		INDETERMINATE,
		FALSE
	};

	/**
	 * The command prefix must be set and every table slot filled before IB_ACK gets its handlers.
	 * lzo_init runs once here so that compression in WriteImageBlock finds the library ready.
	 */
	public IBClient() throws WPSException {

		// Seven bytes, "wppib" followed by two NULs; these are the same first seven bytes that
		// HandShake expects.
		SetCmdPrefix( new String("wppib\0\0").getBytes(), 7 );

		// register Callback
		IBCallbackAdaptor.setOnFunctionListener( 
			new DLCAP_IB_FUNC.Function() {
				// The parameter array is ignored; only the block is passed on.
				public int function(IMAGE_BLOCK pImageBlock, byte[] parameter) throws WPSException {
					return IBCallback(pImageBlock);
				}
			} );

		// Filling all 256 slots means any byte-valued message type indexes a non-null handler.
		for(int i=0;i<256;i++) {
			m_RecvDataTable[i] = new RecvDataPtr();
			m_EventCommandTable[i] = new EventCommandPtr();
		}
		
		m_EventCommandTable[IB_ACK].setOnEventListener(
			new EventCommandPtr.EventCommand() {
				public int function(byte[] commandData) throws WPSException {
					return OnRecvIbAck(commandData);
			}
		} );

		m_RecvDataTable[IB_ACK].setOnEventListener(
			new RecvDataPtr.RecvData() {
				public int function(ByteBuffer strBuffer) throws WPSException {
					return RecvIbAckData(strBuffer);
			}
		} );

		MiniLzoJniWrapper.lzo_init();

	}

	/**
	 * The limit of 4 makes ReadSocket fetch only the 4-byte acknowledgement serial number.
	 */
	protected int RecvIbAckData(ByteBuffer strBuffer) throws WPSException {

		strBuffer.clear();
		strBuffer.limit(4);  // ulSerialNum

		return ReadSocket(m_Socket, strBuffer);
	}
	
	/**
	 * The serial is ignored and 0 is returned, so acknowledgements do not change any field here.
	 */
	protected int OnRecvIbAck(byte[] pulSerialNum) {

		return 0;
	}

	/**
	 * Writes a 30-byte header: the 7-byte tag, a bpp byte, a format byte (4 for JPEG, 2
	 * otherwise), a zero byte, the 4-byte elapsed time, four shifted coordinates as shorts, the
	 * original byte count and a checksum. Multi-byte values are big-endian, the ByteBuffer
	 * default. The checksum equals the four shifted coordinates plus org_bytes. With offsets
	 * (100,50), rect (0,0)-(9,9) and org_bytes 200: 200+100+0+0+9+9+200 = 518.
	 */
	protected void WriteRectHeader(int elapse_time,
						           short x1, 
						           short y1, 
							  	   short x2, 
								   short y2, 
								   int org_bytes) {

		// The header always starts at offset 0; WriteImageBlock has cleared the buffer just
		// before.
		m_strSendBuf.rewind();

		m_strSendBuf.put(szAWINDIB.getBytes());
		m_strSendBuf.put(m_biDevBPP);
		
		// pixel format of the block data
		switch(m_SelectFmt) {
		default:
		case BMP_FMT:
		case RLE_FMT:
		case LZO_FMT:
		case XLZO_FMT:
			m_strSendBuf.put((byte)2);
			break;
		case JPEG_FMT:			
			m_strSendBuf.put((byte)4);
			break;
		}

		m_strSendBuf.put((byte)0);
		
		m_strSendBuf.putInt(elapse_time);
		m_strSendBuf.putShort((short)(m_nXOffset+x1));
		m_strSendBuf.putShort((short)(m_nYOffset+y1));
		m_strSendBuf.putShort((short)(m_nXOffset+x2));
		m_strSendBuf.putShort((short)(m_nYOffset+y2));

		// chk sum
		int chksum = m_nXOffset*2 + 
					 m_nYOffset*2 +
					 x1 +
					 y1 +
					 x2 +
					 y2 +
					 org_bytes;

		m_strSendBuf.putInt(org_bytes);
		m_strSendBuf.putInt(chksum);
	}

	/**
	 * Keeps writing until the buffer is drained or 30 seconds pass; a write may return 0, and the
	 * loop simply retries. Data still left after the deadline raises IB_EXHAUSTED_SEND, and an
	 * IOException is wrapped as JAVA_EXCEPTION. The result is the total number of bytes written.
	 */
	protected int BestEffortSend(SocketChannel s, ByteBuffer buf) throws WPSException {
		
		long dwStartTime = System.currentTimeMillis();
		int nLen=0;
		
		try {
			do {
				int nWrite = s.write(buf);
				nLen+=nWrite;
			} while ( buf.hasRemaining() && (System.currentTimeMillis()-dwStartTime)<30000 );

			if(buf.hasRemaining())
				throw new WPSException(Error.IB_EXHAUSTED_SEND, null, null, null);
				
		} catch (IOException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}		
		return nLen;
	}

	protected static final class JSS {
		public static final int SS_444=444;
		public static final int SS_422=422;
		public static final int SS_420=420;
		public static final int SS_411=411;
		public static final int SS_OTHER=0;
	}

	/**
	 * Returns the packet length on success and -200000000 when the send fails. When the socket is
	 * missing or closed it pauses briefly and returns 0, dropping the block.
	 */
	@SuppressWarnings("unused")
	protected int WriteImageBlock(IMAGE_BLOCK pImageBlock) throws WPSException {
		
		long nowTime = System.currentTimeMillis();

		SocketChannel s = GetSocket();
		
		if(s==null)
			try {
				TimeUnit.MICROSECONDS.sleep(30);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "IBClient:: ", e);
			}
		else if(!s.isOpen())
			try {
				TimeUnit.MICROSECONDS.sleep(30);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "IBClient:: ", e);
			}
		else {

			// For LZO the source view is a slice that begins m_nOverheadSize bytes into the
			// compression array. Calling array() on the slice returns the whole backing array,
			// which is why the compressor is given m_nOverheadSize separately.
			if(m_SelectFmt == IB_FORMAT.LZO_FMT)
			{
				m_strCmpBuf.position(m_nOverheadSize);
				m_strSrcBuf = m_strCmpBuf.slice();
				m_strCmpBuf.rewind();	
			}
			else
			{
				m_strSrcBuf.rewind();
				m_strCmpBuf.rewind();
			}

			m_strSendBuf.clear();

			int x1;
			int x2;
			int y1;
			int y2;
			// Example: left 37 becomes 32 (37 & 0xFFF0) and right 50 becomes 63 (50 | 0x0F), so w
			// = 32. If m_nFbWidth is 60, right is clipped to 59, giving w = 28.
			if(IB_FORMAT.JPEG_FMT==m_SelectFmt)
			{
				// snap the rect's size with boundary 16
				x1 = pImageBlock.rectIB.left & 0xFFF0;
				x2 = pImageBlock.rectIB.right | 0x000F;
				y1 = pImageBlock.rectIB.top & 0xFFF0;
				y2 = pImageBlock.rectIB.bottom | 0x000F;

                x2 = Math.min(m_nFbWidth-1, x2);
                y2 = Math.min(m_nOutHeight-1, y2);
			}
			else
			{
				x1 = pImageBlock.rectIB.left;
				x2 = pImageBlock.rectIB.right;
				y1 = pImageBlock.rectIB.top;
				y2 = pImageBlock.rectIB.bottom;
			}
			
			// Bounds are inclusive: left 0 and right 9 give a width of 10.
			int w = x2 - x1 + 1;
			int h = y2 - y1 + 1;
			FrameBufferBase.COLOR_FORMAT nColorFormat;
			// JPEG with a 32-bit source drops alpha (X888). A 32 bpp device with alpha enabled
			// forces 8888. In every other case the block keeps its own format.
			if((pImageBlock.nColorFormat==FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888 || pImageBlock.nColorFormat==FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888) && IB_FORMAT.JPEG_FMT==m_SelectFmt)
			{
				nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_X888;
			}
			else if(32==m_biDevBPP && m_b32BppAlpha)
			{
				nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888;
			}
			else
			{
				nColorFormat = pImageBlock.nColorFormat;
			}
			
			// With bGetJpegDirectly set, pFB already holds encoded bytes, so masking is skipped
			// and the payload is later copied straight from pFB.
			if(!Global.bGetJpegDirectly)
			{
				//Convert to output src buf
				SIZE size = new SIZE(m_nFbWidth,m_nOutHeight);
				RECT rect = new RECT(x1,y1,x2,y2);			
				DLCap.IBMask(m_strSrcBuf, pImageBlock.pFB.array(), size, rect, nColorFormat);
			}

			// The header's original size uses the device bpp; for example a 10x10 block at 16 bpp
			// gives 200.
			WriteRectHeader(pImageBlock.lMilliseconds,(short) x1,(short) y1,(short) x2,(short) y2,
					h*w*(m_biDevBPP/8));

			long comp_buf_len = 0;
			int org_len = w*h*(m_biDevBPP/8);
			
			nowTime = System.currentTimeMillis();
			
			switch(m_SelectFmt) {
			case JPEG_FMT:

				// For a direct JPEG the payload length is the limit of pFB.
				if(Global.bGetJpegDirectly)
				{
					comp_buf_len = pImageBlock.pFB.limit();
					break;
				}
					
				try 
				{
					int nJpegQuality = m_nJpegQuality;
	
					// pixFmt stays 1 for 16-bit and unlisted formats. For 32-bit formats it is 3
					// when a file name is set, otherwise the engine's own format.
					int pixFmt = 1;
					switch (nColorFormat) {
					case CF_16BPP_0555:
					case CF_16BPP_565:
					{
						pixFmt = 1;
						break;
					}
					case CF_32BPP_0888:
					case CF_32BPP_8888:
					case CF_32BPP_X888:
						if(m_strFileName.length()>0)
						{
							pixFmt = 3;
						}
						else
						{
							pixFmt = DLCapCore.GetFbColorFormat();
						}
						break;
					default:
						break;
					}
						
					long ncomp = 0;
					// File-name source: for rotations that are multiples of 180 the encoder gets
					// (w,h); for other rotations it gets (h,w). For that one marker name with a
					// non-0888 block, pixels are first converted in place from BGR565 to BGRA8888.
					if(m_strFileName.length()>0) {
						if(m_nRotateDegree % 180 == 0) {
							if(m_strFileName.equals("AWIND_IMAGE_BUFFER")
									&& pImageBlock.nColorFormat!=FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888) {
								CommonUtilityJniWrapper.BGR565ToBGRA8888(m_strSrcBuf.array(), w, h);
								pixFmt = 3;
								ncomp = WPSUtilJniWrapper.EncodeJpeg(w,h, 32, nJpegQuality, pixFmt,
										m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null); 
							} else {
								ncomp = WPSUtilJniWrapper.EncodeJpeg(w,h, 32, nJpegQuality, pixFmt,
										m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null); 
							}
						} else {
							ncomp = WPSUtilJniWrapper.EncodeJpeg(h,w, 32, nJpegQuality, pixFmt,
									m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null); 
						}
					} 
					else if (!Global.bUseAndroidEncoder)
					{
						// Native encoder at the global quality with framebuffer bpp and no
						// rotation.
						nowTime = System.currentTimeMillis();

						ncomp = WPSUtilJniWrapper.EncodeJpeg(w,h, WPSUtilJniWrapper.getFBBPP(), Global.nQuality, pixFmt,
							0, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null); 

						nowTime = System.currentTimeMillis();
					}
					else
					{
						// Android encoder: RGB_565 unless the framebuffer is 32 bpp, which uses
						// ARGB_8888. copyPixelsFromBuffer reads from the buffer position, hence
						// the rewind. The JPEG bytes are then copied to the start of the
						// compression array.
						nowTime = System.currentTimeMillis();
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						nowTime = System.currentTimeMillis();
						Bitmap.Config conf = Bitmap.Config.RGB_565;
						if(WPSUtilJniWrapper.getFBBPP()==32)
							conf = Bitmap.Config.ARGB_8888;
						Bitmap bm = Bitmap.createBitmap(w, h, conf);
						nowTime = System.currentTimeMillis();
						m_strSrcBuf.rewind();
						bm.copyPixelsFromBuffer(m_strSrcBuf);
						os.reset();
						nowTime = System.currentTimeMillis();
						bm.compress(Bitmap.CompressFormat.JPEG, Global.nQuality, os);
						nowTime = System.currentTimeMillis();
						ncomp = os.size();
						System.arraycopy(os.toByteArray(), 0, m_strCmpBuf.array(), 0, os.size());
						nowTime = System.currentTimeMillis();
					}

					comp_buf_len = ncomp;
					// The limit marks the encoded length for the copy into the packet.
					m_strCmpBuf.limit((int) comp_buf_len);
				} catch (Exception e) {
					// Any exception, and OutOfMemoryError (which is also logged), is rethrown as
					// JAVA_EXCEPTION.
					throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
				} catch (OutOfMemoryError e) {
					Log.e("AWSENDER", "IBClient:: ", e);
					throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
				}
			
				break;
			default:
			{				
				// A one-element array receives the compressed length from the native call.
				long [] comp_len = new long[1];
				MiniLzoJniWrapper.lzo1x_1_compress(m_strSrcBuf.array(), org_len, 
						m_strCmpBuf.array(), comp_len, m_strWrkMem.array(), m_nOverheadSize);
				comp_buf_len = comp_len[0];
				break;
			}
			}

			nowTime = System.currentTimeMillis();
			// After the 30-byte header come the original length, the compressed length, VSMK and
			// the version, 46 bytes in all before the payload.
			m_strSendBuf.putInt(org_len);
			m_strSendBuf.putInt((int) comp_buf_len);
			m_strSendBuf.put(szVSMK.getBytes());

			int version_num = 20070810;
			m_strSendBuf.putInt(version_num);

			// The payload is copied into the backing array at the current position, bypassing
			// ByteBuffer bookkeeping, so the position is advanced by hand on the next line.
			if(!Global.bGetJpegDirectly)
				System.arraycopy(m_strCmpBuf.array(), 0, 
						m_strSendBuf.array(), m_strSendBuf.position(), (int) comp_buf_len);
			else
				System.arraycopy(pImageBlock.pFB.array(), 0, 
						m_strSendBuf.array(), m_strSendBuf.position(), (int) comp_buf_len);				
				
			m_strSendBuf.position(m_strSendBuf.position()+(int) comp_buf_len);

			// Pre-increment: Start resets the counter to 0, so the first packet after Start
			// carries 1.
			m_strSendBuf.putInt(++m_ulSerialNum);
			m_strSendBuf.put(m_ucSplit);

			m_strSendBuf.putShort(pImageBlock.usIbSerialNum);
			m_strSendBuf.putShort(pImageBlock.usIbTotalNum);
			// These 27 bytes are skipped without writing, which makes the trailer 42 bytes and the
			// fixed overhead 88 bytes.
			m_strSendBuf.position(m_strSendBuf.position()+27);	// unused

			m_strSendBuf.put(szIBTAIL.getBytes());

			nowTime = System.currentTimeMillis();

			try{
				// Setting the limit to the end of the packet and rewinding makes the write send
				// exactly this packet; after a full send the position equals that limit.
				m_strSendBuf.limit(m_strSendBuf.position());
				m_strSendBuf.rewind();				
				BestEffortSend(GetSocket(), m_strSendBuf);

				nowTime = System.currentTimeMillis();
			}catch(WPSException e){
				Log.e("AWSENDER", "IBClient:: ", e);
				// IBCallback turns this negative sentinel into -10.
				return -200000000;
			}

			// Only packets over 8 KB update the timestamp that WaitIbQueueDone measures from; it
			// is stored as a truncated int.
			if(m_strSendBuf.limit() > 8*1024)  // packet size looks big enough
				m_dwLastBibTime = (int) System.currentTimeMillis();

			if( m_ulAckSerialNum!=0 && m_nIbQueueSize!=0 && !m_bNoMoreWaitAck
					&& IB_FORMAT.JPEG_FMT!=m_SelectFmt && System.currentTimeMillis()-m_dwLastBibTime>3000)
				return m_strSendBuf.position();

			// Equals the bytes sent: 88 plus the payload length.
			return m_strSendBuf.position();
		}

		return 0;
	}

	/**
	 * Acts only for a file-name source with a non-JPEG format and a rotation that is not a
	 * multiple of 360. Bits per pixel come from the byte count: a 100x50 rect with 10000 bytes
	 * gives 8*10000/50/100 = 16. The pixels in pFB are rotated in place, with the dimensions
	 * swapped for rotations that are not multiples of 180, and pFB is then rewound.
	 */
	protected void ValidateLZOPhoto(IMAGE_BLOCK pImageBlock)
	{
		if((m_nRotateDegree%360!=0)&&(m_SelectFmt!=IB_FORMAT.JPEG_FMT)&&(m_strFileName.length()>0))
		{
			Log.i("AWSENDER","IBClient:: ValidateLZOPhoto() condition is true, so start to rotate.");
			int ch = pImageBlock.rectIB.bottom - pImageBlock.rectIB.top + 1;
			int cw = pImageBlock.rectIB.right - pImageBlock.rectIB.left + 1;
			int originalBitCount = 8*pImageBlock.lBytes/ch/cw;
			short bitCount = (short)originalBitCount;
			WPSUtilJniWrapper.RotateBitmap(pImageBlock.pFB.array(), null, m_nRotateDegree%180==0 ? cw : ch, m_nRotateDegree%180==0 ? ch : cw, bitCount, m_nRotateDegree);
			pImageBlock.pFB.rewind();

			Log.i("AWSENDER","IBClient:: ValidateLZOPhoto() finished");
		}
	}

	/**
	 * A negative top means no block: the result is 0 and no frame is counted. Blocks within
	 * m_nMaxRectSize, and every JPEG block, are sent whole. Larger non-JPEG blocks are sent as
	 * horizontal strips. Byte totals go into m_ldbDataCount, and any send failure returns -10.
	 */
	protected int IBCallback(IMAGE_BLOCK pImageBlock) throws WPSException {

		int ret;
		int ret1;
		int ret2 = 0;

		if(pImageBlock.rectIB.top>=0) {
			m_nFrameCount++;

			if(pImageBlock.lBytes<=m_nMaxRectSize || IB_FORMAT.JPEG_FMT==m_SelectFmt) {
				ValidateLZOPhoto(pImageBlock);
				ret1 = WriteImageBlock(pImageBlock);
				// WriteImageBlock returns -200000000 when sending fails. The sum checks of the strips
				// below turn that into -10 as well.
				if(ret1<0)
					return -10;  // sending the block failed
				ret2+=ret1;
			}
		}

		if(pImageBlock.rectIB.top<0) {

			// there is no IB
			ret = 0;

		} else if(pImageBlock.lBytes>m_nMaxRectSize && IB_FORMAT.JPEG_FMT!=m_SelectFmt) {

			// The strips are cut by editing the rect and byte count of ImageBlockCopy.
			IMAGE_BLOCK ImageBlockCopy = new IMAGE_BLOCK(pImageBlock);
			int bottom = ImageBlockCopy.rectIB.bottom;

			int ch = ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1;
			int cw = ImageBlockCopy.rectIB.right - ImageBlockCopy.rectIB.left + 1;
			int originalBitCount = 8*ImageBlockCopy.lBytes/ch/cw;
			short bitCount = (short)originalBitCount;
			ValidateLZOPhoto(ImageBlockCopy);
			// j is the number of strips, the ceiling of lBytes / m_nMaxRectSize. Example:
			// 4,000,000 bytes with the default 1,572,864 gives j = 3.
			int j = (ImageBlockCopy.lBytes+m_nMaxRectSize-1) / m_nMaxRectSize;

			for(int i=0;i<j-1;i++) {
				// Each strip before the last has ch/j rows; with ch = 1000 and j = 3 that is 333
				// rows, covering 0-332 and then 333-665.
				ImageBlockCopy.rectIB.bottom = ImageBlockCopy.rectIB.top + ch/j - 1;
				ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1)*cw*bitCount/8;
				ret1 = WriteImageBlock(ImageBlockCopy);
			    ret2 += ret1;
				if(ret2<0)
					return -10;

				ImageBlockCopy.rectIB.top = ImageBlockCopy.rectIB.bottom + 1;
				// Only the first strip carries the block's elapsed time.
				ImageBlockCopy.lMilliseconds = 0;
			}

			// The last strip runs to the original bottom and takes the leftover rows, 666-999 (334
			// rows) in the example.
			ImageBlockCopy.rectIB.bottom = bottom;
			ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) * cw * bitCount/8;

			ret1 = WriteImageBlock(ImageBlockCopy);
			ret2 += ret1;
			if(ret2<0)
				return -10;

			m_ldbDataCount+=ret2;
			ret = ret2;

		} else {

			m_ldbDataCount+=ret2;
			ret = ret2;
		}
		return ret;
	}

	/**
	 * A window that fits the device is kept as is. Otherwise the output either stretches to the
	 * device or, with aspect kept, scales by the smaller ratio. Example: window 1920x1080 on
	 * 1280x800 gives scales 0.667 and 0.741, so the output is 1280 x 1080*1280/1920 = 720. Each
	 * IntBuffer receives one put, which the caller reads with get(0).
	 */
	protected void CalcOutputSize(int nWndWidth,
								  int nWndHeight,
								  int nDevWidth,
								  int nDevHeight,
								  boolean bMaintainAspectRatio,
								  IntBuffer nOutWidth,
								  IntBuffer nOutHeight) {

		if(nWndWidth<=nDevWidth && nWndHeight<=nDevHeight) {

			nOutWidth.put(nWndWidth);
			nOutHeight.put(nWndHeight);
		} else {

			if(bMaintainAspectRatio) {

				float fWidthScale = (float)nDevWidth/(float)nWndWidth;
				float fHeightScale = (float)nDevHeight/(float)nWndHeight;

				if(fWidthScale<fHeightScale) {

					nOutWidth.put(nDevWidth);
					nOutHeight.put(nDevWidth*nWndHeight/nWndWidth);

				} else {

					nOutHeight.put(nDevHeight);
					nOutWidth.put(nDevHeight*nWndWidth/nWndHeight);
				}

			} else {

				nOutWidth.put(nDevWidth);
				nOutHeight.put(nDevHeight);
			}
		}
	}

	/**
	 * Read by HandShake; when false, any connection is accepted without reading a reply.
	 */
	public void SetIbHandshake(boolean bIbHandshake) {
		
		m_bIbHandshake = bIbHandshake;
	}
	
	/**
	 * Clearing the map makes each new connection start with fresh handshake buffers.
	 */
	public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort, boolean bWriteOnly) throws WPSException {

		String strIP = addrHost.getHostAddress();
		
		Log.d("AWSENDER", String.format("IBClient:: OpenConnect %s %d", strIP, vecPort.size()));
		
		m_mapHandshake.clear();
		
		return super.OpenConnect(strIP, vecPort, bWriteOnly, 10);
	}

	/**
	 * A non-empty name switches to the file source. For JPEG, bpp is fixed at 32, the window size
	 * comes from the device size, the file-path encoder and ValidateLZOPhoto rotation are used,
	 * and capture starts directly rather than through the service. The name must not be null,
	 * since its length is read.
	 */
	public void SetFileName(String szFileName) {

		m_strFileName = szFileName;
		Global.dlcapPool.SetFileName(m_strFileName);
	}

	public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp) {
		m_imgBuf = imgBuf;
		m_imgBufWidth = width;
		m_imgBufHeight = height;
		m_imgBufBpp = bpp;
		Global.dlcapPool.SetImageBuffer(imgBuf, width, height, bpp);
	}
	
	/**
	 * Stored here and passed to the pool only by the next Start; the same holds for the window and
	 * screen capture settings.
	 */
	public void SetCursorMode(boolean bCursorMode) {

		m_bCursorMode = bCursorMode;
	}

	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {
		m_hCapWnd=hCapWnd;
		m_bBitBltCap=bBitBltCap;
	}

	public void SetScreenCapture(int nCapScr) {
		m_nCapScr=nCapScr;
	}

	public void Set16BitRGB(boolean bRGB565) {

		Log.d("AWSENDER", String.format("IBClient:: Set16BitRGB %s", bRGB565));
		Global.dlcapPool.Set16BitRGB(bRGB565);
	}

	/**
	 * Read in the acknowledgement condition at the end of WriteImageBlock.
	 */
	public void SetIbQueueSize(int nIbQueueSize) {
		m_nIbQueueSize = nIbQueueSize;
	}

	/**
	 * Used only by the file-name JPEG path; the other encoders use Global.nQuality.
	 */
	public void SetJpegQuality(int nJpegQuality) {
		m_nJpegQuality = nJpegQuality;
	}

	/**
	 * Becomes m_nMaxRectSize, quartered in split mode, at the next Start.
	 */
	public void SetIbBufSize(int nIbBufSize) {
		m_nIbBufSize = nIbBufSize;
	}

	public void SetAvoidScanRace(boolean bAvoidScanRace) {
		m_bAvoidScanRace = bAvoidScanRace;
	}

	public void SetCapLayer(boolean bCapLayer) {
		Global.dlcapPool.SetCapLayer(bCapLayer);
	}
	
	public void SetRectDist(int nRectDist) {
		Global.dlcapPool.SetRectDist(nRectDist);
	}

	public void SetMaxFrameTime(int nMaxFrameTime) {
		Global.dlcapPool.SetMaxFrameTime(nMaxFrameTime);
	}

	public void SetMaxFPS(int nMaxFPS) {
		Global.dlcapPool.SetMaxFPS(nMaxFPS);
	}
	
	/**
	 * When both are set and no file name is set, Start launches this service instead of starting
	 * capture directly; Stop stops it in every case.
	 */
	public void SetAndroidScreenCapService(Context packageContext, Class<?> cls) {
		
		m_SvcPkgContext = packageContext;
		m_SvcClass = cls;
	}

	/**
	 * Steps run in this order: fix bpp, stop any running capture, configure the pool, compute
	 * window and output sizes, open the pool, read the framebuffer size, store the shared state,
	 * allocate buffers and start capture. Buffer sizes depend on the framebuffer width, so
	 * allocation must follow GetFrameBufSize.
	 */
	public int Start(int nDevWidth,
					 int nDevHeight,
					 byte biDevBPP,
					 byte ucSplit,
					 IB_FORMAT SelectFmt,
					 boolean b32BppAlpha,
					 float fResizeFactor,
					 int rotateDegree,
					 TRI_BOOL tbMaintainAspectRatio
                     ) throws WPSException {

		m_SelectFmt = SelectFmt;

		if(IB_FORMAT.JPEG_FMT==SelectFmt) {
			if(m_strFileName.length()==0) {
				// -1 from the framebuffer query falls back to 32.
				biDevBPP = (byte)WPSUtilJniWrapper.getFBBPP();
				if(biDevBPP==-1)
					biDevBPP = 32;
			}
			else {
				biDevBPP = 32;
			}
		}

		Log.d("AWSENDER", String.format("IBClient:: Start devw:%d devh:%d bpp:%d split:%#2X fmt:%s 32alpha:%s",
				nDevWidth, nDevHeight, biDevBPP, ucSplit, m_SelectFmt, b32BppAlpha));

		// Stopping without waiting frees the previous capture before it is reconfigured.
		Stop(false);

		Global.dlcapPool.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		Global.dlcapPool.SetScreenCapture(m_nCapScr);

		Global.dlcapPool.SetCursorMode(m_bCursorMode);
		
		m_nRotateDegree= rotateDegree;
		Global.dlcapPool.SetRotateDegree(m_nRotateDegree);
		Global.dlcapPool.SetSelectFmt(m_SelectFmt);

		// Evaluate capture window size
		int nWndWidth;
		int nWndHeight;

		if(m_strFileName.length()==0) {
			
			IntBuffer w = IntBuffer.allocate(1);
			IntBuffer h = IntBuffer.allocate(1);
			Global.dlcapPool.GetWindowSize(w, h);
			nWndWidth = w.get(0);
			nWndHeight = h.get(0);
		}
		else {
			nWndWidth = nDevWidth;
			nWndHeight = nDevHeight;
		}

		// The compound assignment truncates the float product back to int: 1920 * 0.5 = 960.
		nWndWidth *= fResizeFactor;
		nWndHeight *= fResizeFactor;

		int nXOffset=0;
		int nYOffset=0;
		// Split values 1 to 4 pick a quadrant of half the device size: 2 shifts x, 3 shifts y, 4
		// shifts both. Example: a 1280x800 device with split 4 gives offset (640,400) and a
		// 640x400 area. Any other value uses the full device.
		if( ucSplit>=1 && ucSplit<=4 ) {

			switch(ucSplit) {
			case 1:
				break;

			case 2:
				nXOffset=nDevWidth/2;
				break;

			case 3:
				nYOffset=nDevHeight/2;
				break;

			case 4:
				nXOffset=nDevWidth/2;
				nYOffset=nDevHeight/2;
				break;

			default:
				break;
			}

			nDevWidth /= 2;
			nDevHeight /= 2;
		}

		IntBuffer nOutWidth = IntBuffer.allocate(1);
		IntBuffer nOutHeight = IntBuffer.allocate(1);
		
		boolean bMaintainAspectRatio;
		if(tbMaintainAspectRatio==TRI_BOOL.TRUE) {
			
			bMaintainAspectRatio = true;
		}
		else if(tbMaintainAspectRatio==TRI_BOOL.FALSE) {
			
			bMaintainAspectRatio = false;
		}
		else {
			if(ucSplit>=1 && ucSplit<=4) {
				
				bMaintainAspectRatio = false;
			}
			else
			{
				bMaintainAspectRatio = true;
			}
		}
                
		CalcOutputSize(
			nWndWidth,
			nWndHeight,
			nDevWidth,
			nDevHeight,
			bMaintainAspectRatio,
			nOutWidth,
			nOutHeight);

		// The output is centred: a 1280x720 output on a 1280x800 area adds 40 to y.
		nXOffset += (nDevWidth-nOutWidth.get(0))/2;
		nYOffset += (nDevHeight-nOutHeight.get(0))/2;

		Log.d("AWSENDER", String.format("IBClient:: Start CalcSize x:%d y:%d wndw:%d wndh:%d outw:%d outh:%d",
				nXOffset, nYOffset, nWndWidth, nWndHeight, nOutWidth.get(0), nOutHeight.get(0)));
         
        Global.dlcapPool.SetBitCount(biDevBPP);
		
		// Passing IBCallbackAdaptor makes the engine deliver blocks to IBCallback.
		Global.dlcapPool.Open(IBCallbackAdaptor, null, nOutWidth.get(0), nOutHeight.get(0));
		Log.v("AWSENDER", String.format("IBClient:: Start driverless screen capture engine."));
		IntBuffer wb = IntBuffer.allocate(1);
		IntBuffer hb = IntBuffer.allocate(1);
		Global.dlcapPool.dlcap.GetFrameBufSize(wb, hb);

		// The framebuffer width, not the output width, sizes the source buffer and clips JPEG
		// rects.
		m_nFbWidth = wb.get(0);
		int nFbHeight = hb.get(0);

		m_nDevWidth = nDevWidth;
		m_nDevHeight = nDevHeight;
		m_ulAckSerialNum = 0; // IB ack serial number
		m_ulSerialNum = 0;
		m_ucSplit = ucSplit;
		m_biDevBPP = biDevBPP;
		m_b32BppAlpha = b32BppAlpha;
		m_nXOffset = nXOffset;
		m_nYOffset = nYOffset;
		m_nOutWidth = nOutWidth.get(0);
		m_nOutHeight = nOutHeight.get(0);

		if(ucSplit>=1 && ucSplit<=4) {
			// Default example: 1,572,864 / 4 = 393,216 bytes per block.
			m_nMaxRectSize = m_nIbBufSize/4;
		} else {
			m_nMaxRectSize = m_nIbBufSize;
		}

		m_nFrameCount = 0;
		m_ldbDataCount = 0;

		try {
			
			if(IB_FORMAT.LZO_FMT==m_SelectFmt)
			{
				// FbSize is the smaller of the maximum block and a whole frame. Example FbSize
				// 393,216: overhead = 49151 + 24576 + 67 + 3 = 73,797, so the compression buffer
				// needs 467,013 bytes. Existing buffers are reused when they are large enough.
				int FbSize = Math.min(m_nMaxRectSize, m_nFbWidth*nOutHeight.get(0)*biDevBPP/8);
				m_nOverheadSize = ((FbSize>49151) ? 49151 : FbSize) + FbSize/16 + 64 + 3;
				m_nOverheadSize += 3;
				if(m_strCmpBuf.capacity() < (m_nOverheadSize + FbSize))
					m_strCmpBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
				else
					m_strCmpBuf.clear();

				// A packet holds the compressed block, which may grow past FbSize, and 88 header
				// and trailer bytes; the headroom above covers both.
				if(m_strSendBuf.capacity() < (m_nOverheadSize + FbSize))
					m_strSendBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
				else
					m_strSendBuf.clear();

				if(m_strWrkMem.capacity() < 65536)
					m_strWrkMem = ByteBuffer.allocate(65536);
				else
					m_strWrkMem.clear();
			}
			else
			{
				// Dropping the old buffers and calling System.gc before allocating lowers peak
				// memory. The source buffer holds a full frame (1280x720 at 32 bpp gives 3,686,400
				// bytes), and the other two get half that.
				if(m_strSrcBuf!=null)
					m_strSrcBuf=null;
				if(m_strCmpBuf!=null)
					m_strCmpBuf=null;
				if(m_strSendBuf!=null)
					m_strSendBuf=null;
				System.gc();

				m_strSrcBuf = ByteBuffer.allocate(m_nFbWidth*nOutHeight.get(0)*biDevBPP/8);
				m_strCmpBuf = ByteBuffer.allocate(m_strSrcBuf.capacity()/2);
				m_strSendBuf = ByteBuffer.allocate(m_strSrcBuf.capacity()/2);
			}
			
		} catch (Exception e) { 
			
			Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		
		} catch (OutOfMemoryError e) {
			
			Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		Log.d("AWSENDER", String.format("IBClient:: Start vars fbw:%d fbh:%d maxfb:%d", 
				m_nFbWidth, nFbHeight, m_nMaxRectSize));

		// Direct capture is used for a file source or when no service is configured; if it fails
		// to start, IB_START_SCR_CAP is thrown.
		if(m_strFileName.length()>0 || m_SvcPkgContext==null || m_SvcClass==null) {
			if(!Global.dlcapPool.dlcap.Start())
				throw new WPSException(Error.IB_START_SCR_CAP, null, null, null);
		} else {
			m_SvcPkgContext.startService(new Intent(m_SvcPkgContext, m_SvcClass));
		}

		return RETURN(0);
	}

	/**
	 * Sleeps until one second after the last large packet: a packet 300 ms ago gives a 700 ms
	 * sleep. If more than a second has passed, nSleepTime is at most 0 and no sleep happens.
	 */
	protected void WaitIbQueueDone(boolean bWaitIbQueueDone) throws WPSException {
		
		if(!bWaitIbQueueDone)
			return;
		
		// m_dwLastBibTime holds the truncated millisecond clock, so compare in int arithmetic
		int nSleepTime = 1000 - ((int)System.currentTimeMillis()-m_dwLastBibTime);
		if( nSleepTime>0 && nSleepTime<=1000 ) {
			try {
				TimeUnit.MILLISECONDS.sleep(nSleepTime);
			} catch (InterruptedException e) {
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
			}
		}
	}

	/**
	 * m_bNoMoreWaitAck is true only during shutdown. A null engine counts as stopped, and close
	 * and wait run only when capture is active. The service stop happens whatever the capture
	 * state.
	 */
	public int Stop(boolean bWaitIbQueueDone) throws WPSException {

		Log.d("AWSENDER", String.format("IBClient:: Stop %s", GetStatus()));

		m_bNoMoreWaitAck = true;
		
		FrameBufferBase.STATUS bStop;
		if(Global.dlcapPool.dlcap==null)
			bStop = FrameBufferBase.STATUS.STATUS_STOP;
		else
			bStop = Global.dlcapPool.dlcap.GetStatus();

		if(FrameBufferBase.STATUS.STATUS_STOP!=bStop) {
			
			Global.dlcapPool.dlcap.Close();
			
			WaitIbQueueDone(bWaitIbQueueDone);
		}

		m_bNoMoreWaitAck = false;

		if(m_SvcPkgContext!=null && m_SvcClass!=null)
			m_SvcPkgContext.stopService(new Intent(m_SvcPkgContext, m_SvcClass));
		
		return RETURN(0);
	}

	/**
	 * The engine must already exist (Start has opened it); otherwise the call throws
	 * NullPointerException.
	 */
	public int Pause() {

		Log.d("AWSENDER", String.format("IBClient:: Pause %s", GetStatus()));

		Global.dlcapPool.dlcap.Pause();

		return RETURN(0);
	}

	public void RefreshScreenImage() throws WPSException {

		Log.v("AWSENDER", String.format("IBClient:: RefreshScreenImage"));
		Global.dlcapPool.dlcap.RefreshScreen();
	}

	public void SetCursorPosition(POINT point) {

		Log.d("AWSENDER", String.format("IBClient:: SetCursorPosition (%d,%d)", point.x, point.y));
		Global.dlcapPool.dlcap.SetCursorPosition(point);
	}

	/**
	 * The socket state is checked first; a connected client with no engine reports STOP.
	 */
	public STATUS GetStatus() {

		STATUS status;

		if(IsConnected()) {

			if(Global.dlcapPool.dlcap!=null) {
				
				switch(Global.dlcapPool.dlcap.GetStatus()) {
				case STATUS_STOP:
					status = STATUS.STATUS_STOP;
					break;
				case STATUS_PLAY:
					status = STATUS.STATUS_PLAY;
					break;
				case STATUS_PAUSE:
					status = STATUS.STATUS_PAUSE;
					break;
				default:
					status = STATUS.STATUS_DISCONNECTED;
					break;
				}
				
			} else {
				status = STATUS.STATUS_STOP;
			}
			
		} else {
			status = STATUS.STATUS_DISCONNECTED;
		}

		return status;
	}

	/**
	 * Start resets this. Every block with top >= 0 counts, including blocks whose send failed.
	 */
	public int GetFrameCount() {

		return m_nFrameCount;
	}

	/**
	 * Bytes sent since Start, summed by IBCallback; failed blocks add nothing.
	 */
	public long GetDataCount() {

		return m_ldbDataCount;
	}

	/**
	 * Stop errors are logged and swallowed so that the socket still closes.
	 */
	@Override
	public void CloseConnect() {

		Log.d("AWSENDER", String.format("IBClient:: CloseConnect"));

		try {
			Stop(false);
		} catch (WPSException e) {
			Log.e("AWSENDER", "IBClient:: ", e);
		}
		
		super.CloseConnect();
	}

	@Override
	public void OnConnectClose() {
		
		Log.w("AWSENDER", String.format("IBClient:: IB socket disconnected!"));
		super.OnConnectClose();
		
	}
	
	/**
	 * The base handshake runs first and its result is ignored. When enabled, up to 12 bytes are
	 * read with a 10-second timeout into a buffer kept per socket, so a partial read returns -1
	 * and a later call keeps filling the same buffer. The full reply must be "wppib", two zeros,
	 * IB_ACK and four zeros.
	 */
	@Override
	protected int HandShake(SocketChannel sock) {
		
		super.HandShake(sock);
		
		int nRet =-1;
		if(!m_bIbHandshake)
			return 0;
		
		if(m_mapHandshake.get(sock)==null)
			m_mapHandshake.put(sock, ByteBuffer.allocate(12));
		
		int nLen;
		try {
			nLen = ReadSocketTimeout(sock, m_mapHandshake.get(sock), 10000);
			if(nLen==0)
				return -1;
		} catch (WPSException e) {
			return nRet;
		}
		
		byte[] sample = new byte[12];
		sample[0]='w';
		sample[1]='p';
		sample[2]='p';
		sample[3]='i';
		sample[4]='b';
		sample[7]=IBClient.IB_ACK;
		
		ByteBuffer bb = ByteBuffer.wrap(sample);
		// No remaining space means all 12 bytes have arrived. ByteBuffer.equals then compares
		// bytes from position 0 after the rewind.
		if(!m_mapHandshake.get(sock).hasRemaining())
		{
			m_mapHandshake.get(sock).rewind();
			if(m_mapHandshake.get(sock).equals(bb))
			{
				Log.i("AWSENDER", "IBClient:: IB connection handshake OK!");
				nRet=0;
			}
		}
		
		return nRet;
		
	}

	protected int m_nCapScr;

	protected int m_nDevWidth;
	protected int m_nDevHeight;
	protected int m_nFbWidth;
	/**
	 * Reset to 0 by Start and tested in the acknowledgement condition of WriteImageBlock.
	 */
	protected int m_ulAckSerialNum;
	protected int m_ulSerialNum;
	protected byte m_ucSplit;
	protected byte m_biDevBPP;
	protected boolean m_b32BppAlpha;
	protected int m_nXOffset;
	protected int m_nYOffset;
	protected int m_nOutWidth;
	protected int m_nOutHeight;
	/**
	 * Byte limit above which non-JPEG blocks are split into strips.
	 */
	protected int m_nMaxRectSize;
	protected IB_FORMAT m_SelectFmt;

	protected View m_hCapWnd = null;
	protected boolean m_bBitBltCap = false;
	protected boolean m_bCursorMode = true;

	protected String m_strFileName = "";

	/**
	 * Truncated millisecond clock of the last packet over 8 KB; time differences with it are taken
	 * in int arithmetic.
	 */
	protected int m_dwLastBibTime = 0;
	protected boolean m_bNoMoreWaitAck = false;

	protected int m_nIbQueueSize = 4;
	protected int m_nJpegQuality = 85;
	/**
	 * 1,572,864 bytes.
	 */
	protected int m_nIbBufSize = 3*512*1024;

	protected int m_nFrameCount = 0;
	protected long m_ldbDataCount = 0; 

	protected boolean m_bIbHandshake=false;
	protected HashMap<SocketChannel, ByteBuffer> m_mapHandshake = new HashMap<SocketChannel, ByteBuffer>();
	protected boolean m_bAvoidScanRace = true;

	protected int m_nRotateDegree=0;

	protected DLCAP_IB_FUNC IBCallbackAdaptor = new DLCAP_IB_FUNC();

	protected Context m_SvcPkgContext = null;
	protected Class<?> m_SvcClass = null;

	protected ByteBuffer m_imgBuf = null;
	protected int m_imgBufWidth = 0;
	protected int m_imgBufHeight = 0;
	protected int m_imgBufBpp = 16;
	
	/**
	 * Set only for LZO_FMT; gives the offset of the source data within the compression array.
	 */
	int m_nOverheadSize;

	/**
	 * Zero-capacity buffers make the first LZO Start allocate all three.
	 */
	protected ByteBuffer m_strSrcBuf = ByteBuffer.allocate(0);
	protected ByteBuffer m_strCmpBuf = ByteBuffer.allocate(0);
	protected ByteBuffer m_strWrkMem = ByteBuffer.allocate(0);
	protected ByteBuffer m_strSendBuf = ByteBuffer.allocate(0);
}
