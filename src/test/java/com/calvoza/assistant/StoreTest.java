/*
 * Tests Store against the MediaRows provider. save writes bytes into a new media row, create
 * places a row under the download folder, and sendPkg opens a share chooser. Each row and its file
 * are read back through MediaRows by the returned URI's id.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test public void savedFileLandsUnderItsFolderAndIsShared() throws Exception {
        MediaRows.install();
        Context c = RuntimeEnvironment.getApplication();
        // The mime type passed in is generic, yet the row records application/pdf, so here the
        // type follows the .pdf name.
        Uri u = Store.save(c, "Reports", "khata.pdf", "application/octet-stream", new byte[]{1, 2, 3});
        ContentValues row = MediaRows.row(u);
        // The folder goes under the download root with a trailing slash.
        assertEquals("Download/NovaAI/Reports/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("application/pdf", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(MediaRows.file(u).toPath()));
        // An empty folder name leaves the row at the root folder, with no extra path segment.
        assertEquals("Download/NovaAI/", MediaRows.row(Store.create(c, "", "x.zip", "application/zip")).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // The send intent arrives wrapped in a chooser, and it carries the URI plus a read grant
        // so the receiving app can open it.
        Store.sendPkg(c, u, "application/pdf", "com.google.android.apps.docs");
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(u, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
