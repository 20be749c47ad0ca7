/*
 * Lets the user pick a media file with FileBrowser, then plays it and the other media files of its
 * folder on the receiver through the shared Global.wpsClient. onActivityResult saves the folder
 * and builds the sorted path list with the picked file's index; Prev, Next and Play call
 * startPlay, which sends the file on a worker thread. Every action ends in DrawButton, which reads
 * the client's status, enables the buttons and starts or stops the one-second progress poll on
 * m_Handler. While the seek bar is held, m_bTracking keeps the poll off the bar, and letting go
 * seeks. Global.m_MediaSenderContext points here so the client's stop event can reach OnMediaStop.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telverel.wps.WPSClient.STATUS;
import com.telverel.wps.WPSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a video or audio file of the phone on the receiver, which fetches it from the phone's
 * stream server. The buttons follow the client's status.
 */
public class MediaSender extends Activity {
    /**
     * Item id of the looping toggle, used again by onPrepareOptionsMenu and onOptionsItemSelected
     * to find and recognise it.
     */
    public static final int ID_MENU_LOOPING = 0;

    private ImageButton btnPrev;
    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnStop;
    private ImageButton btnVolDown;
    private ImageButton btnVolUp;
    private ImageButton btnMute;
    private ImageButton btnOpen;
    private TextView tvPlayPause;
    private TextView tvPosition;
    private TextView tvDuration;
    private TextView tvFileName;
    private SeekBar sbMedia;

    private SharedPreferences m_Settings;
    // The media files of the folder of the opened file, sorted by name.
    private List<String> m_Files = new ArrayList<String>();
    /**
     * Stays -1 until a picked file is found in m_Files; DrawButton enables Prev, Next and Play
     * only when it is 0 or more.
     */
    private int m_nIndex = -1;
    /**
     * True while the user's finger is on the seek bar, so the poll does not move the bar under it.
     */
    private boolean m_bTracking = false;
    /**
     * Created with the activity, so posted tasks run on the UI thread and can touch the views.
     */
    private Handler m_Handler = new Handler();

    // Polls position and duration once a second while a file streams.
    private Runnable m_ProgressTask = new Runnable() {
        public void run() {
            // The chain ends itself once streaming stops; DrawButton posts it again when streaming
            // resumes.
            if (!isStreaming())
                return;
            try {
                int nDuration = Global.wpsClient.GetMediaDuration();
                int nPosition = Global.wpsClient.GetMediaProgress();
                if (!m_bTracking) {
                    // The bar's max is the duration, so its progress is in the same units that
                    // onStopTrackingTouch passes to SeekVideoFile.
                    sbMedia.setMax(nDuration);
                    sbMedia.setProgress(nPosition);
                }
                tvPosition.setText(formatTime(nPosition));
                tvDuration.setText(formatTime(nDuration));
            } catch (WPSException e) {
                Log.e("AWSENDER", "MediaSender:: ", e);
            }
            // Reschedules even after an exception, so a single failed read does not end the poll.
            m_Handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("AWSENDER", "MediaSender:: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediasender);

        // Left set after the activity ends: WPSClientAdapter.OnStopVideo uses it unchecked.
        Global.m_MediaSenderContext = MediaSender.this;

        btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
        btnPlayPause = (ImageButton)findViewById(R.id.ImageButtonPlayPause);
        btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
        btnStop = (ImageButton)findViewById(R.id.ImageButtonStop);
        btnVolDown = (ImageButton)findViewById(R.id.ImageButtonVolDown);
        btnVolUp = (ImageButton)findViewById(R.id.ImageButtonVolUp);
        btnMute = (ImageButton)findViewById(R.id.ImageButtonMute);
        btnOpen = (ImageButton)findViewById(R.id.ImageButtonOpen);
        tvPlayPause = (TextView)findViewById(R.id.TextViewPlayPause);
        tvPosition = (TextView)findViewById(R.id.TextViewPosition);
        tvDuration = (TextView)findViewById(R.id.TextViewDuration);
        tvFileName = (TextView)findViewById(R.id.TextViewFileName);
        sbMedia = (SeekBar)findViewById(R.id.SeekBarMedia);

        // The same preferences file holds "MediaFolder", written in onActivityResult and read by
        // Open.
        m_Settings = getSharedPreferences(Global.PREF_NAME, MODE_PRIVATE);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Prev");
                // Adding the size keeps the dividend non-negative, since Java's % keeps the
                // dividend's sign: with 5 files, index 0 gives (0 + 5 - 1) % 5 = 4, the last file.
                m_nIndex = (m_nIndex + m_Files.size() - 1) % m_Files.size();
                startPlay();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Next");
                // Wraps from the last file to the first: with 5 files, index 4 gives 0.
                m_nIndex = (m_nIndex + 1) % m_Files.size();
                startPlay();
            }
        });

