/*
 * Stands in for the media store's content provider. install clears the shared row list and
 * registers this class under the media authority. insert appends a copy of the values and returns
 * a URI whose id is the row's 1-based position. openFile, query, getType and delete map that id
 * back to the row or to a cache file named by the id. Rows and the folder are static, so tests
 * read them directly through row and file, and rows carry over between tests until install runs
 * again.
 */
package com.calvoza.assistant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The phone's media collection for tests: rows with their display name and path, each backed by a file. */
public class MediaRows extends ContentProvider {
    /**
     * Row at index i answers id i+1; delete never removes a row, so ids stay stable.
     */
    static final List<ContentValues> rows = new ArrayList<>();
    static File dir;

    static void install() {
        rows.clear();
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    /**
     * dir stays null until this runs, so file() needs the provider created first, which install
     * does through setupContentProvider.
     */
    @Override public boolean onCreate() { dir = new File(getContext().getCacheDir(), "media"); dir.mkdirs(); return true; }

    /**
     * The values are copied so later changes by the caller don't alter the stored row; the id
     * equals the size after the add, so the third insert returns id 3.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { rows.add(new ContentValues(v)); return ContentUris.withAppendedId(uri, rows.size()); }

    static File file(Uri u) { return new File(dir, String.valueOf(ContentUris.parseId(u))); }

    /**
     * Inverse of insert: id 3 reads index 2, and an id beyond the list throws
     * IndexOutOfBoundsException.
     */
    static ContentValues row(Uri u) { return rows.get((int) ContentUris.parseId(u) - 1); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Projection, selection and sort are ignored: the cursor always holds one row with only the
     * display name.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
        c.addRow(new Object[]{row(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME)});
        return c;
    }

    @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
    /**
     * Only the backing file is removed, not the row; the result is 1 when a file was actually
     * deleted.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
