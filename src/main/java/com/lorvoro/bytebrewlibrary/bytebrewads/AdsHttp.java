/*
 * Sends GET requests to the ads and measurement servers and runs that work on one daemon thread.
 * Callers build a URL with adsURL or measurementURL, then call get inside runInBackground. Because
 * the executor has a single thread, loads, session starts and event reports run one at a time in
 * the order they were queued, so a slow call delays every later one.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Calls the ads and measurement servers off the main thread, one call at a time. */
final class AdsHttp {
    /** System properties that point the library at other servers, such as the stand-in in stubs/. */
    static final String ADS_URL_PROPERTY = "lorvoro.ads.url";
    static final String MEASUREMENT_URL_PROPERTY = "lorvoro.measurement.url";

    /**
     * The thread is a daemon so queued work never keeps the process alive. If a task throws, the
     * executor starts a new thread for later tasks.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LorvoRoAds");
        thread.setDaemon(true);
        return thread;
    });

    private AdsHttp() {
    }

    static void runInBackground(Runnable task) {
        executor.execute(task);
    }

    static String adsURL(String path, String... params) throws IOException {
        // The property is read on every call, so setting it at runtime takes effect for the next
        // request; without it, the LorvoRoAds constant is used.
        return System.getProperty(ADS_URL_PROPERTY, LorvoRoAds.ADS_API_BASE_URL) + path + query(params);
    }

    static String measurementURL(String path, String... params) throws IOException {
        return System.getProperty(MEASUREMENT_URL_PROPERTY, LorvoRoAds.MEASUREMENT_API_BASE_URL) + path + query(params);
    }

    /** Builds "?name=value&..." from name and value pairs. */
    private static String query(String... params) throws IOException {
        StringBuilder query = new StringBuilder();
        // Parameters come in name and value pairs, and only values are URL-encoded. For example,
        // ("key", "a b", "unit", "u1") gives "?key=a+b&unit=u1", while a null value is sent as the
        // text "null".
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        return query.toString();
    }

    /** Returns the body of a GET request, or throws when the server does not answer 200 OK. */
    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each wait at most 10 seconds. This way a stalled server fails the
        // task instead of holding the single thread forever.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Reading the response code sends the request.
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, throws
            // without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The server answered " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            return body.toByteArray();
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            connection.disconnect();
        }
    }
}
