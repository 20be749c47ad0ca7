/*
 * Activity that finds receivers on the local network, lists them, and hands the chosen one to
 * Login by its index in the static vector vecDevAnnounce. onCreate settles the license state,
 * takes a Wi-Fi lock and builds the global WPS client. onPostResume then waits half a second,
 * checks for a local address and, on the first resume that finds one, either queries an IP passed
 * in by another app or starts a background discovery. Discovery fills vecDevAnnounce and the
 * display list together, so list positions match vector indices. The options menu adds manual
 * connect, about, log mailing, key registration through KeyClient and exit; registration saves the
 * key and a MAC-salted license value in the default shared preferences.
 */
package com.telverel.photosender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.KeyClient;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.util.WifiLock;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class DeviceScan extends ListActivity
{
		/**
		 * Public and static, so it outlives this activity instance. Both the search thread and the
		 * direct-IP path clear it before filling it, and list positions and the SelectDeviceIndex
		 * extra index into it.
		 */
		public static Vector<DevAnnounceType> vecDevAnnounce = new Vector<DevAnnounceType>();
		/**
		 * Set in onCreate from the default shared preferences and read there for the saved
		 * license. The static editor collects the key and license writes from RegisterThread,
		 * which reach storage only when RegisterThread commits in its finally block.
		 */
		public static SharedPreferences mySharePreference = null;
		public static SharedPreferences.Editor editor= null;
		private Button btnSearch;
		private TextView tvPrompt;
	
		/**
		 * Acquired in onCreate and released both in the Back-key handler and in onDestroy.
		 */
		private WifiLock wifiLock;
		/**
		 * Shared by search, register and deregister; each starter reassigns it, and the finishing
		 * and catch paths dismiss it only if it is still showing.
		 */
		public ProgressDialog					progDlg = null;
		/**
		 * Display strings for the list, one per vecDevAnnounce entry and in the same order;
		 * rebuilt by the search thread and handed to DeviceListAdapter.
		 */
		private List<String> items = new ArrayList<String>();
		/**
		 * A new one-shot 500 ms timer is created on every resume; its onFinish does the network
		 * check.
		 */
		private CountDownTimer m_timer;
		/**
		 * Cleared only after a resume finds a local address, so automatic search or direct connect
		 * waits for the first resume that has a network.
		 */
		private boolean bAppFirstStart = true;
		public ImageView TCLImage = null;
		EditText sn_text = null;
		//IP passed in when DeviceScan is launched by another app.
		public String ipFromOtherActivity =null;
		
		/**
		 * Turns an int IPv4 address stored low byte first into dotted form by masking one byte per
		 * shift: 0x0101A8C0 gives 192.168.1.1.
		 */
		public static String intToIp(int i) {
		   return new StringBuilder().append(i & 0xFF).append(".")
		.append((i >> 8) & 0xFF).append(".")   				
		                .append((i >> 16) & 0xFF).append(".")				
		                .append( i >> 24 & 0xFF).toString();   					
		}

		/**
		 * Returns the first non-loopback address of the first interface that has one, in
		 * enumeration order, so it may be IPv4 or IPv6. It returns null when there is none or when
		 * enumeration throws, and onPostResume reads null as no network.
		 */
		public String getLocalIpAddress() {
		   try {
		       for (Enumeration<NetworkInterface> en = NetworkInterface
		               .getNetworkInterfaces(); en.hasMoreElements();) {
		           NetworkInterface intf = en.nextElement();
		Log.d("AWSENDER", "DeviceScan:: Found NIC = " + intf.getName()); 
		           for (Enumeration<InetAddress> enumIpAddr = intf
		                   .getInetAddresses(); enumIpAddr.hasMoreElements();) {
		               InetAddress inetAddress = enumIpAddr.nextElement();
		if( !inetAddress.isLoopbackAddress() ){
			Log.d("AWSENDER", "DeviceScan:: Found non-loopback address = " + inetAddress.getHostAddress());
			return inetAddress.getHostAddress().toString(); 
		}
		           }
		       }
		   } catch (SocketException ex) {
		Log.e("AWSENDER", "DeviceScan:: ", ex); 
		   } 
		   return null; 
		}
		
/**
 * Hides a license value by adding a salt taken from the connected Wi-Fi MAC. For aa:bb:cc:dd:ee:ff
 * the salt is 0xaa+0xcc+0xee = 170+204+238 = 612, so 0x2022 (8226) becomes 8838. With no connected
 * network, or on any exception, the value comes back unchanged.
 */
public int encLicenseType(int license)
{
	WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	
	int enc=0;
	enc = license;
	try{
	WifiInfo wifiInfo = wifiMan.getConnectionInfo();
	if ( wifiInfo.getNetworkId()!=-1 )
	{
		int salt=0;
		String arr[]=wifiInfo.getMacAddress().split(":");
		// Steps by two, so only the octets at positions 0, 2 and 4 of a six-octet MAC count toward
		// the salt.
		for (int i=0;i<arr.length;i+=2)
		{
			salt = salt + Integer.valueOf(arr[i],16);
		}
		enc=enc+salt;
	}
	}catch( Exception ex) {
		Log.e("AWSENDER", "DeviceScan:: " + ex);
	}
	
	return enc;
}

/**
 * Inverse of encLicenseType for the same MAC: it subtracts the same salt, so 8838 with the example
 * MAC gives back 8226. Unlike the encoder, it returns 0 when no network is connected or anything
 * throws, and 0 matches neither license code used in this class.
 */
public int decLicenseType(int enc)
{
	WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	int license=0;
	try{
	
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		if ( wifiInfo.getNetworkId()!=-1 )
		{
			int salt=0;
			String arr[]=wifiInfo.getMacAddress().split(":");
			for (int i=0;i<arr.length;i+=2)
			{
				salt = salt + Integer.valueOf(arr[i],16);
			}
			license = enc - salt;
		}
	}catch( Exception ex) {
		Log.e("AWSENDER", "DeviceScan:: " + ex);
	}
	return license;
}
/**
 * Defers the network check by one 500 ms countdown after each resume. With an address present and
 * no earlier successful check, it either looks up the IP given by another app and goes straight to
 * Login with index 0, or shows a progress dialog and starts discovery. Without an address it
 * offers the Wi-Fi settings. The failure paths re-enable the search button that onCreate leaves
 * disabled.
 */
@Override
protected void onPostResume()
{
	Log.v("AWSENDER", "DeviceScan:: OnPostResume");
    super.onPostResume();
    // Check the network shortly after resuming
    m_timer = new CountDownTimer(500, 500)
    {
        @Override
        public void onTick(long millisUntilFinished){
        }
        @Override
        public void onFinish()
        {
        	m_timer.cancel();
    		if (getLocalIpAddress()!=null)
    		{
            	if (bAppFirstStart == true)
            	{
            		//If the DeviceScan activity is launched by other app. It means there is IP specified.
            		if ( ipFromOtherActivity != null )
            		{
        				try {	
        					DevAnnounceType DevAnnounce = new DevAnnounceType();					
        					// CountDownTimer calls onFinish on the thread that created the timer,
        					// here the main thread, so this lookup runs there. The last argument,
        					// 5, is passed to GetDevAnnounceThruIP as given.
        					Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getByName(ipFromOtherActivity), DevAnnounce, 5);					
        					// The vector is replaced by this one device, so index 0 in the extra
        					// below refers to it.
        					vecDevAnnounce.clear();
        					vecDevAnnounce.add(DevAnnounce);
        					
        					Intent intent = new Intent(); 
        					Bundle bundle = new Bundle(); 
        					bundle.putInt("SelectDeviceIndex", 0);
        					intent.putExtras(bundle);					
        					intent.setClass(DeviceScan.this, Login.class); 
        					startActivity(intent);
        					// Finishing removes this screen from the back stack, so Back from
        					// Login does not return here.
        					finish();
        				} catch (WPSException e) {
        					Log.e("AWSENDER", "DeviceScan:: " + e);
        					Global.MessageBox(	DeviceScan.this, 
        										getString(R.string.STR_IDX_ERROR), 
        										getString(R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET), 
        										0, true, false);
        					btnSearch.setEnabled(true);
        				}catch( UnknownHostException ex)
        				{
        					Log.e("AWSENDER", "DeviceScan:: " + ex);
        					Global.MessageBox(DeviceScan.this, 
        							getString(R.string.STR_IDX_ERROR), 
        							getString(R.string.STR_IDX_HOST_UNKNOWN),
        							0,
        							true,false);
        					btnSearch.setEnabled(true);
        				}
            		}
    				else{
	    					progDlg = ProgressDialog.show(DeviceScan.this, "", getResources().getString(R.string.STR_IDX_SEARCH_RECEIVER) + "...");
	    					SearchDeviceThread(null, "SearchDevice", progDlg);
    				}
            	}
            	// Set even when the direct-IP lookup failed, so later resumes do not retry it; the
            	// user has to press the search button instead.
            	bAppFirstStart = false;
	    	}
    		else
    		{
				//No network address: offer to open the Wi-Fi settings.
    			AlertDialog.Builder alert = new AlertDialog.Builder(DeviceScan.this);
				alert.setTitle(getResources().getString(R.string.STR_IDX_NETWORK_ERROR));
				alert.setMessage(getResources().getString(R.string.STR_IDX_SHOULD_CONNECT_NET));
				alert.setPositiveButton(getResources().getString(R.string.STR_IDX_YES),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){		
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));		
					}
				});
				alert.setNegativeButton(getResources().getString(R.string.STR_IDX_NO),new DialogInterface.OnClickListener(){			
					public void onClick(DialogInterface dialog,int which){
					}
				});
				alert.show();
				// The button is enabled so the user can search by hand after fixing the network.
				// bAppFirstStart stays true on this path, so the next resume checks again
				// automatically.
				btnSearch.setEnabled(true);
    		}
        }
    };    
    m_timer.start();
}


