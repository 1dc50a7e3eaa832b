/*
 * Covers moving chats out of the preferences, full backup and restore through a zip, and reading
 * attachments. restart acts like a new process: it closes the chat database and resets ChatStore's
 * static migrated flag, so the one-time copy from the preferences is checked again on the next
 * access. The backup test fills the ledger, the debts, a chat, the vault file and the preferences,
 * then exports and inspects the zip. It changes or removes each of them, restores, and checks that
 * they came back. The attachment test reads plain text, the text of a docx, and a PNG as Base64.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Full backup and restore, and reading attachments. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What a new process does: the chat database is opened again and the one-time copy is checked. */
    private static void restart() throws Exception {
        // Closing the database makes the next ChatStore call open it again, as a new process
        // would.
        ChatStore.closeForRestore();
        java.lang.reflect.Field migrated = ChatStore.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        // With the flag false, the next access checks the preferences for chats to copy again.
        migrated.set(null, false);
    }

    @Test public void chatsCopiedFromThePreferencesOnceStayDeleted() throws Exception {
        // A chat in the old preferences format: an index entry for c1 and its message list.
        Prefs.sp(app).edit().putString("chat_index", "[[\"c1\",\"purani baat\",1]]").putString("chat_c1", "[[\"user\",\"purani baat\"]]").apply();
        restart();
        // The first access after restart copies that single chat.
        assertEquals(1, ChatStore.list(app).size());
        ChatStore.delete(app, "c1");
        restart();
        // The preferences still hold c1, yet after a delete and another restart the list stays
        // empty, so a chat copied once is not copied again.
        assertTrue(ChatStore.list(app).isEmpty());
    }

    @Test public void backupRestoresLedgerChatsVaultAndSettings() throws Exception {
        Db db = Db.get(app);
        db.addEntry(Db.today(), "roti", "subah", 3, "", 90, "");
        db.addUdhar(Db.today(), "Ahmed", 500, "to_them", "");
        ChatStore.newChat(app);
        ChatStore.add(app, "user", "pehli baat");
        // Three marker bytes for the vault file, compared after restore.
        Files.write(new File(app.getFilesDir(), "vault.enc").toPath(), new byte[]{7, 7, 7});
        Prefs.setKeys(app, Stubs.KEY);
        Prefs.sp(app).edit().putInt("tasbeeh", 33).putString("find_pin", "secret").apply();

        File zip = new File(app.getCacheDir(), "b.zip");
        try (FileOutputStream o = new FileOutputStream(zip)) { Backup.exportZip(app, o); }
        // inspect reads the counts out of the zip without restoring anything.
        JSONObject sum = Backup.inspect(zip);
        assertEquals(1, sum.getInt("khataEntries"));
        assertEquals(1, sum.getInt("udhar"));
        assertEquals(1, sum.getInt("chats"));
        assertTrue(sum.getBoolean("hasVault"));
        // ISO-8859-1 maps each byte to one character, so this search finds the key if its bytes
        // appear uncompressed anywhere in the zip.
        assertFalse(new String(Files.readAllBytes(zip.toPath()), StandardCharsets.ISO_8859_1).contains(Stubs.KEY));

        // Each change here gives restore something to bring back: a hidden entry, a deleted chat,
        // a zeroed counter and a removed vault.
        db.hideEntry(db.entries("roti", Db.today(), Db.today(), 5).get(0).id);
        ChatStore.delete(app, ChatStore.currentId(app));
        Prefs.sp(app).edit().putInt("tasbeeh", 0).apply();
        new File(app.getFilesDir(), "vault.enc").delete();

        Backup.restore(app, zip);
        // The entry is back with its amount of 90.
        assertEquals(90, Db.get(app).entries("roti", Db.today(), Db.today(), 5).get(0).amount, 0.001);
        boolean found = false;
        // Every chat is searched, because the test does not rely on the restored chat's id.
        for (String[] c : ChatStore.list(app)) for (String[] m : ChatStore.messages(app, c[0])) found |= m[1].equals("pehli baat");
        assertTrue(found);
        assertEquals(33, Prefs.sp(app).getInt("tasbeeh", 0));
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(new File(app.getFilesDir(), "vault.enc").toPath()));
        // The key returns even though its plain bytes were absent from the zip.
        assertEquals(Stubs.KEY, Prefs.keys(app));

        File junk = new File(app.getCacheDir(), "junk.zip");
        Files.write(junk.toPath(), "not a zip".getBytes());
        // A file that is not a zip must make inspect throw.
        try { Backup.inspect(junk); fail(); } catch (Exception expected) {}
    }

    /**
     * Writes the bytes to a cache file and returns its file: Uri, so attachments are read from a
     * real path with the given name.
     */
    private Uri file(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    @Test public void attachmentsReadAsTextOrBase64() throws Exception {
        // A text file comes back as its UTF-8 text under its own file name.
        Gemini.Att t = Attach.fromUri(app, file("note.txt", "دودھ 2 لیٹر".getBytes(StandardCharsets.UTF_8)));
        assertEquals("note.txt", t.name);
        assertEquals("دودھ 2 لیٹر", t.text);

        java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(docx)) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write(("<w:document><w:body><w:p><w:r><w:t>Bill &amp; rasid</w:t></w:r></w:p>"
                    + "<w:p><w:r><w:t xml:space=\"preserve\">Rs 500</w:t></w:r></w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        // Only the w:t text is kept, &amp; is decoded to &, and the two paragraphs are joined by a
        // newline.
        assertEquals("Bill & rasid\nRs 500", Attach.fromUri(app, file("bill.docx", docx.toByteArray())).text);

        Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri img = file("photo.png", png.toByteArray());
        Gemini.Att i = Attach.fromUri(app, img);
        assertTrue(i.isImage);
        assertEquals("image/png", i.mime);
        // The Base64 decodes to exactly the PNG bytes, so an image is sent unchanged, and it
        // carries no text.
        assertArrayEquals(png.toByteArray(), android.util.Base64.decode(i.b64, 0));
        assertNull(i.text);

        // An unsupported file type throws, and the message starts with the file name.
        try { Attach.fromUri(app, file("tool.exe", new byte[]{1})); fail(); } catch (Exception e) { assertTrue(e.getMessage().startsWith("tool.exe")); }
    }
}
