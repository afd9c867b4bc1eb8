/*
 * Runnable examples for both packages under Robolectric. run starts the push host against local IP
 * and push servers, initializes it with chosen fields, drives the periodic worker through
 * WorkManager's test driver and prints the notifications it posts. loadRewardedVideo runs a
 * one-entry waterfall offering two adapters and prints which one loaded. The other test classes
 * reuse startHost, runRecieverWork and awaitMainLooper. startHost has to run before initialize or
 * any work lookup, since it installs the test WorkManager that the unique work is enqueued in.
 */
package com.norvonor.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.meldezo.sdk.AdError;
import com.meldezo.sdk.FullScreenAd;
import com.meldezo.sdk.FullScreenAdListener;
import com.meldezo.sdk.MeldeZo;

import stubs.AdNetworkAdapter;
import stubs.AdServer;
import stubs.IpService;
import stubs.PushServer;

/** The start: plays the host's part and the app's part for each package, and prints what they do. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The host's part: creates the manifest provider, which keeps the Application, and WorkManager. */
    static NorvonorPushNotifications startHost() {
        // The returned type is ignored; the call only makes the resolver instantiate the provider.
        Application application = RuntimeEnvironment.getApplication();
        application.getContentResolver().getType(
                Uri.parse("content://com.norvonor.pushnotifications.ApplicationProvider"));
        // SynchronousExecutor makes the work start inside the TestDriver calls, rather than on a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(application,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return ApplicationProvider.getApplication();
    }

    /** The host runs the periodic work, its constraints and period met. */
    static void runRecieverWork(Context context) throws Exception {
        // get(0) expects initialize to have enqueued the unique work already; on an empty list it
        // throws IndexOutOfBoundsException.
        UUID id = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("norvonor_reciever").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // A periodic request runs only when both its constraints (network) and its period delay
        // are marked as met.
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
    }

    static List<Notification> awaitNotifications(Context context, int count) throws InterruptedException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Notifications can be posted after asynchronous network replies, so this polls instead of
        // checking once. If the wait runs out, fewer than count are returned.
        awaitMainLooper(() -> shadowOf(manager).size() >= count);
        return shadowOf(manager).getAllNotifications();
    }

    /** Runs the main looper, as the host does, until done or ten seconds have passed. */
    public static void awaitMainLooper(BooleanSupplier done) throws InterruptedException {
        // 200 rounds with a 50 ms sleep set the limit. The condition is checked before each idle,
        // so a condition that is already true returns without idling, and idle runs queued
        // main-thread tasks such as runOnUiThread posts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        IpService ipService = new IpService();
        // This must be set before the worker calls NetworkUtils, which reads the property on each
        // lookup.
        System.setProperty(NetworkUtils.IP_SERVICE_URL, ipService.getUrl());
        PushServer pushServer = new PushServer();
        pushServer.addNotification("Welcome", "Thanks for subscribing", "http://127.0.0.1/welcome");
        pushServer.addNotification("News", "Something new for you", "http://127.0.0.1/news");

        NorvonorPushNotifications application = startHost();
        PushRequestData data = new PushRequestData();
        data.endpoint = pushServer.getAddress();
        data.tid = "example";
        data.ip = true;
        data.lang = true;
        data.sid = true;
        // The limit of 5 is above the two queued notifications, so the server returns both.
        data.limit = "5";
        // 24 is the repeat period in hours, as PushNotificationsTest checks using 6.
        NorvonorPushNotifications.initialize(data, 24);
        // Set only after startup and initialize, so only log lines from the worker run onward are
        // printed.
        ShadowLog.stream = System.out;
        runRecieverWork(application);

        List<Notification> notifications = awaitNotifications(application, 2);
        for (Notification notification : notifications) {
            // The saved intent of each contentIntent carries the notification's click URL as its
            // data.
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | opens " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        }
        // Raw query string the worker sent, which shows which of the set fields went out.
        System.out.println("Push server was asked: ?" + pushServer.getLastQuery());
        assertEquals(2, notifications.size());
    }

    @Test
    public void loadRewardedVideo() throws Exception {
        AdServer adServer = new AdServer();
        AdNetworkAdapter first = new AdNetworkAdapter("first_network");
        AdNetworkAdapter second = new AdNetworkAdapter("second_network");
        MeldeZo.getAdapters().put("first_network", first);
        MeldeZo.getAdapters().put("second_network", second);
        // Both networks in one entry. second_network's 2.5 beats 1.25, so the answer names it and
        // carries its close_time of 5.
        JSONObject config = new JSONObject()
                .put("url", adServer.getUrl())
                .put("first_network", new JSONObject().put("price", 1.25))
                .put("second_network", new JSONObject().put("price", 2.5).put("close_time", 5));
        // A one-element array, so the anonymous listener can write the outcome.
        final Object[] outcome = new Object[1];

        MeldeZo.loadRewardedVideo(Robolectric.buildActivity(Activity.class).setup().get(), 5000,
                Arrays.asList(config), new FullScreenAdListener() {
                    @Override
                    public void onFullScreenAdLoaded(FullScreenAd fullScreenAd) {
                        outcome[0] = fullScreenAd;
                    }

                    @Override
                    public void onFullScreenAdFailedToLoad(AdError adError) {
                        outcome[0] = adError;
                    }
                });
        // Also waits for the fill tracking call, which is sent asynchronously after the listener
        // is told.
        awaitMainLooper(() -> outcome[0] != null && !adServer.getTrackingCalls().isEmpty());

        // Only the adapter named in the answer gets loadedJson set; the other keeps null.
        AdNetworkAdapter loaded = first.loadedJson != null ? first : second;
        System.out.println("Rewarded video: " + (outcome[0] instanceof FullScreenAd ? "loaded" : outcome[0])
                + " through " + loaded.loadedJson.optString("name") + " at price "
                + loaded.loadedJson.optString("price") + ", ad " + loaded.loadedJson);
        System.out.println("Ad server's tracking calls: " + adServer.getTrackingCalls());
        // Expects the fill to be the only thing tracked.
        assertEquals(1, adServer.getTrackingCalls().size());
    }
}
