/*
 * Shows a member's gold and silver point balances plus one of four paged record lists, all fetched
 * by authenticated POST requests and drawn into one shared container. On each resume, loadPoints
 * fetches the balances and stores the payload in rewardData, then updatePoints loads the list for
 * the selected tab. The tab and page buttons change currentTab or currentPage and call the
 * matching loader again. Each loader passes the response items to its render method, which
 * rebuilds itemLayout, and then sets the page label and totalPages. Three of the render methods
 * look up row images in imageDataList, a nested key table fetched once during initViews. The
 * action buttons open other screens with rewardData attached as a serializable extra.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/**
 * The activity is its own click listener: initViews registers it on every button, and onClick
 * dispatches on the view id.
 */
public class RewardPointExchangeActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = RewardPointExchangeActivity.class.getSimpleName();

    /**
     * Holds the application object, cast in initViews. It is null until then, so any use of it in
     * onCreate must come after initViews.
     */
    public GlobalVariable globalVariable52;
    public TextView pageTextView;

    public TextView goldPointTextView;
    public TextView silverPointTextView;

    public Dialog loadingDialog;

    /**
     * Holds the data map from the last successful points response and is null until one arrives.
     * It gates the four action buttons and is read again whenever a lottery row is tapped.
     */
    public Map rewardData;

    public LinearLayout itemLayout;

    public FrameLayout tabButton1;
    public FrameLayout tabButton2;
    public FrameLayout tabButton3;
    public FrameLayout tabButton4;

    public TextView tabTextView1;
    public TextView tabTextView2;
    public TextView tabTextView3;
    public TextView tabTextView4;

    /**
     * Selected tab, which updatePoints and the page buttons dispatch on: 0 calls
     * loadBillDiscountRecords, 1 loadProExchangeRecords, 2 loadProRegistRecords and 3
     * loadLotteryRecords.
     */
    public int currentTab = 0;
    /**
     * One-based page number sent to the list endpoints. Every tab switch and btn2 to btn4 set it
     * back to 1.
     */
    public int currentPage = 1;
    /**
     * Rows requested per page. Every reset writes 10 again, so the value sent never changes in
     * this class.
     */
    public int pageSize = 10;
    /**
     * Page count taken from the last list response. The next-page button stops advancing once
     * currentPage equals it.
     */
    public int totalPages = 0;

    public ImageView pagePreBtn;
    public ImageView pageNextBtn;

    public ImageView tabIconView1;
    public ImageView tabIconView2;
    public ImageView tabIconView3;
    public ImageView tabIconView4;

    public View tabBackground1;
    public View tabBackground2;
    public View tabBackground3;
    public View tabBackground4;

    public ImageView actionBtn1;
    public ImageView actionBtn2;
    public ImageView actionBtn3;
    public ImageView actionBtn4;

    public ImageView backBtn;
    public ImageView infoBtn;
    public Bundle extras;

    /**
     * Image table filled by loadImageData: a list of maps whose values are maps from a second key
     * to base64 image text. It starts empty, so rows rendered before that response arrives get no
     * image.
     */
    public ArrayList imageDataList = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_exchange);

        extras = getIntent().getExtras();

        // initViews assigns globalVariable52, so it must run before the logFunctionEvent call
        // below, which would otherwise dereference null. It also starts the image table request.
        initViews();

        globalVariable52.logFunctionEvent(this,"Y","電力即點","電力即點-點數兌換");

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on first start and on every return from the screens opened here, so balances and
        // the current tab's list are fetched again. Because btn2 to btn4 reset currentPage before
        // leaving, coming back from those screens shows page 1.
        loadPoints();

    }

    private void initViews(){

        // The application context is cast to GlobalVariable. This cast throws if the application
        // class is anything else.
        globalVariable52 = ((GlobalVariable) getApplicationContext());

        // One dialog is created here and shared by every request below. Each loader shows it
        // before sending and dismisses it in its callbacks.
        loadingDialog = globalVariable52.createProgressDialog(this,loadingDialog);

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        infoBtn = findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        pagePreBtn = findViewById(R.id.page_pre_btn);
        pagePreBtn.setOnClickListener(this);
        pageNextBtn = findViewById(R.id.page_next_btn);
        pageNextBtn.setOnClickListener(this);

        goldPointTextView = findViewById(R.id.goldPoint_textView);
        silverPointTextView = findViewById(R.id.silverPoint_textView);

        pageTextView = findViewById(R.id.page_Textview);

        itemLayout = findViewById(R.id.item_layout);

        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabButton3 = findViewById(R.id.tab_btn3);
        tabButton3.setOnClickListener(this);
        tabButton4 = findViewById(R.id.tab_btn4);
        tabButton4.setOnClickListener(this);

        tabTextView1 = findViewById(R.id.tab_textView1);
        tabTextView2 = findViewById(R.id.tab_textView2);
        tabTextView3 = findViewById(R.id.tab_textView3);
        tabTextView4 = findViewById(R.id.tab_textView4);

        tabIconView1 = findViewById(R.id.tab_icon1);
        tabIconView2 = findViewById(R.id.tab_icon2);
        tabIconView3 = findViewById(R.id.tab_icon3);
        tabIconView4 = findViewById(R.id.tab_icon4);

        tabBackground1 = findViewById(R.id.tab_bg1);
        tabBackground2 = findViewById(R.id.tab_bg2);
        tabBackground3 = findViewById(R.id.tab_bg3);
        tabBackground4 = findViewById(R.id.tab_bg4);

        actionBtn1 = findViewById(R.id.btn1);
        actionBtn1.setOnClickListener(this);

        actionBtn2 = findViewById(R.id.btn2);
        actionBtn2.setOnClickListener(this);

        actionBtn3 = findViewById(R.id.btn3);
        actionBtn3.setOnClickListener(this);

        actionBtn4 = findViewById(R.id.btn4);
        actionBtn4.setOnClickListener(this);

        // Called from onCreate through initViews rather than from onResume, so the image table is
        // fetched once per activity instance. The request runs alongside the first loadPoints and
        // may finish after the list is drawn.
        loadImageData();
    }

    /**
     * Fetches the balances with an empty body and the stored access token. On success it shows
     * them, and updatePoints then chains into the current tab's list request.
     */
    public final void loadPoints(){

        loadingDialog.show();

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        // RequestTask calls back later with the parsed response map. Both onPostExecute and
        // loginTimeOut end by dismissing the dialog shown above.
        apiRequest.execute("POST", "tppip/member/point", globalVariable52.getStringPreference("access_token",this), params,getApplicationContext(),new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    // Only code 10000 counts as success. A missing code unboxes null and throws,
                    // and a code of another type fails the cast; both reach the catch and show the
                    // generic error title instead of the server message.
                    if(((Integer) response.get("code")) != 10000 ){
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,response.get("message").toString());

                    } else {

                        // Stored before updatePoints runs, so the action buttons work even if
                        // formatting the balances then throws.
                        rewardData = (Map) response.get("data");

                        updatePoints(rewardData);

                    }

                } catch (Exception e){

                    // Any exception from parsing, formatting or chaining ends here. The dialog is
                    // still dismissed because the dismiss call sits after the try/catch.
                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

                loadingDialog.dismiss();

            }

            // Only hides the dialog; nothing is shown to the user and nothing is retried.
            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                loadingDialog.dismiss();

            }
        });

    }

    /**
     * Loader for tab 1. It sends the current page and size and expects data holding items, page
     * and totalPages.
     */
    public final void loadProExchangeRecords(){

        loadingDialog.show();

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        // currentPage and pageSize are read when the request is built, so callers must change
        // currentPage first and call the loader afterwards.
        params.put("page",currentPage);
        params.put("pageSize",pageSize);

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", "tppip/proExchangeRecord", globalVariable52.getStringPreference("access_token",this), params,getApplicationContext(),new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    if(((Integer) response.get("code")) != 10000 ){
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,response.get("message").toString());

                    } else {

                        Map data = (Map) response.get("data");

                        // If items is missing, the render method returns without clearing, so the
                        // previous rows stay on screen while the label below still updates.
                        ArrayList items = (ArrayList) data.get("items");

                        renderProExchangeItems(items);

                        // The label shows page X of Y using the server's page and totalPages
                        // values exactly as sent; a missing value prints as null.
                        pageTextView.setText("第"+data.get("page")+"頁,共"+data.get("totalPages")+"頁");

                        // Concatenation turns any value into text before parsing. For example, 3
                        // parses to 3, but 3.0 or a missing value (the text null) throws
                        // NumberFormatException. That lands in the catch after the rows and label
                        // were already updated.
                        totalPages = Integer.parseInt(data.get("totalPages") + "");

                    }

                } catch (Exception e){

                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                loadingDialog.dismiss();

            }
        });

    }

    /**
     * Loader for tab 0. It follows the same flow as loadProExchangeRecords, but with its own
     * endpoint and renderBillDiscountItems.
     */
    public final void loadBillDiscountRecords(){

        loadingDialog.show();

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        params.put("page",currentPage);
        params.put("pageSize",pageSize);

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", "tppip/bill/billDiscountRecord", globalVariable52.getStringPreference("access_token",this), params,getApplicationContext(),new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    if(((Integer) response.get("code")) != 10000 ){
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,response.get("message").toString());

                    } else {

                        Map data = (Map) response.get("data");

                        ArrayList items = (ArrayList) data.get("items");

                        renderBillDiscountItems(items);

                        pageTextView.setText("第"+data.get("page")+"頁,共"+data.get("totalPages")+"頁");

                        totalPages = Integer.parseInt(data.get("totalPages") + "");

                    }

                } catch (Exception e){

                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                loadingDialog.dismiss();

            }
        });

    }

    /**
     * Rebuilds the list with one row per item showing title, electric number, creation time and
     * gold points used. These rows get rounded corners but no image lookup and no tap handler.
     */
    public final void renderBillDiscountItems(ArrayList items){

        if(items != null){

            ArrayList data = items;

            // Clearing happens only for a non-null list. An empty list clears the screen and adds
            // no rows.
            itemLayout.removeAllViews();

            int count = data.size();

            LayoutInflater inflater = getLayoutInflater();

            for(int i=0;i<data.size();i++){

                // A fresh row is inflated for each item and appended at the end of the iteration,
                // so on-screen order follows the server's order.
                View itemView = inflater.inflate(R.layout.layout_point_exchange_item1, null);

                // Each element must be a Map, or the cast throws and the rest of the page is
                // skipped. Rows already added stay visible and the loader's catch shows the error
                // dialog.
                Map item = (Map) data.get(i);

                ShapeableImageView imageView = (ShapeableImageView) itemView.findViewById(R.id.image_view);
                TextView title1TextView = (TextView) itemView.findViewById(R.id.title1_textView);
                TextView title2TextView = (TextView) itemView.findViewById(R.id.title2_textView);
                TextView title3TextView = (TextView) itemView.findViewById(R.id.title3_textView);
                TextView pointTextView = (TextView) itemView.findViewById(R.id.point_textView);

                // Concatenating with an empty string turns a missing field into the text null
                // instead of throwing.
                title1TextView.setText(item.get("title") + "");
                title2TextView.setText("電號:" + item.get("electricNumber"));
                title3TextView.setText(item.get("createTime") + "");
                pointTextView.setText(item.get("usedGoldPointDisplay") + "");

                // 5 dp is converted to pixels by ImageTool.dip2px. Only the two left corners are
                // rounded.
                int radius = ImageTool.dip2px(this, 5); // radius for 5dp

                // Starts from the view's current shape, so the right corners keep whatever the
                // layout gave them.
                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = imageView.getShapeAppearanceModel().toBuilder();

                shapeAppearanceModelBuilder
                        .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radius);

                imageView.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());

                itemLayout.addView(itemView);

            }

        }

    }

    /**
     * Works like renderBillDiscountItems, but shows gold and silver amounts in separate zones, may
     * set an image from imageDataList, and opens a confirmation dialog when a row is tapped.
     */
    public final void renderProExchangeItems(ArrayList items){

        if(items != null){

            ArrayList data = items;

            itemLayout.removeAllViews();

            int count = data.size();

            LayoutInflater inflater = getLayoutInflater();

            for(int i=0;i<data.size();i++){

                View itemView = inflater.inflate(R.layout.layout_point_exchange_item2, null);

                Map item = (Map) data.get(i);

                ShapeableImageView imageView = (ShapeableImageView) itemView.findViewById(R.id.image_view);
                TextView title1TextView = (TextView) itemView.findViewById(R.id.title1_textView);
                TextView title3TextView = (TextView) itemView.findViewById(R.id.title3_textView);
                TextView point1TextView = (TextView) itemView.findViewById(R.id.point1_textView);
                TextView point2TextView = (TextView) itemView.findViewById(R.id.point2_textView);

                LinearLayout point1Zone = (LinearLayout) itemView.findViewById(R.id.point1_zone);
                LinearLayout point2Zone = (LinearLayout) itemView.findViewById(R.id.point2_zone);

                // Read as text so the rules below compare strings. A missing value becomes null
                // and stays visible as that text, while an empty string or exactly 0 hides its
                // zone.
                String usedGoldPointDisplay = item.get("usedGoldPointDisplay") + "";
                String usedSilverPointDisplay = item.get("usedSilverPointDisplay") + "";

                // Only the literal 0 hides the zone, so 0.0 or 00 would still be shown. Rows are
                // freshly inflated, so zones start visible and only ever need hiding.
                if("".equals(usedGoldPointDisplay) || "0".equals(usedGoldPointDisplay)){

                    point1Zone.setVisibility(View.GONE);

                } else {

                    point1TextView.setText(usedGoldPointDisplay);

                }

                if("".equals(usedSilverPointDisplay) || "0".equals(usedSilverPointDisplay)){

                    point2Zone.setVisibility(View.GONE);

                } else {

                    point2TextView.setText(usedSilverPointDisplay);

                }

                title1TextView.setText(item.get("title") + "");
                title3TextView.setText(item.get("createTime") + "");

                int radius = ImageTool.dip2px(this, 5); // radius for 5dp

                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = imageView.getShapeAppearanceModel().toBuilder();

                shapeAppearanceModelBuilder
                        .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radius);

                imageView.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());

                // imgUrl is read as key1/key2. For example, "a/b" gives outer key a and inner key
                // b, "a/b/c" ignores c, and a value with no slash gets no image.
                String imgUrl = item.get("imgUrl") + "";

                // split drops trailing empty strings, so "a/" yields one segment and is skipped.
                // "/b" yields an empty first key.
                if(imgUrl.split("/").length > 1){

                    String imgKey1 = imgUrl.split("/")[0];
                    String imgKey2 = imgUrl.split("/")[1];

                    // Every entry of imageDataList is checked without stopping early, so if
                    // several contain the key pair, the last match sets the background.
                    Iterator si = imageDataList.iterator();

                    while (si.hasNext())
                    {
                        Map map = (Map) si.next();

                        if (map.containsKey(imgKey1)) {

                            // The nested value must itself be a Map, or the cast throws out of the
                            // render loop.
                            Map dMap = (Map) map.get(imgKey1);

                            if(dMap.containsKey(imgKey2)){

                                String base64 = dMap.get(imgKey2) + "";

                                // An empty string skips decoding and leaves the row without an
                                // image.
                                if(base64.length() > 0){

                                    // Strips a PNG or JPEG data-URI prefix if present, so only the
                                    // base64 payload is decoded. Base64.decode throws
                                    // IllegalArgumentException on malformed text, and that
                                    // propagates to the loader's catch.
                                    byte[] decodedByteArray = Base64.decode(base64.replace("data:image/png;base64,","").replace("data:image/jpeg;base64,",""), Base64.DEFAULT);
                                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
                                    // The decoded bitmap becomes the view's background drawable
                                    // rather than its image content.
                                    imageView.setBackgroundDrawable(new BitmapDrawable(decodedBitmap));

                                }

                            }

                        }
                    }

                }

                // Both values are captured as final strings for the tap listener. A missing field
                // becomes the text null.
                final String url = item.get("redeemUrl") + "";
                final String serialNo = item.get("serialNo") + "";

                // Tapping a row opens a dialog telling the user the redemption password was copied
                // and should be pasted on the product redemption page.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A new dialog is built on every tap. Since it is made non-cancelable
                        // below, the back key won't close it and only its two buttons do.
                        Dialog dialog = new Dialog(RewardPointExchangeActivity.this, R.style.errorDialog_v2);

                        // 無標題
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        // 禁用返回鍵
                        dialog.setCancelable(false);

                        //加载布局
                        dialog.setContentView(R.layout.layout_new_error_dialog_v3);

                        TextView textView = (TextView) dialog.findViewById(R.id.msg_textView);

                        // 替換提示
                        textView.setText("兌換密碼已自動複製，請於商品兌換頁之『兌換密碼』欄位「貼上」即可兌換。");

                        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);

                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        // The close button is forced visible, so the dialog always offers both a
                        // close and an OK choice.
                        closeBtn.setVisibility(View.VISIBLE);

                        LinearLayout okBtn = (LinearLayout) dialog.findViewById(R.id.ok_btn);

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Dismisses the dialog, then opens redeemUrl with ACTION_VIEW and
                                // copies serialNo to the clipboard. startActivity only queues the
                                // launch, so the clip is set before the opened page can be used.
                                dialog.dismiss();

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);

                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("序號", serialNo);
                                clipboard.setPrimaryClip(clip);

                            }
                        });

                        // Marks the dialog's decor view as not important for accessibility; this
                        // is set before the dialog is shown.
                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                        dialog.show();

                    }
                });

                itemLayout.addView(itemView);

            }

        }

    }

    /**
     * Works like renderProExchangeItems, but adds a third zone shown only when isDraw is true. A
     * tap acts at once, with no dialog.
     */
    public final void renderProRegistItems(ArrayList items){

        if(items != null){

            ArrayList data = items;

            itemLayout.removeAllViews();

            int count = data.size();

            LayoutInflater inflater = getLayoutInflater();

            for(int i=0;i<data.size();i++){

                View itemView = inflater.inflate(R.layout.layout_point_exchange_item3, null);

                Map item = (Map) data.get(i);

                ShapeableImageView imageView = (ShapeableImageView) itemView.findViewById(R.id.image_view);
                TextView title1TextView = (TextView) itemView.findViewById(R.id.title1_textView);
                TextView title3TextView = (TextView) itemView.findViewById(R.id.title3_textView);
                TextView point1TextView = (TextView) itemView.findViewById(R.id.point1_textView);
                TextView point2TextView = (TextView) itemView.findViewById(R.id.point2_textView);

                LinearLayout point1Zone = (LinearLayout) itemView.findViewById(R.id.point1_zone);
                LinearLayout point2Zone = (LinearLayout) itemView.findViewById(R.id.point2_zone);
                LinearLayout point3Zone = (LinearLayout) itemView.findViewById(R.id.point3_zone);

                String usedGoldPointDisplay = item.get("usedGoldPointDisplay") + "";
                String usedSilverPointDisplay = item.get("usedSilverPointDisplay") + "";

                // isDraw must be present as a Boolean. A missing value unboxes null and throws,
                // and the loader's catch then shows the error.
                boolean isDraw = (boolean)item.get("isDraw");

                if("".equals(usedGoldPointDisplay) || "0".equals(usedGoldPointDisplay)){

                    point1Zone.setVisibility(View.GONE);

                } else {

                    point1TextView.setText(usedGoldPointDisplay);

                }

                if("".equals(usedSilverPointDisplay) || "0".equals(usedSilverPointDisplay)){

                    point2Zone.setVisibility(View.GONE);

                } else {

                    point2TextView.setText(usedSilverPointDisplay);

                }

                // The third zone is set explicitly in both branches, so it follows isDraw whatever
                // the layout's default is.
                if(isDraw){
                    point3Zone.setVisibility(View.VISIBLE);
                } else {
                    point3Zone.setVisibility(View.GONE);
                }

                final String url = item.get("redeemUrl") + "";
                final String serialNo = item.get("serialNo") + "";

                // Every row gets this listener, but it only acts when isDraw is true. It then
                // opens redeemUrl and copies serialNo, like the OK button of the exchange dialog.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(isDraw){

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("序號", serialNo);
                            clipboard.setPrimaryClip(clip);

                        }

                    }
                });

                title1TextView.setText(item.get("title") + "");
                title3TextView.setText(item.get("createTime") + "");

                int radius = ImageTool.dip2px(this, 5); // radius for 5dp

                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = imageView.getShapeAppearanceModel().toBuilder();

                shapeAppearanceModelBuilder
                        .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radius);

                imageView.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());

                String imgUrl = item.get("imgUrl") + "";

                if(imgUrl.split("/").length > 1){

                    String imgKey1 = imgUrl.split("/")[0];
                    String imgKey2 = imgUrl.split("/")[1];

                    Iterator si = imageDataList.iterator();

                    while (si.hasNext())
                    {
                        Map map = (Map) si.next();

                        if (map.containsKey(imgKey1)) {

                            Map dMap = (Map) map.get(imgKey1);

                            if(dMap.containsKey(imgKey2)){

                                String base64 = dMap.get(imgKey2) + "";

                                if(base64.length() > 0){

                                    byte[] decodedByteArray = Base64.decode(base64.replace("data:image/png;base64,","").replace("data:image/jpeg;base64,",""), Base64.DEFAULT);
                                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
                                    imageView.setBackgroundDrawable(new BitmapDrawable(decodedBitmap));

                                }

                            }

                        }
                    }

                }

                itemLayout.addView(itemView);

            }

        }

    }

    /**
     * Rows show the gold and silver zones, a date range, a count display and an image. Tapping a
     * row opens RewardPointExchangeLotteryRecordDetailActivity.
     */
    public final void renderLotteryItems(ArrayList items){

        if(items != null){

            ArrayList data = items;

            itemLayout.removeAllViews();

            int count = data.size();

            LayoutInflater inflater = getLayoutInflater();

            for(int i=0;i<data.size();i++){

                View itemView = inflater.inflate(R.layout.layout_point_exchange_item4, null);

                // Declared final so the tap listener can hand this exact item map to the detail
                // screen.
                final Map item = (Map) data.get(i);

                ShapeableImageView imageView = (ShapeableImageView) itemView.findViewById(R.id.image_view);
                TextView title1TextView = (TextView) itemView.findViewById(R.id.title1_textView);
                TextView title3TextView = (TextView) itemView.findViewById(R.id.title3_textView);
                TextView point1TextView = (TextView) itemView.findViewById(R.id.point1_textView);
                TextView point2TextView = (TextView) itemView.findViewById(R.id.point2_textView);
                TextView point3TextView = (TextView) itemView.findViewById(R.id.point3_textView);

                LinearLayout point1Zone = (LinearLayout) itemView.findViewById(R.id.point1_zone);
                LinearLayout point2Zone = (LinearLayout) itemView.findViewById(R.id.point2_zone);
                LinearLayout point3Zone = (LinearLayout) itemView.findViewById(R.id.point3_zone);

                String usedGoldPointDisplay = item.get("usedGoldPointDisplay") + "";
                String usedSilverPointDisplay = item.get("usedSilverPointDisplay") + "";

                if("".equals(usedGoldPointDisplay) || "0".equals(usedGoldPointDisplay)){

                    point1Zone.setVisibility(View.GONE);

                } else {

                    point1TextView.setText(usedGoldPointDisplay);

                }

                if("".equals(usedSilverPointDisplay) || "0".equals(usedSilverPointDisplay)){

                    point2Zone.setVisibility(View.GONE);

                } else {

                    point2TextView.setText(usedSilverPointDisplay);

                }

                title1TextView.setText(item.get("title") + "");
                // The two dates are joined by a tilde, so values A and B appear as A~B; a missing
                // date prints as null.
                title3TextView.setText(item.get("startDate") + "~" + item.get("endDate"));
                point3TextView.setText(item.get("countDisplay") + "");

                int radius = ImageTool.dip2px(this, 5); // radius for 5dp

                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = imageView.getShapeAppearanceModel().toBuilder();

                shapeAppearanceModelBuilder
                        .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, radius);

                imageView.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());

                String imgUrl = item.get("imgUrl") + "";

                if(imgUrl.split("/").length > 1){

                    String imgKey1 = imgUrl.split("/")[0];
                    String imgKey2 = imgUrl.split("/")[1];

                    Iterator si = imageDataList.iterator();

                    while (si.hasNext())
                    {
                        Map map = (Map) si.next();

                        if (map.containsKey(imgKey1)) {

                            Map dMap = (Map) map.get(imgKey1);

                            if(dMap.containsKey(imgKey2)){

                                String base64 = dMap.get(imgKey2) + "";

                                if(base64.length() > 0){

                                    byte[] decodedByteArray = Base64.decode(base64.replace("data:image/png;base64,","").replace("data:image/jpeg;base64,",""), Base64.DEFAULT);
                                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
                                    imageView.setBackgroundDrawable(new BitmapDrawable(decodedBitmap));

                                }

                            }

                        }
                    }

                }

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Built when the row is tapped, so rewardData is whatever loadPoints
                        // stored last, which is null if the points request never succeeded.
                        Bundle bundle = new Bundle();

                        SerializableMap sMap = new SerializableMap();
                        sMap.setMap(rewardData);

                        SerializableMap taskItem = new SerializableMap();
                        taskItem.setMap(item);

                        // Two extras are passed: mapS carries the points payload and taskItem
                        // carries the tapped record, each wrapped in a SerializableMap.
                        bundle.putSerializable("mapS", sMap);
                        bundle.putSerializable("taskItem",taskItem);

                        Intent intent = new Intent(RewardPointExchangeActivity.this, RewardPointExchangeLotteryRecordDetailActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);

                    }

                });

                itemLayout.addView(itemView);

            }

        }

    }

    /**
     * Shows both balances, then loads the list for currentTab. It is called only from the success
     * path of loadPoints, so each resume refreshes balances and list together.
     */
    private void updatePoints(Map response){

        // Raw values are written first. A missing key makes toString throw here, and the exception
        // is handled by the catch in loadPoints.
        silverPointTextView.setText(response.get("silverPoint").toString());
        goldPointTextView.setText(response.get("goldPoint").toString());

        // Each balance is parsed as a long and formatted by InputValidator.formatCount; these
        // texts overwrite the raw ones. A balance that isn't an integer literal throws, so the tab
        // list is then not loaded.
        silverPointTextView.setText(InputValidator.formatCount(Long.parseLong(response.get("silverPoint").toString())));
        goldPointTextView.setText(InputValidator.formatCount(Long.parseLong(response.get("goldPoint").toString())));

        // A tab value outside 0 to 3 loads nothing, but the tab buttons only ever set 0 to 3.
        if(currentTab == 0){ // 帳單服務
            loadBillDiscountRecords();
        } else if(currentTab == 1){ // 商品兌換
            loadProExchangeRecords();
        } else if(currentTab == 2){ // 商品登記
            loadProRegistRecords();
        } else if(currentTab == 3){ // 抽獎活動
            loadLotteryRecords();
        }

    }

    /**
     * Passes the points payload to RewardPointBillDiscountActivity as a SerializableMap under
     * mapS. Unlike the other three openers, its caller does not reset paging before leaving.
     */
    public final void openBillDiscount(Map item){

        Objects.toString(item);

        Bundle bundle = new Bundle();

        SerializableMap sMap = new SerializableMap();
        sMap.setMap(item);

        bundle.putSerializable("mapS", sMap);

        Intent intent = new Intent(RewardPointExchangeActivity.this, RewardPointBillDiscountActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Passes the points payload under mapS to RewardPointExchangeProExchangeActivity.
     */
    public final void openProExchange(Map item){

        Objects.toString(item);

        Bundle bundle = new Bundle();

        SerializableMap sMap = new SerializableMap();
        sMap.setMap(item);

        bundle.putSerializable("mapS", sMap);

        Intent intent = new Intent(RewardPointExchangeActivity.this, RewardPointExchangeProExchangeActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Passes the points payload under mapS to RewardPointExchangeProRegistActivity.
     */
    public final void openProRegist(Map item){

        Objects.toString(item);

        Bundle bundle = new Bundle();

        SerializableMap sMap = new SerializableMap();
        sMap.setMap(item);

        bundle.putSerializable("mapS", sMap);

        Intent intent = new Intent(RewardPointExchangeActivity.this, RewardPointExchangeProRegistActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Passes the points payload under mapS to RewardPointExchangeLotteryActivity.
     */
    public final void openLottery(Map item){

        Objects.toString(item);

        Bundle bundle = new Bundle();

        SerializableMap sMap = new SerializableMap();
        sMap.setMap(item);

        bundle.putSerializable("mapS", sMap);

        Intent intent = new Intent(RewardPointExchangeActivity.this, RewardPointExchangeLotteryActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Loader for tab 3. It follows the same flow as the other list loaders and renders through
     * renderLotteryItems.
     */
    public final void loadLotteryRecords(){

        loadingDialog.show();

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        params.put("page",currentPage);
        params.put("pageSize",pageSize);

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", "tppip/lotteryRecord", globalVariable52.getStringPreference("access_token",this), params,getApplicationContext(),new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    if(((Integer) response.get("code")) != 10000 ){
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,response.get("message").toString());

                    } else {

                        Map data = (Map) response.get("data");

                        ArrayList items = (ArrayList) data.get("items");

                        renderLotteryItems(items);

                        pageTextView.setText("第"+data.get("page")+"頁,共"+data.get("totalPages")+"頁");

                        totalPages = Integer.parseInt(data.get("totalPages") + "");

                    }

                } catch (Exception e){

                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                loadingDialog.dismiss();

            }
        });

    }

    /**
     * Loader for tab 2. It follows the same flow and renders through renderProRegistItems, which
     * throws if an item lacks isDraw.
     */
    public final void loadProRegistRecords(){

        loadingDialog.show();

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        params.put("page",currentPage);
        params.put("pageSize",pageSize);

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", "tppip/proRegistRecord", globalVariable52.getStringPreference("access_token",this), params,getApplicationContext(),new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    if(((Integer) response.get("code")) != 10000 ){
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,response.get("message").toString());

                    } else {

                        Map data = (Map) response.get("data");

                        ArrayList items = (ArrayList) data.get("items");

                        renderProRegistItems(items);

                        pageTextView.setText("第"+data.get("page")+"頁,共"+data.get("totalPages")+"頁");

                        totalPages = Integer.parseInt(data.get("totalPages") + "");

                    }

                } catch (Exception e){

                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                loadingDialog.dismiss();

            }
        });

    }

    /**
     * The page buttons reload the current tab without refreshing balances. The tab buttons also
     * restyle the tab bar and restart at page 1.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.page_pre_btn:
                // Page 1 is the floor, so the previous-page button does nothing there.
                if(currentPage != 1){

                    currentPage = currentPage - 1;

                    if(currentTab == 0){ // 帳單服務
                        loadBillDiscountRecords();
                    } else if(currentTab == 1){ // 商品兌換
                        loadProExchangeRecords();
                    } else if(currentTab == 2){ // 商品登記
                        loadProRegistRecords();
                    } else if(currentTab == 3){ // 抽獎活動
                        loadLotteryRecords();
                    }

                }
                break;
            case R.id.page_next_btn:
                // Advances only while currentPage differs from the last response's totalPages. For
                // example, on page 2 of 3 it moves to 3, and the next tap does nothing.
                if(currentPage != totalPages){

                    currentPage = currentPage + 1;

                    if(currentTab == 0){ // 帳單服務
                        loadBillDiscountRecords();
                    } else if(currentTab == 1){ // 商品兌換
                        loadProExchangeRecords();
                    } else if(currentTab == 2){ // 商品登記
                        loadProRegistRecords();
                    } else if(currentTab == 3){ // 抽獎活動
                        loadLotteryRecords();
                    }

                }
                break;
            // The action buttons need rewardData, so taps are ignored until the first points
            // response succeeds.
            case R.id.btn1:
                if(rewardData != null){
                    openBillDiscount(rewardData);
                }
                break;
            case R.id.btn2:
                if(rewardData != null){
                    // Resetting to page 1 before leaving means the refresh in onResume reloads the
                    // current tab from its first page.
                    currentPage = 1;
                    pageSize = 10;
                    openProExchange(rewardData);
                }
                break;
            case R.id.btn3:
                if(rewardData != null){
                    currentPage = 1;
                    pageSize = 10;
                    openProRegist(rewardData);
                }
                break;
            case R.id.btn4:
                if(rewardData != null){
                    currentPage = 1;
                    pageSize = 10;
                    openLottery(rewardData);
                }
                break;
            // Each tab case marks its own tab with dark text, a white background and a visible
            // icon, greys the other three, and resets to page 1. It then calls its loader
            // directly, leaving the balances as they are.
            case R.id.tab_btn1:
                currentTab = 0;
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIconView1.setVisibility(View.VISIBLE);
                tabIconView2.setVisibility(View.INVISIBLE);
                tabIconView3.setVisibility(View.INVISIBLE);
                tabIconView4.setVisibility(View.INVISIBLE);
                currentPage = 1;
                pageSize = 10;
                loadBillDiscountRecords();
                break;
            case R.id.tab_btn2:
                currentTab = 1;
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIconView2.setVisibility(View.VISIBLE);
                tabIconView1.setVisibility(View.INVISIBLE);
                tabIconView3.setVisibility(View.INVISIBLE);
                tabIconView4.setVisibility(View.INVISIBLE);
                currentPage = 1;
                pageSize = 10;
                loadProExchangeRecords();
                break;
            case R.id.tab_btn3:
                currentTab = 2;
                tabTextView3.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground3.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIconView3.setVisibility(View.VISIBLE);
                tabIconView1.setVisibility(View.INVISIBLE);
                tabIconView2.setVisibility(View.INVISIBLE);
                tabIconView4.setVisibility(View.INVISIBLE);
                currentPage = 1;
                pageSize = 10;
                loadProRegistRecords();
                break;
            case R.id.tab_btn4:
                currentTab = 3;
                tabTextView4.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground4.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBackground3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIconView4.setVisibility(View.VISIBLE);
                tabIconView1.setVisibility(View.INVISIBLE);
                tabIconView2.setVisibility(View.INVISIBLE);
                tabIconView3.setVisibility(View.INVISIBLE);
                currentPage = 1;
                pageSize = 10;
                loadLotteryRecords();
                break;

        }

    }

    /**
     * Fetches the image table with an empty body. Unlike the other requests it shows no loading
     * dialog, so its callbacks have nothing to dismiss.
     */
    public final void loadImageData(){

        // 準備POST參數
        Map<String, Object> params = new HashMap();

        // 發送POST請求
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", "homeAnnouncement/imgUrl/list", globalVariable52.getStringPreference("access_token",this), params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊
                try {

                    if (((Integer) response.get("code")) != 10000) {
                        // 取得伺服器回應的錯誤代碼

                        globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this, response.get("message").toString());

                    } else {

                        // Replaces the list used by the render methods. Rows already drawn are not
                        // redrawn, so they pick up images only on the next render.
                        imageDataList = (ArrayList) response.get("data");

                        // The same data is also saved as JSON text under the pointImage preference
                        // through RequestTask.toJSONArray. A data value that isn't an ArrayList
                        // has already failed the cast above.
                        globalVariable52.savePreference("pointImage", RequestTask.toJSONArray((List<Object>)  response.get("data")).toString(),RewardPointExchangeActivity.this);

                    }

                } catch (Exception e) {

                    globalVariable52.showSimpleErrorDialog(RewardPointExchangeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));

                    Log.getStackTraceString(e);

                }

            }

            // Left empty: no dialog was shown, and imageDataList keeps its previous contents.
            @Override
            public void loginTimeOut(Map response) {

                // >>此區塊電腦不會自動執行，需等伺服器操作完成並返回時，系統才會執行此區塊

            }

        });

    }

}
