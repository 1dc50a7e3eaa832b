/*
 * Reads what the user attaches: its name, a downsampled picture, and the Gemini part for it
 * (images, PDF and audio as base64; text, Word and Excel files as their text).
 */
package com.calvoza.assistant;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Attach {
    private Attach() {}

    private static final int MAX_BYTES = 15 * 1024 * 1024;

    static String name(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
        } catch (Exception ignored) {}
        String s = u.getLastPathSegment();
        return s == null ? "file" : s;
    }

    /** The image scaled so that its longest side is at most maxPx; null when it is not an image. */
    static Bitmap thumb(Context c, Uri u, int maxPx) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, o); }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int longest = Math.max(o.outWidth, o.outHeight), sample = 1;
            while (longest / (sample * 2) >= maxPx) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = c.getContentResolver().openInputStream(u)) { b = BitmapFactory.decodeStream(in, null, d); }
            if (b == null) return null;
            float sc = Math.min(1f, maxPx / (float) Math.max(b.getWidth(), b.getHeight()));
            if (sc >= 1f) return b;
            Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * sc)), Math.max(1, Math.round(b.getHeight() * sc)), true);
            if (s != b) b.recycle();
            return s;
        } catch (Exception e) { return null; }
    }

    private static String mime(Context c, Uri u, String name) {
        String m = c.getContentResolver().getType(u);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (m == null || m.isEmpty() || m.equals("application/octet-stream")) {
            String byExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            m = byExt != null ? byExt : (ext.equals("txt") || ext.equals("csv") || ext.equals("md") ? "text/plain" : "application/octet-stream");
        }
        if (ext.equals("docx")) m = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (ext.equals("xlsx")) m = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return m;
    }

    private static byte[] read(Context c, Uri u) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            if (in == null) throw new Exception("فائل نہیں کھلی");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > MAX_BYTES) throw new Exception("فائل بہت بڑی ہے (15 MB سے زیادہ)");
            }
            return b.toByteArray();
        }
    }

    static Gemini.Att fromUri(Context c, Uri u) throws Exception {
        Gemini.Att a = new Gemini.Att();
        a.name = name(c, u);
        a.mime = mime(c, u, a.name);
        byte[] data;
        try { data = read(c, u); }
        catch (SecurityException | java.io.IOException e) { throw new Exception(a.name + " پڑھی نہیں جا سکی"); }
        if (a.mime.startsWith("image/") || a.mime.startsWith("audio/") || a.mime.equals("application/pdf")) {
            a.isImage = a.mime.startsWith("image/");
            a.b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        } else if (a.mime.startsWith("text/") || a.mime.equals("application/json")) {
            a.text = new String(data, StandardCharsets.UTF_8);
        } else if (a.mime.contains("wordprocessingml")) {
            a.text = docx(data);
        } else if (a.mime.contains("spreadsheetml")) {
            a.text = xlsx(data);
        } else {
            throw new Exception(a.name + ": یہ قسم کی فائل نہیں پڑھی جا سکتی (تصویر، PDF، آواز، متن، Word یا Excel بھیجیں)");
        }
        return a;
    }

    private static TreeMap<String, String> unzip(byte[] data) throws Exception {
        TreeMap<String, String> out = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e; byte[] buf = new byte[65536];
            while ((e = z.getNextEntry()) != null) {
                if (!e.getName().endsWith(".xml")) continue;
                ByteArrayOutputStream b = new ByteArrayOutputStream(); int n;
                while ((n = z.read(buf)) > 0) b.write(buf, 0, n);
                out.put(e.getName(), b.toString("UTF-8"));
            }
        }
        return out;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static final Pattern W_TEXT = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|</w:p>|<w:tab/>");

    /** The paragraphs of a Word document, one per line. */
    private static String docx(byte[] data) throws Exception {
        String xml = unzip(data).get("word/document.xml");
        if (xml == null) throw new Exception("Word فائل درست نہیں");
        StringBuilder b = new StringBuilder();
        Matcher m = W_TEXT.matcher(xml);
        while (m.find()) {
            if (m.group(1) != null) b.append(unescape(m.group(1)));
            else if (m.group().equals("<w:tab/>")) b.append('\t');
            else b.append('\n');
        }
        return b.toString().trim();
    }

    private static final Pattern SI = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL);
    private static final Pattern T = Pattern.compile("<t(?:\\s[^>]*)?>([^<]*)</t>");
    private static final Pattern ROW = Pattern.compile("<row[^>]*>(.*?)</row>", Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<c([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
    private static final Pattern V = Pattern.compile("<v>([^<]*)</v>");

    /** Each sheet of an Excel workbook, a row per line and cells split by tabs. */
    private static String xlsx(byte[] data) throws Exception {
        TreeMap<String, String> files = unzip(data);
        List<String> shared = new ArrayList<>();
        String ss = files.get("xl/sharedStrings.xml");
        if (ss != null) {
            Matcher m = SI.matcher(ss);
            while (m.find()) {
                StringBuilder s = new StringBuilder(); Matcher t = T.matcher(m.group(1));
                while (t.find()) s.append(unescape(t.group(1)));
                shared.add(s.toString());
            }
        }
        StringBuilder b = new StringBuilder();
        for (String path : files.keySet()) {
            if (!path.startsWith("xl/worksheets/sheet")) continue;
            Matcher r = ROW.matcher(files.get(path));
            while (r.find()) {
                Matcher cell = CELL.matcher(r.group(1)); StringBuilder line = new StringBuilder();
                while (cell.find()) {
                    String attrs = cell.group(1), body = cell.group(2) == null ? "" : cell.group(2), val = "";
                    Matcher v = V.matcher(body);
                    if (v.find()) {
                        val = v.group(1);
                        if (attrs.contains("t=\"s\"")) { int i = Integer.parseInt(val.trim()); val = i < shared.size() ? shared.get(i) : ""; }
                        else val = unescape(val);
                    } else if (attrs.contains("inlineStr")) {
                        Matcher t = T.matcher(body); while (t.find()) val += unescape(t.group(1));
                    }
                    if (line.length() > 0) line.append('\t');
                    line.append(val);
                }
                b.append(line).append('\n');
            }
        }
        if (b.length() == 0 && ss == null) throw new Exception("Excel فائل درست نہیں");
        return b.toString().trim();
    }
}
