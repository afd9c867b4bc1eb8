// Stand-in for the public IP service that NetworkUtils asks: answers the caller's address as plain text.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IpService extends StubServer {

    public IpService() throws IOException {
        server.createContext("/", exchange -> answer(exchange, 200, exchange.getRemoteAddress()
                .getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public String getUrl() {
        return "http://" + getAddress() + "/";
    }
}
