/*
 * Shows a list of images whose urls come from the launching Intent, one row per url, built by
 * ImageListAdapter.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.bridetra.platform.adapter.ImageListAdapter;

import java.util.ArrayList;

/**
 * 启动页：列出Intent中给出的图片地址
 */
public class MainActivity extends Activity {
    public static final String EXTRA_URLS = "urls";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        ListView listView = new ListView(this);
        // A missing extra becomes an empty list, because the adapter reads the list's size
        // directly.
        listView.setAdapter(new ImageListAdapter(this, urls != null ? urls : new ArrayList<String>()));
        setContentView(listView);
    }
}
