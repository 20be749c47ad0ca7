/*
 * Feeds a list of device name strings to an Android list view, one row per name with a text label
 * and an icon. The constructor decodes each icon bitmap once, so all rows share the same bitmaps.
 * getView reuses row views through a ViewHolder kept in each row's tag. The icon is picked by
 * searching the name for model text, with a generic receiver icon as the fallback.
 */
package com.telverel.photosender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Kept by reference, not copied, so getCount, getItem and getView always read the caller's
     * current list.
     */
    private List<String> items;
    
    private Bitmap mIconMobiShow;
    private Bitmap mIconWePresent;
    private Bitmap mIconWivia;
    private Bitmap mIconWPS;
    private Bitmap mIconPCtoTV;
    private Bitmap mIconMacTiVia;
    private Bitmap mIconReceiver;
    private Bitmap mIconTCLDevice;

    public DeviceListAdapter(Context context, List<String> it) {
        mInflater = LayoutInflater.from(context);
        items = it;

        // Decoded once here rather than per row, so getView only hands the same bitmap objects to
        // each recycled ImageView.
        mIconMobiShow  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mobishow);
        mIconWePresent = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wepresent);
        mIconWivia     = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wivia);
        mIconWPS       = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wps);
        mIconPCtoTV    = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pctotv);
        mIconMacTiVia  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mactivia);
        mIconReceiver  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
        mIconTCLDevice = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int position) {
        // Rows have no stable id of their own, so the position doubles as the id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available: inflate file_row and cache its
        // two child views in a ViewHolder tag, so later reuse of the row skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_row, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Choose the device icon according to the model in the device name.
        if (items.get(position).indexOf("MobiShow") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconMobiShow);
        }
        else if (items.get(position).indexOf("wePresent") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconWePresent);
        }
        else if (items.get(position).indexOf("wivia") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconWivia);
        }
        else if (items.get(position).indexOf("") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconMacTiVia);
        }
        else if (items.get(position).indexOf("") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconPCtoTV);
        }
        else if (items.get(position).indexOf("") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconWPS);
        }
        else if (items.get(position).indexOf("") > 0) {
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconTCLDevice);
        }
        else {
            // Device without icon
            holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconReceiver);              
        }
        
        // The returned row may be a recycled one, which is why both text and icon are set again on
        // every call.
        return convertView;
    }

    /**
     * Caches the text and icon views of one row and is stored as that row's tag.
     */
    private class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
