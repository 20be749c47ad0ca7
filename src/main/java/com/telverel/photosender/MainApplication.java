package com.telverel.photosender;

import android.app.Application;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Logs a start banner. For screen-capture app names on SDK 10 or higher, it stops a leftover
 * capture server and refreshes its binaries.
 */
public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		String appName = getString(R.string.app_name);
		// Build.VERSION.SDK is a string, so it is parsed here.
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		Time tm = new Time();
		tm.setToNow();

		Log.i("AWSENDER", "=================================================================================");
		Log.i("AWSENDER", appName + " AWSENDER Log Start at: " + tm.toString());
		Log.i("AWSENDER", "SDKVersion: " + sdkVersion);
		Log.i("AWSENDER", "=================================================================================");

		// Prefix match on the lower-cased name, e.g. "Sender Pro" qualifies.
		if( (appName.toLowerCase().startsWith("sender") || appName.toLowerCase().startsWith("internal sender") || appName.toLowerCase().startsWith("sphone2tv")) && sdkVersion >= 10 )
		{
			// Stop a screen capture server left running from an earlier session
			if (Tools.isFBServerRunning(MainApplication.this)) {
				Tools.stopFBServer( MainApplication.this, Tools.SHELL_COMMAND );
				
                // Short pause after stopping the server, before the binary is recreated
                try {
                    // An interrupt only cuts the wait short; it is logged and startup continues.
                    TimeUnit.MILLISECONDS.sleep(400);
                } catch (Exception e) {    // Catch the interrupt exception: InterruptedException
	                Log.e("AWSENDER", "MainApplication:: " + e);
                }
			}			
			
			// Copy the screen capture binaries into the files directory
			createBinary();
		}
	}

	/****************************************************************
	 * Try to copy binary from res/raw to the app's files directory.
	 ****************************************************************/
	public void createBinary()
	{
		Log.v( "AWSENDER", "MainApplication:: createBinary()" );
		// Runs on every qualifying start and rewrites both files each time.
		copyBinary(R.raw.awscreencap, getFilesDir().getAbsolutePath()+ "/awscreencap");
		copyBinary(R.raw.busybox, getFilesDir().getAbsolutePath()+ "/busybox");
		
		try
		{
			// The commands go to the shell's standard input; 755 lets the owner write and everyone
			// read and execute.
			Process ps = Runtime.getRuntime().exec("sh");
			OutputStream os = ps.getOutputStream();
			writeCommand(os, "chmod 755 " + getFilesDir().getAbsolutePath() + "/awscreencap");
			writeCommand(os, "chmod 755 " + getFilesDir().getAbsolutePath() + "/busybox");
			// A buffered stream sends nothing until it is closed; the shell ends at its end.
			os.close();
			ps.waitFor();
		}
		catch(IOException e)
		{
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage());
		}
		catch( Exception e )
		{
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage());
		}			
	}
	/****************************************************************
	 * Copy binary to the app's files directory
	 *
	 * Parameter:
	 * iResID, the resource id for R.class
	 * sSaveTo, the dst file to save by.
	 *****************************************************************/
	public void copyBinary(int iResID, String sSaveTo )
	{
		Log.v( "AWSENDER", "MainApplication:: copyBinary()" );
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			is = getResources().openRawResource(iResID);
			// The buffer size comes from available(), and the whole resource is held in memory at
			// once.
			int size = is.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];        
			is.read(buffer);
			is.close();

			// Write the buffer.
			fos = new FileOutputStream(sSaveTo);
			// FileOutputStream truncates any existing file at this path before writing.
			fos.write(buffer);
			fos.close();
		}
		catch( Exception e  )
		{
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage() );
		}
		finally
		{
			// Closing a stream that is already closed does nothing.
			try { if (is != null) is.close(); if (fos != null) fos.close(); }
			catch( IOException e ) {}
		}
	}
	
	/**
	 * The trailing newline makes the shell run each command; the text is sent as ASCII.
	 */
	static void writeCommand(OutputStream os, String command) throws Exception {
		String line = command + "\n";
        os.write(line.getBytes("ASCII"));
    }
	
	@Override
	public void onLowMemory() {
		Log.w("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		Log.w("AWSENDER", "MainApplication:: onLowMemory() System is in low memory state. We may be selected to kill soon!!!!");
		Log.w("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");		
		super.onLowMemory();
	}
}
