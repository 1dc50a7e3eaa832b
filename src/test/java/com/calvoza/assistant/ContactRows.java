/*
 * A content provider registered under the contacts authority that answers queries from the static
 * rows list. Paths ending in /phones or /emails return one row per contact that has that field.
 * Any other path returns each contact id once. Each projected column is filled from _id or
 * contact_id, display_name, or data1, and any other column is null. delete removes every row whose
 * id equals the first selection argument.
 */
package com.calvoza.assistant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for tests: each row {contact id, name, number or "", email or ""}. */
public class ContactRows extends ContentProvider {
    /**
     * Static and shared by every provider instance; install clears it, so contacts from an earlier
     * test don't leak in.
     */
    static final List<String[]> rows = new ArrayList<>();

    static void install(String[]... contacts) {
        rows.clear();
        for (String[] c : contacts) rows.add(c);
        // Registers this class for ContactsContract.AUTHORITY, so contact queries in the test
        // reach query below.
        Robolectric.setupContentProvider(ContactRows.class, ContactsContract.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        String path = uri.getPath();
        MatrixCursor c = new MatrixCursor(projection);
        List<String> seen = new ArrayList<>();
        for (String[] r : rows) {
            boolean phones = path.endsWith("/phones"), emails = path.endsWith("/emails");
            if ((phones && r[2].isEmpty()) || (emails && r[3].isEmpty())) continue;
            // Contact-level queries list an id only once even when several rows share it.
            if (!phones && !emails) { if (seen.contains(r[0])) continue; seen.add(r[0]); }
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                // data1 holds the email on the emails path and the number on every other path.
                out[i] = col.equals("_id") || col.equals("contact_id") ? r[0] : col.equals("display_name") ? r[1] : col.equals("data1") ? (emails ? r[3] : r[2]) : null;
            }
            c.addRow(out);
        }
        return c;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
        int before = rows.size();
        // The uri and selection are ignored; args[0] must hold the contact id to remove.
        rows.removeIf(r -> r[0].equals(args[0]));
        return before - rows.size();
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
