// Stand-in for the crash log collector at http://sdk-logs.example:12201 (a GELF HTTP input): it
// keeps every posted JSON message so tests can see what was reported.
package sites;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SdkLogs implements Site {
    private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();

    /** The messages posted so far, oldest first. */
    public static List<Map<String, Object>> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    @Override
    public boolean handles(String host) {
        return "sdk-logs.example".equals(host);
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        if (!"/gelf".equals(exchange.path())) {
            exchange.notFound();
            return;
        }
        if (!exchange.isPost()) {
            exchange.text(405, "POST a GELF JSON message");
            return;
        }
        Map<String, Object> message = Json.parseObject(exchange.body());
        if (message == null || message.get("short_message") == null) {
            exchange.text(400, "a GELF message is a JSON object with short_message");
            return;
        }
        synchronized (MESSAGES) {
            MESSAGES.add(message);
        }
        exchange.empty(202);
    }
}
