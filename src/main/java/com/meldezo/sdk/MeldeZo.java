/*
 * Static entry point holding a process-wide adapter registry keyed by name and a logging flag.
 * loadRewardedVideo builds a RewardedVideoAdLoader with a fresh FullScreenAd and starts its
 * waterfall.
 */
package com.meldezo.sdk;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MeldeZo {

    /**
     * getAdapters returns this map itself, so callers register adapters here, and AdLoader reads
     * its values while building each payload.
     */
    private static final Map<String, InternalAdapterInterface> adapters = new HashMap<>();
    private static boolean loggingEnabled;

    public static Map<String, InternalAdapterInterface> getAdapters() {
        return adapters;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void loadRewardedVideo(@NonNull Activity activity, long timeout,
                                         @NonNull List<JSONObject> waterfall,
                                         @NonNull FullScreenAdListener listener) {
        // Each call gets its own loader and waterfall index, so separate loads do not share
        // progress.
        new RewardedVideoAdLoader(activity, timeout, waterfall, new FullScreenAd(), listener).load();
    }
}
