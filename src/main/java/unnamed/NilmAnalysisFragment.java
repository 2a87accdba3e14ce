/*
 * Shows a residential electricity-usage analysis tab for one electricity number, held in customNo,
 * by switching among three layout zones according to server responses. onCreateView inflates the
 * layout and binds views, and each onResume calls loadSubscribeStatus, whose result goes to
 * updateZoneVisibility. For a subscriber that runs runParallelLoads, which starts the time-slot,
 * QA-list and analyses requests, plus a loadDeviceData call that decides whether the discount
 * button shows. Those callbacks fill the shared fields timeSlotList, qaList and reportData, which
 * the device buttons and dialogs read later, so the dialogs depend on responses that arrived
 * earlier. All six request methods send the access_token preference as the authorization value and
 * treat a response code of 1 as success.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.AboutQADetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmDiscountV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep1V3Activity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

/**
 * One onClick handles every view this fragment registers, branching on the view id, so a new
 * button needs both a setOnClickListener(this) call and a case in onClick.
 */
public class NilmAnalysisFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "P5";

    /**
     * Layout inflated in onCreateView. bindViews, bindDeviceViews, updateZoneVisibility and
     * SlotLoader.run look views up or post through it, so none of them may run before
     * onCreateView.
     */
    public View rootView;

    /**
     * Taken from the "customNo" argument and replaced by reload when given a non-null value. Every
     * request sends it as electricNumber, and the questionnaire and discount screens receive it as
     * the "customNo" extra.
     */
    public String customNo;

    public ImageView nilmBannerImage;

    /**
     * Application object cast to GlobalVariable in bindViews; it supplies preferences, error
     * dialogs, dp conversion, screen width and event logging.
     */
    public GlobalVariable globalVariable;
    /**
     * One progress dialog shared by the request methods and runParallelLoads. Most of them show it
     * on start and dismiss it in their callbacks, so when requests overlap the first dismissal
     * closes it for all of them.
     */
    public Dialog loadingDialog;

    /**
     * Zone shown for a subscriber until the analyses arrive, and kept when the analyses rtnCode is
     * "9940" or "9950".
     */
    public View nilm1Zone;

    /**
     * Zone shown when not subscribed, when the subscription check returns a non-1 code, and after
     * a successful cancelSubscription; it holds the add button.
     */
    public View nilm2Zone;

    /**
     * Zone holding the per-device report rows, shown by loadAnalyses for any rtnCode other than
     * "9940" and "9950", just before bindDeviceViews fills it.
     */
    public View nilm3Zone;

    /**
     * Its background is replaced with the second image when rtnCode is "9950".
     */
    public ImageView nilm1Image;

    /**
     * Looked up again and given the listener again in updateZoneVisibility when the user is not
     * subscribed.
     */
    public Button addButton;

    public ImageView infoButton;

    public TextView periodText;

    /**
     * Value and name text views for the seven device rows, filled by bindDeviceViews in the order
     * tlvData, rftData, wdpData, acdData, wmcData, dhdData, otherData. The picker text shows the
     * device map's "deviceName" and the kwh text its "totalKwh".
     */
    public TextView kwh1Text,kwh2Text,kwh3Text,kwh4Text,kwh5Text,kwh6Text,kwh7Text;
    public TextView picker1Text,picker2Text,picker3Text,picker4Text,picker5Text,picker6Text,picker7Text;
    public FrameLayout cancelButton;
    public Button goButton1,goButton2;
    /**
     * Hidden by bindViews and shown by loadDeviceData only when the response's discountList is
     * non-empty.
     */
    public View go2Zone;

    /**
     * "data" list of the time-slot response. showSuggestionDialog reads its first two entries and
     * leaves its time section untouched while this is still null.
     */
    public ArrayList timeSlotList;
    /**
     * "data" map of the analyses response, holding "rtnCode", "period" and one map per device key;
     * bindDeviceViews and showSuggestionDialog read it.
     */
    public Map reportData;

    /**
     * "data" list of the QA response; the clickable links in the two note dialogs search it for
     * the entry whose "id" reads "28" or "32".
     */
    public ArrayList qaList;

    public ArrayList pendingList = new ArrayList();

    /**
     * Needs rootView already inflated, so onCreateView calls it right after inflating. Without
     * arguments, customNo stays null. The listeners set here cover the info icon, banner, add
     * button and both go buttons; the device rows get theirs later in bindDeviceViews.
     */
    private void bindViews() {
        // The cast throws ClassCastException unless the application class is GlobalVariable.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);

        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }

        infoButton = rootView.findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        nilmBannerImage = rootView.findViewById(R.id.nilm_banner);
        nilmBannerImage.setOnClickListener(this);

        nilm1Zone = rootView.findViewById(R.id.nilm1_zone);
        nilm2Zone = rootView.findViewById(R.id.nilm2_zone);
        nilm3Zone = rootView.findViewById(R.id.nilm3_zone);

        nilm1Image = rootView.findViewById(R.id.nilm1_zone_imageView);

        addButton = rootView.findViewById(R.id.nilm_add_btn);
        addButton.setOnClickListener(this);

        goButton1 = rootView.findViewById(R.id.btn_go1);
        goButton1.setOnClickListener(this);

        goButton2 = rootView.findViewById(R.id.btn_go2);
        goButton2.setOnClickListener(this);

        go2Zone = rootView.findViewById(R.id.btn_go2_zone);
        // Stays hidden until loadDeviceData finds at least one discount.
        go2Zone.setVisibility(View.GONE);
    }

    /**
     * Posts to "/common/qa" with an empty parameter map and, on code 1, stores the response "data"
     * as qaList for the note dialogs' links. runParallelLoads starts it through SlotLoader(1).
     */
    private void requestQaList() {
        loadingDialog.show();

        HashMap params = new HashMap();
        String method = "POST";
        String path = "/common/qa";
        String authorizationValue = null;
        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    // A missing "code" unboxes null and throws NullPointerException, which the
                    // catch below turns into the generic error dialog. A missing "message" on a
                    // failure code goes the same way.
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());
                    } else {
                        qaList = (ArrayList) responseBody.get("data");
                    }


                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // getResources throws IllegalStateException once the fragment is detached, so
                    // the generic dialog is shown only while the fragment is still added.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Runs after the success, server-error and caught-exception paths alike.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseBody) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Re-checking the subscription on every resume covers the first display and also refreshes the
     * zones after the user returns from the questionnaire or discount screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSubscribeStatus();
    }

    /**
     * true keeps nilm1Zone visible while runParallelLoads fetches slots, QA and analyses;
     * loadAnalyses may later swap it for nilm3Zone. loadDeviceData("2", false) only decides the
     * discount button's visibility without opening the discount screen. false shows the subscribe
     * zone and rebinds its add button.
     */
    public final void updateZoneVisibility(boolean subscribe){
        if(subscribe){
            nilm1Zone.setVisibility(View.VISIBLE);
            nilm2Zone.setVisibility(View.GONE);
            nilm3Zone.setVisibility(View.GONE);
            runParallelLoads();
            loadDeviceData("2",false);

        }else{
            nilm1Zone.setVisibility(View.GONE);
            nilm2Zone.setVisibility(View.VISIBLE);
            nilm3Zone.setVisibility(View.GONE);
            addButton = rootView.findViewById(R.id.nilm_add_btn);
            addButton.setOnClickListener(this);
        }
    }

    /**
     * Posts to "member/nilm/subscribe/check" and passes the "subscribe" flag to
     * updateZoneVisibility. A non-1 code shows the server message and the subscribe zone. onResume
     * and reload are its callers, so each resume or number change restarts the whole chain of
     * loads.
     */
    public final void loadSubscribeStatus() {
        loadingDialog.show();
        String method = "POST";
        String path = "member/nilm/subscribe/check";
        String authorizationValue = null;
        HashMap params = new HashMap();
        // electricNumber is the only parameter of this request.
        params.put("electricNumber", customNo);
        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());
                        nilm1Zone.setVisibility(View.GONE);
                        nilm3Zone.setVisibility(View.GONE);
                        nilm2Zone.setVisibility(View.VISIBLE);

                    } else {
                        //binding to ui

                        if(!responseBody.get("data").toString().equals("null")){

                            Map data = (Map) responseBody.get("data");
                            // Both casts unbox, so a missing or non-boolean value throws and ends
                            // in the generic error dialog without changing the zones.
                            boolean subscribe = (boolean) data.get("subscribe");
                            boolean hasNewData = (boolean) data.get("hasNewData");

                            updateZoneVisibility(subscribe);
                        }

                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    Log.getStackTraceString(e);
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseBody) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Posts to "member/nilm/analyses" without showing the progress dialog; runParallelLoads starts
     * it. On code 1 it stores reportData and picks the zone by "rtnCode": "9940" and "9950" keep
     * nilm1Zone, and "9950" also changes its background. Any other value, a missing rtnCode
     * included, shows nilm3Zone and binds the device rows. Exceptions reach the catch below, which
     * shows no dialog.
     */
    public final void loadAnalyses() {
        String method = "POST";
        String path = "member/nilm/analyses";
        String authorizationValue = null;
        HashMap params = new HashMap();
        params.put("electricNumber", customNo);
        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());

                    } else {
                        // Assigned before the rtnCode test, so later suggestion dialogs read the
                        // newest report even when the report zone stays hidden.
                        reportData = (Map) responseBody.get("data");

                        String rtnCode = (String) reportData.get("rtnCode");

                        // The constants sit on the left of equals, so a null rtnCode falls to the
                        // else branch instead of throwing.
                        if("9940".equals(rtnCode) || "9950".equals(rtnCode)){
                            nilm1Zone.setVisibility(View.VISIBLE);
                            nilm2Zone.setVisibility(View.GONE);
                            nilm3Zone.setVisibility(View.GONE);

                            if("9950".equals(rtnCode)){
                                nilm1Image.setBackgroundResource(R.drawable.nilm_view1_bg2_v3);
                            }
                        }else{
                            // nilm2Zone is left as it is; updateZoneVisibility(true) hid it before
                            // this request was started.
                            nilm1Zone.setVisibility(View.GONE);
                            nilm3Zone.setVisibility(View.VISIBLE);
                            bindDeviceViews();
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map responseBody) {
            }
        });
    }

    /**
     * Posts to "member/nilm/getData". type "1", from the first go button, opens the monthly dialog
     * from the response. Any other type updates the discount button, and with gotoDiscountPage it
     * also opens the discount screen. Example: btn_go2 calls ("2", true). A discountList of 3
     * entries shows go2Zone and starts BillNilmDiscountV3Activity, while an empty list hides the
     * zone and stays here.
     */
    public final void loadDeviceData(String type, boolean gotoDiscountPage) {
        loadingDialog.show();
        String method = "POST";
        String path = "member/nilm/getData";
        String authorizationValue = null;
        HashMap params = new HashMap();
        params.put("electricNumber", customNo);
        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());

                    } else {
                        //binding to ui
                         if(!responseBody.get("data").toString().equals("null")){
                             // The cast requires the parsed data to be a HashMap; it is then
                             // handed to showMonthlyDialog or passed on as a Serializable extra.
                             HashMap dataResultMap =(HashMap) responseBody.get("data");

                             if("1".equals(type)){
                                 // The monthly dialog is built inside this callback, so its
                                 // missing fields and parse errors land in the catch below.
                                 showMonthlyDialog(dataResultMap);

                             }else{
                                 // A missing discountList makes size() throw; the catch shows the
                                 // generic error dialog and the zone keeps its current visibility.
                                 ArrayList discountList = (ArrayList)dataResultMap.get("discountList");
                                 if (discountList.size() == 0) {
                                     go2Zone.setVisibility(View.GONE);
                                 } else {
                                     go2Zone.setVisibility(View.VISIBLE);
                                     if(gotoDiscountPage){
                                         // The whole response data map is passed as the
                                         // "dataResultMap" extra along with customNo.
                                         Intent intent = new Intent(getActivity(), BillNilmDiscountV3Activity.class);
                                         intent.putExtra("customNo",customNo);
                                         intent.putExtra("dataResultMap",dataResultMap);
                                         startActivity(intent);
                                     }
                                 }
                             }


                         }
                    }
                } catch (Exception e) {
                    // Also catches failures raised inside showMonthlyDialog.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    Log.getStackTraceString(e);
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseBody) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Posts to "member/nilm/v2/timeSlot" and, on code 1, stores the data list as timeSlotList. It
     * shows no progress dialog, and exceptions show no dialog either.
     */
    public final void requestTimeSlots() {
        String method = "POST";
        String path = "member/nilm/v2/timeSlot";
        String authorizationValue = null;
        HashMap params = new HashMap();
        params.put("electricNumber", customNo);

        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {

                try {
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());
                    } else {
                        // A response without "data" sets timeSlotList to null, so suggestion
                        // dialogs leave their time section untouched.
                        timeSlotList = (ArrayList) responseBody.get("data");
                    }


                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }

            }

            @Override
            public void loginTimeOut(Map responseBody) {
            }
        });
    }

    /**
     * Called by the AMI host when another electricity number is picked: reloads this tab for it.
     */
    public void updateCustomNo(String customNo) {
        reload(customNo);
    }

    /**
     * A null argument keeps the current number but still repeats the subscription check and
     * everything it triggers.
     */
    public void reload(String customNo) {
        if (customNo != null) this.customNo = customNo;
        loadSubscribeStatus();
    }

    /**
     * Fills the report zone from reportData and only then registers the row, cancel and resend
     * listeners. Each of the seven device maps must hold "deviceName" and "totalKwh". If one is
     * missing, the NullPointerException ends in loadAnalyses' catch, the rows after it stay
     * unfilled, and no button listeners are set. Because the picker buttons get listeners only
     * here, they reach showSuggestionDialog only after reportData has been set.
     */
    public final void bindDeviceViews(){
        periodText = rootView.findViewById(R.id.period_textView);
        // "period" is required; without it nothing in the zone is bound.
        periodText.setText(reportData.get("period").toString());

        kwh1Text = rootView.findViewById(R.id.kwh1_TextView);
        picker1Text = rootView.findViewById(R.id.picker1_text);
        HashMap tlvData = (HashMap)reportData.get("tlvData");
        picker1Text.setText(tlvData.get("deviceName").toString());
        kwh1Text.setText(tlvData.get("totalKwh").toString());

        kwh2Text = rootView.findViewById(R.id.kwh2_TextView);
        picker2Text = rootView.findViewById(R.id.picker2_text);
        HashMap rftData = (HashMap)reportData.get("rftData");
        picker2Text.setText(rftData.get("deviceName").toString());
        kwh2Text.setText(rftData.get("totalKwh").toString());

        kwh3Text = rootView.findViewById(R.id.kwh3_TextView);
        picker3Text = rootView.findViewById(R.id.picker3_text);
        HashMap wdpData = (HashMap)reportData.get("wdpData");
        picker3Text.setText(wdpData.get("deviceName").toString());
        kwh3Text.setText(wdpData.get("totalKwh").toString());

        kwh4Text = rootView.findViewById(R.id.kwh4_TextView);
        picker4Text = rootView.findViewById(R.id.picker4_text);
        HashMap acdData = (HashMap)reportData.get("acdData");
        picker4Text.setText(acdData.get("deviceName").toString());
        kwh4Text.setText(acdData.get("totalKwh").toString());

        kwh5Text = rootView.findViewById(R.id.kwh5_TextView);
        picker5Text = rootView.findViewById(R.id.picker5_text);
        HashMap wmcData = (HashMap)reportData.get("wmcData");
        picker5Text.setText(wmcData.get("deviceName").toString());
        kwh5Text.setText(wmcData.get("totalKwh").toString());

        kwh6Text = rootView.findViewById(R.id.kwh6_TextView);
        picker6Text = rootView.findViewById(R.id.picker6_text);
        HashMap dhdData = (HashMap)reportData.get("dhdData");
        picker6Text.setText(dhdData.get("deviceName").toString());
        kwh6Text.setText(dhdData.get("totalKwh").toString());

        kwh7Text = rootView.findViewById(R.id.kwh7_TextView);
        picker7Text = rootView.findViewById(R.id.picker7_text);
        HashMap otherData = (HashMap)reportData.get("otherData");
        picker7Text.setText(otherData.get("deviceName").toString());
        kwh7Text.setText(otherData.get("totalKwh").toString());



        // Each of the seven device buttons maps to one reportData key in onClick.
        rootView.findViewById(R.id.picker_btn1).setOnClickListener(this);

        rootView.findViewById(R.id.picker_btn2).setOnClickListener(this);

        rootView.findViewById(R.id.picker_btn3).setOnClickListener(this);

        rootView.findViewById(R.id.picker_btn4).setOnClickListener(this);

        rootView.findViewById(R.id.picker_btn5).setOnClickListener(this);

        rootView.findViewById(R.id.picker_btn6).setOnClickListener(this);

        rootView.findViewById(R.id.other_btn).setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        // resendButton is declared further down, with the suggestion-dialog fields.
        resendButton = rootView.findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(this);

    }



    /**
     * reportData key of the device button tapped last, set in onClick before its suggestion dialog
     * opens; the previous and next arrows in that dialog do not update it.
     */
    public String selectedType = "";

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()){
            case R.id.info_btn:
                // The nilm_info_note array needs at least four entries. Each entry goes to one of
                // the four note views, with OrderSpan ordinals 1 to 4 and a 10dp value converted
                // by ImageTool.dip2px.
                String[] note = getResources().getStringArray(R.array.nilm_info_note);

                final AlertDialog alertDlg = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();

                //點擊dialog外圍將無法關閉dialog
                alertDlg.setCancelable(false);
                //顯示dialog
                alertDlg.show();
                // The custom view is installed after show because AlertDialog builds its own
                // content when it is first shown, and that content would replace a view set
                // earlier.
                View noteV = getActivity().getLayoutInflater().inflate(R.layout.layout_nilm_note_dialog_v3, null);
                alertDlg.getWindow().setContentView(noteV);

                TextView titleT = noteV.findViewById(R.id.title_textView);
                TextView note1T = noteV.findViewById(R.id.note1_textView);
                TextView note2T = noteV.findViewById(R.id.note2_textView);
                TextView note3T = noteV.findViewById(R.id.note3_textView);
                TextView note4T = noteV.findViewById(R.id.note4_textView);

                titleT.setVisibility(View.GONE);

                String otherAskStr;
                SpannableStringBuilder spanStr;
                SpannableString SS;
                OrderSpan NNS;

                spanStr = new SpannableStringBuilder();
                String noteItem0 = note[0];
                // The highlighted sentence must appear verbatim in note[0]; otherwise indexOf
                // returns -1 and setSpan throws.
                int stIdx0 = noteItem0.indexOf("本服務適用對象為住宅用戶，住宅用電分析結果僅供參考");
                String noteSub0 = "本服務適用對象為住宅用戶，住宅用電分析結果僅供參考";
                ForegroundColorSpan colorSpan0 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));

                spanStr.append(noteItem0);
                NNS = new OrderSpan(1,ImageTool.dip2px(getActivity(), 10));
                // OrderSpan covers the whole item, while the colour span below covers only the
                // highlighted sentence.
                spanStr.setSpan(NNS, 0, noteItem0.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(colorSpan0,stIdx0, stIdx0 + noteSub0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SS = new SpannableString(spanStr);
                note1T.setText(SS);


                String noteItem1 = note[1];
                spanStr = new SpannableStringBuilder();
                spanStr.append(noteItem1);
                NNS = new OrderSpan(2,ImageTool.dip2px(getActivity(), 10));
                spanStr.setSpan(NNS, 0, noteItem1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                SS = new SpannableString(spanStr);
                note2T.setText(SS);

                String noteItem2 = note[2];
                spanStr = new SpannableStringBuilder();
                spanStr.append(noteItem2);
                NNS = new OrderSpan(3,ImageTool.dip2px(getActivity(), 10));
                spanStr.setSpan(NNS, 0, noteItem2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                otherAskStr = "常見問答";
                // The same rule applies to the link text in note[2]: a -1 index makes setSpan
                // throw.
                int startQaPosition = noteItem2.indexOf(otherAskStr);
                // Tapping the link opens the QA detail for the qaList entry whose id reads "28",
                // then closes this dialog. String.valueOf lets a numeric id such as 28 match.
                // Every value of that entry is copied as a String extra under its own key, so a
                // null value would throw in toString. If qaList is still null or has no such
                // entry, the dialog simply closes.
                spanStr.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        for (int i=0; qaList != null && i<qaList.size(); i++){
                            Map objectMap = (Map) qaList.get(i);
                            String id = String.valueOf(objectMap.get("id"));
                            if (!id.equals("28")){
                                continue;
                            }
                            Intent intent = new Intent(getActivity(), AboutQADetailV3Activity.class);
                            Set<String> keys = objectMap.keySet();
                            for (String key: keys) {
                                intent.putExtra(key, objectMap.get(key).toString());
                            }
                            startActivity(intent);
                            break;
                        }
                        // Runs after the loop whether or not a detail screen was started.
                        alertDlg.dismiss();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // super applies the default link styling, and then the colour is replaced
                        // with text_greenBlue.
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }

                }, startQaPosition, startQaPosition + otherAskStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SS = new SpannableString(spanStr);
                note3T.setText(SS);
                // A ClickableSpan receives taps only through LinkMovementMethod.
                note3T.setMovementMethod(LinkMovementMethod.getInstance());


                String noteItem3 = note[3];
                spanStr = new SpannableStringBuilder();
                spanStr.append(noteItem3);
                NNS = new OrderSpan(4,ImageTool.dip2px(getActivity(), 10));
                spanStr.setSpan(NNS, 0, noteItem3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                SS = new SpannableString(spanStr);
                note4T.setText(SS);


                // With setCancelable(false), this button and the QA link are the ways this dialog
                // is closed.
                LinearLayout okBtn = noteV.findViewById(R.id.ok_btn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDlg.dismiss();
                    }
                });
                break;
            case R.id.nilm_banner:
                ((BillAmiV3Activity) getActivity()).selectTab7();
                break;
            // The add button here and resend_btn below both start questionnaire step 1 with
            // customNo.
            case R.id.nilm_add_btn:
                intent = new Intent(getActivity(), BillNilmQuestionnaireStep1V3Activity.class);
                intent.putExtra("customNo",customNo);
                startActivity(intent);
                break;
            // "1" opens the monthly dialog; "2" with true may also open the discount screen.
            case R.id.btn_go1:
                loadDeviceData("1",false);
                break;
            case R.id.btn_go2:
                loadDeviceData("2",true);
                break;
            // Each device button records its reportData key and opens the suggestion dialog for
            // it.
            case R.id.picker_btn1:
                selectedType = "tlvData";
                showSuggestionDialog("tlvData");
                break;
            case R.id.picker_btn2:
                selectedType = "rftData";
                showSuggestionDialog("rftData");
                break;
            case R.id.picker_btn3:
                selectedType = "wdpData";
                showSuggestionDialog("wdpData");
                break;
            case R.id.picker_btn4:
                selectedType = "acdData";
                showSuggestionDialog("acdData");
                break;
            case R.id.picker_btn5:
                selectedType = "wmcData";
                showSuggestionDialog("wmcData");
                break;
            case R.id.picker_btn6:
                selectedType = "dhdData";
                showSuggestionDialog("dhdData");
                break;
            case R.id.other_btn:
                selectedType = "otherData";
                showSuggestionDialog("otherData");
                break;
            case R.id.resend_btn:
                intent = new Intent(getActivity(), BillNilmQuestionnaireStep1V3Activity.class);
                intent.putExtra("customNo",customNo);
                startActivity(intent);
                break;
            // cancel_btn unsubscribes straight away; this handler has no confirmation step.
            case R.id.cancel_btn:
                cancelSubscription();
                break;
        }
    }

    public FrameLayout resendButton;

    /**
     * These fields point at the views of the most recently built suggestion dialog; each call of
     * showSuggestionDialog replaces them.
     */
    public View workdaysIcon,holidaysIcon;

    public TextView suggestionsText;
    public TextView workdaysPercentText;
    public TextView holidaysPercentText;
    /**
     * Builds a fresh dialog for one reportData device key from its "suggestions" map, whose four
     * strings must all be present. The arrows close this dialog and build a new one for the
     * neighbouring key, so no view is reused between devices. The time section is filled from
     * timeSlotList once it has loaded, and is hidden for rftData and otherData.
     */
    public void showSuggestionDialog(String deviceName){
        Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        //setContentView要放在getWindow()之前
        dialog.setContentView(R.layout.layout_ami_nilm_view3_suggest_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // The width is globalVariable.screenWidth minus 40dp; the height wraps its content.
        window.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(getActivity(),40), WindowManager.LayoutParams.WRAP_CONTENT);

        // A key absent from reportData gives null, and type.get then throws NullPointerException,
        // which this method does not catch.
        HashMap type =(HashMap) reportData.get(deviceName);
        HashMap suggestions =(HashMap) type.get("suggestions");
        String workdaysComparPercent = suggestions.get("workdaysComparPercent").toString();
        String workdaysSuggestions = suggestions.get("workdaysSuggestions").toString();
        String holidaysComparPercent = suggestions.get("holidaysComparPercent").toString();
        String holidaysSuggestions = suggestions.get("holidaysSuggestions").toString();

        holidaysPercentText = dialog.findViewById(R.id.holidaysComparPercent_TextView);
        workdaysPercentText = dialog.findViewById(R.id.workdaysComparPercent_TextView);

        holidaysIcon = dialog.findViewById(R.id.holidaysComparPercent_icon);
        workdaysIcon = dialog.findViewById(R.id.workdaysComparPercent_icon);

        suggestionsText = dialog.findViewById(R.id.suggestions_TextView);

        // The title is the device's "deviceName" followed by the fixed suffix, at 16dp.
        suggestionsText.setText(type.get("deviceName").toString()+"節電建議");
        suggestionsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);

        // The arrow points up when the text contains "增加" and down otherwise; the same test picks
        // the text colour below.
        if (workdaysComparPercent.contains("增加")){
            workdaysIcon.setBackgroundResource(R.drawable.icon_nilm_analyses_up_arrow);
        }else{
            workdaysIcon.setBackgroundResource(R.drawable.icon_nilm_analyses_down_arrow);
        }

        if (holidaysComparPercent.contains("增加")){
            holidaysIcon.setBackgroundResource(R.drawable.icon_nilm_analyses_up_arrow);
        }else{
            holidaysIcon.setBackgroundResource(R.drawable.icon_nilm_analyses_down_arrow);
        }

        // The arrow is hidden when the comparison text is empty or contains "加減" or "無明顯", so an
        // empty text shows neither an arrow nor a value.
        boolean showComparIcon1 = true,showComparIcon2=true;
        if (workdaysComparPercent.equals("") || workdaysComparPercent.contains("加減") || workdaysComparPercent.contains("無明顯")){
            showComparIcon1 = false;
        }

        if (holidaysComparPercent.equals("") || holidaysComparPercent.contains("加減") || holidaysComparPercent.contains("無明顯")){
            showComparIcon2 = false;
        }

        workdaysIcon.setVisibility(showComparIcon1?View.VISIBLE:View.GONE);
        holidaysIcon.setVisibility(showComparIcon2?View.VISIBLE:View.GONE);

        // A text containing "加減" is shown as the fixed "±0度" label instead of the server text.
        workdaysPercentText.setText(workdaysComparPercent.contains("加減")?"±0度":workdaysComparPercent);
        holidaysPercentText.setText(holidaysComparPercent.contains("加減")?"±0度":holidaysComparPercent);

        workdaysPercentText.setTextColor(getResources().getColor(workdaysComparPercent.contains("增加")?R.color.text_watermelon:R.color.text_greenBlue));
        holidaysPercentText.setTextColor(getResources().getColor(holidaysComparPercent.contains("增加")?R.color.text_watermelon:R.color.text_greenBlue));

        ImageView storeImage = dialog.findViewById(R.id.store_image);
        ImageView imagePreBtn = dialog.findViewById(R.id.imagePre);
        ImageView imageNextBtn = dialog.findViewById(R.id.imageNext);

        ImageView infoBtn = dialog.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlotInfoDialog();
            }
        });

        // the previous/next buttons carry the key of the neighbouring device in their tag
        int imageResDrawableId,imagePreBtnResDrawableId,imageNextBtnResDrawableId;
        // The tags link the keys in the order tlvData, rftData, wdpData, acdData, wmcData,
        // dhdData, otherData. tlvData hides its previous arrow and otherData its next arrow with
        // INVISIBLE, which keeps their space and stops taps. rftData and otherData also hide the
        // info button, matching the hidden time section for those keys. An unknown key gets the
        // generic icon on all three images and leaves the arrow tags unset.
        if ("acdData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("wdpData");
            imageNextBtn.setTag("wmcData");
            imageResDrawableId= R.drawable.icon_nilm_analyses_ac_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_wdp1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_wmc2;
        } else if ("wdpData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.INVISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);

            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("rftData");
            imageNextBtn.setTag("acdData");
            imageResDrawableId=R.drawable.icon_nilm_analyses_watermachine_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_rft1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_acd2;
        } else if ("rftData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("tlvData");
            imageNextBtn.setTag("wdpData");
            imageResDrawableId=R.drawable.icon_nilm_analyses_refrigerator_v2;
            infoBtn.setVisibility(View.INVISIBLE);
            imagePreBtnResDrawableId = R.drawable.ami_nilm_tlv1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_wdp2;
        } else if ("wmcData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("acdData");
            imageNextBtn.setTag("dhdData");
            imageResDrawableId=R.drawable.icon_nilm_analyses_washingmachine_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_acd1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_dhd2;
        } else if ("tlvData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.INVISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("dhdData");
            imageNextBtn.setTag("rftData");
            imageResDrawableId=R.drawable.icon_nilm_analyses_tv_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_dhd1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_rft2;
        } else if ("dhdData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.VISIBLE);
            imagePreBtn.setTag("wmcData");
            imageNextBtn.setTag("otherData");
            imageResDrawableId=R.drawable.icon_nilm_analyses_dhd_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_wmc1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_other2;
        } else if ("otherData".equals(deviceName)) {
            imagePreBtn.setVisibility(View.VISIBLE);
            imageNextBtn.setVisibility(View.INVISIBLE);
            imagePreBtn.setTag("dhdData");
            imageNextBtn.setTag("tlvData");
            infoBtn.setVisibility(View.INVISIBLE);
            imageResDrawableId = R.drawable.icon_nilm_analyses_other_v2;
            imagePreBtnResDrawableId = R.drawable.ami_nilm_dhd1;
            imageNextBtnResDrawableId = R.drawable.ami_nilm_tlv2;
        }else{
            imageResDrawableId=R.drawable.icon_nilm_analyses_other_v2;
            imagePreBtnResDrawableId = R.drawable.icon_nilm_analyses_other_v2;
            imageNextBtnResDrawableId = R.drawable.icon_nilm_analyses_other_v2;
        }

        // The three images are set after the branch, so each case only chooses resource ids.
        storeImage.setImageResource(imageResDrawableId);
        imagePreBtn.setImageResource(imagePreBtnResDrawableId);
        imageNextBtn.setImageResource(imageNextBtnResDrawableId);

        // getTag()+"" turns the neighbour key back into a String for the new dialog.
        imagePreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showSuggestionDialog(imagePreBtn.getTag()+"");
            }
        });

        imageNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showSuggestionDialog(imageNextBtn.getTag()+"");
            }
        });

        // The layout is emptied first. Then one row is added per line of the text split on "\r\n",
        // with that line's 1-based number and dot removed. Example: "1.Close the door\r\n2.Clean
        // the filter" gives two rows, "Close the door" and "Clean the filter". An empty text adds
        // no rows.
        LinearLayout holidaysNoteLayout = dialog.findViewById(R.id.holidays_note_layout);
        holidaysNoteLayout.removeAllViews();
        if(!"".equals(holidaysSuggestions)){
            String wdNotes[] = holidaysSuggestions.split("\r\n");
            for (int wdCounter=0; wdCounter<wdNotes.length; wdCounter++) {
                String wdNote = wdNotes[wdCounter].replace((wdCounter + 1) + ".", "");

                View amiNilmNoteV = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView workdaysNoteTextV = amiNilmNoteV.findViewById(R.id.workdays_note_TextView);
                workdaysNoteTextV.append(wdNote);
                holidaysNoteLayout.addView(amiNilmNoteV);
            }
        }

        // The workdays text is split and numbered the same way into its own layout, using the same
        // row layout.
        LinearLayout workdaysNoteLayout = dialog.findViewById(R.id.workdays_note_layout);
        workdaysNoteLayout.removeAllViews();
        if(!"".equals(workdaysSuggestions)){
            String hdNotes[] = workdaysSuggestions.split("\r\n");
            for (int hdCounter=0; hdCounter<hdNotes.length; hdCounter++){
                String hdNote = hdNotes[hdCounter].replace((hdCounter+1)+".", "");

                View amiNilmNoteV2 =  getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView holidaysNoteTextV = amiNilmNoteV2.findViewById(R.id.workdays_note_TextView);
                holidaysNoteTextV.append(hdNote);
                workdaysNoteLayout.addView(amiNilmNoteV2);
            }
        }

        // The dialog is not cancelable, so send_btn and the two arrows are its close controls.
        FrameLayout sendBtn =dialog.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Needs at least two timeSlotList entries. Each must have "startdate" and "enddate" with
        // three dash-separated parts, plus a map under this device key holding Integer values for
        // "time_09", "time_916" and "time_1624"; a Long or Double there fails the int cast.
        if(timeSlotList != null){
            View timeLayout = dialog.findViewById(R.id.layout_ami_nilm_view3_timeslot);
            // For rftData and otherData the time section is hidden even when the slots have
            // loaded.
            if("rftData".equals(deviceName) || "otherData".equals(deviceName)){
                timeLayout.setVisibility(View.GONE);
            }else {
                TextView timeText1, timeText2, timeText3, timeText4;

                timeText1 = timeLayout.findViewById(R.id.time1_TextView);
                timeText2 = timeLayout.findViewById(R.id.time2_TextView);
                timeText3 = timeLayout.findViewById(R.id.time3_TextView);
                timeText4 = timeLayout.findViewById(R.id.time4_TextView);
                Map h1 = (Map) timeSlotList.get(0);
                Map h2 = (Map) timeSlotList.get(1);

                String startTimeString1 = h1.get("startdate") + "";
                String endTimeString1 = h1.get("enddate") + "";
                String startTimeString2 = h2.get("startdate") + "";
                String endTimeString2 = h2.get("enddate") + "";

                Map d1 = (Map) h1.get(deviceName);
                Map d2 = (Map) h2.get(deviceName);
                Objects.toString(d1);
                Objects.toString(d2);

                // A date text "a-b-c" is shown as "a" on one line and "b/c" on the next; fewer
                // than three parts makes the index throw.
                timeText1.setText(startTimeString1.split("-")[0] + "\n" + startTimeString1.split("-")[1] + "/" + startTimeString1.split("-")[2]);
                timeText2.setText(endTimeString1.split("-")[0] + "\n" + endTimeString1.split("-")[1] + "/" + endTimeString1.split("-")[2]);
                timeText3.setText(startTimeString2.split("-")[0] + "\n" + startTimeString2.split("-")[1] + "/" + startTimeString2.split("-")[2]);
                timeText4.setText(endTimeString2.split("-")[0] + "\n" + endTimeString2.split("-")[1] + "/" + endTimeString2.split("-")[2]);

                ImageView time_bar11 = timeLayout.findViewById(R.id.image_timebar11);
                ImageView time_bar12 = timeLayout.findViewById(R.id.image_timebar12);
                ImageView time_bar21 = timeLayout.findViewById(R.id.image_timebar21);
                ImageView time_bar22 = timeLayout.findViewById(R.id.image_timebar22);
                ImageView time_bar31 = timeLayout.findViewById(R.id.image_timebar31);
                ImageView time_bar32 = timeLayout.findViewById(R.id.image_timebar32);
                int bar11Size = (int) d1.get("time_09");
                int bar12Size = (int) d1.get("time_916");
                int bar21Size = (int) d1.get("time_1624");
                int bar22Size = (int) d2.get("time_09");
                int bar31Size = (int) d2.get("time_916");
                int bar32Size = (int) d2.get("time_1624");
                // The first entry's three values go to image_timebar11, image_timebar21 and
                // image_timebar31, and the second entry's to image_timebar12, image_timebar22 and
                // image_timebar32.
                setTimeBar(time_bar11, bar11Size);
                setTimeBar(time_bar21, bar12Size);
                setTimeBar(time_bar31, bar21Size);
                setTimeBar(time_bar12, bar22Size);
                setTimeBar(time_bar22, bar31Size);
                setTimeBar(time_bar32, bar32Size);
            }
        }

        // The dialog is shown after every view is filled; the bar widths are applied later by the
        // runnables that setTimeBar posts.
        dialog.show();
    }

    /**
     * Maps a level to a colour and a length tag. Up to 2, negatives included, gives green and "2";
     * 3 to 4 gives orange and "4"; 5 to 7 gives red and "7".
     */
    public final void setTimeBar(ImageView image,final int level ){
        if(level<=2){
            image.setBackgroundResource(R.drawable.ami_nilm_timeslot_shape_bar_green);
            image.setTag("2");
        } else if (level<=4 && level >2){
            image.setBackgroundResource(R.drawable.ami_nilm_timeslot_shape_bar_orange);
            image.setTag("4");
        } else if (level<=7 && level > 4){
            image.setBackgroundResource(R.drawable.ami_nilm_timeslot_shape_bar_red);
            image.setTag("7");
        }

        // the tag holds the bar length in units of 15dp
        image.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until the view is attached and has layout params. Example:
                // level 3 stores tag "4", so the width becomes 4 × dpToPx(15), which is 120 pixels
                // at 2 pixels per dp.
                int width = Integer.parseInt(image.getTag() + "");
                // The cast requires each bar to sit directly inside a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.width = width* globalVariable.dpToPx(getActivity(),15);
                image.setLayoutParams(params);
            }
        });
    }

    /**
     * A null or empty list hides the knowledge section. Otherwise each entry adds a row labelled
     * "1.", "2." and so on beside its "description". The note layout is not cleared first; each
     * monthly dialog inflates it fresh.
     */
    public final void fillKnowledgeList(Dialog layout, ArrayList knowledgeList){
        LinearLayout knowledgeLayout = layout.findViewById(R.id.knowledge_layout);
        if(knowledgeList == null || knowledgeList.size()==0){
            knowledgeLayout.setVisibility(View.GONE);
        }else{
            LinearLayout knowledgeNoteLayout = layout.findViewById(R.id.knowledge_note_layout);
            for (int i=0; i<knowledgeList.size(); i++){
                Map knowledge = (Map) knowledgeList.get(i);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View knowledgeView = inflater.inflate(R.layout.layout_nilm_knowledge,null);
                TextView title1TextView = knowledgeView.findViewById(R.id.title1_textView);
                TextView title2TextView = knowledgeView.findViewById(R.id.title2_textView);
                title1TextView.setText((i+1)+".");
                String description = knowledge.get("description").toString();
                title2TextView.setText(description);
                knowledgeNoteLayout.addView(knowledgeView);
            }
        }
    }

    /**
     * Fills the monthly comparison dialog from dataResultMap's "monthlyData" map and its
     * "knowledgeList". The text fields, "type", "highestApp", "neiAccumKwh" and "accumKwh" must
     * all be present. Its only caller is loadDeviceData's callback, whose catch handles any
     * failure here.
     */
    public void showMonthlyDialog(HashMap dataResultMap){
        Dialog popDialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        popDialog.requestWindowFeature(1);
        popDialog.setCancelable(false);
        //setContentView要放在getWindow()之前
        popDialog.setContentView(R.layout.layout_ami_nilm_view3_cp_dialog);

        Window window = popDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(getActivity(),40), WindowManager.LayoutParams.WRAP_CONTENT);

        HashMap monthlyData =(HashMap) dataResultMap.get("monthlyData");
        // These lookups need the content view set above.
        TextView timeTextView =popDialog.findViewById(R.id.time2_TextView);
        TextView kwhTextView =popDialog.findViewById(R.id.kwh_TextView);
        TextView compareHint1TextView =popDialog.findViewById(R.id.compareHint_TextView);
        TextView compareHint2TextView =popDialog.findViewById(R.id.compareHint2_TextView);

        // The month text and the accumulated kWh come straight from monthlyData; only the bar
        // labels below are rounded.
        timeTextView.setText(monthlyData.get("yearMonthText").toString()+"家庭用電量");
        kwhTextView.setText(monthlyData.get("accumKwh").toString());
        compareHint1TextView.setText(monthlyData.get("compareHint").toString());

        String type = monthlyData.get("type").toString();
        // A "type" of "1" colours the hint text_greenBlue and hides the second hint below; any
        // other value uses text_watermelon.
        compareHint1TextView.setTextColor(getResources().getColor(("1".equals(type))?R.color.text_greenBlue:R.color.text_watermelon));

        TextView highestAppTextView =popDialog.findViewById(R.id.highestApp_TextView);
        TextView highestAppKwhTextView =popDialog.findViewById(R.id.highestAppKwh_TextView);
        TextView appKwhPercentTextView =popDialog.findViewById(R.id.appKwhPercentText_TextView);
        highestAppTextView.setText(monthlyData.get("highestAppText").toString());
        highestAppKwhTextView.setText(monthlyData.get("highestAppKwh").toString());

        appKwhPercentTextView.setText(monthlyData.get("appKwhPercentText").toString());

        // These parses accept decimal text such as "12.5". A non-numeric value throws
        // NumberFormatException, which reaches the catch in loadDeviceData's callback and shows
        // the generic error dialog.
        double monthlyNeiAccumKwh = Double.parseDouble(monthlyData.get("neiAccumKwh").toString());
        double monthlyAccumKwh = Double.parseDouble(monthlyData.get("accumKwh").toString());

        TextView kwhInfo1TextView =popDialog.findViewById(R.id.kwhInfo_zone1_textView);
        TextView kwhInfo2TextView =popDialog.findViewById(R.id.kwhInfo_zone2_textView);

        RelativeLayout kwhInfo1RelativeLayout =popDialog.findViewById(R.id.kwh_bg_zone1);
        RelativeLayout kwhInfo2RelativeLayout =popDialog.findViewById(R.id.kwh_bg_zone2);

        // Each value goes from text to float to a BigDecimal of that float's exact binary value,
        // and is then rounded half-up to two places. Example: "12.345" becomes the float
        // 12.3450002670…, which rounds to "12.35".
        BigDecimal binNeiAccmKwh = new BigDecimal(Float.valueOf(String.valueOf(monthlyData.get("neiAccumKwh").toString())));
        BigDecimal binAccmKwh = new BigDecimal(Float.valueOf(String.valueOf(monthlyData.get("accumKwh").toString())));

        kwhInfo1TextView.setText(binNeiAccmKwh.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        kwhInfo2TextView.setText(binAccmKwh.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());

        // Floor width for the smaller bar, 45dp converted to pixels.
        final int minWidth = globalVariable.dpToPx(getActivity(),45);

        // the larger value gets the full 160dp bar, the smaller one a proportional bar of at least minWidth
        if(binNeiAccmKwh.floatValue() > binAccmKwh.floatValue()){

            final float nei = binNeiAccmKwh.floatValue();
            final float accm = binAccmKwh.floatValue();
            kwhInfo2RelativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Example at 2 pixels per dp: nei 200 and accm 50 give 320 × 0.25 = 80 pixels.
                    // That is below the 90-pixel floor, so the bar gets 90, and the nei bar gets
                    // the full 320.
                    float width = globalVariable.dpToPx(getActivity(),160) * (accm/nei);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) kwhInfo2RelativeLayout.getLayoutParams();
                    int barWidth = (int) width;
                    params.width = barWidth<=minWidth?minWidth:barWidth;
                    kwhInfo2RelativeLayout.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) kwhInfo1RelativeLayout.getLayoutParams();
                    params2.width = globalVariable.dpToPx(getActivity(),160);
                    kwhInfo1RelativeLayout.setLayoutParams(params2);
                }
            });
        }else{
            final float accm = binAccmKwh.floatValue();
            final float nei = binNeiAccmKwh.floatValue();
            kwhInfo1RelativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Equal values give both bars 160dp. If both are zero, 0/0 is NaN, its int
                    // cast is 0, and the bar falls back to minWidth.
                    float width = globalVariable.dpToPx(getActivity(),160) * (nei/accm);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) kwhInfo1RelativeLayout.getLayoutParams();
                    int barWidth = (int) width;
                    params.width = barWidth<=minWidth?minWidth:barWidth;
                    kwhInfo1RelativeLayout.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) kwhInfo2RelativeLayout.getLayoutParams();
                    params2.width = globalVariable.dpToPx(getActivity(),160);
                    kwhInfo2RelativeLayout.setLayoutParams(params2);
                }
            });
        }


        // The second hint shows only when nei exceeds accm and type is not "1"; the type checks
        // below override this result.
        if(monthlyNeiAccumKwh > monthlyAccumKwh){
            compareHint2TextView.setVisibility(View.VISIBLE);
        }else{
            compareHint2TextView.setVisibility(View.GONE);
        }

        if ("1".equals(type)){
            compareHint2TextView.setVisibility(View.GONE);
        }

        if ("1".equals(type)){
            compareHint2TextView.setVisibility(View.GONE);
        }

        // "highestApp" is matched against six known values; anything else, an empty value
        // included, gets the generic icon.
        String highestApp =  monthlyData.get("highestApp").toString();

        ImageView highestAppImage =popDialog.findViewById(R.id.highestApp_Image);

        int highestAppImgResId;
        if ("ac".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_ac_v2;
        } else if ("kettle".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_watermachine_v2;
        } else if ("fridge".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_refrigerator_v2;
        } else if ("washer".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_washingmachine_v2;
        } else if ("tv".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_tv_v2;
        } else if ("dhd".equals(highestApp)) {
            highestAppImgResId = R.drawable.icon_nilm_analyses_dhd_v2;
        } else {
            highestAppImgResId = R.drawable.icon_nilm_analyses_other_v2;
        }
        highestAppImage.setImageResource(highestAppImgResId);

        //knowledgeList
        ArrayList knowledgeList  = (ArrayList) dataResultMap.get("knowledgeList");
        fillKnowledgeList(popDialog,knowledgeList);


        // The dialog is not cancelable, so send_btn is its only close control.
        FrameLayout sendBtn= popDialog.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDialog.dismiss();
            }
        });
        popDialog.show();
    }

    /**
     * Uses the same note dialog layout as the info dialog, filled from the nilm_slot_info_note
     * array, which needs at least four entries. Here the QA link sits in the fourth item and opens
     * the entry whose id reads "32". It is opened from the info icon inside a suggestion dialog,
     * on top of that dialog.
     */
    public void showSlotInfoDialog(){
        String[] note = getResources().getStringArray(R.array.nilm_slot_info_note);

        final AlertDialog alertDlg = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();

        //點擊dialog外圍將無法關閉dialog
        alertDlg.setCancelable(false);
        //顯示dialog
        alertDlg.show();
        View noteV = getActivity().getLayoutInflater().inflate(R.layout.layout_nilm_note_dialog_v3, null);
        alertDlg.getWindow().setContentView(noteV);

        TextView titleT = noteV.findViewById(R.id.title_textView);
        TextView note1T = noteV.findViewById(R.id.note1_textView);
        TextView note2T = noteV.findViewById(R.id.note2_textView);
        TextView note3T = noteV.findViewById(R.id.note3_textView);
        TextView note4T = noteV.findViewById(R.id.note4_textView);

        titleT.setVisibility(View.GONE);

        SpannableStringBuilder spanStr;
        SpannableString SS;
        OrderSpan NNS;

        spanStr = new SpannableStringBuilder();
        String noteItem0 = note[0];
        spanStr.append(noteItem0);
        NNS = new OrderSpan(1,ImageTool.dip2px(getActivity(), 10));
        spanStr.setSpan(NNS, 0, noteItem0.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SS = new SpannableString(spanStr);
        note1T.setText(SS);


        String noteItem1 = note[1];
        spanStr = new SpannableStringBuilder();
        spanStr.append(noteItem1);
        NNS = new OrderSpan(2,ImageTool.dip2px(getActivity(), 10));
        spanStr.setSpan(NNS, 0, noteItem1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SS = new SpannableString(spanStr);
        note2T.setText(SS);

        String noteItem2 = note[2];
        spanStr = new SpannableStringBuilder();
        spanStr.append(noteItem2);
        NNS = new OrderSpan(3,ImageTool.dip2px(getActivity(), 10));
        spanStr.setSpan(NNS, 0, noteItem2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        SS = new SpannableString(spanStr);
        note3T.setText(SS);
        note3T.setMovementMethod(LinkMovementMethod.getInstance());


        String noteItem3 = note[3];
        spanStr = new SpannableStringBuilder();
        spanStr.append(noteItem3);
        String otherAskStr = "常見問答";
        // The link text must appear in note[3], or setSpan throws for the -1 index.
        int startQaPosition = noteItem3.indexOf(otherAskStr);
        spanStr.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                for (int i=0; qaList != null && i<qaList.size(); i++){
                    Map objectMap = (Map) qaList.get(i);
                    String id = String.valueOf(objectMap.get("id"));
                    if (!id.equals("32")){
                        continue;
                    }
                    Intent intent = new Intent(getActivity(), AboutQADetailV3Activity.class);
                    Set<String> keys = objectMap.keySet();
                    for (String key: keys) {
                        intent.putExtra(key, objectMap.get(key).toString());
                    }
                    startActivity(intent);
                    break;
                }
                alertDlg.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }

        }, startQaPosition, startQaPosition + otherAskStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        NNS = new OrderSpan(4,ImageTool.dip2px(getActivity(), 10));
        // The ordinal span is added after the link span and covers the whole item, so both apply
        // to the text.
        spanStr.setSpan(NNS, 0, noteItem3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SS = new SpannableString(spanStr);
        note4T.setText(SS);
        // Needed so the link in the fourth item receives taps.
        note4T.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout okBtn = noteV.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();
            }
        });
    }

    /**
     * bindViews must follow the inflate because it reads rootView; the data loads wait for
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ami_tab21_v3, container, false);
        bindViews();
        // Records a use of this tab through GlobalVariable.logFunctionEvent each time the view is
        // created.
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-住宅用電分析");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Starts the time-slot, QA and analyses requests through three SlotLoaders on a cached pool;
     * the numbers 0, 1 and -1 pick the request in runSlot, with -1 reaching its default branch.
     * Each loader hops back through rootView.post, so the request methods run on the view's thread
     * in whatever order the three pool threads post them.
     */
    public void runParallelLoads() {
        loadingDialog.show();
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(new NilmAnalysisFragment.SlotLoader(0));
        executor.execute(new NilmAnalysisFragment.SlotLoader(1));
        // Each SlotLoader only posts its request to the UI thread, so this loop blocks the calling
        // thread until the three tasks have been posted, not until the responses arrive.
        // The dialog is dismissed on every spin, so it closes once this method returns, whatever
        // the state of the three requests.
        executor.execute(new NilmAnalysisFragment.SlotLoader(-1));
        // shutdown accepts no new tasks but lets the three loaders finish, after which
        // isTerminated returns true.
        executor.shutdown();

        while (!executor.isTerminated()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Non-static, so it can call the fragment's request methods and reach rootView.
     */
    public class SlotLoader implements Runnable {
        /**
         * Selector passed to runSlot.
         */
        public int i;

        public SlotLoader(int i) {
            this.i = i;
        }

        // 0: time slots, 1: QA list, anything else: analyses
        public final void runSlot(int i) {
            // An exception while starting one request ends only that loader's work, since each
            // request was posted separately. The catch shows no dialog.
            try {
                switch (i) {
                    case 0:
                        requestTimeSlots();
                        break;
                    case 1:
                        requestQaList();
                        break;
                    default:
                        loadAnalyses();
                        break;
                }
            } catch (Exception e) {
                Thread.currentThread().getName();
                e.toString();
            }
        }

        @Override
        public void run() {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    runSlot(i);
                }
            });
        }
    }

    /**
     * Posts to "member/nilm/subscribe" with subscribe set to false. On code 1 it shows the
     * subscribe zone and a non-cancelable confirmation dialog whose button dismisses it and calls
     * globalVariable.finishAllActivitiesV(). Exceptions show no dialog, but the progress dialog is
     * still dismissed.
     */
    public final void cancelSubscription() {
        loadingDialog.show();
        String method = "POST";
        String path = "member/nilm/subscribe";
        String authorizationValue = null;
        HashMap params = new HashMap();
        params.put("electricNumber", customNo);
        // Sent as a Boolean false, not as text.
        params.put("subscribe", false);
        authorizationValue = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute(method, path, authorizationValue, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    if ((Integer) responseBody.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseBody.get("message").toString());
                    } else {
                        nilm1Zone.setVisibility(View.GONE);
                        // The zones switch before the confirmation appears, so the screen behind
                        // it already shows the subscribe zone.
                        nilm2Zone.setVisibility(View.VISIBLE);
                        nilm3Zone.setVisibility(View.GONE);
                        final AlertDialog alertDlg = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                        //點擊dialog外圍將無法關閉dialog
                        alertDlg.setCancelable(false);
                        //顯示dialog
                        alertDlg.show();
                        // As in the info dialog, the view is installed after show so that
                        // AlertDialog's own content does not replace it.
                        View t = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDlg.getWindow().setContentView(t);

                        TextView titleText = t.findViewById(R.id.title_textView);
                        TextView msgText = t.findViewById(R.id.msg_textView);
                        TextView okText = t.findViewById(R.id.ok_textView);

                        titleText.setText("取消訂閱成功");
                        titleText.setVisibility(View.VISIBLE);
                        msgText.setText("您已取消訂閱用電分析！");
                        okText.setText("我知道了");

                        LinearLayout okBtn = t.findViewById(R.id.ok_btn);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDlg.dismiss();
                                globalVariable.finishAllActivitiesV();
                            }
                        });
                    }
                } catch (Exception e) {
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseBody) {
                loadingDialog.dismiss();
            }
        });
    }

}
