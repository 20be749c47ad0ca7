/*
 * Lists the JPEGs of a folder in a gallery and sends the chosen one full screen to the receiver
 * through Global.wpsClient. loadFolder fills the sorted m_Photos from the saved "PhotoFolder" or
 * from a file picked in FileBrowser. Taps, Prev, Next and the slideshow all call showPhoto, which
 * makes a photo current and unturned, then sendPhoto, whose worker thread sets the rotation and
 * sends the image under m_SendLock. The slideshow is m_SlideshowTask reposting itself on m_Handler
 * while m_bSlideshow holds, with the delay kept in seconds under "SlideshowDelay".
 * Global.m_PhotoContext points here so the receiver's stop event can reach onMediaStop.
 */
package com.telverel.photosender;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.wps.WPSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the JPEGs of a folder in a gallery and sends the chosen one to the receiver, turned by
 * the rotate buttons, one at a time or as a slideshow.
 */
public class Photo extends Activity {
    /**
     * Group of the delay items; each item's id is its delay in seconds (2, 4, 6, 8).
     */
    public static final int GROUP_SUBMENU_DELAY = 1;

    private ImageButton btnPrev;
    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnOpen;
    private ImageButton btnRotateL;
    private ImageButton btnRotateR;
    private TextView tvPlayPause;
    private TextView tvBoard;
    private Gallery glPhoto;
    private PhotoGalleryAdapter m_Adapter;

    private SharedPreferences m_Settings;
    private List<String> m_Photos = new ArrayList<String>();
    /**
     * -1 after a folder load until a photo is shown; rotating needs a current photo.
     */
    private int m_nIndex = -1;
    /**
     * One of 0, 90, 180 or 270; showPhoto sets it back to 0 for each new photo.
     */
    private int m_nRotateDegree = 0;
    /**
     * Volatile because worker threads and the network thread clear it while the UI thread reads
     * it.
     */
    private volatile boolean m_bSlideshow = false;
    private Handler m_Handler = new Handler();
    // Sends run one at a time, off the UI thread.
    private final Object m_SendLock = new Object();

