/*
 * Lets the user build a list of appliances, each with a wattage, a count and a daily usage time,
 * and sends the selected ones to a server that works out the electricity cost. The newest list is
 * fetched at startup and the default list on reset, both through RequestTask. Each result rebuilds
 * one row view per appliance Map. Each Map is held both in applianceList and by its row's
 * listeners, so edits in a row write straight into the list that is later posted for calculation.
 * The Map keys "selected", "errCount1" and "errCount2" drive updateBackground and
 * updateSendButton, which pick the background images and decide whether the send button is live. A
 * successful calculation opens EhabResultV3Activity with the returned list and total.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.AlignTextView;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.DisplayUtil;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * One onClick handles the back, info, add, reset and send buttons. Row buttons, text watchers and
 * dialog buttons use their own anonymous listeners.
 */
public class EhabV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = EhabV3Activity.class.getSimpleName();
    /**
     * Shown at the start of every request and dismissed in both the result callback and the login
     * time-out callback, so it never stays up after a reply.
     */
    public Dialog loadingDialog;
    public Bundle intentExtras;
    public GlobalVariable globalVariable;

    public ImageView backButton;
    public ImageView infoButton;
    public LinearLayout resetButton;
    public LinearLayout addButton;
    public FrameLayout sendButton;
    public LinearLayout applianceContainer;
    public ScrollView scrollView;
    public ImageView backgroundImage;
    public ImageView backgroundImageLandscape;
    public View upDownZone;

    /**
     * Raw list of Map rows, each keyed by "appliance", "wattage", "applianceCount", "usageTime",
     * "selected", "errCount1" and "errCount2", all held as strings. A server reply replaces the
     * whole list, while the add dialog appends to it.
     */
    public ArrayList applianceList = new ArrayList();
    /**
     * Count of rows whose "selected" is "1". It is recomputed only by updateBackground, so
     * updateSendButton reads the value left by the most recent updateBackground call.
     */
    public int selectedCount = 0;

    //對話框
    public Dialog addDialog;
    /**
     * Hold the add and usage-time dialogs while they are open, and are set back to null when the
     * dialog closes.
     */
    public Dialog timeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ehab_v3);

        //取得傳入參數
        intentExtras = getIntent().getExtras();

        //初始化元件
        initViews();

        //初始化時根據方向更新畫面
        int currentOrientation = getResources().getConfiguration().orientation;
        // initViews must already have run, because this reads the two background image fields it
        // assigns.
        updateOrientationImages(currentOrientation);

        // Placed after initViews because globalVariable is only assigned there.
        globalVariable.logFunctionEvent(this, "Y", "電器用電家計簿","電器用電家計簿-首頁");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up every view and then requests the newest list as its last step. The request comes
     * last because its callback builds rows into applianceContainer and touches the background
     * images and send button, so those fields must already be set.
     */
    private void initViews(){
        // The application object is cast to GlobalVariable, which supplies the dialogs,
        // preferences and logging used throughout.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        resetButton = (LinearLayout) findViewById(R.id.reset_btn);
        resetButton.toString();
        // The reset and add buttons route to onClick, keyed by their view ids.
        resetButton.setOnClickListener(this);

        addButton = (LinearLayout) findViewById(R.id.add_btn);
        addButton.toString();
        addButton.setOnClickListener(this);

        // The send button gets no listener here. updateSendButton attaches or removes this
        // activity as its listener, depending on the row state.
        sendButton = (FrameLayout) findViewById(R.id.send_btn);

        applianceContainer = (LinearLayout) findViewById(R.id.ehab_layout);

        backgroundImage = (ImageView) findViewById(R.id.main_imageView);
        backgroundImageLandscape = (ImageView) findViewById(R.id.main_imageView2);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        //請求最新電器資料
        requestNewestAppliances();
    }

    //重組電器清單
    private void rebuildApplianceList() {
        // Every row, and the title row too, is removed first, so a refresh or reset does not stack
        // a second copy of the list under the old one.
        applianceContainer.removeAllViews();

        View titleView = LayoutInflater.from(this).inflate(R.layout.layout_ehab_item_title_v3, null);
        final View upBtn = titleView.findViewById(R.id.index_up_btn);
        final View downBtn = titleView.findViewById(R.id.index_down_btn);
        upDownZone = titleView.findViewById(R.id.up_down_zone);

        upBtn.setContentDescription("隱藏圖片說明按鈕");
        // The up and down buttons swap visibility with each other and show or hide only the
        // portrait background image. The landscape image is left alone.
        upBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upBtn.setVisibility(View.GONE);
                downBtn.setVisibility(View.VISIBLE);

                backgroundImage.setVisibility(View.GONE);
            }
        });
        downBtn.setContentDescription("顯示圖片說明按鈕");
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downBtn.setVisibility(View.GONE);
                upBtn.setVisibility(View.VISIBLE);

                backgroundImage.setVisibility(View.VISIBLE);
            }
        });
        applianceContainer.addView(titleView);


        // "errCount1" and "errCount2" are set to "0" on every incoming row before its view is
        // built. updateSendButton calls toString on those values for each selected row, so every
        // row needs both keys.
        for(Object o : applianceList) {
            Map item = (Map) o;
            item.put("errCount1", "0");
            item.put("errCount2", "0");
            applianceContainer.addView(createApplianceView(item));
        }

        // Runs after all rows exist. With every error count at "0", updateSendButton takes its
        // enabled branch, which calls updateBackground itself; the call below then refreshes
        // selectedCount again.
        updateSendButton();

        updateBackground();
    }

    //更新送出按鈕狀態
    private void updateSendButton () {
        // enable1 tracks wattage errors and enable2 tracks count errors. Either one turns false if
        // any selected row has that error count at "1". Unselected rows are ignored even if their
        // fields hold bad input.
        boolean enable1 = true;
        boolean enable2 = true;

        for(Object o : applianceList) {
            Map item = (Map) o;
            if (item.get("selected").toString().equals("1")) {
                item.toString();
                if (item.get("errCount1").toString().equals("1")) {
                    enable1 = false;
                }
                if (item.get("errCount2").toString().equals("1")) {
                    enable2 = false;
                }
            }
        }

        // Any error on a selected row greys the button and removes its listener, so a tap no
        // longer reaches requestCalculation. For example, two selected rows where one has
        // "errCount2" at "1" leave the button grey.
        if (enable1 == false || enable2 == false){
            sendButton.setBackgroundResource(R.drawable.button_shape_ehab_gray);
            sendButton.setOnClickListener(null);
            // The error background replaces the images only when selectedCount, as last computed
            // by updateBackground, is non-zero. With nothing selected, the empty-state images set
            // by updateBackground stay.
            if (selectedCount != 0 ) {
                backgroundImage.setImageResource(R.drawable.ehab_bg3);
                backgroundImageLandscape.setImageResource(R.drawable.ehab_bg3_land);
            }
        } else {
            sendButton.setBackgroundResource(R.drawable.button_shape_new);
            sendButton.setOnClickListener(this);

            backgroundImage.setImageResource(R.drawable.ehab_bg2);
            backgroundImageLandscape.setImageResource(R.drawable.ehab_bg2_land);
            // Calling updateBackground after enabling matters. If no row is selected, it swaps
            // back to the empty-state images and greys the button and removes its listener again,
            // so an empty selection can never be sent.
            updateBackground();
        }
    }

    //依資料建構電器View
    public final View createApplianceView (final Map data) {
        //載入電器資料View
        View v = LayoutInflater.from(this).inflate(R.layout.layout_ehab_item_v3, null);

        //組裝處理
        final LinearLayout zone1 = (LinearLayout) v.findViewById(R.id.zone1);
        // zone1 is shown while the row is not selected and zone2 while it is. zone2 also carries
        // the red error tint set by the text watchers.
        final LinearLayout zone2 = (LinearLayout) v.findViewById(R.id.zone2);
        final View btnAdd = v.findViewById(R.id.add_btn);
        final View btnDelete = v.findViewById(R.id.delete_btn);
        final TextView errorView = (TextView) v.findViewById(R.id.errorMsg_textView);

        // Both name labels get the same text, so whichever zone is visible shows the appliance
        // name.
        String applianceStr = data.get("appliance").toString();
        final TextView appliance0 = (TextView) v.findViewById(R.id.name0_text);
        appliance0.setText(applianceStr);
        final TextView appliance1 = (TextView) v.findViewById(R.id.name1_text);
        appliance1.setText(data.get("appliance").toString());

        // Names longer than five characters use the smaller size. For example, a six-character
        // name gets 14 and a five-character name gets 16, both passed through
        // DisplayUtil.scaleTextSize.
        int s = applianceStr.length();
        if (s > 5) {
            appliance0.setTextSize(DisplayUtil.scaleTextSize(this, 14.0F));
            appliance1.setTextSize(DisplayUtil.scaleTextSize(this, 14.0F));
        } else {
            appliance0.setTextSize(DisplayUtil.scaleTextSize(this, 16.0F));
            appliance1.setTextSize(DisplayUtil.scaleTextSize(this, 16.0F));
        }

        final EditText wattage = (EditText) v.findViewById(R.id.edit1_textView);
        wattage.setText(data.get("wattage").toString());
        // Each field's tag keeps the value it had when the row was built. The delete button
        // restores the fields from these tags.
        wattage.setTag(data.get("wattage").toString());
        final EditText count = (EditText) v.findViewById(R.id.edit3_textView);
        count.setText(data.get("applianceCount").toString());
        count.setTag(data.get("applianceCount").toString());
        final TextView using = (TextView) v.findViewById(R.id.edit2_textView);
        using.setText(data.get("usageTime").toString());
        using.setTag(data.get("usageTime").toString());

        //初始處理
        if("1".equals(data.get("selected").toString())) {
            //已加入
            zone1.setVisibility(View.GONE);
            zone2.setVisibility(View.VISIBLE);
        } else {
            //未加入
            zone2.setVisibility(View.GONE);
            zone1.setVisibility(View.VISIBLE);
        }

        //加入按鈕觸發
        btnAdd.setContentDescription(applianceStr + "加入按鈕");
        // Marking the row selected writes "1" into the shared Map before updateBackground and
        // updateSendButton recount, so both see the new state.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zone1.setVisibility(View.GONE);
                zone2.setVisibility(View.VISIBLE);

                data.put("selected", "1");
                updateBackground();
                updateSendButton();
                // The error view is made visible, but its text stays whatever the watchers last
                // left in it, and may be empty.
                errorView.setVisibility(View.VISIBLE);
            }
        });
        //移除按鈕觸發
        btnDelete.setContentDescription(applianceStr + "移除按鈕");
        // Deleting clears the selection and both error counts before the fields are reset, so this
        // row no longer blocks sending.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zone1.setVisibility(View.VISIBLE);
                zone2.setVisibility(View.GONE);

                data.put("selected", "0");
                data.put("errCount1", "0");
                data.put("errCount2", "0");

                // These setText calls fire the wattage and count watchers below. When the restored
                // value is non-empty and non-zero, the watchers write it back into the Map and
                // clear the error state, so the Map returns to the row's starting wattage and
                // count too.
                wattage.setText(wattage.getTag().toString());
                using.setText(using.getTag().toString());
                count.setText(count.getTag().toString());
                errorView.setText("");
                errorView.setVisibility(View.GONE);
                updateBackground();
                updateSendButton();
            }
        });
        //選時間按鈕觸發
        using.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打開選時間對話框
                showUsageTimeDialog(using, data);
            }
        });

        //瓦數輸入變動
        wattage.addTextChangedListener(new TextWatcher() {
            // The watchers are added after the initial setText calls above, so filling in the row
            // does not trigger them. Only later edits do, including those made by the delete
            // button.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // An empty wattage marks "errCount1" as "1" and leaves the Map's "wattage" at its
                // last valid value. Only a non-empty, non-zero entry is copied into the Map.
                if("".equals(wattage.getText().toString())) {
                    errorView.setText("輸入不得為空");
                    // Alpha 25 out of 255 gives zone2 a faint red tint over the same colour used
                    // for the error state.
                    zone2.setBackgroundColor(Color.argb(25, 211, 34, 78));
                    errorView.setVisibility(View.VISIBLE);
                    data.put("errCount1", "1");
                    wattage.setBackgroundResource(R.drawable.ehab_error_shape);
                } else {
                    TAG.toString();
                    Integer.parseInt(wattage.getText().toString());

                    // A zero wattage is handled like an empty one, so "0" also marks the row as in
                    // error.
                    if(Integer.parseInt(wattage.getText().toString()) == 0) {
                        errorView.setText("輸入不得為0");
                        zone2.setBackgroundColor(Color.argb(25, 211, 34, 78));
                        errorView.setVisibility(View.VISIBLE);
                        data.put("errCount1", "1");
                        wattage.setBackgroundResource(R.drawable.ehab_error_shape);
                    } else {
                        errorView.setText("");
                        zone2.setBackgroundColor(Color.parseColor("#F1F1F1"));
                        errorView.setVisibility(View.GONE);
                        // A valid wattage is stored and "errCount1" cleared. The tint, message and
                        // visibility are reset for the whole row, even though errorView and zone2
                        // are shared with the count watcher.
                        data.put("wattage", wattage.getText().toString());
                        data.put("errCount1", "0");
                        wattage.setBackgroundColor(Color.WHITE);
                    }
                }
                // Every edit re-evaluates the send button, so the button follows each keystroke.
                updateSendButton();
            }
        });
        //數量輸入變動
        count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the wattage watcher but writes "errCount2" and "applianceCount".
                // The two watchers share errorView and zone2, so whichever watcher runs last sets
                // what the row shows. The separate counters decide the send button.
                if("".equals(count.getText().toString())) {
                    errorView.setText("輸入不得為空");
                    errorView.setVisibility(View.VISIBLE);
                    zone2.setBackgroundColor(Color.argb(25, 211, 34, 78));
                    data.put("errCount2", "1");
                    count.setBackgroundResource(R.drawable.ehab_error_shape);
                    TAG.toString();
                    data.toString();
                } else {
                    TAG.toString();
                    Integer.parseInt(count.getText().toString());
                    if(Integer.parseInt(count.getText().toString()) == 0) {
                        errorView.setText("輸入不得為0");
                        errorView.setVisibility(View.VISIBLE);
                        zone2.setBackgroundColor(Color.argb(25, 211, 34, 78));
                        data.put("errCount2", "1");
                        count.setBackgroundResource(R.drawable.ehab_error_shape);
                    } else {
                        errorView.setText("");
                        zone2.setBackgroundColor(Color.parseColor("#F1F1F1"));
                        errorView.setVisibility(View.GONE);
                        // The count is stored as text, just as the server supplied it, not as a
                        // number.
                        data.put("applianceCount", count.getText().toString());
                        data.put("errCount2", "0");
                        count.setBackgroundColor(Color.WHITE);
                    }
                }
                updateSendButton();
            }
        });
        return v;
    }

    //重置電器資料請求
    public final void requestDefaultAppliances() {
        // POSTs to the default endpoint with empty params. On success it replaces applianceList
        // and rebuilds every row, so all edits and any appliances added by hand are dropped.
        loadingDialog.show();
        Map params = new HashMap();
        // The arguments passed are the HTTP method, the endpoint path, the stored "access_token"
        // preference, the body params, the application context and the callback handler.
        new RequestTask().execute
                (
                        "POST"
                        , "common/ehab/default"
                        , globalVariable.getStringPreference("access_token", this)
                        , params
                        , getApplicationContext()
                        , new RequestTaskHandler() {
                            @Override
                            public void onPostExecute(Map result) {
                               TAG.toString();
                                result.toString();

                                try {
                                    // Success is a "code" equal to 1. Any other code shows the
                                    // server's "message" in an error dialog and leaves the current
                                    // list untouched.
                                    if (((Integer) result.get("code")) == 1) {
                                        Map data = (Map) result.get("data");
                                        // The reply's list replaces the field outright. Row views
                                        // built from the old Maps are removed by
                                        // rebuildApplianceList right after.
                                        applianceList = (ArrayList) data.get("applianceList");

                                        rebuildApplianceList();
                                    } else {
                                        globalVariable.showSimpleErrorDialog(EhabV3Activity.this, result.get("message").toString());
                                    }
                                } catch (Exception e) {
                                    TAG.toString();
                                    Log.getStackTraceString(e);
                                    // Any exception while reading the reply, such as a missing key
                                    // or a value of the wrong type, falls back to a generic error
                                    // dialog.
                                    globalVariable.showSimpleErrorDialog(EhabV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                }
                                // The dialog is dismissed after both branches, so it closes
                                // whether the reply succeeded or failed.
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void loginTimeOut(Map result) {
                                // On a login time-out only the loading dialog is closed. The list
                                // and rows stay as they were.
                                loadingDialog.dismiss();
                            }
                        }
                );
    }

    //取得電器資料請求
    public final void requestNewestAppliances() {
        // Same flow as requestDefaultAppliances, but against the newest endpoint. initViews calls
        // it once, on first load.
        loadingDialog.show();
        Map params = new HashMap();
        new RequestTask().execute
                (
                        "POST"
                        , "common/ehab/newest"
                        , globalVariable.getStringPreference("access_token", this)
                        , params
                        , getApplicationContext()
                        , new RequestTaskHandler() {
                            @Override
                            public void onPostExecute(Map result) {
                               TAG.toString();
                                result.toString();

                                try {
                                    if (((Integer) result.get("code")) == 1) {
                                        Map data = (Map) result.get("data");
                                        applianceList = (ArrayList) data.get("applianceList");

                                        rebuildApplianceList();
                                    } else {
                                        globalVariable.showSimpleErrorDialog(EhabV3Activity.this, result.get("message").toString());
                                    }
                                } catch (Exception e) {
                                    TAG.toString();
                                    Log.getStackTraceString(e);
                                    globalVariable.showSimpleErrorDialog(EhabV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                }
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void loginTimeOut(Map result) {
                                loadingDialog.dismiss();
                            }
                        }
                );
    }

    //更新背景圖片
    public final void updateBackground() {
        // Reset to zero and summed over the list, so it always reflects the current Maps. Every
        // row must hold "selected" as an integer string.
        selectedCount = 0;
        for(Object o : applianceList) {
            Map item = (Map) o;
            // With "selected" values "1", "0" and "1", the sum is 2, so the selected-state images
            // are shown.
            selectedCount += Integer.parseInt(item.get("selected").toString());
        }

        if (selectedCount == 0) {
            backgroundImage.setImageResource(R.drawable.ehab_bg1);
            backgroundImageLandscape.setImageResource(R.drawable.ehab_bg1_land);
            // With nothing selected the send button is greyed and detached. This method never
            // re-enables it; only updateSendButton does that.
            sendButton.setBackgroundResource(R.drawable.button_shape_ehab_gray);
            sendButton.setOnClickListener(null);
        } else {
            backgroundImage.setImageResource(R.drawable.ehab_bg2);
            backgroundImageLandscape.setImageResource(R.drawable.ehab_bg2_land);
        }
    }

    //根據方向更新圖片顯示
    public void updateOrientationImages(int currentOrientation) {
        // Exactly one of the two background images is visible in portrait or landscape. Any other
        // orientation value leaves both as they were.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImageLandscape.setVisibility(View.GONE);
        } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            backgroundImage.setVisibility(View.GONE);
            backgroundImageLandscape.setVisibility(View.VISIBLE);
        }
    }

    //計算電器資料請求
    public final void requestCalculation() {
        // Sends the whole applianceList, unselected rows and error-count keys included, to the
        // calculate endpoint.
        loadingDialog.show();
        Map params = new HashMap();
        // The live list object is put into params, so it carries whatever edits the row listeners
        // have written into the Maps.
        params.put("applianceList", applianceList);
        new RequestTask().execute
                (
                        "POST"
                        , "common/ehab/calculate"
                        , globalVariable.getStringPreference("access_token", this)
                        , params
                        , getApplicationContext()
                        , new RequestTaskHandler() {
                            @Override
                            public void onPostExecute(Map result) {
                               TAG.toString();
                                result.toString();

                                try {
                                    if (((Integer) result.get("code")) == 1) {
                                        Map data = (Map) result.get("data");
                                        // The result page gets the list returned by the server,
                                        // not the local one, along with "totalPrice" turned into a
                                        // string.
                                        ArrayList ehabApplianceList = (ArrayList) data.get("applianceList");
                                        String totalPrice = data.get("totalPrice").toString();

                                        //開啟結果頁
                                        Intent intent = new Intent(EhabV3Activity.this, EhabResultV3Activity.class);
                                        // ArrayList is Serializable, so the list goes into the
                                        // Intent as a Serializable extra.
                                        intent.putExtra("applianceList", ehabApplianceList);
                                        intent.putExtra("totalPrice", totalPrice);
                                        startActivity(intent);
                                    } else {
                                        globalVariable.showSimpleErrorDialog(EhabV3Activity.this, result.get("message").toString());
                                    }
                                } catch (Exception e) {
                                    TAG.toString();
                                    Log.getStackTraceString(e);
                                    globalVariable.showSimpleErrorDialog(EhabV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                }
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void loginTimeOut(Map result) {
                                loadingDialog.dismiss();
                            }
                        }
                );
    }

    /**
     * Builds an uncancelable dialog for entering a new appliance's name, wattage, count and usage
     * time. Only the close and OK buttons dismiss it.
     */
    public void showAddApplianceDialog(){
        final Dialog dialog = new Dialog(EhabV3Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_ehab_itemadd_dialog_v3);
        // Not cancelable, so back presses and outside taps do not close it.
        dialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        final LinearLayout ok_btn = (LinearLayout) dialog.findViewById(R.id.ok_btn);
        final LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        final EditText nameText = (EditText) dialog.findViewById(R.id.name_editText);
        final TextInputLayout tilName = (TextInputLayout) dialog.findViewById(R.id.til_name);
        final EditText wattsText = (EditText) dialog.findViewById(R.id.watt_editText);
        final EditText countText = (EditText) dialog.findViewById(R.id.count_editText);
        final TextView errorMsg = (TextView) dialog.findViewById(R.id.errorMsg_textView);
        final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Hours run from 0 to 23 and minutes from 0 to 59, and both wheels wrap around. The hour
        // starts at 1, so the default time of 01:00 already passes the non-zero check.
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(23);
        numberPicker1.setValue(1); //不可為0
        numberPicker1.setWrapSelectorWheel(true);
        // Blocking descendant focus stops the pickers' inner text fields from taking focus, so
        // values are changed by scrolling rather than by typing.
        numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(59);
        numberPicker2.setValue(0);
        numberPicker2.setWrapSelectorWheel(true);
        numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final TextView count_reduce_btn =  (TextView) dialog.findViewById(R.id.count_reduce_btn);
        final TextView count_add_btn =  (TextView) dialog.findViewById(R.id.count_add_btn);
        final TextView watt_reduce_btn =  (TextView) dialog.findViewById(R.id.watt_reduce_btn);
        final TextView watt_add_btn =  (TextView) dialog.findViewById(R.id.watt_add_btn);
        // Plus on an empty field sets "1". Otherwise the value goes up by one, capped at 99999;
        // for example, 99999 stays 99999.
        watt_add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(wattsText.getText().toString())){
                    int i = Integer.parseInt(wattsText.getText().toString());
                    i = i + 1;
                    // The same cap pattern is used for the count below, with a ceiling of 99.
                    if(i >= 99999) {
                        i = 99999;
                    }
                    wattsText.setText(i + "");
                }else {
                    wattsText.setText("1");
                }
            }
        });
        count_add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(countText.getText().toString())){
                    int i = Integer.parseInt(countText.getText().toString());
                    i = i + 1;
                    if(i >= 99) {
                        i = 99;
                    }
                    countText.setText(i + "");
                }else {
                    countText.setText("1");
                }
            }
        });
        // Minus does nothing on an empty field. A result of 0 is pushed back to 1, so stepping
        // down from 1 stays at 1.
        count_reduce_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(countText.getText().toString())){
                    int i = Integer.parseInt(countText.getText().toString());
                    i = i - 1;
                    if(i == 0) {
                        i = 1;
                    }
                    countText.setText(i + "");
                }
            }
        });
        watt_reduce_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(wattsText.getText().toString())){
                    int i = Integer.parseInt(wattsText.getText().toString());
                    i = i - 1;
                    if(i == 0) {
                        i = 1;
                    }
                    wattsText.setText(i + "");
                }
            }
        });

        // Shows the name error as soon as the field is cleared. A non-empty name does not clear an
        // error that is already shown.
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if("".equals(nameText.getText().toString())) {
                    globalVariable.showInputError(tilName, "電器名稱不得為空");
                }
            }
        });

        // Closing throws away everything typed, and clears addDialog.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addDialog = null;
            }
        });
        // Checks run in this order: name, wattage empty, wattage zero, count empty, count zero,
        // then time of 00:00. The first failure sets its message and returns with the dialog still
        // open.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("".equals(nameText.getText().toString())){
                    globalVariable.showInputErrorWithFocus(tilName, "電器名稱不得為空");
                    return;
                }
                if("".equals(wattsText.getText().toString())){
                    errorMsg.setText("耗電量不得為空");
                    return;
                }
                if(Integer.parseInt(wattsText.getText().toString()) == 0){
                    errorMsg.setText("耗電量輸入不得為0");
                    return;
                }
                if("".equals(countText.getText().toString())){
                    errorMsg.setText("數量不得為空");
                    return;
                }
                if(Integer.parseInt(countText.getText().toString()) == 0){
                    errorMsg.setText("數量輸入不得為0");
                    return;
                }
                // The hour and minute must not both be 0. For example, 0 hours and 30 minutes
                // passes.
                if(numberPicker1.getValue() == 0 && numberPicker2.getValue() == 0) {
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText("平均使用時間輸入不得為0");
                    return;
                }
                if(numberPicker1.getValue() == 0 && numberPicker2.getValue() == 0) {
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText("平均使用時間輸入不得為0");
                    return;
                }
                // Once every check passes, the dialog closes before the new row is built.
                dialog.dismiss();
                addDialog = null;
                errorMsg.setVisibility(View.GONE);

                //新增電器到UI上
                String h = "";
                // Hour and minute are each padded with a leading zero when below ten. For example,
                // 1 hour and 5 minutes becomes "01:05", the same format as the usage-time dialog.
                if(numberPicker1.getValue() < 10) {
                    h = "0" + numberPicker1.getValue() + "";
                } else {
                    h = numberPicker1.getValue() + "";
                }
                String m = "";
                if(numberPicker2.getValue() < 10) {
                    m = "0" + numberPicker2.getValue() + "";
                } else {
                    m = numberPicker2.getValue() + "";
                }

                // The new row starts selected with both error counts at "0", so it counts toward
                // sending at once and updateSendButton finds every key it reads.
                Map data = new HashMap();
                data.put("appliance", nameText.getText().toString());
                data.put("wattage", wattsText.getText().toString());
                data.put("applianceCount", countText.getText().toString());
                data.put("selected", "1");
                data.put("errCount1", "0");
                data.put("errCount2", "0");
                data.put("usageTime", h+ ":" + m);

                //加入到applianceContainer
                applianceContainer.addView(createApplianceView(data));
                // The Map is appended to applianceList and its view to the end of the container,
                // so list order and row order stay the same. A later refresh or reset replaces the
                // list and drops this entry.
                applianceList.add(data);
                // updateBackground runs first so selectedCount counts the new row before
                // updateSendButton reads it.
                updateBackground();
                updateSendButton();
            }
        });

        // addDialog is assigned once the dialog is showing. The close and OK handlers clear it.
        dialog.show();
        addDialog = dialog;
        dialog.show();
    }

    //還原按鈕
    public final void showResetDialog(){
        //建立還原Dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        // The AlertDialog is shown before its window content is replaced. AlertDialog installs its
        // own layout when it is first shown, so replacing it earlier would be overwritten.
        alertDialog.setCancelable(false);
        alertDialog.show();

        //設定內容及內部按鈕
        View v = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        // The window's whole content becomes the custom error-dialog layout, so the builder's own
        // title and buttons are not used.
        alertDialog.getWindow().setContentView(v);

        final TextView title = (TextView) v.findViewById(R.id.msg_textView);
        SpannableStringBuilder str;
        int start;
        int end;

        String msg = "確定要全部還原為預設值嗎?所有欄位皆會還原為預設值。";
        str = new SpannableStringBuilder();
        str.append(msg);
        // Offsets 13 to 25 colour the second sentence of msg, without its closing full stop: index
        // 12 is the question mark and index 25 is the final full stop, which the exclusive end
        // leaves out.
        start = 13;
        end = 25;
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(new SpannableString(str));

        final LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
        final LinearLayout close_btn = (LinearLayout) v.findViewById(R.id.close_btn);
        TextView clas_textView = (TextView) v.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView) v.findViewById(R.id.ok_textView);

        ok_textView.setText("還原");
        close_btn.setVisibility(View.VISIBLE);

        Window window;
        WindowManager.LayoutParams lp;
        //調整Dialog大小
        window = alertDialog.getWindow();
        lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // Width is the screen width minus 40dp, leaving a 20dp margin on each side. Height wraps
        // the content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        // Confirming closes the dialog and then fetches the default list, which rebuilds every
        // row.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                //重新取得預設電器資料
                requestDefaultAppliances();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Lets the user pick a new usage time for one row and writes it to both that row's label and
     * its Map. The back key does not close it, and the OK handler is the only place here that
     * dismisses it.
     */
    public void showUsageTimeDialog(final TextView using, final Map data){
        final Dialog dialog = new Dialog(EhabV3Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_ehab_time_dialog_v3);
        dialog.setCancelable(false);

        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇使用時間");
        final EditText countText = (EditText) dialog.findViewById(R.id.road_editText);
        final TextView errorMsg = (TextView) dialog.findViewById(R.id.errorMsg_textView);
        final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(23);
        numberPicker1.setWrapSelectorWheel(true);
        numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(59);
        numberPicker2.setWrapSelectorWheel(true);
        numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // 00:00 is rejected and the dialog stays open. Any other value closes it and clears
        // timeDialog.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(numberPicker1.getValue() == 0 && numberPicker2.getValue() == 0) {
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText("平均使用時間輸入不得為0");
                    return;
                }
                dialog.dismiss();
                timeDialog = null;
                errorMsg.setVisibility(View.GONE);

                String h = "";
                if(numberPicker1.getValue() < 10) {
                    h = "0" + numberPicker1.getValue() + "";
                } else {
                    h = numberPicker1.getValue() + "";
                }
                String m = "";
                if(numberPicker2.getValue() < 10) {
                    m = "0" + numberPicker2.getValue() + "";
                } else {
                    m = numberPicker2.getValue() + "";
                }

                using.setText(h + ":" + m);
                // The Map gets the same zero-padded "HH:mm" string as the label, so a later
                // requestCalculation sends what the user sees.
                data.put("usageTime", h+ ":" + m);
            }
        });

        dialog.show();
        timeDialog = dialog;
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The view id chooses the action. send_btn only arrives here while updateSendButton has
        // this activity attached as its listener.
        switch (v.getId()) {
            case R.id.back_btn:
                super.onBackPressed();
                break;
            case R.id.info_btn:
                //建立說明Dialog
                final String[] arr = getResources().getStringArray(R.array.ehab_note);

                // Built the same way as the reset dialog: it is shown first and its window content
                // replaced afterwards, with a single OK button to dismiss it.
                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                alertDialog.show();

                //設定說明內容及內部按鈕
                View v2 = getLayoutInflater().inflate(R.layout.layout_ehab_note_dialog_v3, null);
                // The ehab_note array must hold at least five strings, because entries 0 to 4 fill
                // the five note views.
                alertDialog.getWindow().setContentView(v2);

                final AlignTextView txt1 = (AlignTextView) v2.findViewById(R.id.note1_textView);
                final AlignTextView txt2 = (AlignTextView) v2.findViewById(R.id.note2_textView);
                final AlignTextView txt3 = (AlignTextView) v2.findViewById(R.id.note3_textView);
                final AlignTextView txt4 = (AlignTextView) v2.findViewById(R.id.note4_textView);
                final AlignTextView txt5 = (AlignTextView) v2.findViewById(R.id.note5_textView);

                SpannableStringBuilder str;
                ForegroundColorSpan fcs;
                ForegroundColorSpan fcs2;
                ForegroundColorSpan fcs3;
                ForegroundColorSpan fcs4;
                int start;
                int end;
                int start2;
                int end2;
                int start3;
                int end3;
                int start4;
                int end4;

                // The first note is set as plain text. LinkMovementMethod makes any clickable
                // spans in its text respond to taps.
                String msg = arr[0];
                str = new SpannableStringBuilder();
                str.append(msg);
                new OrderSpan(1, ImageTool.dip2px(this, 10.0F));
                txt1.setText(new SpannableString(str));
                txt1.setMovementMethod(LinkMovementMethod.getInstance());

                msg = arr[1];
                str = new SpannableStringBuilder();
                str.append(msg);
                new OrderSpan(2, ImageTool.dip2px(this, 10.0F));

                // Each highlighted phrase is found with indexOf and its end is start plus the
                // phrase length. The array text must contain every phrase, because a missing one
                // gives start -1, and setSpan does not accept that range.
                start = msg.indexOf("各電器電費");
                end = start + "各電器電費".length();
                fcs = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                start2 = msg.indexOf("(4捨5入至小數點第2位)");
                end2 = start2 + "(4捨5入至小數點第2位)".length();
                fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                start3 = msg.indexOf("每日總電費");
                end3 = start3 + "每日總電費".length();
                fcs3 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                start4 = msg.indexOf("4捨5入至個位");
                end4 = start4 + "4捨5入至個位".length();
                fcs4 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));

                str.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(fcs2, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(fcs3, start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(fcs4, start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt2.setText(new SpannableString(str));

                msg = arr[2];
                str = new SpannableStringBuilder();
                str.append(msg);
                new OrderSpan(3, ImageTool.dip2px(this, 10.0F));

                // Notes three to five each colour one leading phrase with the same indexOf pattern
                // and the same green used in the second note.
                start = msg.indexOf("若同一種電器之電器數量大於1");
                end = start + "若同一種電器之電器數量大於1".length();
                fcs = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                str.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt3.setText(new SpannableString(str));
                msg = arr[3];
                str = new SpannableStringBuilder();
                str.append(msg);
                new OrderSpan(4, ImageTool.dip2px(this, 10.0F));
                start = msg.indexOf("若同一種電器需要個別概算電費");
                end = start + "若同一種電器需要個別概算電費".length();
                fcs = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                str.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt4.setText(new SpannableString(str));

                msg = arr[4];
                str = new SpannableStringBuilder();
                str.append(msg);
                new OrderSpan(5, ImageTool.dip2px(this, 10.0F));
                start = msg.indexOf("若找不到需估算之電器");
                end = start + "若找不到需估算之電器".length();
                fcs = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                str.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt5.setText(new SpannableString(str));

                // The note dialog has only this OK button to close it, since setCancelable(false)
                // blocks the back key.
                final LinearLayout ok_btn2 = (LinearLayout) v2.findViewById(R.id.ok_btn);

                ok_btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                break;
            // A close_btn id is handled the same way as the back button.
            case R.id.close_btn:
                super.onBackPressed();
                break;
            case R.id.add_btn:
                showAddApplianceDialog();
                break;
            case R.id.reset_btn:
                showResetDialog();
                break;
            // Posts the current list for calculation. On success this opens the result page.
            case R.id.send_btn:
                requestCalculation();
                break;
        }
    }

    /**
     * When an orientation change is delivered here instead of recreating the activity, only the
     * portrait and landscape images are swapped. Rows and edits are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 根據方向更新圖片
        updateOrientationImages(newConfig.orientation);
    }
}
