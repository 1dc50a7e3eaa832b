/*
 * Robolectric tests for ToolsActivity, which shows one tool chosen by its "do" extra and a menu
 * when that extra is absent. Tests open a screen with open, fill its EditTexts by their order on
 * screen and press buttons by label. They read results from the screen text or from Prefs,
 * FindReceiver, NotifService and MediaRows. The transfer tool serves HTTP on WebShare.PORT, which
 * the test calls directly. The translator and meeting summary call the local stub server.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** The tools screen: each mode from its "do" extra and the jobs of its tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsScreenTest {
    private Application app;

    @Before public void setUp() { app = RuntimeEnvironment.getApplication(); }

    /**
     * setup runs create, start and resume, so the screen is built when this returns; a null mode
     * opens the menu.
     */
    private ActivityController<ToolsActivity> open(String mode) {
        return Robolectric.buildActivity(ToolsActivity.class, new Intent(app, ToolsActivity.class).putExtra("do", mode)).setup();
    }

    /**
     * EditTexts in layout order; tests pick fields by index, so a field added earlier in the
     * layout shifts those indices.
     */
    private static List<EditText> fields(ToolsActivity a) {
        return IslamicScreensTest.all(a.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).collect(Collectors.toList());
    }

    private static void click(ToolsActivity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); }

    private static CheckBox firstCheckBox(ToolsActivity a) {
        return (CheckBox) IslamicScreensTest.all(a.getWindow().getDecorView()).stream().filter(v -> v instanceof CheckBox).findFirst().get();
    }

    @Test public void everyModeOpensFromItsExtraAndTheMenuListsThem() {
        String[] modes = {"tasbeeh", "zakat", "vault", "find", "qr", "notif", "pdf", "scan", "transfer", "translate", "meeting"};
        // Each listed mode has to open its own screen, not the message shown for an unknown mode.
        for (String m : modes) assertFalse(m, screen(open(m).get()).contains("یہ اوزار موجود نہیں"));
        ToolsActivity menu = open(null).get();
        click(menu, "🔐 خفیہ والٹ");
        // The menu entry restarts ToolsActivity with its mode in the "do" extra.
        assertEquals("vault", Shadows.shadowOf(menu).getNextStartedActivity().getStringExtra("do"));
        open("transfer").get().finish();
    }

    @Test public void tasbeehCountsAndSurvivesARestart() {
        ToolsActivity a = open("tasbeeh").get();
        // After three presses, a freshly opened screen shows 3 right after the title, so the count
        // is stored in preferences, not held by the activity.
        for (int i = 0; i < 3; i++) click(a, "➕ گنیں");
        assertTrue(screen(open("tasbeeh").get()).startsWith("📿 تسبیح\n3"));
        click(a, "🔄 صفر کریں");
        // The -1 default proves reset wrote 0 and did not simply leave the key missing.
        assertEquals(0, Prefs.sp(app).getInt("tasbeeh", -1));
    }

    @Test public void zakatIsDueOnlyAboveTheNisab() {
        ToolsActivity a = open("zakat").get();
        List<EditText> f = fields(a);
        // 200000 in the first field at 2.5% gives the Rs 5000 expected.
        f.get(0).setText("200000"); f.get(4).setText("250");
        click(a, "حساب کریں");
        assertTrue(screen(a), screen(a).contains("زکوٰۃ (2.5٪): Rs 5000"));
        // 100000 is below the nisab shown as Rs 153090, so no amount is due.
        f.get(0).setText("100000");
        click(a, "حساب کریں");
        assertTrue(screen(a).contains("نصاب (Rs 153090) سے کم ہے"));
        assertEquals(0, ToolsActivity.zakatDue(1e6, 0, 0, 0, 0, 0, 0)[2], 0);
    }

    @Test public void vaultOpensOnlyWithItsPin() {
        ToolsActivity a = open("vault").get();
        // The first PIN typed becomes the vault's PIN: unlock later accepts 2468 and refuses 1357.
        fields(a).get(0).setText("2468");
        click(a, "🔓 کھولیں");
        // Once unlocked, the same first EditText serves as the entry field.
        fields(a).get(0).setText("gold ka locker 4411");
        click(a, "➕ محفوظ کریں");
        assertTrue(screen(a).contains("gold ka locker 4411"));
        click(a, "🔒 بند کریں");
        assertFalse(screen(a).contains("gold ka locker"));
        assertFalse(a.unlock("1357"));
        assertTrue(a.unlock("2468"));
        // A new activity opened with the same PIN shows the saved entry, so entries outlast the
        // activity.
        ToolsActivity b = open("vault").get();
        fields(b).get(0).setText("2468");
        click(b, "🔓 کھولیں");
        assertTrue(screen(b).contains("gold ka locker 4411"));
    }

    @Test public void findSetsThePinThatSmsCommandsUse() {
        ToolsActivity a = open("find").get();
        // The switch and the PIN saved here are what FindReceiver checks, as the TRACK command
        // with 9090 shows afterwards.
        firstCheckBox(a).setChecked(true);
        fields(a).get(0).setText("9090");
        click(a, "محفوظ کریں");
        assertTrue(FindReceiver.enabled(app));
        // The command's reply needs SMS, so the fake SMS service is registered first.
        MessagingTest.phoneCanText(app);
        new FindReceiver().onReceive(app, SafetyTest.smsReceived("+923001234567", "TRACK 9090"));
        assertTrue(Safety.tracking(app));
    }

    @Test public void qrOfAShortTextDecodesAndALongOneIsRefused() throws Exception {
        boolean[][] m = Qr.encode("https://wa.me/923001234567");
        // The code is n modules wide, with a 4-module white border (q) and 4 pixels per module
        // (s); a 25-module code gives (25 + 8) × 4 = 132 pixels per side.
        int n = m.length, q = 4, s = 4, dim = (n + 2 * q) * s;
        int[] px = new int[dim * dim];
        for (int y = 0; y < dim; y++) for (int x = 0; x < dim; x++) {
            // my and mx are module coordinates; values below 0 or at n or above fall in the border
            // and are painted white.
            int my = y / s - q, mx = x / s - q;
            // Opaque black for each set module and opaque white everywhere else.
            px[y * dim + x] = my >= 0 && mx >= 0 && my < n && mx < n && m[my][mx] ? 0xFF000000 : 0xFFFFFFFF;
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(dim, dim, px)))).getText();
        assertEquals("https://wa.me/923001234567", text);
        ToolsActivity a = open("qr").get();
        // One character more than Qr.MAX_BYTES, built by turning a zero-filled char array into 'x'
        // characters.
        fields(a).get(0).setText(new String(new char[Qr.MAX_BYTES + 1]).replace('\0', 'x'));
        click(a, "QR بنائیں");
        assertTrue(screen(a).contains("متن بہت لمبا ہے"));
    }

    @Test public void autoReplyAnswersAWhatsAppMessage() {
        ToolsActivity a = open("notif").get();
        firstCheckBox(a).setChecked(true);
        fields(a).get(0).setText("Namaz parh raha hoon");
        click(a, "محفوظ کریں");
        // The Reply action carries a RemoteInput keyed "reply"; FLAG_MUTABLE lets the service fill
        // in the reply text when it fires the PendingIntent.
        RemoteInput in = new RemoteInput.Builder("reply").build();
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("wa.REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification note = new Notification.Builder(app, "c").setContentTitle("Ali").setContentText("kahan ho?")
                .addAction(new Notification.Action.Builder(null, "Reply", pi).addRemoteInput(in).build()).build();
        NotifService ns = Robolectric.buildService(NotifService.class).create().get();
        ns.onListenerConnected();
        // The notification is posted under the com.whatsapp package name.
        ns.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0, note, Process.myUserHandle(), 0));
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // Firing the action's PendingIntent shows up as the latest recorded broadcast, and its
        // RemoteInput results hold the saved message.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("Namaz parh raha hoon", RemoteInput.getResultsFromIntent(reply).getCharSequence("reply").toString());
        assertTrue(NotifService.summary().contains("kahan ho?"));
    }

    /**
     * A null body sends no request body; getInputStream throws on an error status, which fails the
     * test.
     */
    private static String http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(body); } }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test public void transferServesAFileAndTakesAnUpload() throws Exception {
        MediaRows.install();
        File f = new File(app.getCacheDir(), "bill.txt");
        Files.write(f.toPath(), "bijli 4200".getBytes("UTF-8"));
        ActivityController<ToolsActivity> c = open("transfer");
        ToolsActivity a = c.get();
        click(a, "📁 فائلیں چنیں");
        Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        click(a, "▶️ شروع کریں");
        String token = null;
        try {
            // The running WebShare is read from the private share field to get its token, which
            // every URL path starts with.
            java.lang.reflect.Field share = ToolsActivity.class.getDeclaredField("share");
            share.setAccessible(true);
            token = ((WebShare) share.get(a)).token();
            String base = "http://127.0.0.1:" + WebShare.PORT + "/" + token;
            assertTrue(http("GET", base + "/", null).contains("bill.txt"));
            // /d/0 downloads the first chosen file.
            assertEquals("bijli 4200", http("GET", base + "/d/0", null));
            // An upload to /up with a name is stored as a new media row.
            assertEquals("ok", http("POST", base + "/up?name=photo.jpg", new byte[]{1, 2, 3}));
            Uri got = null;
            // Row index i - 1 has id i, as MediaRows.insert assigns, and that rebuilds the row's
            // URI; if several rows match, the last one wins.
            for (int i = 1; i <= MediaRows.rows.size(); i++) if ("photo.jpg".equals(MediaRows.rows.get(i - 1).getAsString("_display_name"))) got = Uri.parse("content://media/external/downloads/" + i);
            assertNotNull(got);
            assertEquals("Download/NovaAI/Received/", MediaRows.row(got).getAsString("relative_path"));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(MediaRows.file(got).toPath()));
            // a sender that stops before its declared length leaves no file
            try (java.net.Socket up = new java.net.Socket("127.0.0.1", WebShare.PORT)) {
                // A raw socket lets the body fall short: the header declares 10 bytes but only 3
                // are sent, and shutdownOutput then ends the stream.
                up.getOutputStream().write(("POST /" + token + "/up?name=half.jpg HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc").getBytes("UTF-8"));
                up.shutdownOutput();
                assertTrue(new String(up.getInputStream().readAllBytes(), "UTF-8").startsWith("HTTP/1.1 400"));
            }
            // The row for half.jpg is still created, last in the list, but no file exists behind
            // it.
            int half = MediaRows.rows.size();
            assertEquals("half.jpg", MediaRows.rows.get(half - 1).getAsString("_display_name"));
            assertFalse(MediaRows.file(Uri.parse("content://media/external/downloads/" + half)).exists());
        } finally { c.destroy(); }
    }

    @Test public void translatorAndMeetingAskTheStandIn() throws Exception {
        Stubs.base();
        // With no key stored, the screen shows the key-required message instead of the tool.
        assertTrue(screen(open("translate").get()).contains("Gemini API key چاہیے"));
        Prefs.setKeys(app, Stubs.KEY);
        ToolsActivity t = open("translate").get();
        fields(t).get(0).setText("آج موسم اچھا ہے");
        click(t, "🌐 ترجمہ کریں");
        // The stub echoes the prompt it received, so the prompt prefix and the input both
        // appearing on screen confirm the request text.
        waitFor(() -> screen(t).contains("Received: Translate into English:"));
        assertTrue(screen(t).contains("آج موسم اچھا ہے"));

        // Recording needs RECORD_AUDIO granted first.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ToolsActivity m = open("meeting").get();
        click(m, "⏺ ریکارڈنگ شروع");
        byte[] audio = new byte[321];
        java.util.Arrays.fill(audio, (byte) 7);
        // The test writes the recording itself, 321 bytes of value 7 at cache/meeting.m4a. After
        // the stop button, the stub reports back the type and size it received.
        Files.write(new File(app.getCacheDir(), "meeting.m4a").toPath(), audio);
        click(m, "⏹ روکیں اور خلاصہ بنائیں");
        waitFor(() -> screen(m).contains("[audio/mp4 321 bytes]"));
        assertTrue(screen(m).contains("Summarise this meeting recording"));
    }
}