/**
 * License state is set before super.onCreate and before any view exists; it uses only the app
 * name, the clock and saved preferences. The method then reads an optional IP extra, takes the
 * Wi-Fi lock, builds the global WPS client and wires the search button. The first automatic search
 * happens later, in onPostResume.
 */
@Override
protected void onCreate(Bundle savedInstanceState)
{	
Log.v("AWSENDER", "DeviceScan:: OnCreate()");
	
	final String appName=getString(R.string.app_name);
	
		
	mySharePreference = PreferenceManager.getDefaultSharedPreferences(DeviceScan.this);
	editor = mySharePreference.edit();
	
	//For the OEM build, check the expiration date.
	if ( appName.equalsIgnoreCase("tcl scrproj") ||appName.equalsIgnoreCase("") || appName.equalsIgnoreCase(""))
	{
		Global.ExpirationTime.getTime();
		Date today=new Date(System.currentTimeMillis());
		if ( today.after(Global.ExpirationTime))
		{
			Log.i("AWSENDER","this sender is expired you can't use it. (For Acme)");
			Global.m_LicensedType=5885;  //5885 means the unlicensed version.
		}
		else{
			Log.i("AWSENDER","You can use this product until it hits expiration date. (For Acme)");
			Global.m_LicensedType=0x2022;  //Full version
		}

	}else{
		
		// Any name other than sender gets the full version. Sender reads the salted value saved by
		// RegisterThread, defaulting to the salted unlicensed code when nothing is stored, and
		// decodes it with the current MAC.
		if (!appName.equalsIgnoreCase("sender")) {
			Global.m_LicensedType=0x2022;
		}else{
			// Example: a stored 8838 with MAC aa:bb:cc:dd:ee:ff decodes to 8226, the full-version
			// code. With Wi-Fi disconnected, decoding yields 0, which the check below treats as
			// unlicensed.
			Global.m_LicensedType = decLicenseType(DeviceScan.mySharePreference.getInt("LicenseType", encLicenseType(5885) ));
		}
		
	}
	
	if ( Global.m_LicensedType==0x2022)
		Log.i("AWSENDER",appName+":Licensed Version");
	else
		Log.i("AWSENDER",appName+":NonLicensed Version");
	
	
	super.onCreate(savedInstanceState);
	setContentView(R.layout.device_scan);

	Intent intent = getIntent();
	Bundle bundle = intent.getExtras();
	if (bundle != null)
	{
		// A non-null extra switches onPostResume into the direct-connect path instead of
		// discovery.
		ipFromOtherActivity = bundle.getString("");
		if ( ipFromOtherActivity != null ){
			Log.i("AWSENDER","Launched by the other app. Required IP from other app:"+ipFromOtherActivity);
		}
	}
	

	//Make Android won't sleep in the period.
	wifiLock = new WifiLock(this,"SPhone2TV");
	wifiLock.acquire();

	btnSearch = (Button) findViewById(R.id.ButtonSearchDevice);
	tvPrompt = (TextView) findViewById(R.id.TextViewPrompt);	
	// Stays disabled until the first resume check or search finishes; those paths re-enable it.
	btnSearch.setEnabled(false);
	
	//OEM logo image initialization
	TCLImage = (ImageView) findViewById(R.id.ImageTCL);
	TCLImage.setImageResource(R.drawable.tcl);
	TCLImage.setVisibility(View.GONE);
	
	// The logo is shown only for app names in the same set used for the expiration check.
	if ( appName.equalsIgnoreCase("tcl scrproj") ||appName.equalsIgnoreCase("") || appName.equalsIgnoreCase(""))
	{
		TCLImage.setVisibility(View.VISIBLE);
	}	

	try{
		Global.wpsClient = new WPSClientAdapter();
		// Full-colour capture when the framebuffer is 32 bits per pixel, otherwise 16-bit RGB 565.
		Global.wpsClient.Set16BitFormat((WPSUtilJniWrapper.getFBBPP() == 32)?WPSClient.CF_DEFAULT:WPSClient.CF_16BPP_565);
		Global.wpsClient.SetIbQueueSize(0);
		Global.wpsClient.SetAndroidScreenCapService(getApplicationContext(), ScreenCapService.class);
		Global.m_DeviceScanContext = this;
			
	}catch(WPSException e){					
		Log.e("AWSENDER", "DeviceScan:: ", e);			
		// On a WPSException the method returns here, so the prompt text and the search button
		// listener are not set.
		return;
	}

	items = new ArrayList<String>();
	
	tvPrompt.setText(getString(R.string.STR_IDX_SELECT_RECEIVER));
		
	// A manual search ignores bAppFirstStart, so it can run any number of times.
	btnSearch.setOnClickListener(new View.OnClickListener()
 	{
 		public void onClick(View v)
 		 {
 			progDlg = ProgressDialog.show(DeviceScan.this, "", getString(R.string.STR_IDX_SEARCH_RECEIVER) + "...");
 			SearchDeviceThread(null, "SearchDevice", progDlg);
 		 }
 	 });
}


