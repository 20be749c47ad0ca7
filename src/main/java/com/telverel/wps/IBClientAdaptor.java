/*
 * Passes an IBClient connection close on to the WPSClient held as event user, with the error code
 * and this adaptor.
 */
package com.telverel.wps;

import android.util.Log;

public class IBClientAdaptor extends IBClient {
	protected Object m_pEventUser;
	
	IBClientAdaptor() throws WPSException {
		super();
	}
	
	public void SetEventUser(Object pEventUser) {
		m_pEventUser = pEventUser;
	}
	
	@Override
	public void OnConnectClose() {		
		Log.v(Global.szLogTag, "IBClientAdapter:: OnConnectClose()");
		if (IsConnected()) {
			super.OnConnectClose();
			
			// A client already disconnected gets no report; m_pEventUser must be a WPSClient given
			// through SetEventUser, or the cast fails.
			if (WPSClient.STATUS.STATUS_DISCONNECTED == ((WPSClient) m_pEventUser).GetStatus())
				return;
			
			((WPSClient) m_pEventUser).m_nErrorCode = m_nErrorCode;
			((WPSClient) m_pEventUser).m_pReuseObject = this;
			((WPSClient) m_pEventUser).OnSendIBError();
		}
	}
}