        // Pauses or resumes a streaming file, otherwise plays the opened one.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Play/Pause");
                if (isStreaming()) {
                    try {
                        Global.wpsClient.PauseResumeVideoFile();
                    } catch (WPSException e) {
                        Log.e("AWSENDER", "MediaSender:: ", e);
                        Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
                    }
                    // Redraws so the Play/Pause label and icon follow the new status.
                    DrawButton();
                }
                else {
                    startPlay();
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Stop");
                try {
                    Global.wpsClient.StopVideoFile();
                } catch (WPSException e) {
                    Log.e("AWSENDER", "MediaSender:: ", e);
                    Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
                }
                // Once the status is no longer a stream, the redraw disables the playback controls
                // and clears the position.
                DrawButton();
            }
        });

        btnVolDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click VolDown");
                changeVolume(-1);
            }
        });

        btnVolUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click VolUp");
                changeVolume(1);
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Mute");
                try {
                    Global.wpsClient.MuteUnmuteVolume();
                } catch (WPSException e) {
                    Log.e("AWSENDER", "MediaSender:: ", e);
                    Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
                }
                DrawButton();
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "MediaSender:: Click Open");
                // Starts at the folder of the last picked file; if that folder no longer exists,
                // the browser starts at the root instead.
                String szFolder = m_Settings.getString("MediaFolder", FileBrowser.ROOT);
                if (!new File(szFolder).exists())
                    szFolder = FileBrowser.ROOT;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("type", "Media");
                bundle.putString("folder", szFolder);
                intent.putExtras(bundle);
                intent.setClass(MediaSender.this, FileBrowser.class);
                // onActivityResult handles any request code, so 0 is the only value in use here.
                startActivityForResult(intent, 0);
            }
        });

        // Letting go of the bar seeks there; the poll leaves the bar alone meanwhile.
        sbMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                m_bTracking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                m_bTracking = false;
                try {
                    // The bar's progress is a point within the duration set by the poll, so it is
                    // sent as is.
                    Global.wpsClient.SeekVideoFile(seekBar.getProgress());
                } catch (WPSException e) {
                    Log.e("AWSENDER", "MediaSender:: ", e);
                    Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
                }
            }
        });

        // No file is chosen yet, so only Open is enabled.
        DrawButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("AWSENDER", "MediaSender:: onKeyDown KEYCODE_BACK");
            try {
                // Stops playback on the receiver before leaving; a failure is only logged, because
                // the activity closes either way.
                Global.wpsClient.StopVideoFile();
            } catch (WPSException e) {
                Log.e("AWSENDER", "MediaSender:: ", e);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending poll so it does not run after the views are gone.
        m_Handler.removeCallbacks(m_ProgressTask);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String szPath = data.getExtras().getString("path");
            Log.v("AWSENDER", "MediaSender:: onActivityResult() " + szPath);
            // The folder is the path up to the last "/", e.g. "/sdcard/Movies/a.mp4" gives
            // "/sdcard/Movies".
            String szFolder = szPath.substring(0, szPath.lastIndexOf("/"));
            m_Settings.edit().putString("MediaFolder", szFolder).commit();

            m_Files.clear();
            // Only the receiver's media extensions are kept, the same test FileBrowser applies, so
            // the picked file is in the list.
            File[] list = new File(szFolder).listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isFile() && FileBrowser.isType("Media", f.getName()))
                        m_Files.add(f.getAbsolutePath());
                }
            }
            // Sorted absolute paths match FileBrowser's getAbsolutePath result, so indexOf can
            // find the picked file; when it is not found the index is -1 and the file buttons stay
            // disabled.
            Collections.sort(m_Files);
            m_nIndex = m_Files.indexOf(szPath);

            // A new file replaces one that is streaming at once; otherwise Play sends it.
            if (isStreaming())
                startPlay();
            else
                DrawButton();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title starts as "enable"; onPrepareOptionsMenu sets the right one every time the
        // menu opens.
        menu.add(Menu.NONE, ID_MENU_LOOPING, Menu.NONE, getString(R.string.STR_IDX_MEDIA_ENABLE_LOOPING));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(ID_MENU_LOOPING).setTitle(getString(Global.wpsClient.GetVideoFileRepeat() ?
                R.string.STR_IDX_MEDIA_DISABLE_LOOPING : R.string.STR_IDX_MEDIA_ENABLE_LOOPING));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the client's repeat flag; every item returns true as handled.
        if (item.getItemId() == ID_MENU_LOOPING)
            Global.wpsClient.SetVideoFileRepeat(!Global.wpsClient.GetVideoFileRepeat());
        return true;
    }

    /**
     * Called on the UI thread after the receiver's stop-video event. When looping, the client has
     * already started the file again, and DrawButton, which follows the status, keeps it playing.
     */
    public void OnMediaStop() {
        Log.i("AWSENDER", "MediaSender:: OnMediaStop()");
        DrawButton();
    }

    protected boolean isStreaming() {
        // Both playing and paused count as streaming, so Stop, volume and seeking also work while
        // paused.
        STATUS status = Global.wpsClient.GetStatus();
        return status == STATUS.STATUS_PLAY_FILE_STREAM || status == STATUS.STATUS_PAUSE_FILE_STREAM;
    }

    // Sends the current file, audio or video by its extension, on a worker thread.
    protected void startPlay() {
        // Expects m_nIndex to point into m_Files.
        final String szPath = m_Files.get(m_nIndex);
        // No poll while the worker talks to the receiver; DrawButton restarts it.
        m_Handler.removeCallbacks(m_ProgressTask);
        // Shown on the UI thread and dismissed by the worker in its finally block, so it closes on
        // success and on failure.
        final ProgressDialog pd = ProgressDialog.show(MediaSender.this, "", getString(R.string.STR_IDX_LOADING));
        new Thread() {
            @Override
            public void run() {
                try {
                    // FileBrowser.isAudio decides from the extension, e.g. "song.mp3" goes to
                    // PlayAudioFile and "clip.mp4" to PlayVideoFile.
                    if (FileBrowser.isAudio(szPath))
                        Global.wpsClient.PlayAudioFile(szPath, false);
                    else
                        Global.wpsClient.PlayVideoFile(szPath, false, false);
                } catch (WPSException e) {
                    Log.e("AWSENDER", "MediaSender:: ", e);
                    Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
                } finally {
                    pd.dismiss();
                    // Views may only be changed on the UI thread; DrawButton there also restarts
                    // the poll if the file now streams.
                    MediaSender.this.runOnUiThread(new Runnable() {
                        public void run() {
                            DrawButton();
                        }
                    });
                }
            }
        }.start();
    }

    // A failed change shows STR_IDX_FAIL_SET_VOL. Setting a level also ends muting.
    protected void changeVolume(int nStep) {
        try {
            // Steps from the client's current level, e.g. level 5 with Vol Up asks for 6.
            Global.wpsClient.SetVolLevel(Global.wpsClient.GetVolLevel() + nStep);
        } catch (WPSException e) {
            Log.e("AWSENDER", "MediaSender:: ", e);
            Global.MessageBox(MediaSender.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_SET_VOL), 0, true, false);
        }
        DrawButton();
    }

    // Position and duration come in ms and are shown as minutes and seconds.
    protected static String formatTime(int nMs) {
        // 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, "2:05"; minutes do not roll into
        // hours, so 3700000 ms gives "61:40".
        return String.format("%d:%02d", nMs / 60000, nMs / 1000 % 60);
    }

    protected void DrawButton() {
        Log.v("AWSENDER", "MediaSender:: DrawButton()");
        STATUS status = Global.wpsClient.GetStatus();
        boolean bStreaming = isStreaming();
        boolean bHasFile = m_nIndex >= 0;

        // Navigation needs a chosen file, while Stop, volume, mute and seeking need a file on the
        // receiver.
        btnPrev.setEnabled(bHasFile);
        btnNext.setEnabled(bHasFile);
        btnPlayPause.setEnabled(bHasFile);
        btnStop.setEnabled(bStreaming);
        btnVolDown.setEnabled(bStreaming);
        btnVolUp.setEnabled(bStreaming);
        btnMute.setEnabled(bStreaming);
        sbMedia.setEnabled(bStreaming);

        // Only a playing stream offers Pause; a paused stream or no stream offers Play.
        if (status == STATUS.STATUS_PLAY_FILE_STREAM) {
            tvPlayPause.setText(getString(R.string.STR_IDX_MEDIA_PAUSE));
            btnPlayPause.setImageResource(R.drawable.btn_pause);
        }
        else {
            tvPlayPause.setText(getString(R.string.STR_IDX_MEDIA_PLAY));
            btnPlayPause.setImageResource(R.drawable.btn_play);
        }
        // GetMuteState gives 0 while muted.
        btnMute.setImageResource(Global.wpsClient.GetMuteState() == 0 ? R.drawable.btn_mute_enable : R.drawable.btn_mute);
        // Shows only the file's name without its folder.
        tvFileName.setText(bHasFile ? new File(m_Files.get(m_nIndex)).getName() : "");

        // Removing first keeps a single poll chain, however often DrawButton runs.
        m_Handler.removeCallbacks(m_ProgressTask);
        if (bStreaming) {
            m_Handler.post(m_ProgressTask);
        }
        else {
            // With nothing streaming, the bar and times are cleared.
            sbMedia.setProgress(0);
            tvPosition.setText("");
            tvDuration.setText("");
        }
    }
}
