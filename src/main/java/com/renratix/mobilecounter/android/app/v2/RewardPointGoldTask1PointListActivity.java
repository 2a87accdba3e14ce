/*
 * Shows point records in three tabs, taken from one server response. declare() binds the views,
 * puts an adapter over the shared `data` list, and then starts the request. On success it stores
 * dataList, labels the tabs from each entry's "period", and clicks the third tab. Each tab click
 * restyles the tab headers and calls showData, which refills `data` from that tab's "pointList".
 * setList must run before any showData call, because showData tells the adapter to refresh.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointGoldTask1PointListAdapter;
import android.support.v4.media.MediaDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RewardPointGoldTask1PointListActivity extends BasicActivity implements View.OnClickListener {


    private static final String TAG                = "RewardPointGoldTask1PointListActivity";
    public        Dialog        progress_dialog;
    public        GlobalVariable globalVariable;
    public ImageView             back_btn;
    public ImageView             info_btn;
    public RelativeLayout        type_btn1;
    public RelativeLayout        type_btn2;
    public RelativeLayout        type_btn3;
    public TextView              title_textView;
    public TextView              title1_textView;
    public TextView              title2_textView;
    public TextView              title3_textView;
    public View                  underline_view1;
    public View                  underline_view2;
    public View                  underline_view3;
    public ListView              inv_ListView;
    public LinearLayout          nodata_zone;
    /**
     * Filled nowhere in the shown code; only constructed here.
     */
    public ArrayList<String>     keyArrayList = new ArrayList<>();
    public Bundle                bundle;
    public RewardPointGoldTask1PointListAdapter adapter;
    /**
     * The one list the adapter reads, so it is refilled in place and never replaced.
     */
    public ArrayList                     data = new ArrayList();
    public static final int DEFAULT_TAB_INDEX = 0;
    /**
     * Stays null until a successful response arrives. Each entry is a map holding "period" and
     * "pointList", and showTabTitle reads indexes 0 to 2.
     */
    public ArrayList<Map<String, Object>> dataList;

    /**
     * Posts the phone number and access token, then fills the tabs from the response.
     * progress_dialog must already exist, because every callback path dismisses it.
     */
    private void getPointList() {
        String                   url            = "member/tppip/savepower/pointList";
        String                   httpMethod     = "POST";
        HashMap                  request_params = MediaDialogUtil.createParams(progress_dialog);


        // The phone number comes from the encrypted preference "mmMyKey", and the token comes from
        // the plain preference "access_token".
        MediaDialogUtil.addParam(request_params, "phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true))
                .execute(httpMethod, url, globalVariable.getStringPreference("access_token", this), request_params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> response_data) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> response_data) {
                try {
                    // The cast expects an Integer. Any other type throws, and the catch below
                    // shows the generic error dialog instead.
                    int code = (int) response_data.get("code");
                    if (code == 1) {

                        // This compares the text form with "null", so a null JSON value skips the
                        // update. If there is no "data" key at all, get returns null and toString
                        // throws, which the catch turns into the generic error.
                        if (!response_data.get("data").toString().equals("null")) {
                            dataList = (ArrayList<Map<String, Object>>) response_data.get("data");
                            showTabTitle();
                            // Runs the type_btn3 branch of onClick, so the third entry (index 2)
                            // is shown first.
                            type_btn3.performClick();

                        }
                    } else {
                        // On a non-1 code the server's "message" is shown. If that key is missing,
                        // the exception falls to the generic error.
                        String message = response_data.get("message").toString();
                        globalVariable.showSimpleErrorDialog(RewardPointGoldTask1PointListActivity.this, message);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(RewardPointGoldTask1PointListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached after the success branch, the error branch and the catch, so the dialog
                // closes in every outcome except a timeout, which closes it separately.
                progress_dialog.dismiss();

            }


        });
    }

    /**
     * Needs at least three entries. With two, dataList.get(2) throws. When called from
     * onPostExecute that exception is caught, and the generic error shows in place of the list.
     */
    public void showTabTitle() {
        HashMap<String, Object> tabOne = (HashMap) dataList.get(0);
        HashMap<String, Object> tabTwo = (HashMap) dataList.get(1);
        HashMap<String, Object> tabThree = (HashMap) dataList.get(2);
        MediaDialogUtil.bindText(tabOne, "period", title1_textView);
        MediaDialogUtil.bindText(tabTwo, "period", title2_textView);
        MediaDialogUtil.bindText(tabThree, "period", title3_textView);
    }

    private void declare() {
        // The application object is cast to GlobalVariable, so the app's Application class must be
        // that type.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(RewardPointGoldTask1PointListActivity.this, progress_dialog);


        Map<String, Object> tppip = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);


        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        type_btn1 = findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);

        type_btn2 = findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);

        type_btn3 = findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);


        title1_textView = findViewById(R.id.title1_textView);
        title2_textView = findViewById(R.id.title2_textView);
        title3_textView = findViewById(R.id.title3_textView);

        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);


        inv_ListView = findViewById(R.id.inv_ListView);
        nodata_zone = findViewById(R.id.nodata_zone);


        // The adapter is created over the empty `data` before the request starts, so it exists by
        // the time the response triggers showData.
        setList(data);
        getPointList();


    }

    @Override
    public void onClick(View v) {
        // i only carries the tab index into showData; back_btn and info_btn leave it at 0 unused.
        int i = 0;
        String message;
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:

                // A fixed message shown through the simple dialog; it does not depend on the
                // response.
                message = "本歷程僅記載透過台灣電力APP參加之活動紀錄。";
                globalVariable.showSimpleErrorDialog(RewardPointGoldTask1PointListActivity.this, message);
                break;


            // Each tab case follows one pattern: its title turns greenBlue, the other two turn
            // warmGrey, only its underline uses the selected drawable, and showData gets its index
            // (tab 1 gives 0).
            case R.id.type_btn1:
                i = 0;
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                showData(i);
                break;
            // Same as the first tab but selects index 1.
            case R.id.type_btn2:
                i = 1;
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                showData(i);
                break;
            // Same pattern with index 2. onPostExecute also reaches this case through
            // performClick.
            case R.id.type_btn3:
                i = 2;
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                showData(i);
                break;
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reward_point_gold_task1_point_list);

        // Stored here but not read by any shown method.
        bundle = getIntent().getExtras();
        // declare looks up views, so it must follow setContentView, or findViewById would return
        // null.
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds a new adapter on each call; the shown code calls this once, from declare. The item
     * click listener has an empty body, so tapping a row does nothing.
     */
    public void setList(ArrayList list) {
        adapter = new RewardPointGoldTask1PointListAdapter(RewardPointGoldTask1PointListActivity.this, list);
        inv_ListView.setAdapter(adapter);

        inv_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }


    /**
     * The adapter was built over the same `data` instance in setList. Refilling that list in
     * place, rather than replacing it, is what lets notifyDataSetChanged show the new rows. Until
     * dataList is assigned and holds tabPosi nothing changes. An empty pointList
     * shows nodata_zone and leaves the ListView with no rows.
     */
    public void showData(int tabPosi) {
        if (dataList == null || tabPosi >= dataList.size()) {
            return;
        }
        HashMap<String, Object> targetMap = (HashMap) dataList.get(tabPosi);
        // Assumes every tab map has a list under "pointList". If the key is missing, size()
        // throws: that is caught when the call comes through onPostExecute's performClick, but not
        // on a later user tap.
        ArrayList pointList = (ArrayList) targetMap.get("pointList");
        // For example, a tab whose pointList has 0 items shows nodata_zone, and one with 5 items
        // hides it and lists 5 rows.
        nodata_zone.setVisibility(pointList.size() == 0 ? View.VISIBLE : View.GONE);
        data.clear();
        data.addAll(pointList);
        // data now holds exactly that tab's rows. Rows from the previously shown tab were cleared
        // first, so they don't accumulate.
        adapter.notifyDataSetChanged();
    }
}