    private Runnable m_SlideshowTask = new Runnable() {
        public void run() {
            // Checking the flag ends the chain once stopSlideshow has run, even when it ran on
            // another thread.
            if (m_bSlideshow) {
                // Wraps from the last photo to the first.
                showPhoto((m_nIndex + 1) % m_Photos.size());
                // The delay is read again at each step, so a newly chosen delay applies from the
                // next photo.
                m_Handler.postDelayed(this, getDelay());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("AWSENDER", "Photo:: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);

        Global.m_PhotoContext = Photo.this;

        btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
        btnPlayPause = (ImageButton)findViewById(R.id.ImageButtonPlayPause);
        btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
        btnOpen = (ImageButton)findViewById(R.id.ImageButtonOpen);
        btnRotateL = (ImageButton)findViewById(R.id.ImageButtonRotateL);
        btnRotateR = (ImageButton)findViewById(R.id.ImageButtonRotateR);
        tvPlayPause = (TextView)findViewById(R.id.TextViewPlayPause);
        tvBoard = (TextView)findViewById(R.id.TextViewBoard);
        glPhoto = (Gallery)findViewById(R.id.PhotoGallery);

        m_Settings = getSharedPreferences(Global.PREF_NAME, MODE_PRIVATE);

        m_Adapter = new PhotoGalleryAdapter();
        glPhoto.setAdapter(m_Adapter);
        glPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("AWSENDER", "Photo:: onItemClick " + position);
                // Tapping a cell sends that photo at once.
                showPhoto(position);
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Prev");
                // Enabled only when photos exist, so the size is never 0 here; adding the size
                // keeps the result non-negative, e.g. with 3 photos index 0 goes to 2.
                showPhoto((m_nIndex + m_Photos.size() - 1) % m_Photos.size());
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Next");
                // Before any photo is shown m_nIndex is -1, so Next starts at 0.
                showPhoto((m_nIndex + 1) % m_Photos.size());
            }
        });

        // Play sends the current photo at once, then the next one after each delay.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Play/Pause");
                if (m_bSlideshow) {
                    stopSlideshow();
                }
                else {
                    m_bSlideshow = true;
                    // Starts from the first photo when none has been shown yet.
                    showPhoto(Math.max(m_nIndex, 0));
                    // The first step comes one delay after the current photo was sent.
                    m_Handler.postDelayed(m_SlideshowTask, getDelay());
                }
                DrawButton();
            }
        });

        btnRotateL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Rotate left");
                // Adding 270 turns left by 90 without going negative: 0 becomes 270, then 180.
                m_nRotateDegree = (m_nRotateDegree + 270) % 360;
                sendPhoto();
            }
        });

        btnRotateR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Rotate right");
                // 270 plus 90 wraps back to 0.
                m_nRotateDegree = (m_nRotateDegree + 90) % 360;
                sendPhoto();
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AWSENDER", "Photo:: Click Open");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("type", "Photo");
                bundle.putString("folder", getFolder());
                intent.putExtras(bundle);
                intent.setClass(Photo.this, FileBrowser.class);
                startActivityForResult(intent, 0);
            }
        });

        // Starts with the last used folder, so the gallery is filled before any interaction.
        loadFolder(getFolder());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("AWSENDER", "Photo:: onKeyDown KEYCODE_BACK");
            stopSlideshow();
            // Taking the lock waits for a send in progress, so the stop is not interleaved with a
            // worker's rotate and send.
            synchronized (m_SendLock) {
                try {
                    Global.wpsClient.StopPlayImage();
                } catch (WPSException e) {
                    Log.e("AWSENDER", "Photo:: ", e);
                }
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending slideshow step so it does not run after the activity is gone.
        stopSlideshow();
        Global.m_PhotoContext = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String szPath = data.getExtras().getString("path");
            Log.v("AWSENDER", "Photo:: onActivityResult() " + szPath);
            // The picked file's folder is remembered for the next start and for Open.
            String szFolder = szPath.substring(0, szPath.lastIndexOf("/"));
            m_Settings.edit().putString("PhotoFolder", szFolder).commit();
            // loadFolder resets the index, so the picked photo is then found in the new list and
            // sent.
            loadFolder(szFolder);
            if (m_Photos.indexOf(szPath) >= 0)
                showPhoto(m_Photos.indexOf(szPath));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(getString(R.string.STR_IDX_PHOTO_SLIDESHOW_DELAY));
        subMenu.add(GROUP_SUBMENU_DELAY, 2, Menu.NONE, getString(R.string.STR_IDX_PHOTO_2_SEC));
        subMenu.add(GROUP_SUBMENU_DELAY, 4, Menu.NONE + 1, getString(R.string.STR_IDX_PHOTO_4_SEC));
        subMenu.add(GROUP_SUBMENU_DELAY, 6, Menu.NONE + 2, getString(R.string.STR_IDX_PHOTO_6_SEC));
        subMenu.add(GROUP_SUBMENU_DELAY, 8, Menu.NONE + 3, getString(R.string.STR_IDX_PHOTO_8_SEC));
        // Exclusive checking makes the four delays act as radio buttons.
        subMenu.setGroupCheckable(GROUP_SUBMENU_DELAY, true, true);
        // The item id equals the delay in seconds, e.g. the default 4000 ms finds item 4.
        subMenu.findItem(getDelay() / 1000).setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_SUBMENU_DELAY) {
            // The item id is the delay in seconds.
            m_Settings.edit().putInt("SlideshowDelay", item.getItemId()).commit();
            // Marks the new choice; the running slideshow picks it up at its next step.
            item.setChecked(true);
        }
        return true;
    }

    /**
     * Called from the network thread when the receiver stops showing the picture.
     */
    public void onMediaStop(byte pucSplit) {
        Log.i("AWSENDER", "Photo:: onMediaStop()");
        // Runs off the UI thread; the volatile flag and removing the callback end the slideshow
        // from here.
        stopSlideshow();
        Photo.this.runOnUiThread(new Runnable() {
            public void run() {
                DrawButton();
            }
        });
    }

    protected int getDelay() {
        // Stored in seconds and returned in ms; with nothing stored, 4 gives 4000.
        return m_Settings.getInt("SlideshowDelay", 4) * 1000;
    }

    // The last folder, or the root when it is gone.
    protected String getFolder() {
        String szFolder = m_Settings.getString("PhotoFolder", FileBrowser.ROOT);
        if (!new File(szFolder).exists())
            szFolder = FileBrowser.ROOT;
        return szFolder;
    }

    protected void stopSlideshow() {
        m_bSlideshow = false;
        m_Handler.removeCallbacks(m_SlideshowTask);
    }

    // Fills the gallery with the folder's JPEGs, sorted by name.
    protected void loadFolder(String szFolder) {
        Log.d("AWSENDER", "Photo:: loadFolder() " + szFolder);
        // Stops first because the slideshow task indexes the list about to be replaced.
        stopSlideshow();
        m_Photos.clear();
        m_nIndex = -1;
        File[] list = new File(szFolder).listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile() && FileBrowser.isType("Photo", f.getName()))
                    m_Photos.add(f.getAbsolutePath());
            }
        }
        Collections.sort(m_Photos);
        // The adapter reads m_Photos directly, so it only needs to be told the list changed.
        m_Adapter.notifyDataSetChanged();
        tvBoard.setText(szFolder);

        // An empty folder leaves only Open enabled and shows this message.
        if (m_Photos.isEmpty())
            Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PHOTO_NO_JPG), 0, true, false);
        DrawButton();
    }

    // Makes the photo current, unturned, and sends it.
    protected void showPhoto(int index) {
        m_nIndex = index;
        m_nRotateDegree = 0;
        glPhoto.setSelection(index, true);
        String szPath = m_Photos.get(index);
        // Shows the name and position, e.g. index 2 of 10 photos gives "a.jpg (3/10)".
        tvBoard.setText(String.format("%s (%d/%d)", szPath.substring(szPath.lastIndexOf("/") + 1), index + 1, m_Photos.size()));
        sendPhoto();
    }

    // Sends the current photo, turned by m_nRotateDegree, on a worker thread.
    protected void sendPhoto() {
        // Path and angle are copied before the thread starts, so the worker sends what was current
        // when the button was pressed.
        final String szPath = m_Photos.get(m_nIndex);
        final int nDegree = m_nRotateDegree;

        // A file that cannot be decoded is never sent, and the slideshow stops rather than
        // stepping on.
        if (getJpegWidth(szPath) <= 0) {
            stopSlideshow();
            Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_PHOTO_CANT_DECODE), 0, true, false);
            DrawButton();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // The lock keeps each rotation paired with its own image when sends overlap, e.g.
                // fast Next clicks.
                synchronized (m_SendLock) {
                    try {
                        Global.wpsClient.SetRotateDegree(nDegree);
                        Global.wpsClient.PlayImageFile(szPath, Screen.SPLS_FULL_SCREEN);
                    } catch (WPSException e) {
                        Log.e("AWSENDER", "Photo:: ", e);
                        // A failed send also ends the slideshow.
                        stopSlideshow();
                        Global.wpsClient.ShowErrorMessage(Photo.this, e);
                    }
                }
                // Views may only be changed on the UI thread.
                Photo.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DrawButton();
                    }
                });
            }
        }.start();
    }

    // Width from the JPEG header, or 0 when it can't be decoded.
    protected static int getJpegWidth(String szPath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Reads only the header, so no pixels are loaded; callers treat any width of 0 or less as
        // undecodable.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(szPath, opt);
        return opt.outWidth;
    }

    protected void DrawButton() {
        Log.v("AWSENDER", "Photo:: DrawButton()");
        // Play and navigation need any photo in the list, rotating needs a current one.
        boolean bHasPhoto = !m_Photos.isEmpty();
        btnPrev.setEnabled(bHasPhoto);
        btnNext.setEnabled(bHasPhoto);
        btnPlayPause.setEnabled(bHasPhoto);
        btnRotateL.setEnabled(m_nIndex >= 0);
        btnRotateR.setEnabled(m_nIndex >= 0);
        if (m_bSlideshow) {
            tvPlayPause.setText(getString(R.string.STR_IDX_PHOTO_PAUSE));
            btnPlayPause.setImageResource(R.drawable.btn_pause);
        }
        else {
            tvPlayPause.setText(getString(R.string.STR_IDX_PHOTO_PLAY));
            btnPlayPause.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Gallery cells: a small copy of each photo, or the stub drawable when it can't be decoded.
     */
    private class PhotoGalleryAdapter extends BaseAdapter {
        /**
         * Background from the theme's gallery style, 0 if the theme sets none.
         */
        private int m_nItemBackground;

        PhotoGalleryAdapter() {
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
            m_nItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
            // The styled attributes must be returned once read.
            a.recycle();
        }

        public int getCount() {
            return m_Photos.size();
        }

        public Object getItem(int position) {
            return m_Photos.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since the list has no other key.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the gallery passes one.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.galleryitem, parent, false);
            ImageView image = (ImageView)convertView.findViewById(R.id.image);
            image.setBackgroundResource(m_nItemBackground);

            String szPath = m_Photos.get(position);
            int nWidth = getJpegWidth(szPath);
            Bitmap bm = null;
            if (nWidth > 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Shrinks by the ratio of width to PhotoAdapter.THUMB_W, e.g. a width four times
                // THUMB_W gives sample size 4; narrower photos decode at full size with 1.
                opt.inSampleSize = Math.max(1, nWidth / PhotoAdapter.THUMB_W);
                bm = BitmapFactory.decodeFile(szPath, opt);
            }
            // A failed decode shows the stub instead of an empty cell.
            if (bm != null)
                image.setImageBitmap(bm);
            else
                image.setImageResource(R.drawable.stub);
            return convertView;
        }
    }
}