/* Register or deregister the key through KeyClient */
protected void RegisterThread(ThreadGroup group, String sn, final String name, final ProgressDialog progressDlg)
{
                		// Runs synchronously on the calling thread. The loop keeps only the last
                		// account's name as the email sent to KeyClient; it stays empty when there
                		// are no accounts.
                		Account[] accounts = AccountManager.get(this).getAccounts();
                		String szEmail = "";
                        String id="";
                		KeyClient kc=null;
                		
                		for (Account account : accounts) { 
                		       szEmail = account.name; 
                		}
                		
                		
                		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        		
                		try{
                			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                				// The MAC is sent only when a network is connected; otherwise id
                				// stays empty.
                				if ( wifiInfo.getNetworkId()!=-1 )
                					id = wifiInfo.getMacAddress();
                				// Connects to port 8000 with the key, the email and the MAC.
                				kc = new KeyClient("",8000,sn,szEmail,id);     			
                				
                			// startConn returning 1 shows KeyClient's message in a dialog.
                			if (kc.startConn() == 1)
                			{
                					if ((progressDlg != null) && (progressDlg.isShowing()))
                							progressDlg.dismiss();
                	                			new AlertDialog.Builder(this)
                	                					.setMessage(kc.getMessage())
                	                					.setPositiveButton(getString(R.string.STR_IDX_OK), null)
                	                					.show(); 
                		     }
		                	        
                		     if(name=="Register")
                		     {
		                		// A result of 1 shows KeyClient's message. Any other value counts
		                		// as success: the key is saved, the full-version code salted with
		                		// the MAC is stored, and Global.m_LicensedType is updated at once,
		                		// so the next menu rebuild offers Deregister.
		                		if (kc.Register()==1){
		                			if ((progressDlg != null) && (progressDlg.isShowing()))
		                					progressDlg.dismiss();
		                	                new AlertDialog.Builder(this)
		                	                		.setMessage(kc.getMessage())
		                	                		.setPositiveButton(getString(R.string.STR_IDX_OK), null)
		                	                               .show();
		                	    }else{
		                	    				if ((progressDlg != null) && (progressDlg.isShowing()))
		                	    						progressDlg.dismiss();

		                	    				
		                	    			    editor.putString("",sn);
		                	    			    // Salted with the current MAC, so onCreate decodes
		                	    			    // it back correctly only while connected through the
		                	    			    // same adapter.
		                	    			    editor.putInt("LicenseType", encLicenseType(0x2022) );
		                	    			    Global.m_LicensedType=0x2022; 
		        							
		                	    				new AlertDialog.Builder(this)
		                	                           .setMessage(getString(R.string.STR_IDX_REGISTERED))
		                	                           .setPositiveButton(getString(R.string.STR_IDX_OK), null)
		                	                          .show();
		                	    }
                		     }
                		     else if(name=="Deregister")
		                     {
		                        // Same convention as Register: 1 shows the message. Otherwise the
		                        // saved key is blanked and the license drops to the unlicensed
		                        // code.
		                        if(kc.unRegister()==1){
		                        	if ((progressDlg != null) && (progressDlg.isShowing()))
                							progressDlg.dismiss();
		                                	new AlertDialog.Builder(this)
		                                	         .setMessage(kc.getMessage())
		                                	         .setPositiveButton(getString(R.string.STR_IDX_OK), null)
		                                	         .show();
		                        }else{
		                        	if ((progressDlg != null) && (progressDlg.isShowing()))
                							progressDlg.dismiss();
		                        	
		                    	     editor.putString("", "");
	               	    			 editor.putInt("LicenseType", encLicenseType(5885) );
	               	    			 Global.m_LicensedType=5885;   
	               	    			 
		                  	    new AlertDialog.Builder(this)
		                             	   .setMessage(getString(R.string.STR_IDX_DEREGISTER_SUCCESS))
		                             	   .setPositiveButton(getString(R.string.STR_IDX_OK), null)
		                             	   .show();
		                        }
		                     }
                		}
                		catch (Exception e) {
                				// Any exception, including one from KeyClient's constructor, ends
                				// up here, and the dialog names the operation.
                				if ((progressDlg != null) && (progressDlg.isShowing()))
                						progressDlg.dismiss();
                						new AlertDialog.Builder(this)
                						.setMessage(getString(R.string.STR_IDX_KEY)+" "+name+" "+getString(R.string.STR_IDX_ERROR)+" "+e)
                						.setPositiveButton(getString(R.string.STR_IDX_OK), null)
                						.show();
                						Log.e("AWSENDER", "Key "+name+" Error " + e);
                		} finally {
                			// Edits from the success branches reach storage only through this
                			// commit. The client is closed whichever branch ran.
                			editor.commit();
                			if (kc != null)
                				kc.close(); 
                			if ((progressDlg != null) && (progressDlg.isShowing()))
            							progressDlg.dismiss();
                		}             
}

