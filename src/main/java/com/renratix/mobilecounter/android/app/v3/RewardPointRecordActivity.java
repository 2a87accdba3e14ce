/*
 * Shows a two-tab list of reward point records, where tab 0 is the silver list and tab 1 is the
 * gold list. When the boolean resource isTppipNewApi is true, records are fetched page by page
 * from "tppip/pointList" and appended to the shared points list. Otherwise, two ready-made lists
 * are read from the intent extras and only swapped on screen. The fields page, hasMore, points and
 * adapter are shared state: a tab click resets them, and reaching the bottom of the list advances
 * page. The response callback then appends to points and notifies whichever adapter showPoints
 * built last.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointRecordAdapter;

// 點數紀錄列表
public class RewardPointRecordActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener {

    public static final String TAG = RewardPointRecordActivity.class.getSimpleName();
    public static String getTag(){
        return TAG;
    }

    // Activity Params
    public Bundle extras;

    public GlobalVariable globalVariable;

    public Dialog loadingDialog;

    /**
     * Used only when isTppipNewApi is false; filled from the "silverPointList" and "goldPointList"
     * extras.
     */
    public ArrayList silverPoints;
    public ArrayList goldPoints;
    /**
     * Backing list for paged results in the new-API mode; the current adapter must wrap this exact
     * instance for appended pages to appear.
     */
    public ArrayList points = new ArrayList();

    // 0 : 銀牌 , 1 : 金牌
    public int selectedTab = 0;

    /**
     * Rebuilt by every showPoints call; loadPointList's callback notifies this field, so it must
     * already point at the adapter over the live points list.
     */
    public RewardPointRecordAdapter adapter;

    // life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_reward_point_record);
        extras = getIntent().getExtras();
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public ListView listView;
    public FrameLayout tab1Button,tab2Button;
    public TextView tab1TextView,tab2TextView;
    public ImageView tab1Icon,tab2Icon,backButton;
    public View tab1Background,tab2Background;
    public View footerView;
    public ImageView loadingIcon;
    private void initViews(){
        globalVariable = (GlobalVariable) getApplicationContext();


        // [Start] 設置swipe dialog
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
        // [Start] Listview
        listView = (ListView)findViewById(R.id.point_ListView);

        // [Start] tab按鈕
        tab1Button = (FrameLayout)findViewById(R.id.tab_btn1);
        tab1Button.setOnClickListener(this);
        tab2Button = (FrameLayout)findViewById(R.id.tab_btn2);
        tab2Button.setOnClickListener(this);
        // [End] tab按鈕

        // [Start] tab標題
        tab1TextView = (TextView)findViewById(R.id.tab_textView1);
        tab2TextView = (TextView)findViewById(R.id.tab_textView2);
        tab1Icon = (ImageView)findViewById(R.id.tab_icon1);
        tab2Icon = (ImageView)findViewById(R.id.tab_icon2);
        tab1Background = (View)findViewById(R.id.tab_bg1);
        tab2Background = (View)findViewById(R.id.tab_bg2);
        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        listView.setOnScrollListener(this);
        // The footer row holds a Glide-animated spinner; it sits after the last record and makes
        // the scroll check reach it at the bottom.
        footerView = getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingIcon = (ImageView)footerView.findViewById(R.id.loading);
        DrawableImageViewTarget loadingView = new DrawableImageViewTarget(loadingIcon);
        Glide.with(this).load(R.drawable.spin_v3).into(loadingView);
        loadingIcon.setVisibility(View.GONE);
        // The footer is added before the first setAdapter call, since older ListView versions
        // accept footers only before an adapter is set.
        listView.addFooterView(footerView);
        // Creates an adapter over the empty points list up front, so the network callback always
        // has an adapter to notify.
        showPoints(points,selectedTab == 0 ? "silver" : "gold");
        if(getResources().getBoolean(R.bool.isTppipNewApi)){
            loadPointList();
        }else{
            silverPoints = (ArrayList)extras.getSerializable("silverPointList");
            goldPoints = (ArrayList)extras.getSerializable("goldPointList");
            showPoints(silverPoints,"silver");
        }

    }

    // [Start] click
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back_btn:{
                finish();
                break;
            }

            // 銀牌
            case R.id.tab_btn1:{
                // Selecting a tab first changes selectedTab, which decides both the adapter's tab
                // string and the "S"/"G" pointType sent by loadPointList.
                selectedTab = 0;
                // [Start] 標題使用黑體
                tab1TextView.setTextColor(getResources().getColor(R.color.text_dark));
                // [End] 標題使用黑體

                // [Start] 標題使用淺灰色
                tab2TextView.setTextColor(getResources().getColor(R.color.text_555555));
                // [End] 標題使用淺灰色

                // [Start] 底線由灰轉白
                tab1Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab2Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                // [End] 底線由灰轉白

                // [Start] 切換銀、金牌icon
                tab1Icon.setVisibility(View.VISIBLE);
                tab2Icon.setVisibility(View.INVISIBLE);
                // [End] 切換銀、金牌icon
                if(getResources().getBoolean(R.bool.isTppipNewApi)){
                    // The order matters: reset paging, replace points, bind a new adapter to that
                    // new list, then fetch. If points were replaced without showPoints, page 1
                    // would be appended to a list no adapter shows.
                    hasMore = true;
                    page = 1;
                    points = new ArrayList();
                    showPoints(points,selectedTab == 0 ? "silver" : "gold");
                    loadPointList();
                }else{
                    // Legacy mode does no loading and no paging; it just rebinds the list that
                    // came from the extras.
                    showPoints(silverPoints,"silver");
                }

                break;
            }

            // 金牌
            case R.id.tab_btn2:{
                selectedTab = 1;
                // [Start] 標題使用黑體
                tab2TextView.setTextColor(getResources().getColor(R.color.text_dark));
                // [End] 標題使用黑體

                // [Start] 標題使用淺灰色
                tab1TextView.setTextColor(getResources().getColor(R.color.text_555555));
                // [End] 標題使用淺灰色

                // [Start] 底線由灰轉白
                tab2Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab1Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                // [End] 底線由灰轉白

                // [Start] 切換銀、金牌icon
                tab2Icon.setVisibility(View.VISIBLE);
                tab1Icon.setVisibility(View.INVISIBLE);
                // [End] 切換銀、金牌icon
                if(getResources().getBoolean(R.bool.isTppipNewApi)){
                    hasMore = true;
                    page = 1;
                    points = new ArrayList();
                    showPoints(points,selectedTab == 0 ? "silver" : "gold");
                    loadPointList();
                }else{
                    showPoints(goldPoints,"gold");
                }
                break;
            }

        }
    }
    // [End] click


    // [Start] 點數
    public int page = 1;
    /**
     * Sent to the server as the page size. A short page does not stop paging; only an empty page
     * does. For example, 120 records load as 50, 50, 20, and then a fourth request returns 0 items
     * and sets hasMore to false.
     */
    public int pageSize = 50;
    public int totalCount = 0;
    public boolean hasMore = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging is triggered only when scrolling stops and the last visible row is the final row,
        // which is the footer because the count includes it.
        if(scrollState == SCROLL_STATE_IDLE){
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                if (hasMore && getResources().getBoolean(R.bool.isTppipNewApi)) {
                    // page is incremented before the request, so loadPointList sends the next page
                    // number.
                    page = page + 1;
                    footerView.setVisibility(View.VISIBLE);
                    loadPointList();
                }
            }
        }
    }

    public final void loadPointList() {
        loadingDialog.show();
        Map params = new HashMap();
        params.put("page", this.page);
        params.put("pageSize", this.pageSize);
        // The tab index maps to the server's point type: 0 becomes "S" and 1 becomes "G".
        params.put("pointType", selectedTab == 0 ? "S" : "G");

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "tppip/pointList",  globalVariable.getStringPreference("access_token",this),params, getApplicationContext(), new RequestTaskHandler() {
            public void onPostExecute(Map map) {
                try {
                    // A missing or non-Integer "code" throws here, and the catch turns it into the
                    // generic error dialog.
                    int code = (Integer) map.get("code");
                    // Only code 10000 is handled as success; any other code shows the server's
                    // "message" text.
                    if (code == 10000) {
                        // A null "data" is detected through its string form; in that case nothing
                        // is appended and hasMore stays true.
                        if (!map.get("data").toString().equals("null")) {
                            // 從"data"物件中獲取"items"
                            Map<String, Object> data = (Map<String, Object>) map.get("data");
                            ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) data.get("items");
                            // An empty page is the only signal that ends paging; a non-empty page
                            // is appended to points.
                            if (items.size() == 0){
                                hasMore = false;
                            }
                            else{
                                points.addAll(items);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(RewardPointRecordActivity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointRecordActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    RewardPointRecordActivity.getTag();
                    Log.getStackTraceString(e);
                }
                // Placed after the try/catch so the loading dialog closes on success, on error
                // codes and on exceptions alike.
                loadingDialog.dismiss();
            }

            public void loginTimeOut(Map map) {
                // On login timeout the callback only closes the loading dialog; the list is left
                // unchanged.
                loadingDialog.dismiss();
            }
        });

    }
    // [End] 點數


    public void showPoints(ArrayList points,String selectedTab){
        // The parameter named points shadows the field; the adapter and the click handler both use
        // the list passed in.
        adapter = new RewardPointRecordAdapter(this,points,selectedTab); // context, 資料, tab類型
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The footer row sits at position points.size(), so this guard makes clicks on the
            // footer, or past the data, do nothing.
            if (position >= points.size()) return;
            HashMap data = (HashMap) points.get(position);
        }
    });
    }
}
