package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.junit.Test;

/**
 * The providers test statusCode() after execute and return empty results for anything but 200, so
 * an error status must come back as a response, not as an exception.
 */
public class HttpRequestHelperTest {

    @Test
    public void executeHandsBackErrorStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>gone</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/anime/1";
            Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url),
                    "Mozilla/5.0", Integer.MAX_VALUE);

            assertEquals(404, response.statusCode());
        } finally {
            server.stop(0);
        }
    }
}
