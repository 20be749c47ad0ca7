/*
 * Wraps a PWSStream with a static reference count so several users can share one local stream
 * server, or can use transcode mode, where the local server is not started. Initialize either
 * bumps the count, refuses transcode while the server is shared, or shuts the old server and
 * starts a new one. Start and Stop register and deregister one file and both require Initialize
 * first. Shutdown closes the server only once the count has dropped below one.
 */
package com.telverel.wps;

import android.util.Log;

import java.nio.ByteBuffer;

public class VideoFileStream extends AWErrorHandler 
{
	protected PWSStream pws = null;
	/**
	 * Static, so every instance shares it, while m_bInit and m_bIsPlaying are per instance.
	 */
	protected static int c_nRefCount = 0;
	protected boolean m_bTranscode = false;
	protected boolean m_bInit = false;
	protected short m_usPort = 0;
	protected boolean m_bIsPlaying;
	
	VideoFileStream()
			throws WPSException
			{
			    try {
			    	pws = new PWSStream();
			    }
			    catch(Exception e)
			    {
					throw new WPSException(Error.JAVA_EXCEPTION, 
							                null,
										    null,
								            e
								            );
			    }
		}
	@Override
	protected void finalize() throws Throwable {
		// Runs at garbage collection and shuts the wrapped server regardless of the reference
		// count.
		pws.Shutdown();	//In case shutdown has not been called manually		
		super.finalize();
	}
	
	//bTranscode: when true, the local pws is not used
	public int Initialize(short usPort, boolean bTranscode) 
		throws WPSException
	{
		Log.d("AWSENDER", String.format("VideoFileStream:: Initialize %d %s %s %d",usPort,m_bInit,bTranscode,c_nRefCount));
		
		int nRet = -1;
		// Reuse the video stream server if it is already initialized;
		if(m_bInit && !bTranscode && !m_bTranscode) {
			c_nRefCount++;
			Log.d("AWSENDER", String.format("VideoFileStream:: vfs bypass init, ref count = %d\n", c_nRefCount));
			return RETURN(0);   // ref count greater than 1
		}
		else if (bTranscode && !m_bTranscode && c_nRefCount > 0)
		{
			throw new WPSException(Error.VFS_MULTI_INSTANCE,
					                null,
			                        null,
			                        null
			                        );
		}
		
		// Close previous pws
		pws.Shutdown();
		
		m_bTranscode = bTranscode;
		m_usPort = usPort;
		
		// In transcode mode nothing is started, m_bInit is left unchanged and -1 is returned.
		if (!bTranscode) {
			try {
				nRet = pws.Initialize(usPort);
				m_bInit = true;
				c_nRefCount = 1;
				Log.d("AWSENDER", String.format("VideoFileStream:: vfs init ok, ref count=1,usPort=%d",usPort));
			} catch (WPSException e) {
				m_bInit = false;
				c_nRefCount = 0;
				m_bIsPlaying = false;
				Log.d("AWSENDER", String.format("VideoFileStream:: vfs init fail, ref count=0"));
				throw e;
			}
	    }			
		return nRet;
	}
	
	public int Start(String szVideoFile,
									ByteBuffer strStreamPath)
			throws WPSException
	{
		Log.d("AWSENDER", String.format("VideoFileStream:: Start in %s",szVideoFile));
		int nRet = -1;
		if (!m_bInit) {
			// Initialize has to be called first before 'Start';
			throw new WPSException(Error.VFS_SVR_NOT_RUNNING,
									null,
									null,
									null
								   );
		}
		
		// A second Start while playing returns 0 without registering szVideoFile.
		if(m_bIsPlaying == true)
				return RETURN(0);
		
		Log.d("AWSENDER", String.format("VideoFileStream:: Start out %s",strStreamPath));
		if (!m_bTranscode) {
			// Local pws;
			try {
				nRet = pws.Start(szVideoFile, strStreamPath);
				if(nRet == 0)
				  m_bIsPlaying = true;
			} catch(WPSException e) {
				m_bIsPlaying = false;
				// The native error's text is folded into the message of a new VFS_REGISTER
				// exception.
				throw new WPSException(Error.VFS_REGISTER, 
						                String.format("bTranscode=%s, pws(t) err=%s", m_bTranscode, e),
						                null,
							            null);
			}
		}
	
		return RETURN(0);
	}
	
	
	public int Stop(String szVideoFile) 
		throws WPSException {
		
		Log.d("AWSENDER", String.format("VideoFileStream:: Stop %s",szVideoFile));
		
		int ret = 0;
		if(!m_bInit) {
			// Stop without initialting the pws;
			throw new WPSException(Error.VFS_SVR_NOT_RUNNING,
								null,
								null,
								null
							);
		}
		
		if(m_bIsPlaying != true)
			return RETURN(ret);
		
		if (!m_bTranscode) {
			try {
				// The count drops and playing is cleared whether pws.Stop succeeds or throws.
				ret = pws.Stop(szVideoFile);
				Log.d("AWSENDER", String.format("VideoFileStream:: vfs stop, ref count = %d", c_nRefCount));
				c_nRefCount--;
				m_bIsPlaying = false;
			} catch (WPSException e) {
				c_nRefCount--;
				m_bIsPlaying = false;
				Log.d("AWSENDER", String.format("VideoFileStream:: vfs stop, ref count = %d", c_nRefCount));
				throw e;
			}
		}
		
		return ret;
	}

	public int Shutdown() 
			throws WPSException {
		Log.d("AWSENDER", String.format("VideoFileStream:: Shutdown %s %d",m_bInit,c_nRefCount));
		
		int ret = 0;
		if (!m_bInit) {
			return RETURN(ret);
		}
		
		m_bInit = false;
		
		if (!m_bTranscode) {
			// The native server is shut only when no reference remains; m_bInit is already cleared
			// either way.
			if(c_nRefCount < 1) {
				ret = pws.Shutdown();
			}
		}
		
		return RETURN(ret);
	}
	
	public boolean IsStopFinished()
	{
		// In transcode mode no local stop is pending, so the answer is always true.
		return (m_bTranscode ? true : pws.IsStopFinished());
	}	
}
