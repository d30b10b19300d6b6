package com.ps.fattybooth4;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Keeps every before/after pair in the app's files, under names of its own.
 */
public class FileManager {
    Context mContext;

    public FileManager(Context context) {
        mContext = context;
    }

    public void saveResult(Bitmap before, Bitmap after) {
        long stamp = System.currentTimeMillis();
        Utils.writeImage(mContext, "result_" + stamp + "_before.png", before);
        Utils.writeImage(mContext, "result_" + stamp + "_after.png", after);
    }
}
