/*
 * An Application subclass that keeps the push settings in a private SharedPreferences file and
 * schedules the periodic notification worker. initialize stores the request data, the delay, and a
 * generated subscription id and date, each only when none is stored yet, then enqueues the worker.
 * The static methods reach the instance through ApplicationProvider.getApplication. They therefore
 * need that provider to have run, and they need this class to be the app's Application.
 */
package com.norvonor.pushnotifications;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NorvonorPushNotifications extends Application {

    public static final String TAG = "Norvonor";

    public static final String APP_PREFERENCES = "NorvonorPreferences";
    public static final String PUSH_REQUEST_DATA = "PushRequestData";
    public static final String SUBSCRIPTION_ID = "SubscriptionID";
    public static final String SUBSCRIPTION_DATE = "SubscriptionDate";
    public static final String DELAY_HOURS = "DelayHours";
    /**
     * -1 marks that no delay has been stored yet; updateParameters overwrites the delay only while
     * it equals this value.
     */
    public static final int DELAY_HOURS_DEFAULT = -1;

    /**
     * The order matters: startRecieverWorker reads the delay back from preferences. apply updates
     * the in-memory preferences at once, so that read already sees the new value.
     */
    public static void initialize(PushRequestData pushRequestData, int delayHours) {
        updateParameters(pushRequestData, delayHours);
        startRecieverWorker();
    }

    public static void startRecieverWorker(){
        // The period is the stored delay in hours. WorkManager raises any period below its
        // 15-minute minimum to that minimum, which includes -1 when the boot receiver runs before
        // initialize. The job runs only while a network is connected.
        PeriodicWorkRequest recieverWorkRequest =
                new PeriodicWorkRequest.Builder(NotificationsRecieverWorker.class,
                        ApplicationProvider.getApplication().getDelayHours(), TimeUnit.HOURS)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build();

        // The work is unique by name with KEEP, so when a job with this name is already scheduled,
        // the new request is dropped, including a changed delay.
        WorkManager.getInstance(ApplicationProvider.getApplication()).
                enqueueUniquePeriodicWork("norvonor_reciever",
                        ExistingPeriodicWorkPolicy.KEEP, recieverWorkRequest);
        Log.d(TAG, "startRecieverWorker: ");
    }

    /**
     * Each value is written only while it is absent. For example, initialize(dataA, 6) followed by
     * initialize(dataB, 12) keeps dataA and 6.
     */
    private static void updateParameters(PushRequestData pushRequestData, int delayHours) {
        NorvonorPushNotifications norvonorApplication = ApplicationProvider.getApplication();
        if (norvonorApplication.getPushRequestData() == null) {
            norvonorApplication.setPushRequestData(pushRequestData);
        }
        if (norvonorApplication.getDelayHours() == DELAY_HOURS_DEFAULT) {
            norvonorApplication.setDelayHours(delayHours);
        }
        if (TextUtils.isEmpty(norvonorApplication.getSubscriptionId())) {
            norvonorApplication.setSubscriptionId(UUID.randomUUID().toString());
        }
        if (TextUtils.isEmpty(norvonorApplication.getSubscriptionDate())) {
            // The date is formatted as year-month-day using the device's default locale and time
            // zone.
            norvonorApplication.setSubscriptionDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
    }

    /**
     * Gson returns null for a null string, so this gives null until setPushRequestData has run.
     */
    public PushRequestData getPushRequestData(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        String requestData = preferences.getString(PUSH_REQUEST_DATA, null);
        return new Gson().fromJson(requestData, PushRequestData.class);
    }

    private void setPushRequestData(PushRequestData pushRequestData){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = preferences.edit();
        pEdit.putString(PUSH_REQUEST_DATA, new Gson().toJson(pushRequestData));
        pEdit.apply();
    }

    public String getSubscriptionId(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(SUBSCRIPTION_ID, null);
    }

    private void setSubscriptionId(String subscriptionID){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = preferences.edit();
        pEdit.putString(SUBSCRIPTION_ID, subscriptionID);
        pEdit.apply();
    }

    public String getSubscriptionDate(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(SUBSCRIPTION_DATE, null);
    }

    private void setSubscriptionDate(String subscriptionDate){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = preferences.edit();
        pEdit.putString(SUBSCRIPTION_DATE, subscriptionDate);
        pEdit.apply();
    }

    /**
     * Returns -1 until a delay is stored.
     */
    private int getDelayHours(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(DELAY_HOURS, DELAY_HOURS_DEFAULT);
    }

    private void setDelayHours(int delayHours){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = preferences.edit();
        pEdit.putInt(DELAY_HOURS, delayHours);
        pEdit.apply();
    }
}
