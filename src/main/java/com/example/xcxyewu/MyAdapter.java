/*
 * Backs a list view with three parallel lists: each row shows the title and id at its position and
 * an icon fetched over HTTP on a background thread. getView reuses recycled rows, so it tags each
 * icon view with the URL the row now wants. A finished download sets its bitmap on the main thread
 * only if that tag still matches.
 */
package com.example.xcxyewu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The goods list rows: title, id text and the icon downloaded from its URL.
 */
public class MyAdapter extends BaseAdapter {
    /**
     * These are parallel lists read by position, and titles sets the row count, so ids and icons
     * must be at least as long as titles.
     */
    private List<String> titles;
    private List<String> icons;
    private List<String> ids;
    private Context context;

    public MyAdapter(List<String> titles, List<String> icons, List<String> ids, Context context) {
        this.titles = titles;
        this.icons = icons;
        this.ids = ids;
        this.context = context;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_title)).setText(titles.get(position));
        ((TextView) convertView.findViewById(R.id.item_id)).setText(ids.get(position));
        ImageView iconview = convertView.findViewById(R.id.item_icon);
        // Clearing the image first stops a reused row from showing the previous item's icon while
        // the new one downloads. The tag records which URL this row now expects.
        iconview.setImageBitmap(null);
        iconview.setTag(icons.get(position));
        loadIcon(iconview, icons.get(position));
        return convertView;
    }

    /**
     * Downloads the icon off the main thread and sets it on the main thread, unless the row has
     * been reused for another icon meanwhile.
     */
    private void loadIcon(final ImageView iconview, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response response = client.newCall(request).execute();
                    // A failed HTTP status leaves the icon empty. Network or decoding exceptions
                    // are caught and only printed.
                    if (response.isSuccessful()) {
                        byte[] imgb = response.body().bytes();
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(imgb, 0, imgb.length);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: a row bound to URL a is scrolled and rebound to URL b
                                // before a's download ends. The tag is now b, so a's bitmap is
                                // dropped.
                                if (url.equals(iconview.getTag())) {
                                    iconview.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
