/*
 * Holds frame-buffer settings: setData rewinds the buffer and reads width and height as shorts,
 * then bits per pixel and color space as bytes, then 15 reserved bytes, 21 bytes in the buffer's
 * byte order.
 */
package com.telverel.wps;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SET_FB 
{
	SET_FB()
	{
		
	}
	SET_FB(short usWidth, short usHeight, byte ucActualBpp, byte ucColorSpace)
	{
		m_usWidth = usWidth;
		m_usHeight = usHeight;
		m_ucActualBpp = ucActualBpp;
		m_ucColorSpace = ucColorSpace;
	}
	short m_usWidth;
	short m_usHeight;	
	byte m_ucActualBpp;	
	byte m_ucColorSpace;	
	byte Reserved[] = new byte[15];
	
	public void setData(ByteBuffer bb) throws Exception
	{
		((Buffer) bb).rewind();
		m_usWidth = bb.getShort();
		m_usHeight = bb.getShort();
		m_ucActualBpp = bb.get();
		m_ucColorSpace = bb.get();
		bb.get(Reserved, 0, Reserved.length);
	}
}
