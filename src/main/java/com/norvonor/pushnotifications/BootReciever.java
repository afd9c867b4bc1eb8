/*
 * On every broadcast it receives, it re-enqueues the periodic notification worker. The KEEP policy
 * in startRecieverWorker leaves a job that is already scheduled untouched.
 */
package com.norvonor.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NorvonorPushNotifications.startRecieverWorker();
        Log.d("Norvonor", "onReceive: " + context);
    }
}
