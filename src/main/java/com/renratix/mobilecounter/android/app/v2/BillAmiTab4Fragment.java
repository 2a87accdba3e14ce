/*
 * Shows a two-tab power fee-trial screen in one ExpandableListView. Tab 1 fills the list from a
 * bundled JSON asset, and tab 2 posts the customer number to a period or a yearly endpoint, chosen
 * by a radio group, and renders the returned trials. declare() wires the views and then calls
 * loadRateData, which replays a click on the remembered tab so that the onClick branch for that
 * tab does the loading. Each tab branch removes the click listener from its own button and
 * restores it on the other, so clicking the tab already shown does nothing. Network results arrive
 * in RequestTaskHandler callbacks, and every callback path dismisses the text progress dialog.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.support.v4.media.ScreenSnippets;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.FeeTrialsExpandableListAdapter;
import com.renratix.mobilecounter.android.app.tool.ListTool.FeeTrialsInfoExpandableListAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillAmiTab4Fragment extends Fragment implements View.OnClickListener {
    // Debug TAG
    private static final String TAG = BillAmiTab4Fragment.class.getSimpleName();
    public static final int DEFAULT_VALUE = 0;
    public View root_View;
    public GlobalVariable globalVariable;
    /**
     * progress_dialog_text is the dialog passed to ScreenSnippets.showThenNewParams before each
     * request, and it is dismissed in both request callbacks.
     */
    public Dialog progress_dialog, progress_dialog_text;
    public Map<String, Object> ret;
    /**
     * Read from the "customNo" argument and sent as "custNo" in both requests; it stays null when
     * no arguments were given, unless loadRateData supplies a value.
     */
    public String customNo;
    public ArrayList data = new ArrayList();
    public FrameLayout tab_btn1,tab_btn2;
    public TextView tab_textView1,tab_textView2;
    public ImageView back_btn, tab_icon1, tab_icon2, info_btn;
    /**
     * Replaced by the asset parse in setFeeTrialInfoList; if that parse throws, the previous list
     * (empty at first) is shown again.
     */
    public ArrayList<Map<String, Object>> feeTrialInfoList = new ArrayList<Map<String, Object>>();
    public FeeTrialsExpandableListAdapter feeTrialsExpandableListAdapter;
    public FeeTrialsInfoExpandableListAdapter feeTrialsInfoExpandableListAdapter;
    public ExpandableListView fee_ListView;
    /**
     * Footer row appended to fee_ListView; it holds the send button, info_layout, note_layout and
     * the numbered note views looked up by name in setFeeRateNoteView.
     */
    public View footView;
    public TextView feerate_note1_textView, feerate_note2_textView, feerate1_textView, feerate2_textView;
    public LinearLayout feerate_zone,info_layout,note_layout;
    public RadioGroup rgType;
    /**
     * Which tab loadRateData replays: 1 or 2, set by the tab branches of onClick; any other value
     * falls back to tab 1.
     */
    public int tabIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root_View = inflater.inflate(R.layout.fragment_ami_tab4, container, false);
        // declare() assigns globalVariable, so it must run before the logging call below.
        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-費率試算");
        return root_View;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //初始化
    private void declare() {
        // Get golbal variables
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        progress_dialog_text = globalVariable.createProgressDialogV03(getActivity(), progress_dialog_text);

        // Without arguments customNo stays unset here; loadRateData can still supply it later.
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }
        tab_btn1 = (FrameLayout) root_View.findViewById(R.id.tab_btn1);
        tab_btn2 = (FrameLayout) root_View.findViewById(R.id.tab_btn2);
        tab_btn1.setOnClickListener(this);
        tab_btn2.setOnClickListener(this);

        info_btn = (ImageView) root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        tab_textView1 = (TextView) root_View.findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) root_View.findViewById(R.id.tab_textView2);
        tab_icon1 = (ImageView) root_View.findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) root_View.findViewById(R.id.tab_icon2);

        fee_ListView = (ExpandableListView) root_View.findViewById(R.id.fee_ListView);
        // Passing null removes the default expand/collapse arrow from the group rows.
        fee_ListView.setGroupIndicator(null);

        feerate_zone = (LinearLayout) root_View.findViewById(R.id.feerate_zone);
        feerate_note1_textView = (TextView) root_View.findViewById(R.id.feerate_note1_textView);
        feerate_note2_textView = (TextView) root_View.findViewById(R.id.feerate_note2_textView);
        feerate1_textView = (TextView) root_View.findViewById(R.id.feerate1_textView);
        feerate2_textView = (TextView) root_View.findViewById(R.id.feerate2_textView);

        footView = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_feerate_footer, null);
        LinearLayout send_btn = (LinearLayout) footView.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        info_layout = (LinearLayout) footView.findViewById(R.id.info_layout);
        note_layout = (LinearLayout) footView.findViewById(R.id.note_layout);

        rgType = (RadioGroup) root_View.findViewById(R.id.rgType);
        // The listener calls the static refresh helpers with this fragment, so a radio change
        // sends a new request whichever tab is showing; the period request is also the fallback
        // for an unknown id.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int rbID = group.getCheckedRadioButtonId();
                switch (rbID) {
                    case R.id.rb_period:
                        refreshPowerRate(BillAmiTab4Fragment.this);
                        break;
                    case R.id.rb_year:
                        refreshPowerRateYear(BillAmiTab4Fragment.this);
                        break;
                    default:
                        refreshPowerRate(BillAmiTab4Fragment.this);
                        break;
                }

            }
        });

        // The footer is added before the first setAdapter call in loadRateData; ListView rejects
        // addFooterView after setAdapter before API 19, and the footer then stays across every
        // later adapter swap.
        fee_ListView.addFooterView(footView);

        setFeeRateNoteView(R.array.ami_feerate_info_note);

        // Null keeps the customNo taken from the arguments and just replays the current tab.
        loadRateData(null);
    }

    /**
     * Public entry point for reloading. A non-null customNo replaces the stored one, and null
     * keeps it.
     */
    public void loadRateData(String customNo) {
        if (customNo != null) {
            this.customNo = customNo;
        }

        // Both listeners are re-registered because the last tab click cleared its own button's
        // listener; performClick does nothing without a listener. For example, with tabIndex 2,
        // tab_btn2 has no listener after its last click, and this reset lets the performClick
        // below rerun the tab 2 branch and request fresh data.
        tab_btn1.setOnClickListener(this);
        tab_btn2.setOnClickListener(this);

        switch (tabIndex) {
            case 1:
                tab_btn1.performClick();
                break;
            case 2:
                tab_btn2.performClick();
                break;
            default:
                tab_btn1.performClick();
                break;
        }
    }

    /**
     * Each entry of the string array goes to the footer view named "feerate_note" plus its 1-based
     * position plus "_textView". For example, a three-entry array fills feerate_note1_textView to
     * feerate_note3_textView, each prefixed by OrderSpan with its number and hidden. Every entry
     * needs a matching view in the footer layout.
     */
    private void setFeeRateNoteView(int stringId) {
        String[] arr = getResources().getStringArray(stringId);
        for (int i = 0; i < arr.length; ) {
            TextView textView;
            Resources resources = getResources();
            // Incrementing first makes the view name and the OrderSpan number 1-based, while arr[i
            // - 1] still reads the 0-based entry.
            i++;
            StringBuilder sb = new StringBuilder();
            sb.append("feerate_note");
            sb.append(i);
            sb.append("_textView");
            textView = (TextView) footView.findViewById(resources.getIdentifier(sb.toString(), "id", getActivity().getPackageName()));
            String info_infoString = arr[i - 1];
            OrderSpan orderSpan = new OrderSpan(i);
            SpannableString info_text = new SpannableString(info_infoString);
            // The span covers the whole text, so the numbered marker applies to the entire note.
            info_text.setSpan(orderSpan, 0, info_infoString.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(info_text);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the "feerate.json" asset through InputValidator.readAssetText, converts it with
     * RequestTask.toMap, and takes data, then bill[0], then feeTrials. Any failure in that chain
     * is swallowed and the previous list is kept.
     */
    private void setFeeTrialInfoList() {
        try {
            JSONObject json = new JSONObject(InputValidator.readAssetText("feerate.json", getActivity()));
            Map<String, Object> ret = (Map<String, Object>) RequestTask.toMap(json, getActivity());
            Map<String, Object> tmpData = (Map<String, Object>) ret.get("data");
            ArrayList<Map<String, Object>> billList = (ArrayList<Map<String, Object>>) tmpData.get("bill");
            feeTrialInfoList = (ArrayList<Map<String, Object>>) billList.get(0).get("feeTrials");
        } catch (Exception e) {

        }

        // Every group gets an empty child list keyed by its index as a string ("0", "1", ...), so
        // the info groups have no expandable children.
        HashMap<String, List<HashMap<String, Object>>> feebillListmap = new HashMap<String, List<HashMap<String, Object>>>();
        int i = 0;
        for (Map<String, Object> item : feeTrialInfoList) {
            feebillListmap.put(i + "", new ArrayList<HashMap<String, Object>>());
            i++;
        }

        feeTrialsInfoExpandableListAdapter = new FeeTrialsInfoExpandableListAdapter(getActivity(), feeTrialInfoList, feebillListmap);
        fee_ListView.setAdapter(feeTrialsInfoExpandableListAdapter);
    }

    /**
     * Handles the info icon, the two tab buttons and the footer send button. The tab branches also
     * record tabIndex for loadRateData.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.info_btn:
                // Reuses the same note array as the footer, and reads indices 0 to 2 directly, so
                // the array needs at least three entries.
                String[] infoStrings = getResources().getStringArray(R.array.ami_feerate_info_note);
                final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(
                        getActivity(), R.style.errorDialog_v2)
                        .setCancelable(false).show();
                View mView = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);
                TextView info_textView1 = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, mView, R.id.note1_textView);
                TextView info_textView2 = (TextView) mView.findViewById(R.id.note2_textView);
                TextView info_textView3 = (TextView) mView.findViewById(R.id.note3_textView);

                SpannableStringBuilder builder = new SpannableStringBuilder();
                int i = 0 + 1;
                // Each note is numbered through OrderSpan with a 10 dp value converted to pixels
                // by ImageTool.dip2px, giving numbers 1, 2 and 3 in order.
                OrderSpan orderSpan = new OrderSpan(i, ImageTool.dip2px(getActivity(), 10));
                String text = infoStrings[0];
                SpannableString info_text = new SpannableString(text);
                builder.append(info_text);
                builder.setSpan(orderSpan, 0, info_text.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                info_textView1.setText(builder);

                i++;
                OrderSpan orderSpan2 = new OrderSpan(i, ImageTool.dip2px(getActivity(), 10));
                String text2 = infoStrings[1];
                SpannableString info_text2 = new SpannableString(text2);
                SpannableStringBuilder builder2 = new SpannableStringBuilder();
                builder2.append(info_text2);
                builder2.setSpan(orderSpan2, 0, info_text2.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                info_textView2.setText(builder2);

                String text3 = infoStrings[2];
                SpannableStringBuilder builder3 = new SpannableStringBuilder();
                i++;
                builder3.append(text3);
                builder3.setSpan(new OrderSpan(i, ImageTool.dip2px(getActivity(), 10)), 0, text3.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

                SpannableString info_text3 = new SpannableString(builder3);
                info_textView3.setText(info_text3);
                // The third note alone is shown in bold.
                info_textView3.setTypeface(null, Typeface.BOLD);

                LinearLayout ok_btn = (LinearLayout) mView.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            break;
            // Tab 1 styles itself as selected, disables its own click, loads the asset list, and
            // in the footer shows info_layout while hiding the rate zone and notes.
            case R.id.tab_btn1:
                tabIndex = 1;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_btn1.setOnClickListener(null);
                tab_btn2.setOnClickListener(this);

                setFeeTrialInfoList();

                // Tab 1 has no calculated period, so the rate header zone and its notes are
                // hidden.
                feerate_zone.setVisibility(View.GONE);
                feerate_note1_textView.setVisibility(View.GONE);
                feerate_note2_textView.setVisibility(View.GONE);
                note_layout.setVisibility(View.GONE);
                info_layout.setVisibility(View.VISIBLE);
                break;
            // Tab 2 clears the period label and detaches the adapter before the request, so the
            // list stays empty until the callback builds a new adapter.
            case R.id.tab_btn2:
                tabIndex = 2;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_btn2.setOnClickListener(null);
                tab_btn1.setOnClickListener(this);

                feerate1_textView.setText("");
                fee_ListView.setAdapter((ExpandableListAdapter) null);

                // The radio group's current choice decides which endpoint is called; an unknown id
                // falls back to the period request.
                int rbID = rgType.getCheckedRadioButtonId();
                switch (rbID) {
                    case R.id.rb_period:
                        getAmiPowerRate();
                        break;
                    case R.id.rb_year:
                        getAmiPowerRateYear();
                        break;
                    default:
                        getAmiPowerRate();
                        break;
                }

                feerate_zone.setVisibility(View.VISIBLE);
                feerate_note1_textView.setVisibility(View.GONE);
                feerate_note2_textView.setVisibility(View.GONE);
                note_layout.setVisibility(View.VISIBLE);
                info_layout.setVisibility(View.GONE);
                break;
            // The footer send button is reached while tab 1 is showing; its listener is set there,
            // so this click runs the tab 2 branch.
            case R.id.send_btn:
                tab_btn2.performClick();
                break;
        }
    }

    /**
     * ret is the response's data map. The label takes start and end from bill[0].powerPeriod, and
     * the adapter receives the trials, a child map and ret itself.
     */
    public void setFeeRateList(Map<String, Object> ret, final ArrayList<Map<String, Object>> feeTrialList) {
        ArrayList<Map<String, Object>> billList = (ArrayList<Map<String, Object>>) ret.get("bill");
        Map<String, Object> inforList = (Map<String, Object>) billList.get(0).get("powerPeriod");
        String start = inforList.get("start").toString();
        String end = inforList.get("end").toString();
        feerate1_textView.setText("以最新帳單起訖日期試算:\n" + start + "~" + end);
        feerate1_textView.setVisibility(View.VISIBLE);

        // Builds the child map keyed by group index as a string. A trial whose "calculations"
        // equals "" gets an empty list, and any other value is used as the list itself. For
        // example, three trials where only the second has "" give {"0": calc0, "1": [], "2":
        // calc2}.
        int i = 0;
        final HashMap<String, Object> _calculationsMap = new HashMap<String, Object>();
        for (final Map<String, Object> item : feeTrialList) {
            if ("".equals(item.get("calculations"))) {
                _calculationsMap.put(i + "", new ArrayList<HashMap<String, Object>>());
            } else {
                final ArrayList<Map<String, Object>> _calculations = (ArrayList<Map<String, Object>>) item.get("calculations");
                _calculationsMap.put(i + "", _calculations);
            }
            i++;
        }

        feeTrialsExpandableListAdapter = new FeeTrialsExpandableListAdapter(getActivity(), feeTrialList, (HashMap) _calculationsMap, ret);
        fee_ListView.setAdapter(feeTrialsExpandableListAdapter);
    }

    /**
     * Picks the first bill whose feeTrials is non-empty and takes its powerPeriod. When no bill
     * has trials, the period comes from bill[0] and the list is the last bill's empty feeTrials.
     */
    public void setYearFeeRateList(Map<String, Object> ret) {
        ArrayList<Map<String, Object>> billList = (ArrayList<Map<String, Object>>) ret.get("bill");

        Map<String, Object> inforList = billList.get(0);
        ArrayList<Map<String, Object>> feeTrialList = new ArrayList<>();
        for (Map<String, Object> bill : billList) {
            feeTrialList = (ArrayList<Map<String, Object>>) bill.get("feeTrials");
            if (feeTrialList.size() > 0) {
                inforList = bill;
                break;
            }
        }

        Map<String, Object> powerPeriod = (Map<String, Object>) inforList.get("powerPeriod");
        String start = powerPeriod.get("start").toString();
        String end = powerPeriod.get("end").toString();
        feerate1_textView.setText("以最新帳單起訖日期試算:\n" + start + "~" + end);
        // The label text is still built, but it stays hidden for the yearly view.
        feerate1_textView.setVisibility(View.GONE);

        int i = 0;
        final HashMap<String, Object> _calculationsMap = new HashMap<String, Object>();
        for (final Map<String, Object> item : feeTrialList) {
            if ("".equals(item.get("calculations"))) {
                _calculationsMap.put(i + "", new ArrayList<HashMap<String, Object>>());
            } else {

                final ArrayList<Map<String, Object>> _calculations = (ArrayList<Map<String, Object>>) item.get("calculations");

                // Only the first entry of each trial's calculations is kept. For example, a trial
                // with twelve calculation rows shows just row 0 as its child.
                final ArrayList<Map<String, Object>> _calculations2 = new ArrayList<Map<String, Object>>();
                _calculations2.add((HashMap<String, Object>) _calculations.get(0));

                _calculationsMap.put(i + "", _calculations2);
            }
            i++;
        }

        feeTrialsExpandableListAdapter = new FeeTrialsExpandableListAdapter(getActivity(), feeTrialList, (HashMap) _calculationsMap, ret);
        fee_ListView.setAdapter(feeTrialsExpandableListAdapter);
    }

    /**
     * POSTs custNo to api/trial/power-rate with the stored access_token. On success it renders the
     * first bill's feeTrials through setFeeRateList.
     */
    private void getAmiPowerRate() {
        HashMap<String, String> postData = ScreenSnippets.showThenNewParams(progress_dialog_text);
        ScreenSnippets.putThenNewRequest(postData, "custNo", customNo).execute(
                "POST",
                "api/trial/power-rate",
                globalVariable.getStringPreference("access_token", getActivity()),
                postData,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        int code = 0;
                        try {
                            // Unboxing the code needs an Integer; any other type throws and ends
                            // in the generic error dialog below.
                            code = (int) ret.get("code");
                            if (code == 1) {
                                // A null data value is converted so that its text is "null"; in
                                // that case nothing is rendered and the list stays as the tab
                                // click left it.
                                if (!ret.get("data").toString().equals("null")) {
                                    Map<String, Object> _data = (Map<String, Object>) ret.get("data");
                                    String hintMsg = String.valueOf(_data.get("hintMsg"));
                                    // A missing key would give the text "null" from
                                    // String.valueOf, so containsKey is checked before the hint is
                                    // shown; an empty hint is skipped as well.
                                    if (!_data.containsKey("hintMsg") || "".equals(hintMsg)) {
                                    } else {
                                        globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                                    }
                                    ArrayList<Map<String, Object>> billList = (ArrayList<Map<String, Object>>) _data.get("bill");
                                    ArrayList<Map<String, Object>> feeTrials = (ArrayList<Map<String, Object>>) billList.get(0).get("feeTrials");
                                    setFeeRateList(_data, feeTrials);
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                                // A non-1 code shows the server message and leaves the list empty.
                                fee_ListView.setAdapter((ExpandableListAdapter) null);
                            }

                        } catch (Exception e) {
                            String error = Log.getStackTraceString(e);
                            // The error dialog needs getActivity() and resources, so it is shown
                            // only while the fragment is still attached.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        // Dismissed after every result, success or failure, so the progress dialog
                        // never stays up after a response.
                        progress_dialog_text.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        // A login timeout also dismisses the dialog and changes nothing else on
                        // screen.
                        progress_dialog_text.dismiss();
                    }
                }
        );
    }


    /**
     * Yearly version of getAmiPowerRate. It POSTs custNo to api/trial/power-rate-year and hands
     * the whole data map to setYearFeeRateList, which chooses the bill itself.
     */
    private void getAmiPowerRateYear() {
        // The period label is hidden before the request because the yearly view does not show it.
        feerate1_textView.setVisibility(View.GONE);

        HashMap<String, String> postData = ScreenSnippets.showThenNewParams(progress_dialog_text);
        ScreenSnippets.putThenNewRequest(postData, "custNo", customNo).execute(
                "POST",
                "api/trial/power-rate-year",
                globalVariable.getStringPreference("access_token", getActivity()),
                postData,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        int code = 0;
                        try {
                            code = (int) ret.get("code");
                            if (code == 1) {
                                if (!ret.get("data").toString().equals("null")) {
                                    Map<String, Object> _data = (Map<String, Object>) ret.get("data");
                                    String hintMsg = String.valueOf(_data.get("hintMsg"));
                                    if (!_data.containsKey("hintMsg") || "".equals(hintMsg)) {
                                    } else {
                                        globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                                    }
                                    setYearFeeRateList(_data);
                                }
                            } else {
                                // A non-1 code only shows the server message; the list keeps
                                // whatever adapter it had.
                                globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                            }

                        } catch (Exception e) {
                            String error = Log.getStackTraceString(e);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        // As in the period request, every onPostExecute path ends by dismissing
                        // the dialog.
                        progress_dialog_text.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog_text.dismiss();
                    }
                }
        );
    }

    /**
     * Static bridge used by the radio listener to start the period request on the given fragment.
     */
    public static void refreshPowerRate(BillAmiTab4Fragment bill) {
        bill.getAmiPowerRate();
    }

    /**
     * Static bridge used by the radio listener to start the yearly request on the given fragment.
     */
    public static void refreshPowerRateYear(BillAmiTab4Fragment bill) {
        bill.getAmiPowerRateYear();
    }

}
