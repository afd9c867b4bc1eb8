// Stand-in for an ad network adapter: its request info names it and carries what its entry in the
// waterfall config gives (a price, say); it "loads" at once and tells the listener on the main thread.
package stubs;

import android.app.Activity;

import com.meldezo.sdk.FullScreenAd;
import com.meldezo.sdk.FullScreenAdListener;
import com.meldezo.sdk.InternalAdapterInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNetworkAdapter implements InternalAdapterInterface {
    private final String name;
    public volatile JSONObject loadedJson;

    public AdNetworkAdapter(String name) {
        this.name = name;
    }

    @Override
    public JSONArray getRewardedVideoRequestInfo(Activity activity, JSONObject config) {
        try {
            JSONObject own = config.optJSONObject(name);
            JSONObject info = own == null ? new JSONObject() : new JSONObject(own.toString());
            return new JSONArray().put(info.put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setLogging(boolean enabled) {
    }

    @Override
    public void loadRewardedVideo(Activity activity, JSONObject json, FullScreenAd fullScreenAd,
                                  FullScreenAdListener listener) {
        loadedJson = json;
        activity.runOnUiThread(() -> listener.onFullScreenAdLoaded(fullScreenAd));
    }
}
