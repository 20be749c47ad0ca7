/*
 * Holds process-wide constants and mutable static state shared by the app's activities: the log
 * tag and preference name, variant id strings matched against the application name, license codes,
 * the shared WPSClientAdapter handle and one Context slot per screen. Activities write these
 * fields, as Function does with m_FunctionContext, so values last only as long as the process.
 * MessageBox posts a dialog to the UI thread and reports the pressed button through
 * nMessageBoxRet.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import java.util.Date;

public class Global {

    /* project/package info. */
    public static final String  PREF_NAME                  = "SPhone2TV-Pref";
    public static final String  szLogTag                  = "AWSENDER";
    
    /* Debug info. */
    public static final boolean bShowEngineerSettingMenu      = false;

    /* Message box */
    public static int           nMessageBoxRet            = 0;
    /**
     * 300000 ms / 60000 ms per minute = 5 minutes.
     */
    public static final int     TIME_REMINDER_IN_MS   = 300000;     // Show reminder message after playing several minutes from now. [Unit: millisec.]

    /* Context */
    public static Context       m_FunctionContext         = null;
    /**
     * Each slot keeps whatever Context a screen stored until it is overwritten, so it may still
     * point at a screen that has already finished.
     */
    public static Context       m_PhotoContext            = null;
    public static Context       m_LoginContext            = null;
    public static Context       m_ScreenContext           = null;
    public static Context       m_FileBrowserContext      = null;
    public static Context       m_MediaSenderContext      = null;
    public static Context       m_PtGContext              = null;    
    public static Context       m_DeviceScanContext       = null;
    
    /* Licensed type and expiration time */
    public static final int     LICENSED              = 8226;
    public static final int     NOT_LICENSED          = 5885;
    /**
     * Starts as NOT_LICENSED until some code assigns LICENSED.
     */
    public static int           m_LicensedType        = NOT_LICENSED;
    public static Date          ExpirationTime        = new Date(112, 0, 0);
    
    /* Model and server vaiant */
    public static final String idFree                 = "free";
    public static final String idMobiShow             = "mobishow";    
    public static final String idMobiShowPro          = "mobishow-pro";
    public static final String idMirrorOpSender       = "sender";    
    public static final String idInternalMirrorOpSender    = "internal sender";
    public static final String idPhotoSender          = "photo sender"; 


    public static final String idSPhone2TV            = ""; 
    
    /**
     * Compared with startsWith against the lowercased app name, so these ids must be lowercase to
     * match.
     */
    public static final String idTCL				  = "tcl scrproj" ;
    public static final String idTCLRCN				  = "" ;
    public static final String idTCLRTW				  = "" ;
    

    /* Rotate view */
    public static final int  Orientation                       = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

    /* FB server variant tag definition */
    public static final int FB_SERVER_FB0 = 0;
    public static final int FB_SERVER_SF  = 1;
    public static final int FB_SERVER_TEGRA  = 2;
    
    /* Handles */
    public static WPSClientAdapter wpsClient = null;
    
    /* Functions */
    public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconID, final boolean bOK, final boolean bCancel) {

        ((Activity) context).runOnUiThread(new Runnable() {     
        // Runs on the UI thread, so MessageBox may be called from any thread, but context must be
        // an Activity or the cast throws; MessageBox returns before the user answers.
        public void run() {         	       	    	
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(szTitle);
            alert.setMessage(szMessage);
            // An iconID of 0 means no icon is set.
            if (iconID != 0) alert.setIcon(iconID);

            if (bOK == true) {
                alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The result is written only from a button callback, so callers must read
                        // nMessageBoxRet after the dialog closes; closing it without a button
                        // leaves the previous value in place.
                        nMessageBoxRet = 1;
                    }
                });
            }      

            if (bCancel == true) {
                alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        nMessageBoxRet = 0;
                    }
                });
            }

            alert.show();
         }
        }); //-- runOnUiThread
    }
}
