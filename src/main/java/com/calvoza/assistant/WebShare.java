/*
 * Runs a small HTTP/1.1 server on port 8080 that lets another device on the same hotspot or Wi-Fi
 * download files offered by the phone and upload files to it. The offered list, items, is filled
 * by setItems, addItems and addApk and guarded by this object's monitor. start() draws a random
 * path token, binds the socket and starts an accept thread that gives each connection its own
 * thread running handle. handle reads the request line and headers, refuses any path outside
 * "/"+token, then serves the HTML page, a download by list index, or an upload. stop() clears
 * running and closes the socket so the accept loop ends.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Local wireless transfer over hotspot / Wi-Fi.
 *  Serves multiple available files and accepts uploads from the web page. */
final class WebShare {

    /**
     * size stays 0 when the provider reports none; a download of such an item is then sent without
     * Content-Length.
     */
    static final class Item { Uri uri; String name; String mime; long size; }

    /**
     * Called from connection threads, not from the thread that started the server.
     */
    interface Listener { void onLog(String line); }

    static final int PORT = 8080;

    private final Context ctx;
    private final List<Item> items = new ArrayList<>();
    private Listener listener;
    /**
     * running and server are volatile because start and stop write them on the caller's thread
     * while the accept thread reads them.
     */
    private volatile boolean running = false;
    private volatile ServerSocket server;
    /**
     * Stays empty until start; every URL the server accepts begins with "/" followed by this
     * token.
     */
    private String token = "";

    WebShare(Context c) { ctx = c.getApplicationContext(); }

    synchronized int getItemCount() { return items.size(); }

