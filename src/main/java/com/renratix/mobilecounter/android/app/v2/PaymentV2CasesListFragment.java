/*
 * Shows the signed-in user's cases in a list filtered by a status category chosen from a picker
 * dialog. declare loads the full case list once from the server into caseList, and showData copies
 * the rows that match the chosen category into data, the list the adapter displays. Later resumes
 * reload through updateData, which patches the rows in place when it can and rebuilds them
 * otherwise. A case number passed in the arguments opens that case's detail screen once, when the
 * first list containing it is shown. Tapping a row opens one of three detail activities, chosen by
 * the case's type name and number.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.PaymentV2CaseListAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentV2CasesListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "PaymentV2CasesListFragment";

    public View root_View;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public static final int DEFAULT_STATUS_INDEX = 0;

    public TextView send_textView;
    public TextView title_textView;

    public TextView picker_textView;
    public int choosedStatus = 0;

    /**
     * Parallel to statusCodes: the picker shows these seven labels, and the chosen index selects
     * the matching code list below.
     */
    private static String[] status_array = new String[]{"全部", "辦理中", "待繳費", "待改善", "待報竣", "已取消", "已完成"};
    /**
     * Comma-joined step codes for each category. Index 0 is never used as a filter, because
     * choosedStatus 0 keeps every row in showData.
     */
    private static String[] statusCodes = new String[]{"all", "00,01,02,03,04,05,06,07,08,09,10,17,19,20", "05", "02,07,10,17", "08", "12,13,14,15,16,18", "11"};

    /**
     * The same list object the adapter displays, so showData refills it in place rather than
     * replacing it, and the adapter is then notified.
     */
    public ArrayList data = new ArrayList();
    /**
     * Replaced with the server's full, unfiltered case list on each successful response that
     * carries data.
     */
    public ArrayList<Map<String, Object>> caseList = new ArrayList<Map<String, Object>>();

    public boolean can_add = true;

    public ListView case_ListView;
    public LinearLayout nodata_zone;
    public View footView;
    public PaymentV2CaseListAdapter adapter;
    public ImageView loading;

    /**
     * Case number taken from the arguments. It is cleared after its detail screen opens, so later
     * reloads don't reopen it.
     */
    public String applyNo = "";

    /**
     * Lets onResume skip the reload on the first resume, because declare has already started one.
     */
    public boolean isInit = true;

    public PaymentV2CasesListFragment() {
    }

    /**
     * isUpdate is false for the first load from declare and true for reloads from onResume. This
     * decides whether the response is shown through showData or merged through updateData.
     */
    private void getCaseData(final boolean isUpdate) {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute("POST", "api/mycase/list/v2", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // On a login timeout the dialog is only dismissed, and the list is left as it was.
                progress_dialog.dismiss();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // Code 1 means success. Any other value shows the server's message.
                    int code = (Integer) result.get("code");
                    if (code == 1) {
                        String responseBody = result.get("data").toString();
                        // A data value whose text is "null" leaves the current list and caseList
                        // unchanged.
                        if (!responseBody.equals("null")) {
                            caseList = (ArrayList<Map<String, Object>>) result.get("data");
                            // An empty result clears the visible rows and sets can_add to false.
                            // The adapter is notified so the cleared rows leave the screen.
                            if (caseList.size() == 0) {
                                data.clear();
                                adapter.notifyDataSetChanged();
                                can_add = false;
                                nodata_zone.setVisibility(View.VISIBLE);
                            } else {
                                nodata_zone.setVisibility(View.GONE);
                                if (isUpdate) {
                                    updateData();
                                } else {
                                    showData();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // getResources needs the fragment to be attached, so the error dialog is
                    // skipped if a response arrives after it is detached.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached after success, server errors and caught exceptions, so the progress
                // dialog is closed in each of those cases.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Opens the category picker. Choosing a category filters the cached caseList again and sends
     * no new request.
     */
    public void show(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove Title.
        dialog.setContentView(R.layout.layout_trans_dialog);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogTitle.setText("案件分類");

        TextView okButton = (TextView) dialog.findViewById(R.id.ok_btn);
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);

        ApplyFormHelper.setupPicker(status_array.length, 1, numberPicker, 0);
        numberPicker.setValue(choosedStatus);
        numberPicker.setDisplayedValues(status_array);
        numberPicker.setWrapSelectorWheel(true);
        // Blocks focus on the picker's inner text field, so the value can only be changed by
        // scrolling, not by typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS );

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is used directly as an index into both status_array and
                // statusCodes.
                choosedStatus = numberPicker.getValue();
                picker_textView.setText(status_array[choosedStatus]);
                showData();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds data from caseList using the current category. While doing so it looks for the case
     * whose applNo equals applyNo.
     */
    private void showData() {
        data.clear();
        HashMap<String, Object> detailMap = new HashMap<>();
        for (Object obj : caseList  ) {
            if ( obj.equals(null) )
                continue;
            HashMap<String, Object> temp = (HashMap<String, Object>) obj;
            // stepNo is matched as a substring of the comma-joined codes. For example, stepNo "07"
            // is kept under index 3 ("02,07,10,17") but not under index 2 ("05").
            if ( choosedStatus == 0 || statusCodes[choosedStatus].contains( temp.get( "stepNo" ).toString() ) && temp.get( "stepNo" ).toString().trim().length() > 0 )
                data.add(obj);
            // The search covers all cases, not just the filtered rows, so the requested case is
            // found even when the current category hides it.
            if( temp.get( "applNo" ).toString().equals( applyNo ) )
                detailMap = (HashMap<String, Object>) obj;
        }
        adapter.notifyDataSetChanged();
        // A non-empty detailMap means the requested case was found. Clearing applyNo afterwards
        // makes this happen only once.
        if ( !applyNo.equals( "" ) && detailMap.size() > 0 ) {
            toDetailFragment(detailMap);
            applyNo = "";
        }
        nodata_zone.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateData() {
        // If the adapter is empty, the list is rebuilt through showData, so cases that appear
        // after an empty load are shown by onResume.
        if (adapter != null && adapter.getCount() != 0){
            // Merging in place only works when no filter is applied and the server returns the same
            // number of cases as the adapter holds. Otherwise the list is rebuilt through showData.
            if(choosedStatus == 0 && caseList.size() == adapter.getCount()) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    HashMap<String, Object> adapterMap = (HashMap<String, Object>) adapter.getItem(i);
                    for (int j = 0; j < caseList.size(); j++) {
                        HashMap<String, Object> listMap = (HashMap<String, Object>) caseList.get(j);
                        if (adapterMap.get("sysId").equals(listMap.get("sysId"))) {
                            adapterMap.putAll(listMap);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } else
            showData();
        } else if (adapter != null) {
            showData();
        }
    }

    public void declare() {

        // Arguments are optional, and without an applyNo key no detail screen is opened
        // automatically.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("applyNo")) {
                applyNo = bundle.getString("applyNo");
            }
        }

        globalVariable = (GlobalVariable)getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        getActivity().findViewById(R.id.info_btn).setVisibility(View.INVISIBLE);

        // Starts on index 2, so the first list shows only cases whose stepNo is "05".
        choosedStatus = 2;  //預設顯示待繳費;
        picker_textView = (TextView) root_View.findViewById(R.id.picker_textView);
        picker_textView.setText(status_array[choosedStatus]);
        root_View.findViewById(R.id.picker_btn).setOnClickListener(this);

        nodata_zone = (LinearLayout) root_View.findViewById(R.id.nodata_zone);
        case_ListView = (ListView) root_View.findViewById(R.id.case_ListView);
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        footView = inflater.inflate(R.layout.layout_trans_footer, null);

        loading = (ImageView) footView.findViewById(R.id.loading);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(loading);
        Glide.with(this).load(R.drawable.spin).into(imageViewTarget);
        loading.setVisibility(View.GONE);

        // Added before setList attaches the adapter, which older Android versions require for
        // footer views.
        case_ListView.addFooterView(footView);

        // A fresh list is handed to the adapter before the request starts, so showData later fills
        // this same object.
        data = new ArrayList();
        setList(data);
        getCaseData(false);
    }

    // bind UI widget event listener
    public void onClick(View v) {
        Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (v.getId() == R.id.picker_btn ) {
            show();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        root_View = inflater.inflate(R.layout.fragment_payment_case_list, container, false);

        declare();

       // Sending event to Firebase Analytics
        globalVariable.logFunctionEvent(getActivity(), "Y", "繳費", "繳費-案件");


        return root_View;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume after creation. After that, each return to the fragment
        // refreshes the list through updateData.
        if ( !isInit ) {
            getCaseData(true);
        }
        isInit = false;
    }

    /**
     * The click listener reads the data parameter. declare passes the field itself, so clicks
     * index the rows that are currently filtered.
     */
    public void setList(final ArrayList data) {
        adapter = new PaymentV2CaseListAdapter(getActivity(), data);
        case_ListView.setAdapter(adapter);
        case_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes data, which is the filtered list the adapter shows. The
                // footer row's position is one past the end of data and is ignored.
                if (position >= data.size()) {
                    return;
                }
                HashMap<String, Object> item = (HashMap<String, Object>) data.get(position);
                toDetailFragment(item);

            }

        });
    }

    /**
     * Despite its name, this starts an Activity. The case's map travels in the extras under
     * "dataMap", which works because HashMap is Serializable.
     */
    public void toDetailFragment(HashMap<String, Object> item) {
        String caseName = item.get("apitName").toString();
        String applyNum = item.get("applNo").toString();
        Intent intent;
        Bundle bundle;
        // Both conditions must hold. A "搬家結算" case whose applNo starts with another letter falls
        // through to CasesDetailActivity.
        if( ("搬家結算".equals( caseName ) && applyNum.startsWith( "A" )) ) {
            bundle = new Bundle();
            bundle.putSerializable("dataMap", item);
            intent = new Intent(getActivity(),CaseTrialDetailActivity.class);
        } else if ("停電報修".equals( caseName ) || "設備異常報修".equals( caseName )) {
            bundle = new Bundle();
            bundle.putSerializable("dataMap", item);
            intent = new Intent(getActivity(), CaseBlackoutDetailActivity.class);
        } else {
            bundle = new Bundle();
            bundle.putSerializable("dataMap", item);
            intent = new Intent(getActivity(), CasesDetailActivity.class);
        }

        // Each branch builds the same bundle, and only the target activity class differs.
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
