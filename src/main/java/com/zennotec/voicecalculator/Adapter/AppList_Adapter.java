/*
 * Binds the more-apps grid from three parallel lists that share indexes. names sets the cell
 * count, icons gives each icon's address, and urls is what getItem hands back for a tapped
 * position. getView reuses or inflates a cell and resets its icon to the placeholder. It then
 * starts a thread that downloads and decodes the icon and posts it back to the cell on the main
 * thread.
 */
package com.zennotec.voicecalculator.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotec.voicecalculator.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The more-apps grid: each cell shows an app's name and its icon, fetched from its URL off the
 * main thread; the placeholder stays until then, or when the fetch fails.
 */
public class AppList_Adapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> urls;
    private final ArrayList<String> icons;
    private final ArrayList<String> names;

    public AppList_Adapter(Context context, ArrayList<String> urls, ArrayList<String> icons, ArrayList<String> names) {
        this.context = context;
        this.urls = urls;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        // urls and icons must hold at least as many items as names, or getItem and getView throw
        // for the extra positions.
        return names.size();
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
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        ((TextView) view.findViewById(R.id.app_name)).setText(names.get(position));
        final ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
        final String iconUrl = icons.get(position);
        // Resetting first keeps a reused cell from showing the previous app's icon while the new
        // one loads.
        icon.setImageResource(R.color.placeholder);
        // The tag records which icon this cell now wants, and the posted update compares against
        // it.
        icon.setTag(iconUrl);
        // A new thread starts on every bind, including rebinds of the same position.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(iconUrl).openStream();
                    // decodeStream returns null for data it cannot decode, and the check below
                    // skips that case.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    icon.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cell may have been reused for another app meanwhile.
                            if (bitmap != null && iconUrl.equals(icon.getTag())) {
                                icon.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    // The placeholder stays.
                }
            }
        }).start();
        return view;
    }
}
