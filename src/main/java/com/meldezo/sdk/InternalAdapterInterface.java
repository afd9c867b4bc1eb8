/*
 * What an ad network adapter supplies: a JSON array of request info for one waterfall config, and
 * loading a rewarded video from the answer's JSON, reported through the listener.
 */
package com.meldezo.sdk;

import android.app.Activity;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public interface InternalAdapterInterface {

    JSONArray getRewardedVideoRequestInfo(@NonNull Activity activity, @NonNull JSONObject config);

    void setLogging(boolean enabled);

    void loadRewardedVideo(@NonNull Activity activity, @NonNull JSONObject json,
                           @NonNull FullScreenAd fullScreenAd, @NonNull FullScreenAdListener listener);
}
