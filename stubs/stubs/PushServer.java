// Stand-in for the push notification server, over HTTPS with a certificate that it makes and that the
// JVM's default trust takes: answers {"results":[...]} with the notifications it was given (at most
// the query's limit), serves their icon (the circle PNG) and keeps the last query.
package stubs;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PushServer extends StubServer {
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private volatile String lastQuery;

    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1").build();

    static {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("push", CERTIFICATE.certificate());
            File file = File.createTempFile("push", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trusted.store(out, "push".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "push");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public PushServer() throws IOException {
        super(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslContext());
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
        notification.put("icon", "https://" + getAddress() + "/icon.png");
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
