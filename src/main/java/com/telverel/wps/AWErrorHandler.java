package com.telverel.wps;

/**
 * Keeps the last error code of an object. RETURN stores the code and returns it, so a caller can
 * read it back later with GetErrorCode.
 */
public class AWErrorHandler
{
	protected int m_nErrorCode = 0;

	public int GetErrorCode()
	{
		return m_nErrorCode;
	}

	protected int RETURN(int nErrorCode)
	{
		m_nErrorCode = nErrorCode;
		return nErrorCode;
	}

	protected void SET_ERR(int nErrorCode)
	{
		m_nErrorCode = nErrorCode;
	}
}
