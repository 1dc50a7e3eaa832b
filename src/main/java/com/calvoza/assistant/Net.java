/*
 * Wraps HttpURLConnection for three request shapes: a plain GET, a GET with browser-style headers
 * and fixed cookies, and a JSON POST that carries an API key header. Every reply is read through
 * readAll, which caps the body at about 10 MB and always closes the stream. The two GETs turn any
 * status of 400 or more into an IOException that holds up to 200 characters of the error body.
 * postJson instead returns the status and body as a Resp and leaves the decision to the caller.
 */
package com.calvoza.assistant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Chhoti HttpURLConnection helper — GET aur JSON POST. */
final class Net {
    private Net() {}

    /**
     * Returns an empty string for a null stream, which is what getErrorStream gives when there is
     * no body. Bytes are decoded as UTF-8 only after the whole body is collected, so a multi-byte
     * character split across two reads stays intact.
     */
    private static String readAll(InputStream is) throws IOException {
        if (is == null) return "";
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size check runs after each write, so the limit trips once the buffer passes
            // 10,485,760 bytes, at most one 8 KB read beyond it.
            while ((n = is.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > 10 * 1024 * 1024) throw new IOException("jawab bohat bara hai");
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Close errors are swallowed so they never replace the returned body or the size
            // exception.
            try { is.close(); } catch (Exception ignored) {}
        }
    }

    /** Simple text GET. */
    static String get(String urlStr) throws IOException { return get(urlStr, 15000); }

    static String get(String urlStr, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (AI Assistant)");
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        // This call sends the request and blocks within the timeouts. Codes of 400 or above read
        // the error stream, because getInputStream throws for them.
        int code = c.getResponseCode();
        String body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
        // For example, a 500 reply with a 1,000-character body gives the message "HTTP 500: "
        // followed by its first 200 characters.
        if (code >= 400) throw new IOException("HTTP " + code + ": " + (body.length() > 200 ? body.substring(0, 200) : body));
        return body;
    }

    /** YouTube page GET — browser User-Agent aur consent cookies ke saath. */
    static String getYt(String urlStr) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        c.setRequestProperty("Cookie",
                "CONSENT=YES+cb.20210328-17-p0.en+FX+667; SOCS=CAESEwgDEgk0ODE3Nzk3MjQaAmVuIAEaBgiA_LyaBg");
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        // The timeouts here are fixed at 12 s to connect and 15 s to read; the error handling
        // matches get.
        int code = c.getResponseCode();
        String body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
        if (code >= 400)
            throw new IOException("HTTP " + code + ": " + (body.length() > 200 ? body.substring(0, 200) : body));
        return body;
    }

    /**
     * Holds the status code and the body. For codes of 400 and above the body is the error body,
     * or empty when the server sent none.
     */
    static final class Resp {
        final int code;
        final String body;
        Resp(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** JSON POST; HTTP error par bhi code aur body wapas deta hai. */
    static Resp postJson(String urlStr, String json, String token) throws IOException {
        // Chains to the defaults: a 90 s read timeout here, then a 20 s connect timeout in the
        // next overload.
        return postJson(urlStr, json, token, 90000);
    }

    static Resp postJson(String urlStr, String json, String token,
                         int readTimeoutMs) throws IOException {
        return postJson(urlStr, json, token, 20000, readTimeoutMs);
    }

    static Resp postJson(String urlStr, String json, String token,
                         int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        // Output must be enabled before getOutputStream is called.
        c.setDoOutput(true);
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("x-goog-api-key", token);
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        OutputStream os = c.getOutputStream();
        os.write(out);
        // Closing the body stream before asking for the status completes the request body.
        os.close();
        int code = c.getResponseCode();
        String body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
        // HTTP errors come back as a Resp rather than an exception. Network failures and the size
        // cap still throw IOException.
        return new Resp(code, body);
    }
}
