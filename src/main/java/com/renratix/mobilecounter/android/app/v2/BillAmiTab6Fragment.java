/*
 * Shows whether the account in customNo is subscribed to a server-side service, lets the user
 * subscribe or cancel, and lists the records the server returns for subscribed accounts. Each
 * resume calls checkSubscribe, which passes the reply's subscribe flag to checkOrderEdc:
 * subscribed accounts see zone2 and trigger getAnalysesData, others see zone1 with the add button.
 * Subscribing and cancelling both go through subscribe; a successful cancel opens a result dialog
 * whose OK button runs checkSubscribe again, so the panels refresh. The fetched lifeDataList is
 * shared with LlsListAdapter, and setLifeViewData rewrites per-row visibility flags in it before
 * asking the adapter to redraw.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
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

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.LlsListAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillAmiTab6Fragment extends Fragment implements View.OnClickListener {

    private static final String TAG = BillAmiTab6Fragment.class.getSimpleName();
    public static final int DUMMY = 0;
    public GlobalVariable globalVariable;
    public View root_View;
    public Dialog progress_dialog;
    public ImageView info_btn;

    public LinearLayout lls_zone;

    /**
     * Sent as electricNumber in every request; taken from the "customNo" argument in declare and
     * replaceable through loadllsData.
     */
    public String customNo;
    public LinearLayout lls_add_btn;
    public CheckBox privacy_checkbox;
    /**
     * zone1 is shown for unsubscribed accounts and zone2 for subscribed ones, never both; a failed
     * check hides both.
     */
    public View zone1, zone2;

    public ListView lls_ListView;
    public LlsListAdapter llsListAdapter;
    public Map<String, Object> homeDataMap;
    /**
     * Starts empty, so setLifeViewData's loop runs zero times before the first load; each
     * successful getAnalysesData replaces it with the server's list.
     */
    public ArrayList lifeDataList = new ArrayList();
    public LinearLayout cancel_btn;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running here rather than only in onCreateView means returning from another screen
        // re-reads the subscription state.
        checkSubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        root_View = inflater.inflate(R.layout.fragment_ami_tab6, group, false);
        // declare must run first because it assigns globalVariable, which the logging call below
        // uses.
        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-用電作息指標");
        return root_View;
    }

    private void declare() {
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // One dialog shared by all three requests; every callback path dismisses it.
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }
        info_btn = root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        privacy_checkbox = root_View.findViewById(R.id.privacy_checkbox);
        zone1 = root_View.findViewById(R.id.zone1);
        zone2 = root_View.findViewById(R.id.zone2);
        lls_ListView = root_View.findViewById(R.id.lls_ListView);

        cancel_btn = root_View.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);

        lls_zone = root_View.findViewById(R.id.lls_zone);
        setPrivacyView();
    }

    /**
     * A null argument keeps the current account number, but the subscription check runs either
     * way.
     */
    public void loadllsData(String customNo) {
        if (customNo != null)
            this.customNo = customNo;
        checkSubscribe();
    }

    private void checkSubscribe() {
        final String method = "POST";
        String url = "member/lls/subscribe/check";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        // The request parameters come from ScreenSnippets.showThenNewParams, and the account
        // number is added to them.
        final Map<String, Object> map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("electricNumber", customNo);
        final Map<String, Object> headMap = map;

        new RequestTask().execute(method, url, access_token, headMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // A code of 1 means success; a missing or non-integer code throws on the cast
                    // and lands in the catch below.
                    if ((int) map.get("code") == 1) {
                        //執行成功
                        if (!map.get("data").toString().equals("null")) {
                            Map dataMap = (Map) map.get("data");
                            // For example, data {"subscribe": false} reaches checkOrderEdc(false)
                            // and shows zone1 with the add button.
                            boolean state = (boolean) dataMap.get("subscribe");
                            checkOrderEdc(state);
                        }
                    } else {
                        //執行失敗，顯示錯誤訊息
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                map.get("message").toString());
                        zone1.setVisibility(View.GONE);
                        zone2.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    //例發生不明原因的錯誤，
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    Log.getStackTraceString(e);
                }
                // Reached after success, server error and caught exception alike, so the progress
                // dialog never stays open after a reply.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Toggles the two panels from the server's flag; only the subscribed branch loads the list
     * data.
     */
    private void checkOrderEdc(boolean state) {
        if (state) {
            zone2.setVisibility(View.VISIBLE);
            zone1.setVisibility(View.GONE);
            getAnalysesData();
        } else {
            zone1.setVisibility(View.VISIBLE);
            zone2.setVisibility(View.GONE);

            // The add button is wired only once the unsubscribed panel is shown; its clicks go
            // through onClick.
            lls_add_btn = root_View.findViewById(R.id.lls_add_btn);
            lls_add_btn.setOnClickListener(BillAmiTab6Fragment.this);
        }
    }

    /**
     * Sends true to subscribe or false to cancel; the same state decides what happens on success.
     */
    private void subscribe(final boolean state) {
        final String method = "POST";
        String url = "member/lls/subscribe";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        final Map<String, Object> map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("electricNumber", customNo);
        map.put("subscribe", state);
        final Map<String, Object> headMap = map;

        new RequestTask().execute(method, url, access_token, headMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    if ((int) map.get("code") == 1) {
                        //執行成功，後續處理
                        if (!state) {
                            // Cancel success does not touch the panels here; the result dialog's
                            // OK button re-runs checkSubscribe to update them.
                            showUnBindResultDialog();
                        } else {
                            zone1.setVisibility(View.GONE);
                            zone2.setVisibility(View.VISIBLE);
                            getAnalysesData();
                        }
                    } else {
                        //執行失敗，顯示錯誤訊息
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                map.get("message").toString());
                    }
                } catch (Exception e) {
                }
                // Any exception in the block above is dropped without a message, but the dialog is
                // still dismissed here.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Stores homeData and replaces lifeDataList from the reply, then binds a fresh adapter to the
     * list view.
     */
    private void getAnalysesData() {
        final String method = "POST";
        String url = "member/lls/getData";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        final Map<String, Object> map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("electricNumber", customNo);
        final Map<String, Object> headMap = map;

        new RequestTask().execute(method, url, access_token, headMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    if ((int) map.get("code") == 1) {
                        //執行成功
                        Map dataMap = (Map) map.get("data");
                        homeDataMap = (Map<String, Object>) dataMap.get("homeData");
                        lifeDataList = (ArrayList) dataMap.get("lifeData");
                        // Every row starts with zone1 shown and zone2 hidden; with three rows, all
                        // three open collapsed until setLifeViewData picks one.
                        for (int i = 0; i < lifeDataList.size(); i++) {
                            Map<String, Object> tempMap = (Map) lifeDataList.get(i);
                            tempMap.put("isZone1Visible", true);
                            tempMap.put("isZone2Visible", false);
                        }
                        // A new adapter is built on each load and receives this fragment, so it
                        // holds the same list object that setLifeViewData edits.
                        llsListAdapter = new LlsListAdapter(getActivity(), lifeDataList, BillAmiTab6Fragment.this);
                        lls_ListView.setAdapter(llsListAdapter);
                    } else {
                        //執行失敗，顯示錯誤訊息
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                map.get("message").toString());
                    }
                } catch (Exception e) {
                    //例發生不明原因的錯誤，
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {

            case R.id.resend_btn:
            case R.id.nilm_add_btn:
                intent = new Intent(getActivity(), BillNilmQuestionnaireStep1Activity.class);
                intent.putExtra("customNo", customNo);
                startActivity(intent);
                break;
            case R.id.info_btn:
                //顯示選購資訊彈窗
                final String[] lls_info_notes = getResources().getStringArray(R.array.lls_info_note);

                final AlertDialog infoDialog = android.support.v4.media.ScreenSnippets.createAndShow(new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2), false);
                LayoutInflater inflater = getActivity().getLayoutInflater();

                View infoView = inflater.inflate(R.layout.layout_lls_note_dialog, null);

                TextView title_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(infoDialog, infoView, R.id.title_textView);

                TextView note1_textView = infoView.findViewById(R.id.note1_textView);
                TextView note2_textView = infoView.findViewById(R.id.note2_textView);
                TextView note3_textView = infoView.findViewById(R.id.note3_textView);
                TextView note4_textView = infoView.findViewById(R.id.note4_textView);
                TextView note5_textView = infoView.findViewById(R.id.note5_textView);
                TextView note6_textView = infoView.findViewById(R.id.note6_textView);

                // The builder is reused for the first note only; later notes get fresh builders
                // from ScreenSnippets.newSpannableBuilder.
                SpannableStringBuilder s = new SpannableStringBuilder();
                int start, end, order;
                String content;

                content = lls_info_notes[0];
                s.append(content);
                // 選購品項的顏色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // 不同圖標
                order = 1;
                start = 0;
                end = content.length();
                OrderSpan span = new OrderSpan(order, ImageTool.dip2px(getActivity(), 10.0F));
                // Each note gets an OrderSpan with its position (1 to 6) and a 10dp size converted
                // to pixels; the span covers the whole note text.
                s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                android.support.v4.media.ScreenSnippets.setText(s, note1_textView);

                content = lls_info_notes[1];
                s = android.support.v4.media.ScreenSnippets.newSpannableBuilder(content);
                // 不同圖標
                order = 2;
                start = 0;
                end = content.length();
                span = new OrderSpan(order, ImageTool.dip2px(getActivity(), 10.0F));
                s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                android.support.v4.media.ScreenSnippets.setText(s, note2_textView);

                content = lls_info_notes[2];
                s = android.support.v4.media.ScreenSnippets.newSpannableBuilder(content);
                s.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10.0F)), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // 15 is the length of the searched phrase, so needStart to needEnd covers exactly
                // that phrase, which is then coloured.
                int needStart = content.indexOf("並非提供緊急或安全狀況通知服務");
                int needEnd = needStart + 15;
                s.setSpan(colorSpan, needStart, needEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note3_textView.setText(new SpannableString(s));
                // 設定文字連結可以點選
                note3_textView.setMovementMethod(LinkMovementMethod.getInstance());

                content = lls_info_notes[3];
                s = android.support.v4.media.ScreenSnippets.newSpannableBuilder(content);
                // 不同圖標
                order = 4;
                start = 0;
                end = content.length();
                span = new OrderSpan(order, ImageTool.dip2px(getActivity(), 10.0F));
                s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                android.support.v4.media.ScreenSnippets.setText(s, note4_textView);

                content = lls_info_notes[4];
                s = android.support.v4.media.ScreenSnippets.newSpannableBuilder(content);
                // 不同圖標
                order = 5;
                start = 0;
                end = content.length();
                span = new OrderSpan(order, ImageTool.dip2px(getActivity(), 10.0F));
                s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                android.support.v4.media.ScreenSnippets.setText(s, note5_textView);

                content = lls_info_notes[5];
                s = android.support.v4.media.ScreenSnippets.newSpannableBuilder(content);
                // 不同圖標
                order = 6;
                start = 0;
                end = content.length();
                span = new OrderSpan(order, ImageTool.dip2px(getActivity(), 10.0F));
                s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // The sixth note is set and the OK button is found in one call; the button only
                // closes the dialog.
                LinearLayout ok_btn = (LinearLayout) android.support.v4.media.ScreenSnippets.setTextThenFind(s, note6_textView, infoView, R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoDialog.dismiss();
                    }
                });

                break;
            case R.id.cancel_btn:
                //顯示解約確認彈窗
                showUnBindCheckDialog();
                break;
            case R.id.lls_add_btn:
                //加入lls申請
                if (!privacy_checkbox.isChecked()) {
                    // No request is sent until the checkbox is ticked.
                    globalVariable.showSimpleErrorDialog(getActivity(), "未勾選權利義務說明");
                } else {
                    subscribe(true);
                }
                break;
        }
    }

    /**
     * Marks the row whose "date" matches the given map as expanded (zone2) and every other row as
     * collapsed, so at most the matching rows are open.
     */
    public void setLifeViewData(HashMap<String, Object> map) {
        String date = map.get("date").toString();
        for (int i = 0; i < lifeDataList.size(); i++) {
            Map<String, Object> itemMap = (Map) lifeDataList.get(i);
            if (android.support.v4.media.ScreenSnippets.textEquals(itemMap, "date", date)) {
                itemMap.put("isZone1Visible", false);
                itemMap.put("isZone2Visible", true);
            } else {
                itemMap.put("isZone1Visible", true);
                itemMap.put("isZone2Visible", false);
            }
        }
        // The flags were changed inside the existing maps, so the adapter must be told to redraw.
        llsListAdapter.notifyDataSetChanged();

    }

    /**
     * Loads the bundled eusage.html asset into the WebView; any failure, such as a missing asset,
     * is caught and leaves the WebView empty.
     */
    public void setPrivacyView() {
        try {
            InputStream inputStream = getActivity().getAssets().open("eusage.html");
            String text = globalVariable.readStreamToString(inputStream);


            WebView webView = root_View.findViewById(R.id.webView);
            webView.setVerticalScrollBarEnabled(true);
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
            webView.requestDisallowInterceptTouchEvent(true);

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Cancel-confirmation dialog: the close button only dismisses it, and the send button
     * dismisses it and then calls subscribe(false).
     */
    public void showUnBindCheckDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps are ignored and only the buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_lls_unbind_check_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        window.setAttributes(wmlp);

        // Width is the screen width minus 40dp; for example, a 1080px screen at density 3 gives
        // 1080 - 120 = 960px.
        int layoutWidth = globalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40);
        window.setLayout(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout ok_btn = dialog.findViewById(R.id.close_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        LinearLayout send_btn = dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                subscribe(false);
            }
        });

        dialog.show();
    }

    /**
     * Shown after a successful cancel; closing it re-runs checkSubscribe so the panels reflect the
     * new state.
     */
    public void showUnBindResultDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_lls_unbind_result_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        window.setAttributes(wmlp);

        int layoutWidth = globalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40);
        window.setLayout(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkSubscribe();
            }
        });

        dialog.show();
    }
}
