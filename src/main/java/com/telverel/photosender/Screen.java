/*
 * Drives screen projection from this device to a receiver through the shared Global.wpsClient:
 * buttons start full screen or one of four split positions, stop, pause or resume, and toggle
 * zoom, while option menus pick rotation, quality and maximum resolution, saved in the
 * "SPhone2TV-Pref" preferences. Every setting change goes through
 * startPlayImageInCurrentCondition, which re-applies rotation and scaling on a worker thread
 * behind a progress dialog, restores the earlier play or pause state, and then calls DrawButton to
 * refresh the buttons on the UI thread. When auto rotation is on, orientation callbacks set
 * m_RotateDegree, and m_bRotating keeps them quiet while a restart runs. The audio sender is
 * stopped before each restart and started again only in full screen mode. When m_bNeedRemind is
 * set, onPause starts a five-minute countdown and onResume cancels it; if it runs out, projection
 * stops and a notification and reminder dialog appear.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.InputUtilJniWrapper;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.AudioSender;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient.STATUS;
import com.telverel.wps.WPSException;

public class Screen extends Activity implements OrientationListener
{
	//--- Constants ---
	// resolution constant values
	public static final int RES_HIGH_VALUE = 800;
	/**
	 * Each resolution value is passed as both the width and the height limit to
	 * SetFBMaxResolution, so it caps the larger side of the framebuffer.
	 */
	public static final int RES_VERYHIGH_VALUE = 960;
	public static final int RES_MEDIUM_VALUE = 640;
	public static final int RES_LOW_VALUE = 480;
	// quality constant values
	public static final int Q_HIGH_VALUE = 100;
	/**
	 * Copied into the wps Global.nQuality by onCreate and by the quality menu; no other values are
	 * ever assigned there from this class.
	 */
	public static final int Q_MEDIUM_VALUE = 85;
	public static final int Q_LOW_VALUE = 65;

	// group id
	public static final int GROUP_MENU = 0;
	/**
	 * GROUP_MENU is also passed as the item id of every submenu, so submenu headers share id 0 and
	 * are told apart only by group.
	 */
	public static final int GROUP_SUBMENU_ROTATE_DEGREE = 1;
	public static final int GROUP_MENU_QUALITY = 2;
	public static final int GROUP_SUBMENU_QUALITY = 3;
	public static final int GROUP_MENU_RESOLUTION = 4;
	public static final int GROUP_SUBMENU_RESOLUTION = 5;
	public static final int GROUP_BENCHMARK = 6;

	// menu id
	// rotation menu IDs
	public static final int ID_MENU_ITEM_0 = 0;
	/**
	 * A rotation item id times 90 gives its degree, e.g. ID_MENU_ITEM_270 = 3 gives 270; AUTO = 4
	 * gives 360, which never equals m_RotateDegree, so choosing Auto always takes the non-equal
	 * branch in onOptionsItemSelected.
	 */
	public static final int ID_MENU_ITEM_90 = 1;
	public static final int ID_MENU_ITEM_180 = 2;
	public static final int ID_MENU_ITEM_270 = 3;
	public static final int ID_MENU_ITEM_AUTO = 4;

	// quality & resolution menu IDs
	public static final int ID_MENU_Q_HIGH = 0;
	/**
	 * These ids equal both the quality indices in Constants and the item positions in the quality
	 * submenu, so one stored integer serves onCreate's switch and the checked item in
	 * onCreateOptionsMenu.
	 */
	public static final int ID_MENU_Q_MEDIUM = 1;
	public static final int ID_MENU_Q_LOW = 2;

	public static final int ID_MENU_RES_VERYHIGH = 0;
	/**
	 * Ids equal positions in the resolution submenu, which lets onCreateOptionsMenu pass the
	 * stored "maxresolution" value straight to getItem.
	 */
	public static final int ID_MENU_RES_HIGH = 1;
	public static final int ID_MENU_RES_MEDIUM = 2;
	public static final int ID_MENU_RES_LOW = 3;

	/**
	 * Chosen outside the 0–4 range so the benchmark item can't be mistaken for a rotation, quality
	 * or resolution id.
	 */
	public static final int ID_MENU_ITEM_BENCHMARK = 7;

	// split screen mode constants
	public static final byte SPLS_FULL_SCREEN = (byte) 0x80;
	/**
	 * SPLS_FULL_SCREEN is negative as a signed byte, so it can't collide with the split positions
	 * 1 to 4 in the switch in DrawButton.
	 */
	public static final byte SPLS_1 = 1;
	public static final byte SPLS_2 = 2;
	public static final byte SPLS_3 = 3;
	public static final byte SPLS_4 = 4;

	/**
	 * Buttons and labels are bound once in onCreate; some are hidden there depending on the app
	 * name and the receiver's announced model.
	 */
	private ImageButton btnPlay;
	private ImageButton btnStop;
	private ImageButton btnPause;
	private ImageButton btnZoom;

	private ImageButton btnSplit1;
	private ImageButton btnSplit2;
	private ImageButton btnSplit3;
	private ImageButton btnSplit4;

	private TextView tvPause;
	private TextView tvZoom;

	private TextView tvSplit1;
	private TextView tvSplit2;
	private TextView tvSplit3;
	private TextView tvSplit4;

	/**
	 * Always 0, 90, 180 or 270 once set; sent both to SetPlayImageForAndroid and to
	 * InputUtilJniWrapper.SetScrInfo at each restart.
	 */
	private int m_RotateDegree = 0;
	/**
	 * Changed only after a restart succeeds, so a failed switch to a split keeps the old value and
	 * DrawButton keeps showing the old active button.
	 */
	public byte m_nCurrentSplitScreen = SPLS_FULL_SCREEN;

	/**
	 * Selects the scaled path in startPlayImageInCurrentCondition; that method clears it when
	 * neither a hardware scaler nor a changeable framebuffer exists.
	 */
	private boolean m_bZoom = false;
	/**
	 * Orientation callbacks act only while this is true; a saved manual degree in onCreate clears
	 * it.
	 */
	private boolean m_bAutoRotate = true;
	/**
	 * True while an auto-rotation restart is running, so the orientation callbacks ignore new
	 * events until the worker thread restarts listening.
	 */
	private boolean m_bRotating = false;

	/**
	 * Holds only the dialog of the latest restart; the worker thread dismisses it from several
	 * places, and dismissing twice is harmless for a dialog.
	 */
	private ProgressDialog pd = null;

	private SharedPreferences m_Settings;

	/**
	 * Built once in onCreate by setTimer and then only started in onPause and cancelled in
	 * onResume and onDestroy.
	 */
	private CountDownTimer m_timer; // count-down timer for disturb mechanism
	private NotificationManager mNotificationManager; // Global notification manager
																										// for disturb mechanism

	private boolean finishActivity = false;

	// landscape framebuffer on pre-Honeycomb devices needs shifted auto-rotation degrees
	private boolean bIsNonHoneyCombTablet = false;
	/**
	 * Set only together with bIsNonHoneyCombTablet, and it flips the shift direction used in the
	 * orientation callbacks.
	 */
	private boolean bIsNonHoneyCombFlyerLikeTablet = false;

	/**
	 * Stays null unless audio projection is enabled; set to null again when StartAudioSender
	 * reports a negative result, which turns audio off for the rest of this activity.
	 */
	public AudioSender m_AudioSender = null;
	
	/**
	 * Static so other classes can reach the last created Screen through getContext.
	 */
	private static Context CONTEXT;
	
	/**
	 * Guards every use of m_timer and the notification cancel, so the countdown runs only for the
	 * reminder case chosen in onCreate.
	 */
	private boolean m_bNeedRemind = false;
	/**
	 * The same id is used to post the notification in showNotification and to remove it in
	 * onResume.
	 */
	private int APP_NOTIFICATION_ID = 1;
	
	/**
	 * Quality indices stored under "quality"; their values match ID_MENU_Q_HIGH, ID_MENU_Q_MEDIUM
	 * and ID_MENU_Q_LOW.
	 */
	private static class Constants
	{
		private final static String TAG = "AWSENDER";
		private final static int qualityHigh = 0;
		private final static int qualityMedium = 1;
		private final static int qualityLow = 2;
	}

	/**
	 * Called with true by the back key before finishing, so the following onPause sees the flag
	 * and does not start the reminder countdown; audio is stopped right away because the activity
	 * is leaving.
	 */
	public void setFinishActivity(boolean finish)
	{
		finishActivity = finish;
		//Stop audio sender, because activity exit.
		if( m_AudioSender!=null )
			m_AudioSender.StopAudioSender();
	}
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static Context getContext() {
		return CONTEXT;
	}
	/**
	 * Left empty: only the four edge callbacks below change the rotation.
	 */
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
	}	
	/**
	 * Each of the four edge callbacks sets a base degree, then on a pre-Honeycomb device with a
	 * landscape framebuffer shifts it by 90: minus 90 normally, plus 90 on the model matched in
	 * onCreate. For bottom up, 180 becomes 90, or 270 on the matched model.
	 */
	@Override
	public void onBottomUp() {
		if (!m_bRotating && m_bAutoRotate)
		{
			// only a restarted projection starts listening again
			if (OrientationManager.isListening() && Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
				OrientationManager.stopListening();
			Log.i(Constants.TAG, "Screen:: Detect auto rotate degree: 180");
			m_RotateDegree = 180;
			if (bIsNonHoneyCombTablet)
			{
				if (bIsNonHoneyCombFlyerLikeTablet)
					m_RotateDegree = 270;
				else
					m_RotateDegree = 90;
			}
			
			// When projection is stopped or paused, the new degree is only stored and takes effect
			// at the next restart, and listening keeps running because the stop above applies only
			// while playing.
			if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
			{
				startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
			}
		}
	}
	/**
	 * Base 90 becomes 0 on the shifted tablet case, or 180 on the matched model.
	 */
	@Override
	public void onLeftUp() {
		if (!m_bRotating && m_bAutoRotate)
		{
			// only a restarted projection starts listening again
			if (OrientationManager.isListening() && Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
				OrientationManager.stopListening();
			Log.i(Constants.TAG, "Screen:: Detect auto rotate degree: 90");
			m_RotateDegree = 90;
			if (bIsNonHoneyCombTablet)
			{
				if (bIsNonHoneyCombFlyerLikeTablet)
					m_RotateDegree = 180;
				else
					m_RotateDegree = 0;
			}
			
			if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
			{
				startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
			}
		}
	}
	/**
	 * Base 270 becomes 180 on the shifted tablet case, or 0 on the matched model since 270 plus 90
	 * wraps to 0.
	 */
	@Override
	public void onRightUp() {
		if (!m_bRotating && m_bAutoRotate)
		{
			// only a restarted projection starts listening again
			if (OrientationManager.isListening() && Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
				OrientationManager.stopListening();
			Log.i(Constants.TAG, "Screen:: Detect auto rotate degree: 270");
			m_RotateDegree = 270;
			if (bIsNonHoneyCombTablet)
			{
				if (bIsNonHoneyCombFlyerLikeTablet)
					m_RotateDegree = 0;
				else
					m_RotateDegree = 180;
			}

			if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
			{
				startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
			}
		}
	}
	/**
	 * Base 0 becomes 270 on the shifted tablet case, or 90 on the matched model.
	 */
	@Override
	public void onTopUp() {
		if (!m_bRotating && m_bAutoRotate)
		{
			// only a restarted projection starts listening again
			if (OrientationManager.isListening() && Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
				OrientationManager.stopListening();
			Log.i(Constants.TAG, "Screen:: Detect auto rotate degree: 0");
			m_RotateDegree = 0;
			if (bIsNonHoneyCombTablet)
			{
				if (bIsNonHoneyCombFlyerLikeTablet)
					m_RotateDegree = 90;
				else
					m_RotateDegree = 270;
			}

			if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
			{
				startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
			}
		}
	}

	/**
	 * Order matters here: views and preferences must be read before the settings are applied to
	 * the wps Global and the framebuffer, and all listeners are attached only when a client
	 * exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(Constants.TAG, "Screen:: onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen);
		// Both the static CONTEXT and Global.m_ScreenContext point at this instance, so other code
		// can reach the screen activity.
		CONTEXT = this;
		Global.m_ScreenContext = this;

		btnPlay = (ImageButton)findViewById(R.id.ImageButtonPlay);
		btnStop = (ImageButton)findViewById(R.id.ImageButtonStop);
		btnPause = (ImageButton)findViewById(R.id.ImageButtonPause);
		btnZoom = (ImageButton)findViewById(R.id.ImageButtonZoom);

		btnSplit1 = (ImageButton)findViewById(R.id.ImageButtonPlay1);
		btnSplit2 = (ImageButton)findViewById(R.id.ImageButtonPlay2);
		btnSplit3 = (ImageButton)findViewById(R.id.ImageButtonPlay3);
		btnSplit4 = (ImageButton)findViewById(R.id.ImageButtonPlay4);

		tvPause = (TextView)findViewById(R.id.TextViewPause);
		tvZoom = (TextView)findViewById(R.id.TextViewZoom);

		tvSplit1 = (TextView)findViewById(R.id.TextViewSplit1);
		tvSplit2 = (TextView)findViewById(R.id.TextViewSplit2);
		tvSplit3 = (TextView)findViewById(R.id.TextViewSplit3);
		tvSplit4 = (TextView)findViewById(R.id.TextViewSplit4);

		// Private preferences hold three integers: "rotatedegree" (0–4), "quality" (0–2) and
		// "maxresolution" (0–3).
		m_Settings = getSharedPreferences("SPhone2TV-Pref", Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//---- Read setting from SharedPrefence
		if (m_Settings.getInt("rotatedegree", ID_MENU_ITEM_AUTO) == ID_MENU_ITEM_AUTO)
		{
			// A missing "rotatedegree" defaults to ID_MENU_ITEM_AUTO, so a first run uses auto
			// rotation.
			m_bAutoRotate = true;
		}
		else
		{
			m_bAutoRotate = false;
			// The stored item id times 90 is the degree, e.g. a stored 2 gives 180.
			m_RotateDegree = m_Settings.getInt("rotatedegree", 0) * 90;	// degree
		}
		// A stored value outside 0–2 matches no case and leaves nQuality unchanged.
		switch (m_Settings.getInt("quality", Constants.qualityMedium))	// default is medium
		{
			case Constants.qualityHigh:
				com.telverel.wps.Global.nQuality = Q_HIGH_VALUE;
				break;
			case Constants.qualityMedium:
				com.telverel.wps.Global.nQuality = Q_MEDIUM_VALUE;
				break;
			case Constants.qualityLow:
				com.telverel.wps.Global.nQuality = Q_LOW_VALUE;
				break;
		}
		// Likewise, a value outside 0–3 leaves nResolution unchanged.
		switch (m_Settings.getInt("maxresolution", ID_MENU_RES_HIGH))	// default is high
		{
			case ID_MENU_RES_VERYHIGH:
				com.telverel.wps.Global.nResolution = RES_VERYHIGH_VALUE;
			break;
		case ID_MENU_RES_HIGH:
			com.telverel.wps.Global.nResolution = RES_HIGH_VALUE;
			break;
		case ID_MENU_RES_MEDIUM:
			com.telverel.wps.Global.nResolution = RES_MEDIUM_VALUE;
			break;
		case ID_MENU_RES_LOW:
			com.telverel.wps.Global.nResolution = RES_LOW_VALUE;
			break;
		}

		// framebuffer server type 1 supports a max resolution setting
		if(WPSUtilJniWrapper.GetFBServerType() == 1)
		{
			// The framebuffer is opened only to apply the limit and closed again, since projection
			// hasn't started yet.
			WPSUtilJniWrapper.InitFB();
			WPSUtilJniWrapper.SetFBMaxResolution(com.telverel.wps.Global.nResolution, com.telverel.wps.Global.nResolution);
			WPSUtilJniWrapper.CleanUpFB();
		}

		// Set timeout to 5 min 300,000 ms = 5 min
		setTimer(300000, 300000);

		// Without a client, the activity closes and no listeners are attached.
		if (Global.wpsClient == null)	// client is not exist
		{
			Log.e(Constants.TAG, "Screen:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
			finish();
		}
		else
		{
			// landscape framebuffer on a pre-Honeycomb device: probably a tablet
			if (WPSUtilJniWrapper.getFBXRes() > WPSUtilJniWrapper.getFBYRes() && Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				// A framebuffer wider than it is tall on an SDK level below Honeycomb switches the
				// orientation callbacks to shifted degrees.
				bIsNonHoneyCombTablet = true;
				Log.i(Constants.TAG, "Screen:: The device MAY be a tablet. (FB width > FB height)");
				// A case-insensitive model string match selects the opposite shift direction.
				if (android.os.Build.MODEL.toLowerCase().contains("flyer"))
					bIsNonHoneyCombFlyerLikeTablet = true;
			}

			// If the constructor throws, m_AudioSender stays null and every later audio step is
			// skipped.
			if( m_AudioSender == null && com.telverel.wps.Global.bAudioProjection ){
				try{
					m_AudioSender = new AudioSender();
				}catch(WPSException e){
					Log.e(Constants.TAG, "Screen:: ", e);
				}
			}

			//Disturbing mechanism [Main]
			if (Global.m_LicensedType != 0x2022 && WPSClientAdapter.DevAnnounce.Model[19] != 0x31)
			{
				// Not-Licensed android sender vs non-android-support receiver. Start disturbing user.
				Log.w(Constants.TAG, "Screen:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
				// When the license type and a byte of the receiver's announced model both differ
				// from the checked values, the reminder dialog is shown once now, and
				// m_bNeedRemind arms the countdown used in onPause and onResume.
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.STR_IDX_REMINDER))
					.setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
					.setPositiveButton(getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.store.example/store_Android_Sender.html"));
							startActivity(marketIntent);
						}
					})
					.setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//just close the dialog box
						}
					})
					.show();
				m_bNeedRemind = true;
			}
			else if (WPSClientAdapter.DevAnnounce.Model[19] == 0x31)
			{
				// A matching model byte disables the reminder whatever the license type.
				Log.i(Constants.TAG, "Screen:: This is a not-licensed sender but an android-supported receiver.");
				m_bNeedRemind = false;
			}
			else
			{
				Log.i(Constants.TAG, "Screen:: This is a licensed sender.");
				m_bNeedRemind = false;
			}
			// The app name chooses the UI variant: names starting with "sender" or "internal
			// sender", or a few exact names, get the reduced button set.
			String appName = getString(R.string.app_name);
			//Sender don't support pause and zoom function currently. Hide buttons
			if (appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender") || appName.toLowerCase().equals("tcl scrproj") || appName.toLowerCase().equals("") || appName.toLowerCase().equals(""))
			{
				// GONE, unlike INVISIBLE, also frees the layout space of the hidden pause and zoom
				// controls.
				btnPause.setVisibility(View.GONE);
				btnZoom.setVisibility(View.GONE);
				tvPause.setVisibility(View.GONE);
				tvZoom.setVisibility(View.GONE);
			}
			//Hide split screen buttons if the receiver doesn't support split screen or for these app variants
			if (!(WPSClientAdapter.DevAnnounce.Model[13] == '1') || appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender") || appName.toLowerCase().equals("tcl scrproj") || appName.toLowerCase().equals("") || appName.toLowerCase().equals(""))
			{
				// Split buttons need the receiver's announced model byte at index 13 to be '1' as
				// well as a full UI variant.
				btnSplit1.setVisibility(View.GONE);
				btnSplit2.setVisibility(View.GONE);
				btnSplit3.setVisibility(View.GONE);
				btnSplit4.setVisibility(View.GONE);
				tvSplit1.setVisibility(View.GONE);
				tvSplit2.setVisibility(View.GONE);
				tvSplit3.setVisibility(View.GONE);
				tvSplit4.setVisibility(View.GONE);
			}
			
			// Device capabilities are read first to compare the receiver's display bit depth with
			// the local framebuffer; a mismatch is reported only when the framebuffer can't be
			// changed.
			DeviceCapType DeviceCap = new DeviceCapType();
			try
			{
				Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
				if (DeviceCap.CUR_DISP_BPP != WPSUtilJniWrapper.getFBBPP())
				{	//Device's current BPP does not match the native value.
					if (!Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
					Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SCREEN_COL_DEPTH_NOT_MATCH), 0, true, false);
				}
				// Initial setup with rotation 0: the mode argument is 4 when scaling is possible,
				// else 1; the stored rotation is applied later by the first restart.
				Global.wpsClient.SetPlayImageForAndroid(
						null,
						false,
						false,
						(Global.wpsClient.IsHardwareScaler() == true) || (Global.wpsClient.m_CmdClient.IsFrameBufferChangeable()) ? 4 : 1,
						0,
						IBClient.TRI_BOOL.TRUE);

			}
			catch (WPSException e)
			{
				Log.e(Constants.TAG, "Screen:: ", e);
				Global.wpsClient.ShowErrorMessage(this, e);
			}

			// Zoom starts on whenever scaling is possible, matching the mode 4 just sent, so
			// DrawButton shows the zoom-on image at once.
			if (Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
			{
				m_bZoom = true;
			}

			// Must run after m_bZoom is set so the zoom image is right from the start.
			DrawButton();

			// Play always targets full screen and forces a PLAY status, so the restart calls
			// StartPlayImage even from the stopped state.
			btnPlay.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Play");
					startPlayImageInCurrentCondition(SPLS_FULL_SCREEN, true, STATUS.STATUS_PLAY_IMAGE);
					if (com.telverel.wps.Global.bGoToHomeScreen)
					{
						//Go back to the home screen.
						new Thread() {
							// Launching the home intent sends this activity to the background,
							// which triggers onPause and so the reminder countdown when it is
							// armed.
							public void run() {
					          Intent i = new Intent();
					          i.setAction(Intent.ACTION_MAIN);
					          i.addCategory(Intent.CATEGORY_HOME);
					          i.setComponent(null);
					          startActivity(i);
					       }
					     }.start();
					}
				}
			});
			// Audio is stopped before the image stream; a failure is reported and the buttons are
			// not redrawn.
			btnStop.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Stop");
					try{
						if(m_AudioSender!=null)
							m_AudioSender.StopAudioSender();
						Global.wpsClient.StopPlayImage();
						DrawButton();
					}
					catch (WPSException e)
					{
						Log.e(Constants.TAG, "Screen:: ", e);
						Global.wpsClient.ShowErrorMessage(Screen.this, e);
					}
					catch (Exception e)
					{
						Log.e(Constants.TAG, "Screen:: ", e);
					}
				}
			});
			// Toggles between playing and paused; in any other status nothing is sent and only the
			// buttons are redrawn.
			btnPause.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Pause");
					if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
					{
						try{
							if(m_AudioSender!=null)
								m_AudioSender.StopAudioSender();
							Global.wpsClient.PausePlayImage();
						}catch(WPSException e){
							Log.e(Constants.TAG, "Screen:: ", e);
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
							return;
						}
					}
					else if (Global.wpsClient.GetStatus() == STATUS.STATUS_PAUSE_IMAGE)
					{
						try{
							// Resumes in the current split, not always full screen, so a paused
							// split stays split.
							Global.wpsClient.StartPlayImage(m_nCurrentSplitScreen);
							
							// audio is only sent in full screen mode
							if(m_AudioSender!=null)
							{
								if(m_nCurrentSplitScreen == Screen.SPLS_FULL_SCREEN)
								{
									if( !m_AudioSender.IsAudioSending() )
									{
										if(m_AudioSender.StartAudioSender( Global.wpsClient.deviceIP, (short) 1688,
												44100, 1, 16, 10800) < 0){
											// A negative result drops the sender, so audio is not
											// tried again during this activity.
											m_AudioSender = null;
										}
									}
								}
							}
						}catch(WPSException e){
							Log.e(Constants.TAG, "Screen:: ", e);
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
							// Returning here skips DrawButton, so the buttons keep their earlier
							// state after a failure.
							return;
						}
					}
					DrawButton();
				}
			});
			// Zoom flips m_bZoom and then restarts without forcing a status, so a stopped, paused
			// or playing stream keeps that state.
			btnZoom.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Zoom");
					
					if (m_bZoom)
					{
						m_bZoom = false;
					}
					else
					{
						m_bZoom = true;
					}
					startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
				}
			});
			// Each split button forces PLAY, starting the stream in that position even from stop
			// or pause.
			btnSplit1.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Split-1");
					startPlayImageInCurrentCondition(SPLS_1, true, STATUS.STATUS_PLAY_IMAGE);
				}
			});
			btnSplit2.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Split-2");
					startPlayImageInCurrentCondition(SPLS_2, true, STATUS.STATUS_PLAY_IMAGE);
				}
			});
			btnSplit3.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Split-3");
					startPlayImageInCurrentCondition(SPLS_3, true, STATUS.STATUS_PLAY_IMAGE);
				}
			});
			btnSplit4.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Log.v(Constants.TAG, "Screen:: Press Split-4");
					startPlayImageInCurrentCondition(SPLS_4, true, STATUS.STATUS_PLAY_IMAGE);
				}
			});
		}
	}

	/**
	 * Only the back key is handled here; every key, back included, is still passed to the default
	 * handler at the end.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				Log.v(Constants.TAG, "Screen:: onKeyDown KEYCODE_BACK");
				String appName = getString(R.string.app_name);
				// Set before finishing so onPause does not start the reminder countdown and audio
				// is stopped first.
				setFinishActivity(true);
				try
				{
					Global.wpsClient.StopPlayImage();
					// Only the "sender" and "internal sender" variants also tear down remote input
					// and log out, which ends the session instead of just the stream.
					if(appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender")){
						if (Global.wpsClient != null)
						{
							Global.wpsClient.CleanUpInput();
							Global.wpsClient.Logout();
						}
					}
				}
				catch (WPSException e)
				{
					Log.e(Constants.TAG, "Screen:: ", e);
					if(appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender")){
						// An index of -1 marks a manual connection; the error is shown on the
						// login screen for it, or when the announced device has Disable_Login_Code
						// 0, and otherwise on the device scan screen, because this activity is
						// closing.
						if(Login.m_nSelectDeviceIndex == -1) //For Manual Connection
							Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
						else if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0)
							Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
						else
							Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
						Log.e(Constants.TAG, "Screen:: ", e);
					}	
				}
				// Reached whether or not stopping threw, so the back key always closes the screen.
				finish();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		// Cancelling here means returning within five minutes of leaving leaves projection
		// running; any reminder notification already posted is removed too.
		Log.v(Constants.TAG, "Screen:: onResume()");
		super.onResume();
		
		//No need to remind if already bought.
		if(m_bNeedRemind == true)
		{
			// reset count-down timer
			m_timer.cancel();
			mNotificationManager.cancel(APP_NOTIFICATION_ID);
		}
		
		// start the orientation sensor if supported
		if (OrientationManager.isSupported())
		{
			// Listening starts on each resume; startPlayImageInCurrentCondition pauses and
			// restarts it around auto-rotation restarts.
			Log.i(Constants.TAG, "Screen:: Orientation sensor is supported and start to listen...");
			OrientationManager.startListening(this);
		}
		else
		{
			Log.w(Constants.TAG, "Screen:: Orientation sensor is NOT supported. Auto rotation won't be functional!");
			Toast.makeText(this, getString(R.string.STR_IDX_SCREEN_ORIEN_SENSOR_NOT_FOUND), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy()
	{
		// Listening and the countdown are stopped so neither calls into this destroyed activity.
		Log.v(Constants.TAG, "Screen:: onDestroy()");
		super.onDestroy();
		if (OrientationManager.isListening())
		{
			Log.i(Constants.TAG, "Screen:: Stop orientation sensor listening.");
			OrientationManager.stopListening();
		}
		
		//Cancel the reminder timer
		if(m_bNeedRemind == true)
		{
			m_timer.cancel();
		}
	}
	@Override
	protected void onStop()
	{
		Log.v(Constants.TAG, "Screen:: onStop()");
		super.onStop();
	}
	/**
	 * The countdown starts only when the screen is left some other way than the back key and the
	 * reminder is armed; after 300000 ms (five minutes) onFinish stops projection.
	 */
	@Override
	protected void onPause()
	{		
		//Disturb mechanism start
		if(finishActivity == false && m_bNeedRemind == true)
		{
			m_timer.start();
		}
		
		super.onPause();
	}

	/**
	 * Builds rotation, quality, an optional resolution submenu and the benchmark item, and checks
	 * the items that match the stored preferences.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.v(Constants.TAG, "Screen:: onCreateOptionsMenu()");
		boolean result = super.onCreateOptionsMenu(menu);
		// create degree submenu
		SubMenu subMenu = menu.addSubMenu(GROUP_MENU, GROUP_MENU, Menu.NONE, getString(R.string.STR_IDX_SCREEN_ROTATE));

		// Auto is added first, so item positions are the rotation ids shifted by one.
		subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_AUTO, Menu.NONE, getString(R.string.STR_IDX_SCREEN_AUTO));
		subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_0, Menu.NONE + 1, getString(R.string.STR_IDX_SCREEN_0_DEGREE));
		subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_90, Menu.NONE + 2, getString(R.string.STR_IDX_SCREEN_90_DEGREE));
		subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_180, Menu.NONE + 3, getString(R.string.STR_IDX_SCREEN_180_DEGREE));
		subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE, ID_MENU_ITEM_270, Menu.NONE + 4, getString(R.string.STR_IDX_SCREEN_270_DEGREE));
		subMenu.setGroupCheckable(GROUP_SUBMENU_ROTATE_DEGREE, true, true);

		// Maps a stored id to its position with (id + 1) % 5: 4 (auto) gives 0 and 2 (180) gives
		// 3.
		subMenu.getItem((m_Settings.getInt("rotatedegree", ID_MENU_ITEM_AUTO) + 1) % 5).setChecked(true);

		// create quality submenu
		SubMenu subMenuQuality = menu.addSubMenu(GROUP_MENU_QUALITY, GROUP_MENU, Menu.NONE, getString(R.string.STR_IDX_SCREEN_QUALITY));

		subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_HIGH, Menu.NONE, getString(R.string.STR_IDX_SCREEN_HIGH));
		subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_MEDIUM, Menu.NONE + 1, getString(R.string.STR_IDX_SCREEN_MEDIUM));
		subMenuQuality.add(GROUP_SUBMENU_QUALITY, ID_MENU_Q_LOW, Menu.NONE + 2, getString(R.string.STR_IDX_SCREEN_LOW));
		subMenuQuality.setGroupCheckable(GROUP_SUBMENU_QUALITY, true, true);

		// The stored quality index is used directly as the position; a missing value checks
		// medium.
		subMenuQuality.getItem(m_Settings.getInt("quality", ID_MENU_Q_MEDIUM)).setChecked(true); // default item is medium

		// The resolution submenu exists only for framebuffer server type 1, the same case in which
		// onCreate applies a maximum resolution.
		if(WPSUtilJniWrapper.GetFBServerType() == 1)
		{
			// create resolution submenu
			SubMenu subMenuRes = menu.addSubMenu(GROUP_MENU_RESOLUTION, GROUP_MENU, Menu.NONE, getString(R.string.STR_IDX_SCREEN_MAX_RES));
			subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_VERYHIGH, Menu.NONE, getString(R.string.STR_IDX_SCREEN_VERY_HIGH));
			subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_HIGH, Menu.NONE + 1, getString(R.string.STR_IDX_SCREEN_HIGH));
			subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_MEDIUM, Menu.NONE + 2, getString(R.string.STR_IDX_SCREEN_MEDIUM));
			subMenuRes.add(GROUP_SUBMENU_RESOLUTION, ID_MENU_RES_LOW, Menu.NONE + 3, getString(R.string.STR_IDX_SCREEN_LOW));
			subMenuRes.setGroupCheckable(GROUP_SUBMENU_RESOLUTION, true, true);

			subMenuRes.getItem(m_Settings.getInt("maxresolution", ID_MENU_RES_HIGH)).setChecked(true); // default item is high res
		}

		menu.add(GROUP_BENCHMARK, ID_MENU_ITEM_BENCHMARK, Menu.NONE, getString(R.string.STR_IDX_SCREEN_BENCHMARK));

		return result;
	}

	/**
	 * Applies the chosen option, saves it, and always returns true, marking every item as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(Constants.TAG, "Screen:: onOptionsItemSelected()");
		super.onOptionsItemSelected(item);
		SharedPreferences.Editor editor = m_Settings.edit();
		if (item.getGroupId() == GROUP_SUBMENU_ROTATE_DEGREE)
		{
			//---
			if (!m_bAutoRotate)	// current is manual
			{
				// In manual mode, choosing the degree already in use changes nothing, while Auto,
				// with 4 times 90 = 360, always differs and reaches the auto branch.
				if (item.getItemId() * 90 != m_RotateDegree)
				{
					if (item.getItemId() != ID_MENU_ITEM_AUTO)
					{
						m_bAutoRotate = false;
						m_RotateDegree = item.getItemId() * 90;
						Log.i(Constants.TAG, "Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);

						// A new manual degree restarts only while playing; in stop or pause it
						// waits for the next restart.
						if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
							startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
					}
					else	// set auto
					{
						Log.i(Constants.TAG, "Screen:: Set AUTO rotate.");
						m_bAutoRotate = true;
					}
				}
			}
			else	// current is auto
			{
				// From auto, a manual choice always turns auto off, even when it equals the degree
				// the sensor last gave.
				if (item.getItemId() != ID_MENU_ITEM_AUTO)
				{
					m_bAutoRotate = false;
					if (item.getItemId() * 90 != m_RotateDegree)	// current degree is different from manual setting
					{
						m_RotateDegree = item.getItemId() * 90;
						Log.i(Constants.TAG, "Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);

						if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
							startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
					}
					else
					{
						Log.i(Constants.TAG, "Screen:: Set MANUALLY rotate. Degree =" + m_RotateDegree);
					}
				}
				else
				{
					Log.i(Constants.TAG, "Screen:: Set AUTO rotate.");
					m_bAutoRotate = true;
				}
			}
			// The item id is stored as chosen, so the next onCreate and menu build read the same
			// choice.
			editor.putInt("rotatedegree", item.getItemId());
			item.setChecked(true);
		}
		else if (item.getGroupId() == GROUP_SUBMENU_QUALITY)
		{
			// Each quality change restarts in any status; when stopped, the restart only re-sends
			// the settings without starting the stream.
			switch (item.getItemId())
			{
				case ID_MENU_Q_HIGH:
					if (com.telverel.wps.Global.nQuality != Q_HIGH_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set Quality to High(" + Q_HIGH_VALUE + ").");
						com.telverel.wps.Global.nQuality = Q_HIGH_VALUE;
						startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
					}
					break;
				case ID_MENU_Q_MEDIUM:
					if (com.telverel.wps.Global.nQuality != Q_MEDIUM_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set Quality to Medium(" + Q_MEDIUM_VALUE + ").");
						com.telverel.wps.Global.nQuality = Q_MEDIUM_VALUE;
						startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
					}
					break;
				case ID_MENU_Q_LOW:
					if (com.telverel.wps.Global.nQuality != Q_LOW_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set Quality to Low(" + Q_LOW_VALUE + ").");
						com.telverel.wps.Global.nQuality = Q_LOW_VALUE;
						startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
					}
					break;
			}
			editor.putInt("quality", item.getItemId());
			item.setChecked(true);
		}
		else if (item.getGroupId() == GROUP_SUBMENU_RESOLUTION)
		{
			// When stopped, the framebuffer isn't open, so it is opened just around the limit
			// change and closed again, as in onCreate.
			if (Global.wpsClient.GetStatus() == STATUS.STATUS_STOP)
				WPSUtilJniWrapper.InitFB();
			switch (item.getItemId())
			{
				case ID_MENU_RES_VERYHIGH:
					if (com.telverel.wps.Global.nResolution != RES_VERYHIGH_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set max res to Very High(" + RES_VERYHIGH_VALUE + ").");
						com.telverel.wps.Global.nResolution = RES_VERYHIGH_VALUE;
						WPSUtilJniWrapper.SetFBMaxResolution(RES_VERYHIGH_VALUE, RES_VERYHIGH_VALUE);
					}
					break;
				case ID_MENU_RES_HIGH:
					if (com.telverel.wps.Global.nResolution != RES_HIGH_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set max res to High(" + RES_HIGH_VALUE + ").");
						com.telverel.wps.Global.nResolution = RES_HIGH_VALUE;
						WPSUtilJniWrapper.SetFBMaxResolution(RES_HIGH_VALUE, RES_HIGH_VALUE);
					}
					break;
				case ID_MENU_RES_MEDIUM:
					if (com.telverel.wps.Global.nResolution != RES_MEDIUM_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set max res to Medium(" + RES_MEDIUM_VALUE + ").");
						com.telverel.wps.Global.nResolution = RES_MEDIUM_VALUE;
						WPSUtilJniWrapper.SetFBMaxResolution(RES_MEDIUM_VALUE, RES_MEDIUM_VALUE);
					}
					break;
				case ID_MENU_RES_LOW:
					if (com.telverel.wps.Global.nResolution != RES_LOW_VALUE)
					{
						Log.i(Constants.TAG, "Screen:: Set max res to Low(" + RES_LOW_VALUE + ").");
						com.telverel.wps.Global.nResolution = RES_LOW_VALUE;
						WPSUtilJniWrapper.SetFBMaxResolution(RES_LOW_VALUE, RES_LOW_VALUE);
					}
					break;
			}
			if (Global.wpsClient.GetStatus() == STATUS.STATUS_STOP)
				WPSUtilJniWrapper.CleanUpFB();
			// Restarts even when the choice equals the current resolution, unlike the quality
			// case.
			startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
			editor.putInt("maxresolution", item.getItemId());
			item.setChecked(true);
		}
		else if (item.getItemId() == ID_MENU_ITEM_BENCHMARK)
		{
			Log.v(Constants.TAG, "Screen:: Select Last Session Benchmark");
			getBenchmark();
		}
		// Commits even for the benchmark item, which changed nothing in the editor.
		editor.commit();
		return true;
	}

	/**
	 * Re-applies rotation and scaling and brings the stream back to either its current status or
	 * forceStatus when bForceSetStatus is true. The dialog is shown on the calling UI thread and
	 * the work runs on a new thread; a successful run stores split in m_nCurrentSplitScreen.
	 */
	protected void startPlayImageInCurrentCondition(final byte split, final boolean bForceSetStatus, final STATUS forceStatus)
	{
		Log.v(Constants.TAG, "Screen:: startPlayImageInCurrentCondition()");
		pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_PLEASE_WAIT));
		new Thread()
		{
			public void run()
			{
				if(m_AudioSender!=null)
					m_AudioSender.StopAudioSender();
						
				// m_bRotating is raised and listening stops so orientation events can't start a
				// second restart while this one runs.
				if (m_bAutoRotate)	// if auto rotate, stop orientation sensor listening
				{
					m_bRotating = true;
					if (OrientationManager.isListening())
						OrientationManager.stopListening();
				}

				// Remote input gets the framebuffer size and new degree only once it has been set
				// up, so touch mapping follows the rotation.
				if (Global.wpsClient.m_bIsInputInitial)
				  InputUtilJniWrapper.SetScrInfo(WPSUtilJniWrapper.getFBXRes(), WPSUtilJniWrapper.getFBYRes(), m_RotateDegree);
				if (m_bZoom)
				{
					STATUS nStatus = Global.wpsClient.GetStatus();
					if (bForceSetStatus)
						nStatus = forceStatus;
					boolean bIsHardwareScaler = Global.wpsClient.IsHardwareScaler();
					boolean bDoScaler = false;
					// Without a scaler or changeable framebuffer, zoom is turned off and nothing
					// is sent; the next restart takes the unscaled path.
					if (!bIsHardwareScaler &&
							!Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
					{
						m_bZoom = false;
						Log.w(Constants.TAG, "Screen:: No hardware scaler or resolution can't be changed.");
						pd.dismiss();
					}
					else
						bDoScaler = true;
					if (bDoScaler)
					{

						try
						{
							Global.wpsClient.SetPlayImageForAndroid(
									null,
									false,
									false,
									(bIsHardwareScaler == true) || (Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())? 4 : 2,
									m_RotateDegree,
									IBClient.TRI_BOOL.TRUE);
							// A stopped status applies the settings only; a paused status starts
							// and then pauses again, so the new settings take effect while the
							// pause stays.
							if (nStatus != STATUS.STATUS_STOP)
							{
								Global.wpsClient.StartPlayImage(split);
							}
							if (nStatus == STATUS.STATUS_PAUSE_IMAGE)
							{
								Global.wpsClient.PausePlayImage();
							}
							m_bZoom = true;
							m_nCurrentSplitScreen = split;
						}catch (WPSException e)
						{
							pd.dismiss();
							Log.e(Constants.TAG, "Screen:: ", e);
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
						} finally {
							// finally runs on success and on failure, so the dialog always goes
							// away and the buttons show the status that resulted.
							pd.dismiss();
							runOnUiThread(new Runnable()
							{
								public void run(){
									DrawButton();
								}
							});
						}
					}

				}
				else
				{
					STATUS nStatus = Global.wpsClient.GetStatus();
					if (bForceSetStatus)
						nStatus = forceStatus;
					try
					{
						// The unscaled path sends mode 1 with the current degree and the same
						// stop, start and pause handling as the zoom path.
						Global.wpsClient.SetPlayImageForAndroid(
								null,
								false,
								false,
								1,
								m_RotateDegree,
								IBClient.TRI_BOOL.TRUE);
						if (nStatus != STATUS.STATUS_STOP)
						{
							Global.wpsClient.StartPlayImage(split);
						}
						if (nStatus == STATUS.STATUS_PAUSE_IMAGE)
						{
							Global.wpsClient.PausePlayImage();
						}
						m_bZoom = false;
						m_nCurrentSplitScreen = split;
					}catch (WPSException e)
					{
						pd.dismiss();
						Log.e(Constants.TAG, "Screen:: ", e);
						Global.wpsClient.ShowErrorMessage(Screen.this, e);
					} finally {
						pd.dismiss();
						runOnUiThread(new Runnable()
						{
							public void run(){
								DrawButton();
							}
						});
					}
				}

				// Listening restarts only after the settings are applied, and m_bRotating is
				// cleared last so callbacks stay ignored until then.
				if (m_bAutoRotate)	// if auto rotate, restart listening after finishing setting new changes
				{
					pd.dismiss();
					if (OrientationManager.isSupported())
							OrientationManager.startListening(Screen.this);
					m_bRotating = false;
				}

				// audio is only sent in full screen mode
				try{
					if(m_AudioSender!=null)
					{
						if(m_nCurrentSplitScreen == Screen.SPLS_FULL_SCREEN)
						{
							if( !m_AudioSender.IsAudioSending() )
							{
								if(m_AudioSender.StartAudioSender( Global.wpsClient.deviceIP, (short) 1688,
										44100, 1, 16, 10800) < 0){
									m_AudioSender = null;
								}
							}
						}
					}
				}
				catch(WPSException e){
					Log.e(Constants.TAG, "Screen:: ", e);
				}
			}
		}.start();
	}

	/**
	 * Posts to the UI thread, so it can be called from worker threads. Only the button for the
	 * current play position is disabled, e.g. while playing split 2 every button but split 2 is
	 * enabled.
	 */
	protected void DrawButton()
	{
		Log.v(Constants.TAG, "Screen:: DrawButton()");
		runOnUiThread(new Runnable(){
			public void run(){
				switch (Global.wpsClient.GetStatus())
				{
					// In the stopped state all start buttons are enabled; the pause button keeps
					// whatever image and state it had.
					case STATUS_STOP:
							btnPlay.setEnabled(true);
							btnSplit1.setEnabled(true);
							btnSplit2.setEnabled(true);
							btnSplit3.setEnabled(true);
							btnSplit4.setEnabled(true);
						break;
					case STATUS_PLAY_IMAGE:
						btnPlay.setEnabled(true);
						btnSplit1.setEnabled(true);
						btnSplit2.setEnabled(true);
						btnSplit3.setEnabled(true);
						btnSplit4.setEnabled(true);
						switch (m_nCurrentSplitScreen)
						{
							case SPLS_FULL_SCREEN:
								btnPlay.setEnabled(false);
								break;
							case SPLS_1:
								btnSplit1.setEnabled(false);
								break;
							case SPLS_2:
								btnSplit2.setEnabled(false);
								break;
							case SPLS_3:
								btnSplit3.setEnabled(false);
								break;
							case SPLS_4:
								btnSplit4.setEnabled(false);
								break;
						}
						btnPause.setImageResource(R.drawable.btn_pause);
						btnPause.setEnabled(true);
						break;
					// While paused, only the pause button changes, to its highlighted image; play
					// and split buttons keep their earlier state.
					case STATUS_PAUSE_IMAGE:
						btnPause.setImageResource(R.drawable.btn_pause_enable);
						btnPause.setEnabled(true);
						break;
				}
				// The zoom image follows m_bZoom, which startPlayImageInCurrentCondition may have
				// cleared.
				if (m_bZoom)
				{
					btnZoom.setImageResource(R.drawable.btn_zoom_enable);
				}
				else
				{
					btnZoom.setImageResource(R.drawable.btn_zoom);
				}
				btnZoom.setEnabled(true);
			}
		});
	}

	/**
	 * Shows the last session's duration and FPS figures from the wps Global screenBenchmark in a
	 * dialog.
	 */
	protected void getBenchmark()
	{
		Log.v(Constants.TAG, "Screen:: getBenchmark()");
		long duration = com.telverel.wps.Global.screenBenchmark.getDuration();

		// Duration is in milliseconds: 125000 gives 125000 / 60000 = 2 minutes and 125000 / 1000 %
		// 60 = 5 seconds, shown as "2:5" with no zero padding.
		CharSequence mesBody = "Duration = " + duration / 60000 + ":" + duration / 1000 % 60 +
							   "\nAverage FPS = " + com.telverel.wps.Global.screenBenchmark.getAvg() +
							   "\nMax FPS = " + com.telverel.wps.Global.screenBenchmark.getMax() +
							   "\nMin FPS = " + com.telverel.wps.Global.screenBenchmark.getMin();

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.STR_IDX_SCREEN_BENCHMARK))
			.setMessage(mesBody)
			.setNeutralButton(getString(R.string.STR_IDX_OK), null)
			.show();
	}

	/**
	 * Posts a low-importance notification on the "AWSENDER" channel whose tap reopens Screen;
	 * recoverBuilder turns the basic notification into a builder so the channel, texts and intent
	 * can be set.
	 */
	private void showNotification() {
		// Same text for the ticker and the expanded notification
		CharSequence text = getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_STOPPED);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.notification, text,
		        System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent= PendingIntent.getActivity(this, 0,
		        new Intent(this, Screen.class), 0);

		// Set the info for the views that show in the notification panel.
		mNotificationManager.createNotificationChannel(new NotificationChannel("AWSENDER", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		notification = Notification.Builder.recoverBuilder(this, notification).setChannelId("AWSENDER").setContentTitle(getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_STOPPED))
		                               .setContentText(getString(R.string.STR_IDX_APP_NOT_LICENSED)).setContentIntent(contentIntent).build();

		// Send the notification.
		mNotificationManager.notify(APP_NOTIFICATION_ID, notification);
	}
	
	/**
	 * delay is the total countdown and tick the callback interval, both in milliseconds; with both
	 * at 300000 the tick callback is not needed, and only onFinish matters.
	 */
	protected void setTimer(int delay, int tick)
	{
		Log.v(Constants.TAG, "Screen:: setTimer()");
		m_timer = new CountDownTimer(delay, tick)
		{
	         // CountDownTimer calls back on the thread that created it, here the UI thread in
	         // onCreate, so the dialogs below can be shown directly.
	         public void onTick(long millisUntilFinished)
		     {
	             //just count down
	         }
	         public void onFinish()
	         {
	        	 new Intent();
 				// Audio stops before the image stream, as with the stop button; a failure is
 				// logged or shown and the notification and dialog still follow.
 				try
 				{
 					if(m_AudioSender!=null)
 						m_AudioSender.StopAudioSender();
 					Global.wpsClient.StopPlayImage();
 					DrawButton();
 				}
 				catch (WPSException e)
 				{
 					Log.e(Constants.TAG, "Screen:: ", e);
 					Global.wpsClient.ShowErrorMessage(Screen.this, e);
 				}
 				catch (Exception e)
 				{
 					Log.e(Constants.TAG, "Screen:: ", e);
 				}
 				// The notification stays until onResume cancels it, so it remains while the user
 				// is in another app.
 				showNotification();				
				 // The dialog uses this activity as its context, even though the activity is
				 // paused at this point.
				 new AlertDialog.Builder(Screen.this)
				 .setTitle(getString(R.string.STR_IDX_REMINDER))
				 .setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
				 .setPositiveButton(getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					        	Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					                        Uri.parse("http://www.store.example/store_Android_Sender.html"));
					                startActivity(marketIntent);
					       }
					})
					.setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//just close the dialog box
					}
					})
					.show();
			}
		};		
	}
}
