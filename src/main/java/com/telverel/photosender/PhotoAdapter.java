package com.telverel.photosender;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telverel.util.PtGPlayerJniWrapper;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Gallery adapter over the pages of a PtG file. A cell shows the stub drawable until
 * ptgThumbLoader has taken the page's thumbnail from the player.
 */
public class PhotoAdapter extends BaseAdapter {
    public static final int THUMB_W = 136;
    public static final int THUMB_H = 102;

    private Context m_Context;
    private LayoutInflater mInflater;
    private int m_nCount;
    private int m_nItemBackground;
    private PtGPlayerJniWrapper ptgPlayer;
    private Bitmap.Config m_Config;

    public PtgThumbLoader ptgThumbLoader = new PtgThumbLoader();

    public PhotoAdapter(Context context, int count, PtGPlayerJniWrapper player, Bitmap.Config config) {
        m_Context = context;
        mInflater = LayoutInflater.from(context);
        m_nCount = count;
        ptgPlayer = player;
        m_Config = config;

        TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery);
        m_nItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
        a.recycle();
    }

    public int getCount() {
        return m_nCount;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.galleryitem, parent, false);
        ImageView image = (ImageView)convertView.findViewById(R.id.image);
        image.setBackgroundResource(m_nItemBackground);

        Bitmap bm = ptgThumbLoader.getThumb(position);
        if (bm != null)
            image.setImageBitmap(bm);
        else
            image.setImageResource(R.drawable.stub);
        return convertView;
    }

    // Loading runs between these two calls, for the pages the gallery has asked for.
    public void startToLoadImage() {
        ptgThumbLoader.start();
    }

    public void stopToLoadImage() {
        ptgThumbLoader.stop();
    }

    /**
     * Takes the thumbnails of the pages getView asked for, the latest first, from the player on
     * its own thread, and redraws the gallery after each. The thread ends when nothing is left or
     * loading is stopped. Its state is guarded by the loader's lock.
     */
    public class PtgThumbLoader implements Runnable {
        private HashMap<Integer, Bitmap> m_Cache = new HashMap<Integer, Bitmap>();
        private LinkedList<Integer> m_Wanted = new LinkedList<Integer>();
        private boolean m_bLoading = false;
        private Thread m_Thread = null;

        synchronized void start() {
            m_bLoading = true;
            wake();
        }

        synchronized void stop() {
            m_bLoading = false;
        }

        synchronized Bitmap getThumb(int index) {
            Bitmap bm = m_Cache.get(index);
            if (bm == null && !m_Wanted.contains(index)) {
                m_Wanted.addFirst(index);
                wake();
            }
            return bm;
        }

        // Drops the page's thumbnail; true only if one was cached.
        public synchronized boolean clearCacheFromPtgThumIndex(int index) {
            return m_Cache.remove(index) != null;
        }

        private void wake() {
            if (m_bLoading && m_Thread == null && !m_Wanted.isEmpty()) {
                m_Thread = new Thread(this, "PtgThumbLoader");
                m_Thread.start();
            }
        }

        public void run() {
            while (true) {
                int index;
                synchronized (this) {
                    if (!m_bLoading || m_Wanted.isEmpty()) {
                        m_Thread = null;
                        return;
                    }
                    index = m_Wanted.removeFirst();
                }

                Bitmap bm = Bitmap.createBitmap(THUMB_W, THUMB_H, m_Config);
                if (ptgPlayer.GetPageThumb(index, bm) != 0) {
                    Log.w("AWSENDER", "PhotoAdapter:: No thumbnail for page " + index);
                    continue;
                }
                synchronized (this) {
                    m_Cache.put(index, bm);
                }
                ((Activity)m_Context).runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
