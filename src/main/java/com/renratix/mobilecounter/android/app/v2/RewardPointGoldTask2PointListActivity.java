/*
 * Shows a three-tab list of point records for the electricity number and period passed in the
 * launching Intent's extras. onCreate reads the extras and calls declare, which wires the views,
 * binds the list adapter to the still-empty shared data list and starts the POST in getPointList.
 * A successful reply stores dataList, whose first three entries feed the three tab titles, and
 * then clicks the third tab. Each tab click calls showData, which refills that same data list in
 * place and notifies the adapter, so the adapter created in declare stays bound throughout.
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
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointGoldTask2PointListAdapter;
import android.support.v4.media.MediaDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RewardPointGoldTask2PointListActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = "RewardPointGoldTask2PointListActivity";
    public static final int DEFAULT_VALUE = 0;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    public ImageView back_btn;
    public ImageView info_btn;
    public TextView title_textView;
    public ListView inv_ListView;
    public RewardPointGoldTask2PointListAdapter adapter;
    /**
     * Shared by reference with the adapter built in setList; showData only clears and refills it,
     * so assigning a new list to this field would leave the adapter showing the old one.
     */
    public ArrayList data = new ArrayList();
    public RelativeLayout type_btn1, type_btn2, type_btn3;
    public TextView title1_textView, title2_textView, title3_textView;
    public View underline_view1, underline_view2, underline_view3;
    /**
     * Per-tab entries from the reply's data field, indexed 0 to 2 for tabs 1 to 3; stays null
     * until a reply with code 1 arrives, which showData checks before reading it.
     */
    public ArrayList<Map<String, Object>> dataList;//傳進來的資料
    public ArrayList<String> keyArrayList = new ArrayList<>();
    public LinearLayout nodata_zone;//沒資料區域

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reward_point_gold_task2_point_list);// 設定畫面
        // Read before declare, because declare ends with getPointList, which takes the token,
        // electric number and period from these extras.
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        Map<?, ?> memberData = (Map<?, ?>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        type_btn1 = (RelativeLayout) findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = (RelativeLayout) findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = (RelativeLayout) findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        title1_textView = (TextView) findViewById(R.id.title1_textView);
        title2_textView = (TextView) findViewById(R.id.title2_textView);
        title3_textView = (TextView) findViewById(R.id.title3_textView);

        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);

        inv_ListView = (ListView) findViewById(R.id.inv_ListView);
        nodata_zone = (LinearLayout) findViewById(R.id.nodata_zone);
        // Binds the adapter to the still-empty data list before the request returns; later updates
        // go through showData rather than a new adapter.
        setList(data);

        getPointList();

    }

    //取得資料
    private void getPointList() {
        HashMap<String, Object> param = MediaDialogUtil.createRequestParams(progress_dialog);
        // The three values come from the extras tppipToken, bindElectricNumber and bindPeriod;
        // Bundle.getString yields null for any key that is absent.
        param.put("token", bundle.getString("tppipToken"));
        param.put("electricNumber", bundle.getString("bindElectricNumber"));
        param.put("period", bundle.getString("bindPeriod"));
        new RequestTask().execute("POST", "member/tppip/dailysavepower/pointList", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    //	正常, 回傳 1
                    if ((Integer) result.get("code") == 1) {
                        // data is tested by its string form; when that is "null", dataList, the
                        // titles and the list stay unchanged and only the progress dialog closes.
                        // A reply with no data key throws here and goes to the catch.
                        if (!result.get("data").toString().equals("null")) {
                            dataList = (ArrayList<Map<String, Object>>) result.get("data");

                            // showTabTitle reads entries 0, 1 and 2, so a reply with fewer than
                            // three throws, and the catch turns that into the generic error
                            // dialog; the performClick below then runs onClick for the third tab,
                            // highlighting it and calling showData(2).
                            showTabTitle();
                            //一開始呈現第三個分頁
                            type_btn3.performClick();

                        }
                    } else {
                        // A code other than 1 shows the server's message; a missing code or
                        // message throws instead and is handled by the catch.
                        globalVariable.showSimpleErrorDialog(RewardPointGoldTask2PointListActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(RewardPointGoldTask2PointListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try and catch, so the progress dialog closes on success, on a
                // server error and on an exception alike.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // A login timeout only closes the progress dialog; no error dialog appears and no
                // data changes.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Maps entries 0, 1 and 2 of dataList to title1, title2 and title3, handing each entry, its
     * "period" key and the TextView to setTitleFromPeriod; each entry must be a HashMap or the
     * cast throws.
     */
    public void showTabTitle() {

        Map<String, Object> goldList = dataList.get(0);
        Map<String, Object> silverList = dataList.get(1);
        Map<String, Object> bronzeList = dataList.get(2);
        MediaDialogUtil.setTitleFromPeriod((HashMap<String, Object>) goldList,"period",title1_textView);
        MediaDialogUtil.setTitleFromPeriod((HashMap<String, Object>) silverList,"period",title2_textView);
        MediaDialogUtil.setTitleFromPeriod((HashMap<String, Object>) bronzeList,"period",title3_textView);
    }

    @Override
    public void onClick(View v) {
        // The three tab cases share one pattern: the chosen title turns text_greenBlue and gets
        // the selected underline, the other two turn warmGrey with unselected underlines, and
        // showData receives the tab number minus one, so tab 3 shows dataList entry 2.
        switch (v.getId()) {
            case R.id.type_btn1:

                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                showData(0);

                break;
            case R.id.type_btn2:

                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                showData(1);

                break;
            case R.id.type_btn3:

                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);

                showData(2);

                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                // The info button reuses the simple error dialog to show a fixed notice string.
                globalVariable.showSimpleErrorDialog(RewardPointGoldTask2PointListActivity.this, "本歷程僅記載透過晴光能源APP參加之活動紀錄。");
                break;
        }
    }

    /**
     * 第一次設置List   可以更新
     */
    public void setList(ArrayList list) {
        // Builds a new adapter on each call around the list passed in, here the shared data field,
        // so that showData's in-place changes reach it.
        adapter = new RewardPointGoldTask2PointListAdapter(this, list);

        inv_ListView.setAdapter(adapter);
        // Taps on rows are accepted but trigger nothing.
        inv_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
    }

    //傳進一個數值來判斷要顯示哪一筆資料
    public void showData(int index) {

        // This is called only from tab clicks; before the request succeeds dataList is null, and a
        // tap at that point, or on a period the reply lacks, does nothing.
        if (dataList == null || index >= dataList.size()) {
            return;
        }
        // The entry must be a HashMap holding a "pointList" list; if that key is missing, getList
        // is null and the size check below throws.
        HashMap<String, Object> goldList = (HashMap<String, Object>) dataList.get(index);
        ArrayList getList = (ArrayList) goldList.get("pointList");

        // Example: if entry 1 has an empty pointList, the no-data zone shows and the list is
        // cleared to zero rows; with five records the zone hides and five rows show.
        nodata_zone.setVisibility(getList.size()==0 ? View.VISIBLE : View.GONE);
        // Clearing and adding into the same object, instead of assigning a new list, keeps the
        // adapter's reference valid; notifyDataSetChanged then redraws the rows.
        data.clear();
        data.addAll(getList);
        adapter.notifyDataSetChanged();
    }

}
