package com.telverel.util;

import java.nio.channels.SocketChannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class PtGPlayerJniWrapper {
	static {
		try {
			System.loadLibrary("ptgplayer");
		} catch( UnsatisfiedLinkError e ) {
			Log.e("AWSENDER","PtGPlayerJniWrapper:: Unsatisfied Link Error: Failed to load library [ptgplayer]!");
		}
	}

	public enum PtGPropID {
		PtGPT_PTG_VERSION,
		PtGPT_PTG_W,
		PtGPT_PTG_H,
		PtGPT_PTG_PXFMT,
		PtGPT_TOTAL_PAGE,
		PtGPT_CURR_PAGE_NUM,
		PtGPT_PLAYER_STATUS,
		PtGPT_IS_SENDER,
		PtGPT_STAY_END
	}

	public enum PtGP_STATE {
		PtGP_STATE_STOP,
		PtGP_STATE_PLAYING,
		PtGP_STATE_PAUSE
	}

	/** The activity that shows the page number as the player turns pages. */
	public Context m_Context;
	/** The image-block connection over which the player sends its pages. */
	public SocketChannel m_Socket;

	public native int PtGP_Init();
	public native int PtGP_Open(String path);
	public native int PtGP_Close();
	public native int PtGP_Release();
	public native int PtGP_Play();
	public native int PtGP_Pause();
	public native int PtGP_Resume();
	public native int PtGP_GoToPage(int page);
	public native int PtGP_NextPage();
	public native int PtGP_PrevItem();
	public native int PtGP_NextItem();
	public native int GetPtGPropertyInt(int propId);
	public native int SetPtGPropertyInt(int propId, int value);
	/** Draws page nPage, scaled, into bmThumb; returns 0 when done. */
	public native int GetPageThumb(int nPage, Bitmap bmThumb);
}
