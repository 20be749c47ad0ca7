package com.telverel.wps;

import java.nio.ByteBuffer;

import android.util.Log;

/**
 * Holds the handler that reads one command's payload off the socket. Until one is set,
 * performRecvData logs and returns 1, since 0 would read as a closed connection.
 */
class RecvDataPtr
{
	interface RecvData
	{
		int function(ByteBuffer strBuffer) throws WPSException;
	}

	private RecvData onRecvDataListener;

	public void setOnEventListener(RecvData f)
	{
		onRecvDataListener = f;
	}

	public int performRecvData(ByteBuffer strBuffer) throws WPSException
	{
		if (onRecvDataListener == null) {
			Log.v("AWSENDER", "ProtocolBase:: RecvUnknownData");
			return 1;
		}
		return onRecvDataListener.function(strBuffer);
	}
}
