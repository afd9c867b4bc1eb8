package com.norvonor.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.IpService;
import stubs.PushServer;

/** The start: plays the host's part and the app's part for each package, and prints what they do. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The host's part: creates the manifest provider, which keeps the Application, and WorkManager. */
    static NorvonorPushNotifications startHost() {
        Application application = RuntimeEnvironment.getApplication();
        application.getContentResolver().getType(
                Uri.parse("content://com.norvonor.pushnotifications.ApplicationProvider"));
        WorkManagerTestInitHelper.initializeTestWorkManager(application,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return ApplicationProvider.getApplication();
    }

    /** The host runs the periodic work, its constraints and period met. */
    static void runRecieverWork(Context context) throws Exception {
        UUID id = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("norvonor_reciever").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
    }

    static List<Notification> awaitNotifications(Context context, int count) throws InterruptedException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < 100 && shadowOf(manager).size() < count; i++) Thread.sleep(100);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void run() throws Exception {
        IpService ipService = new IpService();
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
        data.limit = "5";
        NorvonorPushNotifications.initialize(data, 24);
        ShadowLog.stream = System.out;
        runRecieverWork(application);

        List<Notification> notifications = awaitNotifications(application, 2);
        for (Notification notification : notifications) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | opens " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        }
        System.out.println("Push server was asked: ?" + pushServer.getLastQuery());
        assertEquals(2, notifications.size());
    }
}
