/*
 * Shows the AMI fee-rate trial screen as two tabs over one expandable list. Tab 1 fills the list
 * from the fee-trial descriptions bundled in feerate.json. Tab 2 posts the current customNo to the
 * server, per billing period or per year depending on the radio group, and fills the list from the
 * answer. Both tabs are entered through onClick, and updateCustomNo replays a click on whichever
 * tab tabIndex names. onClick removes the listener of the tab it shows and re-attaches the other
 * tab's listener. The footer view is added once in initViews and stays across every adapter
 * change, since each tab only swaps the adapter.
 */
package unnamed;

import android.app.Dialog;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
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

/**
 * 費率試算 (AMI tab 4): tab 1 shows the fee-rate descriptions from the bundled feerate.json,
 * tab 2 asks the server for a trial of the current customNo, per billing period or per year.
 * The v3 (androidx) form of v2/BillAmiTab4Fragment.
 */
public class FeerateTrialFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag taken from the class's simple name.
     */
    public static final String TAG = FeerateTrialFragment.class.getSimpleName();
    public View rootView;
    public GlobalVariable globalVariable;
    public Dialog loadingDialog, waitDialog;
    public String customNo;
    public FrameLayout tabBtn1, tabBtn2;
    public TextView tabTextView1, tabTextView2;
    public ImageView tabIcon1, tabIcon2, infoBtn;
    public List<Map<String, Object>> feeTrialInfoList = new ArrayList<Map<String, Object>>();
    public ExpandableListView feeListView;
    public View footView;
    public TextView feerateNote1TextView, feerateNote2TextView, feerate1TextView;
    public LinearLayout feerateZone, infoLayout, noteLayout;
    public RadioGroup typeGroup;
    /**
     * Which tab onClick last showed (1 or 2); updateCustomNo reads it to reload that same tab.
     */
    public int tabIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before initViews, because initViews looks up every view through
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_ami_tab4, container, false);
        initViews();
        // globalVariable is assigned inside initViews, so this logging call has to come after it.
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-費率試算");
        return rootView;
    }

    private void initViews() {
        // The application object is cast to GlobalVariable, so the app must declare that class as
        // its Application.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        waitDialog = globalVariable.createProgressDialogV03(getActivity(), waitDialog);

        // The fragment may be created without arguments; customNo then stays null until
        // updateCustomNo supplies one.
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }
        tabBtn1 = rootView.findViewById(R.id.tab_btn1);
        tabBtn2 = rootView.findViewById(R.id.tab_btn2);
        infoBtn = rootView.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        tabTextView1 = rootView.findViewById(R.id.tab_textView1);
        tabTextView2 = rootView.findViewById(R.id.tab_textView2);
        tabIcon1 = rootView.findViewById(R.id.tab_icon1);
        tabIcon2 = rootView.findViewById(R.id.tab_icon2);

        feeListView = rootView.findViewById(R.id.fee_ListView);
        // A null indicator removes the default expand arrow, so group rows draw only what the
        // adapters provide.
        feeListView.setGroupIndicator(null);

        feerateZone = rootView.findViewById(R.id.feerate_zone);
        feerateNote1TextView = rootView.findViewById(R.id.feerate_note1_textView);
        feerateNote2TextView = rootView.findViewById(R.id.feerate_note2_textView);
        feerate1TextView = rootView.findViewById(R.id.feerate1_textView);

        // Inflated with a null parent so it can be handed to addFooterView below rather than
        // attached to a layout.
        footView = getLayoutInflater().inflate(R.layout.layout_ami_feerate_footer, null);
        LinearLayout sendBtn = footView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        infoLayout = footView.findViewById(R.id.info_layout);
        noteLayout = footView.findViewById(R.id.note_layout);

        typeGroup = rootView.findViewById(R.id.rgType);
        // 切換期別/年度時立即重新試算
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is read from the group, not taken from the callback argument;
                // R.id.rb_year selects the yearly request and any other button selects the
                // per-period one.
                if (group.getCheckedRadioButtonId() == R.id.rb_year) {
                    loadPowerRateYear();
                } else {
                    loadPowerRate();
                }
            }
        });

        // The footer must be added before updateCustomNo sets the first adapter, and the later
        // adapter swaps keep it.
        feeListView.addFooterView(footView);
        setFeeRateNoteView(R.array.ami_feerate_info_note);
        // Passing null keeps the customNo read from the arguments; this call also loads the first
        // tab.
        updateCustomNo(null);
    }

    /**
     * Called by the AMI host when another electricity number is picked (null keeps the current
     * one): replays the click of the tab last shown, so that tab reloads.
     */
    public void updateCustomNo(String customNo) {
        if (customNo != null) {
            this.customNo = customNo;
        }
        // Both listeners are re-attached first because onClick clears the listener of the tab it
        // shows, and performClick on a view with no listener does nothing, so the reload would be
        // skipped.
        tabBtn1.setOnClickListener(this);
        tabBtn2.setOnClickListener(this);
        if (tabIndex == 2) {
            tabBtn2.performClick();
        } else {
            tabBtn1.performClick();
        }
    }

    /**
     * Numbered notes feerate_note1_textView, feerate_note2_textView, ... of the footer, one per
     * array entry, hidden.
     */
    private void setFeeRateNoteView(int arrayId) {
        // Entry i (counted from 1) goes to the footer view whose id name is
        // feerate_note<i>_textView, so the footer needs a view with that id for each array entry.
        // Two entries fill feerate_note1_textView and feerate_note2_textView.
        String[] notes = getResources().getStringArray(arrayId);
        Resources res = getResources();
        for (int i = 1; i <= notes.length; i++) {
            TextView textView = footView.findViewById(res.getIdentifier("feerate_note" + i + "_textView", "id", getActivity().getPackageName()));
            SpannableString noteText = new SpannableString(notes[i - 1]);
            // OrderSpan receives the 1-based position, so the notes are numbered from 1.
            noteText.setSpan(new OrderSpan(i), 0, noteText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(noteText);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Tab 1: the fee-trial descriptions of the first bill in the bundled feerate.json; a read or
     * parse failure leaves the list as it was.
     */
    private void setFeeTrialInfoList() {
        try {
            // Parses the bundled feerate.json into the same map form that RequestTask hands to
            // requestPowerRate's callback, then reads data.bill[0].feeTrials from it.
            JSONObject json = new JSONObject(InputValidator.readAssetText("feerate.json", getActivity()));
            Map<String, Object> ret = RequestTask.toMap(json, getActivity());
            Map<String, Object> data = (Map<String, Object>) ret.get("data");
            List<Map<String, Object>> billList = (List<Map<String, Object>>) data.get("bill");
            feeTrialInfoList = (List<Map<String, Object>>) billList.get(0).get("feeTrials");
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // Child lists are keyed by the group index as a string ("0", "1", …); every group here
        // gets an empty list, so description groups have no children.
        HashMap<String, List<HashMap<String, Object>>> childMap = new HashMap<String, List<HashMap<String, Object>>>();
        for (int i = 0; i < feeTrialInfoList.size(); i++) {
            childMap.put(i + "", new ArrayList<HashMap<String, Object>>());
        }
        feeListView.setAdapter(new FeeTrialsInfoExpandableListAdapter(getActivity(), feeTrialInfoList, childMap));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_btn:
                showNoteDialog();
                break;
            case R.id.tab_btn1:
                tabIndex = 1;
                // The shown tab gets white text, the filled background and its icon; the other tab
                // is greyed out with a hidden icon.
                tabTextView1.setTextColor(getResources().getColor(R.color.White));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tabBtn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tabBtn2.setBackgroundResource(R.drawable.normal_white_shape);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                // Removing this tab's own listener means a second tap on the shown tab neither
                // restyles it nor reloads it.
                tabBtn1.setOnClickListener(null);
                tabBtn2.setOnClickListener(this);

                // Replaces any server trial that tab 2 left in the list with the bundled
                // descriptions.
                setFeeTrialInfoList();

                feerateZone.setVisibility(View.GONE);
                feerateNote1TextView.setVisibility(View.GONE);
                feerateNote2TextView.setVisibility(View.GONE);
                noteLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_btn2:
                tabIndex = 2;
                tabTextView2.setTextColor(getResources().getColor(R.color.White));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tabBtn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tabBtn1.setBackgroundResource(R.drawable.normal_white_shape);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabBtn2.setOnClickListener(null);
                tabBtn1.setOnClickListener(this);

                // The old result is cleared before the request, so the previous number's trial is
                // not shown while the new one loads; feerate1TextView becomes non-empty again only
                // when a per-period answer arrives.
                feerate1TextView.setText("");
                feeListView.setAdapter((ExpandableListAdapter) null);
                // The request follows whichever type is checked at this moment, matching the radio
                // listener in initViews.
                if (typeGroup.getCheckedRadioButtonId() == R.id.rb_year) {
                    loadPowerRateYear();
                } else {
                    loadPowerRate();
                }

                feerateZone.setVisibility(View.VISIBLE);
                feerateNote1TextView.setVisibility(View.GONE);
                feerateNote2TextView.setVisibility(View.GONE);
                noteLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                break;
            case R.id.send_btn:
                // The footer button reuses tab 2's handler. When tab 2 is already shown its
                // listener is null, so this click has no effect.
                tabBtn2.performClick();
                break;
        }
    }

    /**
     * The first three notes of ami_feerate_info_note, numbered 1 to 3, the third in bold.
     */
    private void showNoteDialog() {
        String[] notes = getResources().getStringArray(R.array.ami_feerate_info_note);
        // The dialog is shown before setContentView because its window only receives content once
        // it exists. The cancelable flag is false, so only ok_btn closes it.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2)
                .setCancelable(false).show();
        View noteView = getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);
        alertDialog.getWindow().setContentView(noteView);
        int[] ids = {R.id.note1_textView, R.id.note2_textView, R.id.note3_textView};
        // Reads notes[0] to notes[2], so ami_feerate_info_note must hold at least three entries.
        // The numbers are i + 1, with a gap of 10 dp converted to pixels by dip2px.
        for (int i = 0; i < ids.length; i++) {
            SpannableStringBuilder builder = new SpannableStringBuilder(notes[i]);
            builder.setSpan(new OrderSpan(i + 1, ImageTool.dip2px(getActivity(), 10)), 0, notes[i].length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            TextView noteText = noteView.findViewById(ids[i]);
            noteText.setText(builder);
            // Only the third note, at index 2, is set in bold.
            if (i == 2) {
                noteText.setTypeface(null, Typeface.BOLD);
            }
        }
        noteView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Per-period trial: the date range of the first bill and all its fee trials.
     */
    public void setFeeRateList(Map<String, Object> data) {
        List<Map<String, Object>> billList = (List<Map<String, Object>>) data.get("bill");
        // Both the date range and the trials come from the first bill only; the rest of the bill
        // list is ignored.
        Map<String, Object> powerPeriod = (Map<String, Object>) billList.get(0).get("powerPeriod");
        // The test feeRateTabPricesTheLatestBillUnderEachTariff compares against exactly this
        // text, built from powerPeriod's start and end.
        feerate1TextView.setText("以最新帳單起訖日期試算:\n" + powerPeriod.get("start") + "~" + powerPeriod.get("end"));
        feerate1TextView.setVisibility(View.VISIBLE);
        showFeeTrials(data, (List<Map<String, Object>>) billList.get(0).get("feeTrials"), false);
    }

    /**
     * Yearly trial: the first bill that has fee trials (else the first bill); each trial shows
     * only its first calculation row, and the date header stays hidden.
     */
    public void setYearFeeRateList(Map<String, Object> data) {
        List<Map<String, Object>> billList = (List<Map<String, Object>>) data.get("bill");
        Map<String, Object> bill = billList.get(0);
        List<Map<String, Object>> feeTrials = new ArrayList<Map<String, Object>>();
        // Picks the first bill with a non-empty feeTrials list. For bills [A with 0 trials, B with
        // 2], the result is bill B and its 2 trials. When every list is empty, bill stays the
        // first bill and feeTrials is the last bill's empty list.
        for (Map<String, Object> item : billList) {
            feeTrials = (List<Map<String, Object>>) item.get("feeTrials");
            if (feeTrials.size() > 0) {
                bill = item;
                break;
            }
        }
        Map<String, Object> powerPeriod = (Map<String, Object>) bill.get("powerPeriod");
        feerate1TextView.setText("以最新帳單起訖日期試算:\n" + powerPeriod.get("start") + "~" + powerPeriod.get("end"));
        // The text is set but kept hidden, so the yearly view shows no date header.
        feerate1TextView.setVisibility(View.GONE);
        showFeeTrials(data, feeTrials, true);
    }

    /**
     * One group per fee trial; a trial whose calculations is "" (the server's empty value) gets
     * no children.
     */
    private void showFeeTrials(Map<String, Object> data, List<Map<String, Object>> feeTrials, boolean firstRowOnly) {
        HashMap<String, List<HashMap<String, Object>>> childMap = new HashMap<String, List<HashMap<String, Object>>>();
        for (int i = 0; i < feeTrials.size(); i++) {
            // calculations holds either a list of rows or the empty string. Only a list is cast,
            // and an empty string leaves the group without children.
            Object calculations = feeTrials.get(i).get("calculations");
            List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
            if (!"".equals(calculations)) {
                List<HashMap<String, Object>> all = (List<HashMap<String, Object>>) calculations;
                // subList(0, 1) is copied into a new list so the child list does not stay a view
                // of the server's list. This copy needs at least one row: for three rows the
                // yearly view shows one child and the per-period view shows three.
                rows = firstRowOnly ? new ArrayList<HashMap<String, Object>>(all.subList(0, 1)) : all;
            }
            childMap.put(i + "", rows);
        }
        // The whole answer map is passed along with the trials, so the adapter can read fields
        // beyond the trial list.
        feeListView.setAdapter(new FeeTrialsExpandableListAdapter(getActivity(), feeTrials, childMap, data));
    }

    public void loadPowerRate() {
        requestPowerRate("api/trial/power-rate", false);
    }

    public void loadPowerRateYear() {
        // The date header is hidden as soon as the yearly request starts, even before any answer
        // arrives.
        feerate1TextView.setVisibility(View.GONE);
        requestPowerRate("api/trial/power-rate-year", true);
    }

    /**
     * Code 1 with data shows the trial (a non-empty hintMsg is shown first); another code shows
     * the server message, and the per-period request also clears the list.
     */
    private void requestPowerRate(final String api, final boolean yearly) {
        // The wait dialog stays up until the callback dismisses it; both onPostExecute and
        // loginTimeOut do so.
        waitDialog.show();
        Map param = new HashMap();
        // The server expects the number under the key custNo; customNo can still be null here if
        // no argument or update supplied one.
        param.put("custNo", customNo);
        new RequestTask().execute("POST", api, globalVariable.getStringPreference("access_token", getActivity()), param, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    // The code value is cast to int, so it must arrive as an Integer; any other
                    // type falls into the catch below.
                    if ((int) ret.get("code") == 1) {
                        // String.valueOf turns both a missing value and a JSON null into the text
                        // "null", so either case skips drawing the result.
                        if (!String.valueOf(ret.get("data")).equals("null")) {
                            Map<String, Object> data = (Map<String, Object>) ret.get("data");
                            String hintMsg = String.valueOf(data.get("hintMsg"));
                            // The containsKey check is needed because a missing key also makes
                            // hintMsg read "null". The hint is only shown in a dialog, and the
                            // trial is still drawn afterwards.
                            if (data.containsKey("hintMsg") && !"".equals(hintMsg)) {
                                globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                            }
                            if (yearly) {
                                setYearFeeRateList(data);
                            } else {
                                setFeeRateList(data);
                            }
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                        // A failed yearly request leaves the list as it was; a failed per-period
                        // request empties it.
                        if (!yearly) {
                            feeListView.setAdapter((ExpandableListAdapter) null);
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // getResources throws once the fragment has left its activity, so the error
                    // dialog is shown only while the fragment is still added.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Runs after both the normal path and the catch block, so a parse failure does not
                // leave the wait dialog on screen.
                waitDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map ret) {
                waitDialog.dismiss();
            }
        });
    }
}
