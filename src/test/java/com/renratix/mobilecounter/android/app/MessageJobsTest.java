/*
 * Tests the member's message inbox, its detail screens, and the push notifications against a stub
 * server on port 18080, which is started before each test and stopped after it. Most tests log a
 * demo member into the main page and wait for the member's data. They then open the inbox and
 * check both the listed titles and the push records the server holds, which stored() reads. Push
 * tests hand a built RemoteMessage straight to the messaging service, find the posted notification
 * by its title, and read the intent its tap would start. No screen opens by itself: each step
 * builds the next activity from the intent the previous one started.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;
import com.renratix.mobilecounter.android.app.PushNotificationService.MyFirebaseMessagingService;
import com.renratix.mobilecounter.android.app.PushNotificationService.RegistrationIntentService;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MoreV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgDetailCDNV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Messages and push: the inbox, its detail screens, the notifications the push service posts, and where their taps lead. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    /**
     * Holds the push records that stored() reads under the lock on server.store.
     */
    private StubServer server;
    /**
     * Kept so that tests can deliver new intents to the running main page through newIntent.
     */
    private ActivityController<MainPageV3Activity> main;
    private MainPageV3Activity mainPage;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server on 18080. The notification image URL below points at the
        // same port.
        server = StubServer.start(18080);
        Screens.prepareDevice();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void openMainPage() {
        // setup() takes the main page through create, start and resume, launched with the intent
        // from Session.logInDemoMember().
        main = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup();
        mainPage = main.get();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage);
        // The inbox and the push routing in later steps need the member's data, so the main page
        // is not used until "memberData" is in the holder.
        Screens.waitUntil("the member's data", () -> store.hasExtra("memberData"));
    }

    /** The inbox opened from the main page's message button, once its list has loaded. */
    private MsgV3Activity openInbox(int rows) {
        openMainPage();
        // The click only records the inbox intent. Screens.nextScreen hands that intent back, and
        // the inbox is built from it.
        mainPage.findViewById(R.id.msg_btn).performClick();
        MsgV3Activity inbox = Robolectric.buildActivity(MsgV3Activity.class,
                Screens.nextScreen(mainPage, MsgV3Activity.class)).setup().get();
        ListView list = inbox.findViewById(R.id.msg_ListView);
        // The adapter's count includes footer views. With 4 messages and one footer the count is
        // 5, so the footer is subtracted to get 4.
        Screens.waitUntil(rows + " messages", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == rows);
        return inbox;
    }

    private List<String> pushTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        // getView is called with no view to reuse, so a fresh row is built for each message.
        // Footer positions are skipped by the same subtraction as in openInbox.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.push_title_text)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns null once the server no longer holds that pushID, which the delete tests take as
     * proof of deletion.
     */
    private JSONObject stored(String pushID) {
        synchronized (server.store) {
            for (JSONObject p : server.store.pushes) {
                if (pushID.equals(p.optString("pushID"))) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    public void inboxListsTheMembersMessagesAndOpensOneAsRead() {
        MsgV3Activity inbox = openInbox(4);
        ListView list = inbox.findViewById(R.id.msg_ListView);
        // newest first; the group push sent before the member joined is not there
        assertEquals(List.of("114年05月電費通知", "颱風停電應變", "用電申請已受理", "電子帳單申辦提醒"), pushTitles(list));

        // Row 0 is the newest message, stored as pushID 101. Opening it sets its readStatus to "1"
        // on the server.
        shadowOf(list).performItemClick(0);
        Intent detail = Screens.nextScreen(inbox, MsgDetailV3Activity.class);
        assertEquals("1", stored("101").optString("readStatus"));

        MsgDetailV3Activity screen = Robolectric.buildActivity(MsgDetailV3Activity.class, detail).setup().get();
        assertEquals("電號12010002345本期電費1,523元，繳費期限2025/06/05。",
                ((TextView) screen.findViewById(R.id.title3_textView)).getText().toString());
        // This bill message shows its payment button on the detail screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.payment_btn).getVisibility());
    }

    @Test
    public void editModeMarksAllReadThenDeletesAll() {
        MsgV3Activity inbox = openInbox(4);
        ListView list = inbox.findViewById(R.id.msg_ListView);
        // The edit-mode buttons stay hidden until edit_btn is pressed.
        assertFalse(inbox.findViewById(R.id.edit_mode_btn1).isShown());
        inbox.findViewById(R.id.edit_btn).performClick();
        assertTrue(inbox.findViewById(R.id.edit_mode_btn1).isShown());

        inbox.findViewById(R.id.edit_mode_btn1).performClick();
        // Mark-all-read asks for confirmation first. Both 101 and 103 are checked afterwards, so
        // more than the first row must be marked.
        Dialogs.click("是否要全部已讀", R.id.ok_btn);
        Screens.waitUntil("all read on the server", () -> "1".equals(stored("101").optString("readStatus"))
                && "1".equals(stored("103").optString("readStatus")));

        inbox.findViewById(R.id.edit_mode_btn2).performClick();
        Dialogs.click("是否要全部刪除", R.id.ok_btn);
        // the member's own messages go on the server; the group push is put away on the device
        Screens.waitUntil("an empty inbox", () -> list.getAdapter().getCount() == list.getFooterViewsCount());
        assertNull(stored("101"));
        assertNull(stored("102"));

        // With the inbox now empty, both buttons show a notice instead of asking for confirmation.
        inbox.findViewById(R.id.edit_mode_btn2).performClick();
        Dialogs.showing("已無訊息可刪除");
        inbox.findViewById(R.id.edit_mode_btn1).performClick();
        Dialogs.showing("已無訊息可已讀");
    }

    @Test
    public void deleteAllWithATypePickedDeletesOnlyThatType() {
        MsgV3Activity inbox = openInbox(4);
        ListView list = inbox.findViewById(R.id.msg_ListView);
        inbox.findViewById(R.id.picker_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(5);
        picker.findViewById(R.id.ok_btn).performClick();
        // After the type is picked, only two of the four messages stay listed.
        assertEquals(List.of("颱風停電應變", "電子帳單申辦提醒"), pushTitles(list));

        inbox.findViewById(R.id.edit_btn).performClick();
        inbox.findViewById(R.id.edit_mode_btn2).performClick();
        Dialogs.click("是否要全部刪除", R.id.ok_btn);
        // Only 103 of the member's server-side messages has the picked type, so deleting all
        // removes just that record.
        Screens.waitUntil("no 重要通知 on the server", () -> stored("103") == null);
        // Lets any remaining requests finish, so that the check on 101 and 102 cannot pass before
        // a late delete arrives.
        Screens.awaitRequests();
        assertTrue(stored("101") != null && stored("102") != null);
    }

    @Test
    public void editModeDeletesTheCheckedMessages() {
        MsgV3Activity inbox = openInbox(4);
        ListView list = inbox.findViewById(R.id.msg_ListView);
        inbox.findViewById(R.id.edit_btn).performClick();

        // Delete with nothing checked only brings up a prompt, which is dismissed.
        inbox.findViewById(R.id.edit_mode_btn3).performClick();
        Dialogs.showing("請至少勾選一筆訊息").findViewById(R.id.ok_btn).performClick();

        // Row 3 is the fourth and oldest message, stored as 103. Its checkbox is ticked on a row
        // built fresh by getView.
        list.getAdapter().getView(3, null, list).findViewById(R.id.status_checkbox).performClick();
        inbox.findViewById(R.id.edit_mode_btn3).performClick();
        Dialogs.click("是否刪除", R.id.ok_btn);
        Screens.waitUntil("3 messages", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 3);
        assertNull(stored("103"));
        assertEquals(List.of("114年05月電費通知", "颱風停電應變", "用電申請已受理"), pushTitles(list));
    }

    /** A data message delivered to the app's push service, as Firebase delivers it. */
    private void receive(String... keyValues) {
        // Arguments come in key/value pairs. An odd count would read past the end of keyValues.
        RemoteMessage.Builder message = new RemoteMessage.Builder("100000000000@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        // The service is called directly, with no Firebase connection involved.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /** The notification posted with the title, once it is there. */
    private Notification notification(String title) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A one-element array lets the polling lambda hand back its find. If several notifications
        // share the title, the last one listed wins.
        Notification[] found = new Notification[1];
        Screens.waitUntil("a notification " + title, () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent tap(Notification n) {
        // The saved intent is what a tap would start; nothing is started here.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsOpenTheGroupPushOrTheLoginWhenNotLoggedIn() {
        // A pid like "g7" is sent as a group push, and its tap opens the group-push detail screen
        // rather than the member's message screen.
        receive("pid", "g7", "title", "重要通知", "android", "颱風來襲，如遇停電請撥1911。");
        Intent detail = tap(notification("重要通知"));
        assertEquals(MsgDetailCDNV3Activity.class.getName(), detail.getComponent().getClassName());

        MsgDetailCDNV3Activity screen = Robolectric.buildActivity(MsgDetailCDNV3Activity.class, detail).setup().get();
        TextView title = screen.findViewById(R.id.title1_textView);
        // The title is not in the intent. The screen fills it in later from its own request, so
        // the test waits for it.
        Screens.waitUntil("the group push from the announcement host", () -> "颱風停電應變".equals(title.getText().toString()));
        screen.findViewById(R.id.back_btn).performClick();
        // With no one logged in, going back from the group push leads to the login screen.
        Screens.nextScreen(screen, LoginV3Activity.class);

        receive("pid", "101", "title", "帳單通知", "android", "本期電費1,523元");
        Intent login = tap(notification("帳單通知"));
        assertEquals(LoginV3Activity.class.getName(), login.getComponent().getClassName());
        // A member message tapped while logged out goes to login, with isLogin false and the pid
        // carried along.
        assertFalse(login.getBooleanExtra("isLogin", true));
        assertEquals("101", login.getStringExtra("pid"));
    }

    @Test
    public void aNotificationWhosePictureCannotBeLoadedIsStillPosted() {
        // The image path does not exist on the stub server, yet the notification is still posted
        // and leads to the same screen.
        receive("pid", "101", "title", "停電通知", "android", "明日計畫停電", "image", "http://127.0.0.1:18080/no-such-picture.png");
        assertEquals(LoginV3Activity.class.getName(), tap(notification("停電通知")).getComponent().getClassName());
    }

    @Test
    public void notificationInTheForegroundLeadsThroughTheMainPageToTheMessage() {
        openMainPage();
        // Making the main page the base of the only running task leads the service to aim the tap
        // at the main page, with isLogin true.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(mainPage, MainPageV3Activity.class);
        shadowOf(mainPage.getSystemService(ActivityManager.class)).setTasks(List.of(task));

        receive("pid", "101", "title", "帳單通知", "android", "本期電費1,523元");
        Intent tapped = tap(notification("帳單通知"));
        assertEquals(MainPageV3Activity.class.getName(), tapped.getComponent().getClassName());
        assertTrue(tapped.getBooleanExtra("isLogin", false));

        // The main page receives the tap's intent and routes to the inbox with the pid. The inbox
        // then opens that message's detail by itself.
        main.newIntent(tapped);
        Intent inbox = Screens.nextScreen(mainPage, MsgV3Activity.class);
        assertEquals("101", inbox.getStringExtra("pid"));
        MsgV3Activity screen = Robolectric.buildActivity(MsgV3Activity.class, inbox).setup().get();
        Intent detail = Screens.nextScreen(screen, MsgDetailV3Activity.class);
        assertEquals("114年05月電費通知", detail.getStringExtra("pushTitle"));
    }

    @Test
    public void mainPageRoutesOtherPushExtras() {
        openMainPage();

        // Each newIntent is routed by its extras alone. Screens.nextScreen takes each started
        // intent before the next one is delivered.
        main.newIntent(new Intent().putExtra("title", "節電挑戰").putExtra("type", "1011"));
        assertEquals("1011", Screens.nextScreen(mainPage, RewardPointActivity.class).getStringExtra("type"));
        main.newIntent(new Intent().putExtra("title", "繳費通知").putExtra("pay", "true11"));
        Screens.nextScreen(mainPage, PaymentV3Activity.class);
        main.newIntent(new Intent().putExtra("type", "toMore").putExtra("subType", "tab2"));
        assertEquals("tab2", Screens.nextScreen(mainPage, MoreV3Activity.class).getStringExtra("subType"));
        main.newIntent(new Intent().putExtra("type", "toCase"));
        Screens.nextScreen(mainPage, CaseV3Activity.class);
    }

    @Test
    public void mainPageRelaunchedWithoutExtrasKeepsTheNewIntent() {
        openMainPage();
        // A plain launcher intent has none of the routing extras, so the page only keeps it as its
        // intent and starts nothing.
        Intent relaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.newIntent(relaunch);
        assertSame(relaunch, mainPage.getIntent());
        assertNull(shadowOf(mainPage).getNextStartedActivity());
    }

    @Test
    @Config(shadows = FirebaseTokenStandIn.class, instrumentedPackages = "com.google.firebase.messaging")
    public void registrationSavesThePushTokenEncrypted() {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class));
        // The token is stored after onHandleIntent returns, so the test waits for a non-empty
        // value.
        Screens.waitUntil("the push token", () -> app.getEncryptedPreference("push_token", app, true).length() > 0);
        assertEquals(FirebaseTokenStandIn.TOKEN, app.getEncryptedPreference("push_token", app, true));
        // The raw preference file must not contain the token as plain text.
        assertFalse(app.getSharedPreferences(app.getPreferenceName(), 0).getAll().toString().contains(FirebaseTokenStandIn.TOKEN));
    }
}
