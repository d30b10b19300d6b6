/*
 * Test content provider registered under MediaStore's authority so that the camera flow can run.
 * insert names a cache file and returns the given Uri with 1 appended, and openFile opens that
 * file in whatever mode the caller asks. call answers with the file Uri of the path it receives.
 * sImage links insert and openFile, so something must be inserted before it can be opened.
 */
package com.ps.fattybooth4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stand-in for the host's media provider, which Robolectric lacks: keeps an inserted image's
 * bytes in a file, and answers MediaStore's scan of a file with that file's own Uri.
 */
public class MediaProviderStandIn extends ContentProvider {
    /**
     * Static, so all instances share one file; each insert resets it to the same cache path.
     */
    static File sImage;

    static void register() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // The path arrives as arg and goes back unchanged as a file Uri under EXTRA_STREAM.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        sImage = new File(getContext().getCacheDir(), "media_image");
        // The returned Uri is what openFile later receives, but openFile ignores it and always
        // opens sImage.
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(sImage, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
