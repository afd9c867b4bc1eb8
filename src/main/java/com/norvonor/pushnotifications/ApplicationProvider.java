/*
 * When Android creates this provider, it stores the running NorvonorPushNotifications application
 * in a static field. Other classes then reach it through getApplication without needing a Context.
 * The data operations of the provider do nothing.
 */
package com.norvonor.pushnotifications;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ApplicationProvider extends ContentProvider {

    /**
     * Stays null until onCreate runs with a Context that is a NorvonorPushNotifications. If the
     * app's Application class is another type, it stays null for the whole process.
     */
    private static NorvonorPushNotifications application;

    public static NorvonorPushNotifications getApplication() {
        return application;
    }

    public ApplicationProvider() {
    }

    /**
     * Android creates content providers before it calls Application.onCreate, so the field is set
     * before app startup code runs.
     */
    @Override
    public boolean onCreate(){
        Context context = getContext();
        if (context instanceof NorvonorPushNotifications){
            application = (NorvonorPushNotifications) context;
            Log.d("Norvonor", "onCreate: " + application);
        }
        return false;
    }

    /**
     * None of the data operations act: delete and update report 0 rows, while insert, getType and
     * query return null.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
