/*
 * Loads a member's point records and shows them under three period tabs. onCreate inflates the
 * layout and calls initViews, which wires the back, info and tab buttons, attaches an adapter
 * built from pointList, and starts loadPointList. When the POST reply carries data, it is stored
 * as periodData, showPeriods writes the tab titles, and a simulated click on the third tab runs
 * onClick, which restyles the tabs and calls showTabData. showTabData copies the chosen period's
 * records into pointList and notifies the adapter, so pointList must stay the same object the
 * adapter was built from.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointGoldTask1PointListAdapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class RewardPointGoldTask1PointListActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "RewardPointGoldTask1PointListActivity";
    public static String getTag() { return TAG; }

    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public Bundle extras;
    public ImageView backBtn, infoBtn;
    public RelativeLayout typeBtn1Layout,typeBtn2Layout,typeBtn3Layout;
    public TextView title1View,title2View,title3View;
    public View underline1View,underline2View,underline3View;
    public ListView listView;

    public RewardPointGoldTask1PointListAdapter adapter;
    /**
     * Given to the adapter once in setupListView and afterwards only cleared and refilled, never
     * reassigned, so the list handed to the adapter and the list showTabData fills stay the same
     * object.
     */
    public ArrayList pointList = new ArrayList();
    public ArrayList tabData = new ArrayList();
    /**
     * Stays null until the request returns data; showPeriods dereferences it, and showTabData does
     * nothing while it is null or lacks the tab's index.
     */
    public ArrayList periodData;

    public LinearLayout noDataZone;

    /**
     * Must run after setContentView, because every findViewById lookup needs the inflated layout.
     * The adapter is created before loadPointList starts, so it already exists when the reply
     * arrives and showTabData notifies it.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        Map memberData = (Map) preferenceStore.getExtra("memberData",this);

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        infoBtn = (ImageView) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        typeBtn1Layout = (RelativeLayout)findViewById(R.id.type_btn1);
        typeBtn1Layout.setOnClickListener(this);
        typeBtn2Layout = (RelativeLayout)findViewById(R.id.type_btn2);
        typeBtn2Layout.setOnClickListener(this);
        typeBtn3Layout = (RelativeLayout)findViewById(R.id.type_btn3);
        typeBtn3Layout.setOnClickListener(this);
        title1View = (TextView) findViewById(R.id.title1_textView);
        title2View = (TextView) findViewById(R.id.title2_textView);
        title3View = (TextView) findViewById(R.id.title3_textView);
        underline1View = (View) findViewById(R.id.underline_view1);
        underline2View = (View) findViewById(R.id.underline_view2);
        underline3View = (View) findViewById(R.id.underline_view3);

        listView = (ListView) findViewById(R.id.inv_ListView);

        noDataZone = (LinearLayout)findViewById(R.id.nodata_zone);

        setupListView(pointList);
        loadPointList();

    }

    @Override
    public void onClick(View v) {
        // The three tab cases mirror each other: the tapped tab gets the green title and selected
        // underline, the other two are greyed, and tab 1, 2 or 3 shows periodData entry 0, 1 or 2.
        // The info button shows a fixed message that the history only lists activities joined
        // through the app.
        switch (v.getId()) {
            case R.id.type_btn1:
                title1View.setTextColor(getResources().getColor(R.color.default_green));
                title2View.setTextColor(getResources().getColor(R.color.text_666666));
                title3View.setTextColor(getResources().getColor(R.color.text_666666));
                underline1View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
                showTabData(0);
                break;
            case R.id.type_btn2:
                title2View.setTextColor(getResources().getColor(R.color.default_green));
                title1View.setTextColor(getResources().getColor(R.color.text_666666));
                title3View.setTextColor(getResources().getColor(R.color.text_666666));
                underline2View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
                showTabData(1);
                break;
            case R.id.type_btn3:
                title3View.setTextColor(getResources().getColor(R.color.default_green));
                title2View.setTextColor(getResources().getColor(R.color.text_666666));
                title1View.setTextColor(getResources().getColor(R.color.text_666666));
                underline3View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
                showTabData(2);
                break;
            case R.id.info_btn:
                globalVariable.showSimpleErrorDialog(this, "本歷程僅記載透過範例APP參加之活動紀錄。");
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_gold_task1_point_list);
        extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the loading dialog, then posts the phone number read from encrypted preferences
     * together with the stored access token. The boolean resource isTppipNewApi chooses between
     * the two endpoint paths. Both callbacks dismiss the dialog, so it never stays up after a
     * reply or a login timeout.
     */
    public final void loadPointList() {
        loadingDialog.show();
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        String httpMethod = "POST";
        String apiUrl;
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            apiUrl = "tppip/savepower/pointList";
        }
        else
            apiUrl = "member/tppip/savepower/pointList";
        String access_token = globalVariable.getStringPreference("access_token", this);
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute(httpMethod, apiUrl, access_token, parameter, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseData) {
                try {
                    int code = (int) responseData.get("code");
                    // Codes 1 and 10000 are handled identically; any other code shows the server's
                    // message. When data is the text null, periodData stays unset and the list
                    // stays empty.
                    switch (code) {
                        case 1:
                            if(!responseData.get("data").toString().equals("null")) {
                                periodData = (ArrayList) responseData.get("data");
                                getTag();
                                periodData.size();
                                showPeriods();
                                // Going through performClick reuses onClick's tab styling and data
                                // switch, so the third period is selected and shown first.
                                typeBtn3Layout.performClick();
                            }
                            break;
                        case 10000:
                            if(!responseData.get("data").toString().equals("null")) {
                                periodData = (ArrayList) responseData.get("data");
                                getTag();
                                periodData.size();
                                showPeriods();
                                typeBtn3Layout.performClick();
                            }
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(RewardPointGoldTask1PointListActivity.this, responseData.get("message").toString());
                            break;
                    }

                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(RewardPointGoldTask1PointListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map errorData) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Creates a fresh adapter on each call; initViews calls it once, with pointList.
     */
    public void setupListView(ArrayList inputList){
        adapter = new RewardPointGoldTask1PointListAdapter(this, inputList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Returns silently before data arrives or when the tab index is past the end, so tapping a tab
     * before loading changes only the styling. Example: with three periods, position 2 loads
     * periodData[2]'s pointList; if that list is empty, noDataZone becomes visible and the list
     * view is cleared.
     */
    public void showTabData(int position){

        if (periodData == null || position >= periodData.size()) {
            return;
        }
        HashMap item = (HashMap) periodData.get(position);
        ArrayList data = (ArrayList) item.get("pointList");

        noDataZone.setVisibility(data.size()==0?View.VISIBLE : View.GONE);
        pointList.clear();
        pointList.addAll(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requires periodData to hold at least three maps, each with a period value; entries past the
     * third never get a tab.
     */
    public void showPeriods(){

        HashMap period1 = (HashMap) periodData.get(0);
        HashMap period2 = (HashMap) periodData.get(1);
        HashMap period3 = (HashMap) periodData.get(2);

        title1View.setText(period1.get("period").toString());
        title2View.setText(period2.get("period").toString());
        title3View.setText(period3.get("period").toString());

    }
}
