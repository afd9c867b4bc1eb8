/*
 * Reports an ad response's outcome back to the URLs the response carries. trackFill requests the
 * fill URL, and trackError requests the error URL with a "code" query parameter added. Each
 * request is a fire-and-forget GET on AsyncTask's thread pool: only the status is read, and the
 * same timeout bounds both connecting and reading.
 */
package com.meldezo.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URL;

class AdRequestCallback {
    private final AdResponse response;
    private final long timeout;

    AdRequestCallback(@NonNull AdResponse response, long timeout) {
        this.response = response;
        this.timeout = timeout;
    }

    void trackFill() {
        track(response.getFillUrl());
    }

    void trackError(String code) {
        // With no error URL nothing is sent. Otherwise the code is appended: an error URL ending
        // "?id=x" becomes "?id=x&code=1008".
        if (!TextUtils.isEmpty(response.getErrorUrl())) {
            track(Uri.parse(response.getErrorUrl()).buildUpon().appendQueryParameter("code", code).toString());
        }
    }

    private void track(final String url) {
        // A null or empty URL means there is nothing to report, so no task is queued.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // The long timeout is cast to int milliseconds. A value outside int range is
                    // truncated, and a negative result makes this call throw, which the catch
                    // below only logs.
                    urlConnection.setConnectTimeout((int) timeout);
                    urlConnection.setReadTimeout((int) timeout);
                    // Reading the status code sends the request and waits for the reply; the body
                    // is never read.
                    urlConnection.getResponseCode();
                } catch (Throwable throwable) {
                    Log.e("MeldeZo-Tracking", "", throwable);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
    }
}
