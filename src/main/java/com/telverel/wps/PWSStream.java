/*
 * Drives a native stream server through PWSJniWrapper, with one wrapper built by the constructor
 * and shared by every method. Initialize stores the port and starts a thread whose only work is
 * the PWSInit call on that port. Start registers a video file and writes the stream path the
 * native side returns into the caller's buffer, Stop deregisters it, and Shutdown closes the
 * server. A failed registration or shutdown surfaces as a WPSException.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.PWSJniWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PWSStream extends AWErrorHandler 
{
	protected Thread m_pHttpServerThread = null;
	protected PWSJniWrapper pws = null;
	protected int myPort = 0;
	
	PWSStream() throws Exception
	{
           pws = new PWSJniWrapper();
	}
	public static boolean IsPwsReady(short usPort) throws WPSException
	{
		return true;
	}
	protected void HttpServerThread(ThreadGroup pGroup, String tname) 
	{
		// PWSInit runs on this thread, so Initialize returns without waiting for it to finish.
		m_pHttpServerThread = new Thread(pGroup, tname) {
			@Override
			public void run () {
				Log.v("AWSENDER", "PWSStream:: HttpServerThread begin");
				pws.PWSInit(myPort);
				Log.v("AWSENDER", "PWSStream:: HttpServerThread end");
			}
         }; 
	     m_pHttpServerThread.start(); 
	}
	
	public int Initialize(short usPort) throws WPSException
	{
		myPort = usPort;
		HttpServerThread(null, "HttpServerThread");
		for(int i = 0; i < 10; ++i)
		{
			// First check if PWS had been initialized before;
			if(IsPwsReady(usPort))  
				return RETURN(0);
		}
		throw new WPSException(Error.VFS_PWSINIT, 
				                String.format("%d", usPort),
							    null,
					            null
					            );
   }
	
	public int Start(String szVideoFile, ByteBuffer strStreamPath) throws WPSException
	{
		byte szBuf[] = new byte[512];
		// The native side fills szBuf with the stream path as a zero-terminated byte string; a
		// false result means the file was not registered.
		if(false == pws.PWSRegister(szVideoFile, szBuf))
		{
			throw new WPSException(Error.VFS_REGISTER, 
								   szVideoFile,
								   null,
								   null
                                   );
		}
	  // The length is counted up to the first zero byte, so a zero must lie within the 512 bytes.
	  int nLen = 0;
	  while(szBuf[nLen] != 0) nLen++;
	
		((Buffer) strStreamPath).clear();
		// strStreamPath must be backed by an array at least nLen long; the whole array is zeroed
		// first so no bytes of an earlier, longer path remain past the new limit.
		Arrays.fill(strStreamPath.array(), (byte)0);
		System.arraycopy(szBuf, 0, strStreamPath.array(), 0, nLen);
		((Buffer) strStreamPath).limit(nLen);
        return RETURN(0);
	}
	
	public int Stop(String szVideoFile) throws WPSException
	{
		// A failed deregistration also returns 0, without throwing.
		if(true == pws.PWSDeregister(szVideoFile))
		   return RETURN(0);
		
		return 0;
	}
	
	public int Shutdown() throws WPSException
	{
		boolean bSuccess = pws.PWSShutdown();
		if(!bSuccess)
		{
			throw new WPSException(Error.VFS_SHUTDOWN, 
	                   	           null,
						  	       null,
						           null
                  	        ); 

		}
		return RETURN(0);

	}
	
	public boolean IsStopFinished()
	{
		return true;
	}
}
