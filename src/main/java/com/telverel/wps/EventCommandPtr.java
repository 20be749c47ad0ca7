/*
 * Holds one optional handler for an incoming command buffer. Until setOnEventListener is called,
 * performEventCommand logs a warning and returns -1. After that, the buffer goes to the handler,
 * and its result or WPSException is passed back.
 */
package com.telverel.wps;

import android.util.Log;

class EventCommandPtr
{
	interface EventCommand
	{
        int function(byte[] buff) throws WPSException;
	}
	
	
	private EventCommand     		onEventCommandListener;
	private boolean 				m_bUnknownCommand = true;	

	public boolean isUnknowCommand()
	{
		return m_bUnknownCommand;
	}	
	
	public void setOnEventListener(EventCommand f) 
	{
		onEventCommandListener = f;	
		m_bUnknownCommand = false;
	}
	
	public int performEventCommand(byte[] buffer) throws WPSException
	{
        int nRet;
		if (isUnknowCommand()) 
		{
			Log.w("AWSENDER", "ProtocolBase:: OnUnknownCommand");
			nRet = -1;
		} 
		else
			nRet = onEventCommandListener.function(buffer);				
		
		return nRet;
	}	
}
