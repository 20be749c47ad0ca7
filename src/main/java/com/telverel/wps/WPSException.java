package com.telverel.wps;

/**
 * A library error: one of the codes of Error.java, with up to two arguments for the %s of its
 * message, and the exception that caused it, if any.
 */
public class WPSException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int m_nErrorCode;
	private final String m_szArg1;
	private final String m_szArg2;

	public WPSException(int nErrorCode, String szArg1, String szArg2, Throwable cause)
	{
		super(cause);
		m_nErrorCode = nErrorCode;
		m_szArg1 = szArg1;
		m_szArg2 = szArg2;
	}

	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	/**
	 * The table entry of the code, formatted with the arguments. Codes the table lacks, such as
	 * JAVA_EXCEPTION, tell the cause instead.
	 */
	@Override
	public String getMessage()
	{
		for (ErrorStringEntry entry : Error.ERROR_STRING_TABLE) {
			if (entry.nErrorCode == m_nErrorCode)
				return String.format(entry.szErrorString, m_szArg1, m_szArg2);
		}
		if (getCause() != null)
			return getCause().toString();
		return String.format("Error %d", m_nErrorCode);
	}
}
