/*
 * Drives the chat screen together with AssistantService, the stub server and the MediaStore rows
 * installed by some tests. Messages are typed into the input found by its hint and sent with the
 * IME send action. The test then waits for the echoed reply or the tool result on screen. setUp
 * gives every test the stub base, the keys, a settings prompt marked as shown, and cleared service
 * statics. service() starts a fresh AssistantService when a test needs one.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The chat screen with the voice assistant's service, through the Gemini stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Stubs.base();
        Prefs.setKeys(app, Stubs.KEY);
        // Marking the automatic settings prompt as shown keeps it from opening when the screen
        // starts.
        Prefs.sp(app).edit().putBoolean("settings_auto_shown", true).apply();
        // the service's statics outlive one test's service
        AssistantService.running = false;
        // Without this, an earlier test's running flag and instance would leave the screen seeing
        // a service that this test never started.
        AssistantService.inst = null;
    }

    private static EditText input(MainActivity a) {
        for (android.view.View v : IslamicScreensTest.all(a.getWindow().getDecorView()))
            if (v instanceof EditText && "لکھیں یا بولیں…".contentEquals(((EditText) v).getHint())) return (EditText) v;
        throw new AssertionError("no input");
    }

    private static void type(MainActivity a, String text) {
        input(a).setText(text);
        // Sets the text, then fires the send action the keyboard would deliver.
        input(a).onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private AssistantService service() {
        // Creates the service and starts it with start id 1.
        return Robolectric.buildService(AssistantService.class).create().startCommand(0, 1).get();
    }

    @Test public void typedMessageGetsTheReplyAndAToolCallChangesTheLedger() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(a, "salam dost");
        // With no service running, sending only shows a toast and leaves the text in the input.
        assertEquals("پہلے اوپر والا ▶ بٹن دبا کر اسسٹنٹ شروع کریں", ShadowToast.getTextOfLatestToast());
        assertEquals("salam dost", input(a).getText().toString());

        service();
        // Resends the text still in the input, now that the service is up.
        input(a).onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> screen(a).contains("Received: salam dost"));
        List<String> saved = new ArrayList<>();
        for (String[] m : ChatStore.messages(app, ChatStore.currentId(app))) saved.add(m[0] + ":" + m[1]);
        // Both the user message and the reply are saved in the current chat, tagged user and ai.
        assertTrue(saved.toString(), saved.contains("user:salam dost") && saved.stream().anyMatch(s -> s.startsWith("ai:Received: salam dost")));

        // A tool name followed by JSON arguments leads to that tool being run, after which the
        // ledger holds a balance of 500 for the person.
        type(a, "udhar_add {\"person\":\"Rasheed\",\"amount\":500,\"direction\":\"to_them\"}");
        waitFor(() -> screen(a).contains("udhar_add:"));
        assertEquals(500, Db.get(app).balances("Rasheed").get(0).bal, 0.001);
    }

    @Test public void sharedTextFillsTheInputAndSharedFilesGoWithTheMessage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ye bill dekho")).setup().get();
        assertEquals("ye bill dekho", input(a).getText().toString());
        File f = new File(app.getCacheDir(), "bill.txt");
        Files.write(f.toPath(), "bijli 4200 rupay".getBytes("UTF-8"));
        ArrayList<Uri> files = new ArrayList<>();
        files.add(Uri.fromFile(f));
        Robolectric.buildActivity(MainActivity.class); // a second share arrives at the running screen
        // A later share arrives through onNewIntent and adds the file as an attachment chip on the
        // running screen.
        a.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        assertTrue(screen(a).contains("📎 bill.txt  ✕"));
        service();
        input(a).onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> screen(a).contains("Received: ye bill dekho"));
        // The attached file's text comes back in the reply, so it was sent along with the typed
        // text.
        assertTrue(screen(a).contains("bijli 4200 rupay"));
    }

    @Test public void confirmBarRunsTheQueuedSmsOnYesAndDropsItOnNo() throws Exception {
        MessagingTest.phoneCanText(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        service();
        type(a, "send_sms {\"to\":\"03001234567\",\"text\":\"salam\"}");
        // The test waits until the confirm button is actually visible, because the SMS is held
        // until the user agrees.
        waitFor(() -> screen(a).contains("✅ ہاں، کر دو") && find(a.getWindow().getDecorView(), "✅ ہاں، کر دو").isShown());
        find(a.getWindow().getDecorView(), "✅ ہاں، کر دو").performClick();
        org.robolectric.shadows.ShadowSmsManager sms = Shadows.shadowOf(app.getSystemService(android.telephony.SmsManager.class));
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("03001234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // Clearing the recorded SMS makes the null check after cancelling show that nothing new
        // was sent.
        sms.clearLastSentMultipartTextMessageParams();
        type(a, "send_sms {\"to\":\"03001234567\",\"text\":\"doosra\"}");
        waitFor(() -> find(a.getWindow().getDecorView(), "❌ نہیں").isShown());
        find(a.getWindow().getDecorView(), "❌ نہیں").performClick();
        waitFor(() -> screen(a).contains("منسوخ"));
        // Choosing no drops the queued message and shows the cancel note.
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test public void settingsAreSavedThroughTheirListenerAndReachTheService() throws Exception {
        AssistantService s = service();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // showSettings is private, so it is reached through reflection.
        java.lang.reflect.Method show = MainActivity.class.getDeclaredMethod("showSettings");
        show.setAccessible(true);
        show.invoke(a);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        for (android.view.View v : IslamicScreensTest.all(d.getWindow().getDecorView())) if (v instanceof EditText) fields.add((EditText) v);
        // Going by the Prefs values read back below, field 1 holds the wake words and field 2 the
        // idle minutes.
        fields.get(1).setText("sathi, ساتھی");
        fields.get(2).setText("7");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("sathi, ساتھی", Prefs.wake(app));
        assertEquals(7, Prefs.idleMin(app));
        // The keys field is left alone and must keep its value after saving.
        assertEquals(Stubs.KEY, Prefs.keys(app));
        assertTrue(AssistantService.running);
        // Saving must not restart the service, so the same instance stays registered and running.
        assertSame(s, AssistantService.inst);
    }

    @Test public void lockCoverOpensWithThePinAndTwoWrongOnesTakeTheIntruderPhoto() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Lock.setPin(app, "2580");
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.recreate(); // the cover stays over a recreated screen
        MainActivity a = c.get();
        TextView open = find(a.getWindow().getDecorView(), "کھولیں");
        assertNotNull(open);
        EditText pin = null;
        // Only the open button's own parent is searched for the PIN field.
        for (android.view.View v : IslamicScreensTest.all((android.view.View) open.getParent())) if (v instanceof EditText) pin = (EditText) v;
        pin.setText("1111"); open.performClick();
        pin.setText("2222"); open.performClick();
        // Two wrong PINs in a row start CamShotActivity with the intruder extra set.
        Intent shot = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(CamShotActivity.class.getName(), shot.getComponent().getClassName());
        assertTrue(shot.getBooleanExtra("intruder", false));
        pin.setText("2580"); open.performClick();
        // The right PIN removes the cover, so its button is no longer found.
        assertNull(find(a.getWindow().getDecorView(), "کھولیں"));
    }

    @Test public void aPhotoTakenWhileTheScreenWasRecreatedIsAttached() throws Exception {
        MediaRows.install();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        find(c.get().getWindow().getDecorView(), "+").performClick();
        // The first item of the attach menu starts the camera capture intent.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = Shadows.shadowOf(c.get()).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        c.recreate();
        // The camera result reaches the new instance after recreation, and the attachment chip
        // still appears with its ai_ name prefix.
        Shadows.shadowOf(c.get()).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertTrue(screen(c.get()).contains("📎 ai_"));
    }

    /**
     * Reads a URL fully as UTF-8; it is used here to set the version that the stub server reports.
     */
    private static String get(String url) throws Exception { try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); } }

    @Test public void updateIsOfferedOnlyForANewerVersion() throws Exception {
        Prefs.sp(app).edit().putBoolean("onboarded", true).apply();
        get(Stubs.base() + "/update/set?version=1.0");
        // Resetting the last check time makes the screen check for an update when it starts.
        Prefs.setLastUpdateCheck(app, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // No dialog is expected here, so the test waits a fixed 1.5 s, idles the looper, and then
        // checks for its absence.
        Thread.sleep(1500);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialogsSay("نیا ورژن آ گیا 🎉"));
        get(Stubs.base() + "/update/set?version=1.1");
        Prefs.setLastUpdateCheck(app, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> dialogsSay("نیا ورژن آ گیا 🎉"));
    }

    /**
     * Returns true when any shown AlertDialog has exactly this title.
     */
    private static boolean dialogsSay(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) return true;
        return false;
    }

    private static EditText chatSearch(MainActivity a) {
        for (android.view.View v : IslamicScreensTest.all(a.getWindow().getDecorView()))
            if (v instanceof EditText && "🔍 گفتگو تلاش کریں".contentEquals(((EditText) v).getHint())) return (EditText) v;
        throw new AssertionError("no search");
    }

    @Test public void historyDrawerFindsOpensAndDeletesChats() throws Exception {
        ChatStore.newChat(app); ChatStore.add(app, "user", "bijli ka bill kitna aya");
        ChatStore.newChat(app); ChatStore.add(app, "user", "gaari ki service");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(a).contains("gaari ki service"));
        chatSearch(a).setText("kitna");
        // The history list filters as the text is set, with no submit action.
        waitFor(() -> screen(a).contains("🗨️  bijli ka bill"));
        TextView row = null;
        // Row labels hold more than the message, so the full label is found by its prefix before
        // clicking.
        for (String t : texts(a.getWindow().getDecorView())) if (t.startsWith("🗨️  bijli")) row = find(a.getWindow().getDecorView(), t);
        row.performClick();
        assertTrue(screen(a).contains("bijli ka bill kitna aya"));
        find(a.getWindow().getDecorView(), "➕  نئی گفتگو").performClick();
        // Chats are counted after the new one is made, so the deletion below is measured against
        // that total.
        int chats = ChatStore.list(app).size();
        chatSearch(a).setText("gaari");
        for (String t : texts(a.getWindow().getDecorView())) if (t.endsWith("gaari ki service") && t.startsWith("🗨️")) row = find(a.getWindow().getDecorView(), t);
        // A long press asks for confirmation, and the positive button deletes the chat.
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(chats - 1, ChatStore.list(app).size());
    }

    @Test public void exportedChatsHaveTheKeysBlanked() throws Exception {
        MediaRows.install();
        ChatStore.newChat(app); ChatStore.add(app, "user", "meri key " + Stubs.KEY + " hai");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Method export = MainActivity.class.getDeclaredMethod("doExportChats", String.class);
        export.setAccessible(true);
        // doExportChats is private, so it is called through reflection with a null argument.
        export.invoke(a, (Object) null);
        // The test waits until the first downloads row exists and its file is non-empty before
        // reading it.
        waitFor(() -> !MediaRows.rows.isEmpty() && MediaRows.file(Uri.parse("content://media/external/downloads/1")).length() > 0);
        String text = new String(Files.readAllBytes(MediaRows.file(Uri.parse("content://media/external/downloads/1")).toPath()), "UTF-8");
        assertTrue(text, text.contains("meri key [key chhupa di gayi] hai"));
        // A key inside a message is replaced by a fixed note and must not appear anywhere in the
        // file.
        assertFalse(text.contains(Stubs.KEY));
    }

    @Test public void systemCheckAndPermissionsWizardShowTheirLines() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "🔑  اجازتیں").performClick();
        assertEquals("اجازتیں (ایک ایک کر کے)", String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        // The permissions wizard lists at least four entries.
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length >= 4);
        find(a.getWindow().getDecorView(), "🩺  سسٹم چیک (کیا چل رہا ہے، کیا نہیں)").performClick();
        // The system check dialog appears later, so the test waits for its title.
        waitFor(() -> "🩺 سسٹم چیک".equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        String lines = String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(lines, lines.contains("Accessibility"));
    }

    @Test public void notificationSummaryMasksAnOtp() {
        NotifService ns = Robolectric.buildService(NotifService.class).create().get();
        // The listener is connected before a notification is posted to it.
        ns.onListenerConnected();
        android.app.Notification n = new android.app.Notification.Builder(app, "c").setContentTitle("HBL").setContentText("Your OTP is 483920 for login").build();
        ns.onNotificationPosted(new android.service.notification.StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0, 0, n, android.os.Process.myUserHandle(), 0));
        String s = NotifService.summary();
        assertTrue(s, s.contains("HBL"));
        // The summary keeps the notification title but hides the six-digit code from the text.
        assertFalse(s, s.contains("483920"));
    }
}
