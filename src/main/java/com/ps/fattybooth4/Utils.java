/*
 * Static helpers shared by the screens: full-screen window setup, decoding a picked picture from a
 * content Uri at a sample size, rotating, and storing pictures as PNG in the app's private files
 * or as JPEG at an external path. Every write goes through write, which compresses at quality 90
 * and closes the stream even on failure. writeImage and readImage are the pair the screens use to
 * hand pictures to each other by file name.
 */
package com.ps.fattybooth4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Options that read only a picture's size.
     */
    public static final BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
    static {
        // With this flag set, decodeStream fills only outWidth and outHeight and returns null, so
        // no pixels are allocated.
        decodeBoundsOptions.inJustDecodeBounds = true;
    }

    /**
     * Smooths a bitmap that is scaled while it is drawn.
     */
    public static final Paint filteringPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * No title and no status bar; must come before setContentView.
     */
    public static void makeFullScreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static Bitmap decodeBitmap(Context context, Uri uri, int sampleSize) {
        // RGB_565 takes two bytes per pixel, half of what ARGB_8888 takes.
        return decodeBitmap(context, uri, sampleSize, Bitmap.Config.RGB_565);
    }

    /**
     * Throws CropImageNotFoundException when the picture can't be read or decoded.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int sampleSize, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 keeps every second pixel in each direction, so 1000 by 1000 decodes
        // to 500 by 500.
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = config;
        Bitmap bmp = null;
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read " + uri, e);
        }
        // A failed read and a stream that isn't a picture both end here, since decodeStream
        // returns null for data it can't decode.
        if (bmp == null) {
            throw new PickPictureActivity.CropImageNotFoundException("could not decode " + uri);
        }
        return bmp;
    }

    /**
     * Turns the bitmap clockwise by degrees; null when memory runs out.
     */
    public static Bitmap rotate(Bitmap bmp, int degrees) {
        Matrix mat = new Matrix();
        mat.postRotate(degrees);
        try {
            // The new bitmap is sized to hold the turned picture, so a 90-degree turn swaps width
            // and height; filtering smooths angles that aren't multiples of 90.
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static boolean checkExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String externalTempPath(String name) {
        // Resolves under the external storage root, not under the app's own files; it is
        // meaningful only while checkExternalStorage is true.
        return new File(Environment.getExternalStorageDirectory(), name).getPath();
    }

    public static void writeImagExternal(Bitmap bmp, String path) {
        try {
            write(bmp, Bitmap.CompressFormat.JPEG, new FileOutputStream(path));
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not write " + path, e);
        }
    }

    /**
     * Writes a PNG into the app's private files under name.
     */
    public static void writeImage(Context context, String name, Bitmap bmp) {
        try {
            write(bmp, Bitmap.CompressFormat.PNG, context.openFileOutput(name, Context.MODE_PRIVATE));
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not write " + name, e);
        }
    }

    /**
     * Returns null when the file can't be opened, and decodeStream also gives null for a file that
     * isn't a picture.
     */
    public static Bitmap readImage(Context context, String name) {
        try {
            InputStream is = context.openFileInput(name);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read " + name, e);
            return null;
        }
    }

    static void write(Bitmap bmp, Bitmap.CompressFormat format, OutputStream os) throws IOException {
        try {
            // The quality of 90 affects only JPEG; PNG is lossless and ignores it.
            bmp.compress(format, 90, os);
        } finally {
            os.close();
        }
    }
}
