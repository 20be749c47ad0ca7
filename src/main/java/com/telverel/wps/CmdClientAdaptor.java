package com.telverel.wps;

import android.util.Log;

/**
 * Hands CmdClient's events on to the WPSClient that owns it, as IBClientAdaptor does for the
 * image-block channel. Each hook runs CmdClient's own handling first and returns its ack.
 */
public class CmdClientAdaptor extends CmdClient {
	protected Object m_pEventUser;

	CmdClientAdaptor() throws WPSException {
		super();
	}

	public void SetEventUser(Object pEventUser) {
		m_pEventUser = pEventUser;
	}

	private WPSClient User() {
		return (WPSClient) m_pEventUser;
	}

	@Override
	public int OnStartPlayImage(byte pucSplit) {
		int nRet = super.OnStartPlayImage(pucSplit);
		User().OnStartPlayImage(pucSplit);
		return nRet;
	}

	@Override
	public int OnStopPlayImage(byte pucSplit) {
		int nRet = super.OnStopPlayImage(pucSplit);
		User().OnStopPlayImage(pucSplit);
		return nRet;
	}

	@Override
	public int OnChangeValue(byte[] sName, byte[] sValue) {
		int nRet = super.OnChangeValue(sName, sValue);
		User().OnChangeValue(sName, sValue);
		return nRet;
	}

	@Override
	public int OnDeviceNotice(byte[] pucMSG_CODE) {
		int nRet = super.OnDeviceNotice(pucMSG_CODE);
		User().OnDeviceNotice(pucMSG_CODE);
		return nRet;
	}

	@Override
	public int OnStopVideo(byte ucVTYPE, byte[] szURL, byte[] STOP_INFO) {
		int nRet = super.OnStopVideo(ucVTYPE, szURL, STOP_INFO);
		User().OnStopVideo(STOP_INFO);
		return nRet;
	}

	@Override
	public int OnRelayCommand(byte[] pCmdData) {
		int nRet = super.OnRelayCommand(pCmdData);
		User().OnRelayCommand(pCmdData);
		return nRet;
	}

	@Override
	public int OnKeyboardCommand(byte[] pCmdData) {
		int nRet = super.OnKeyboardCommand(pCmdData);
		User().OnKeyboardCommand(pCmdData);
		return nRet;
	}

	@Override
	public int OnMouseCommand(byte[] pCmdData) {
		int nRet = super.OnMouseCommand(pCmdData);
		User().OnMouseCommand(pCmdData);
		return nRet;
	}

	@Override
	public int OnStringInput(byte[] pCmdData) {
		int nRet = super.OnStringInput(pCmdData);
		User().OnStringInput(pCmdData);
		return nRet;
	}

	/**
	 * Closes the command socket first, so that the WPSClient's Logout finds it disconnected and
	 * sends nothing more.
	 */
	@Override
	protected void OnConnectClose() {
		Log.v(Global.szLogTag, "CmdClientAdaptor:: OnConnectClose()");
		if (IsConnected()) {
			super.OnConnectClose();
			User().m_nErrorCode = m_nErrorCode;
			User().m_pReuseObject = this;
			User().OnConnectClose();
		}
	}
}
