/*
 * Walks a waterfall of JSON configs one entry per load() call. Each call takes the next entry,
 * hands JsonRequestTask the entry's "url" along with a payload built from every registered
 * adapter's request info, and passes an answer that carries JSON to the subclass's loadAd. A
 * missing answer, or one without JSON, makes load() call itself for the following entry. Once the
 * list runs out, onLoadFailed gets NoFill. The only state shared between calls is waterfallIndex.
 */
package com.meldezo.sdk;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AdLoader {
    private final Activity activity;
    final long timeout;
    private final List<JSONObject> waterfall;
    /**
     * Index of the next entry to try. It only ever grows, so each entry is requested at most once
     * per loader.
     */
    private int waterfallIndex;

    AdLoader(@NonNull Activity activity, long timeout, @NonNull List<JSONObject> waterfall) {
        this.activity = activity;
        this.timeout = timeout;
        this.waterfall = waterfall;
    }

    void load() {
        // An empty waterfall lands here on the first call, giving NoFill without any request.
        if (waterfallIndex >= waterfall.size()) {
            onLoadFailed(AdError.NoFill);
            return;
        }
        // The post-increment moves the index before the request, so the retry in onResult reads
        // the entry after this one. An entry without "url" passes null, because optString returns
        // the given fallback.
        final JSONObject config = waterfall.get(waterfallIndex++);
        new JsonRequestTask(config.optString("url", null), new JsonRequestTask.ResponseListener() {
            @Override
            public void onResult(@Nullable AdResponse response) {
                // No response, or one without JSON, counts as a miss; the recursion ends in NoFill
                // after the last entry.
                if (response != null && response.hasJson()) {
                    loadAd(activity, response);
                } else {
                    load();
                }
            }
        }).execute(new JsonRequestTask.RequestBodyProvider() {
            @NonNull
            @Override
            public JSONArray buildPayload() {
                JSONArray payload = new JSONArray();
                // Each adapter's array is flattened into one payload, in the map's iteration
                // order, and a null array adds nothing. For example, two adapters returning one
                // object each give a two-element array.
                for (InternalAdapterInterface adapter : MeldeZo.getAdapters().values()) {
                    JSONArray info = getRewardedVideoInfo(activity, adapter, config);
                    for (int i = 0; info != null && i < info.length(); i++) {
                        payload.put(info.opt(i));
                    }
                }
                return payload;
            }
        });
    }

    abstract JSONArray getRewardedVideoInfo(@NonNull Activity activity,
                                            @NonNull InternalAdapterInterface adapter,
                                            @NonNull JSONObject config);

    abstract void loadAd(@NonNull Activity activity, @NonNull AdResponse response);

    abstract void onLoadFailed(AdError adError);
}
