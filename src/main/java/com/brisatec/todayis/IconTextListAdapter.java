/*
 * BaseAdapter over an in-memory list that the owning screen fills and edits; the mutators do not
 * notify the list view, so the caller calls notifyDataSetChanged after changing items. getView
 * binds one IconTextItem per row and loads its picture through Glide.
 */
package com.brisatec.todayis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * History list rows: date in the format chosen in Settings, time, text and the picture's thumbnail.
 */
public class IconTextListAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<IconTextItem> mItems = new ArrayList<IconTextItem>();

    public IconTextListAdapter(Context context) {
        mContext = context;
    }

    public void addItem(IconTextItem item) {
        mItems.add(item);
    }

    public void removeAllItem() {
        mItems.clear();
    }

    public void removeItem(int position) {
        mItems.remove(position);
    }

    public void modifyItem(int position, IconTextItem item) {
        mItems.set(position, item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every field below is set on each call,
        // including the picture's visibility.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_view, parent, false);
        }
        IconTextItem item = mItems.get(position);
        ((TextView) convertView.findViewById(R.id.txv_view_date)).setText(Util.viewDateConvert(item.getDate(), mContext));
        ((TextView) convertView.findViewById(R.id.txv_view_time)).setText(Util.viewTimeConvert(item.getTime()));
        ((TextView) convertView.findViewById(R.id.txv_view_diary)).setText(item.getDiary().trim());

        ImageView imgvImage = convertView.findViewById(R.id.imgv_view_image);
        // A null imgPath hides the image view, so a reused row cannot keep showing an earlier
        // thumbnail.
        if (item.getImgPath() == null) {
            imgvImage.setVisibility(View.GONE);
        } else {
            // The stored name has no extension: a name n maps to <filesDir>/n.jpg.
            File imgFile = new File(mContext.getFilesDir().toString() + "/" + item.getImgPath() + ".jpg");
            // Glide loads the file off the main thread and scales it to 200 by 200 pixels, so
            // large photos don't stall scrolling.
            Glide.with(mContext).load(imgFile).override(200, 200).into(imgvImage);
            imgvImage.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
