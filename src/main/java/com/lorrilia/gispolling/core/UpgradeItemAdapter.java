/*
 * ArrayAdapter whose rows show a fixed message built from each item's versionName.
 */
package com.lorrilia.gispolling.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * 更新列表: one row per new version, tapped to download and install it.
 */
public class UpgradeItemAdapter extends ArrayAdapter<UpgradeInformation> {

    public UpgradeItemAdapter(Context context) {
        // simple_list_item_1 is a single TextView, which the cast in getView relies on.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Overwrites the default toString text that the superclass set.
        view.setText("发现新版本：" + getItem(position).versionName + "，点击下载安装");
        return view;
    }
}
