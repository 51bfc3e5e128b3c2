/*
 * Maps each list position to an asset file name. getView decodes that file into a recycled or new
 * ImageView, so nothing is cached between calls. Item ids are just positions, so they change
 * whenever the list order changes.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Thumbnails of the built-in wallpapers in assets/wallpapers for the Gallery of
 * SetWallpaperActivity. A null list shows nothing.
 */
public class WallpaperGalleryAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> wallpapers;

    public WallpaperGalleryAdapter(Context context, ArrayList<String> wallpapers) {
        this.context = context;
        this.wallpapers = wallpapers;
    }

    @Override
    public int getCount() {
        // With a count of 0 the Gallery never calls getItem or getView, so those methods never
        // touch the null list.
        return wallpapers == null ? 0 : wallpapers.size();
    }

    @Override
    public Object getItem(int position) {
        return wallpapers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // Converts 100 dp to pixels and truncates the result. For example, at density 2.0 each
        // thumbnail is 200 by 200 px.
        int size = (int) (100 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each call decodes the whole image at full size. Try-with-resources closes the asset
        // stream even when decoding throws.
        try (InputStream stream = context.getAssets().open("wallpapers/" + wallpapers.get(position))) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageView;
    }
}
