// Stand-in for the ad server: answers a POSTed request array with the entry of the highest price,
// in the headers that AdResponse reads and as the JSON body; an empty request gets no fill (204).
// Its tracking URLs point back to it, and it keeps the tracking calls that it gets.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final List<String> trackingCalls = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/track/")) {
            trackingCalls.add(request.getPath());
            return new MockResponse();
        }
        try {
            JSONArray entries = new JSONArray(request.getBody().readUtf8());
            JSONObject best = null;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (best == null || entry.optDouble("price", 0) > best.optDouble("price", 0)) best = entry;
            }
            if (best == null) return new MockResponse().setResponseCode(204);
            String identifier = UUID.randomUUID().toString();
            MockResponse response = new MockResponse().setBody(best.toString())
                    .addHeader("X-Appodeal-Displaymanager", best.getString("name"))
                    .addHeader("X-Appodeal-Demand-Source", best.getString("name"))
                    .addHeader("X-Appodeal-Price", best.optString("price", "0"))
                    .addHeader("X-Appodeal-Close-Time", best.optString("close_time", "0"))
                    .addHeader("X-Appodeal-Identifier", identifier);
            for (String event : new String[]{"Click", "Impression", "Fill", "Finish", "Error"})
                response.addHeader("X-Appodeal-Url-" + event,
                        server.url("/track/" + event.toLowerCase() + "?id=" + identifier));
            return response;
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
    }

    public String getUrl() {
        return server.url("/").toString();
    }

    public List<String> getTrackingCalls() {
        return trackingCalls;
    }

    public void stop() throws IOException {
        server.shutdown();
    }
}
