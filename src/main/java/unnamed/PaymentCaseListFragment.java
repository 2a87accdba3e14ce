/*
 * Shows the user's cases fetched from the backend in a list, filters them with a status picker,
 * and opens a detail screen for a tapped case. onCreateView inflates the layout and calls
 * initViews, which wires the views, binds the adapter to caseList and calls loadCases. Each
 * response replaces rawCaseList. applyFilter then rebuilds caseList from it, while syncRecords,
 * used on later resumes, merges new fields into the rows already shown when it can. An applyNo
 * argument makes the matching case open once on its own.
 */
package unnamed;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.PaymentV2CaseListAdapter;
import com.renratix.mobilecounter.android.app.v3.CaseBlackoutDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseTrialDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.CasesDetailV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

public class PaymentCaseListFragment extends Fragment implements View.OnClickListener {


    //View
    public View rootView;
    public ListView caseListView;
    public View footerView;//緩慢載入頁
    //Util
    public ArrayList caseList = new ArrayList();//拿來和adapter綁定
    public ArrayList rawCaseList = new ArrayList();//後台爸表回來的完整清單用這個存,之後要查詢條件用這個當來源
    public boolean firstLoad = true;//第一次進來
    public PaymentV2CaseListAdapter caseAdapter;//自訂Adapter
    public Dialog progressDialog;
    public GlobalVariable globalVariable;
    //Util-狀態下拉選單
    public TextView pickerTextView;
    /**
     * Display labels for the status picker. pickerIndex selects from both this array and
     * pickerValues, so the two must stay the same length.
     */
    public static String[] pickerLabels = {
            "", "", "", "", "",
            "", ""
    };
    /**
     * Step-number filter values, where index 0 means no filter. Matching uses String.contains, so
     * a value admits any stepNo that is a substring of it: value 05 admits stepNo 05, 0 or 5.
     */
    public static String[] pickerValues = {
            "all", "", "05", "", "08",
            "", "11"
    };

    /**
     * Position in the picker arrays, from 0 to the array length minus 1. initViews sets it to 2.
     */
    public int pickerIndex = 0;
    public String applyNo = "";//由其他地方來的話要立刻顯示這個編號的詳情

    public LinearLayout emptyZone;
    public ImageView loadingView;

    public static final String EMPTY_STRING = "";

    public PaymentCaseListFragment() {

    }


    public void initViews() {
        if (getArguments() != null) {
            if (getArguments().containsKey("applyNo")) {
                applyNo = getArguments().getString("applyNo");
            }
        }

        // The application object must be a GlobalVariable; any other Application class throws
        // ClassCastException here.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();

        // This must exist before loadCases runs, because loadCases shows it at the start of every
        // request.
        progressDialog = globalVariable.createProgressDialog(getActivity(), progressDialog);

        getActivity().findViewById(R.id.info_btn).setVisibility(View.INVISIBLE);

        // The default filter on first display is index 2, whose value is 05.
        pickerIndex = 2;

        pickerTextView = rootView.findViewById(R.id.picker_textView);
        pickerTextView.setText(pickerLabels[pickerIndex]);
        rootView.findViewById(R.id.picker_btn).setOnClickListener(this);

        emptyZone = rootView.findViewById(R.id.nodata_zone);
        caseListView = (ListView) rootView.findViewById(R.id.case_ListView);
        //loadingView
        footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingView = footerView.findViewById(R.id.loading);
        DrawableImageViewTarget imgViewTarget = new DrawableImageViewTarget(loadingView);
        Glide.with(PaymentCaseListFragment.this).load(R.drawable.spin_v3).into(imgViewTarget);
        loadingView.setVisibility(View.GONE);
        caseListView.addFooterView(footerView);
        //關聯adapter-用caseList關聯
        caseList = new ArrayList();
        setupAdapter(caseList);
        //call後端,先取得所有案件
        loadCases(false);

    }

