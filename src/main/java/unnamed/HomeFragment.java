/*
 * Builds the home screen for the user's electric numbers: it inflates the layout, routes most
 * button taps through one onClick switch, and loads banners, news and the selected number's bill
 * from the server. The number list comes from the cache store through GlobalVariable.
 * refreshElectricView picks one entry as selectedElectric, fills the customer block, chooses the
 * visible promo and feature layouts from verifiedLevel and the ami flag, and then calls loadBill.
 * Bill results go into the views and back into selectedElectric, and the pay button later reads
 * tags left on the status view. Payment and AMI feature taps first ask
 * requestMaintainAnnouncement, whose MaintainResponseHandler decides whether
 * dispatchMaintainAction runs.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestBuilder;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.LoopPagerAdapter;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.OnItemClickListener;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.RollPagerView;
import com.renratix.mobilecounter.android.app.tool.view.RoundRectCornerImageView;
import com.renratix.mobilecounter.android.app.v2.NewsDetailActivity;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainBannerInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

/**
 * One instance acts as the click listener for every view registered with setOnClickListener(this)
 * in initViews. Each tap is routed by view id in onClick.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "Lu";

    /**
     * Set in onAttach. The methods below use getActivity() instead, so they depend on the fragment
     * being attached rather than on this field.
     */
    public Activity activity;

    public LinearLayout authLayout;
    public View custLayout;
    public View amiLayout;
    public View billLayout;

    public TextView billMonthTextView;
    public TextView billPeriodTextView;
    public TextView billInfoTextView;
    public TextView billAmtTextView;
    public TextView billDuedayTextView;
    public TextView billDueValueTextView;
    public TextView billStatusTextView;
    public TextView billBankTextView;
    public TextView multiBillTextView;

    public View billInfoLayout1;
    public View billInfoLayout2;
    public View billInfoLayout3;

    public TextView billKwTextView;
    public TextView billLastMonthKwTextView;
    public TextView billLastYearKwTextView;
    public View infoLayout;
    public View bankInfoLayout;
    public LinearLayout moscotMoreBtn;

    public TextView ctrClassTypeTextView;
    public TextView ctrClassTypeTextView2;
    public TextView custNameTextView;
    public TextView custAddrTextView;
    public TextView custNoTextView;
    public TextView nicknameTextView;
    public TextView outageIdTextView;

    /**
     * Ids of the six AMI feature buttons. initViews clears the list before refilling it, so a
     * rebuilt view does not register duplicates.
     */
    public ArrayList<Integer> amiButtonIds = new ArrayList<>();
    /**
     * Created and started in initViews. onPause, onResume and onDetach call stop or start on it
     * directly, so initViews must have run before any of those callbacks.
     */
    public AnimationDrawable amiAnimation;

    public View custFlagImage;
    public View amiFlagView;
    public View moscotLayout1;
    public View moscotLayout2;
    public View moscotLayout3;
    public View custFlagText;
    public Button moscotGoBtn1;
    public Button moscotGoBtn2;
    public Button moscotGoBtn3;

    public TextView lineXAxisTextView;
    public TextView lineYAxisTextView;
    public SeekBar seekBar;

    public LinearLayout pickerButton;
    public LinearLayout amiButton;
    public ImageView eyeOpenImage, eyeCloseImage;

    public RollPagerView bannerPager;
    public View rootView;

    /**
     * Shared by loadBill and loadNews. Each request shows it before sending and dismisses it in
     * both the response and the login-timeout callbacks.
     */
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    public ExtendedDataHolder cacheStore;

    /**
     * Keeps the current selection across refreshElectricView calls. Together with the saved
     * "customNo" preference, it decides which list entry becomes selectedElectric.
     */
    public String selectedCustomNo = "";
    /**
     * Points at a map inside electricList, not a copy. loadBill writes "lastTotalAmount" into it,
     * and the AMI pages read that value back.
     */
    public HashMap selectedElectric;

    /**
     * Starts empty in the constructor and is replaced by the sorted list whenever the cache store
     * has "electricList". An empty list means no number is bound.
     */
    public ArrayList electricList;
    public ArrayList<Map> newsList;

    /**
     * Parallel to electricLabels: index i of both arrays describes entry i of electricList after
     * refreshElectricView.
     */
    public String[] electricNumbers = {""};
    public String[] electricLabels = {""};
    /**
     * Backs the picker dialog's adapter. The dialog clears and refills this same list, and then
     * calls notifyDataSetChanged so the adapter shows the new contents.
     */
    public ArrayList<Map> filteredElectricList = new ArrayList();

    /**
     * An alpha of 25 out of 255 gives about 10% opacity, so these are faint tints of the solid
     * colors declared below.
     */
    public int colorTealAlpha = Color.argb(25, 0, 120, 110);
    public int colorOrangeAlpha = Color.argb(25, 254, 151, 0);
    public int colorDeepOrangeAlpha = Color.argb(25, 255, 108, 0);
    public int colorLightOrangeAlpha = Color.argb(25, 255, 192, 100);
    public int colorMintAlpha = Color.argb(255, 146, 222, 139);

    public int colorOrange = Color.rgb(254, 151, 0);
    public int colorDeepOrange = Color.rgb(255, 108, 0);
    public int colorLightOrange = Color.rgb(255, 192, 100);
    public int colorDarkTealAlpha = Color.argb(255, 2, 129, 116);
    public int colorDarkTeal = Color.rgb(2, 129, 116);
    public String emptyText = "";
    public int colorWhite = Color.rgb(255, 255, 255);

    /**
     * Looked up in applyHighlightTexts. That method sets styled text on info11, info12, info22 and
     * info32.
     */
    public TextView info11TextView, info12TextView, info21TextView, info22TextView, info31TextView, info32TextView;


    /**
     * Starting with an empty list lets the size checks in loadBill, getSelectedCustomNo and
     * loadElectricList run before any cache load.
     */
    public HomeFragment() {
        this.electricList = new ArrayList();
    }

    /**
     * Chooses between moscotLayout2 and moscotLayout3 for a number that is neither verifiedLevel
     * 1, 9 nor -1. It compares the member's username from cached "memberData" with the number's
     * electricName, and then checks whether idNumberSha or employerId is non-empty. Every value is
     * read with toString(), so a missing key throws.
     */
    private void updateAuthVisibility() {

        String isAuthority = selectedElectric.get("idNumberSha").toString();
        String isVerify = selectedElectric.get("employerId").toString();

        String electricName = selectedElectric.get("electricName").toString();

        Map memberData;
        memberData = (Map) cacheStore.getExtra("memberData", getActivity());

        String memberName = memberData.get("username").toString();
        ArrayList empIdList = (ArrayList) memberData.get("empIdList");

        String idNumber = memberData.get("idNumber").toString();

        // With no member name on file, it asks the user to update it and returns before touching
        // either layout, so both keep whatever visibility they had.
        if (memberName.equals("")) {
            ElectricDialogs.showMemberUpdateDialog(getActivity(), "會員姓名");
            return;
        }

        // Both layouts are hidden first, so the branches below leave exactly one of them visible.
        moscotLayout2.setVisibility(View.GONE);
        moscotLayout3.setVisibility(View.GONE);

        // Same name: a non-empty idNumberSha shows layout 3, else a non-empty employerId shows
        // layout 2, else layout 3. Different name: a non-empty employerId shows layout 2,
        // otherwise layout 3.
        if (memberName.equals(electricName)) {
            if (!isAuthority.equals("")) {
                try {
                    moscotLayout3.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            } else if (!isVerify.equals("")) {
                moscotLayout2.setVisibility(View.VISIBLE);
            } else {
                moscotLayout3.setVisibility(View.VISIBLE);
            }
        } else {
            if (!isVerify.equals("")) {
                moscotLayout2.setVisibility(View.VISIBLE);
            } else {
                moscotLayout3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point for rebuilding the number-dependent part of the screen. It is called from
     * initViews and from reload.
     */
    private void loadElectricList() {

        /** Load all eNumbers */
        boolean hasElectricList = cacheStore.hasExtra("electricList");
        // The list is reloaded only when the cache holds one. Otherwise the previous electricList,
        // initially empty, is kept.
        if (hasElectricList) {
            electricList = globalVariable.getSortedElectricList(getActivity());
        }

        String customNo = globalVariable.getStringPreference("goToUpdate", getActivity());

        // With no numbers, only the info block and the first promo layout stay visible. The bill,
        // customer, AMI and other promo layouts are hidden.
        if (electricList.size() == 0) {
            billLayout.setVisibility(View.GONE);
            custLayout.setVisibility(View.GONE);

            infoLayout.setVisibility(View.VISIBLE);
            amiLayout.setVisibility(View.GONE);

            moscotLayout1.setVisibility(View.VISIBLE);

            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);
        } else {
            // refreshElectricView reloads the sorted list itself and then selects an entry and
            // loads its bill.
            refreshElectricView();
        }
    }

    /**
     * Fetches the banner list, caches it under "bannerList" and starts the pager. The callback
     * uses getActivity() and getResources(), so it expects the fragment to still be attached when the
     * response arrives.
     */
    private void loadBanners() {
        // The banner request sends an empty body. Only the access token identifies the caller.
        Map callbackData = new HashMap();
        RequestTask apiRequest = new RequestTask();
        String api = "common/banners";

        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        apiRequest.execute("POST", api, accessToken, callbackData, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map json) {
                try {
                    // A response without a "code" fails to unbox here, and the catch below then
                    // shows the generic error with the API path.
                    Integer code = (Integer) json.get("code");
                    if (code != 1) {
                        String message = json.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    } else {
                        ArrayList banners = (ArrayList) json.get("data");
                        cacheStore.putExtra("bannerList", banners, getActivity());
                        // The adapter holds the same banner list that the click listener reads by
                        // position, so both use the same indexes.
                        BannerAdapter pagerAdapter = new BannerAdapter(bannerPager, banners);
                        bannerPager.setAdapter(pagerAdapter);
                        AccessibilityManager am= (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        boolean isAccessibilityEnabled = am.isEnabled();
                        if (isAccessibilityEnabled) {
                            bannerPager.resume();
                        }
                        // Rolling starts whether or not accessibility is on. When it is on,
                        // resume is called twice.
                        bannerPager.resume();

                        bannerPager.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(int pos) {

                                // Banners with an empty linkUrl are not clickable in effect: the
                                // tap is ignored.
                                String link = ((Map) banners.get(pos)).get("linkUrl").toString();
                                if (link.length() > 0) {
                                    // Links that contain the literal host string always open in an
                                    // external ACTION_VIEW activity, whatever the isOpenBrowser
                                    // flag says.
                                    if (link.contains("www.facebook.com")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(intent);
                                    } else {
                                        // The boolean resource decides whether other links open
                                        // externally or inside MainBannerInfoV3Activity, which
                                        // gets the url, a fixed title and "fillWidth".
                                        boolean isOpenBrowser = getResources().getBoolean(R.bool.isOpenBrowser);
                                        if (isOpenBrowser) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(getActivity(), MainBannerInfoV3Activity.class).putExtra("type", "login").putExtra("url", link).putExtra("title", "活動資訊").putExtra("fillWidth", "true");
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // An error dialog is shown only while the fragment is added, because
                    // getActivity() and getResources() need an attached fragment.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-" + api);
                    }
                }
            }

            @Override
            public void loginTimeOut(Map json) {

            }
        });
    }

    /**
     * Requests the bill summary for the number shown in custNoTextView and fills the bill card. On
     * success it also records lastTotalAmount in selectedElectric, tags the status view for the
     * pay flow and may trigger showUnpaidBill.
     */
    private void loadBill() {

        // No bound numbers means selectedElectric may be null, so it returns before reading it.
        if (electricList.size() == 0) {
            return;
        }

        String bindErrorLevel = selectedElectric.get("verifiedLevel").toString();
        String outageId = selectedElectric.get("outageId").toString();
        // A number with verifiedLevel "-1" gets no bill request. refreshElectricView already hides
        // billLayout for it.
        if ("-1".equals(bindErrorLevel)) {
            return;
        }

        // Shown before the request. Both callbacks dismiss it, even when the response handling
        // throws.
        loadingDialog.show();
        Map callbackData = new HashMap();

        callbackData.put("deviceId", globalVariable.getAndroidId());
        // The tag holds the raw number set by refreshElectricView, while the view's text holds the
        // barcode-formatted form. This works only because refreshElectricView sets the tag before
        // calling loadBill.
        callbackData.put("customNo", custNoTextView.getTag().toString());
        RequestTask apiRequest = new RequestTask();
        String api = "api/home/bills";
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        apiRequest.execute("POST", api, accessToken, callbackData, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map json) {
                try {

                    // Any code other than 1 shows the server message and resets the card to its
                    // labels, with empty values and "no data" accessibility descriptions.
                    Integer code = (Integer) json.get("code");
                    if (code != 1) {
                        String message = json.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                        // This reset does not clear billAmtTextView's content description, which
                        // the exception path below does clear.
                        billMonthTextView.setText("應繳金額");
                        billPeriodTextView.setText("計費期間 ");
                        billAmtTextView.setText("");
                        billDuedayTextView.setText("繳費期限");
                        billDueValueTextView.setText("");
                        billKwTextView.setText("");
                        billLastMonthKwTextView.setText("");
                        billLastYearKwTextView.setText("");

                        billStatusTextView.setText("");
                        billStatusTextView.setTag("");
                        bankInfoLayout.setVisibility(View.GONE);

                        ctrClassTypeTextView.setText("");
                        ctrClassTypeTextView2.setText("");
                        multiBillTextView.setVisibility(View.GONE);

                        billInfoLayout1.setContentDescription("無帳單資料");
                        billInfoLayout2.setContentDescription("無用電量資料");
                        billInfoLayout3.setContentDescription("無用電量資料");

                    } else {

                        // On success every field is read with get(...).toString() except bankName
                        // and ctrClassType. A missing key throws and lands in the catch reset.
                        Map data = (Map) json.get("data");

                        String status = data.get("status").toString();
                        String bankChargeDate = data.get("bankChargeDate").toString();
                        String bankName = String.valueOf(data.get("bankName"));
                        String lastTotalAmount = data.get("lastTotalAmount").toString();
                        String ctrClassType = String.valueOf(data.get("ctrClassType"));

                        // Stored in the shared map so that openAmiPage and openAmiFunction can
                        // pass it on. Before any successful bill load they send "0".
                        selectedElectric.put("lastTotalAmount", lastTotalAmount);

                        String x1 = data.get("chargeDateText").toString();
                        billMonthTextView.setText(x1 + "應繳金額");
                        billPeriodTextView.setText("計費期間 " + data.get("period").toString());

                        StringBuffer x3 = new StringBuffer();
                        x3.append(x1 + "應繳金額,(計費期間 " + data.get("period").toString() + "),");
                        // Builds the screen-reader description for the amount block. The bank name
                        // is added only when non-empty, and the status only when it does not
                        // contain "未繳".
                        x3.append(data.get("currentAmount").toString() + "元," + data.get("collName") + InputValidator.formatDate(String.valueOf(data.get("collDate"))));
                        if (!bankName.equals("")) {
                            x3.append(",扣款金融單位:" + bankName);
                        }
                        if (!status.contains("未繳")) {
                            x3.append(",繳費狀態:" + status);
                        }
                        billInfoLayout1.setContentDescription(x3.toString());

                        billAmtTextView.setText(data.get("currentAmountText").toString());
                        billDuedayTextView.setText(String.valueOf(data.get("collName")));
                        billDueValueTextView.setText(InputValidator.formatDate(String.valueOf(data.get("collDate"))));


                        String x2 = ctrClassType + "用電量本期計費" + data.get("kwh").toString() + "度";
                        billInfoLayout2.setContentDescription(x2);
                        billKwTextView.setText(data.get("kwh").toString());
                        billLastMonthKwTextView.setText(data.get("theLast2Kwh").toString());
                        billLastYearKwTextView.setText(data.get("lastKwh").toString());

                        String theLast2KwhTitle = data.get("theLast2Kwh").toString();
                        String lastKwhTitle = data.get("lastKwh").toString();
                        // Font size comes from the value's string length: up to 5 characters stays
                        // 18, 6 to 9 gives 14, and more than 9 gives 16. For example, "1234.5" has
                        // length 6 and gets 14.
                        int theLast2KwhLength = theLast2KwhTitle.length();
                        int lastKwhTitleLength = lastKwhTitle.length();
                        int theLast2KwhTextSize = 18;
                        int lastKwhTextSize = 18;

                        // Text size depends on the length of the usage value
                        if (theLast2KwhLength > 5) {
                            if (theLast2KwhLength > 9) {
                                theLast2KwhTextSize = 16;
                            } else {
                                theLast2KwhTextSize = 14;
                            }
                        }
                        if (lastKwhTitleLength > 5) {
                            if (lastKwhTitleLength > 9) {
                                lastKwhTextSize = 16;
                            } else {
                                lastKwhTextSize = 14;
                            }
                        }

                        // The chosen size goes through DisplayUtil.scaleTextSize before being
                        // applied as sp.
                        billLastMonthKwTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), theLast2KwhTextSize));
                        billLastYearKwTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), lastKwhTextSize));

                        // The bank charge date is read back when the pay button is tapped
                        billStatusTextView.setTag(status);
                        // The plain tag carries the status and the keyed tag carries
                        // bankChargeDate. onClick treats a non-empty keyed value as a reason to
                        // show the duplicate-payment warning before paying.
                        billStatusTextView.setTag(R.id.bill_status_textView, bankChargeDate);

                        String x4 = "上期計費" + data.get("theLast2Kwh").toString() + "度去年同期" + data.get("lastKwh").toString() + "度";
                        billInfoLayout3.setContentDescription(x4);

                        String ctrClassTypeText = ctrClassType;
                        ctrClassTypeTextView.setText(ctrClassTypeText);
                        ctrClassTypeTextView2.setText(ctrClassTypeText);

                        multiBillTextView.setVisibility(View.GONE);
                        String rtncode = data.get("rtncode").toString();
                        // The unpaid-bill reminder is considered only for rtncode "0" or "-1", and
                        // only when the response has a "multiBill" key whose value is true.
                        if ("0".equals(rtncode) || "-1".equals(rtncode)) {

                            if (data.containsKey("multiBill")) {
                                // A direct boolean cast, so a "multiBill" value that is not a
                                // Boolean throws into the catch reset.
                                boolean multiBill = (boolean) data.get("multiBill");
                                String visibleBillId = data.get("billId").toString();

                                if (multiBill) {
                                    showUnpaidBill(visibleBillId);
                                }
                            }
                        }
                        // An unpaid status turns the status view into the pay button. onClick
                        // recognises it by the exact text "立即繳費" set here.
                        if (status.contains("未繳")) {
                            billStatusTextView.setTypeface(null, Typeface.NORMAL);
                            billStatusTextView.setText("立即繳費");
                            billStatusTextView.setContentDescription("立即繳費按鈕");
                            // The arrow icon is sized to 48dp square with setBounds, which
                            // setCompoundDrawables needs because it does not measure the drawable
                            // itself.
                            Drawable img = getActivity().getResources().getDrawable(R.drawable.icon_right_arrow_greenblue);
                            img.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 48.0F), globalVariable.dpToPx(getActivity(), 48.0F));
                            billStatusTextView.setCompoundDrawables(null, null, img, null);    //right
                            billStatusTextView.setTextColor(getResources().getColor(R.color.default_green));
                            billStatusTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        } else {
                            billStatusTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            billStatusTextView.setTypeface(null, Typeface.BOLD);
                            billStatusTextView.setText(status);
                            billStatusTextView.setTextColor(getResources().getColor(R.color.Black));
                            billStatusTextView.setCompoundDrawables(null, null, null, null);

                            // Statuses that are not unpaid are shown in bold black, with these two
                            // cases recoloured. The "不提供線上繳費" case also replaces the text with a
                            // two-line version.
                            if (status.contains("代繳扣款中")) {
                                billStatusTextView.setContentDescription("繳費狀態:代繳扣款中");
                                billStatusTextView.setTypeface(null, Typeface.BOLD);
                                billStatusTextView.setTextColor(getResources().getColor(R.color.default_green));
                            } else if (status.contains("不提供線上繳費")) {
                                billStatusTextView.setContentDescription("繳費狀態:不提供線上繳費");
                                billStatusTextView.setTypeface(null, Typeface.BOLD);
                                billStatusTextView.setText("不提供\n線上繳費");
                                billStatusTextView.setTextColor(getResources().getColor(R.color.text_watermelon_v3));
                            }
                        }
                        // 停電組別
                        outageIdTextView.setText("輪停組別 " + data.get("outageId").toString());
                        // The bank row is visible only when the response names a bank.
                        billBankTextView.setText(bankName);
                        if (bankName.equals("")) {
                            bankInfoLayout.setVisibility(View.GONE);
                        } else {
                            bankInfoLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {

                    // The UI is reset only while the fragment is added. Otherwise the exception is swallowed
                    // and only the loading dialog is dismissed.
                    if (isAdded()) {
                        Log.getStackTraceString(e);
                        globalVariable.showSimpleErrorDialog(getActivity(), "" + getResources().getString(R.string.system_alert_dialog_error_title));

                        billMonthTextView.setText("應繳金額");
                        billPeriodTextView.setText("計費期間 ");
                        billAmtTextView.setText("");
                        billAmtTextView.setContentDescription(null);
                        billDuedayTextView.setText("繳費期限");
                        billDueValueTextView.setText("");
                        billKwTextView.setText("");
                        billLastMonthKwTextView.setText("");
                        billLastYearKwTextView.setText("");

                        billStatusTextView.setText("");
                        billStatusTextView.setTag("");
                        bankInfoLayout.setVisibility(View.GONE);

                        ctrClassTypeTextView.setText("");
                        ctrClassTypeTextView2.setText("");

                        billInfoLayout1.setContentDescription("無帳單資料");
                        billInfoLayout2.setContentDescription("無用電量資料");
                        billInfoLayout3.setContentDescription("無用電量資料");
                    }
                }

                // Reached after either branch or the catch, so the dialog closes even when the
                // response could not be parsed.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map json) {

                // A login timeout leaves the card unchanged and only closes the loading dialog.
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Loads the first page of news and hands a usable response to renderNewsItems.
     */
    private void loadNews() {

        loadingDialog.show();
        Map callbackData = new HashMap();

        // Fixed paging: page 1 with 5 items of every type, so at most 5 rows are requested.
        callbackData.put("page", "1");
        callbackData.put("size", "5");
        callbackData.put("type", "all");

        RequestTask apiRequest = new RequestTask();
        final String api = "common/newsList";
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        apiRequest.execute("POST", api, accessToken, callbackData, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map json) {
                try {

                    Integer code = (Integer) json.get("code");
                    if (code != 1) {
                        String message = json.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    } else {

                        Object dataObj = json.get("data");
                        String statusText = dataObj.toString();
                        // A data value whose string form is "null" leaves the current news rows in
                        // place. A missing data key throws on toString and ends in the catch.
                        if (!statusText.equals("null")) {
                            renderNewsItems(json);
                        }
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-" + api);
                    }
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map json) {

                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Rebuilds the news list from the response. Each row gets a date, a title, a combined
     * screen-reader description and a click that opens that row's item.
     */
    private void renderNewsItems(Map json) {

        LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.news_layout);
        newsList = (ArrayList<Map>) json.get("data");

        // Old rows are removed first, so a repeat load replaces the list instead of appending to
        // it.
        parentLayout.removeAllViews();
        for (int i = 0; i < newsList.size(); i++) {
            Map m = (Map) newsList.get(i);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated with a null parent, so the item's root layout params are not applied until
            // addView adds it.
            View childLayout = inflater.inflate(R.layout.layout_main_news_v3_item, null);
            TextView textView = (TextView) childLayout.findViewById(R.id.time_text);
            String newsDate = m.get("newsDate").toString();
            textView.setText(newsDate);

            TextView textView2 = (TextView) childLayout.findViewById(R.id.title_text);
            textView2.setText(m.get("title").toString());

            // The two text views are hidden from accessibility so the row is read once, through
            // the description built below.
            textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            textView2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            String x4 = new StringBuffer().append("日期:" + textView.getText().toString() + ",").append(textView2.getText().toString() + ",").append("輕觸兩下將會外開瀏覽器至台灣電力網站").toString();
            childLayout.setContentDescription(x4);

            childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each listener captures its own map m from that loop pass, so every row opens
                    // its own item.
                    openNewsItem(m);
                }
            });
            parentLayout.addView(childLayout);
        }
    }

    /**
     * Fills four of the looked-up info views with fixed text and colours chosen substrings green.
     * Span offsets are character indexes into each literal, so editing a literal means recounting
     * them.
     */
    private void applyHighlightTexts() {
        info11TextView = (TextView) rootView.findViewById(R.id.info11_textView);
        info12TextView = (TextView) rootView.findViewById(R.id.info12_textView);
        info21TextView = (TextView) rootView.findViewById(R.id.info21_textView);
        info22TextView = (TextView) rootView.findViewById(R.id.info22_textView);
        info31TextView = (TextView) rootView.findViewById(R.id.info31_textView);
        info32TextView = (TextView) rootView.findViewById(R.id.info32_textView);

        //#1
        SpannableStringBuilder ssb1 = new SpannableStringBuilder();
        String text11 = "電號「完成綁定」＋「認證」";
        ssb1.append(text11);

        ForegroundColorSpan fcs11 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        ForegroundColorSpan fcs12 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // In "電號「完成綁定」＋「認證」", indexes 3 to 7 cover 完成綁定 and 10 to 12 cover 認證.
        ssb1.setSpan(fcs11, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb1.setSpan(fcs12, 10, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss1 = new SpannableString(ssb1);
        info11TextView.setText(ss1);

        //#2
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        String text12 = "即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢";
        ssb2.append(text12);

        ForegroundColorSpan fcs21 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        ForegroundColorSpan fcs22 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // The newlines count as characters: 4 to 10 is 用電歷史帳單 and 12 to 18 is 用電分析圖表.
        ssb2.setSpan(fcs21, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb2.setSpan(fcs22, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss2 = new SpannableString(ssb2);
        info12TextView.setText(ss2);

        //#3
        SpannableStringBuilder ssb3 = new SpannableStringBuilder();
        String text21 = "可查看近兩年之歷史帳單資訊\n若安裝智慧電表\n可查看視覺化用電圖表\n綁定電號更快速";
        ssb3.append(text21);

        ForegroundColorSpan fcs31 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        ForegroundColorSpan fcs32 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // 7 to 11 is 歷史帳單 in the first line, and 25 to 32 is 視覺化用電圖表 in the third line, counting
        // the two newlines before it.
        ssb3.setSpan(fcs31, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb3.setSpan(fcs32, 25, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss3 = new SpannableString(ssb3);
        // This text goes to info22TextView, and the one below goes to info32TextView.
        info22TextView.setText(ss3);

        //#4
        SpannableStringBuilder ssb4 = new SpannableStringBuilder();
        String text22 = "可查詢用電歷史帳單與用電分析圖表\n讓您輕鬆掌握用電趨勢";
        ssb4.append(text22);
        ForegroundColorSpan fcs41 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        ForegroundColorSpan fcs42 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // 3 to 9 is 用電歷史帳單 and 10 to 16 is 用電分析圖表, both in the first line.
        ssb4.setSpan(fcs41, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb4.setSpan(fcs42, 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss4 = new SpannableString(ssb4);
        info32TextView.setText(ss4);
    }

    /**
     * Picks the selected number and redraws everything tied to it: labels, the customer block,
     * flags, promo and feature layouts, and the accessibility summary. It then starts loadBill.
     * electricList must be non-empty, because the fallback reads index 0.
     */
    private void refreshElectricView() {

        StringBuffer buff = new StringBuffer();
        // Cleared so the loop below must find a match. Otherwise the first entry is used.
        selectedElectric = null;

        if (cacheStore.hasExtra("electricList")) {
            electricList = globalVariable.getSortedElectricList(getActivity());
        }

        int electricCount = electricList.size();

        // Both arrays are rebuilt at the list's length, so they never keep stale entries from a
        // longer earlier list.
        electricNumbers = new String[electricList.size()];
        electricLabels = new String[electricList.size()];

        for (int i = 0; i < electricList.size(); i++) {

            HashMap m = (HashMap) electricList.get(i);
            String electricNumber = m.get("electricNumber").toString();
            String verifiedLevel = m.get("verifiedLevel").toString();
            String nickname = m.get("nickname").toString();
            String address = m.get("electricAddr3").toString() + m.get("electricAddr4").toString();

            // The suffix is the nickname when set, otherwise address parts 3 and 4. For example,
            // nickname "Home" gives "(Home)", and an empty nickname with parts "A" and "B" gives
            // "(AB)".
            String addition = nickname.equals("") ? "(" + address + ")" : "(" + nickname + ")";
            String ami = m.get("ami").toString();

            // Entries with verifiedLevel "-1" are labelled with "已過戶" instead of the account name.
            // The label is also written into the entry map as "title".
            if ("-1".equals(verifiedLevel)) {
                electricLabels[i] = "已過戶" + addition;
                electricNumbers[i] = electricNumber;
                m.put("title", "已過戶" + addition);
            } else {
                electricLabels[i] = m.get("electricName").toString() + addition;
                electricNumbers[i] = electricNumber;
                m.put("title", m.get("electricName").toString() + addition);
            }

            // Select the saved customer number or the previously selected one
            if (electricNumber.equals(globalVariable.getStringPreference("customNo", getActivity())) || selectedCustomNo.equals(electricNumber)) {
                selectedElectric = m;
                selectedCustomNo = m.get("electricNumber").toString();
            }
        }

        // With no match, the first entry is selected and its number becomes selectedCustomNo.
        if (selectedElectric == null) {
            selectedElectric = (HashMap) electricList.get(0);
            selectedCustomNo = selectedElectric.get("electricNumber").toString();
        }

        String jsonStr = selectedElectric.toString();
        custNameTextView.setText(selectedElectric.get("electricName").toString());
        // The raw name is set first and then handed to the masking helper, and the address goes
        // through its own helper next. The eye toggles in onClick repeat this same pair.
        globalVariable.maskMiddleTextView(custNameTextView);

        custAddrTextView.setText(selectedElectric.get("electricAddr").toString());
        globalVariable.maskTextView(custAddrTextView);
        custNoTextView.setText(InputValidator.formatBarcode(selectedElectric.get("electricNumber").toString()));
        // The tag keeps the unformatted number that loadBill sends to the server.
        custNoTextView.setTag(selectedElectric.get("electricNumber").toString());

        String nickname = selectedElectric.get("nickname").toString();
        if ("".equals(nickname)) {
            nicknameTextView.setVisibility(View.GONE);
        } else {
            nicknameTextView.setVisibility(View.VISIBLE);
            nicknameTextView.setText(selectedElectric.get("nickname").toString());
        }

        // A placeholder label: loadBill appends the group id when its response arrives.
        outageIdTextView.setText("輪停組別  ");

        String ami = selectedElectric.get("ami").toString();
        String verifiedLevel = selectedElectric.get("verifiedLevel").toString();

        custLayout.setVisibility(View.VISIBLE);
        billLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        moscotLayout1.setVisibility(View.GONE);

        custFlagImage.setVisibility(View.GONE);
        custFlagText.setVisibility(View.GONE);

        // The accessibility summary starts with an AMI notice only when the entry's ami value is
        // exactly "true".
        buff.append(ami.equals("true") ? "此為A.M.I.電號," : "");

        // Levels "1" and "9" show the flag image and text and hide both promo layouts. "9" uses
        // the authority icon and "1" uses the other icon.
        if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
            custFlagImage.setVisibility(View.VISIBLE);
            custFlagText.setVisibility(View.VISIBLE);

            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);

            TextView textView = (TextView) custFlagText;
            textView.setText(globalVariable.getMemberStatusText(verifiedLevel));

            if (verifiedLevel.equals("9")) {
                custFlagImage.setBackgroundResource(R.drawable.icon_authority_v3);
                buff.append("電號狀態被授權,");
            } else {
                custFlagImage.setBackgroundResource(R.drawable.icon_level9_v3);
                buff.append("電號狀態已認證,");
            }

        } else if (verifiedLevel.equals("-1")) {
            // A level "-1" entry hides every promo layout and the bill card, so the loadBill call
            // below returns early for it.
            moscotLayout1.setVisibility(View.GONE);
            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);

            billLayout.setVisibility(View.GONE);
        } else {
            // Any other level, such as "0", lets updateAuthVisibility pick promo layout 2 or 3.
            updateAuthVisibility();
        }

        amiFlagView.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);

        // The AMI feature block needs both ami "true" and a verified level of 1 or 9. An AMI
        // number with level 0 shows only the flag.
        if (ami.equals("true") && (verifiedLevel.equals("1") || verifiedLevel.equals("9"))) {
            amiLayout.setVisibility(View.VISIBLE);
        } else {
            amiLayout.setVisibility(View.GONE);
        }

        // authLayout is hidden only for the exact pair ami "false" and level "0". Any other
        // combination shows it.
        if (ami.equals("false") && verifiedLevel.equals("0")) {
            authLayout.setVisibility(View.GONE);
        } else {
            authLayout.setVisibility(View.VISIBLE);
        }

        // Called after custNoTextView's tag is set, because loadBill reads the number from that
        // tag.
        loadBill();

        // The summary is read from the views after masking, so a screen reader hears the same
        // masked name and address that are shown.
        StringBuffer contentDescription = new StringBuffer();
        contentDescription.append(buff.toString());

        contentDescription.append("戶名:" + custNameTextView.getText().toString() + ",");
        contentDescription.append("暱稱:" + nicknameTextView.getText().toString() + ",");

        contentDescription.append("地址:" + custAddrTextView.getText().toString() + ",");
        contentDescription.append("電號:" + custNoTextView.getText().toString());

        contentDescription.append(outageIdTextView.getText().toString());

        Configuration config = getResources().getConfiguration();
        float fontScale = config.fontScale;
        custLayout.setContentDescription(contentDescription.toString());
    }

    /**
     * Stops the AMI animation when the fragment pauses, after the superclass call.
     */
    @Override
    public void onPause() {

        String simpleName = Objects.toString(getActivity());
        String toString = this.hashCode() + "";
        super.onPause();

        amiAnimation.stop();
    }

    /**
     * Restarts the AMI animation when the fragment resumes.
     */
    @Override
    public void onResume() {
        String simpleName = Objects.toString(getActivity());
        String toString = this.hashCode() + "";
        super.onResume();

        amiAnimation.start();
    }

    /**
     * Public entry for callers outside the fragment. It reruns only the number list and bill part,
     * not banners or news.
     */
    public void reload() {
        loadElectricList();
    }

    /**
     * Called from onCreateView after rootView is inflated. Order matters: the cache store,
     * GlobalVariable and loading dialog come first, the views used by refreshElectricView are
     * found before loadElectricList, and amiAnimation is created before any lifecycle callback
     * uses it.
     */
    public void initViews() {
        cacheStore = ExtendedDataHolder.getInstance(getActivity());
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // The previous dialog reference is passed in, so on first run this is null. The returned
        // dialog is what loadBill and loadNews show.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);

        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        // Applied to the whole root layout so each child gets the listener from GlobalVariable.
        globalVariable.attachTouchListenerRecursive(rootLayout);

        bankInfoLayout = rootView.findViewById(R.id.bank_info);

        moscotLayout1 = rootView.findViewById(R.id.moscot_layout1);
        moscotLayout2 = rootView.findViewById(R.id.moscot_layout2);
        moscotLayout3 = rootView.findViewById(R.id.moscot_layout3);

        moscotGoBtn1 = (Button) rootView.findViewById(R.id.moscot_go_btn1);
        moscotGoBtn1.setOnClickListener(this);
        moscotGoBtn2 = (Button) rootView.findViewById(R.id.moscot_go_btn2);
        moscotGoBtn2.setOnClickListener(this);
        moscotGoBtn3 = (Button) rootView.findViewById(R.id.moscot_go_btn3);
        moscotGoBtn3.setOnClickListener(this);

        moscotMoreBtn = (LinearLayout) rootView.findViewById(R.id.moscot_more_btn);
        moscotMoreBtn.setOnClickListener(this);

        custLayout = rootView.findViewById(R.id.cust_layout);

        infoLayout = rootView.findViewById(R.id.info_layout);
        billLayout = rootView.findViewById(R.id.bill_layout);
        amiLayout = rootView.findViewById(R.id.ami_layout);
        authLayout = (LinearLayout) rootView.findViewById(R.id.auth_layout);

        billInfoLayout1 = rootView.findViewById(R.id.bill_info_layout_1);
        billInfoLayout2 = rootView.findViewById(R.id.bill_info_layout_2);
        billInfoLayout3 = rootView.findViewById(R.id.bill_info_layout_3);

        billMonthTextView = (TextView) rootView.findViewById(R.id.bill_month_textView);
        billPeriodTextView = (TextView) rootView.findViewById(R.id.bill_period_textView);
        billInfoTextView = (TextView) rootView.findViewById(R.id.bill_info_textView);

        billAmtTextView = (TextView) rootView.findViewById(R.id.bill_amt_textView);
        billDuedayTextView = (TextView) rootView.findViewById(R.id.bill_dueday_textView);
        billDueValueTextView = (TextView) rootView.findViewById(R.id.bill_dueValue_textView);
        billStatusTextView = (TextView) rootView.findViewById(R.id.bill_status_textView);
        billBankTextView = (TextView) rootView.findViewById(R.id.bill_bank_textView);
        multiBillTextView = (TextView) rootView.findViewById(R.id.multiBill_textView);
        ctrClassTypeTextView = (TextView) rootView.findViewById(R.id.ctrClassType_textView);
        ctrClassTypeTextView2 = (TextView) rootView.findViewById(R.id.ctrClassType_textView2);

        billInfoTextView.setOnClickListener(this);
        billKwTextView = (TextView) rootView.findViewById(R.id.bill_kw_textView);
        billLastMonthKwTextView = (TextView) rootView.findViewById(R.id.bill_lastMonth_kw_textView);
        billLastYearKwTextView = (TextView) rootView.findViewById(R.id.bill_lastYear_kw_textView);

        amiButton = (LinearLayout) rootView.findViewById(R.id.ami_btn);
        amiButton.setOnClickListener(this);

        lineXAxisTextView = (TextView) rootView.findViewById(R.id.lineXasix_textView);
        lineYAxisTextView = (TextView) rootView.findViewById(R.id.lineYasix_textView);
        lineXAxisTextView.setTextColor(colorDarkTealAlpha);
        lineYAxisTextView.setTextColor(colorDarkTealAlpha);
        seekBar = (SeekBar) rootView.findViewById(R.id.sb_normal);

        billStatusTextView.setOnClickListener(this);

        // Reset to one empty entry each time the views are built, until refreshElectricView fills
        // them.
        electricLabels = new String[]{""};
        electricNumbers = new String[]{""};

        bannerPager = (RollPagerView) rootView.findViewById(R.id.mRollViewPager);
        // Started before the customer views are found. That is fine because the banner callback
        // touches only bannerPager.
        loadBanners();

        pickerButton = (LinearLayout) rootView.findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);

        custNameTextView = (TextView) rootView.findViewById(R.id.custName_textView);
        custAddrTextView = (TextView) rootView.findViewById(R.id.custAddr_textView);
        custNoTextView = (TextView) rootView.findViewById(R.id.custNo_textView);
        nicknameTextView = (TextView) rootView.findViewById(R.id.nickname_textView);
        outageIdTextView = (TextView) rootView.findViewById(R.id.outageId_textView);

        amiFlagView = rootView.findViewById(R.id.ami_flag);
        custFlagImage = rootView.findViewById(R.id.cust_flag_imageView);
        custFlagText = rootView.findViewById(R.id.cust_flag_textView);

        // Runs after every view that refreshElectricView and loadBill touch has been assigned.
        loadElectricList();
        loadNews();
        applyHighlightTexts();

        // Loaded from resources and set on the fifth AMI button's image. onPause and onResume stop
        // and restart it.
        amiAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ami_animation);
        ImageView animationImageView = rootView.findViewById(R.id.ami_btn5_image);
        animationImageView.setImageDrawable(amiAnimation);
        amiAnimation.start();

        amiButtonIds.clear();
        amiButtonIds.add(R.id.ami_btn1);
        amiButtonIds.add(R.id.ami_btn2);
        amiButtonIds.add(R.id.ami_btn3);
        amiButtonIds.add(R.id.ami_btn4);
        amiButtonIds.add(R.id.ami_btn5);
        amiButtonIds.add(R.id.ami_btn6);

        for (Integer idResid : amiButtonIds) {
            View btn = (View) rootView.findViewById(idResid);
            btn.setOnClickListener(HomeFragment.this);
        }
        eyeOpenImage = (ImageView) rootView.findViewById(R.id.eye_open);
        eyeCloseImage = (ImageView) rootView.findViewById(R.id.eye_close);
        eyeOpenImage.setOnClickListener(this);
        eyeCloseImage.setOnClickListener(this);

        // "on" shows the open-eye icon, and any other value, including an unset preference, shows
        // the closed-eye icon. Both icons' starting visibility comes from the layout.
        String isMask = globalVariable.getStringPreference("personal_data_mark", getActivity());
        if ("on".equals(isMask)) {
            eyeOpenImage.setVisibility(View.VISIBLE);
        } else {
            eyeCloseImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns "" when no numbers are bound, even if selectedCustomNo still holds an older value.
     */
    public String getSelectedCustomNo() {

        if (electricList.size() == 0) {
            return "";
        }
        return selectedCustomNo;
    }

    /**
     * Asks the server whether a maintenance notice applies to the action ("AMI" or "PAY") before
     * doing it. The handler either shows the notice or calls dispatchMaintainAction with the same
     * action and params.
     */
    public final void requestMaintainAnnouncement(final String action, final HashMap params) {
        RequestTask apiRequest = new RequestTask();
        final String api = "homeAnnouncement/cdn/maintain/" + action;

        // A GET with an empty token and body. Unlike the other requests, it passes the activity
        // itself instead of the application context.
        apiRequest.execute("GET", api, "", new HashMap(), getActivity(), new MaintainResponseHandler(this, action, params));
    }

    /**
     * Shows a searchable list of the user's numbers. Picking one saves it as the "customNo"
     * preference and calls refreshElectricView. The add and edit buttons leave for other
     * activities. selectedElectric must be non-null, because its number marks the current row.
     */
    public void showElectricPicker() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        TextView popupTitle = (TextView) dialog.findViewById(R.id.title);
        popupTitle.setText("請選擇電號");

        FrameLayout addBtn = (FrameLayout) dialog.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });

        TextView editBtn = (TextView) dialog.findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), ENubmerListV3Activity.class));
                dialog.dismiss();
            }
        });

        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        View decorView = dialog.getWindow().getDecorView();
        // Hiding the decor view from accessibility makes the content views carry the dialog's
        // spoken text.
        decorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        WindowManager.LayoutParams wl = window.getAttributes();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        // Captured once per dialog. Searches filter this snapshot, not the live cache.
        final ArrayList eNumbers = globalVariable.getSortedElectricList(getActivity());

        // Refilled on every open, so a filter left over from an earlier dialog does not carry
        // over.
        filteredElectricList.clear();
        filteredElectricList.addAll(eNumbers);

        MyENumberDialogAdapter eNumberAdapter = new MyENumberDialogAdapter(getActivity(), filteredElectricList, selectedElectric.get("electricNumber").toString());
        listView.setAdapter(eNumberAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Dismissed first, so the follow-up alert or refresh happens over the home screen.
                dialog.dismiss();

                Map item = (Map) filteredElectricList.get(position);
                String verifyStatus = item.get("verifiedLevel").toString();
                String customNo = item.get("electricNumber").toString();

                // A "-1" entry is not selected. The alert explains it, and confirming hides the
                // bill card without changing the saved preference.
                if ("-1".equals(verifyStatus)) {

                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。")
                            .setPositiveButton(getResources().getString(R.string.button_confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            billLayout.setVisibility(View.GONE);
                                        }
                                    })
                            .show();
                } else {
                    // Saved before the refresh, because refreshElectricView matches entries
                    // against this preference.
                    globalVariable.savePreference("customNo", customNo, getActivity());
                    refreshElectricView();
                }
            }
        });

        final EditText searchEditText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout noDataZone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        TextView searchBtn = (TextView) dialog.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                noDataZone.setVisibility(View.GONE);

                String search = searchEditText.getText().toString();
                // An empty query restores the full snapshot instead of filtering.
                if (search.equals("")) {
                    filteredElectricList.clear();
                    filteredElectricList.addAll(eNumbers);
                } else {
                    filteredElectricList.clear();

                    for (int i = 0; i < eNumbers.size(); i++) {
                        Map m = (Map) eNumbers.get(i);
                        // A case-sensitive substring match on address, name, number or nickname.
                        // For example, "123" matches the number "00123456". Each field is read
                        // with toString(), so a missing key throws.
                        boolean inAddr = m.get("electricAddr").toString().contains(search);
                        boolean inName = m.get("electricName").toString().contains(search);
                        boolean inNumber = m.get("electricNumber").toString().contains(search);
                        boolean inNickname = m.get("nickname").toString().contains(search);

                        if (inAddr || inName || inNumber || inNickname) {
                            filteredElectricList.add(m);
                        }
                    }
                }

                // The no-data view appears only when the filter left zero entries. The adapter
                // shares filteredElectricList, so notifying it is enough to redraw.
                noDataZone.setVisibility(filteredElectricList.size() == 0 ? View.VISIBLE : View.GONE);
                eNumberAdapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(searchEditText);
            }
        });

        dialog.show();
    }

    /**
     * Shows the multi-bill label and, at most once per bill id, a reminder dialog whose confirm
     * button opens the payment page. Shown ids are kept as keys of a JSON object in the
     * "billIdAry" preference.
     */
    public final void showUnpaidBill(String visibleBillId) {

        // The label is shown on every call, even when the reminder dialog is skipped below.
        multiBillTextView.setVisibility(View.VISIBLE);
        String billIds = globalVariable.getStringPreference("billIdAry", getActivity());
        boolean honor = false;
        try {
            // optBoolean returns false for an unknown id. If the stored string fails to parse, the
            // JSONException is swallowed and honor stays false.
            JSONObject jsonObject = new JSONObject(billIds);

            JSONObject obj = new JSONObject(jsonObject.toString());
            honor = obj.optBoolean(visibleBillId);

        } catch (JSONException e) {
        }

        // The reminder is shown only once per bill
        if (honor) {
            return;
        }

        // The id is recorded as true before the dialog appears, so a later bill load for the same
        // id returns early above.
        try {
            JSONObject jsonObject = new JSONObject(billIds);
            jsonObject.put(visibleBillId, true);
            globalVariable.savePreference("billIdAry", jsonObject.toString(), getActivity());
        } catch (Exception e) {

        }

        // show() comes before setContentView on the window, because the AlertDialog installs its
        // own content when shown and would replace a view set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();

        LayoutInflater factory = getActivity().getLayoutInflater();
        final View view = factory.inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(view);

        TextView msg = (TextView) view.findViewById(R.id.msg_textView);
        msg.setText("本電號尚有他期未繳帳單，點擊確認後，可一併繳付");

        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                // Payment opens for the number selected at tap time, read from selectedElectric.
                Intent intent = new Intent(getActivity(), PaymentV3Activity.class).putExtra("customNo", selectedElectric.get("electricNumber").toString());
                startActivity(intent);
            }
        });

        LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View decorView = dialog.getWindow().getDecorView();
        decorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    }

    /**
     * Supplies looping banner pages from the server list. Each page is a rounded image view loaded
     * by Glide, with a spoken label when the banner has a link.
     */
    public class BannerAdapter extends LoopPagerAdapter {

        public ArrayList items;
        /**
         * 传入轮播控件并初始化数据
         *  @param rollPagerView 轮播图控件
         */
        public BannerAdapter(RollPagerView rollPagerView, ArrayList items) {
            super(rollPagerView);

            this.items = items;
        }

        @Override
        public int getRealCount() {
            // The real item count. LoopPagerAdapter handles wrapping positions for the endless
            // scroll.
            return items.size();
        }

        @Override
        public View createView(ViewGroup container, final int position) {

            RoundRectCornerImageView view = new RoundRectCornerImageView(container.getContext());
            String imgPath = ((Map) items.get(position)).get("img").toString();
            String label = ((Map) items.get(position)).get("label").toString();
            String link = ((Map) items.get(position)).get("linkUrl").toString();

            // Banners with an empty linkUrl get no content description, which matches the click
            // handler ignoring them.
            if (link.length() > 0) {
                if (link.contains("www.facebook.com")) {
                    view.setContentDescription(label + ",輕觸兩下將會外開瀏覽器至Facebook網站");
                } else {
                    view.setContentDescription(label + ",輕觸兩下將會外開瀏覽器至台灣電力網站");
                }
            }

            // The placeholder drawable is shown until the image at "img" loads.
            RequestBuilder gg = (RequestBuilder) com.bumptech.glide.Glide.with(container.getContext()).load(imgPath).placeholder(R.drawable.main_afternoon_bg);
            gg.into(view);

            // FIT_XY stretches the image to fill the page without keeping its aspect ratio.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);

            return view;
        }

    }

    /**
     * Opens the AMI page for a number. It forwards the last bill total cached in selectedElectric,
     * or "0" when loadBill has not stored one for it.
     */
    public void openAmiPage(final String customNo) {

        Intent intent = new Intent(getActivity(), BillAmiV3Activity.class);
        intent.putExtra("customNo", customNo);

        if (selectedElectric.containsKey("lastTotalAmount")) {
            intent.putExtra("lastTotalAmount", String.valueOf(selectedElectric.get("lastTotalAmount")));
        } else {
            intent.putExtra("lastTotalAmount", "0");
        }
        intent.putExtra("toAmi", true);
        // SINGLE_TOP reuses an existing BillAmiV3Activity when it is already on top instead of
        // stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Like openAmiPage, but also passes funcName so the AMI screen can open that function.
     * dispatchMaintainAction reaches this after the maintenance check.
     */
    public void openAmiFunction(final String customNo, final String funcName) {

        Intent intent = new Intent(getActivity(), BillAmiV3Activity.class);
        intent.putExtra("customNo", customNo);

        if (selectedElectric.containsKey("lastTotalAmount")) {
            intent.putExtra("lastTotalAmount", String.valueOf(selectedElectric.get("lastTotalAmount")));
        } else {
            intent.putExtra("lastTotalAmount", "0");
        }
        intent.putExtra("toAmi", true);
        intent.putExtra("funcName", funcName);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

    }

    /**
     * Opens a news item. A non-empty link opens externally. Otherwise every field is copied as a
     * string into a Bundle, "loadData" is set to the content, and NewsDetailActivity is started.
     * Either way the item's id is first saved as a "true" preference.
     */
    public void openNewsItem(Map item) {

        Bundle b = new Bundle();
        Iterator iterator = item.keySet().iterator();
        while (iterator.hasNext()) {

            String key = (String) iterator.next();
            // Each value goes through toString(), so a null field value throws here before
            // anything opens.
            b.putString(key, item.get(key).toString());
        }

        globalVariable.savePreference(item.get("id").toString(), "true", getActivity());

        String link = String.valueOf(item.get("link").toString());

        if (!link.equals("")) {
            openLink("最新消息", item.get("link").toString());
        } else {
            b.putString("loadData", item.get("content").toString());
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtras(b);

            startActivity(intent);
        }
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for its URI.
     */
    public void openLink(String title, String link) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Starts payment for selectedElectric's number, so a number must be selected.
     */
    public void openPaymentPage() {

        Intent intent = new Intent(getActivity(), PaymentV3Activity.class).putExtra("customNo", selectedElectric.get("electricNumber").toString());
        startActivity(intent);
    }

    /**
     * Runs the action after the maintenance check. "AMI" needs "customNo" and "funcName" in
     * params, "PAY" ignores params, and any other action does nothing.
     */
    public void dispatchMaintainAction(String action, HashMap params) {
        if ("AMI".equals(action)) {
            this.openAmiFunction(params.get("customNo").toString(), params.get("funcName").toString());
        } else if ("PAY".equals(action)) {
            this.openPaymentPage();
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        String simpleName = Objects.toString(getActivity());
        String toString = this.hashCode() + "";

        this.activity = activity;
    }


    /**
     * Routes taps by view id. Cases share one switch scope, so the intent local declared in the
     * first case is reused by the bill-info case.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.moscot_go_btn1:
                Intent intent = new Intent(getActivity(), ENubmerAddV3Activity.class).putExtra("type", "moscot_go_btn1");
                startActivity(intent);

                // Called after starting the add activity, with the button's label as its text.
                globalVariable.onPlaceholderAlert(getActivity(), "前往綁定");
                return;

            case R.id.moscot_go_btn2:
                // Both promo buttons delegate to ElectricDialogs with the current entry. Layout 2
                // asks for authorization with code "K2", and layout 3 starts the verification
                // route.
                ElectricDialogs.showAuthRequiredDialog(getActivity(), selectedElectric, "K2");
                return;
            case R.id.moscot_go_btn3:

                ElectricDialogs.routeVerification(getActivity(), selectedElectric);
                return;

            case R.id.moscot_more_btn:

                {
                    // Builds the "more" dialog on the spot. It shows three numbered notes, each
                    // with a green phrase, and a send button that runs the customer-number check
                    // with "K2" and "edit".
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
                    dialog.setContentView(R.layout.layout_main_page_cust_alert_dialog_v3);

                    TextView note1 = (TextView) dialog.findViewById(R.id.note1_textView);
                    TextView note2 = (TextView) dialog.findViewById(R.id.note2_textView);
                    TextView note3 = (TextView) dialog.findViewById(R.id.note3_textView);

                    SpannableStringBuilder ssb1 = new SpannableStringBuilder();
                    String text1 = "可查看近兩年之歷史帳單資訊";
                    ssb1.append(text1);

                    ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                    // OrderSpan 1 covers all 13 characters. The green range 4 to 13 starts at 兩
                    // and runs to the end.
                    ssb1.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10.0F)), 0, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb1.setSpan(fcs1, 4, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    SpannableString ss1 = new SpannableString(ssb1);
                    note1.setText(ss1);

                    SpannableStringBuilder ssb2 = new SpannableStringBuilder();
                    String text2 = "若您有安裝智慧電表(通訊穩定)，可查看視覺化用電圖表";

                    ssb2.append(text2);

                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                    // 26 characters in all. 19 to 26 is 視覺化用電圖表, counting the brackets and the
                    // full-width comma.
                    ssb2.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10.0F)), 0, 26, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb2.setSpan(fcs2, 19, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    SpannableString ss2 = new SpannableString(ssb2);
                    note2.setText(ss2);

                    SpannableStringBuilder ssb3 = new SpannableStringBuilder();
                    String text3 = "若您有其他相同統編及戶名之電號，綁定後即立刻升級，無需再次申請";
                    ssb3.append(text3);

                    ForegroundColorSpan fcs3 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                    // 31 characters in all. 25 to 31 is the closing phrase 無需再次申請.
                    ssb3.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10.0F)), 0, 31, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb3.setSpan(fcs3, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    SpannableString ss3 = new SpannableString(ssb3);
                    note3.setText(ss3);

                    FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
                    LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);

                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            ElectricDialogs.checkCustomerNo(getActivity(), selectedElectric, "K2", "edit");
                        }
                    });
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

                return;



            case R.id.picker_btn:

                showElectricPicker();
                return;

            case R.id.bill_status_textView:

                // Acts only when loadBill has turned the status into the pay button. Other status
                // texts make the tap do nothing.
                if ("立即繳費".equals(billStatusTextView.getText().toString())) {

                    globalVariable.logFunctionEvent(getActivity(), "Y", "繳費", "繳費-首頁立即繳費");

                    // The "" + prefix turns a missing keyed tag into the text "null", which is not
                    // empty. loadBill's success path always sets this tag.
                    String isAgent = "" + billStatusTextView.getTag(R.id.bill_status_textView);

                    // A non-empty bank charge date shows a duplicate-payment warning first.
                    // Confirming it starts the same maintenance-checked "PAY" flow as the else
                    // branch.
                    if (!"".equals(isAgent)) {

                        final Dialog dialog = new Dialog(getActivity(), R.style.errorDialog_v2);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.layout_new_error_dialog_v3);

                        TextView msg = (TextView) dialog.findViewById(R.id.msg_textView);

                        msg.setText("提醒您！如已申請代繳，請確認避免重複繳款。");
                        LinearLayout okBtn = (LinearLayout) dialog.findViewById(R.id.ok_btn);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.dismiss();
                                HashMap data = new HashMap();
                                requestMaintainAnnouncement("PAY", data);
                            }
                        });

                        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
                        closeBtn.setVisibility(View.VISIBLE);
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        View decorView = dialog.getWindow().getDecorView();
                        decorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        dialog.show();
                    } else {

                        HashMap data = new HashMap();
                        requestMaintainAnnouncement("PAY", data);
                    }
                }
                return;

            case R.id.bill_info_textView:
                // Reuses the intent variable declared in the moscot_go_btn1 case.
                intent = new Intent(getActivity(), BillInfoV3Activity.class).putExtra("customNo", selectedElectric.get("electricNumber").toString());
                startActivity(intent);
                return;

            case R.id.ami_btn:
                // The AMI entry button opens the page directly without the maintenance check, and
                // then calls onPlaceholderAlert with its label.
                openAmiPage(selectedElectric.get("electricNumber").toString());
                globalVariable.onPlaceholderAlert(getActivity(), "了解您的用電趨勢");
                return;

            // Each of the six feature buttons sends "AMI" with the current number and its own
            // funcName through the maintenance check. It reaches openAmiFunction only if the check
            // lets it through.
            case R.id.ami_btn1: {
                HashMap data = new HashMap();

                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "用電資訊");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            case R.id.ami_btn2: {
                HashMap data = new HashMap();
                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "用電比較");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            case R.id.ami_btn3: {
                HashMap data = new HashMap();
                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "住宅用電分析");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            case R.id.ami_btn4: {
                HashMap data = new HashMap();

                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "費率計算");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            case R.id.ami_btn5: {
                HashMap data = new HashMap();

                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "更多功能");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            case R.id.ami_btn6: {
                HashMap data = new HashMap();

                data.put("customNo", selectedElectric.get("electricNumber").toString());
                data.put("funcName", "未出帳用電量");
                requestMaintainAnnouncement("AMI", data);
                return;
            }
            // Swaps the two icons and saves "N" under "isMaskValue". It then re-sets the raw name
            // and address and runs them through the same mask helpers used in refreshElectricView.
            case R.id.eye_open:
                eyeCloseImage.setVisibility(View.VISIBLE);
                eyeOpenImage.setVisibility(View.GONE);

                globalVariable.savePreference("isMaskValue", "N", getActivity());
                custNameTextView.setText(selectedElectric.get("electricName").toString());
                globalVariable.maskMiddleTextView(custNameTextView);
                custAddrTextView.setText(selectedElectric.get("electricAddr").toString());
                globalVariable.maskTextView(custAddrTextView);

                return;
            case R.id.eye_close:
                eyeOpenImage.setVisibility(View.VISIBLE);
                eyeCloseImage.setVisibility(View.GONE);

                // The closed-eye tap is the mirror case. It saves "Y" and shows the open-eye icon.
                globalVariable.savePreference("isMaskValue", "Y", getActivity());
                custNameTextView.setText(selectedElectric.get("electricName").toString());
                globalVariable.maskMiddleTextView(custNameTextView);
                custAddrTextView.setText(selectedElectric.get("electricAddr").toString());
                globalVariable.maskTextView(custAddrTextView);

                return;
        }
    }

    /**
     * Inflates without attaching to the container, then builds everything in initViews. rootView
     * must be assigned first, because initViews finds every view through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home_v3, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        String toString = this.hashCode() + "";

        // Runs after super.onDetach(). It relies on initViews having created the animation.
        amiAnimation.stop();
    }
}
