/*
 * Each test starts the stub server on port 18080 and prepares the device. It then reaches a screen
 * from a logged-in main page or from About, which is opened from a plain intent. The tests check
 * what the screens list, which intents they start (browser, dialer, camera, mail chooser) and what
 * the server's store records, such as exchange codes and questionnaire answers.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.v2.NewsDetailActivity;
import com.renratix.mobilecounter.android.app.v3.AboutFeedbackV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutQADetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutQAV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutTA4PlayV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutTADetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutTAV3Activity;
import com.renratix.mobilecounter.android.app.v3.AboutV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainBannerInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MoreV3Activity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireV3Activity;
import com.renratix.mobilecounter.android.app.v3.ServcieMainV3Activity;
import com.renratix.mobilecounter.android.app.v3.ServciePrivcayV3Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** Information and support: news and links, customer service, the FAQ, tutorials, feedback, questionnaires, banner and terms pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    private StubServer server;
    /**
     * Set only by openMainPage, and null in tests that never call it.
     */
    private MainPageV3Activity mainPage;

    /**
     * Unlike GapJobsTest, no member is logged in here; openMainPage does that when a test needs
     * it.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start(18080);
        Screens.prepareDevice();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void openMainPage() {
        mainPage = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup().get();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage);
        // memberData in ExtendedDataHolder marks the member's data as loaded.
        Screens.waitUntil("the member's data", () -> store.hasExtra("memberData"));
    }

    /** The screen the activity starts next, set up. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, Screens.nextScreen(from, screen)).setup().get();
    }

    /** The About screen, as the main menu opens it. */
    private AboutV3Activity openAbout() {
        openMainPage();
        // About is built from a plain intent aimed at it, not from one the main page started.
        return Robolectric.buildActivity(AboutV3Activity.class, new Intent(mainPage, AboutV3Activity.class)).setup().get();
    }

    private static int rows(ListView list) {
        // Counts data rows only: an adapter of 8 items with 1 header and 1 footer gives 6.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static List<String> texts(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            // getView with no convert view builds each row afresh; fails if textViewId is not a
            // TextView in the row.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** The browser intent the screen starts next. */
    private static Uri browsed(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept the moment it is
        // found.
        Screens.waitUntil("a page opened in the browser", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        return next[0].getData();
    }

    private JSONObject exchangeCode(String code) {
        synchronized (server.store) {
            // Null when the store has no code of that value.
            return server.store.exchangeCodes.get(code);
        }
    }

    @Test
    public void newsTabListsTheNewsOfATypeAndOpensThem() {
        openMainPage();
        mainPage.findViewById(R.id.more_btn).performClick();
        MoreV3Activity more = next(mainPage, MoreV3Activity.class);
        ListView list = more.findViewById(R.id.new_ListView);
        // The news tab starts on the all-types filter with 6 items.
        Screens.waitUntil("the news", () -> rows(list) == 6);
        assertEquals("全部", ((TextView) more.findViewById(R.id.picker_textView)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent detail = Screens.nextScreen(more, NewsDetailActivity.class);
        assertEquals("夏月電價6月起實施，請節約用電", detail.getStringExtra("title"));
        assertEquals("<p>6月1日起至9月30日適用夏月電價，建議錯開尖峰時段用電。</p>", detail.getStringExtra("loadData"));

        more.findViewById(R.id.picker_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(2);
        picker.findViewById(R.id.ok_btn).performClick();
        Screens.waitUntil("the event news", () -> rows(list) == 1);
        assertEquals("活動訊息", ((TextView) more.findViewById(R.id.picker_textView)).getText().toString());
        shadowOf(list).performItemClick(0);
        // Event news opens in the browser, not in NewsDetailActivity.
        assertEquals("https://www.utility.example/event/save-power", browsed(more).toString());
    }

    @Test
    public void linksTabOpensTheMailboxWithAnExchangeCode() {
        openMainPage();
        mainPage.findViewById(R.id.more_btn).performClick();
        MoreV3Activity more = next(mainPage, MoreV3Activity.class);
        // the news tab has loaded before the member turns to the links
        Screens.awaitRequests();
        more.findViewById(R.id.type_btn3).performClick();
        // listView may not exist until the links tab is built, so it is null-checked before its 3
        // rows are counted.
        Screens.waitUntil("the links", () -> more.findViewById(R.id.listView) != null
                && rows(more.findViewById(R.id.listView)) == 3);
        ListView list = more.findViewById(R.id.listView);

        shadowOf(list).performItemClick(0);
        assertEquals("https://www.utility.example/", browsed(more).toString());

        // The third link opens the mailbox; its access_token is a key of the store's
        // exchangeCodes, for client tpfbe and the demo member.
        shadowOf(list).performItemClick(2);
        Uri mailbox = browsed(more);
        assertEquals("feedback.utility.example", mailbox.getHost());
        JSONObject code = exchangeCode(mailbox.getQueryParameter("access_token"));
        assertEquals("tpfbe", code.optString("targetClient"));
        assertEquals(Session.DEMO_PHONE, code.optString("userID"));
    }

    @Test
    public void customerServiceOpensTheChatWithAnExchangeCode() {
        AboutV3Activity about = openAbout();
        about.findViewById(R.id.link_btn1).performClick();
        ServcieMainV3Activity service = next(about, ServcieMainV3Activity.class);
        View ai = service.findViewById(R.id.ai_btn);
        // The AI button is visible only once the service links have loaded.
        Screens.waitUntil("the service links", () -> ai.getVisibility() == View.VISIBLE);

        service.findViewById(R.id.textService_btn).performClick();
        Uri chat = browsed(service);
        // The query is stripped so the base address is compared alone; its parameters are checked
        // next.
        assertEquals("https://service.utility.example:4433/smartrobot/", chat.toString().replaceAll("\\?.*", ""));
        assertEquals("TPCWEB", chat.getQueryParameter("eservice"));
        // tpcdata holds an exchange code for client tptcs.
        assertEquals("tptcs", exchangeCode(chat.getQueryParameter("tpcdata")).optString("targetClient"));

        ai.performClick();
        assertEquals("https://ai.utility.example/chat", browsed(service).toString());
        service.findViewById(R.id.phoneService_btn).performClick();
        // Read without waiting, unlike the browser links.
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void faqOpensAnAnswerAndLeavingOffersItsQuestionnaire() throws Exception {
        AboutV3Activity about = openAbout();
        about.findViewById(R.id.link_btn2).performClick();
        AboutQAV3Activity qa = next(about, AboutQAV3Activity.class);
        ListView list = qa.findViewById(R.id.listView);
        // 3 questions; the second row's text is checked.
        Screens.waitUntil("the questions", () -> rows(list) == 3);
        assertEquals("忘記密碼怎麼辦？", texts(list, R.id.link_textView).get(1));

        shadowOf(list).performItemClick(1);
        AboutQADetailV3Activity answer = next(qa, AboutQADetailV3Activity.class);
        assertEquals("忘記密碼怎麼辦？", ((TextView) answer.findViewById(R.id.title1_textView)).getText().toString());

        // Going back from the FAQ after an answer was opened offers its questionnaire; the wait
        // needs a dialog with send_btn, so another dialog does not match.
        qa.findViewById(R.id.back_btn).performClick();
        Screens.waitUntil("the questionnaire offer", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.send_btn) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("常見問題滿意度", ((TextView) offer.findViewById(R.id.title1_textView)).getText().toString());
        offer.findViewById(R.id.send_btn).performClick();
        QuestionnaireDetailV3Activity questionnaire = next(qa, QuestionnaireDetailV3Activity.class);
        // Sending the offer also finishes the FAQ screen.
        assertTrue(qa.isFinishing());

        // one single-choice question, the first option ticked by default
        Screens.waitUntil("the question", () -> ((TextView) questionnaire.findViewById(R.id.btn2)).getText().toString().equals("確認送出"));
        questionnaire.findViewById(R.id.btn2).performClick();
        Dialogs.click("確定要送出？", R.id.ok_btn);
        Dialogs.showing("感謝您的支持與寶貴建議。");
        assertEquals("是", answers().getJSONObject(0).optString("ans"));
    }

    private JSONArray answers() throws Exception {
        synchronized (server.store) {
            JSONArray a = server.store.info.optJSONArray("answers");
            // Copied through toString so the caller's reads are not tied to the store's live
            // array; no answers yet gives an empty array.
            return a == null ? new JSONArray() : new JSONArray(a.toString());
        }
    }

    @Test
    public void satisfactionQuestionnaireIsAnsweredOnce() throws Exception {
        AboutV3Activity about = openAbout();
        about.findViewById(R.id.link_btn4).performClick();
        QuestionnaireV3Activity all = next(about, QuestionnaireV3Activity.class);
        ListView list = all.findViewById(R.id.bill_ListView);
        // 2 questionnaires are listed before one is answered.
        Screens.waitUntil("the questionnaires", () -> rows(list) == 2);

        shadowOf(list).performItemClick(0);
        QuestionnaireDetailV3Activity q = next(all, QuestionnaireDetailV3Activity.class);
        TextView nextButton = q.findViewById(R.id.btn2);
        // The options are built after loading, so the wait looks for the radio by its text.
        Screens.waitUntil("the first question", () -> findRadio(q.findViewById(R.id.root1), "滿意") != null);
        assertEquals("下一題", nextButton.getText().toString());
        RadioButton satisfied = findRadio(q.findViewById(R.id.root1), "滿意");
        satisfied.performClick();
        nextButton.performClick();

        // the free-text question is required
        assertEquals("確認送出", nextButton.getText().toString());
        nextButton.performClick();
        assertEquals("本項目為必填", ShadowToast.getTextOfLatestToast());
        // The free-text field is the second child of root1.
        EditText suggestion = (EditText) ((android.view.ViewGroup) q.findViewById(R.id.root1)).getChildAt(1);
        suggestion.setText("希望增加夜間客服");
        nextButton.performClick();
        Dialogs.click("確定要送出？", R.id.ok_btn);
        Dialogs.showing("感謝您的支持與寶貴建議。").findViewById(R.id.ok_btn).performClick();
        assertTrue(q.isFinishing());

        JSONArray a = answers();
        assertEquals(2, a.length());
        // Two answers: the chosen option's ansId A2, then the free text.
        assertEquals("A2", a.getJSONObject(0).optString("ansId"));
        assertEquals("希望增加夜間客服", a.getJSONObject(1).optString("ans"));

        // answered: it leaves the list when the list shows again
        QuestionnaireV3Activity again = Robolectric.buildActivity(QuestionnaireV3Activity.class).setup().get();
        ListView list2 = again.findViewById(R.id.bill_ListView);
        // The answered questionnaire is gone, leaving 1 row.
        Screens.waitUntil("one questionnaire left", () -> rows(list2) == 1);
    }

    /**
     * Depth-first search returning the first RadioButton with that text in child order, or null if
     * none matches.
     */
    private static RadioButton findRadio(View root, String text) {
        if (root instanceof RadioButton && text.equals(((RadioButton) root).getText().toString())) {
            return (RadioButton) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RadioButton r = findRadio(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutOpensTheTermsFromTheServersLinks() {
        AboutV3Activity about = openAbout();
        // Waits until about.url no longer begins with that prefix, so the button opens the address
        // the server supplied.
        Screens.waitUntil("the links", () -> !about.url.startsWith("https://www.utility.example/2289"));
        about.findViewById(R.id.link_btn6).performClick();
        assertEquals("https://www.utility.example/terms/member", browsed(about).toString());
    }

    @Test
    public void tutorialsShowTheirFirstSteps() {
        AboutV3Activity about = openAbout();
        about.findViewById(R.id.link_btn3).performClick();
        Activity tutorials = Robolectric.buildActivity(AboutTAV3Activity.class, Screens.nextScreen(about, AboutTAV3Activity.class)).setup().get();
        ListView list = tutorials.findViewById(R.id.listView);
        // The tutorial list is read without waiting; its three titles are checked in order.
        assertEquals(List.of("電號管理", "功能預覽", "APP無法更新_清除PLAY商店快取"), texts(list, R.id.link_textView));

        shadowOf(list).performItemClick(0);
        AboutTADetailV3Activity numbers = next(tutorials, AboutTADetailV3Activity.class);
        assertEquals("STEP 1.\n點擊快捷服務選單，選擇電號管理", ((TextView) numbers.findViewById(R.id.hint_textView)).getText().toString());
        // The third row opens a different screen class from the first.
        shadowOf(list).performItemClick(2);
        AboutTA4PlayV3Activity store = next(tutorials, AboutTA4PlayV3Activity.class);
        assertEquals("STEP 1.\n開啟裝置的「設定」應用程式", ((TextView) store.findViewById(R.id.hint_textView)).getText().toString());
    }

    @Test
    public void feedbackIsCheckedThenMailedWithItsPhoto() throws Exception {
        AboutV3Activity about = openAbout();
        about.findViewById(R.id.link_btn5).performClick();
        AboutFeedbackV3Activity feedback = next(about, AboutFeedbackV3Activity.class);

        // Sending empty asks for a category first, then for the text once a category is chosen.
        feedback.findViewById(R.id.send_btn).performClick();
        Dialogs.showing("請選擇您想反映的分類").findViewById(R.id.ok_btn).performClick();
        feedback.findViewById(R.id.type_btn).performClick();
        // Item 1 of the category list; its name appears in the mail subject checked below.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.number_listView)).performItemClick(1);
        feedback.findViewById(R.id.send_btn).performClick();
        Dialogs.showing("請輸入您的問題或寶貴意見").findViewById(R.id.ok_btn).performClick();
        ((EditText) feedback.findViewById(R.id.note_editText)).setText("帳單頁面無法顯示");

        // a photo from the camera: the camera app writes the picture where the screen asked
        shadowOf(feedback.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        feedback.findViewById(R.id.photo1_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn1).performClick();
        // Started for result, so receiveResult below can answer it.
        Intent camera = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The address the screen asked the camera to write to; the mail must attach this same Uri.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40x30 JPEG at quality 90 is written as image_upload1.jpg in the files directory before
        // the result is delivered.
        try (OutputStream out = new FileOutputStream(new File(feedback.getFilesDir(), "image_upload1.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(feedback).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("圖片處理完成", ShadowToast.getTextOfLatestToast());

        feedback.findViewById(R.id.send_btn).performClick();
        // No app yet handles ACTION_SEND_MULTIPLE, so the screen reports there is no mail app.
        Dialogs.showing("沒有設定發信軟體").findViewById(R.id.ok_btn).performClick();

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.ComposeActivity";
        shadowOf(feedback.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), mailApp);
        feedback.findViewById(R.id.send_btn).performClick();
        Dialogs.click("請選取email類app", R.id.ok_btn);
        // The started intent is a chooser; the mail intent is inside it under EXTRA_INTENT.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("帳號相關[帳號:" + Session.DEMO_PHONE + "]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("帳單頁面無法顯示", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(photo), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void bannerInfoAndTermsPagesShowTheirContent() throws Exception {
        openMainPage();
        // as the home page's banner opens it
        Intent banner = new Intent(mainPage, MainBannerInfoV3Activity.class).putExtra("type", "login")
                .putExtra("url", "https://www.utility.example/event/save-power").putExtra("title", "活動資訊").putExtra("fillWidth", "true");
        MainBannerInfoV3Activity info = Robolectric.buildActivity(MainBannerInfoV3Activity.class, banner).setup().get();
        // The banner screen loads the url extra into its WebView as given.
        assertEquals("https://www.utility.example/event/save-power", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());

        ServciePrivcayV3Activity terms = Robolectric.buildActivity(ServciePrivcayV3Activity.class).setup().get();
        ShadowWebView.LoadData page = shadowOf((WebView) terms.findViewById(R.id.privacy_webView)).getLastLoadData();
        // The terms page is loaded as Base64 data, so it is decoded as UTF-8 before its text is
        // searched.
        String html = new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html.contains("行動櫃台服務條款"));
        assertEquals("使用條款與會員服務條款", ((TextView) terms.findViewById(R.id.title_textView)).getText().toString());
    }
}
