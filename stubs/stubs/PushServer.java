// Stand-in for the push notification server: answers {"results":[...]} with the notifications it
// was given (at most the query's limit), serves their icon (the circle PNG) and keeps the last query.
package stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer extends StubServer {
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private volatile String lastQuery;

    public PushServer() throws IOException {
        byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/circle_256.png"));
        server.createContext("/icon.png", exchange -> answer(exchange, 200, icon));
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            String limit = getQueryParameter("limit");
            int count = notifications.size();
            if (limit != null) count = Math.min(count, Integer.parseInt(limit));
            answer(exchange, 200, new Gson().toJson(Collections.singletonMap("results",
                    notifications.subList(0, count))).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public void addNotification(String title, String description, String clickUrl) {
        Map<String, String> notification = new LinkedHashMap<>();
        notification.put("title", title);
        notification.put("description", description);
        notification.put("clickurl", clickUrl);
        notification.put("icon", "http://" + getAddress() + "/icon.png");
        notifications.add(notification);
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public String getQueryParameter(String name) {
        if (lastQuery == null) return null;
        for (String pair : lastQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name))
                return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }
}
