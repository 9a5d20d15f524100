/*
 * Picasso load target that saves the loaded bitmap to a given file as JPEG at quality 85. It
 * reports the outcome to a Handler as an empty message whose what is one of the four result codes.
 * After handling the bitmap it removes its own entry from PicassoTargetFactory, which holds it
 * until then.
 */
package pl.ralririo.pgo.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicassoTarget implements Target {

    /**
     * These values are sent as Message.what, and the receiving Handler tells success from each
     * failure by them.
     */
    public static final int RESULT_OK = 0;
    public static final int OUT_OF_MEMORY_ERROR = 1;
    public static final int FILE_NOT_FOUND_EXCEPTION = 2;
    public static final int IO_EXCEPTION = 3;

    private File file;
    private Handler handler;

    public PicassoTarget(File file, Handler handler) {
        this.file = file;
        this.handler = handler;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
            handler.sendEmptyMessage(RESULT_OK);
        } catch (FileNotFoundException e) {
            handler.sendEmptyMessage(FILE_NOT_FOUND_EXCEPTION);
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(IO_EXCEPTION);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            handler.sendEmptyMessage(OUT_OF_MEMORY_ERROR);
        }
        // Runs after success and after each caught failure, so the factory entry keyed by the file
        // name is dropped either way.
        PicassoTargetFactory.getInstance().removeTarget(file);
    }
    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }
}
