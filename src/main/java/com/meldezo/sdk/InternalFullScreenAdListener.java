/*
 * Wraps an app's listener. A successful load first queues fill tracking through AdRequestCallback,
 * then forwards the ad; failures pass straight through with no tracking done here.
 */
package com.meldezo.sdk;

import androidx.annotation.NonNull;

class InternalFullScreenAdListener implements FullScreenAdListener {
    private final FullScreenAdListener listener;
    private final AdRequestCallback callback;

    InternalFullScreenAdListener(@NonNull FullScreenAdListener listener, @NonNull AdRequestCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onFullScreenAdLoaded(@NonNull FullScreenAd fullScreenAd) {
        // This returns at once, since the request runs on a pool thread, so the app may hear of
        // the load before the fill request completes.
        callback.trackFill();
        listener.onFullScreenAdLoaded(fullScreenAd);
    }

    @Override
    public void onFullScreenAdFailedToLoad(@NonNull AdError adError) {
        listener.onFullScreenAdFailedToLoad(adError);
    }
}
