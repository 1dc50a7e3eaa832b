/*
 * Files the app saves: new documents in the public Downloads collection, under the app's folder
 * and a sub-folder (Download/NovaAI/<folder>), and sharing them with other apps.
 */
package com.calvoza.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.OutputStream;
import java.util.Locale;

final class Store {
    private Store() {}

    static final String DIR = "NovaAI";

    /** A new, empty document; a known extension of the name decides its MIME type over the one given. */
    static Uri create(Context c, String folder, String name, String mime) throws Exception {
        int dot = name.lastIndexOf('.');
        String byExt = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, byExt != null ? byExt : mime);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/" + DIR + (folder == null || folder.isEmpty() ? "" : "/" + folder) + "/");
        Uri u = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (u == null) throw new Exception("فائل نہیں بن سکی");
        return u;
    }

    static Uri save(Context c, String folder, String name, String mime, byte[] data) throws Exception {
        Uri u = create(c, folder, name, mime);
        try (OutputStream o = c.getContentResolver().openOutputStream(u)) {
            if (o == null) throw new Exception("فائل نہیں کھلی");
            o.write(data);
        }
        return u;
    }

    private static Intent sendIntent(Uri u, String mime) {
        return new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static void send(Context c, Uri u, String mime) {
        c.startActivity(Intent.createChooser(sendIntent(u, mime), null)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Straight to one app; the chooser when that app is not installed. */
    static void sendPkg(Context c, Uri u, String mime, String pkg) {
        Intent it = sendIntent(u, mime).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (it.resolveActivity(c.getPackageManager()) != null) c.startActivity(it);
        else send(c, u, mime);
    }
}
