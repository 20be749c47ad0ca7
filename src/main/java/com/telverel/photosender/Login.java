/*
 * Login screen that takes a receiver address, a sender name and a four-character code, then logs
 * the shared Global.wpsClient into that receiver on a worker thread and opens the next screen.
 * onCreate reads the list index passed from DeviceScan and fills the address either from
 * DeviceScan.vecDevAnnounce or from the last saved address. IsShowLoginCode decides whether the
 * form is shown; when it is hidden, onPostResume connects once by itself. ConnectThread resolves
 * the address, probes typed addresses with InitDeviceCapThruIP, logs in, saves the address and
 * starts Screen, PhotoPreview or Function according to the app name.
 */
package com.telverel.photosender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Login extends Activity {

	/**
	 * Index into DeviceScan.vecDevAnnounce, or -1 when the address is typed or taken from history;
	 * it is static, so IsShowLoginCode and the worker read whatever the latest onCreate stored.
	 */
	public static int m_nSelectDeviceIndex = -1;
	private EditText etIPAddress;
	private EditText etLoginName;
	private EditText etLoginCode;
	private Button btnConnect;
	private TextView tvIPAddress;
	private TextView tvLoginName;
	private TextView tvLoginCode;

	/**
	 * Connecting dialog; the worker dismisses it on success and in each caught error.
	 */
	public ProgressDialog pd = null;

	/**
	 * Private preferences holding "LastConnectionIP", read to prefill the address and written
	 * after a successful login.
	 */
	private SharedPreferences m_Settings;
	/**
	 * Cleared by onPostResume after its automatic connect, so that connect runs once per creation,
	 * not on every resume.
	 */
	private boolean bFromCreate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER", "Login:: OnCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sphone2tv_login);

		Global.m_LoginContext = this;
		
		bFromCreate = true;

		/* === === get each view element === === */
		tvIPAddress = (TextView)findViewById(R.id.TextViewIPAddress);
		etIPAddress = (EditText)findViewById(R.id.EditTextIPAddress);
		tvLoginName = (TextView)findViewById(R.id.TextViewLoginName);
		etLoginName = (EditText)findViewById(R.id.EditTextLoginName);
		tvLoginCode = (TextView)findViewById(R.id.TextViewLoginCode);
		etLoginCode = (EditText)findViewById(R.id.EditTextLoginCode);
		btnConnect = (Button)findViewById(R.id.ButtonConnect);
		m_Settings = getSharedPreferences( "SPhone2TV-Pref", MODE_PRIVATE);

		// Nothing can log in without the client, so the else branch logs and closes this activity.
		if( Global.wpsClient != null )
		{
			/* Get the user selected device from previous activity DeviceScan -> Login */
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// The launching intent is expected to carry "SelectDeviceIndex" in its extras.
			m_nSelectDeviceIndex = bundle.getInt("SelectDeviceIndex");

			/* === === Set DeviceIP & device === === */
			if( m_nSelectDeviceIndex >= 0 )
			{
				// User selected a specific device, maybe WiFi or LAN device
				String szIP = DeviceScan.vecDevAnnounce.get(m_nSelectDeviceIndex).IP_Address.getHostAddress();
				etIPAddress.setText(szIP);
				
				// Overwrite WPSClientAdapter.DevAnnounce with the selected device
				WPSClientAdapter.DevAnnounce = DeviceScan.vecDevAnnounce.get(m_nSelectDeviceIndex);
				
				etIPAddress.setEnabled(false);
			}
			else
			{
				// User type or select a history device
				String szIP = m_Settings.getString("LastConnectionIP", "");
				// The field stays empty when no earlier connection was saved.
				etIPAddress.setText(szIP);
			}

			/* === === Limit 40 characters for Sender Name === === */
			String appName = getString(R.string.app_name);
			// Only these two app names get the 40-character cap on the sender name.
			if( appName.equalsIgnoreCase("sender") || appName.equalsIgnoreCase("sphone2tv") ){
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(40);
				etLoginName.setFilters(fArray);
			}
			
			// Default name, replaced by the local part of a Gmail account if one exists
			String szEmail = "Android-" + System.currentTimeMillis() % 10000;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				String acLowerName = account.name.toLowerCase();
				if (acLowerName.endsWith("@gmail.com")) {
					int index = acLowerName.indexOf("@gmail.com");
					szEmail = account.name.substring(0, index);
				}
			}
			
			etLoginName.setText(szEmail);

			// Focus moves to the code only when the address came from the list and is already
			// filled.
			if( IsShowLoginCode() ){
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(4);
				etLoginCode.setFilters(fArray);
				etLoginCode.setText("");
				if( m_nSelectDeviceIndex >= 0 )
					etLoginCode.requestFocus();
			}
			else
			{
				// Hidden mode: the whole form disappears and the fixed code is filled in; with no
				// button, onPostResume starts the connection.
				tvIPAddress.setVisibility(View.GONE);
				etIPAddress.setVisibility(View.GONE);
				tvLoginName.setVisibility(View.GONE);
				etLoginName.setVisibility(View.GONE);
				tvLoginCode.setVisibility(View.GONE);
				etLoginCode.setVisibility(View.GONE);
				etLoginCode.setText("5885");
				btnConnect.setVisibility(View.GONE);
			}


			btnConnect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The new dialog is stored in pd, which the worker dismisses.
					pd = ProgressDialog.show(Login.this, "", Login.this.getString( R.string.STR_IDX_CONNECTING ));
					Login.this.ConnectThread(null, "Connect", pd);
				}
			});
		}
		else
		{
			Log.e("AWSENDER", "Login:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)" );
			finish();
		}
	}

	@Override
	protected void onResume() {
		Log.v("AWSENDER", "Login:: OnResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v("AWSENDER", "Login:: OnPause()");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.v("AWSENDER", "Login:: OnRestart()");
		super.onRestart();
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER", "Login:: OnPostCreate()");
		super.onPostCreate(savedInstanceState);
	}

	protected void onStart() {
		Log.v("AWSENDER", "Login:: OnStart()");
		super.onStart();
	}

	protected void onStop() {
		Log.v("AWSENDER", "Login:: OnStop()");
		super.onStop();
	}

	protected void onPostResume() {
		Log.v("AWSENDER", "Login:: OnPostResume()");
		super.onPostResume();
		// Only the first resume after onCreate, and only with the form hidden; otherwise the user
		// connects through the button.
		if( bFromCreate ){
			if (!IsShowLoginCode()){
				bFromCreate = false;
				pd = ProgressDialog.show(this, "", Login.this.getString( R.string.STR_IDX_CONNECTING ));
				Login.this.ConnectThread(null, "Connect", pd);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.v("AWSENDER", "Login:: onDestroy()");
		super.onDestroy();
	}

	/**
	 * A null group puts the thread in the caller's group.
	 */
	protected void ConnectThread( ThreadGroup group, String name, ProgressDialog progressDlg ) {
		new Thread( group, name ) {
			@Override
			public void run() {
				Log.v( "AWSENDER", "Login:: Start ConnectThread..." );
				
				String szLoginCode;
				// With the form hidden the fixed code is used without reading the field.
				if( Login.this.IsShowLoginCode() )
					szLoginCode = etLoginCode.getText().toString();
				else
					szLoginCode = "5885";
				
				// Both branches read the same field, so the name always comes from etLoginName.
				String szLoginName;
				if( Login.this.IsShowLoginCode() )
					szLoginName = etLoginName.getText().toString();
				else
					szLoginName = etLoginName.getText().toString();
				
				String szIP = etIPAddress.getText().toString();
				
				// Resolve the address before querying the device
				InetAddress addrDevice = null;
				try {
					addrDevice = InetAddress.getByName(szIP);
				} catch (UnknownHostException e1) {
					// Error routing used in every catch here: with the form hidden, the message
					// goes to the DeviceScan context and this activity finishes; with it shown,
					// the message appears here and the user can edit and retry.
					pd.dismiss();
					if (!IsShowLoginCode()) {
						Global.MessageBox(Global.m_DeviceScanContext, Login.this.getString( R.string.STR_IDX_ERROR ), Login.this.getString( R.string.STR_IDX_HOST_UNKNOWN ), 0, true, false);
						finish();
						return;
					} else {
						Global.MessageBox(Login.this, Login.this.getString( R.string.STR_IDX_ERROR ), Login.this.getString( R.string.STR_IDX_HOST_UNKNOWN ), 0, true, false);
						return;
					}
				}
				
				// IP_Address either from ListView or IP address input by user, so we need init this device first
				if( m_nSelectDeviceIndex == -1 )
				{
					try
					{
						InitDeviceCapThruIP( addrDevice );
						
						// Use the default code (5885) if the device has "Disable Login Code" set
						if( WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0 )
							szLoginCode = "5885";
					} catch (WPSException e1) {
						pd.dismiss();
						if (!IsShowLoginCode()) {
							Global.MessageBox(Global.m_DeviceScanContext, Login.this.getString( R.string.STR_IDX_ERROR ), Login.this.getString( R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET ), 0, true, false);
							finish();
							return;
						} else {
							Global.MessageBox(Login.this, Login.this.getString( R.string.STR_IDX_ERROR ), Login.this.getString( R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET ), 0, true, false);
							return;
						}
					}
				}

				/* === === Global WPSClient Login === === */
				try {
					// Throws WPSException on failure, which skips everything below to the catch.
					Global.wpsClient.Login(addrDevice, szLoginName, szLoginCode, false);
					// The address is recorded only after Login returns normally.
					Global.wpsClient.deviceIP = szIP;

					if( pd.isShowing() )
						pd.dismiss();

					/* === === Save last connected IP address to preference === === */
					SharedPreferences.Editor editor = m_Settings.edit();
					editor.putString("LastConnectionIP", szIP);
					// commit writes synchronously, which is acceptable on this worker thread.
					editor.commit();

					Intent intent = new Intent();
					String appName = Login.this.getString(R.string.app_name);
					boolean bStartActivity = false;
					
					// The next screen is chosen by lower-cased app name prefix: "sender" or
					// "internal sender" goes to Screen once screen capture is prepared, "photo
					// sender" to PhotoPreview, anything else to Function.
					if( appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender") )
					{
						// "Sender" branch
						
						boolean bIsScreenCapOK = Tools.prepareFBServer(Login.this);
						if (bIsScreenCapOK) {
							Tools.CreatePreference(Login.this);
							Tools.SetPreference();
							intent.setClass(Login.this, Screen.class);
							bStartActivity = true;
						} 
						else {
							// If capture cannot start, the session just opened is cleaned up and
							// logged out, and no screen is started.
							if (Global.wpsClient != null) {
								Global.wpsClient.CleanUpInput();
								Global.wpsClient.Logout();
							}
							Global.MessageBox( Login.this.IsShowLoginCode() ? Login.this : Global.m_DeviceScanContext, Login.this.getString( R.string.STR_IDX_ERROR ), Login.this.getString( R.string.STR_IDX_CANT_READ_FB ), 0, true, false);
						}
					}
					else if( appName.toLowerCase().startsWith("photo sender") )
					{
						if( com.telverel.wps.Global.bGetJpegDirectly )
						{
							Log.w( "AWSENDER", "Login:: GetJpegDirectly option can't use in Photo activity! Auto disable it." );
							com.telverel.wps.Global.bGetJpegDirectly = false;
						}
						
						intent.setClass( Login.this, PhotoPreview.class );
						bStartActivity = true;
					}
					else
					{
						// Default branch
						intent.setClass( Login.this, Function.class );
						bStartActivity = true;
					}
					
					Log.v("AWSENDER", "Login:: Start Function activity");
					
					// Stays false only when screen capture failed.
					if( bStartActivity )
						Login.this.startActivity(intent);

					// In hidden mode this activity closes after success; with the form shown it
					// remains below the new screen.
					if (!IsShowLoginCode()) {
						finish();
					}
				}
				catch( WPSException e )
				{
					pd.dismiss();
					if (!IsShowLoginCode()) {
						Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
						finish();
					} else {
						Global.wpsClient.ShowErrorMessage(Login.this, e);
					}
				}
			}
		}.start();
	}

	/**
	 * The announcement replaces WPSClientAdapter.DevAnnounce only when GetDevAnnounceThruIP
	 * returns; a WPSException leaves the previous one in place.
	 */
	protected void InitDeviceCapThruIP(InetAddress addrDevice ) throws WPSException
	{
		Log.v("AWSENDER", "Login:: InitDeviceCapThruIP()");
		DevAnnounceType DevAnnounce = new DevAnnounceType();
		Global.wpsClient.GetDevAnnounceThruIP(addrDevice, DevAnnounce, 5);
		WPSClientAdapter.DevAnnounce = DevAnnounce;
	}
	
	/**
	 * Index -1 gives true, an empty vector gives false, otherwise true when the chosen entry's
	 * Disable_Login_Code is 0; e.g. index 2 with a flag of 1 gives false, hiding the form and
	 * triggering auto-connect.
	 */
	protected boolean IsShowLoginCode(){
		Log.v( "AWSENDER", "Login:: IsShowLoginCode()" );
		
		boolean bShow = true;
		
		if( m_nSelectDeviceIndex == -1 )
			bShow = true;
		else
		if( DeviceScan.vecDevAnnounce.size() == 0 )		// check Vector is not empty
			bShow = false;
		else
			bShow = DeviceScan.vecDevAnnounce.get( m_nSelectDeviceIndex ).Disable_Login_Code == 0;

		return bShow;
	}
}
