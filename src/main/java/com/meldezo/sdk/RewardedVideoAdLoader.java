/*
 * Specializes AdLoader for rewarded video. getRewardedVideoInfo asks an adapter for its
 * rewarded-video request info. loadAd chooses the adapter named by the response's display manager
 * and starts loading into the shared FullScreenAd. Load failures go to the FullScreenAdListener.
 */
package com.meldezo.sdk;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RewardedVideoAdLoader extends AdLoader {
    private final FullScreenAdListener listener;
    private final FullScreenAd fullScreenAd;

    RewardedVideoAdLoader(@NonNull final Activity activity, final long timeout,
                          @NonNull List<JSONObject> waterfall,
                          @NonNull FullScreenAd fullScreenAd,
                          @NonNull final FullScreenAdListener listener) {
        super(activity, timeout, waterfall);
        this.fullScreenAd = fullScreenAd;
        this.listener = listener;
    }

    @Override
    JSONArray getRewardedVideoInfo(@NonNull Activity activity,
                                   @NonNull InternalAdapterInterface adapter,
                                   @NonNull JSONObject config) {
        return adapter.getRewardedVideoRequestInfo(activity, config);
    }

    @Override
    void loadAd(@NonNull Activity activity, @NonNull AdResponse response) {
        // A null or unregistered display manager name gives no adapter, which leads to the failure
        // branch below.
        InternalAdapterInterface adapter = MeldeZo.getAdapters().get(response.getDisplayManager());
        AdRequestCallback callback = new AdRequestCallback(response, timeout);
        if (adapter != null) {
            // The same callback is set on the ad and also wrapped in the listener handed to the
            // adapter, so both paths report through one tracker.
            fullScreenAd.setRequestCallback(callback);
            adapter.setLogging(MeldeZo.isLoggingEnabled());
            adapter.loadRewardedVideo(
                    activity,
                    response.getJson(),
                    fullScreenAd,
                    new InternalFullScreenAdListener(listener, callback)
            );
        } else {
            // With no matching adapter, the listener hears an internal error first, and then the
            // failure is tracked through the callback.
            onLoadFailed(AdError.InternalError);
            callback.trackError("1008");
        }
    }

    @Override
    void onLoadFailed(AdError adError) {
        listener.onFullScreenAdFailedToLoad(adError);
    }
}
