/*
 * Gives each test a clean app state by swapping the app's static singleton fields through
 * reflection, pumps Robolectric's main looper while polling for a condition, and runs a small
 * in-process HTTP server. The server serves registered byte arrays, counts hits per path, supports
 * open-ended byte ranges, and can be made the JVM's HTTP proxy. Tests call resetSingletons before
 * building activities and serve() before requesting a URL. They call stop() at the end to release
 * the port and clear the proxy properties.
 */
package com.test.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.test.test.cache.DownloadEnvironment;
import com.test.test.database.DatabaseHelper;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.thread.DownloadManager2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: a fresh set of the app's singletons for each test, waiting on
 * background work, and an HTTP server on 127.0.0.1.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Replaced singletons stay reachable: the database helpers' finalizers close the current instance. */
    private static final List<Object> RETIRED = new ArrayList<>();

    /** The app keeps process-wide singletons; each test starts from new ones. */
    public static void resetSingletons() throws Exception {
        // Each class must declare a static field named exactly "instance"; otherwise
        // getDeclaredField throws NoSuchFieldException and the test's setUp fails.
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, DownloadDatabase.class, DownloadEnvironment.class, DownloadManager2.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // The old instance is kept before the field is cleared; the list only grows while the
            // JVM runs.
            RETIRED.add(field.get(null));
            field.set(null, null);
        }
        // DownloadRegistry is not cleared to null but given a new object, made through its
        // no-argument constructor; setAccessible lets reflection call that constructor even if it
        // is not public.
        Field registry = DownloadRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        Constructor<DownloadRegistry> constructor = DownloadRegistry.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        registry.set(null, constructor.newInstance());
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline comes from the wall clock: 15000 ms from now.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle() runs every task due on the main looper, so work that background threads
            // posted to the main thread, such as toasts, happens here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition met on the last
            // pass still wins; a failure can come up to one sleep and one idle past 15 s.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Serves bytes by path (the path of an absolute request target too, so it can stand as a
     * proxy for any host), honouring "Range: bytes=N-" but for the paths in wholeBodies; unknown paths
     * answer 404.
     */
    public static class Server {
        public final HttpServer http;
        /**
         * Holds the Content-Type for each path at index 0 of a one-element array.
         */
        public final Map<String, String[]> types = new ConcurrentHashMap<>();
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        /**
         * Counts every request per path, 404s included, since the merge runs before the lookup.
         */
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        /**
         * Paths listed here ignore any Range header and are always sent whole with 200.
         */
        public final Set<String> wholeBodies = ConcurrentHashMap.newKeySet();

        public Server() throws IOException {
            // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets concurrent requests, such as parallel range downloads, be served
            // at the same time.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // Every path in bodies needs an entry in types, or this throws; serve() always
                // fills both.
                exchange.getResponseHeaders().add("Content-Type", types.get(path)[0]);
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Every non-digit is removed, so "Range: bytes=100-" gives an offset of 100.
                int from = range == null || wholeBodies.contains(path) ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
                // For a 10-byte body and "bytes=4-", this sends 206 with length 6; "bytes=0-"
                // gives 200. When nothing is left, -1 is sent, because 0 here would mean a chunked
                // body.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from == 0 ? -1 : body.length - from);
                // A write failure, such as the client closing the connection early, is ignored so
                // the exchange is still closed.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, body.length - from);
                } catch (IOException ignored) {
                }
                exchange.close();
            });
            http.start();
        }

        /**
         * A second call for the same path replaces the earlier type and body; the returned URL
         * points straight at this server.
         */
        public String serve(String path, String type, byte[] body) {
            types.put(path, new String[]{type});
            bodies.put(path, body);
            return url(path);
        }

        public String url(String path) {
            // The port is read from the bound address, since port 0 was requested.
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /** Sends every plain-HTTP request of this process, whatever its host, to this server. */
        public void actAsProxy() {
            // These are JVM-wide properties read by HttpURLConnection for plain http only; they
            // stay set for every later test until stop() clears them.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        }

        public void stop() {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            // A delay of 0 closes the server at once without waiting for open exchanges.
            http.stop(0);
        }
    }
}
