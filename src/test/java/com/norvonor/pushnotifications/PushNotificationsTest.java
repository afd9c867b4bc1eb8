/*
 * Robolectric tests of the push notification host. They cover initialize storing preferences and
 * scheduling the unique periodic work, the work being enqueued again on boot, the worker's query
 * and the notifications it posts, a retry when the server fails, and the content provider under a
 * different Application. Each test gets a new IP service and push server, points the IP property
 * at the local service, and starts the host through Example.startHost. Both servers are stopped
 * afterwards.
 */
package com.norvonor.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.IpService;
import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private IpService ipService;
    private PushServer pushServer;
    private NorvonorPushNotifications application;

    @Before
    public void setUp() throws Exception {
        ipService = new IpService();
        // System properties are JVM-wide, so each test points NetworkUtils at its own new service.
        System.setProperty(NetworkUtils.IP_SERVICE_URL, ipService.getUrl());
        pushServer = new PushServer();
        application = Example.startHost();
    }

    @After
    public void tearDown() {
        ipService.stop();
        pushServer.stop();
    }

    /**
     * Only endpoint and tid are set. The worker test expects fields left at their defaults to be
     * left out of the query.
     */
    private PushRequestData requestData(String tid) {
        PushRequestData data = new PushRequestData();
        data.endpoint = pushServer.getAddress();
        data.tid = tid;
        return data;
    }

    private List<WorkInfo> recieverWork() throws Exception {
        // The unique work name shared with Example.runRecieverWork; it has to match the name the
        // work is enqueued under, or the list comes back empty.
        return WorkManager.getInstance(application).getWorkInfosForUniqueWork("norvonor_reciever").get();
    }

    @Test
    public void initializeStoresTheFirstDataAndEnqueuesTheWork() throws Exception {
        NorvonorPushNotifications.initialize(requestData("first"), 6);
        String subscriptionId = application.getSubscriptionId();
        // A second call with other data and another period; the asserts below expect the first
        // call's delay and tid to remain.
        NorvonorPushNotifications.initialize(requestData("second"), 12);

        SharedPreferences preferences = application.getSharedPreferences(
                NorvonorPushNotifications.APP_PREFERENCES, 0);
        assertEquals(6, preferences.getInt(NorvonorPushNotifications.DELAY_HOURS, 0));
        assertEquals("first", application.getPushRequestData().tid);
        // Round-tripping through UUID.fromString checks that the first id is a canonical UUID
        // string; fromString throws on a malformed one.
        assertEquals(subscriptionId, UUID.fromString(subscriptionId).toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), application.getSubscriptionDate());
        List<WorkInfo> work = recieverWork();
        // One entry: the second initialize is expected not to add a second unique work.
        assertEquals(1, work.size());
        // 6 hours is 21,600,000 ms, the period given to the first call.
        assertEquals(TimeUnit.HOURS.toMillis(6), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void bootCompletedEnqueuesTheWorkAgain() throws Exception {
        NorvonorPushNotifications.initialize(requestData("boot"), 6);
        // Cancels and waits for completion, so the ENQUEUED state checked below can only come from
        // the boot receiver.
        WorkManager.getInstance(application).cancelUniqueWork("norvonor_reciever").getResult().get();

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, and idling runs the receiver before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.ENQUEUED, recieverWork().get(0).getState());
    }

    @Test
    public void workerRequestsTheSetFieldsAndPostsEachNotification() throws Exception {
        pushServer.addNotification("One", "First text", "http://127.0.0.1/one");
        pushServer.addNotification("Two", "Second text", "http://127.0.0.1/two");
        pushServer.addNotification("Three", "Third text", "http://127.0.0.1/three");
        PushRequestData data = requestData("t1");
        data.ip = true;
        data.sid = true;
        // A limit of 2 with three notifications queued: the server returns only the first two, so
        // "Three" is never posted.
        data.limit = "2";
        NorvonorPushNotifications.initialize(data, 6);

        Example.runRecieverWork(application);
        List<Notification> notifications = shadowOf(
                application.getSystemService(NotificationManager.class)).getAllNotifications();

        assertEquals("t1", pushServer.getQueryParameter("tid"));
        // IpService answers with the caller's address, which is loopback here.
        assertEquals("127.0.0.1", pushServer.getQueryParameter("ip"));
        assertEquals(application.getSubscriptionId(), pushServer.getQueryParameter("sid"));
        // getQueryParameter returns "" for a bare key, so null here means the field was absent,
        // not sent empty.
        for (String unset : new String[]{"type", "subid", "querry", "ua", "ref", "lang", "sdate", "format"})
            assertNull(unset, pushServer.getQueryParameter(unset));
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            String url = shadowOf(notification.contentIntent).getSavedIntent().getDataString();
            assertEquals("http://127.0.0.1/" + title.toLowerCase(), url);
            assertTrue(shadowOf(notification.contentIntent).isImmutable());
            assertEquals(title.equals("One") ? "First text" : "Second text",
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("norvonor_channel", notification.getChannelId());
            // Each notification's JSON carries an icon URL on the push server, and a large icon is
            // expected to be set.
            assertNotNull(notification.getLargeIcon());
        }
    }

    @Test
    public void workerRetriesWhenThePushServerFails() throws Exception {
        // The server is stopped before the work runs, so the worker's request fails.
        pushServer.stop();
        NorvonorPushNotifications.initialize(requestData("down"), 6);

        Example.runRecieverWork(application);

        // A retry result leaves the run attempt count at 1 after this single run.
        assertEquals(1, recieverWork().get(0).getRunAttemptCount());
    }

    @Test
    @Config(application = Application.class)
    public void providerStartsUnderAnotherApplication() {
        // @Config puts a plain Application in place of NorvonorPushNotifications;
        // setupContentProvider creates and attaches the provider, which is expected not to throw.
        assertNotNull(Robolectric.setupContentProvider(ApplicationProvider.class));
    }
}
