package com.ps.fattybooth4;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Keeps ExifInterface out of PickPictureActivity, so that a phone without it fails in
 * checkAvailable and not when the activity loads.
 */
public class ExifWrapper {
    static {
        try {
            Class.forName("android.media.ExifInterface");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    ExifInterface mExif;

    public static void checkAvailable() {
    }

    public ExifWrapper(String path) throws IOException {
        mExif = new ExifInterface(path);
    }

    /**
     * The clockwise turn in degrees that shows the picture upright.
     */
    public int getAngle() {
        switch (mExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
