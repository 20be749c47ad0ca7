package com.telverel.photosender;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file for PtG, Photo or MediaSender. Extras: "type" ("PtG", "Photo" or "Media") and
 * "folder" (where to start). A picked file is returned with RESULT_OK and its absolute path under
 * "path".
 */
public class FileBrowser extends ListActivity {
    public static final String ROOT = "/sdcard";
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "wma", "aac", "m4a", "ogg");

    private TextView tvPath;
    private String m_szType;
    private int m_nNavRows;
    private List<File> m_Files = new ArrayList<File>();
    private List<String> m_Names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("AWSENDER", "FileBrowser:: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);

        Global.m_FileBrowserContext = FileBrowser.this;

        tvPath = (TextView)findViewById(R.id.TextViewPath);
        Bundle bundle = getIntent().getExtras();
        m_szType = bundle.getString("type");
        browseTo(new File(bundle.getString("folder", ROOT)));
    }

    @Override
    protected void onDestroy() {
        Global.m_FileBrowserContext = null;
        super.onDestroy();
    }

    // Lists the folder: the back-to-root and up rows (not at the root), then its subfolders,
    // then its files of the asked type, each sorted by name.
    protected void browseTo(File dir) {
        Log.d("AWSENDER", "FileBrowser:: browseTo() " + dir.getPath());
        tvPath.setText(dir.getPath());
        m_Files.clear();
        m_Names.clear();
        if (!dir.getPath().equals(ROOT)) {
            m_Files.add(new File(ROOT));
            m_Names.add(getString(R.string.STR_IDX_BACK_TO_SD_ROOT));
            if (dir.getParentFile() != null) {
                m_Files.add(dir.getParentFile());
                m_Names.add(getString(R.string.STR_IDX_BACK_TO) + " " + dir.getParent());
            }
        }
        m_nNavRows = m_Files.size();

        // A folder that can't be listed (e.g. no SD card) shows only the navigation rows.
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                if (f.isDirectory()) {
                    m_Files.add(f);
                    m_Names.add(f.getName());
                }
            }
            for (File f : list) {
                if (f.isFile() && isType(m_szType, f.getName())) {
                    m_Files.add(f);
                    m_Names.add(f.getName());
                }
            }
        }

        setListAdapter(new ArrayAdapter<String>(this, R.layout.file_row, R.id.text, m_Names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((ImageView)row.findViewById(R.id.icon)).setImageResource(getIcon(position));
                return row;
            }
        });
    }

    protected int getIcon(int position) {
        File f = m_Files.get(position);
        if (position < m_nNavRows || f.isDirectory())
            return R.drawable.folder;
        if (m_szType.equals("Photo"))
            return R.drawable.photo;
        if (m_szType.equals("Media"))
            return isAudio(f.getName()) ? R.drawable.music : R.drawable.video;
        return R.drawable.doc;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.v("AWSENDER", "FileBrowser:: onListItemClick() " + position);
        super.onListItemClick(l, v, position, id);

        File f = m_Files.get(position);
        if (position < m_nNavRows || f.isDirectory()) {
            browseTo(f);
        }
        else {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("path", f.getAbsolutePath());
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    // The extension is the text after the last ".", compared without regard to case.
    protected static String getExt(String szName) {
        return szName.substring(szName.lastIndexOf(".") + 1).toLowerCase();
    }

    // PtG: .ptg and .ptg2; Photo: .jpg and .jpeg; Media: the extensions the receiver plays.
    public static boolean isType(String szType, String szName) {
        String ext = getExt(szName);
        if (szType.equals("PtG"))
            return ext.equals("ptg") || ext.equals("ptg2");
        if (szType.equals("Photo"))
            return ext.equals("jpg") || ext.equals("jpeg");
        if (szType.equals("Media"))
            return Arrays.asList(Global.wpsClient.GetVideoFileExt().toLowerCase().split("[^a-z0-9]+")).contains(ext);
        return false;
    }

    // Audio files go to the receiver with PlayAudioFile, all other media with PlayVideoFile.
    public static boolean isAudio(String szName) {
        return AUDIO_EXT.contains(getExt(szName));
    }
}
