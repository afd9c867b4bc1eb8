/*
 * Robolectric tests of the rewarded-video waterfall against a local AdServer and AdNetworkAdapter
 * instances. They cover which adapter the server's answer routes the load to, fill and error
 * tracking, falling through to the next entry, NoFill, and AdResponse header parsing. Each test
 * starts with a new server and an emptied adapter registry. The load helper blocks by idling the
 * main looper until an outcome and the expected number of tracking calls have arrived.
 */
package com.meldezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvonor.pushnotifications.Example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdNetworkAdapter;
import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MeldeZoTest {
    private AdServer adServer;
    /**
     * Volatile because listener callbacks write it and the polling condition reads it, possibly on
     * different threads.
     */
    private volatile Object outcome;

    @Before
    public void setUp() throws Exception {
        adServer = new AdServer();
        // The registry is static, so adapters from an earlier test would otherwise end up in this
        // test's payloads.
        MeldeZo.getAdapters().clear();
    }

    @After
    public void tearDown() throws Exception {
        adServer.stop();
    }

    private JSONObject entry(String adapter, double price) throws Exception {
        // One waterfall entry: the ad server's URL plus an object under the adapter's name holding
        // its price, which AdNetworkAdapter copies into its request info.
        return new JSONObject().put("url", adServer.getUrl()).put(adapter, new JSONObject().put("price", price));
    }

    private Object load(List<JSONObject> waterfall, int trackingCalls) throws Exception {
        // Reset so that the wait below cannot be satisfied by an earlier call's outcome; the
        // second load in the fall-through test depends on this.
        outcome = null;
        MeldeZo.loadRewardedVideo(Robolectric.buildActivity(Activity.class).setup().get(), 5000, waterfall,
                new FullScreenAdListener() {
                    @Override
                    public void onFullScreenAdLoaded(FullScreenAd fullScreenAd) {
                        outcome = fullScreenAd;
                    }

                    @Override
                    public void onFullScreenAdFailedToLoad(AdError adError) {
                        outcome = adError;
                    }
                });
        // Waits for the listener and also for the tracking request, which completes on a pool
        // thread. Passing 0 waits for an outcome only. If the loop limit passes first, the outcome
        // may still be null.
        Example.awaitMainLooper(() -> outcome != null && adServer.getTrackingCalls().size() >= trackingCalls);
        return outcome;
    }

    @Test
    public void loadsThroughTheAdapterThatTheAnswerNamesAndTracksTheFill() throws Exception {
        AdNetworkAdapter cheap = new AdNetworkAdapter("cheap");
        AdNetworkAdapter dear = new AdNetworkAdapter("dear");
        MeldeZo.getAdapters().put("cheap", cheap);
        MeldeZo.getAdapters().put("dear", dear);
        // Both networks sit in one entry, at prices 1 and 3. The server picks the highest price,
        // 3, so only "dear" is expected to load.
        JSONObject config = entry("cheap", 1).put("dear", new JSONObject().put("price", 3));

        assertTrue(load(Collections.singletonList(config), 1) instanceof FullScreenAd);
        assertEquals("dear", dear.loadedJson.getString("name"));
        assertNull(cheap.loadedJson);
        assertTrue(adServer.getTrackingCalls().get(0).startsWith("/track/fill?"));
    }

    @Test
    public void answerNamingNoRegisteredAdapterIsAnInternalErrorTracked1008() throws Exception {
        // This adapter names itself "unregistered", so the server's answer names a key missing
        // from the registry. The test expects InternalError and an error tracking call with code
        // 1008.
        MeldeZo.getAdapters().put("registered", new AdNetworkAdapter("unregistered"));

        assertEquals(AdError.InternalError, load(Collections.singletonList(entry("unregistered", 1)), 1));
        assertTrue(adServer.getTrackingCalls().get(0).matches("/track/error\\?id=.*&code=1008"));
    }

    @Test
    public void entryWithoutAnswerFallsThroughToTheNextAndNoneLeftFails() throws Exception {
        AdNetworkAdapter adapter = new AdNetworkAdapter("network");
        MeldeZo.getAdapters().put("network", adapter);
        // The empty first entry has no url and is expected to give no answer, so the loader moves
        // on to the second entry.
        assertTrue(load(Arrays.asList(new JSONObject(), entry("network", 2)), 1) instanceof FullScreenAd);

        MeldeZo.getAdapters().clear();
        // With no adapters the payload is empty and the server answers 204. Both entries then miss
        // and the waterfall ends in NoFill with no tracking, hence 0 tracking calls.
        assertEquals(AdError.NoFill, load(Arrays.asList(new JSONObject(), entry("network", 2)), 0));
    }

    @Test
    public void adResponseReadsABadPriceAsZeroAndPutsTheCloseTimeInTheJson() throws Exception {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("X-Appodeal-Price", Collections.singletonList("cheap"));
        headers.put("X-Appodeal-Close-Time", Collections.singletonList("30"));

        // Headers only with an empty JSON body: the test expects an unparseable price to read as
        // 0, and close_time to be copied from its header into the JSON.
        AdResponse response = new AdResponse(headers, new JSONObject());

        assertEquals(0, response.getPrice(), 0);
        assertEquals(30, response.getJson().getLong("close_time"));
    }
}
