/*
 * Sends a JSON array built by a RequestBodyProvider as a POST to a fixed URL on a background
 * thread, and delivers the outcome to a ResponseListener on the main thread. doInBackground writes
 * the body, and on HTTP 200 reads the reply with readJson and wraps the headers and body in an
 * AdResponse. onPostExecute hands that AdResponse to the listener, or null after any failure or
 * non-200 status. Only the first provider passed to execute is used.
 */
package com.meldezo.sdk;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldezo.sdk.JsonRequestTask.RequestBodyProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonRequestTask extends AsyncTask<RequestBodyProvider, Void, AdResponse> {

    private final ResponseListener listener;
    private final String url;

    JsonRequestTask(@Nullable String url, @NonNull ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected AdResponse doInBackground(RequestBodyProvider... providers) {
        BufferedOutputStream bufferedOutputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The payload is built and encoded as UTF-8 before any connection is opened. A failing
            // provider, or none passed at all, ends in the catch and yields null.
            byte[] requestData = providers[0].buildPayload().toString().getBytes("UTF-8");
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            // The connect limit and the read limit are 5 s each. Exceeding either one throws, and
            // the catch turns that into a null result.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            bufferedOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            bufferedOutputStream.write(requestData);
            bufferedOutputStream.flush();

            // This call blocks until the reply headers arrive. Any status other than 200,
            // including other 2xx codes, gives null without reading the body.
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // readJson returns null for an empty or non-JSON body. The AdResponse is still built
            // from the headers, and its hasJson is then false.
            JSONObject json = readJson(urlConnection.getInputStream());
            return new AdResponse(urlConnection.getHeaderFields(), json);
        } catch (Throwable throwable) {
            Log.e("MeldeZo", "", throwable);
            return null;
        } finally {
            // Errors raised while cleaning up are swallowed, so they never replace the value
            // already chosen by the try or catch.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the stream line by line, joins the lines with '\n' and drops the last newline. For
     * example, the lines "{" and "}" become "{\n}". An empty stream gives "", which JSONObject
     * rejects, so the method returns null. available() only sizes the buffer.
     */
    private JSONObject readJson(InputStream inputStream) {
        StringBuilder sb;
        BufferedReader bufferedReader = null;
        try {
            sb = new StringBuilder(inputStream.available());
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            return new JSONObject(sb.toString());
        } catch (Throwable throwable) {
            Log.e("MeldeZo-Request", "", throwable);
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Throwable throwable) {
                Log.e("MeldeZo-Request", "", throwable);
            }
        }
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        // Runs on the main thread, so the listener can touch UI state; it must handle null.
        super.onPostExecute(adResponse);
        listener.onResult(adResponse);
    }

    interface RequestBodyProvider {

        @NonNull
        JSONArray buildPayload();
    }

    interface ResponseListener {

        void onResult(@Nullable AdResponse response);
    }

}