    /**
     * goSync chooses how new data reaches the screen: false rebuilds through applyFilter, and true
     * tries the in-place merge in syncRecords. The request body is empty; the stored access_token
     * is handed to RequestTask.
     */
    public final void loadCases(final boolean goSync) {
        progressDialog.show();

        String REQUEST_URL = "api/mycase/list/v2";
        String METHOD = "POST";

        HashMap<String, Object> data = new HashMap<>();
        new RequestTask().execute(METHOD, REQUEST_URL, globalVariable.getStringPreference("access_token", getActivity()), data, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // The code value must be an Integer for this cast to work. Any code other than
                    // 1 shows the server message and leaves both lists as they were.
                    if ((int) result.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {
                        //沒資料這行會異常,改成前台自訂訊息
                        if (!result.get("data").toString().equals("null")) {
                            // The whole raw list is replaced here, and caseList is then rebuilt or
                            // merged from it.
                            rawCaseList = (ArrayList) result.get("data");
                            // An empty result clears the shown list directly instead of going
                            // through applyFilter, so a pending applyNo is not used up.
                            if (rawCaseList.size() == 0) {
                                caseList.clear();
                                caseAdapter.notifyDataSetChanged();
                                firstLoad = false;
                                emptyZone.setVisibility(View.VISIBLE);
                            } else {
                                emptyZone.setVisibility(View.GONE);
                                if (goSync) {
                                    syncRecords();
                                } else {
                                    applyFilter();
                                    caseAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing or updating, such as a missing key or a bad cast,
                    // ends up here. The dialog is shown only while the fragment is attached,
                    // because getResources needs an attached fragment.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // The dialog is dismissed on both the success and failure paths; loginTimeOut
                // below only dismisses it.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    public static String getEmptyString() {
        return EMPTY_STRING;
    }


    public static String[] getPickerLabels() {
        return pickerLabels;
    }


    public static void applyFilterOf(PaymentCaseListFragment fragment) {
        fragment.applyFilter();
    }


    public static void syncRecordsOf(PaymentCaseListFragment fragment) {
        fragment.syncRecords();
    }


    //ListView設定
    public void setupAdapter(final ArrayList dataList) {
        caseAdapter = new PaymentV2CaseListAdapter(getActivity(), dataList);
        caseListView.setAdapter(caseAdapter);
        caseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //點到列表底部的載入列時不處理
                if (position >= dataList.size()) {
                    return;
                }
                HashMap dataMap = (HashMap) dataList.get(position);

                openDetail(dataMap);
            }
        });

    }

    //狀態下拉選單
    public void showPickerDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3); //setLayout
        ((TextView) dialog.findViewById(R.id.title)).setText(
                ""
        );

        TextView okButton = (TextView) dialog.findViewById(R.id.ok_btn);

        final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
        // The picker range of 0 to 6 comes from the seven labels, and setDisplayedValues maps each
        // index to its label.
        numberPicker.setMaxValue(pickerLabels.length - 1);
        numberPicker.setMinValue(0);
        numberPicker.setValue(pickerIndex);
        numberPicker.setDisplayedValues(pickerLabels);
        numberPicker.setWrapSelectorWheel(true);
        // Blocking focus on the picker's inner text field means the value can only be changed by
        // scrolling, not by typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is committed only on OK. Dismissing the dialog any other way keeps
                // the previous pickerIndex and list.
                pickerIndex = numberPicker.getValue();
                pickerTextView.setText(getPickerLabels()[pickerIndex]);
                applyFilter();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void applyFilter() {
        caseList.clear();
        // Holds the last raw row whose applNo equals applyNo, whether or not that row passes the
        // filter.
        HashMap dataMap = new HashMap();
        //reload
        for (Object obj : rawCaseList) {
            if (obj.equals(null)) {
                continue;
            }
            HashMap tempMap = (HashMap) obj;

            // Index 0 keeps every row. Other indices keep only rows whose stepNo is non-blank and
            // contained in the selected value.
            if (pickerIndex == 0) {
                //全部
                caseList.add(obj);
            } else {
                //其他條件
                if (pickerValues[pickerIndex].contains(tempMap.get("stepNo").toString())
                        && tempMap.get("stepNo").toString().trim().length() > 0) {
                    caseList.add(obj);
                }
            }
            if ((tempMap.get("applNo").toString()).equals(applyNo)) {
                dataMap = (HashMap) obj;

            }

        }
        caseAdapter.notifyDataSetChanged();

        // Opens the requested case once, then clears applyNo so later filters and reloads don't
        // open it again.
        if (!applyNo.equals("") && dataMap.size() > 0) {
            openDetail(dataMap);

            applyNo = "";
        }

        //判斷有無項目
        if (caseList.size() == 0) {
            emptyZone.setVisibility(View.VISIBLE);
        } else {
            emptyZone.setVisibility(View.GONE);
        }


    }

    /**
     * Picks one of three detail activities from apitName and applNo, and passes the whole row to
     * it as the serializable dataMap extra. Both keys must be present, or toString throws
     * NullPointerException.
     */
    public void openDetail(HashMap dataMap) {
        String apitName = dataMap.get("apitName").toString();
        String caseApplNo = dataMap.get("applNo").toString();
        if ("".equals(apitName)
                && caseApplNo.startsWith("")) {
            //案件-試供電
            Bundle bundleData = new Bundle();
            bundleData.putSerializable("dataMap", dataMap);
            Intent myIntent = new Intent(getActivity(), CaseTrialDetailV3Activity.class);
            myIntent.putExtras(bundleData);
            startActivity(myIntent);
        } else if (!"".equals(apitName)
                && !"".equals(apitName)) {
            //案件-用戶
            Bundle bundleData = new Bundle();
            bundleData.putSerializable("dataMap", dataMap);
            Intent myIntent = new Intent(getActivity(), CasesDetailV3Activity.class);
            myIntent.putExtras(bundleData);
            startActivity(myIntent);
        } else {
            //停電
            Bundle bundleData = new Bundle();
            bundleData.putSerializable("dataMap", dataMap);
            Intent myIntent = new Intent(getActivity(), CaseBlackoutDetailV3Activity.class);
            myIntent.putExtras(bundleData);
            startActivity(myIntent);
        }
    }

    /**
     * When no filter is set and the fresh list has as many rows as the adapter, each shown row map
     * is updated in place, which keeps list positions and object identity. For example, 3 rows
     * shown and 3 returned are merged, while 3 shown and 4 returned cause a full applyFilter. An
     * empty adapter also falls back to applyFilter, and a null adapter does nothing.
     */
    public final void syncRecords() {
        if (caseAdapter != null) {
            if (caseAdapter.getCount() != 0) {
                //未篩選狀態且前台原始清單與新撈出資料清單的歸兩長度相等
                if (pickerIndex == 0 && rawCaseList.size() == caseAdapter.getCount()) {
                    //全跑一遍,重新處理每一筆
                    for (int indexA = 0; indexA < caseAdapter.getCount(); indexA++) {
                        HashMap mapA = (HashMap) caseAdapter.getItem(indexA);

                        //新取得案件狀況都塞進去
                        for (int indexB = 0; indexB < rawCaseList.size(); indexB++) {
                            HashMap mapB = (HashMap) rawCaseList.get(indexB);
                            if (mapA.get("").equals(mapB.get(""))) {
                                // Copies every field of the matching fresh row over the shown row.
                                // Fields missing from the fresh row keep their old values.
                                mapA.putAll(mapB);
                            }

                        }
                    }
                    caseAdapter.notifyDataSetChanged();
                } else {
                    applyFilter();
                }
            } else {
                applyFilter();
            }
        }

    }

    @Override
    public void onClick(View view) {
        Objects.toString(getFragmentManager().findFragmentById(R.id.fragment_container));

        switch (view.getId()) {
            case R.id.picker_btn:
                showPickerDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_payment_case_list, container, false);
        // This must run after rootView is assigned, because initViews looks up child views there.
        // The globalVariable used next is also set inside initViews.
        initViews();

        globalVariable.logFunctionEvent(getActivity(), "",
                "", "");

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public boolean skipNextResumeLoad = true; // 第一次 onCreateView 已觸發 loadCases，避免重複載入
    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning from a detail screen, reload with sync so the current
        // rows are refreshed.
        if (!skipNextResumeLoad) loadCases(true);
        skipNextResumeLoad = false;
        //刷新
    }
}
