/*
 * Robolectric tests for outage and equipment fault reports and the service-office list, driving
 * the app's real screens against a StubServer on port 18080. Each test starts from the same setup:
 * a fresh server, a GPS fix, a signed-in demo member and the member's numbers held in
 * ExtendedDataHolder. Screens are opened one after another from the Intent each one starts.
 * Outcomes are checked on the result screens and on the reports the server has stored. The helpers
 * here open screens, pick values in dialogs, read the newest error dialog and fetch the last
 * stored report.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import com.google.android.material.textfield.TextInputLayout;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.google.android.gms.maps.model.LatLng;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MoreV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutConfirmV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutResultV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutTab1Step1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutTab1V3Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.ApplyBlackoutMapFragment;
import unnamed.BlackoutAddressFragment;
import unnamed.BlackoutEquipmentFragment;
import unnamed.ServiceMapFragment;

/** H: outage and fault reports - by number, by address, from the map, abnormal equipment - and the outage lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, FusedLocationStandIn.class, MapsStandIn.class, MapsStandIn.Map.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location", "com.google.android.gms.maps"})
public class BlackoutJobsTest {
    // Started before and stopped after every test, so reports stored by one test never reach the
    // next; tests read its store directly.
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // The server comes first because signing in and the main page's requests go to it.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // Location is granted and a fix simulated before any screen opens, so screens that ask for
        // the position at start already get it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This latitude is the one the equipment report test later expects to find in the stored
        // report.
        gpsFix(25.0302, 121.5190);
        Intent main = Session.logInDemoMember();
        // The main page is opened only so that it loads the member's numbers and data into the
        // shared holder.
        MainPageV3Activity mainPage = Robolectric.buildActivity(MainPageV3Activity.class, main).setup().get();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage);
        // Blocking here means every test starts with both extras present, so the number picker and
        // the prefilled contact on the confirm screen have their data.
        Screens.waitUntil("the member's numbers", () -> store.hasExtra("electricList") && store.hasExtra("memberData"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Enables the GPS provider and then hands LocationManager a single fix; the provider must be
    // enabled first for the simulated location to count as a GPS one.
    private static void gpsFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current time so the fix reads as a fresh one, not an old one.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    // setup() runs the activity through create, start and resume, so its views exist and its
    // start-up requests have been issued when this returns.
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Screens.nextScreen gives the Intent that `from` started for the given screen; that Intent is
    // then used to open the screen.
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(Screens.nextScreen(from, type), type);
    }

    /** The report screen of one type, opened from the blackout home screen's button. */
    private static ApplyBlackoutTab1Step1V3Activity reportScreen(int button) {
        // The home screen needs no extras, so an empty Intent is enough; `button` chooses the
        // report type (number, address or map).
        ApplyBlackoutTab1V3Activity home = open(new Intent(), ApplyBlackoutTab1V3Activity.class);
        home.findViewById(button).performClick();
        return next(home, ApplyBlackoutTab1Step1V3Activity.class);
    }

    /** The message of the newest error dialog that shows one. */
    private static String dialogMessage() {
        // Walks from the newest dialog back to the oldest and takes the first that both has the
        // shared message view and is still showing. Dismissed dialogs and dialogs with another
        // layout are skipped, and null comes back when none qualifies.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView msg = shown.get(i).findViewById(R.id.msg_textView);
            if (msg != null && shown.get(i).isShowing()) {
                return msg.getText().toString();
            }
        }
        return null;
    }

    private void waitForDialog(String text) {
        // Compares with text.equals(...) so a null result from dialogMessage, when no dialog is
        // showing yet, just keeps the wait going instead of throwing.
        Screens.waitUntil("the message " + text, () -> text.equals(dialogMessage()));
    }

    /** Sends the report with the contact the screen fills in for the member; returns the result screen. */
    private ApplyBlackoutResultV3Activity confirm(Activity from) {
        ApplyBlackoutConfirmV3Activity confirm = next(from, ApplyBlackoutConfirmV3Activity.class);
        // The contact name must already be filled in from the member's data before anything is
        // sent; a blank field here fails the test.
        assertEquals("王小明", ((EditText) confirm.findViewById(R.id.name_editText)).getText().toString());
        confirm.findViewById(R.id.send_btn).performClick();
        return next(confirm, ApplyBlackoutResultV3Activity.class);
    }

    private JSONObject lastReport() {
        // Locked on the store because the server adds reports from its own threads; the newest
        // report is at the end of the list, and with an empty list get(-1) throws.
        synchronized (server.store) {
            return server.store.blackoutReports.get(server.store.blackoutReports.size() - 1);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void reportsAnOutageForABoundNumber() {
        ApplyBlackoutResultV3Activity result = reportBoundNumber();

        View item = ((ViewGroup) result.findViewById(R.id.item_layout)).getChildAt(0);
        JSONObject report = lastReport();
        // The application number on the result screen has to match the one the server issued for
        // the stored report, which ties the screen to this exact report.
        assertEquals(report.optString("applNo"), text(item, R.id.applNo_textView));
        assertEquals("12010002345", report.optString("customNo"));
        assertEquals("王小明", report.optString("contactName"));
        assertEquals("已受理您的停電報修，將儘速派員處理", text(item, R.id.status_textView));
    }

    /** Ticks the member's first number in the picker and reports it. */
    private ApplyBlackoutResultV3Activity reportBoundNumber() {
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn1);
        step1.findViewById(R.id.picker_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.number_listView);
        // The row view is built straight from the adapter rather than taken from the ListView,
        // because the list may not have been laid out yet.
        View row = list.getAdapter().getView(0, null, list);
        // Dashes are stripped because the picker shows the number in a grouped form, while the
        // check is against the plain eleven digits.
        assertEquals("12010002345", ((TextView) row.findViewById(R.id.custNo_textView)).getText().toString().replace("-", ""));
        ((CheckBox) row.findViewById(R.id.status_checkbox)).performClick();
        picker.findViewById(R.id.add_btn).performClick();
        ViewGroup rows = step1.findViewById(R.id.enumber_ListView);
        // Only after the picked number appears as one row on the report screen does the send
        // button have something to send.
        Screens.waitUntil("the number's row", () -> rows.getChildCount() == 1);

        step1.findViewById(R.id.send_btn).performClick();
        return confirm(step1);
    }

    /** Picks the entry in a picker dialog (city, town, road, house number) and confirms it. */
    private static void pick(String entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // Finds the entry among the picker's displayed labels, and the assertion fails the test if
        // it is missing. The index is then used as the picker's value.
        int index = java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(entry);
        assertTrue(entry + " offered", index >= 0);
        picker.setValue(index);
        dialog.findViewById(R.id.ok_btn).performClick();
    }

    @Test
    public void reportsAnOutageByAddress() {
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn2);
        BlackoutAddressFragment form = (BlackoutAddressFragment) step1.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Each address level is loaded after the level above has been picked, so every pick is
        // preceded by a wait for the next list to fill.
        Screens.waitUntil("the cities", () -> form.cityList.size() > 0);
        step1.findViewById(R.id.addr1_btn).performClick();
        pick("臺北市");
        Screens.waitUntil("the towns", () -> form.townList.size() > 0);
        step1.findViewById(R.id.addr2_btn).performClick();
        pick("中正區");
        Screens.waitUntil("the roads", () -> form.roadList.size() > 0);
        step1.findViewById(R.id.addr3_btn).performClick();
        pick("羅斯福路一段");
        // The road holds three addresses; typing the house number next narrows these to one
        // suggestion.
        Screens.waitUntil("the addresses on the road", () -> form.custList.size() == 3);

        // the member types the house number and picks the one suggestion left (the drop-down's item click)
        AutoCompleteTextView number = step1.findViewById(R.id.addr4_editText);
        number.setText("5");
        Screens.waitUntil("the suggestion", () -> number.getAdapter().getCount() == 1);
        assertEquals("5號", ((Map<?, ?>) number.getAdapter().getItem(0)).get("custExtAddr"));
        // The item-click listener is called directly with position 0, because the drop-down popup
        // is never shown; the views passed in are null.
        number.getOnItemClickListener().onItemClick(null, null, 0, 0);

        step1.findViewById(R.id.send_btn).performClick();
        ApplyBlackoutResultV3Activity result = confirm(step1);

        JSONObject report = lastReport();
        assertEquals("12010002350", report.optString("customNo"));
        // A report made by address is stored with notifyType "A", and it is tied to the account
        // number found for the picked house.
        assertEquals("A", report.optString("notifyType"));
        View item = ((ViewGroup) result.findViewById(R.id.item_layout)).getChildAt(0);
        // The result row shows the full address put together from city, town, road and house
        // number.
        assertEquals("臺北市中正區羅斯福路一段5號", text(item, R.id.content_text2));
        assertEquals(report.optString("applNo"), text(item, R.id.applNo_textView));
    }

    /** Long-presses a point on the map of the report-by-map screen. */
    private static ApplyBlackoutTab1Step1V3Activity pressOnMap(double lat, double lng) {
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn3);
        ApplyBlackoutMapFragment map = (ApplyBlackoutMapFragment) step1.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The long press is sent only once the map is ready and the fragment has a position;
        // before that there would be no map to receive it.
        Screens.waitUntil("the map and the GPS fix", () -> map.googleMap != null && map.currentLatLng != null);
        MapsStandIn.longPress(new LatLng(lat, lng));
        return step1;
    }

    @Test
    public void reportsAnOutageFromThePointPickedOnTheMap() {
        // This point, close to the GPS fix, resolves to the road whose house numbers the test then
        // picks from.
        ApplyBlackoutTab1Step1V3Activity step1 = pressOnMap(25.03025, 121.5190);
        TextView road = step1.findViewById(R.id.addr3_textView);
        Screens.waitUntil("the road at the point", () -> "臺北市中正區羅斯福路一段".equals(road.getText().toString()));

        // On the map screen the house number is chosen from a picker dialog, not typed as on the
        // address screen.
        step1.findViewById(R.id.addr4_btn).performClick();
        pick("5號");
        step1.findViewById(R.id.send_btn).performClick();
        ApplyBlackoutResultV3Activity result = confirm(step1);

        JSONObject report = lastReport();
        assertEquals("12010002350", report.optString("customNo"));
        View item = ((ViewGroup) result.findViewById(R.id.item_layout)).getChildAt(0);
        assertEquals(report.optString("applNo"), text(item, R.id.applNo_textView));
    }

    /** The camera is a device: the test writes the photo it would take and hands back its result. */
    @Test
    public void reportsAbnormalEquipmentWithAPhotoAndTheGpsFix() throws Exception {
        // The device is made to report a camera, so the screen offers to take a photo.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ApplyBlackoutTab1V3Activity home = open(new Intent(), ApplyBlackoutTab1V3Activity.class);
        home.findViewById(R.id.tab_btn2).performClick();
        ApplyBlackoutTab1Step1V3Activity step1 = next(home, ApplyBlackoutTab1Step1V3Activity.class);
        BlackoutEquipmentFragment form = (BlackoutEquipmentFragment) step1.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The equipment form needs its own position before sending, because the stored report
        // carries the coordinates.
        Screens.waitUntil("the GPS fix", () -> form.currentLatLng != null);

        ((EditText) step1.findViewById(R.id.note_editText)).setText("電線桿傾斜");
        step1.findViewById(R.id.photo1_btn).performClick();
        // Tapping the photo button must start the image-capture Intent; that Intent is kept so the
        // result can be delivered against it.
        Intent camera = shadowOf(step1).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // The photo is written where the screen reads it back, as a small grey JPEG, before the
        // result is delivered; the result Intent carries no data.
        try (FileOutputStream out = new FileOutputStream(new File(step1.getFilesDir(), "image_upload.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(step1).receiveResult(camera, Activity.RESULT_OK, null);
        // A non-empty encoded image shows the screen read the file when the result came back.
        assertTrue(form.encodedImage1.length() > 0);

        step1.findViewById(R.id.send_btn).performClick();
        ApplyBlackoutResultV3Activity result = confirm(step1);

        JSONObject report = lastReport();
        assertEquals("電線桿傾斜", report.optString("note"));
        // Matches the fix set up before each test, within 1e-6 degrees.
        assertEquals(25.0302, report.optDouble("latitude"), 1e-6);
        // Read from the whole window because this result screen shows the application number
        // outside an item list.
        assertEquals(report.optString("applNo"), text(result.getWindow().getDecorView(), R.id.applNo_textView));
    }

    /** Typing a number shows what is known: a planned work on its feeder, or the incident there. */
    @Test
    public void typedNumberShowsPlannedWorksAndIncidentsOnItsFeeder() {
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn1);
        View zone = step1.findViewById(R.id.single_zone);
        EditText number = step1.findViewById(R.id.customNo_editText);
        ViewGroup info = zone.findViewById(R.id.info_layout);
        // Typing a number is enough to trigger the lookup; no button is pressed. The first number
        // has a planned work on its feeder.
        number.setText("12010002346");
        Screens.waitUntil("the planned work", () -> info.getChildCount() > 0);
        assertEquals("W1140601", text(info.getChildAt(0), R.id.content1_textView));
        assertEquals("配合道路拓寬工程，線路遷移停電施工", text(info.getChildAt(0), R.id.content11_textView));

        // The same field is reused: the second number's feeder has an incident, so the same info
        // area is refilled with its status.
        number.setText("12010002347");
        Screens.waitUntil("the incident", () -> "事故停電".equals(text(zone, R.id.info_textView)));
        assertEquals("搶修中", text(info.getChildAt(0), R.id.content2_textView));
        assertEquals(View.VISIBLE, zone.getVisibility());
    }

    /** A report opens an incident on the feeder; the next report there joins it, and the lookup shows it. */
    @Test
    public void laterReportsOnTheSameFeederJoinTheOpenIncident() {
        // The first report opens the incident that the second report is meant to join.
        reportBoundNumber();
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn1);
        EditText number = step1.findViewById(R.id.customNo_editText);
        number.setText("12010002350");
        View zone = step1.findViewById(R.id.single_zone);
        // Sending waits until the screen shows the open incident for the second number, so the
        // report goes in while that incident is known.
        Screens.waitUntil("the open incident", () -> "停電通報".equals(text(zone, R.id.info_textView)));

        step1.findViewById(R.id.send_btn).performClick();
        ApplyBlackoutResultV3Activity result = confirm(step1);
        View item = ((ViewGroup) result.findViewById(R.id.item_layout)).getChildAt(0);
        // The result message says the report was merged into the open case, not accepted as a new
        // one.
        assertEquals("本區域停電通報已派員處理，已併案處理", text(item, R.id.status_textView));
    }

    @Test
    public void numberReportNeedsANumberAndWarnsOfArrears() {
        ApplyBlackoutTab1Step1V3Activity step1 = reportScreen(R.id.link_btn1);
        // The first send has no number ticked or typed and must be refused.
        step1.findViewById(R.id.send_btn).performClick();
        waitForDialog("請至少選取一筆電號或自行輸入電號");
        EditText number = step1.findViewById(R.id.customNo_editText);
        // Seven digits is too short for an account number and must give the input-error message.
        number.setText("1201000");
        step1.findViewById(R.id.send_btn).performClick();
        // Each refusal keeps the member on this screen; the next step reuses it.
        waitForDialog("電號輸入錯誤");

        // two unpaid bills: the cut may be for arrears; the member may still go on
        number.setText("12010002349");
        step1.findViewById(R.id.send_btn).performClick();
        waitForDialog("經查電號：12010002349有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認");
        // Accepting the arrears warning still leads on to the confirm screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ApplyBlackoutConfirmV3Activity confirm = next(step1, ApplyBlackoutConfirmV3Activity.class);

        TextInputLayout name = confirm.findViewById(R.id.til_name);
        ((EditText) confirm.findViewById(R.id.name_editText)).setText("");
        confirm.findViewById(R.id.send_btn).performClick();
        assertEquals("聯絡姓名不可為空", String.valueOf(name.getError()));
        ((EditText) confirm.findViewById(R.id.name_editText)).setText("Wang 2");
        confirm.findViewById(R.id.send_btn).performClick();
        assertEquals("聯絡姓名需為中英文字", String.valueOf(name.getError()));
        synchronized (server.store) {
            // Neither refused send stored a report.
            assertTrue(server.store.blackoutReports.isEmpty());
        }
    }

    @Test
    public void addressWithArrearsAsksBeforeReporting() {
        // A point just south of the one used for the outage report; its addresses include the
        // house with unpaid bills.
        ApplyBlackoutTab1Step1V3Activity step1 = pressOnMap(25.03015, 121.5190);
        TextView road = step1.findViewById(R.id.addr3_textView);
        // Any road text means the point was resolved; the exact road name is not checked here.
        Screens.waitUntil("the road at the point", () -> road.getText().length() > 0);
        step1.findViewById(R.id.addr4_btn).performClick();
        pick("3號");
        step1.findViewById(R.id.send_btn).performClick();
        // The address warning names no account number, unlike the number report's warning.
        waitForDialog("經查此地址有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認");
    }

    @Test
    public void equipmentReportNeedsAPhotoAndLocationServices() {
        ApplyBlackoutTab1V3Activity home = open(new Intent(), ApplyBlackoutTab1V3Activity.class);
        home.findViewById(R.id.tab_btn2).performClick();
        ApplyBlackoutTab1Step1V3Activity step1 = next(home, ApplyBlackoutTab1Step1V3Activity.class);
        ((EditText) step1.findViewById(R.id.note_editText)).setText("變壓器冒煙");
        // Sending with a note but no photo is refused before anything else is checked.
        step1.findViewById(R.id.send_btn).performClick();
        waitForDialog("請至少新增一張圖片");

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the equipment tab must not even open its form.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ApplyBlackoutTab1V3Activity again = open(new Intent(), ApplyBlackoutTab1V3Activity.class);
        again.findViewById(R.id.tab_btn2).performClick();
        waitForDialog("定位服務尚未開啟，無法進行報修作業");
        // No screen was started after the location-off dialog.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The service offices, nearest to the member's GPS fix first; a search narrows them by name. */
    @Test
    public void listsServiceOfficesNearestFirstAndFindsThemByName() {
        MoreV3Activity more = open(new Intent(), MoreV3Activity.class);
        // the news tab has loaded before the member turns to the offices
        Screens.awaitRequests();
        more.findViewById(R.id.type_btn2).performClick();
        Screens.waitUntil("the offices tab", () -> more.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ServiceMapFragment);
        ServiceMapFragment offices = (ServiceMapFragment) more.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for three things together: the member's position, all four offices and the
        // distance added to the first entry, since the distances are only present once sorting by
        // position has run.
        Screens.waitUntil("the offices by distance", () -> offices.location != null && offices.allPlaces.size() == 4
                && ((Map<?, ?>) offices.allPlaces.get(0)).containsKey("distance"));
        List<String> order = new java.util.ArrayList<>();
        for (Object o : offices.allPlaces) {
            order.add(((Map<?, ?>) o).get("placeId").toString());
        }
        // Nearest first from the GPS fix set before each test gives this order of office ids.
        assertEquals(java.util.Arrays.asList("S01", "S02", "S03", "S04"), order);
        // The list on screen has one group per office.
        assertEquals(4, offices.serviceList.getExpandableListAdapter().getGroupCount());

        more.findViewById(R.id.tab_btn2).performClick();
        ((EditText) more.findViewById(R.id.placeName_editText)).setText("高雄");
        more.findViewById(R.id.send_btn).performClick();
        // The search runs on the same fragment's list, which drops to the single office whose name
        // matches.
        assertEquals(1, offices.allPlaces.size());
        assertEquals("高雄區營業處", ((Map<?, ?>) offices.allPlaces.get(0)).get("groupName"));
    }
}
