package com.telverel.photosender;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.WPSClient;

import java.io.OutputStream;

/**
 * The screen-capture server (awscreencap, copied with busybox into the files folder by
 * MainApplication) and the engineer preferences (R.xml.eng_preferences).
 */
public class Tools {
	/** The shell that stopFBServer sends its command to. */
	public static final String SHELL_COMMAND = "sh";

	private static final String FB_SERVER = "awscreencap";
	private static SharedPreferences m_Prefs = null;

	private static String filesPath(Context ctx, String name) {
		return ctx.getFilesDir().getAbsolutePath() + "/" + name;
	}

	public static boolean isFBServerRunning(Context ctx) {
		try {
			Process ps = Runtime.getRuntime().exec(new String[] { filesPath(ctx, "busybox"), "pidof", FB_SERVER });
			return ps.waitFor() == 0;
		} catch (Exception e) {
			// No busybox yet (first start): nothing of ours can be running.
			Log.e("AWSENDER", "Tools:: " + e);
			return false;
		}
	}

	/** Kills the capture server through the given shell and waits (at most 1 s) until it is gone. */
	public static void stopFBServer(Context ctx, String shell) {
		try {
			Process ps = Runtime.getRuntime().exec(shell);
			OutputStream os = ps.getOutputStream();
			MainApplication.writeCommand(os, filesPath(ctx, "busybox") + " killall " + FB_SERVER);
			os.close();
			ps.waitFor();
			for (int i = 0; i < 20 && isFBServerRunning(ctx); i++)
				Thread.sleep(50);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: " + e);
		}
	}

	/**
	 * Starts the capture server unless the engineer setting picks the plain framebuffer device or it
	 * already runs, then checks that the framebuffer reads.
	 */
	public static boolean prepareFBServer(Context ctx) {
		try {
			String fbCode = PreferenceManager.getDefaultSharedPreferences(ctx).getString("fbCode", String.valueOf(Global.FB_SERVER_SF));
			if (Integer.parseInt(fbCode) != Global.FB_SERVER_FB0 && !isFBServerRunning(ctx))
				Runtime.getRuntime().exec(filesPath(ctx, FB_SERVER));

			WPSUtilJniWrapper.InitFB();
			int bpp = WPSUtilJniWrapper.getFBBPP();
			WPSUtilJniWrapper.CleanUpFB();
			Log.i("AWSENDER", "Tools:: prepareFBServer() fb code " + fbCode + ", bpp " + bpp);
			return bpp > 0;
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: " + e);
			return false;
		}
	}

	public static void CreatePreference(Context ctx) {
		PreferenceManager.setDefaultValues(ctx, R.xml.eng_preferences, false);
		m_Prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** Copies the engineer preferences into the capture switches and the client's image codec. */
	public static void SetPreference() {
		if (m_Prefs == null)
			return;
		com.telverel.wps.Global.bGetJpegDirectly = m_Prefs.getBoolean("bGetJpegDirectly", com.telverel.wps.Global.bGetJpegDirectly);
		com.telverel.wps.Global.bUseNativeToReadFB = m_Prefs.getBoolean("bUseNativeToReadFB", com.telverel.wps.Global.bUseNativeToReadFB);
		com.telverel.wps.Global.bUseAndroidEncoder = m_Prefs.getBoolean("bUseAndroidEncoder", com.telverel.wps.Global.bUseAndroidEncoder);
		com.telverel.wps.Global.bEnableScanDirtyRect = m_Prefs.getBoolean("bEnableScanDirtyRect", com.telverel.wps.Global.bEnableScanDirtyRect);
		com.telverel.wps.Global.bAudioProjection = m_Prefs.getBoolean("bAudioProjection", com.telverel.wps.Global.bAudioProjection);
		com.telverel.wps.Global.bGoToHomeScreen = m_Prefs.getBoolean("bGoToHomeScreen", com.telverel.wps.Global.bGoToHomeScreen);
		if (Global.wpsClient != null)
			Global.wpsClient.imageCodec = Integer.parseInt(m_Prefs.getString("imageCodec", String.valueOf(WPSClient.IC_DEFAULT)));
	}
}
