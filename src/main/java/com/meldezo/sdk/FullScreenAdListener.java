/*
 * Receives either the loaded ad or the reason loading failed.
 */
package com.meldezo.sdk;

import androidx.annotation.NonNull;

public interface FullScreenAdListener {

    void onFullScreenAdLoaded(@NonNull FullScreenAd fullScreenAd);

    void onFullScreenAdFailedToLoad(@NonNull AdError adError);
}
