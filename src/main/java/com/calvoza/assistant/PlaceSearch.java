/*
 * Fetches raw Nominatim place-search JSON for a text query, spacing requests from all threads at
 * least 1.1 seconds apart through one shared timestamp, plus helpers that clamp a radius and
 * format coordinates.
 */
package com.calvoza.assistant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class PlaceSearch {
    /**
     * Start time of the previous request in milliseconds; only touched under the class lock.
     */
    private static long lastCallMs = 0;

    private PlaceSearch() {}

    static String url(String query) {
        String q;
        try {
            q = URLEncoder.encode(query == null ? "" : query.trim(), "UTF-8");
        } catch (Exception e) {
            q = query == null ? "" : query.trim();
        }
        return System.getProperty("places.base", "https://nominatim.openstreetmap.org/search")
                + "?format=jsonv2&limit=8&accept-language=ur&q=" + q;
    }

    static int clampRadius(int meters) {
        // For example, 50 becomes 100 and 9000 becomes 5000.
        return Math.max(100, Math.min(5000, meters));
    }

    static String coordText(double lat, double lng) {
        // Locale.US keeps a dot as decimal separator, so 31.5 gives 31.50000.
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    static String search(String query) throws IOException {
        // Space calls at least 1.1 seconds apart across all callers.
        synchronized (PlaceSearch.class) {
            // If the last call was 300 ms ago, wait is 800; sleeping inside the lock makes other
            // callers queue.
            long wait = 1100 - (System.currentTimeMillis() - lastCallMs);
            if (wait > 0) {
                try { Thread.sleep(wait); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
            // Stamped after sleeping, so spacing is measured between request starts.
            lastCallMs = System.currentTimeMillis();
        }

        HttpURLConnection c = (HttpURLConnection) new URL(url(query)).openConnection();
        c.setRequestProperty("User-Agent", "PlaceAssistant-Android (contact@mail.example)");
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        int code = c.getResponseCode();
        // Error bodies come from the error stream, which may be null.
        InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String raw = "";
        if (s != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try { while ((n = s.read(buf)) > 0) b.write(buf, 0, n); } finally { s.close(); }
            raw = new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
        // Thrown only after the body is drained; the message carries just the status code.
        if (code >= 400) throw new IOException("HTTP " + code);
        return raw;
    }
}
