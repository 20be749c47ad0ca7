package com.telverel.wps;

/**
 * The WPSClient that the app's client extends. It keeps whether remote input was set up for the
 * receiver's keyboard and mouse events; CleanUpInput releases it before a logout.
 */
public class AwRdpProvider extends WPSClient {
	public boolean m_bIsInputInitial = false;

	public AwRdpProvider() throws WPSException {
		super();
	}

	public void CleanUpInput() {
		m_bIsInputInitial = false;
	}
}
