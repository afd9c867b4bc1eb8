/*
 * Looks up the device's public IP address asynchronously. It sends an OkHttp GET to the URL held
 * in the system property named by IP_SERVICE_URL, falling back to api.ipify.org, and passes the
 * trimmed body to the callback, or null when the call or the body read fails.
 */
package com.norvonor.pushnotifications;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    /**
     * This is the name of a system property, not a URL; the tests set it to point at a local IP
     * service.
     */
    public static final String IP_SERVICE_URL = "norvonor.ip.service";
    /**
     * One shared client, so every lookup reuses the same connection pool and dispatcher.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static void getIpAddress(final Callback callback) {
        Request request = new Request.Builder()
                .url(System.getProperty(IP_SERVICE_URL, "https://api.ipify.org"))
                .build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(NorvonorPushNotifications.TAG, "getIpAddressFailure: " + e.getMessage());
                // Failure is reported as null rather than as an exception, so the callback has to
                // accept null.
                callback.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.onResponse(response.body().string().trim());
                } catch (IOException e) {
                    // A failed body read is routed through onFailure, so the callback gets null in
                    // that case too.
                    onFailure(call, e);
                }
            }
        });
    }
}
