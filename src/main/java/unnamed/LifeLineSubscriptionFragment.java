/*
 * Fragment that shows and changes whether an electricity number is subscribed, using three zones
 * of its layout. On each resume, checkSubscribeStatus asks the server for the status and
 * updateSubscriptionView picks a zone. Zone1 holds the add button for an unsubscribed number.
 * Zone2 holds the list that loadLifeData fills for a subscribed number. Zone3 appears when that
 * list fails to load. requestSubscribe posts subscribe or unsubscribe. Unsubscribing goes through
 * a confirm dialog and then a result dialog, whose OK button checks the status again. Every
 * request shows the shared loadingDialog and dismisses it in its callback. initViews must run
 * first, because it sets globalVariable and loadingDialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep1V3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

//生命線 Fragment
public class LifeLineSubscriptionFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    /**
     * Comes from the "customNo" argument or from setCustomNo, and stays null if neither supplies
     * it; every request sends it as "electricNumber".
     */
    public String electricNumber;

    public View zone1View, zone2View, zone3View;
    public ImageView infoBtn;
    public CheckBox privacyCheckBox;

    public ListView llsListView;
    public LinearLayout llsAddBtn;
    public LinearLayout cancelBtn, llsZone;

    /**
     * Starts empty and is replaced by the server's list in loadLifeData. Each row is a Map whose
     * isZone1Visible / isZone2Visible flags are set here and in updateSelectedDate.
     */
    public ArrayList lifeData = new ArrayList<>();
    public Map homeData;
    public LifeDataAdapter adapter;

    public static final String EMPTY_STRING = "";

    /**
     * Runs from onCreateView once rootView exists, because every findViewById below reads from it.
     */
    private void initViews() {
        //create loading dialog
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // The application context is cast to GlobalVariable; loadingDialog and globalVariable must
        // be set before any request method runs.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);

        // Without arguments, electricNumber stays null until setCustomNo supplies one.
        if (getArguments() != null) {
            electricNumber = getArguments().getString("customNo");
        }

        infoBtn = (ImageView) rootView.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        privacyCheckBox = (CheckBox) rootView.findViewById(R.id.privacy_checkbox);

        zone1View = rootView.findViewById(R.id.zone1);
        zone2View = rootView.findViewById(R.id.zone2);
        zone3View = rootView.findViewById(R.id.zone3);

        llsListView = (ListView) rootView.findViewById(R.id.lls_ListView);

        cancelBtn = (LinearLayout) rootView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);

        llsZone = (LinearLayout) rootView.findViewById(R.id.lls_zone);

        // Called last because it needs both globalVariable and rootView, which are set above.
        loadUsageWebView();
    }

    /*
     * Check subscribe status.
     */
    private void checkSubscribeStatus() {

        //show loading dialog
        loadingDialog.show();

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("electricNumber", electricNumber);

        RequestTask apiRequest = new RequestTask();
        // Sends the access token stored under "access_token" in preferences; the handler runs when
        // the request finishes.
        apiRequest.execute("POST", "member/lls/subscribe/check", globalVariable.getStringPreference("access_token", getActivity()), parameters, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseData) {
                try {

                    // Any code other than 1 counts as failure: the server message is shown and
                    // both zone1 and zone2 are hidden.
                    if (((int) responseData.get("code")) != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseData.get("message").toString());

                        zone1View.setVisibility(View.GONE);
                        zone2View.setVisibility(View.GONE);
                    } else if (!responseData.get("data").toString().equals("null")){
                        Map dataDict = (Map) responseData.get("data");
                        boolean isRegister = (Boolean) dataDict.get("subscribe");

                        updateSubscriptionView(isRegister);
                    }

                } catch (Exception ex) {
                    // getResources needs the fragment to be attached, so the error dialog is
                    // skipped once it has been detached.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    Log.getStackTraceString(ex);
                }

                //dismiss loading dialog
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseError) {
                //dismiss loading dialog
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Zone3 is hidden on every call. The add button is looked up and wired only on the
     * unsubscribed path, where zone1 is shown.
     */
    private void updateSubscriptionView(boolean isSubscribe){
        zone3View.setVisibility(View.GONE);
        if (isSubscribe){
            zone2View.setVisibility(View.VISIBLE);
            zone1View.setVisibility(View.GONE);

            loadLifeData();
        } else {
            zone1View.setVisibility(View.VISIBLE);
            zone2View.setVisibility(View.GONE);
            llsAddBtn = (LinearLayout) rootView.findViewById(R.id.lls_add_btn);
            llsAddBtn.setOnClickListener(this);
        }
    }

    private void loadLifeData(){
        //show loading dialog
        loadingDialog.show();

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("electricNumber", electricNumber);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/lls/getData", globalVariable.getStringPreference("access_token", getActivity()), parameters, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseData) {
                try {
                    // On failure, zone3 replaces zone2, so a subscribed user sees the load error
                    // instead of the list.
                    if (((int) responseData.get("code")) != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseData.get("message").toString());
                        zone3View.setVisibility(View.VISIBLE);
                        zone2View.setVisibility(View.GONE);

                    } else {
                        Map dataDict = (Map) responseData.get("data");
                        homeData = (Map) dataDict.get("homeData");
                        lifeData = (ArrayList) dataDict.get("lifeData");

                        // Every row starts collapsed, with zone1 visible and zone2 hidden, before
                        // the adapter sees it.
                        for (int i = 0; i < lifeData.size(); i++){
                            Map data = (Map) lifeData.get(i);
                            data.put("isZone1Visible", true);
                            data.put("isZone2Visible", false);
                        }

                        // The adapter gets the new list and this fragment; updateSelectedDate
                        // later calls notifyDataSetChanged on it.
                        adapter = new LifeDataAdapter(getActivity(), lifeData, LifeLineSubscriptionFragment.this);
                        llsListView.setAdapter(adapter);
                    }

                } catch (Exception ex) {
                    // Exceptions go no further, and the dialog is still dismissed below.
                    Log.getStackTraceString(ex);
                }

                //dismiss loading dialog
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseError) {
                //dismiss loading dialog
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Queries the status on every resume, so the zones follow the server state each time the
     * fragment returns to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();
        checkSubscribeStatus();
    }

    /**
     * Called by the AMI host when another electricity number is picked: reloads this tab for it.
     */
    public void updateCustomNo(String customNo) {
        setCustomNo(customNo);
    }

    /**
     * A null number keeps the current one, but the status is still checked again.
     */
    public void setCustomNo(String customNo) {
        if (customNo != null) {
            electricNumber = customNo;
        }

        checkSubscribeStatus();
    }

    /**
     * Expands only the rows whose "date" string equals the given date. Example: with three rows
     * where only the second matches, row 2 gets zone2 visible and rows 1 and 3 get zone1. If
     * several rows match, all of them expand. Every row needs a "date" entry, and adapter must
     * already exist, which means loadLifeData has succeeded.
     */
    public void updateSelectedDate(HashMap data){
        String date = data.get("date").toString();
        for (int i = 0; i < lifeData.size(); i++){
            Map currentData = (Map) lifeData.get(i);
            String currentDate = currentData.get("date").toString();
            if (date.equals(currentDate)){
                currentData.put("isZone1Visible", false);
                currentData.put("isZone2Visible", true);
            } else {
                currentData.put("isZone1Visible", true);
                currentData.put("isZone2Visible", false);
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void loadUsageWebView() {

        // Reads the asset "eusage.html" into a string and loads it as HTML with no base URL. If
        // the asset is missing, the catch leaves the WebView empty.
        try {
            //Load usage file from asset
            String html = globalVariable.readStreamToString(getActivity().getAssets().open("eusage.html"));
            WebView myWebView = (WebView) rootView.findViewById(R.id.webView);
            myWebView.setVerticalScrollBarEnabled(true);
            myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            // Asks the WebView's parents not to intercept touch events, so drags scroll the page
            // and not the enclosing layout.
            myWebView.requestDisallowInterceptTouchEvent(true);

        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }

    //解除綁定 > 確認 Dialog
    public void showUnbindCheckDialog() {
        final Dialog paySuccessDialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        paySuccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the close and send buttons can dismiss it.
        paySuccessDialog.setCancelable(false);
        paySuccessDialog.setContentView(R.layout.layout_lls_unbind_check_dialog);

        Window window = paySuccessDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The width is the display width minus 40dp, which leaves a margin on either side; the
        // height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40f), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout closeBtn = (LinearLayout) paySuccessDialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                paySuccessDialog.dismiss();
            }
        });

        LinearLayout sendBtn = (LinearLayout) paySuccessDialog.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                paySuccessDialog.dismiss();
                // The dialog is closed before the unsubscribe request starts, so only the loading
                // dialog shows while it runs.
                requestSubscribe(false);
            }
        });

        paySuccessDialog.show();
    }

    //解除綁定 > 結果 Dialog
    public void showUnbindResultDialog() {
        final Dialog paySuccessDialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        paySuccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        paySuccessDialog.setCancelable(false);
        paySuccessDialog.setContentView(R.layout.layout_lls_unbind_result_dialog);

        Window window = paySuccessDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40f), ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout closeBtn = (FrameLayout) paySuccessDialog.findViewById(R.id.ok_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                paySuccessDialog.dismiss();
                // Checking the status again after unsubscribing brings zone1 and the add button
                // back.
                checkSubscribeStatus();
            }
        });

        paySuccessDialog.show();
    }

    /**
     * Also used for unsubscribing. isSubscribe is sent as the "subscribe" value and, being
     * captured by the handler, decides what a successful reply does.
     */
    public final void requestSubscribe(boolean isSubscribe){
        loadingDialog.show();
        HashMap<String, Object> postData = new HashMap<>();
        postData.put("electricNumber", electricNumber);
        postData.put("subscribe", isSubscribe);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/lls/subscribe", globalVariable.getStringPreference("access_token", getActivity()), postData, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseData) {
                try {
                    // On failure, only the message is shown. A successful unsubscribe opens the
                    // result dialog. A successful subscribe switches to zone2 and loads the list.
                    if (((int) responseData.get("code")) != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), responseData.get("message").toString());
                    } else if(!isSubscribe){
                        showUnbindResultDialog();
                    } else {
                        zone1View.setVisibility(View.GONE);
                        zone2View.setVisibility(View.VISIBLE);
                        loadLifeData();
                    }

                } catch (Exception ex) {

                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseError) {
                //dismiss loading dialog
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles clicks by view id; cancel_btn, info_btn and, once zone1 is shown, lls_add_btn
        // are registered with this listener.
        switch (v.getId()) {
            case R.id.cancel_btn:
                showUnbindCheckDialog();
                break;

            case R.id.info_btn: {
                // Builds a dialog with seven numbered notes. The lls_info_note array needs at
                // least seven entries, or the lookups below throw ArrayIndexOutOfBoundsException.
                String[] titles = getResources().getStringArray(R.array.lls_info_note);
                androidx.appcompat.app.AlertDialog m_dialogB = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                m_dialogB.setCancelable(false);
                // show() comes before setContentView on the window, so the AlertDialog's window is
                // set up first and then its content is replaced by this layout.
                m_dialogB.show();

                View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_lls_note_dialog, null);
                m_dialogB.getWindow().setContentView(layout);

                TextView titleTextView = (TextView) layout.findViewById(R.id.title_textView);
                TextView note1TextView = (TextView) layout.findViewById(R.id.note1_textView);
                TextView note2TextView = (TextView) layout.findViewById(R.id.note2_textView);
                TextView note3TextView = (TextView) layout.findViewById(R.id.note3_textView);
                TextView note4TextView = (TextView) layout.findViewById(R.id.note4_textView);
                TextView note5TextView = (TextView) layout.findViewById(R.id.note5_textView);
                TextView note6TextView = (TextView) layout.findViewById(R.id.note6_textView);
                TextView note7TextView = (TextView) layout.findViewById(R.id.note7_textView);

                // each note is numbered from 1, its text comes from index count - 1
                int count = 1;
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String strItem = titles[count - 1];
                builder.append(strItem);
                // The color span is applied only to note 3, further down.
                int orange = getResources().getColor(R.color.default_green);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(orange);
                // Each note gets an OrderSpan over its whole text, built with its 1-based number
                // and 10dp converted to pixels.
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note1TextView.setText(new SpannableString(builder));

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note2TextView.setText(new SpannableString(builder));

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                int linkStartIndex = strItem.indexOf("");
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(colorSpan, linkStartIndex, linkStartIndex + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note3TextView.setText(new SpannableString(builder));
                // LinkMovementMethod makes any clickable spans in note 3 react to taps.
                note3TextView.setMovementMethod(LinkMovementMethod.getInstance());

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note4TextView.setText(new SpannableString(builder));

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note5TextView.setText(new SpannableString(builder));

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note6TextView.setText(new SpannableString(builder));

                count++;
                strItem = titles[count - 1];
                builder = new SpannableStringBuilder();
                builder.append(strItem);
                builder.setSpan(new OrderSpan(count, ImageTool.dip2px(getActivity(), 10f)), 0, strItem.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note7TextView.setText(new SpannableString(builder));

                LinearLayout okBtn = (LinearLayout) layout.findViewById(R.id.ok_btn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_dialogB.dismiss();
                    }
                });
                break;
            }

            case R.id.lls_add_btn:

                // Subscribing needs the privacy checkbox to be ticked. Otherwise an error dialog
                // is shown and no request is sent.
                if (!privacyCheckBox.isChecked()) {
                    globalVariable.showSimpleErrorDialog(getActivity(), EMPTY_STRING);
                    return;
                }

                requestSubscribe(true);

                break;

            // Both this case and resend_btn open the same questionnaire activity and pass the
            // number under "customNo", the key that initViews reads.
            case R.id.nilm_add_btn: {
                Intent intent = new Intent(getActivity(), BillNilmQuestionnaireStep1V3Activity.class);
                intent.putExtra("customNo", electricNumber);
                startActivity(intent);
                break;
            }

            case R.id.resend_btn: {
                Intent intent = new Intent(getActivity(), BillNilmQuestionnaireStep1V3Activity.class);
                intent.putExtra("customNo", electricNumber);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The third argument is false, so the view is not attached to container here; the fragment
        // machinery attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_ami_tab6_v3, container, false);

        // Must run after rootView is assigned and before logging, since it sets globalVariable.
        initViews();

        globalVariable.logFunctionEvent(getActivity(), "", "", "AMI-用電作息指標");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
