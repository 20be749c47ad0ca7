package com.telverel.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps Wi-Fi awake while held. Releasing a lock that is not held does nothing.
 */
public class WifiLock
{
	private final WifiManager.WifiLock m_Lock;

	public WifiLock(Context ctx, String tag)
	{
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		m_Lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
		m_Lock.setReferenceCounted(false);
	}

	public void acquire()
	{
		m_Lock.acquire();
	}

	public void release()
	{
		if (m_Lock.isHeld())
			m_Lock.release();
	}
}
