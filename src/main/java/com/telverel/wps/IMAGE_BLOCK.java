/*
 * Describes one block of frame pixels handed to an image-block callback: its buffer, byte count,
 * rectangle, color format and serial numbering. The copy constructor copies references, so the new
 * block shares pFB and rectIB with the source.
 */
package com.telverel.wps;

import com.telverel.util.RECT;

import java.nio.ByteBuffer;

public class IMAGE_BLOCK {
	ByteBuffer pFB;
	int lMilliseconds;
	int lBytes;
	RECT rectIB = new RECT(0, 0, 0, 0);
	boolean bRefresh;
	boolean bClear;
	short usIbSerialNum = 1;
	short usIbTotalNum = 1;
	FrameBufferBase.COLOR_FORMAT nColorFormat;
	
	IMAGE_BLOCK() {
		
	}
	
	IMAGE_BLOCK(IMAGE_BLOCK ib) {
		pFB = ib.pFB;
		lMilliseconds = ib.lMilliseconds;
		lBytes = ib.lBytes;
		rectIB = ib.rectIB;
		bRefresh = ib.bRefresh;
		bClear = ib.bClear;
		usIbSerialNum = ib.usIbSerialNum;
		usIbTotalNum = ib.usIbTotalNum;
		nColorFormat = ib.nColorFormat;
	}
}
