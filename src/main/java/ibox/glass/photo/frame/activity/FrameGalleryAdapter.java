/*
 * Backs a Gallery with the bitmaps of the caller's list, held by reference, so the count and items
 * follow later changes to that list. Each call to getView builds a new 150 by 150 pixel ImageView
 * that shows one frame, scaled to fit inside it with its aspect ratio kept.
 */
package ibox.glass.photo.frame.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter of the frame Gallery: one fixed-size ImageView per frame bitmap.
 */
public class FrameGalleryAdapter extends BaseAdapter {

    Context context;
    ArrayList<Bitmap> frames;

    public FrameGalleryAdapter(Context context, ArrayList<Bitmap> frames) {
        this.context = context;
        this.frames = frames;
    }

    @Override
    public int getCount() {
        return frames.size();
    }

    @Override
    public Object getItem(int position) {
        return frames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call makes a new view.
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(frames.get(position));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
        return imageView;
    }
}
