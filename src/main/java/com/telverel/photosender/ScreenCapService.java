package com.telverel.photosender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telverel.wps.Global;
import com.telverel.wps.WPSException;

public class ScreenCapService extends Service {
	public static final int idNoty = 1000;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is unsupported; only start requests drive this service.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d("AWSENDER", "ScreenCapService:: onCreate");
	}
	
	@Override
	public void onDestroy() {
		Log.d("AWSENDER", "ScreenCapService:: onDestroy");
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Log.d("AWSENDER", "ScreenCapService:: onStartCommand");
		
		// status bar notification that brings the user back to the Screen activity
		Notification notifDevNoty = new Notification( R.drawable.notification, 
				getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING), 
				System.currentTimeMillis() );
		
		Intent notifyIntent = new Intent( this, Screen.class );						
		PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notifyIntent, 0 );

		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING);
		CharSequence contentText = getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO) + " " + getString(R.string.app_name);
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("AWSENDER", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		notifDevNoty = Notification.Builder.recoverBuilder(context, notifDevNoty).setChannelId("AWSENDER").setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

		// Foreground status with this notification makes the system far less likely to kill the
		// service while capture runs.
		startForeground(idNoty, notifDevNoty);

		
		// A failed Start is logged and the service stops, taking its notification with it.
		try { Global.dlcapPool.dlcap.Start(); }
		catch (WPSException e) {	
			Log.e("AWSENDER", "DLCapService:: " + e);
			stopSelf();
		}
		
		// If killed, the service is not recreated: the new process would have no capture to start
		// (Global.dlcapPool.dlcap is set up only by a projection's start).
		return START_NOT_STICKY;
	}
	
}
