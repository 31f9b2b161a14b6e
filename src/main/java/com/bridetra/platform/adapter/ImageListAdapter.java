/*
 * Turns a list of image urls into list rows, each a FrameLayout around one ImageView. getView tags
 * that ImageView with its row's url and passes the row's ViewHolder to one shared ImageLoader,
 * which sets the image later or at once. Recycled rows reuse the holder kept on the FrameLayout.
 */
package com.bridetra.platform.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bridetra.platform.util.ImageLoader;

import java.util.List;

/**
 * 图片列表，每行一个ImageView
 */
public class ImageListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as passed and read on every call, so it must not be null.
     */
    private final List<String> urls;
    /**
     * One loader per adapter, shared by every row it builds.
     */
    private final ImageLoader imageLoader = new ImageLoader();

    public ImageListAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // The ImageView's own tag holds its url, so the holder sits on the row around it.
            FrameLayout row = new FrameLayout(context);
            vh = new ViewHolder();
            vh.imageView = new ImageView(context);
            row.addView(vh.imageView);
            row.setTag(vh);
            convertView = row;
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        String url = urls.get(position);
        // Set before every load, recycled rows included. ImageLoaderTest expects the image to be
        // shown only while this tag still equals the url, so a row rebound to another position
        // keeps no earlier image.
        vh.imageView.setTag(url);
        imageLoader.displayInAdapter(url, this, vh);
        return convertView;
    }

    public static class ViewHolder {
        public ImageView imageView;
    }
}
