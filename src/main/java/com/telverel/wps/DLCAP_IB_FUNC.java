package com.telverel.wps;

import android.util.Log;

/**
 * Holds the callback through which the capture hands each image block to the sender. Until one
 * is set, performFunction logs a warning and returns -1.
 */
public class DLCAP_IB_FUNC
{
	public interface Function
	{
		int function(IMAGE_BLOCK pImageBlock, byte[] parameter) throws WPSException;
	}

	private Function onFunctionListener;

	public void setOnFunctionListener(Function f)
	{
		onFunctionListener = f;
	}

	public int performFunction(IMAGE_BLOCK pImageBlock, byte[] pParameter) throws WPSException
	{
		if (onFunctionListener == null) {
			Log.w("AWSENDER", "DLCAP_IB_FUNC:: no function");
			return -1;
		}
		return onFunctionListener.function(pImageBlock, pParameter);
	}
}
