/*
 * Opens a PtG file picked in the FileBrowser activity, plays its pages on a remote display device
 * through a native player wrapper, and shows page thumbnails in a gallery. startOpen runs on a
 * worker thread: it checks the device's capabilities and the file's pixel format, then calls
 * onPlayStop. onPlayStop either starts remote play or stops it. To start, it sets up or checks the
 * device frame buffer, works out centering offsets, opens a data connection and gives its socket
 * to the player. m_State, m_bReplaying and the Play/Stop label are shared by these methods, and
 * onPlayStop picks its direction from the label text, so DrawButton must run on the UI thread
 * after each change to keep them in step. The navigation handlers check for conference mode first,
 * and most of them pause the player before jumping to a page.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.PtGPlayerJniWrapper;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.Error;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class PtG extends Activity { 
    //GUI Parameters
    private ImageButton btnPgUp;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnPgDown;
    private ImageButton btnPlayStop;
    private ImageButton btnHome;
    private ImageButton btnOpen;
    private TextView tvPlayStop;
    private TextView tvPageNum;
    private TextView tvFileName;
    private Gallery glThumb;

    /**
     * Placeholder thumbnail bitmap that PrepareThumb creates for files whose version is too old
     * for real thumbnails.
     */
    protected Bitmap bm;
    protected ByteBuffer data;
    /**
     * Thumbnail list that PrepareThumb clears and refills with one entry per page, only on the
     * old-version path.
     */
    public Vector<Bitmap> vecThumb = new Vector<Bitmap>();
    /**
     * Native player. It is created and initialised in onCreate, and onPlayStop sets its m_Socket
     * once the data connection is open.
     */
    PtGPlayerJniWrapper ptgPlayer;
    /**
     * Data-connection client. It stays null if its constructor throws in onCreate.
     */
    IBClient ibClient;

    /**
     * Private preferences that keep the last used PtG folder under the key "PtGFolder".
     */
    private SharedPreferences m_Settings;
    /**
     * Path of the last file passed to startOpen, set even when the open fails. onActivityResult
     * compares against it to skip reopening the same path.
     */
    private String m_szCurPtGPath = "";
    /**
     * Set to the file name only when the file opened with a usable format. A non-empty value is
     * what makes startOpen build thumbnails, and DrawButton shows it.
     */
    private String m_szCurPtGName = "";
    private CountDownTimer m_Reminder_timer;
    /**
     * Cleared the first time the reminder timer is started, so the timer starts at most once for
     * this activity instance.
     */
    private boolean m_bNeedRemind = true;
    
    /**
     * Set by StartReplay and cleared by StopReplay. It decides whether onPlayStop starts from page
     * 1 or resumes at the current page, and whether ShowPageNum shows a number.
     */
    private boolean m_bReplaying = false;
    private boolean m_bPause = false;
    /**
     * Progress dialog shared by startOpen and the Play/Stop handler. Each of them replaces it, and
     * it is dismissed from their worker threads.
     */
    private ProgressDialog pd = null;
    
    /**
     * Created by PrepareThumb. The gallery's select and touch listeners use it.
     */
    private PhotoAdapter photoAdapter =null;
    
    String appName = "";
    
    /**
     * Horizontal and vertical offsets that centre the page on the device display, set by
     * onPlayStop. For example, a 1280-wide display and a 1024-wide page give (1280-1024)/2 = 128.
     */
    public int m_nPtGShiftX;
    public int m_nPtGShiftY;
    
    /**
     * CLOSE means no usable file is open, STOP means a file is open but not playing, and PLAY
     * means the device is showing it. DrawButton enables controls from this value.
     */
    enum STATE
    {
        STATE_CLOSE,
        STATE_STOP,
        STATE_PLAY
    };
    
    public STATE m_State = STATE.STATE_CLOSE;

    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled here; every key, Back included, still goes to the default handling
        // through super.
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Log.v("AWSENDER", "PtG:: onKeyDown KEYCODE_BACK");
            // finish() only queues the activity to close, so the cleanup below still runs in this
            // call.
            finish(); //terminate 
            
        	if(m_bReplaying) { //need to stop play image
                m_bPause = true;
                // While replaying, the data connection is closed first, then the device is told to
                // stop, then the native player is paused.
                ibClient.CloseConnect();
                
                // Stop playing image
                try {
                    Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                } catch (WPSException e1) {
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_STOP_PLAY_IMAGE), Toast.LENGTH_SHORT, true, false);
                }
                ptgPlayer.PtGP_Pause();
            }
            
            // StopReplay clears m_bReplaying and closes the file, and this must happen before
            // PtGP_Release frees the player.
            this.StopReplay();
            ptgPlayer.PtGP_Release();
            break;
        }
        return super.onKeyDown(keyCode, event);  
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen, creates the data client and native player, disables all controls
        // except Open, and installs every listener. Nothing plays until a file is chosen through
        // Open.
        Log.v("AWSENDER", "PtG:: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptg);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        // Add a timer to set if reminder to be triggered.
        setReminderTimer(5*60*1000, 5*60*1000); // 5 min.
        
        // Publishes this activity in a global so code outside this class can reach it.
        Global.m_PtGContext = PtG.this;
        
        appName = getString(R.string.app_name);

        // A failure here is only logged and ibClient stays null.
        try {
            ibClient = new IBClient();
        } catch (WPSException e1) {
            Log.e("AWSENDER", "PtG:: ", e1);
        }
        
        ptgPlayer = new PtGPlayerJniWrapper();
        ptgPlayer.PtGP_Init();
        // Gives the native player this activity as its context.
        ptgPlayer.m_Context = PtG.this;
        
        btnPgUp = (ImageButton)findViewById(R.id.ImageButtonPgUp);
        btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
        btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
        btnPgDown = (ImageButton)findViewById(R.id.ImageButtonPgDown);
        btnPlayStop = (ImageButton)findViewById(R.id.ImageButtonPlayStop);
        btnHome = (ImageButton)findViewById(R.id.ImageButtonHome);
        btnOpen = (ImageButton)findViewById(R.id.ImageButtonOpen);
        glThumb = (Gallery)findViewById(R.id.GalleryThumb);
        
        // Configure Gallery
        glThumb.setVisibility(View.GONE);
        // Stops selection callbacks while the gallery is flinging, so the select listener below
        // does not restart its free thread on every passing item.
        glThumb.setCallbackDuringFling(false); // For better performance
        glThumb.setSpacing(0);
        
        // Open is the only control left enabled until a file is opened; DrawButton later sets the
        // others by state.
        btnPgUp.setEnabled(false);
        btnPrev.setEnabled(false);
        btnNext.setEnabled(false);
        btnPgDown.setEnabled(false);
        btnPlayStop.setEnabled(false);
        btnHome.setEnabled(false);
        
        tvPlayStop = (TextView)findViewById(R.id.TextViewPlayStop);
        tvPageNum = (TextView)findViewById(R.id.TextViewPageNum);
        tvFileName = (TextView)findViewById(R.id.TextViewFileName);
        
        m_Settings = getSharedPreferences("SPhone2TV-Pref", MODE_PRIVATE); 
        m_State = STATE.STATE_CLOSE;
        
     	// Shows the purchase reminder at start-up when the app name contains the checked strings
     	// and byte 11 of the announced device model is not 0x31. onActivityResult uses the same
     	// test to start the timed reminder.
     	if((appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro"))
     	   && (WPSClientAdapter.DevAnnounce.Model[11] != 0x31))
        {
            new AlertDialog.Builder(PtG.this)
            .setTitle(getString(R.string.STR_IDX_REMINDER))
            .setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
            .setPositiveButton(getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/sender.html"));
                startActivity(marketIntent);
            }
        })
        .setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignore and keep running.
            }
        }).show();  
        }
        
        /**
         * Thumbnail clicked.
         */
        glThumb.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // Gallery positions are zero-based and go straight to PtGP_GoToPage. A negative
            // position resumes play instead.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("AWSENDER", "PtG:: onItemClick Thumbnail. position = " + position);
                
                // Check NCC mode
                try {
                    // A CheckNCC result of 255 is treated as conference mode and blocks the
                    // action. A WPSException only shows an error, and the handler then carries on.
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                if (position >= 0) { //go to the selected page
                    // The jump happens only when PtGP_Pause returns 1; any other result is logged
                    // and nothing changes.
                    if (1 != ptgPlayer.PtGP_Pause()) {
                        Log.e("AWSENDER", "PtG:: onItemClick Thumbnail get Error");
                    }
                    else {
                        ptgPlayer.PtGP_GoToPage(position);
                    }
                }
                else { //continue
                    ptgPlayer.PtGP_Resume();
                }
            }
        });
     
        /**
         * On selection, free the thumbnails outside the visible range
         * and load the visible ones.
         */
        glThumb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Before starting a new free pass, the old pass is stopped: setting the flag and
			// joining waits for it to finish, and the flag is then cleared for the new pass.
			// Loading is restarted after the new pass starts.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (freeBitmap != null) {
					try {
						flagToStopThread = true;
						freeBitmap.join();
						flagToStopThread = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				freeBitmap = new Thread () {

					@Override
					public void run() {
						// Frees the thumbnails left of the visible range, keeping one extra. For
						// example, with visible positions 10 to 14 and 40 items, this loop frees 0
						// to 8 and the next frees 15 to 39.
						for (int i = 0; i < glThumb.getFirstVisiblePosition() - 1; i++) {
							// The stop flag is only checked after a clear returns true, so a pass
							// can end early only right after freeing something.
							if(photoAdapter.ptgThumbLoader.clearCacheFromPtgThumIndex(i))
							if(flagToStopThread) {
								break;
							}
						}

						// Frees every thumbnail after the last visible position up to the
						// adapter's count.
						for (int i = glThumb.getLastVisiblePosition() + 1; i < photoAdapter.getCount(); i++) {
							if(photoAdapter.ptgThumbLoader.clearCacheFromPtgThumIndex(i))
								if(flagToStopThread) {
									break;
								}
						}
						
						// Explicitly call garbage collector
						System.gc();
					}
				};
				freeBitmap.start();
				// Loading restarts for the new selection and the adapter is told to redraw its
				// views.
				photoAdapter.startToLoadImage();
				photoAdapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			} 
        });
         
        /**
         * Stop loading thumbnails when the finger is lifted from the gallery.
         */
        glThumb.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_MASK removes the pointer-index bits, so a lift of any finger counts as
				// ACTION_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					photoAdapter.stopToLoadImage();
					break;
				}
				// Returning false lets the gallery handle the touch as well, so scrolling still
				// works.
				return false;
			}
        });
        
        // Moves to the page index one below the player's current page number, after pausing. When
        // that number is 0 nothing happens.
        btnPgUp.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click PgUp");
                int nPageNum;
                
                // Check NCC mode
                try {
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                nPageNum = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_CURR_PAGE_NUM.ordinal());
                
                if (nPageNum > 0) {
                    if (1 != ptgPlayer.PtGP_Pause()) {
                        return;
                    }
                    
                    // The jump runs only when PtGP_Pause returned 1.
                    ptgPlayer.PtGP_GoToPage(nPageNum - 1);
                }
            }
        });
        
        // Steps back one item after pausing, and does nothing if the pause fails.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click Prev");
                
                // Check NCC mode
                try {
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                if (1 != ptgPlayer.PtGP_Pause()) {
                    return;
                }
                
                ptgPlayer.PtGP_PrevItem();
            }
        });
        
        // While playing, Next pauses and steps one item forward. In any other player state it
        // calls PtGP_Play instead, which resumes play.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click Next");
                int ptgState;
                
                // Check NCC mode
                try {
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                // Player status comes from the native player, not from m_State.
                ptgState = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PLAYER_STATUS.ordinal());
                if (ptgState == PtGPlayerJniWrapper.PtGP_STATE.PtGP_STATE_PLAYING.ordinal()) {
                    if (1 != ptgPlayer.PtGP_Pause()) {
                        Log.w("AWSENDER", "PtG:: Failed to pause.");
                    }
                    else {
                        ptgPlayer.PtGP_NextItem();
                    }
                }
                else { //resume
                    ptgPlayer.PtGP_Play();
                }
            }
        });
        
        // Pauses, then moves one page forward. A failed pause is only logged.
        btnPgDown.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click PgDown");
                
                // Check NCC mode
                try {
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                if (1 != ptgPlayer.PtGP_Pause()) {
                    Log.w("AWSENDER", "PtG:: Failed to pause.");
                }
                else {
                    ptgPlayer.PtGP_NextPage();
                }
            }
        });
        
        // onPlayStop makes network calls, so it runs on a new thread. The loading dialog is shown
        // only when starting from STATE_STOP.
        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click Play/Stop");

                // Show loading dialog
                if (m_State == STATE.STATE_STOP)
                    pd = ProgressDialog.show(PtG.this, "", getString(R.string.STR_IDX_LOADING));
                
                // Open new thread to request data connection with WPS server
                Thread t = new Thread() {  

                    @Override  
                    public void run() {
                        try {
                            onPlayStop();
                        }
                        catch (Exception e) {
                            Log.e("AWSENDER", "PtG:: ", e); 
                        }
                        finally {
                            // The finally block always dismisses the dialog and redraws the
                            // buttons on the UI thread, because the thread may have changed
                            // m_State and the label is what onPlayStop reads next time.
                            pd.dismiss();
                            PtG.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    DrawButton();
                                }
                            });
                        }
                    }  
                };
                
                t.start();
            }
        });
        
        // Pauses and jumps to page index 0, the first page.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click Home");
                
                // Check NCC mode
                try {
                    if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                        Log.w("AWSENDER", "PtG:: In conference mode!");
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                }
                
                if (1 != ptgPlayer.PtGP_Pause()) {
                    return;
                }
                
                ptgPlayer.PtGP_GoToPage(0);
            }
        });
        
        // Opens the FileBrowser activity for a PtG file, starting in the saved folder. The result
        // comes back to onActivityResult.
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
                Log.v("AWSENDER", "PtG:: Click Open");
                
                // Check SD card
                File cardpath = new File("/sdcard");
                // The card counts as missing when /sdcard does not exist or cannot be listed.
                if (cardpath.exists() == false || cardpath.listFiles() == null ) {
                    Log.w("AWSENDER", "PtG:: SD card doesn't exist.");
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SDCARD_NOT_FOUND), Toast.LENGTH_SHORT, true, false);
                }
                else {
                    Intent intent = new Intent();
                    
                    // Prepare parameters
                    Bundle bundle = new Bundle();
                    // Uses the saved folder, or /sdcard when nothing is saved or the saved folder
                    // has since gone.
                    String szDefaultFolder = m_Settings.getString("PtGFolder", "/sdcard");
                    if (!szDefaultFolder.equals("/sdcard")) {
                        File dPath = new File(szDefaultFolder);
                        if (!dPath.exists()) // If the path doesn't exist, return to root directory "/sdcard"
                            szDefaultFolder = "/sdcard";
                    }
                    bundle.putString("type", "PtG");
                    bundle.putString("folder", szDefaultFolder);
                    intent.putExtras(bundle);
                
                    // Go to FileBrowser activity
                    intent.setClass(PtG.this, FileBrowser.class);
                    Log.v("AWSENDER", "PtG:: Start FileBrowser activity.");
                    // Request code 0; onActivityResult looks only at the result code.
                    startActivityForResult(intent, 0); 
                }
            }
        });
    };

    /**
     * Cancelling the timer keeps its onFinish from building a dialog for an activity that is being
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        
        if (m_Reminder_timer != null) {
            m_Reminder_timer.cancel();
            m_Reminder_timer = null;
        }
        
        super.onDestroy();
    }

    /**
     * Only RESULT_OK is handled. The file name is what follows the last '/', so
     * "/sdcard/ptg/show.ptg2" gives "show.ptg2".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  
        switch(resultCode) {  
  
        case Activity.RESULT_OK:
            Log.v("AWSENDER", "PtG:: onActivityResult() resultCode=RESULT_OK");
            
            // Get path and filename
            String szPath = data.getExtras().getString("path");
            String szFileName = szPath.substring(szPath.lastIndexOf("/")+1);

            // New path and old path are different
            if(!m_szCurPtGPath.equals(szPath)) {
                // Starts the timed reminder the first time a different file is chosen, under the
                // same name and model test used in onCreate.
                if((appName.toLowerCase().contains("mobishow") || appName.toLowerCase().contains("mobishow-pro"))
                   && (WPSClientAdapter.DevAnnounce.Model[11] != 0x31) && (m_bNeedRemind)) {
                	m_Reminder_timer.start();
                    m_bNeedRemind = false;
                }
            	
                // Choosing the path already in m_szCurPtGPath does nothing, even when that earlier
                // open failed.
                startOpen(szPath, szFileName);
            }
            
            break;
            
        default:
            break;
        }  
    }

    // Open the new PtG file
    protected void startOpen(String szPath, String szFileName)
    {
        // Opens a file on a worker thread. It first checks the device can decode JPEG when the
        // name ends in .ptg2, then opens the file in the native player, reads its pixel format,
        // and stops any current remote play. If the format fits, it toggles play on through
        // onPlayStop, then sets m_State and the name, saves the folder, and redraws on the UI
        // thread.
        Log.d("AWSENDER", "PtG:: startOpen() " + szPath);
        
        pd = ProgressDialog.show(PtG.this, "", getString(R.string.STR_IDX_LOADING));  
        
        Thread t = new Thread() {  
            @Override  
            public void run() {
                DeviceCapType DeviceCap = new DeviceCapType();
                
                try {
                    boolean bFormatCompatible = true;
                    
                    // Get device capabilities
                    try {
                        // Fills DeviceCap. Its CUR_DISP_ACTUAL_BPP is used below when the frame
                        // buffer cannot be changed.
                        Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
                        
                        if(isJPEGPtG(szFileName)) {
                            if (!Global.wpsClient.CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT)) {
                                throw new WPSException(Error.WPS_DEV_CANT_DECODE_JPG, null, null, null);
                            }
                        }
                    } catch (WPSException e) {
                        pd.dismiss();
                        Log.e("AWSENDER", "PtG:: ", e);
                        Global.wpsClient.ShowErrorMessage(PtG.this, e);
                        return;
                    }
                    
                    // Open new PtG file
                    if(ptgPlayer.PtGP_Open(szPath) != 1) {
                        pd.dismiss();
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_OPEN_PTG), Toast.LENGTH_SHORT, true, false);
                        return;
                    }
                    
                    // Get information of new PtG file
                    int ptgPxfmt = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal());
                    // These width and height reads are not kept here; onPlayStop reads them again.
                    ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_W.ordinal());
                    ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_H.ordinal());
                    // Sets the player's IS_SENDER and STAY_END properties to 1 before play starts.
                    ptgPlayer.SetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_IS_SENDER.ordinal(), 1);
                    ptgPlayer.SetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_STAY_END.ordinal(), 1);
                    
                 // If is replaying, stop playing image firstly
                    if(m_bReplaying) {
                        try {
                            Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                        } catch (WPSException e1) {
                            pd.dismiss();
                            Log.e("AWSENDER", "PtG:: ", e1);
                            Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_STOP_PLAY_IMAGE), Toast.LENGTH_SHORT, true, false);
                            return;
                        }
                    }
                    
                    // Check format compatibility
                    if(ptgPxfmt != 0x0010 && ptgPxfmt != 0x0110 && ptgPxfmt != 0x0020 && ptgPxfmt != 0x0120) { //not support
                        pd.dismiss();
                        Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));
                        Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), Toast.LENGTH_SHORT, true, false);
                    }
                    else {
                        // Check is Frame buffer is changable
                        if (!Global.wpsClient.m_CmdClient.IsFrameBufferChangeable()){
                            //check color depth
                            if(ptgPxfmt == 0x0010 && DeviceCap.CUR_DISP_ACTUAL_BPP != 15){ //rgb1555
                                // When the device frame buffer is fixed, its current depth must
                                // already match the file: rgb1555 needs 15, rgb565 needs 16,
                                // rgb8888 needs 32 and jpeg needs 24. Any mismatch marks the file
                                // incompatible.
                                pd.dismiss();
                                Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));
                                Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), Toast.LENGTH_SHORT, true, false);
                                bFormatCompatible = false;
                            }
                            else if(ptgPxfmt == 0x0110 && DeviceCap.CUR_DISP_ACTUAL_BPP != 16) { //rgb565
                                pd.dismiss();
                                Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));
                                Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), Toast.LENGTH_SHORT, true, false);
                                bFormatCompatible = false;
                            }
                            else if(ptgPxfmt == 0x0020 && DeviceCap.CUR_DISP_ACTUAL_BPP != 32) { //rgb8888
                                pd.dismiss();
                                Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));
                                Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), Toast.LENGTH_SHORT, true, false);
                                bFormatCompatible = false;
                            }
                            else if(ptgPxfmt == 0x0120 && DeviceCap.CUR_DISP_ACTUAL_BPP != 24) { //jpeg
                                pd.dismiss();
                                Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));
                                Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_COL_DEPTH_NOT_COMPATIBLE), Toast.LENGTH_SHORT, true, false);
                                bFormatCompatible = false;
                            }
                        }
                        
                        if(bFormatCompatible == true) {
                            Log.i("AWSENDER", "PtG format is compatible.");
                            
                            // Stop playing old PtG before open new PtG
                            if (tvPlayStop.getText().toString().equals(getString(R.string.STR_IDX_MEDIA_STOP))) {
                                onPlayStop();
                                PtG.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        btnPlayStop.setImageResource(R.drawable.btn_play);
                                        tvPlayStop.setText(getString(R.string.STR_IDX_PTG_PLAY));
                                    }
                                });
                                TimeUnit.MILLISECONDS.sleep(200);
                            }
                        }
                    }
                    
                    // When format is compatible, start playing image
                    if(bFormatCompatible)
                        onPlayStop();
                    
                    // An unsupported or incompatible format leaves STATE_CLOSE with an empty name,
                    // so no thumbnails are built and the controls stay disabled.
                    if (ptgPxfmt != 0x0010 && ptgPxfmt != 0x0110 && ptgPxfmt != 0x0020 && ptgPxfmt != 0x0120) { //not support
                        m_State = STATE.STATE_CLOSE;
                        m_szCurPtGName = "";
                    }
                    else if(!bFormatCompatible) {
                        m_State = STATE.STATE_CLOSE;
                        m_szCurPtGName = "";
                    }
                    else {
                        // A start that failed leaves the opened file stopped, so Play can try again.
                        if (m_State == STATE.STATE_CLOSE)
                            m_State = STATE.STATE_STOP;
                        m_szCurPtGName = szFileName;
                    }
                    // Recorded whatever the result, so onActivityResult will not reopen this same
                    // path.
                    m_szCurPtGPath = szPath;
                    
                    // Save this PtG path
                    SharedPreferences.Editor editor = m_Settings.edit();
                    // Saves the file's folder as the next starting folder for Open;
                    // "/sdcard/ptg/show.ptg" saves "/sdcard/ptg".
                    editor.putString("PtGFolder", szPath.substring(0, szPath.lastIndexOf("/")));
                    editor.commit();

                }
                catch(Exception e) {
                    // Any other exception is only logged. The finally block below still cleans up
                    // the UI.
                    Log.e("AWSENDER", "PtG:: ", e);
                }
                finally {
                    // Always runs: it closes the dialog, builds thumbnails only when a usable file
                    // is open, and redraws the buttons to match m_State.
                    pd.dismiss();
                    PtG.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if(m_szCurPtGName.length() > 0) {
                                PrepareThumb();
                            }
                            DrawButton();
                        }
                    });
                }
            }
        };  
      
        t.start();
    }
    
    // Show current page number
    public void ShowPageNum(final int nPageNum)
    {
        // Reads the total page count on the calling thread, then updates the UI on the UI thread.
        // While replaying, page 3 of 12 shows "3/12" and selects thumbnail index 2. A page above
        // the total, or no replay, clears the text.
        Log.d("AWSENDER", "PtG:: ShowPageNum() " + nPageNum);
        final int nTotalPage = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal());
        PtG.this.runOnUiThread(new Runnable(){
            
            public void run()
            {
                if (m_bReplaying && nPageNum <= nTotalPage) {
                    String szPage = String.format("%d/%d", nPageNum, nTotalPage);
                    tvPageNum.setText(szPage);
                    glThumb.setSelection(nPageNum-1, true);
                }
                else
                    tvPageNum.setText("");
            }
        });
    }
    
    // Start replaying
    public void StartReplay()
    {
        // Only sets the flag. onPlayStop calls it before PtGP_Play, so ShowPageNum can then
        // display numbers.
        Log.d("AWSENDER", "PtG:: StartReplay()");
        m_bReplaying = true;
    }
    
    // Stop replaying
    public void StopReplay()
    {
        // The flag is cleared before ShowPageNum(1) runs, so the page text is cleared, not set to
        // 1.
        Log.d("AWSENDER", "PtG:: StopReplay()");
        m_bReplaying = false;
        ptgPlayer.PtGP_Close();
        ShowPageNum(1);
    }
    
    // Change playing/stop status
    public void onPlayStop() {
        // Called from worker threads. A label reading Play means start: check conference mode, ask
        // the device to start image play, prepare or check the frame buffer, work out the
        // centering offsets, open the data connection and start or resume the player. Any other
        // label means stop, which only acts while replaying.
        Log.v("AWSENDER", "PtG:: onPlayStop()");
        String szPlay = getString(R.string.STR_IDX_PTG_PLAY);
        
        if (tvPlayStop.getText().toString().equals(szPlay)) { //from stop to play    
            Log.v("AWSENDER", "PtG:: Button is Play");
            
            //check NCC
            try {
                // Unlike the button handlers, a WPSException here cancels the start.
                if (255 == Global.wpsClient.m_CmdClient.CheckNCC()) {
                    Log.w("AWSENDER", String.format("PtG:: In conference mode"));
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_CONFERENCE_MODE), Toast.LENGTH_SHORT, true, false);
                    return;
                }
            } catch (WPSException e) {
                Log.e("AWSENDER", "PtG:: ", e);
                Global.wpsClient.ShowErrorMessage(PtG.this, e);
                return;
            }
            
            // Request WPS server to start play image
            int nRet;
            int ptgw, ptgh;
            int ptgPxfmt;
            char ucPtgBpp = 0;
            boolean bSetOK = false;

            try {
                // On a command timeout the device is told to stop play before the error is shown,
                // so it is not left half-started.
                nRet = Global.wpsClient.m_CmdClient.StartPlayImage(Screen.SPLS_FULL_SCREEN);
            } catch (WPSException e) {
                Log.e("AWSENDER", "PtG:: ", e);
                if (Error.CMD_TIMEOUT == e.getErrorCode()) { //stop first
                    try {
                        Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                    } catch (WPSException e1) {
                        Global.wpsClient.ShowErrorMessage(PtG.this, e);
                        return;
                    }
                }
                
                Global.wpsClient.ShowErrorMessage(PtG.this, e);
                return;
            }
            
            // A reply of 0 means the device is occupied, and the start is abandoned.
            if (nRet == 0x0000) {
                Global.wpsClient.ShowErrorMessage(PtG.this, new WPSException(Error.WPS_DEVICE_OCCUPIED, null, null, null));
                return;
            }
            
            ptgw = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_W.ordinal());
            ptgh = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_H.ordinal());
            ptgPxfmt = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal());
            Log.i("AWSENDER", String.format("PtG:: PtG file w=%d, h=%d", ptgw, ptgh));

            // Single-element buffers that SetFrameBuffer uses to send and receive values. After
            // put their position is 1, which is why they are rewound before relative reads.
            ShortBuffer usWidth = ShortBuffer.allocate(1);
            ShortBuffer usHeight = ShortBuffer.allocate(1);
            ByteBuffer ucActualBpp = ByteBuffer.allocate(1);
            ByteBuffer ucColorSpace = ByteBuffer.allocate(1);
            
            // Convert color format from PtG to WPS, and check is format compatible
            usWidth.put((short)ptgw);
            usHeight.put((short)ptgh);
            
            // Maps the file format to a depth and colour space: rgb1555 gives 15, rgb565 gives 16,
            // rgb8888 gives 32, and jpeg is treated as 32 with the YUV colour space instead of
            // YUVRGB.
            if (ptgPxfmt == 0x0010) {
                ucPtgBpp = 15;
                ucActualBpp.put((byte)15);
                ucColorSpace.put((byte)0x01); //FB_COLORSPACE_YUVRGB
                Log.i("AWSENDER", "PtG:: PtG file color format = RGB1555");
            } else if(ptgPxfmt == 0x0110) {
                ucPtgBpp = 16;
                ucActualBpp.put((byte)16);
                ucColorSpace.put((byte)0x01); //FB_COLORSPACE_YUVRGB
            } else if (ptgPxfmt == 0x0020) {
                ucPtgBpp = 32;
                ucActualBpp.put((byte)32);
                ucColorSpace.put((byte)0x01); //FB_COLORSPACE_YUVRGB
                Log.i("AWSENDER", "PtG:: PtG file color format = RGB8888");
            } else if (ptgPxfmt == 0x0120) {
                ucPtgBpp = 32;
                ucActualBpp.put((byte)32);
                ucColorSpace.put((byte)0x02); //FB_COLORSPACE_YUV
                Log.i("AWSENDER", "PtG:: PtG file color format = JPEG");
            }
            
            // Offsets start at zero, so they stay zero on any path that returns before a centering
            // step.
            m_nPtGShiftX = 0;
            m_nPtGShiftY = 0;
            
            if(Global.wpsClient.m_CmdClient.IsFrameBufferChangeable()) {
                // Frame buffer is changable, need to set frame buffer
                try {
                    // When the device accepts a new frame buffer, SetFrameBuffer may write the
                    // device's values back into the buffers. A reported depth of 24 is stored as
                    // 32 to match the 32 used for jpeg.
                    Global.wpsClient.m_CmdClient.SetFrameBuffer(usWidth, usHeight, ucActualBpp, ucColorSpace);
                    if (ucActualBpp.get(0) == 24) {
                        ucActualBpp.put(0, (byte)32);
                        ucActualBpp.rewind();
                    }
                    bSetOK = true;
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_SET_FRAME_BUF), Toast.LENGTH_SHORT, true, false);
                }
                
                // If setting the frame buffer failed, only a message is shown, and play goes on to
                // the data connection with zero offsets.
                if(bSetOK) {
                    usWidth.rewind();
                    usHeight.rewind();
                    ucActualBpp.rewind();
                    ucColorSpace.rewind();
                    
                    // Get frame buffer information
                    if (Global.wpsClient.m_CmdClient.IsIgnoreSetFbReply()) {
                        // For devices whose set-frame-buffer reply is ignored, the real display
                        // size and depth come from a fresh capability query instead of the
                        // buffers. Here too 24 bpp is treated as 32.
                        DeviceCapType DeviceCap = new DeviceCapType();
                        try {
                            Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
    
                            if(DeviceCap.CUR_DISP_ACTUAL_BPP == 24)
                                DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
                        } catch (WPSException e) {
                            Global.wpsClient.ShowErrorMessage(PtG.this, e);
                            return;
                        }
                        
                        // Check format compatibility
                        if (DeviceCap.CUR_DISP_W < ptgw || DeviceCap.CUR_DISP_H < ptgh || (DeviceCap.CUR_DISP_ACTUAL_BPP != ucPtgBpp && ptgPxfmt != 0x0120)) {
                            // The display must be at least as large as the page, and for non-jpeg
                            // files the depth must match exactly. Otherwise the device is stopped
                            // and the start abandoned.
                            try {
                                Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                            } catch (WPSException e) {
                                Log.e("AWSENDER", "PtG:: ", e);
                                Global.wpsClient.ShowErrorMessage(PtG.this, e);
                                return;
                            }
                            
                            Log.e("AWSENDER", String.format("PtG:: Failed to set FB, CUR_DISP_W=%d, CUR_DISP_H=%d, CUR_DISP_ACTUAL_BPP=%d", 
                                    DeviceCap.CUR_DISP_W, DeviceCap.CUR_DISP_H, DeviceCap.CUR_DISP_ACTUAL_BPP));
                            Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_SET_FRAME_BUF), Toast.LENGTH_SHORT, true, false);
                            return;
                        }
                        
                        // Centres the page. A 1920x1080 display and a 1280x720 page give offsets
                        // of 320 and 180.
                        m_nPtGShiftX = (DeviceCap.CUR_DISP_W - ptgw)/2;
                        m_nPtGShiftY = (DeviceCap.CUR_DISP_H - ptgh)/2;
                    }
                    else {
                        // Check format compatibility
                        if(usWidth.get() < ptgw || usHeight.get() < ptgh || (ucActualBpp.get() != ucPtgBpp && ptgPxfmt != 0x0120)) {
                            // Same size and depth test, using the values read back into the
                            // buffers that were rewound above.
                            try {
                                Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                            } catch (WPSException e) {
                                Global.wpsClient.ShowErrorMessage(PtG.this, e);
                                return;
                            }
                            
                            Log.e("AWSENDER", String.format("PtG:: Failed to set FB, CUR_DISP_W=%d, CUR_DISP_H=%d, CUR_DISP_ACTUAL_BPP=%d", usWidth.get(0), usHeight.get(0), ucActualBpp.get(0)));
                            Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_SET_FRAME_BUF), Toast.LENGTH_SHORT, true, false);
                            return;
                        }
                        
                        // The relative gets in the test above moved the positions, so they are
                        // rewound before reading again.
                        usWidth.rewind();
                        usHeight.rewind();
                        m_nPtGShiftX = (usWidth.get() - ptgw)/2;
                        m_nPtGShiftY = (usHeight.get() - ptgh)/2;
                    }
                }
            }
            else {
                // For a fixed frame buffer nothing is changed on the device; its current mode only
                // has to fit. Depth is compared even for jpeg, whose expected depth is 32, and a
                // reported 24 is treated as 32.
                DeviceCapType DeviceCap = new DeviceCapType();
                try {
                    Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
                    if(DeviceCap.CUR_DISP_ACTUAL_BPP == 24)
                        DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.wpsClient.ShowErrorMessage(PtG.this, e);
                    return;
                }
                
                // Frame buffer is not changable, compare FB information with PtG information. If format is compatible, do nothing.
                if(DeviceCap.CUR_DISP_W < ptgw || DeviceCap.CUR_DISP_H < ptgh || DeviceCap.CUR_DISP_ACTUAL_BPP != ucPtgBpp) {
                    // A mode that does not fit stops the device and cancels the start.
                    Log.w("AWSENDER", "PtG:: FB is not changable and PtG file format is not compatible! Stop playing.");
                    
                    try {
                        Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                    } catch (WPSException e) {
                        Log.e("AWSENDER", "PtG:: ", e);
                        Global.wpsClient.ShowErrorMessage(PtG.this, e);
                        return;
                    }
                    
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_SET_FRAME_BUF), Toast.LENGTH_SHORT, true, false);
                    return;
                }
                
                // Centres the page inside the fixed display, as in the changeable case.
                m_nPtGShiftX = (DeviceCap.CUR_DISP_W - ptgw)/2;
                m_nPtGShiftY = (DeviceCap.CUR_DISP_H - ptgh)/2;
            }
            
            // Open data connection to WPS server
            Vector<Short> vecIBPort = new Vector<Short>();
            // The data connection is offered the single port 8080.
            vecIBPort.addElement((short)8080);
            
            try {
                // Connects to the device address. When the command client reports that a key is in
                // use, it is passed on to the data socket.
                InetAddress addrDevice = InetAddress.getByName(Global.wpsClient.deviceIP);
                ibClient.OpenConnect(addrDevice, vecIBPort, false);
                if (Global.wpsClient.m_CmdClient.IsGetKey())
                    Global.wpsClient.NoticeKeyToIb(Global.wpsClient.m_CmdClient, ibClient.GetSocket());
            } catch (Exception e) {
                Log.e("AWSENDER", "PtG:: ", e);
                
                // If the data connection fails, it is closed and the device is told to stop so it
                // is not left waiting for image data.
                ibClient.CloseConnect();
                // If this stop fails, its error replaces the connection-failure message.
                try {
                    Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                } catch (WPSException e1) {
                    Global.wpsClient.ShowErrorMessage(PtG.this, e1);
                    return;
                }
                
                Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_DATA_CONNECT), Toast.LENGTH_SHORT, true, false);
                return;
            }
            
            // The player is given the data socket only after the connection succeeded.
            ptgPlayer.m_Socket = ibClient.GetSocket();
            
            // Start playing image from first page
            if(!m_bReplaying) {
                // On a first start, replay begins at the player's start position and the page
                // display is set to 1.
                StartReplay();
                ptgPlayer.PtGP_Play();
                ShowPageNum(1);
            }
            else { 
                // If is paused, go to the paused page
                int nTotalPage;
                // When resuming, a current page at or past the total wraps to 0. With 10 pages, 10
                // goes to index 0 and shows "1", while 4 goes to index 4 and shows "5".
                int nPageNum = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_CURR_PAGE_NUM.ordinal());
                nTotalPage = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal());

                // If last paused on the last page, start from the first page
                if (nPageNum >= nTotalPage)
                    nPageNum = 0;
                
                ptgPlayer.PtGP_GoToPage(nPageNum);
                ShowPageNum(nPageNum+1);
            }
            
            // Reached only after a successful start; every earlier return leaves m_State
            // unchanged.
            m_State = STATE.STATE_PLAY;
            m_bPause = false;
        }
        else { //from play to stop
            Log.v("AWSENDER", "PtG:: Button is Stop");
            
            // The stop branch sets STATE_STOP first, then pauses the player, stops and closes the
            // data client, and tells the device to stop. A WPSException skips the remaining steps
            // and shows one error.
            if(m_bReplaying) {
                m_State = STATE.STATE_STOP;
                m_bPause = true;
                
                // Pause and stop playing
                try {
                    ptgPlayer.PtGP_Pause();
                    ibClient.Stop(false);
                    ibClient.CloseConnect();
                    Global.wpsClient.m_CmdClient.StopPlayImage(Screen.SPLS_FULL_SCREEN, false);
                } catch (WPSException e) {
                    Log.e("AWSENDER", "PtG:: ", e);
                    Global.MessageBox(PtG.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PTG_FAIL_STOP_PLAY_IMAGE), Toast.LENGTH_SHORT, true, false);
                }
            }
        }
    }
    
    // Prepare and show thumbnails
    protected void PrepareThumb(){
        // Builds the thumbnail adapter for the open file. Files of version 7 or lower get a
        // warning and an adapter that always uses ARGB_8888. Newer files get a bitmap config
        // matched to their pixel format.
        Log.v("AWSENDER", "PtG:: PrepareThumb()");
        int nPixelFormat, nVersion, nTotalPage;
        Bitmap.Config config;
        
        nVersion = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_VERSION.ordinal());
        nTotalPage = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal());
        
        if(nVersion <= 7)
        {
            Log.w("AWSENDER", "PtG:: Version incompatible. Disable thumbnail view. Need to use new converter.");
            Toast.makeText(this, getString(R.string.STR_IDX_PTG_CANT_VIEW_THUMB), Toast.LENGTH_LONG).show();
            
            vecThumb.clear();
            // Placeholder size comes from the adapter's thumbnail constants.
            bm = Bitmap.createBitmap(PhotoAdapter.THUMB_W, PhotoAdapter.THUMB_H, Bitmap.Config.RGB_565);
            for (int i=0; i<nTotalPage; i++) {
                vecThumb.addElement(bm);
                bm = null;
                System.gc();
            }
            
            config = Bitmap.Config.ARGB_8888;
            photoAdapter = new PhotoAdapter(this, nTotalPage, ptgPlayer, config);
            photoAdapter.startToLoadImage();
            glThumb.setAdapter(photoAdapter);
        }
        else
        {        
            // Adapt color format to PtGPlayer
            nPixelFormat = ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal());
            
            // RGB_565 is the default for any format not listed below.
            config = Bitmap.Config.RGB_565;
            switch(nPixelFormat)
            {
            case 1: //PXFMT_ALPHA
                config = Bitmap.Config.ALPHA_8;
                break;
                
            case 0x10: //PXFMT_RGB_1555
            case 0x110: //PXFMT_RGB_565
                config = Bitmap.Config.RGB_565;
                break;
                
            // Formats with 24 bits or more of colour, including JPEG, use ARGB_8888.
            case 0x20: //PXFMT_RGB_8888
            case 24: //PXFMT_RGB_888
            case 0x120: //PXFMT_JPEG
                config = Bitmap.Config.ARGB_8888;
                break;
            }
            
            photoAdapter = new PhotoAdapter(this, nTotalPage, ptgPlayer, config);
            photoAdapter.startToLoadImage();          
            glThumb.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
        }
    }
    
    // According to different status, draw buttons
    protected void DrawButton(){
        // Must run on the UI thread, so worker threads post it through runOnUiThread. STOP resets
        // the label to Play and PLAY sets it to Stop, and onPlayStop reads that label to choose
        // its direction. CLOSE does not change Open or the label.
        Log.v("AWSENDER", "PtG:: DrawButton()");
        
        switch (m_State) {
        case STATE_CLOSE:
            btnPgUp.setEnabled(false);
            btnPrev.setEnabled(false);
            btnNext.setEnabled(false);
            btnPgDown.setEnabled(false);
            btnPlayStop.setEnabled(false);
            btnHome.setEnabled(false);
            tvFileName.setText("");
            glThumb.setVisibility(View.GONE);
            break;
        case STATE_STOP:
            btnPgUp.setEnabled(false);
            btnPrev.setEnabled(false);
            btnNext.setEnabled(false);
            btnPgDown.setEnabled(false);
            btnHome.setEnabled(false);

            // Open stays available in STOP so another file can be chosen.
            btnOpen.setEnabled(true);
            
            tvPlayStop.setText(getString(R.string.STR_IDX_PTG_PLAY));
            btnPlayStop.setImageResource(R.drawable.btn_play);
            btnPlayStop.setEnabled(true);
            tvPageNum.setText("");
            tvFileName.setText(m_szCurPtGName);
            glThumb.setVisibility(View.GONE);
            break;
        case STATE_PLAY:
            tvPlayStop.setText(getString(R.string.STR_IDX_MEDIA_STOP));
            btnPlayStop.setImageResource(R.drawable.btn_stop);
            btnPgUp.setEnabled(true);
            btnPrev.setEnabled(true);
            btnNext.setEnabled(true);
            btnPgDown.setEnabled(true);
            btnPlayStop.setEnabled(true);
            btnHome.setEnabled(true);
            btnOpen.setEnabled(true);
            tvFileName.setText(m_szCurPtGName);
            // The thumbnail gallery is shown only while playing.
            glThumb.setVisibility(View.VISIBLE);
            break;
        }
    }
    
    /**
     * If playing, it toggles play off through onPlayStop, which takes the stop branch because in
     * STATE_PLAY the label reads Stop. It then redraws the buttons on the UI thread.
     */
    public void onMediaStop(byte pucSplit)
    {
        Log.i("AWSENDER", "PtG:: onMediaStop()");
        if(m_State == STATE.STATE_PLAY)
            onPlayStop();
        PtG.this.runOnUiThread(new Runnable() {
            public void run() {
                DrawButton();
            }
        });
    }
    
    // Check if PtG file format is JPEG
    protected boolean isJPEGPtG(String szFileName) {
        
        // The extension is the text after the last dot, compared without case, so "show.PTG2" is
        // true. A name with no dot compares the whole name.
        String fileExt = szFileName.substring(szFileName.lastIndexOf(".")+1);
        
        if (fileExt.equalsIgnoreCase("ptg2"))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Add a timer to set if reminder to be triggered.
     * @param delay total time of the timer in milliseconds
     * @param tick tick interval in milliseconds
     */
    protected void setReminderTimer(int delay, int tick){
        // Builds the countdown timer without starting it; onActivityResult starts it. onCreate
        // passes 5*60*1000 = 300000 ms for both values. onTick does nothing, and onFinish shows
        // the purchase reminder once.
        Log.v("AWSENDER", "Screen:: setTimer()");
        m_Reminder_timer = new CountDownTimer(delay, tick) {  
  
            @Override  
            public void onTick(long millisUntilFinished) {  
            }  
  
            @Override  
            public void onFinish() {  
                // Show purchase reminder
                new AlertDialog.Builder(PtG.this)
                .setTitle(getString(R.string.STR_IDX_REMINDER))
                .setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
                .setPositiveButton(getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/sender.html"));
                    startActivity(marketIntent);
                }
            })
            .setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignore and keep running.
                }
            }).show();
                
            }  
        };  
    }
    
    /**
     * Thread that frees thumbnail bitmaps which are not in view.
     */
    Thread freeBitmap = null;
	/**
	 * The free thread that onItemSelected starts for each new selection, and its stop flag. The UI
	 * thread sets the flag, waits for the thread to end, then clears the flag before starting the
	 * next one.
	 */
	boolean flagToStopThread = false;
    
}