    /** Replace the available-files list. */
    synchronized void setItems(List<Uri> uris) {
        // The position of each item in this list is the number used in its download URL, so
        // replacing the list changes what "/d/N" means for a page that is already loaded. A failed
        // size query is swallowed and leaves size 0.
        items.clear();
        for (Uri u : uris) {
            Item it = new Item();
            it.uri = u;
            it.name = Attach.name(ctx, u);
            it.mime = ctx.getContentResolver().getType(u);
            if (it.mime == null) it.mime = "application/octet-stream";
            try (Cursor c = ctx.getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) it.size = c.getLong(0);
            } catch (Exception ignored) {}
            items.add(it);
        }
    }

    /** Add more files to the currently served list (without clearing). Returns count added.
     *  Skips any file that is already in the list so re-sharing the same doc twice does not duplicate. */
    synchronized int addItems(List<Uri> add) {
        int added = 0;
        int before = items.size();
        // A Uri is skipped if it equals one already in the list, including one appended earlier in
        // this same call. So passing the same Uri twice adds it once, and the count returned is
        // just the growth in size.
        outer:
        for (Uri u : add) {
            for (Item existing : items) {
                if (existing.uri.equals(u)) continue outer;
            }
            Item it = new Item();
            it.uri = u;
            it.name = Attach.name(ctx, u);
            it.mime = ctx.getContentResolver().getType(u);
            if (it.mime == null) it.mime = "application/octet-stream";
            try (Cursor c = ctx.getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) it.size = c.getLong(0);
            } catch (Exception ignored) {}
            items.add(it);
        }
        added = items.size() - before;
        return added;
    }

    /** Add an installed app as a shareable APK file (share the app itself to another phone).
     *  Only single-file apks are supported (splits are skipped). */
    synchronized boolean addApk(String packageName, String displayName) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            // Apps split over several APK files return false; only an app whose base sourceDir
            // file is the whole package gets offered.
            if (ai.splitSourceDirs != null && ai.splitSourceDirs.length > 0) return false; // split apk, skip
            File f = new File(ai.sourceDir);
            if (!f.exists()) return false;
            Item it = new Item();
            it.uri = Uri.fromFile(f);
            // Characters not allowed in file names become underscores, e.g. "My:App" gives
            // "My_App.apk".
            it.name = displayName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".apk";
            it.mime = "application/vnd.android.package-archive";
            it.size = f.length();
            // An APK already in the list still reports success without a second entry, and any
            // lookup failure returns false.
            for (Item existing : items) {
                if (existing.uri.equals(it.uri)) return true;
            }
            items.add(it);
            return true;
        } catch (Exception e) { return false; }
    }

    synchronized void clearItems() { items.clear(); }

    /** List of file names (and sizes) currently being offered. */
    synchronized List<String> itemNames() {
        List<String> out = new ArrayList<>();
        for (Item it : items) {
            // Sizes are truncated: 1,572,864 bytes shows as "1 MB", and anything under 1024 bytes
            // shows as "0 KB".
            String sz = it.size >= 1048576 ? (it.size / 1048576) + " MB" : (it.size / 1024) + " KB";
            out.add(it.name + " (" + sz + ")");
        }
        return out;
    }

    private void log(String l) { if (listener != null) listener.onLog(l); }

    /** LAN-facing addresses (hotspot / wifi). */
    static List<String> addresses() {
        List<String> r = new ArrayList<>();
        try {
            // Only interfaces that are up, not loopback and named with a wlan, ap, p2p or eth
            // prefix are kept, and only their IPv4 addresses. Any exception returns whatever was
            // gathered so far, which may be an empty list.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String n = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
                if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("p2p") || n.startsWith("eth")) {
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        if (a instanceof Inet4Address && !a.isLoopbackAddress()) r.add(a.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {}
        return r;
    }

    void start() throws Exception {
        // A second start while running is a no-op and keeps the existing token.
        if (running) return;
        // random token keeps the URL unguessable
        char[] pool = "abcdefghjkmnpqrstuvwxyz23456789".toCharArray();
        SecureRandom sr = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Eight characters are drawn from a 31-symbol pool that leaves out i, l, o, 0 and 1.
        for (int i = 0; i < 8; i++) sb.append(pool[sr.nextInt(pool.length)]);
        token = sb.toString();

        // Binding happens before running is set, so if the port is taken the exception leaves the
        // server stopped.
        server = new ServerSocket(PORT);
        running = true;
        new Thread(() -> {
            while (running) {
                try {
                    // When stop closes the socket, accept throws and the loop breaks.
                    Socket s = server.accept();
                    new Thread(() -> handle(s)).start();
                } catch (Exception e) { break; }
            }
        }).start();
    }

    void stop() {
        // running is cleared before the close so the accept loop does not go back to waiting.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        server = null;
    }

    /**
     * Reads one byte at a time so nothing past the header block is consumed; the upload body is
     * later read from the same stream. CR bytes are dropped, and a line longer than 8192 bytes is
     * cut short rather than rejected.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 8192) break;
        }
        return b.toString("UTF-8");
    }

    /**
     * Every reply closes the connection, so each socket carries one request; any code other than
     * 200 gets the reason "Error".
     */
    private void send(OutputStream o, int code, String type, byte[] body) throws Exception {
        o.write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") +
                "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length +
                "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        o.write(body); o.flush();
    }

    private void handle(Socket s) {
        try {
            // A client that stalls for 30 seconds makes a read throw, which the outer catch turns
            // into a plain close.
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream o = s.getOutputStream();

            String line = readLine(in);
            String[] parts = line.split(" ");
            // A request line with fewer than two space-separated parts is closed without a reply.
            if (parts.length < 2) { s.close(); return; }
            String method = parts[0];
            String path = parts[1];
            long contentLen = 0;
            // consume headers
            for (;;) {
                String h = readLine(in);
                if (h.isEmpty()) break;
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    // Header names are matched case-insensitively, and 15 is the length of
                    // "content-length:". No other header is kept.
                    contentLen = Long.parseLong(h.substring(15).trim());
                }
            }

            String query = "";
            int q = path.indexOf('?');
            // The query is split off before the token check, e.g. "/<token>/up?name=a.jpg" leaves
            // path "/<token>/up" and query "name=a.jpg".
            if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }

            String prefix = "/" + token;
            if (!path.startsWith(prefix)) {
                send(o, 404, "text/plain; charset=utf-8", "Not found".getBytes("UTF-8")); s.close(); return;
            }
            // The remainder picks the action: "" or "/" serves the page, "/d/2" downloads item 2,
            // and "/up" receives a POST.
            String p = path.substring(prefix.length());
            if (p.isEmpty() || p.equals("/")) {
                send(o, 200, "text/html; charset=utf-8", page().getBytes("UTF-8")); s.close(); return;
            }

            if (p.startsWith("/d/") && method.equals("GET")) {
                // A non-numeric index throws, and the outer catch closes the socket without any
                // reply.
                int index = Integer.parseInt(p.substring(3));
                Item it;
                // Only the lookup runs under the lock; the Item reference is streamed after the
                // lock is released.
                synchronized (WebShare.this) {
                    it = (index >= 0 && index < items.size()) ? items.get(index) : null;
                }
                if (it == null) {
                    send(o, 404, "text/plain; charset=utf-8", "Not found".getBytes("UTF-8")); s.close(); return;
                }
                // The header is built by hand because Content-Length may be absent. URLEncoder
                // writes spaces as '+', so these become "%20", e.g. "my file.pdf" gives
                // filename*=UTF-8''my%20file.pdf.
                String header = "HTTP/1.1 200 OK\r\nContent-Type: " + it.mime + "\r\n" +
                        (it.size > 0 ? "Content-Length: " + it.size + "\r\n" : "") +
                        "Content-Disposition: attachment; filename*=UTF-8''" +
                        URLEncoder.encode(it.name, "UTF-8").replace("+", "%20") + "\r\nConnection: close\r\n\r\n";
                o.write(header.getBytes("UTF-8"));
                try (InputStream fin = ctx.getContentResolver().openInputStream(it.uri)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = fin.read(buf)) > 0) o.write(buf, 0, n);
                }
                o.flush();
                log("📤 بھیجی گئی: " + it.name);
            } else if (p.equals("/up") && method.equals("POST")) {
                // The 200 MB limit is checked against the declared Content-Length before any body
                // byte is read.
                if (contentLen > 200L * 1024 * 1024) { // 200 MB cap
                    send(o, 413, "text/plain; charset=utf-8", "File bohat bari hai (had 200 MB)".getBytes("UTF-8"));
                    s.close(); return;
                }
                String upName = "file_" + System.currentTimeMillis();
                // Defaults to a timestamped name; a name= parameter overrides it, the last one
                // wins, and the same character filter as addApk is applied.
                for (String kv : query.split("&")) {
                    if (kv.startsWith("name=")) upName = URLDecoder.decode(kv.substring(5), "UTF-8");
                }
                upName = upName.replaceAll("[\\\\/:*?\"<>|]", "_");
                Uri out = Store.create(ctx, "Received", upName, "application/octet-stream");
                long copied = 0;
                // A body that ends early or fails to read leaves no partial file behind.
                try (OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    // Each read is capped at the bytes still owed, so nothing beyond the declared
                    // body is consumed. If the stream ends early, copied holds only what arrived.
                    while (copied < contentLen) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, contentLen - copied));
                        if (n < 0) break;
                        os.write(buf, 0, n);
                        copied += n;
                    }
                } catch (Exception e) { ctx.getContentResolver().delete(out, null, null); throw e; }
                if (copied < contentLen) {
                    ctx.getContentResolver().delete(out, null, null);
                    send(o, 400, "text/plain; charset=utf-8", "File poori nahi pohanchi".getBytes("UTF-8"));
                    s.close(); return;
                }
                send(o, 200, "text/plain; charset=utf-8", "ok".getBytes("UTF-8"));
                log("📥 موصول ہوئی: " + upName + " (" + (copied / 1024) + " KB) — Downloads/NovaAI/Received");
            } else {
                send(o, 404, "text/plain; charset=utf-8", "Not found".getBytes("UTF-8"));
            }
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Holds the monitor so the list cannot change while links are written; each link carries the
     * item's current index. The script uploads the selected files one at a time, POSTing each raw
     * file body with its name in the query, which is the form the "/up" handler reads.
     */
    private synchronized String page() {
        StringBuilder sb = new StringBuilder();
        sb.append("<!doctype html><html><head><meta charset='utf-8'>")
          .append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
          .append("<title>Nova AI Transfer</title>")
          .append("<style>body{font-family:sans-serif;background:#0a0e1a;color:#eaf0ff;margin:0;padding:18px}")
          .append("a{color:#3bc9db;font-size:18px;text-decoration:none}")
          .append(".c{background:#141b30;border:1px solid #26305a;border-radius:14px;padding:14px;margin:10px 0}")
          .append("button{background:#6c63ff;color:#fff;border:0;border-radius:12px;padding:12px 18px;font-size:16px}")
          .append("</style></head><body>")
          .append("<h2>📡 نووا AI — فائل ٹرانسفر</h2>");

        sb.append("<div class='c'><h3>⬇️ فون سے فائلیں لیں</h3>");
        if (items.isEmpty()) sb.append("<p>کوئی فائل شیئر نہیں کی گئی۔</p>");
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            sb.append("<p><a href='/").append(token).append("/d/").append(i).append("'>")
              .append(esc(it.name)).append("</a> <small>(").append(it.size / 1024).append(" KB)</small></p>");
        }
        sb.append("</div>");

        sb.append("<div class='c'><h3>⬆️ فون پر فائلیں بھیجیں</h3>")
          .append("<input type='file' id='f' multiple><br><br>")
          .append("<button onclick='up()'>بھیجیں</button><p id='s'></p></div>")
          .append("<script>async function up(){var fs=document.getElementById('f').files,s=document.getElementById('s');")
          .append("for(var i=0;i<fs.length;i++){s.innerText='Sending '+fs[i].name+' ...';")
          .append("try{var r=await fetch('/").append(token).append("/up?name='+encodeURIComponent(fs[i].name),{method:'POST',body:fs[i]});")
          .append("s.innerText=(await r.text())+' : '+fs[i].name}catch(e){s.innerText='Error';return}}s.innerText='Done ✅'}</script></body></html>");
        return sb.toString();
    }

    /**
     * Escapes only &, < and >, which covers names placed as element text.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    boolean isRunning() { return running; }
    void setListener(Listener l) { listener = l; }
    String token() { return token; }
}
