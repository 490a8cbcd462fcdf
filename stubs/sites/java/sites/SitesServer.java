// Stand-in for the internet the app reaches: one local server (HTTPS on 127.0.0.1:443, HTTP on
// :80 and :12201) that routes each request on its Host header to the Site that answers for it.
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SitesServer {
    /** Every stand-in site; add a new one here with one line. */
    static final List<Site> SITES = Arrays.<Site>asList(
            new MyAnimeList(),
            new AnimePlanet(),
            new LiveChart(),
            new MyDramaList(),
            new AniList(),
            new Kitsu(),
            new SdkLogs());

    static final String KEYSTORE_PASSWORD = "changeit";
    private static final String KEEPER_NAME = "sites-server-keeper";

    private static Keeper keeper;

    private SitesServer() {
    }

    /**
     * Starts the servers once per JVM; later calls do nothing while this copy holds the ports. When a
     * copy of this class from another class loader (another Robolectric sandbox) holds them, that
     * copy's servers are stopped and this copy binds, so the state seen by the caller is the live one.
     */
    public static synchronized void start() {
        if (keeper != null && keeper.isAlive()) {
            return;
        }
        stopOtherCopy();
        List<HttpServer> servers = new ArrayList<>();
        try {
            ExecutorService pool = Executors.newCachedThreadPool(daemonThreads());
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers.add(https);
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 12201), 50));
            for (HttpServer server : servers) {
                server.createContext("/", SitesServer::dispatch);
                server.setExecutor(pool);
                server.start();
            }
        } catch (Exception e) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            throw new IllegalStateException("stand-in sites could not start: " + e, e);
        }
        keeper = new Keeper(servers);
        keeper.start();
    }

    /** Runs the stand-in sites until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in sites listening on 127.0.0.1:443 (https), :80 and :12201 (http)");
        keeper.join();
    }

    private static void dispatch(HttpExchange httpExchange) {
        Exchange exchange = new Exchange(httpExchange);
        try {
            for (Site site : SITES) {
                if (site.handles(exchange.host())) {
                    site.handle(exchange);
                    if (!exchange.sent()) {
                        exchange.notFound();
                    }
                    return;
                }
            }
            exchange.text(404, "no stand-in answers for host " + exchange.host());
        } catch (Throwable t) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            System.err.println("stand-in sites: " + exchange.method() + " " + exchange.url() + "\n" + trace);
            if (!exchange.sent()) {
                try {
                    exchange.text(500, trace.toString());
                } catch (IOException ignored) {
                    // the client went away
                }
            }
        } finally {
            httpExchange.close();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("sites.keystore", "target/sites/server.p12");
        char[] password = System.getProperty("sites.keystore.password", KEYSTORE_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        // The JDK's own TLS provider, also when Robolectric has put Conscrypt first.
        KeyManagerFactory kmf;
        SSLContext context;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            context = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            context = SSLContext.getInstance("TLS");
        }
        kmf.init(keyStore, password);
        context.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS sets up its named groups once per JVM, from the first provider of EC parameters;
        // Conscrypt's can't describe every group, so that first set-up runs with Conscrypt taken out.
        List<java.security.Provider> conscrypt = new ArrayList<>();
        for (java.security.Provider provider : java.security.Security.getProviders()) {
            if (provider.getClass().getName().startsWith("org.conscrypt.")) {
                conscrypt.add(provider);
                java.security.Security.removeProvider(provider.getName());
            }
        }
        try {
            context.createSSLEngine().getSupportedCipherSuites();
        } finally {
            for (int i = 0; i < conscrypt.size(); i++) {
                java.security.Security.insertProviderAt(conscrypt.get(i), i + 1);
            }
        }
        return context;
    }

    private static java.util.concurrent.ThreadFactory daemonThreads() {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "sites-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Stops the servers that a copy of this class loaded by another class loader started. */
    private static void stopOtherCopy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER_NAME.equals(t.getName()) && t.getClass() != Keeper.class) {
                try {
                    Field f = t.getClass().getDeclaredField("servers");
                    f.setAccessible(true);
                    for (Object server : (List<?>) f.get(t)) {
                        ((HttpServer) server).stop(0);
                    }
                    t.interrupt();
                    t.join(5000);
                } catch (Exception e) {
                    throw new IllegalStateException("could not stop the other stand-in server copy", e);
                }
            }
        }
    }

    /** Holds the running servers, findable by name from other class loaders' copies. */
    private static final class Keeper extends Thread {
        final List<HttpServer> servers;

        Keeper(List<HttpServer> servers) {
            super(KEEPER_NAME);
            this.servers = servers;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(60_000L);
                }
            } catch (InterruptedException e) {
                // stopped by another copy
            }
        }
    }
}
