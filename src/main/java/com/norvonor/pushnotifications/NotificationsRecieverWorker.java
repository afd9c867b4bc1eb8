/*
 * A periodic background job that fetches notification entries from the configured endpoint and
 * posts them as system notifications. doWork asks NetworkUtils for the device IP, builds the
 * request URL from the stored PushRequestData, and blocks on a latch. The latch opens when the
 * HTTP client's dispatcher goes idle, or earlier when a step gives up. Each entry in the
 * response's "results" array starts one icon download, and each downloaded icon becomes a
 * notification that opens the entry's click URL. The job returns success after a parsable response
 * or when no endpoint is set, and returns retry otherwise.
 */
package com.norvonor.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsRecieverWorker extends Worker {
    /**
     * Each worker instance has its own client, so the idle callback reflects only this run's
     * calls.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final String CHANNEL_ID = "norvonor_channel";
    /**
     * Opened by the idle callback, by a null IP, or by a missing endpoint. Extra countDown calls
     * on an open latch have no effect.
     */
    private final CountDownLatch requestDone = new CountDownLatch(1);
    /**
     * Written on OkHttp callback threads and read by the worker thread after the latch opens. It
     * stays retry unless a step sets success.
     */
    private volatile Result result = Result.retry();

    public NotificationsRecieverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(NorvonorPushNotifications.TAG, "doWork: ");
        // The dispatcher calls this when its running calls drop to zero. Icon downloads are
        // enqueued inside the main call's onResponse, while that call still counts as running. The
        // latch therefore waits for the icons too.
        httpClient.dispatcher().setIdleCallback(new Runnable() {
            @Override
            public void run() {
                requestDone.countDown();
            }
        });
        NetworkUtils.getIpAddress(new Callback() {
            @Override
            public void onResponse(String ip) {
                // ip is null when the IP service failed
                if (ip == null) {
                    requestDone.countDown();
                    return;
                }
                String url = buildUrl(ApplicationProvider.getApplication(), ip);
                requestNotifications(url);
            }
        });
        try {
            // The wait has no timeout and lasts until the latch opens. An interrupt gives retry.
            requestDone.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return result;
    }

    private String buildUrl(NorvonorPushNotifications norvonor, String ip){
        PushRequestData pushData = norvonor.getPushRequestData();
        if (TextUtils.isEmpty(pushData.endpoint)) return null;
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        uriBuilder.encodedAuthority(pushData.endpoint);
        if (!TextUtils.isEmpty(pushData.type))
            uriBuilder.appendQueryParameter("type", pushData.type);
        if (!TextUtils.isEmpty(pushData.tid))
            uriBuilder.appendQueryParameter("tid", pushData.tid);
        if (!TextUtils.isEmpty(pushData.subid))
            uriBuilder.appendQueryParameter("subid", pushData.subid);
        if (!TextUtils.isEmpty(pushData.querry))
            uriBuilder.appendQueryParameter("querry", pushData.querry);
        if (pushData.ip)
            uriBuilder.appendQueryParameter("ip", ip);
        if (pushData.ua)
            uriBuilder.appendQueryParameter("ua", System.getProperty("http.agent"));
        if (!TextUtils.isEmpty(pushData.ref))
            uriBuilder.appendQueryParameter("ref", pushData.ref);
        if (pushData.lang)
            uriBuilder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        if (pushData.sid)
            uriBuilder.appendQueryParameter("sid", norvonor.getSubscriptionId());
        if (pushData.sdate)
            uriBuilder.appendQueryParameter("sdate", norvonor.getSubscriptionDate());
        if (!TextUtils.isEmpty(pushData.limit))
            uriBuilder.appendQueryParameter("limit", pushData.limit);
        if (!TextUtils.isEmpty(pushData.format))
            uriBuilder.appendQueryParameter("format", pushData.format);

        return uriBuilder.build().toString();
    }

    /**
     * Sends a GET asynchronously. Outside the no-endpoint case, the latch is opened by the idle
     * callback and not by this method.
     */
    private void requestNotifications(String url){
        // buildUrl returns null when no endpoint is configured
        if (url == null) {
            result = Result.success();
            requestDone.countDown();
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        Log.d(NorvonorPushNotifications.TAG, "requestNotifications: " + url);
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves the result as retry, and no notifications are shown.
                Log.d(NorvonorPushNotifications.TAG, "requestNotificationsFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The result is set to success only after the body parses and every icon
                    // download is enqueued. A JSONException, from a bad body or a missing field,
                    // leaves retry.
                    String body = response.body().string();
                    Log.d(NorvonorPushNotifications.TAG, "requestNotificationsResponse: " + body);
                    createNotificationChannel();
                    prepareNotifications(new JSONObject(body));
                    result = Result.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The array index becomes the notification id. Entries at the same position in later runs
     * therefore replace earlier ones. An entry without "icon" throws and stops the loop, but
     * downloads already enqueued still finish.
     */
    private void prepareNotifications(JSONObject data) throws JSONException {
        JSONArray notifications = data.getJSONArray("results");
        for (int i = 0; i < notifications.length(); i++) {
            final JSONObject notification = notifications.getJSONObject(i);
            final int notificationId = i;
            Request request = new Request.Builder()
                    .url(notification.getString("icon"))
                    .build();
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(NorvonorPushNotifications.TAG, "prepareNotificationFailure: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response){
                    // A non-success status shows nothing, and the response is closed either way.
                    // Undecodable image data gives a null bitmap, which means the notification has
                    // no large icon.
                    if (response.isSuccessful()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        Log.d(NorvonorPushNotifications.TAG, "prepareNotificationResponse: " + response.code());
                        try {
                            createNotification(notification, bitmap, notificationId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                }
            });
        }
    }

    private void createNotificationChannel(){
        // Channels exist only from API 26, and notifications there need one. Creating the same
        // channel id again keeps the existing channel, so calling this for every batch is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = "Norvonor";
            String description = "Notification channel for Norvonor push notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager manager = (NotificationManager) ApplicationProvider
                    .getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A missing "title", "description" or "clickurl" field throws before anything is shown.
     */
    private void createNotification(JSONObject notification, Bitmap bitmap, int notificationId) throws JSONException {
        String title = notification.getString("title");
        String text = notification.getString("description");
        String url = notification.getString("clickurl");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The pending intent is made immutable from API 23, and earlier versions get no flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ApplicationProvider.getApplication(),
                0,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                ApplicationProvider.getApplication(),
                CHANNEL_ID)
                .setSmallIcon(R.drawable.circle_256)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) ApplicationProvider.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());
        Log.d(NorvonorPushNotifications.TAG, "createNotification: ");
    }
}
