/*
 * Shows a member's point records in three period tabs, loaded from the backend once when the
 * screen is created. onCreate saves the launching intent's extras and calls initViews, which binds
 * the views, attaches an adapter to the shared displayedPoints list and starts requestPointList.
 * On a success code, the response's period list is stored in periodGroups, the three tab titles
 * are set from it, and a simulated tap on the third tab selects that tab. Each tab tap recolours
 * the tab headers and underlines, then copies that period's points into displayedPoints and
 * redraws the list.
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointGoldTask2PointListAdapter;

public class RewardPointGoldTask2PointListActivity  extends BaseActivity implements View.OnClickListener {

  //log用
  public final static String TAG = RewardPointGoldTask2PointListActivity.class.getSimpleName();
  /**
   * Static accessor for TAG; the response handler's catch block logs through it.
   */
  public static String getTag() {
    return TAG;
  } // end getTag

  /**
   * Filled only by a successful response. It stays null until then, so showPeriodTitles must not
   * run before that; showPointsForTab shows nothing until it is filled.
   */
  public ArrayList periodGroups;

  /**
   * Backing list handed to the adapter once in initViews. showPointsForTab refills this same
   * instance instead of replacing it, so the adapter keeps showing the current tab's rows.
   */
  public ArrayList displayedPoints = new ArrayList();
  public ArrayList cachedPoints = new ArrayList();

  // 控制整個APP狀態
  public GlobalVariable globalVariable;

  /**
   * Saved in onCreate before initViews runs. requestPointList reads the token, electric number and
   * period from it, so the launching intent must carry these extras; getExtras() returns null when
   * it has none.
   */
  public Bundle extras;
  // View
  public Dialog loadingDialog;
  public ImageView backButton;
  public ImageView infoButton;
  public RelativeLayout type1Button;
  public RelativeLayout type2Button;
  public RelativeLayout type3Button;
  public TextView title1TextView;
  public TextView title2TextView;
  public TextView title3TextView;
  public View underlineView1;
  public View underlineView2;
  public View underlineView3;
  public LinearLayout noDataZone;
  public ListView listView;
  public RewardPointGoldTask2PointListAdapter adapter;

  private void initViews() {
    this.globalVariable = (GlobalVariable)getApplicationContext();
    // Passes the still-null loadingDialog field. The returned dialog is the one that
    // requestPointList shows and both response callbacks dismiss.
    this.loadingDialog = this.globalVariable.createProgressDialog(this,this.loadingDialog);

    // 讀取會員資料
    Map<String,String> dataStore = (Map<String,String>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

    // 上方導覽列
    backButton = (ImageView)findViewById(R.id.back_btn);
    backButton.setOnClickListener(this);
    infoButton = (ImageView)findViewById(R.id.info_btn);
    infoButton.setOnClickListener(this);

    // 分類選單列
    type1Button = (RelativeLayout)findViewById(R.id.type_btn1);
    // All three tabs share this activity as their listener, and onClick tells them apart by view
    // id.
    type1Button.setOnClickListener(this);
    type2Button = (RelativeLayout)findViewById(R.id.type_btn2);
    type2Button.setOnClickListener(this);
    type3Button = (RelativeLayout)findViewById(R.id.type_btn3);
    type3Button.setOnClickListener(this);
    // 分類選單按鈕
    title1TextView = (TextView)findViewById(R.id.title1_textView);
    title2TextView = (TextView)findViewById(R.id.title2_textView);
    title3TextView = (TextView)findViewById(R.id.title3_textView);
    // 選單按鈕底部的底線
    underlineView1 = (View)findViewById(R.id.underline_view1);
    underlineView2 = (View)findViewById(R.id.underline_view2);
    underlineView3 = (View)findViewById(R.id.underline_view3);

    // 積分列表
    listView = (ListView)findViewById(R.id.inv_ListView);
    // 無資料區塊
    noDataZone = (LinearLayout)findViewById(R.id.nodata_zone);

    // 初始化 adapter
    this.setupAdapter(this.displayedPoints);

    //與後端互動取得資料
    this.requestPointList();
  } // end initViews

  /**
   * initViews calls this before requestPointList, so adapter is already set when the response
   * handler reaches showPointsForTab and its notifyDataSetChanged. The item listener is empty, so
   * tapping a row has no effect.
   */
  public void setupAdapter(ArrayList invoiceList) {
    this.adapter = new RewardPointGoldTask2PointListAdapter(this,invoiceList);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // 點選列表項目時不做任何動作
        } // end onItemClick
      }
    ); // end listView::setOnItemClickListener
  } // end setupAdapter

  @Override
  public void onClick(View view) {
    // Each tab case colours its own title green, gives its underline the selected drawable and
    // resets the other two tabs, then shows the period at index 0, 1 or 2. The response handler
    // reuses the type_btn3 case through performClick.
    switch (view.getId()) {
      // 返回按鈕
      case R.id.back_btn:
        // 結束本頁
        finish();
        break;
      // 說明按鈕
      case R.id.info_btn:
        // The notice is shown through the application object's error-dialog helper, the same one
        // used for request failures.
        this.globalVariable.showSimpleErrorDialog(this, "本歷程僅記載透過範例公司APP參加之活動紀錄。");
        break;
      // 第一期分頁
      case R.id.type_btn1:
        title1TextView.setTextColor(getResources().getColor(R.color.default_green));
        title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
        title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
        underlineView1.setBackgroundResource(R.drawable.pager_selected_v03);
        underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
        underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);
        // 顯示第一期積分資料
        this.showPointsForTab(0);
        break;
      // 第二期分頁
      case R.id.type_btn2:
        title2TextView.setTextColor(getResources().getColor(R.color.default_green));
        title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
        title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
        underlineView2.setBackgroundResource(R.drawable.pager_selected_v03);
        underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);
        underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);
        // 顯示第二期積分資料
        this.showPointsForTab(1);
        break;
      // 第三期分頁
      case R.id.type_btn3:
        title3TextView.setTextColor(getResources().getColor(R.color.default_green));
        title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
        title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
        underlineView3.setBackgroundResource(R.drawable.pager_selected_v03);
        underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
        underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);
        // 顯示第三期積分資料
        this.showPointsForTab(2);
        break;
      default:
        break;
    } // end switch
  } // end onClick

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reward_point_gold_task2_point_list);

    // 取得前一頁傳入的資料
    this.extras = this.getIntent().getExtras();
    // initViews reads nothing from extras itself, but requestPointList, called at its end, does,
    // so extras must be assigned first.
    this.initViews();
  } // end onCreate

  @Override
  public void onResume() {
    super.onResume();
  } // end onResume

  //与后端互动取得各期积分资料
  private void requestPointList() {
    // Shown before the request is sent. Both handler methods below dismiss it: onPostExecute after
    // its try-catch, and loginTimeOut directly.
    this.loadingDialog.show();
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("token", extras.getString("tppipToken"));
    params.put("electricNumber", extras.getString("bindElectricNumber"));
    params.put("period", extras.getString("bindPeriod"));

    //依設定選擇新舊api
    boolean testMode = getResources().getBoolean(R.bool.isTppipNewApi);
    // The bool resource isTppipNewApi chooses between two paths for the same list. The new path
    // only drops the member/ prefix; for example, false keeps
    // "member/tppip/dailysavepower/pointList".
    String requestApi = "member/tppip/dailysavepower/pointList"; //舊api
    if (testMode) {
      requestApi = "tppip/dailysavepower/pointList"; //新api
    } // end if

    RequestTask request = new RequestTask();
    // The arguments are the HTTP method, the chosen path, the stored access_token preference, the
    // form params and the application context. Results come back through the handler object below.
    request.execute(
      "POST",
      requestApi,
      this.globalVariable.getStringPreference("access_token", this),
      params,
      this.getApplicationContext(),
      new RequestTaskHandler() {
        @Override
        public void onPostExecute(Map jsonArray) {
          try {
            // 取回狀態碼
            int result = (int)jsonArray.get("code");

            // 依據狀態碼顯示資訊
            switch (result) {
              // The code cast unboxes, so it works only when the parsed code is an Integer; a Long
              // or Double throws ClassCastException and falls to the catch. A data value whose
              // text is "null" is skipped, leaving the screen empty with the dialog closed. A
              // missing data key makes toString throw.
              case 1:
                // data null Exception
                if (!jsonArray.get("data").toString().equals("null")) {
                  //取回各期積分資料
                  periodGroups = (ArrayList) jsonArray.get("data");
                  // After logging, the tab titles are set first; performClick then runs onClick
                  // for type_btn3 at once, so the third period is selected and shown. If
                  // showPeriodTitles throws because there are fewer than three periods, the click
                  // never happens.
                  Log.d(TAG, "各期資料筆數：" + periodGroups.size());

                  //渲染各期名稱
                  showPeriodTitles();

                  //進入畫面預設點選第三期
                  type3Button.performClick(); // 模擬點擊事件
                } // end if
                break;
              case 10000:
                // data null Exception
                if (!jsonArray.get("data").toString().equals("null")) {
                  //取回各期積分資料
                  periodGroups = (ArrayList) jsonArray.get("data");
                  Log.d(TAG, "各期資料筆數：" + periodGroups.size());

                  //渲染各期名稱
                  showPeriodTitles();

                  //進入畫面預設點選第三期
                  type3Button.performClick(); // 模擬點擊事件
                } // end if
                break;
              default:
                // 顯示資訊
                globalVariable.showSimpleErrorDialog(RewardPointGoldTask2PointListActivity.this, jsonArray.get("message").toString());
                break;
            } // end switch
          } catch (Exception e) {
            // The stack trace is logged under TAG, and the generic error title string is shown.
            // The dismiss after the try still runs.
            Log.d(getTag(), Log.getStackTraceString(e));
            globalVariable.showSimpleErrorDialog(RewardPointGoldTask2PointListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
          } // end try-catch
          // 關閉轉圈圈
          loadingDialog.dismiss();
        } // end onSuccess

        @Override
        public void loginTimeOut(Map jsonError) {
          // 關閉轉圈圈
          loadingDialog.dismiss();
        } // end onFailure
      } // end ApiCallback
    ); // end request.executeAsync
  } // end requestPointList


  /**
   * 渲染積分列表
   *
   * @param status 分頁索引 0~2
   */
  public void showPointsForTab(int status) {
    // Nothing changes while periodGroups is null or lacks that index. If pointList is missing,
    // pointList.size() throws.
    if (this.periodGroups == null || status >= this.periodGroups.size()) {
      return;
    }
    // Each period entry is a map whose pointList supplies the rows. For example, a tap on the
    // third tab passes status 2, which gets past the guard only when periodGroups has three or
    // more entries.
    HashMap<String, Object> aPeriod = (HashMap<String, Object>) this.periodGroups.get(status);
    // An empty pointList makes noDataZone visible over an empty list; a non-empty one hides it.
    // Clearing and then adding in place keeps the adapter bound to displayedPoints.
    ArrayList pointList = (ArrayList) aPeriod.get("pointList");

    // 判斷有無無資料狀態，並切換顯示狀態
    this.noDataZone.setVisibility( (pointList.size() == 0) ? View.VISIBLE : View.GONE);

    // 清空資料
    this.displayedPoints.clear();

    // 加入寫入資料
    this.displayedPoints.addAll(pointList);

    // 重新繪製清單
    this.adapter.notifyDataSetChanged();
  }

  /**
   * 渲染期間資訊
   */
  public void showPeriodTitles() {
    // Indexes 0 to 2 are read without checks, so periodGroups must hold at least three entries;
    // with fewer, get throws IndexOutOfBoundsException, which the response handler catches. A
    // missing "period" value throws on toString.
    HashMap<String, String> aPeriod = (HashMap<String, String>) this.periodGroups.get(0);
    HashMap<String, String> bPeriod = (HashMap<String, String>) this.periodGroups.get(1);
    HashMap<String, String> cPeriod = (HashMap<String, String>) this.periodGroups.get(2);

    //各期名稱
    this.title1TextView.setText(aPeriod.get("period").toString());
    this.title2TextView.setText(bPeriod.get("period").toString());
    this.title3TextView.setText(cPeriod.get("period").toString());

  }

} // end RewardPointGoldTask2PointListActivity
