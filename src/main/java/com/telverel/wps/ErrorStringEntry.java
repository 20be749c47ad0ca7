package com.telverel.wps;

/**
 * One row of Error.ERROR_STRING_TABLE: an error code and its message format.
 */
public class ErrorStringEntry
{
	public final int nErrorCode;
	public final String szErrorString;

	public ErrorStringEntry(int nErrorCode, String szErrorString)
	{
		this.nErrorCode = nErrorCode;
		this.szErrorString = szErrorString;
	}
}
