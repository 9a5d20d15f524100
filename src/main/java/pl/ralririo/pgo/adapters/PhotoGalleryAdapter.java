/*
 * Adapter that fills a grid from a list of image files. Each cell is an ImageView, reused when the
 * grid offers one. The file is decoded again at a reduced power-of-two scale every time its cell
 * is shown.
 */
package pl.ralririo.pgo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the note's photos: one square thumbnail per file, decoded at a reduced size.
 */
public class PhotoGalleryAdapter extends BaseAdapter {
    /**
     * Edge of each cell in pixels, and also the smallest side a decoded thumbnail may have.
     */
    private static final int THUMBNAIL_PX = 240;

    private final Context context;
    private final ArrayList<File> photos;

    public PhotoGalleryAdapter(Context context, ArrayList<File> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when it is an ImageView; otherwise it creates a new one.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(THUMBNAIL_PX, THUMBNAIL_PX));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(thumbnail(photos.get(position)));
        return imageView;
    }

    private static Bitmap thumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads width and height without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least THUMBNAIL_PX. For 4000x3000
        // this gives 2, 4, then 8 (500x375); 16 would give 250x187, so it stops at 8. If the file
        // cannot be read, the sizes are negative and the sample stays 1.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_PX && options.outHeight / (sample * 2) >= THUMBNAIL_PX) {
            sample *= 2;
        }
        // Fresh options, so the bounds-only flag from the first pass is not carried over.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