/* Search Device thread */
protected void SearchDeviceThread(ThreadGroup group, String name, final ProgressDialog progDlg)
{
		// Discovery runs on a new background thread, and list and dialog updates are posted back
		// with runOnUiThread. The finally block dismisses the progress dialog and re-enables the
		// search button whether devices were found, discovery threw, or the client could not be
		// built.
		new Thread(group, name){
    		@Override  
    		public void run()
    		{
    			try{
    				Log.v("AWSENDER", "DeviceScan:: SearchingDeviceThread start...");
    				WPSClient wpsClient = null;
    				
    				try{
    					wpsClient = new WPSClient();
    				}catch(WPSException e) {
    					Log.e("AWSENDER", "DeviceScan:: ", e);
    					return;
    				}
    				
					try {
						// Cleared before discovery so entries from an earlier search do not mix
						// with new ones. After a WPSException, the list is still built from
						// whatever the vector holds.
						vecDevAnnounce.clear(); 
						// The two flags and the two short values are passed to DeviceDiscover as
						// given.
						wpsClient.DeviceDiscover(vecDevAnnounce, 	false, 
																	false, 
																	(short) 1047,
																	(short) 1050);
					} catch (WPSException e) {
						Log.e("AWSENDER", "DeviceScan:: ", e);
					}
					int s;
					WifiManager wifi	=	(WifiManager)getSystemService(Context.WIFI_SERVICE);        
					wifi.getDhcpInfo();
					String devSSID_name = "";
					// Rebuilt in vector order, so list position i refers to vecDevAnnounce element
					// i.
					items.clear();
					
					for (s	=	0;s<vecDevAnnounce.size(); s++)
					{
						String szIP = (vecDevAnnounce.get(s).IP_Address).getHostAddress();
							
						// trim strips leading and trailing characters up to space, which includes
						// NUL padding in a fixed-size name buffer.
						devSSID_name	= new String(vecDevAnnounce.get(s).Device_SSID_Name).trim();
						Log.d("AWSENDER", "DeviceScan:: " + szIP + " " + devSSID_name);
						items.add(String.format("", szIP, devSSID_name));
					}
						
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The adapter is replaced on the UI thread, since views may only be
							// touched there.
							setListAdapter(new DeviceListAdapter(DeviceScan.this, items));
						}	
					});
					
    			}catch (Exception e) {
    				Log.e("AWSENDER", "DeviceScan:: ", e);
    			}finally{
    				if((progDlg != null) && progDlg.isShowing())
    					progDlg.dismiss();
    				    	    				
    				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DeviceScan.this.btnSearch.setEnabled(true);
						}	
					});
    				//Remind user to connect Wireless.
    				if(items.size() == 0)
    				{
    					// When nothing was found, including when the client failed to build, the
    					// user is offered the Wi-Fi settings.
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() 
    						{	
    							AlertDialog.Builder alert = new AlertDialog.Builder(DeviceScan.this);
	    						alert.setTitle(getString(R.string.STR_IDX_NO_RCV_FOUND));
	    						alert.setMessage(getString(R.string.STR_IDX_NO_COMPATIBLE_RCV));
	    						alert.setPositiveButton(getResources().getString(R.string.STR_IDX_YES),new DialogInterface.OnClickListener(){
	    							public void onClick(DialogInterface dialog,int which){		
	    								startActivity( new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));		
	    							}
	    						});
	    						alert.setNegativeButton(getResources().getString(R.string.STR_IDX_NO),new DialogInterface.OnClickListener(){			
	    							public void onClick(DialogInterface dialog,int which){
	    							}
	    						});
	    						alert.show();      
    						}	
    					});
  
    				}
    			}
    		}
    	}.start();
}

