/*
 * Robolectric tests that drive the app's electricity-number screens against a StubServer on port
 * 18080, created before each test and stopped after it. Each test logs in through
 * HomeJobsTest.mainPage, builds the next screen from the Intent that Screens.nextScreen returns,
 * and answers dialogs that Dialogs finds by their text. It then checks three things: the screen's
 * fields, the server's store through link, and the list cached in ExtendedDataHolder. The holder
 * is cleared in startServer, so a cached list can only come from the current test's own requests.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerEditV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerShareV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1Step1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyIdNubmerV3Activity;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.Store;
import stubserver.StubServer;
import unnamed.HomeFragment;
import unnamed.InputValidator;

/**
 * Electricity numbers (jobs C): adding a number and the dialog its status leads to, verifying a
 * number up to the application screen that opens, and managing the list (delete, nickname,
 * sharing with another member).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the number list has room for its rows
public class ElectricNumberJobsTest {
    /**
     * A new server for every test; stopServer closes it, and link reads its store.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // a fresh process: no member data kept from another test
        ExtendedDataHolder.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    @After
    public void stopServer() {
        // @After runs even when the test fails, so the server is stopped either way.
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so views and listeners exist
     * before the test clicks. Passing the recorded Intent gives the screen the extras its caller
     * set.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when
     * findViewById found nothing.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * String.valueOf turns a missing error into "null", so assertEquals reports a plain mismatch
     * instead of throwing.
     */
    private static String error(TextInputLayout layout) {
        return String.valueOf(layout.getError());
    }

    /**
     * Looks up under the store's monitor so the read does not interleave with code that holds the
     * same lock. It returns null when the member has no link for the number, which the deletion
     * tests check.
     */
    private Store.Link link(String phone, String number) {
        synchronized (server.store) {
            return server.store.member(phone).links.get(number);
        }
    }

    /** The list screen's row of a number, scrolled to and laid out. */
    private static View row(ENubmerListV3Activity list, String number) {
        // The index in electricList is the row's adapter position. Scrolling there makes the
        // RecyclerView lay out that row, so it appears among the visible children scanned below.
        // If the number occurs more than once, the last index scrolled to wins.
        RecyclerView rows = list.dragListView.getRecyclerView();
        for (int i = 0; i < list.electricList.size(); i++) {
            if (number.equals(((Map<?, ?>) list.electricList.get(i)).get("electricNumber"))) {
                rows.scrollToPosition(i);
            }
        }
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final. A row shows the number as formatted by InputValidator.formatBarcode,
        // so the raw number would not match the text.
        View[] found = new View[1];
        Screens.waitUntil("the row of " + number, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (InputValidator.formatBarcode(number).equals(text(row.findViewById(R.id.custNo_textView)))) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void addingTheMembersOwnNumberOffersToShareIt() {
        // The demo member's home page must show 12010002345 before the picker is used, so that its
        // number list has been loaded.
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        HomeFragment home = HomeJobsTest.home(page);
        Screens.waitUntil("the home page's number", () -> "12010002345".equals(home.custNoTextView.getTag()));
        home.pickerButton.performClick();
        Dialogs.showing("請選擇電號").findViewById(R.id.add_btn).performClick();
        ENubmerAddV3Activity add = open(ENubmerAddV3Activity.class, Screens.nextScreen(page, ENubmerAddV3Activity.class));

        // The name belongs to the logged-in member, so the server treats the number as verified
        // and the dialog offers sharing.
        add.customNoEditText.setText("12010002361");
        add.nameEditText.setText("王小明");
        add.nicknameEditText.setText("新家");
        add.addButton.performClick();

        // the number's name and ID are the member's: it is verified, and can be shared
        Dialogs.showing("我要共享").findViewById(R.id.send_btn).performClick();
        // Pressing send in the dialog starts the share screen with the new number and type "ADD",
        // and the add screen finishes.
        Intent share = Screens.nextScreen(add, ENubmerShareV3Activity.class);
        assertEquals("12010002361", share.getStringExtra("electricNumber"));
        assertEquals("ADD", share.getStringExtra("type"));
        assertTrue(add.isFinishing());
        assertEquals("新家", link(Session.DEMO_PHONE, "12010002361").nickname);
        // The member's cached list now holds three entries, and the newly added number sits last,
        // at index 2, with verifiedLevel "1".
        List<?> cached = (List<?>) ExtendedDataHolder.getInstance(add).getExtra("electricList", add);
        assertEquals(3, cached.size());
        assertEquals("1", ((Map<?, ?>) cached.get(2)).get("verifiedLevel"));
    }

    @Test
    public void addNumberChecksTheInputsAndShowsTheServersAnswer() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerAddV3Activity add = open(ENubmerAddV3Activity.class, new Intent(page, ENubmerAddV3Activity.class));

        // Each click reports only the first field that fails. The order is: empty number, then
        // empty name, then a name containing a digit. Each error appears on its TextInputLayout.
        add.addButton.performClick();
        assertEquals("電號不得為空白", error(add.customNoLayout));
        add.customNoEditText.setText("12010002362");
        add.addButton.performClick();
        assertEquals("戶名不得為空白", error(add.nameLayout));
        add.nameEditText.setText("黃志偉2");
        add.addButton.performClick();
        assertEquals("戶名需為中英文字", error(add.nameLayout));

        // A name that does not match the number's holder gets the server's mismatch dialog, and no
        // link is stored for the member.
        add.nameEditText.setText("黃小偉");
        add.addButton.performClick();
        Dialogs.showing("電號與戶名不符").findViewById(R.id.ok_btn).performClick();
        assertEquals(null, link(Session.DEMO_PHONE, "12010002362"));

        // another member holds this number verified: it is added, with that notice
        add.nameEditText.setText("黃志偉");
        add.addButton.performClick();
        // The link already exists while the notice is showing, so the add happened before the
        // dialog was dismissed.
        Dialog notice = Dialogs.showing("其他帳號認證完成");
        assertTrue(link(Session.DEMO_PHONE, "12010002362") != null);
        notice.findViewById(R.id.send_btn).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void addingANumberUnderAnotherNameLeadsToTheNameChangeApplication() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerAddV3Activity add = open(ENubmerAddV3Activity.class, new Intent(page, ENubmerAddV3Activity.class));
        // This number is held under a different name. The dialog's send button opens the
        // name-change application with the number, the typed name, and the address taken from the
        // number's data.
        add.customNoEditText.setText("12010002347");
        add.nameEditText.setText("陳大文");
        add.addButton.performClick();

        Dialogs.showing("申請變更用電戶名").findViewById(R.id.send_btn).performClick();
        Intent apply = Screens.nextScreen(add, ApplyFun1Step1V3Activity.class);
        assertEquals("12010002347", apply.getStringExtra("customNo"));
        assertEquals("陳大文", apply.getStringExtra("customName"));
        assertEquals("臺中市西區民權路50號", apply.getStringExtra("customAddr"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void aScannedBillFillsInItsNumberAndName() {
        // The camera feature is declared on the shadowed package manager before any screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerAddV3Activity add = open(ENubmerAddV3Activity.class, new Intent(page, ENubmerAddV3Activity.class));

        add.scanButton.performClick();
        Dialogs.showing("QrCode識別").findViewById(R.id.photo_btn1).performClick();
        Intent scan = Screens.nextScreen(add, ScanV3Activity.class);
        assertEquals("return", scan.getStringExtra("type"));
        // the camera's part: the text of the bill's QR code
        String printed = "https://www.utility.example/newnas/bill?" + VerificationUtil.doSha256UpperCase("12010002347");
        // receiveResult delivers the result to the add screen as if ScanV3Activity had returned
        // RESULT_OK with the rawResult extra.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("rawResult", printed));

        Screens.waitUntil("the number and name filled in", () -> "12010002347".equals(add.customNoEditText.getText().toString())
                && "陳大文".equals(add.nameEditText.getText().toString()));
    }

    @Test
    public void verifyingANumberUnderAnotherNameOpensTheNameChangeApplication() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        HomeFragment home = HomeJobsTest.home(page);
        Screens.waitUntil("the home page's number", () -> "12010002345".equals(home.custNoTextView.getTag()));
        home.pickerButton.performClick();
        // Position 1 is the second number in the picker, 12010002346. Passing a null view still
        // calls the list's item-click listener.
        android.widget.ListView numbers = Dialogs.showing("請選擇電號").findViewById(R.id.number_listView);
        numbers.performItemClick(null, 1, numbers.getItemIdAtPosition(1));
        // moscotLayout3 becoming visible is the home page's prompt to verify the chosen number.
        Screens.waitUntil("the prompt to verify", () -> home.moscotLayout3.getVisibility() == View.VISIBLE);

        home.moscotGoBtn3.performClick();
        Dialogs.showing("用電戶名與會員姓名不同").findViewById(R.id.send_btn).performClick();
        Intent apply = Screens.nextScreen(page, ApplyFun1Step1V3Activity.class);
        assertEquals("12010002346", apply.getStringExtra("customNo"));
        assertEquals("王林美惠", apply.getStringExtra("customName"));
        assertEquals("新北市板橋區文化路一段100號", apply.getStringExtra("customAddr"));
        // The application starts from the main page, which stays open, unlike the add screen,
        // which finishes after its dialog.
        assertFalse(page.isFinishing());
    }

    /** Which way verification goes follows the number's data against the member's: ID, name written otherwise, employer. */
    @Test
    public void verificationFollowsTheNumbersDataAgainstTheMembers() {
        // The other member's list holds three numbers, 12010002363 to 12010002365, and each
        // differs from the member's data in another way. The status button of each row leads to a
        // different dialog.
        MainPageV3Activity page = HomeJobsTest.mainPage(HomeJobsTest.OTHER_PHONE, HomeJobsTest.OTHER_PASSWORD);
        ENubmerListV3Activity list = open(ENubmerListV3Activity.class, new Intent(page, ENubmerListV3Activity.class));

        // same name, another ID number: the ID number application
        row(list, "12010002363").findViewById(R.id.status_btn).performClick();
        Dialogs.showing("身分證字號需變更").findViewById(R.id.send_btn).performClick();
        Intent idApply = Screens.nextScreen(list, ApplyIdNubmerV3Activity.class);
        assertEquals("12010002363", idApply.getStringExtra("customNo"));
        assertEquals("edit", idApply.getStringExtra("type"));

        // the same person with the name written otherwise: the server says what to do
        row(list, "12010002364").findViewById(R.id.status_btn).performClick();
        Dialog status = Dialogs.showing("用電戶名格式不同");
        // find searches every TextView in a dialog's tree. The same dialog therefore also holds
        // the name written with a space, and the identity check shows that it is one dialog rather
        // than two.
        assertTrue(Dialogs.find("黃 志偉") == status);
        status.findViewById(R.id.send_btn).performClick();

        // a company's number: its employer ID is checked, then the employer application
        row(list, "12010002365").findViewById(R.id.status_btn).performClick();
        Dialogs.showing("電號資料有統一編號").findViewById(R.id.send_btn).performClick();
        Intent empApply = Screens.nextScreen(list, ApplyEmpCustStep1V3Activity.class);
        assertEquals("12010002365", empApply.getStringExtra("customNo"));
        // The employer application gets its data in the serializable dataMap extra, whose
        // employerId comes from the number's data.
        assertEquals("24536806", ((Map<?, ?>) empApply.getSerializableExtra("dataMap")).get("employerId"));
    }

    @Test
    public void deletingASelectedNumberRemovesItFromTheMember() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerListV3Activity list = open(ENubmerListV3Activity.class, new Intent(page, ENubmerListV3Activity.class));
        // The first call only waits until the list has loaded that row before edit mode is
        // switched on.
        row(list, "12010002346");

        // In edit mode each row has a checkbox. A checked row is removed only after the
        // confirmation dialog's OK.
        list.editButton.performClick();
        row(list, "12010002346").findViewById(R.id.status_checkbox).performClick();
        list.deleteSelectedButton.performClick();
        Dialogs.showing("是否刪除?").findViewById(R.id.ok_btn).performClick();

        // Deletion must reach both places: the server drops the link, and the screen's list
        // shrinks from two to one. The cache in the holder shrinks to one as well.
        Screens.waitUntil("the number deleted", () -> link(Session.DEMO_PHONE, "12010002346") == null && list.electricList.size() == 1);
        assertEquals(1, ((List<?>) ExtendedDataHolder.getInstance(list).getExtra("electricList", list)).size());
        assertTrue(link(Session.DEMO_PHONE, "12010002345") != null);
    }

    @Test
    public void deletingAllNumbersFoundBySearchKeepsTheOthers() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerListV3Activity list = open(ENubmerListV3Activity.class, new Intent(page, ENubmerListV3Activity.class));
        // Waiting for a row first ensures the full list has loaded before the search narrows it to
        // the single matching number.
        row(list, "12010002345");
        list.searchEditText.setText("12010002346");
        list.searchButton.performClick();

        list.editButton.performClick();
        list.selectAllDeleteButton.performClick();
        // Select-all deletes only the rows the search left, so 12010002345 survives on the server.
        Dialogs.showing("是否要全部刪除?").findViewById(R.id.ok_btn).performClick();
        Screens.waitUntil("the number deleted", () -> link(Session.DEMO_PHONE, "12010002346") == null && list.electricList.isEmpty());

        // an empty search lists the stored numbers again
        list.searchEditText.setText("");
        // Searching with empty text lists the stored numbers again, which leaves only the
        // survivor.
        list.searchButton.performClick();
        assertEquals(1, list.electricList.size());
        assertEquals("12010002345", ((Map<?, ?>) list.electricList.get(0)).get("electricNumber"));
        assertTrue(link(Session.DEMO_PHONE, "12010002345") != null);
    }

    @Test
    public void renamingANumberSavesItsNickname() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerListV3Activity list = open(ENubmerListV3Activity.class, new Intent(page, ENubmerListV3Activity.class));
        // Tapping the row's item_layout opens the edit screen, prefilled with the number's current
        // nickname.
        row(list, "12010002345").findViewById(R.id.item_layout).performClick();
        ENubmerEditV3Activity edit = open(ENubmerEditV3Activity.class, Screens.nextScreen(list, ENubmerEditV3Activity.class));
        EditText nickname = edit.findViewById(R.id.nickname_editText);
        assertEquals("自家", nickname.getText().toString());

        // The "!" fails the nickname check and produces a dialog. The screen stays open and the
        // stored nickname is unchanged.
        nickname.setText("我的家!");
        edit.findViewById(R.id.send_btn).performClick();
        Dialogs.showing("暱稱需為中英文字").findViewById(R.id.ok_btn).performClick();

        nickname.setText("我的家");
        edit.findViewById(R.id.send_btn).performClick();
        // The screen closes only once the update is done. After that, both the server's link and
        // the first cached entry carry the new nickname.
        Screens.waitUntil("the screen closed after the update", edit::isFinishing);
        assertEquals("我的家", link(Session.DEMO_PHONE, "12010002345").nickname);
        Map<?, ?> first = (Map<?, ?>) ((List<?>) ExtendedDataHolder.getInstance(edit).getExtra("electricList", edit)).get(0);
        assertEquals("我的家", first.get("nickname"));
    }

    @Test
    public void sharingAVerifiedNumberWithAnotherMemberAndTakingItBack() {
        MainPageV3Activity page = HomeJobsTest.mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        ENubmerListV3Activity list = open(ENubmerListV3Activity.class, new Intent(page, ENubmerListV3Activity.class));
        row(list, "12010002345").findViewById(R.id.item_layout).performClick();
        ENubmerEditV3Activity edit = open(ENubmerEditV3Activity.class, Screens.nextScreen(list, ENubmerEditV3Activity.class));
        // func_btn opens sharing for the number. An empty_zone that is visible means no member has
        // the number shared yet.
        edit.findViewById(R.id.func_btn).performClick();
        ENubmerShareV3Activity share = open(ENubmerShareV3Activity.class, Screens.nextScreen(edit, ENubmerShareV3Activity.class));
        Screens.waitUntil("the empty list", () -> share.findViewById(R.id.empty_zone).getVisibility() == View.VISIBLE);

        EditText account = share.findViewById(R.id.authNo_editText);
        TextInputLayout accountLayout = share.findViewById(R.id.til_authNo);
        // Three failures come in order: an empty account, a four-digit account, and a well-formed
        // account that has no member, which the server rejects with a dialog.
        share.findViewById(R.id.send_btn).performClick();
        assertEquals("會員帳號不可為空", error(accountLayout));
        account.setText("0912");
        share.findViewById(R.id.send_btn).performClick();
        assertEquals("會員帳號格式錯誤", error(accountLayout));
        account.setText("0900000000");
        share.findViewById(R.id.send_btn).performClick();
        Dialogs.showing("被授權帳號尚未註冊會員").findViewById(R.id.ok_btn).performClick();

        // Sharing with the other member lists that member's name. The server records the demo
        // member as authorizedBy on the other member's link.
        account.setText(HomeJobsTest.OTHER_PHONE);
        share.findViewById(R.id.send_btn).performClick();
        Screens.waitUntil("the member in the list", () -> share.findViewById(R.id.name_textView) != null
                && "黃志偉".equals(text(share.findViewById(R.id.name_textView))));
        assertEquals(Session.DEMO_PHONE, link(HomeJobsTest.OTHER_PHONE, "12010002345").authorizedBy);

        // The row's del_btn withdraws the share, so the list is empty again and the other member
        // no longer has the link.
        share.findViewById(R.id.del_btn).performClick();
        Screens.waitUntil("the list empty again", () -> share.findViewById(R.id.empty_zone).getVisibility() == View.VISIBLE);
        assertEquals(null, link(HomeJobsTest.OTHER_PHONE, "12010002345"));
    }
}
