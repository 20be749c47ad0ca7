/*
 * Bridges the projection client's callbacks to the app's screens: each overridden event first runs
 * the base class handling, then looks up the activities held in static Global fields and updates,
 * stops or closes whichever are open, where a null field means that screen is not open. Start and
 * stop of image playback also start and stop audio on the Screen activity. SetPlayImageForAndroid
 * fills most base-class playback arguments with fixed values and picks the pixel format from the
 * framebuffer depth.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.AwRdpProvider;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

public class WPSClientAdapter extends AwRdpProvider {
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();

	/**
	 * Address handed to the audio sender when full-screen playback starts, so it must be set
	 * before OnStartPlayImage fires.
	 */
	public String deviceIP;
	/**
	 * Passed unchanged as the codec argument of SetPlayImage; reassign before calling
	 * SetPlayImageForAndroid to change it.
	 */
	public int imageCodec = WPSClient.IC_DEFAULT;

	public WPSClientAdapter() throws WPSException {
	}

	/**
	 * The context must be an Activity because of the cast; the dialog title also needs
	 * Global.m_DeviceScanContext to be non-null.
	 */
	public void ShowErrorMessage(final Context context,
			final WPSException e) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(
								Global.m_DeviceScanContext
										.getString(R.string.STR_IDX_ERROR))
						.setMessage(e.getMessage())
						.setPositiveButton(
								context.getString(R.string.STR_IDX_OK),
								new DialogInterface.OnClickListener() {
									// Empty handler: the button only closes the dialog.
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		});
	}

	@Override
	public void OnStartPlayImage(byte pucSplit) {
		Log.v("AWSENDER","WPSClientAdapter:: OnStartPlayImage()");
		super.OnStartPlayImage(pucSplit);
		if (Global.m_ScreenContext != null) {
			try {
				// The && chain short-circuits, so StartAudioSender runs only for full-screen
				// playback with a sender present and not already sending; a negative result drops
				// the sender by nulling the field, so later calls skip audio. The split value is
				// stored whether or not audio started.
				if (((Screen) Global.m_ScreenContext).m_AudioSender!=null &&
					pucSplit == Screen.SPLS_FULL_SCREEN &&
					!((Screen) Global.m_ScreenContext).m_AudioSender.IsAudioSending() &&
					((Screen) Global.m_ScreenContext).m_AudioSender.StartAudioSender(deviceIP,
							(short) 1688, 44100, 1, 16, 10800)<0 ) {
						((Screen) Global.m_ScreenContext).m_AudioSender =null ;
				}
				((Screen) Global.m_ScreenContext).m_nCurrentSplitScreen = pucSplit;
			} catch (WPSException e) {
				// A WPSException here is only logged; DrawButton below still runs.
				Log.e("AWSENDER", "Screen:: ", e);
			}
			((Screen) Global.m_ScreenContext).DrawButton();
		}
	}

	@Override
	public void OnStopPlayImage(byte pucSplit) {
		Log.v("AWSENDER","WPSClientAdapter:: OnStopPlayImage()");
		super.OnStopPlayImage(pucSplit);
		if (Global.m_ScreenContext != null) {
			if (((Screen) Global.m_ScreenContext).m_AudioSender!=null) {
				((Screen) Global.m_ScreenContext).m_AudioSender.StopAudioSender();
	        }
			((Screen) Global.m_ScreenContext).DrawButton();
		}
		if (Global.m_PtGContext != null) {
			((PtG) Global.m_PtGContext).onMediaStop(pucSplit);
		}
		if (Global.m_PhotoContext != null) {
			String appName = Global.m_PhotoContext.getString(R.string.app_name);
			// The app name decides the class of the photo activity, so the cast must match the
			// activity actually registered for that build.
			if(appName.toLowerCase().contains("mobishow-pro")) {
				((PhotoPreview) Global.m_PhotoContext).onMediaStop(pucSplit);
			}else{
				((Photo) Global.m_PhotoContext).onMediaStop(pucSplit);
			}

		}
	}

	@Override
	public void OnStopVideo(byte[] STOP_INFO) {
		Log.v("AWSENDER","WPSClientAdapter:: OnStopVideo()");
		super.OnStopVideo(STOP_INFO);

		// Code 1 shows a format error and 2 an unknown error, while any other code shows nothing;
		// the array must hold at least one byte, and Global.m_MediaSenderContext must be non-null
		// because OnMediaStop is called on it in every case.
		if (STOP_INFO[0] == 1)
			Global.MessageBox(Global.m_MediaSenderContext, Global.m_DeviceScanContext
					.getString(R.string.STR_IDX_ERROR),
					"Format error.", 0, true, false);
		else if (STOP_INFO[0] == 2)
			Global.MessageBox(Global.m_MediaSenderContext, Global.m_DeviceScanContext
					.getString(R.string.STR_IDX_ERROR),
					"Unknown error.", 0, true, false);

		((MediaSender) Global.m_MediaSenderContext).runOnUiThread(new Runnable() {
			public void run() {
				((MediaSender) Global.m_MediaSenderContext).OnMediaStop();
			}
		});
	}

	public void SetPlayImageForAndroid(final View capWnd, 
			boolean fCaptureMouse,
			boolean fCursorAsMouse, 
			int frameRate, int mfBpp,
			IBClient.TRI_BOOL MaintainAspectRatio) {

		Log.v("AWSENDER", "WPSClientAdapter:: SetPlayImageForAndroid()");
		// A 32-bit framebuffer passes 24, and any other depth passes the 16-bit 565 format
		// constant; the remaining literal arguments are fixed playback settings.
		super.SetPlayImage(capWnd, 
				fCaptureMouse,
				fCursorAsMouse, 
				frameRate, MaintainAspectRatio,
				0, false, false, 32,
				WPSUtilJniWrapper.getFBBPP() == 32 ?
				24 : WPSClient.CF_16BPP_565,
				true, 1, 1000, 50, 85, 0, imageCodec, 0, 0, (short)0, mfBpp);
	}

	@Override
	public void OnConnectClose() {
		Log.v("AWSENDER","WPSClientAdapter:: OnConnectClose()");
		super.OnConnectClose();

		// Turns true as soon as one open activity is finished, so the disconnect message appears
		// only if some screen was open; if a finish throws, later activities stay open but the
		// message still shows when an earlier one was closed.
		boolean fAlert = false;
		try {
			if (Global.m_FileBrowserContext != null) {
				((Activity) Global.m_FileBrowserContext).finish();
				fAlert = true;
			}
			if (Global.m_ScreenContext != null) {
				((Activity) Global.m_ScreenContext).finish();
				((Screen) Global.m_ScreenContext).setFinishActivity(true);
				fAlert = true;
			}
			if (Global.m_PhotoContext != null) {
				((Activity) Global.m_PhotoContext).finish();
				fAlert = true;
			}
			if (Global.m_PtGContext != null) {
				((Activity) Global.m_PtGContext).finish();
				fAlert = true;
			}
			if (Global.m_MediaSenderContext != null) {
				((Activity) Global.m_MediaSenderContext).finish();
				fAlert = true;
			}
			if (Global.m_FunctionContext != null) {
				((Activity) Global.m_FunctionContext).finish();
				fAlert = true;
			}
			if (Global.m_LoginContext != null) {
				((Activity) Global.m_LoginContext).finish();
				fAlert = true;
			}
		} catch (Exception e) {
			Log.e("AWSENDER","WPSClientAdapter:: "+e.getMessage());
		} finally {
			if (fAlert) {
				Global.MessageBox(Global.m_DeviceScanContext,
						Global.m_DeviceScanContext.getString(R.string.STR_IDX_ERROR),
						Global.m_DeviceScanContext.getString(R.string.STR_IDX_DEV_DISCONNECTED), 0,
						true, false);
			}
		}		
	}

	@Override
	public void OnSendIBError() {
		Log.e("AWSENDER","WPSClientAdapter:: OnSendIBError()");		
		super.OnSendIBError();

		// Only the first open context, checked in the order Screen, PtG, Photo, Function, gets the
		// timeout message; the Function branch only shows it, and with none open nothing is shown.
		if (Global.m_ScreenContext != null) {
			Global.MessageBox(Global.m_DeviceScanContext, 
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_ERROR),
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_PROJ_TIMEOUT), 0, true, false);

			((Screen) Global.m_ScreenContext).DrawButton();			
		}else if (Global.m_PtGContext != null) {
			Global.MessageBox(Global.m_DeviceScanContext, 
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_ERROR),
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_PROJ_TIMEOUT), 0, true, false);

			((PtG)Global.m_PtGContext).onMediaStop(Screen.SPLS_FULL_SCREEN);
		} else if (Global.m_PhotoContext != null) {
			Global.MessageBox(Global.m_DeviceScanContext, 
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_ERROR),
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_PROJ_TIMEOUT), 0, true, false);

			((Photo)Global.m_PhotoContext).onMediaStop(Screen.SPLS_FULL_SCREEN);
		}else if (Global.m_FunctionContext != null) {
			Global.MessageBox(Global.m_DeviceScanContext, 
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_ERROR),
					Global.m_DeviceScanContext.getString(R.string.STR_IDX_PROJ_TIMEOUT), 0, true, false);

		}
	}
}
