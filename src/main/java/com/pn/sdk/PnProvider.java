/*
 * Starts the SDK when the app's process starts. The system creates a registered content provider
 * and calls its onCreate before the first activity, and that call hands the application context to
 * PnApplication.initPnProvider. The data methods answer nothing.
 */
package com.pn.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pn.sdk.application.PnApplication;

/**
 * Starts the SDK with the app: the system creates registered providers before the first activity.
 */
public class PnProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        PnApplication.initPnProvider(getContext().getApplicationContext());
        // Returning true tells the system the provider loaded.
        return true;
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
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
