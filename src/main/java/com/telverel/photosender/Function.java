/*
 * Main feature menu shown once a device session exists. It picks a layout by application name,
 * then shows, hides or enables the Screen, Photo, Media and PtG buttons by app variant,
 * screen-capture readiness and flags in the connected device's announced model. Each button click
 * starts the matching activity. It uses the shared Global.wpsClient and closes itself at once when
 * that is null. Back logs out of that client and shows any failure on the login or device-scan
 * screen before finishing.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.WPSException;

public class Function extends Activity {
    
    private ImageButton btnScreen;
    private ImageButton btnPhoto;
    private ImageButton btnMediaSender;
    private ImageButton btnPtG;
    
    private TextView  tvScreen;
    private TextView  tvMediaSender;
    private TextView  tvPtG;
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.v(Global.szLogTag, "Function:: onPrepareOptionsMenu()");
        
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v(Global.szLogTag, "Function:: onOptionsItemSelected()");
        super.onOptionsItemSelected(item);

        // Only item id 0 is handled, opening the engineer settings screen; any other item falls
        // through, and the method still reports the event as consumed.
        switch (item.getItemId()) {
            case 0:
                Intent i = new Intent(this, EngineerPreferences.class);
                startActivity(i);
                break;
        }
            
        return (true);
}    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.v(Global.szLogTag, "Function:: onKeyDown() KEYCODE_BACK");
                try {
                    // Input is cleaned up before logout; with no client there is nothing to
                    // release and the activity simply finishes.
                    if (Global.wpsClient != null) {
        		        Global.wpsClient.CleanUpInput();
        		        Global.wpsClient.Logout();
                    }
                }
                catch(WPSException e) {
                    // The error dialog goes to the login screen's context when
                    // Login.m_nSelectDeviceIndex is -1 or the announced Disable_Login_Code is 0,
                    // and to the device-scan screen's context otherwise, since this activity
                    // finishes right after.
                    if (Login.m_nSelectDeviceIndex == -1) {
                        Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                    }
                    else {
                        if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0) {
                            Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                        }
                        else {
                            Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
                        }
                    }
                    Log.e(Global.szLogTag, "Function:: ", e);
                }

                // Reached whether or not logout threw, so Back always closes this screen;
                // super.onKeyDown still runs afterwards.
                finish();
                
                break;
                
            // The Menu key is only logged, then passed on to the default handling.
            case KeyEvent.KEYCODE_MENU:
                Log.v(Global.szLogTag, "Function:: onKeyDown() KEYCODE_MENU");
                break;
        }
        
        return super.onKeyDown(keyCode, event);
    }    

    protected void onDestroy() {
        Log.v(Global.szLogTag, "Function:: onDestroy()");
        super.onDestroy();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(Global.szLogTag, "Function:: onCreate()");

        super.onCreate(savedInstanceState);
        
        String appName = getString(R.string.app_name);
        // The app name is lowercased before it is compared with the lowercase ids in Global, so
        // the match ignores case; these variants get the function layout and all others the 2x2
        // layout.
        if (appName.toLowerCase().contains("mobishow") ||
            appName.toLowerCase().contains("mobishow-pro") ||
            appName.toLowerCase().startsWith(Global.idTCL) ||
            appName.toLowerCase().startsWith(Global.idTCLRCN) ||
            appName.toLowerCase().startsWith(Global.idTCLRTW)) {
            setContentView(R.layout.function);
        } else 
            setContentView(R.layout.function_2x2);
        
		setRequestedOrientation(Global.Orientation);
		
		// Published in Global so code outside this activity can reach it as a Context.
		Global.m_FunctionContext = this;
		
		Tools.CreatePreference(this);
		
		// Top Buttons
		btnScreen  = (ImageButton)findViewById(R.id.ImageButtonScreen);
        tvScreen   = (TextView)findViewById(R.id.TextViewScreen);

        btnPhoto   = (ImageButton)findViewById(R.id.ImageButtonPhoto);
        
        
		// Bottom Buttons
        btnMediaSender = (ImageButton)findViewById(R.id.ImageButtonMediaSender);
        tvMediaSender  = (TextView)findViewById(R.id.TextViewMediaSender);
        
        btnPtG     = (ImageButton)findViewById(R.id.ImageButtonPtG);
        tvPtG      = (TextView)findViewById(R.id.TextViewPtG);
        
		
        // Every button below depends on the shared client session, so without it the activity
        // closes and no click listeners are attached.
        if(Global.wpsClient == null) {
            // This should not happen.
            Log.e(Global.szLogTag, "Function:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
            finish();
        }
        else {
            // Enable Screen/Media option on specific devices
            if (appName.equalsIgnoreCase("SPhone2TV") ||
                appName.toLowerCase().startsWith(Global.idMirrorOpSender) ||
                appName.toLowerCase().startsWith(Global.idInternalMirrorOpSender)) {

                // Tools.prepareFBServer must succeed for Screen to be usable; in these variants
                // the button stays visible but is disabled on failure.
                boolean bIsScreenCapOK = Tools.prepareFBServer(this);               
                if (bIsScreenCapOK)
	                btnScreen.setEnabled(true);
	            else
	            	btnScreen.setEnabled(false);

                // The character at index 8 of the announced model decides media support: in these
                // sender variants an unsupported device leaves the button visible but disabled,
                // while other variants hide it with its label.
                if (WPSClientAdapter.DevAnnounce.Model[8] == '1') {
                	btnMediaSender.setEnabled(true);
                }
                else
                	btnMediaSender.setEnabled(false);
            }
            else {
                // Other variants do not offer Screen here, so the button and its label are removed
                // from the layout rather than just disabled.
                btnScreen.setVisibility(View.GONE);
                tvScreen.setVisibility(View.GONE);

                if (WPSClientAdapter.DevAnnounce.Model[8] == '1') {
                	btnMediaSender.setEnabled(true);
                }	
                else {
                    btnMediaSender.setVisibility(View.GONE);
                    tvMediaSender.setVisibility(View.GONE);
                }                
            }
            if (appName.toLowerCase().startsWith(Global.idTCL) ||
               appName.toLowerCase().startsWith(Global.idTCLRCN) ||
               appName.toLowerCase().startsWith(Global.idTCLRTW))// TCL
            {
	               // TCL variants repeat the server preparation and, on success, make the Screen
	               // controls visible again after the hiding above; PtG is always hidden for them.
	               boolean bIsScreenCapOK = Tools.prepareFBServer(this);
	               
	               if (bIsScreenCapOK) {
	                   btnScreen.setEnabled(true);
	                   btnScreen.setVisibility(View.VISIBLE);
	                   tvScreen.setVisibility(View.VISIBLE);
	               }
	               else
	            	   btnScreen.setEnabled(false);
               		   
               btnPtG.setVisibility(View.GONE);
               tvPtG.setVisibility(View.GONE);
            }
            else
            {
            	// For non-TCL variants the character at index 15 of the announced model enables
            	// PtG; otherwise the button and label are hidden.
            	if (WPSClientAdapter.DevAnnounce.Model[15] == '1')
            		btnPtG.setEnabled(true);
            	else
            	{
	            	btnPtG.setVisibility(View.GONE);
	                tvPtG.setVisibility(View.GONE);
            	}
            }
            
            
            btnScreen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(Global.szLogTag, "Function:: Press Screen");

                    Tools.SetPreference();
                    
                    Intent i = new Intent();
                    i.setClass(Function.this, Screen.class);
                    startActivity(i);
                }
            });
            
            btnPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(Global.szLogTag, "Function:: Press Photo");

                    // "GetJpegDirectly" option can't be used in the Photo activity.
                    if (com.telverel.wps.Global.bGetJpegDirectly) {
                        Log.w(Global.szLogTag, "Function:: GetJpegDirectly option can't use in Photo activity! Auto disable it.");
                        // This is a static flag in the wps package, so turning it off here also
                        // affects every later reader of it, not only Photo.
                        com.telverel.wps.Global.bGetJpegDirectly = false;
                    }

                    Intent i = new Intent();

                    String appName = getString(R.string.app_name);
                    // MobiShow-Pro builds open PhotoPreview; every other variant opens Photo.
                    if (appName.toLowerCase().startsWith(Global.idMobiShowPro)) {
                        i.setClass(Function.this, PhotoPreview.class);
                    }
                    else { 
                        i.setClass(Function.this, Photo.class);
                    }
                    
                    startActivity(i);
                }
            });
            
            btnMediaSender.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(Global.szLogTag, "Function:: Press Media");
                    
                    Intent i = new Intent();
                    i.setClass(Function.this, MediaSender.class);
                    startActivity(i);
                }
            });
            
            
            btnPtG.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(Global.szLogTag, "Function:: Press PtG");
                    
                    Intent i = new Intent();
                    i.setClass(Function.this, PtG.class);
                    startActivity(i);
                }
            });
        }
    }
}