/**
 * The position is passed as SelectDeviceIndex; because items and vecDevAnnounce share their order,
 * it names the tapped device. Unlike the direct-IP path, this screen stays on the back stack.
 */
@Override
protected void onListItemClick(ListView l, View v, int position, long id) 
{
	Log.v("AWSENDER", "DeviceScan:: onListItemClick()");

	super.onListItemClick(l, v, position, id);
	Intent intent = new Intent(); 

	Bundle bundle = new Bundle(); 
	bundle.putInt("SelectDeviceIndex", position);
	intent.putExtras(bundle);
	intent.setClass(this, Login.class); 
	startActivity(intent);
}

/**
 * Rebuilt each time the menu opens, so Register or Deregister reflects the current
 * Global.m_LicensedType. Item ids 0 to 5 are the cases handled in onOptionsItemSelected.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	Log.v("AWSENDER", "DeviceScan:: onPrepareOptionMenu()");
	
	menu.clear();
	menu.add(0, 0, 0, getString(R.string.STR_IDX_CONNECT_MANUALLY));
	menu.add(0, 1, 1, getString(R.string.STR_IDX_ABOUT));
	menu.add(0, 2, 2, getString(R.string.STR_IDX_SEND_PROB_LOG));
	
	final String appName=getString(R.string.app_name);
	// Register and Deregister appear only for app names outside this prefix set.
	if ( !appName.toLowerCase().startsWith("tcl scrproj") && !appName.toLowerCase().startsWith("") &&
			!appName.toLowerCase().startsWith("") && !appName.toLowerCase().startsWith("") )
	{
	if ( Global.m_LicensedType!=0x2022)
		menu.add(0, 3, 3, getString(R.string.STR_IDX_REGISTER));
	else{
		menu.add(0, 4, 4, getString(R.string.STR_IDX_DEREGISTER));
	}
	}
	menu.add(0, 5, 5, getString(R.string.STR_IDX_EXIT));
	return (super.onCreateOptionsMenu(menu));
}


/**
 * Returns true for every item, whether a case handled it or not.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	Log.v("AWSENDER", "DeviceScan:: onOptionsItemSelected()");
	
	super.onOptionsItemSelected(item);
		
	switch(item.getItemId())
	{
		case 0:
		{
			Log.v("AWSENDER", "DeviceScan:: Select input IP manually.");
			Intent intent = new Intent(); 
			Bundle bundle = new Bundle(); 
			// -1 marks manual address entry rather than a list index.
			bundle.putInt("SelectDeviceIndex", -1);					
			intent.putExtras(bundle);					
			intent.setClass(this, Login.class); 
			startActivity(intent);
			break;
		}

		case 1:
		{
			Log.v("AWSENDER", "DeviceScan:: Select About.");
			
			PackageInfo pInfo;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// The version name fills the %s in the about text.
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.STR_IDX_ABOUT))
					.setMessage(String.format(getString(R.string.app_name) + " for Android\n" + getString(R.string.STR_IDX_ABOUT_VERSION) + ": %s\nCopyright (c) 2011 Example Corp.\n" + getString(R.string.STR_IDX_ABOUT_ALL_RHT_RES), pInfo.versionName))
					.setPositiveButton(
						getString(R.string.STR_IDX_OK),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which){}		
						}
					)
					.show();
			} catch ( PackageManager.NameNotFoundException e) {			
				Log.e("AWSENDER", "DeviceScan:: ", e);
			}	
			break;
		}

		case 2:
		{
			Log.v("AWSENDER", "DeviceScan:: Select Send Problem Log.");
			String filename="",reciver="",cc="",title="",content="";
			
			try {				
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int displayWidth	=	dm.widthPixels;
				int displayHeight	=	dm.heightPixels;
				
				Log.v("AWSENDER", "DeviceScan:: Select LogReport.");
				reciver = "";
				cc = "";
				title = "AWSENDER Problem Report";
				// Fixed path on external storage: genLog writes the log there and sendMail
				// attaches it as a file URI.
				filename = "/sdcard/AWSENDERLog.txt";
				
				content = getString(R.string.STR_IDX_PLZ_NOTE_PROB)
						 +"\n\n\n"
						 +""	
						 +getString(R.string.app_name) 
						 + " Version: " 
						 + pInfo.versionName
						 + "\n"
						 + "Model: " 
						 + Build.MODEL + " (" + Build.BRAND + ")"
						 + "\n"
						 + "OS Version: " 
						 + Build.VERSION.SDK+ " (" + Build.ID + ")"
						 + "\n"
						 + "Manufacturer: " 
						 + Build.MANUFACTURER
						 + "\n"
						 + "CPU Arch: " 
						 + System.getProperty("os.arch")
						 + "\n"
						 + "Resolution: "
						 + displayWidth
						 + ""
						 + displayHeight;
				
				// The log file has to exist before the mail intent points to it; genLog waits for
				// its process to end first.
				genLog("AWSENDER",filename);
				sendMail(reciver, cc, title, content, filename);
			} catch( Exception e){
				Log.e("AWSENDER", "DeviceScan:: ", e);	
			}	
			break;
		}
		case 3:
		{
			Log.v("AWSENDER", "DeviceScan:: Register");
			final EditText sn_text = new EditText(this);
			new AlertDialog.Builder(DeviceScan.this)
                   .setTitle(getString(R.string.STR_IDX_ENTER_REG_KEY))
                   .setView(sn_text)
                   .setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() 
                   {
                	   	public void onClick(DialogInterface dialog, int i)
                        {
                	   		try{
                	   				// verifyKey checks the entered key before any network step; a
                	   				// rejected key only shows KeyClient's message as a toast.
                	   				KeyClient tempKc = new KeyClient(sn_text.getText().toString());
                	   				if (tempKc.verifyKey())
                	   				{
                				    	progDlg = ProgressDialog.show(DeviceScan.this, 
				    							getString(R.string.STR_IDX_REGISTER), 
				    							getString(R.string.STR_IDX_REGISTERING));                	   				
                				    	
                	   			 		runOnUiThread(new Runnable() {
						    				public void run() 
						    				{	
						    					// This runs inside the dialog's click handler on the
						    					// UI thread, and runOnUiThread executes the action
						    					// at once in that case rather than queuing it.
						    					RegisterThread(null,sn_text.getText().toString().toString(), "Register",progDlg);
						    				}	
					    			 	});
                	   				 	                	   					 
                	   				}
                	   				else
                	   				{
                	   					Toast.makeText(getApplicationContext(), tempKc.getMessage(), Toast.LENGTH_LONG).show();
                	   				}                	   				
                        	}
                        	catch (Exception e) {
                        			if ((progDlg != null) && (progDlg.isShowing()))
                        					progDlg.dismiss();
                        			Log.e("AWSENDER", "Register thread error " + e);
                        	}             	
                        }
                   })
                   .setNegativeButton(getResources().getString(R.string.STR_IDX_CANCEL), null)
                   .setNeutralButton(getString(R.string.STR_IDX_BUY_NOW),new DialogInterface.OnClickListener() {
               			public void onClick(DialogInterface dialog, int which) 
               			{
               				// Opens the purchase page in whichever app handles the VIEW intent.
               				Intent marketIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://store.example/store_Android_Sender.html"));
                  			startActivity(marketIntent);					
               			}
               	    }).show();
			
			break;
		}
		
		case 4:
		{
			Log.v("AWSENDER", "DeviceScan:: Deregister");
			// Deregistration is offered only when a non-empty key has been saved; otherwise a
			// dialog explains that it can't be done.
			if(mySharePreference.getString("", "").length()>0)
			{
				new AlertDialog.Builder(DeviceScan.this)
    		    	   .setMessage(getString(R.string.STR_IDX_DEREGISTER_YOUR_KEY)+":\n" + mySharePreference.getString("", "").toString())
    		    	   .setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int i) 
							{
								try{
				    				                	   					 
						            progDlg = ProgressDialog.show(DeviceScan.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));                	   				
	                	   			 		runOnUiThread(new Runnable() 
						    				{	
						    					public void run() 
						    					{	
						    						RegisterThread(null, mySharePreference.getString("", "").toString(), "Deregister",progDlg);
						    					}	
				    			 			}
				    			 		);}
	                	   			    catch (Exception e) {
	                	   				if ((progDlg != null) && (progDlg.isShowing()))
	                							progDlg.dismiss();
	                	   				Log.e("AWSENDER", "Deregister thread error " + e);}
								}
    		    	   }).setNegativeButton(getResources().getString(R.string.STR_IDX_CANCEL), null).setTitle("Deregister")
						.show();
			}
			else
			{
				new AlertDialog.Builder(DeviceScan.this)
    		    	   .setMessage(getString(R.string.STR_IDX_CANT_DEREGISTER))
    		    	   .setPositiveButton(getString(R.string.STR_IDX_OK), null).setTitle(R.string.STR_IDX_DEREGISTER)
    		    	   .show();
			}
			
			break;
		}

		case 5:
		{
			Log.v("AWSENDER", "DeviceScan:: Select exit. Quit Sender application.");
			// Unlike Back, this path does not stop the framebuffer server; the Wi-Fi lock is
			// released later in onDestroy.
			finish();
			break;
		}
	}
	
	return true; 
	
}

/**
 * Back stops the framebuffer server if Tools reports it running, releases the Wi-Fi lock and
 * finishes. Every key, Back included, still goes on to the default handler.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{    
	switch(keyCode)
	{
	    case KeyEvent.KEYCODE_BACK:
	    {
			Log.v("AWSENDER", "DeviceScan:: onKeyDown() KEYCODE_BACK");

	    	if(Tools.isFBServerRunning(DeviceScan.this))
	    	{
	    		WPSUtilJniWrapper.StopFBServer();
	    	}
	    		
	    	wifiLock.release();

	    	Log.i("AWSENDER", "DeviceScan:: Quit Sender application.");
			finish();
	    	break;  		
	    }
	}
	
	return super.onKeyDown(keyCode, event);
}

public void  genLog(String tagFilter, String outputFileName) throws IOException, InterruptedException    
{   
	// -d dumps the log buffer once and exits, and -s tag:* keeps only lines with the given tag;
	// the shell redirect writes the result to the output file.
	String cmd = "logcat -d -s "+tagFilter+":* > "+outputFileName+" \n";      
	Runtime  runtime = Runtime.getRuntime(); 
	Process proc =  runtime.exec("");
	DataOutputStream os = new DataOutputStream(proc.getOutputStream());
	// The command and an exit line go to the started process's standard input, which is then
	// closed. waitFor blocks until the process ends, so the file is complete before the caller
	// attaches it.
	os.writeBytes(cmd);       
	os.writeBytes("exit\n");  
	os.flush();   
	os.close(); 	
	proc.waitFor();
}  

/**
 * Recipients and cc each become a one-element array, since EXTRA_EMAIL and EXTRA_CC take string
 * arrays, and the attachment path becomes a file URI. The chooser lets the user pick a mail app,
 * and the toast appears right after the chooser starts.
 */
public void sendMail(String recipients,String ccList,String subject,String content,String attachment)
{
	Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
	mEmailIntent.setType("text/plain");
	
	String[] strEmailReciver = new String[]{recipients.toString()};
	String[] strCC=new String[]{ccList.toString()};
	mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strEmailReciver);  
	mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);  
	mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
	mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, strCC);
	mEmailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+attachment));
	startActivity(Intent.createChooser(mEmailIntent,"mail"));  
	Toast.makeText(getApplicationContext(), getString(R.string.STR_IDX_START_GMAIL), Toast.LENGTH_SHORT).show();
}
@Override
protected void onDestroy()
{
	
    super.onDestroy();
    // Releases the Wi-Fi lock taken in onCreate.
    wifiLock.release();
   
}

}
