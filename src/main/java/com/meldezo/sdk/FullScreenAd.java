/*
 * Handle passed to listeners for a loaded ad; package code sets its AdRequestCallback.
 */
package com.meldezo.sdk;

import androidx.annotation.NonNull;

public class FullScreenAd {
    private AdRequestCallback requestCallback;

    void setRequestCallback(@NonNull AdRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }
}
