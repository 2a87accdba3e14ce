/*
 * Shows the details of one lottery ticket that can be bought with silver and gold points, and lets
 * the user redeem it. Every value shown comes from the launching Intent's extras. onCreate stores
 * the extras before initViews reads them, and initViews ends by calling loadPointImage, which
 * looks up the ticket picture in the cached "pointImage" preference. The send button opens a
 * confirmation dialog, and its OK button calls redeemLottery, which posts the "id" extra as
 * lotteryId. The server's message is then shown, and for code 10000, closing that message also
 * finishes the activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

/*
電力即點
抽獎券明細
 */
public class RewardPointExchangeLotteryDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String logTag = RewardPointExchangeLotteryDetailActivity.class.getSimpleName();

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Application context cast to GlobalVariable; used for preferences, dialog creation, screen
     * sizing and event logging.
     */
    public GlobalVariable globalVariable;
    /**
     * Shown while redeemLottery's request runs and dismissed in both request callbacks.
     */
    public Dialog loadingDialog;

    public ImageView backButton;
    public ImageView infoButton;
    public FrameLayout sendButton;

    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;
    public TextView title4TextView;
    public TextView title11TextView;
    public TextView silverTextView;
    public TextView goldTextView;
    public TextView silverPointTextView;
    public TextView goldPointTextView;
    public ImageView itemImage;

    public String holderKey;
    /**
     * Intent extras captured in onCreate; initViews, loadPointImage, showConfirmDialog and
     * redeemLottery all read from it, so it must be set before initViews runs.
     */
    public Bundle extras;

    private void initViews() {
        globalVariable = ((GlobalVariable) getApplicationContext());
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        sendButton = (FrameLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        goldPointTextView = (TextView) findViewById(R.id.goldPoint_textView);
        silverPointTextView = (TextView) findViewById(R.id.silverPoint_textView);
        silverTextView = (TextView) findViewById(R.id.silver_textView);
        goldTextView = (TextView) findViewById(R.id.gold_textView);

        title1TextView = (TextView) findViewById(R.id.title1_textView);
        title2TextView = (TextView) findViewById(R.id.title2_textView);
        title3TextView = (TextView) findViewById(R.id.title3_textView);
        title4TextView = (TextView) findViewById(R.id.title4_textView);
        title11TextView = (TextView) findViewById(R.id.title11_textView);
        itemImage = (ImageView) findViewById(R.id.item_image);

        // Appending "" turns a missing extra into the text "null" instead of passing null to
        // setText.
        title1TextView.setText(extras.getString("name") + "");
        title2TextView.setText(extras.getString("startDate") + "~" + extras.getString("endDate"));
        title3TextView.setText(extras.getString("lotteryDate") + "");
        title4TextView.setText(extras.getString("info") + "");

        // The raw strings are set first and then replaced by the formatted counts below.
        // Long.valueOf throws for a non-numeric value and toString throws for a missing one, and
        // nothing here catches either, so onCreate would fail.
        silverPointTextView.setText(extras.getString("silverPoint").toString());
        goldPointTextView.setText(extras.getString("goldPoint").toString());
        silverPointTextView.setText(
                InputValidator.formatCount(
                        Long.valueOf(extras.getString("silverPoint").toString())
                )
        );
        goldPointTextView.setText(
                InputValidator.formatCount(
                        Long.valueOf(extras.getString("goldPoint").toString())
                )
        );

        // These two extras are separate from silverPoint and goldPoint; showConfirmDialog reads
        // the same "silver" and "gold" extras to build the exchange price sentence.
        silverTextView.setText(extras.getString("silver"));
        goldTextView.setText(extras.getString("gold"));

        holderKey = extras.getString("holderKey");

        title11TextView.setText("持有抽獎券數量：" + extras.getString("ticketCount") + "張");

        // Runs last because it needs both extras and itemImage to be set.
        loadPointImage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back closes the screen; send only opens the confirmation, so nothing is redeemed without
        // a second tap.
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.send_btn) {
            showConfirmDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_exchange_lottery_detail);
        extras = getIntent().getExtras();
        initViews();
        globalVariable.logFunctionEvent(this, "Y", "節電挑戰活動", "節電挑戰活動-抽獎券明細");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
    查詢產品頭貼
     */
    public final void loadPointImage() {
        // Parses the cached "pointImage" JSON array into a list of maps and splits the "imgUrl"
        // extra as "type/id" to find map[type][id], a base64 image string. For example,
        // "lottery/7" checks each entry for the key "lottery" and then that inner map for the key
        // "7". Bad JSON, an imgUrl without a "/" (index 1 is out of range) or undecodable base64
        // all end in the catch and leave itemImage unchanged.
        try {
            JSONArray list;
            String responce = globalVariable.getStringPreference("pointImage", this);

            // 取得快取資料->清單
            list = new JSONArray(responce.toString());
            List<Map> pointImageList = (ArrayList) RequestTask.toList((JSONArray) list);

            // Concatenation turns a missing extra into "null", which has no "/" and so ends in the
            // catch.
            String imgUrl = "" + extras.get("imgUrl");

            int i;
            if (imgUrl.split("/").length > 0) {
                String type = imgUrl.split("/")[0];
                String id = imgUrl.split("/")[1];

                // Every entry is scanned with no early exit, so if several entries match, the last
                // one's image is the one left on screen.
                for (i = 0; i < pointImageList.size(); i++) {
                    Map map = pointImageList.get(i);
                    if (map.containsKey(type)) {
                        Map map2 = (Map) map.get(type);
                        if (map2.containsKey(id)) {
                            String imageSrc = "" + map2.get(id);
                            if(imageSrc.length() > 0) {
                                // Strips a PNG or JPEG data-URI header so only the base64 payload
                                // reaches Base64.decode.
                                imageSrc = imageSrc.replace("data:image/png;base64,", "");
                                imageSrc = imageSrc.replace("data:image/jpeg;base64,", "");

                                byte[] decodedString = Base64.decode(imageSrc, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                itemImage.setBackgroundDrawable(new BitmapDrawable(decodedByte));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /* 確認兌換提示視窗 */
    public void showConfirmDialog() {
        // Builds the confirmation as a title-less dialog that cannot be cancelled, so it closes
        // only through its close or OK buttons.
        final Dialog confirmDialog = new Dialog(RewardPointExchangeLotteryDetailActivity.this, R.style.selectorDialog_v3);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setCancelable(false);
        confirmDialog.setContentView(R.layout.layout_point_exchange_confirm_dialog);

        Window window = confirmDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Width is the display width minus 40dp converted to pixels; height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout closeButton = (LinearLayout) confirmDialog.findViewById(R.id.close_btn);
        closeButton.setVisibility(View.VISIBLE);

        LinearLayout okButton = (LinearLayout) confirmDialog.findViewById(R.id.ok_btn);
        TextView title1 = (TextView) confirmDialog.findViewById(R.id.title1_textView);
        title1.setText("確認兌換");
        TextView title2 = (TextView) confirmDialog.findViewById(R.id.title2_textView);
        // A price of "0" becomes empty so that currency is left out of the sentence. With gold "5"
        // and silver "3" the text reads "5金點及3銀點", gold first. With gold "5" and silver "0" it
        // reads "5金點". If both are "0", point stays empty.
        String silver = extras.getString("silver").equals("0") ? "" : extras.getString("silver");
        String gold = extras.getString("gold").equals("0") ? "" : extras.getString("gold");
        String point = "";
        if (!"".equals(silver) && !"".equals(gold)) {
            point = gold + "金點及" + silver + "銀點";
        } else if (!"".equals(silver)) {
            point = silver + "銀點";
        } else if (!"".equals(gold)) {
            point = gold + "金點";
        }
        title2.setText("您是否要以" + point + "兌換「" + extras.getString("name") + "」抽獎券");

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The confirmation closes before the request starts, so the loading dialog is not
                // stacked on top of it.
                confirmDialog.dismiss();
                redeemLottery();
            }
        });
        confirmDialog.show();
    }

    /* 兌換抽獎券 */
    public final void redeemLottery() {
        // Logs the event, shows the loading dialog, then posts the ticket id with the stored
        // access token.
        globalVariable.logFunctionEvent(this, "Y","電力即點", "電力即點-抽獎券");
        loadingDialog.show();
        String token = globalVariable.getStringPreference("access_token", this);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lotteryId", extras.getString("id"));

        // RequestTask posts to "tppip/lottery/redeem" and reports back through onPostExecute with
        // the response map, or through loginTimeOut.
        new RequestTask().execute("POST", "tppip/lottery/redeem", token, params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    // The cast requires "code" to be an Integer; a missing or differently typed
                    // code throws and falls into the catch, which shows the generic error title.
                    int code = (int) map.get("code");
                    switch (code) {

                        // For code 10000, the server message goes into a dedicated dialog whose OK
                        // button also finishes this screen. Any other code shows the message in
                        // the shared simple error dialog and stays on this screen.
                        case 10000:
                            final Dialog errorDialog = new Dialog(RewardPointExchangeLotteryDetailActivity.this, R.style.errorDialog_v2);
                            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            errorDialog.setCancelable(false);
                            errorDialog.setContentView(R.layout.layout_new_error_dialog_v3);

                            TextView msgTextView = (TextView) errorDialog.findViewById(R.id.msg_textView);
                            msgTextView.setText(map.get("message").toString());

                            LinearLayout okButton = (LinearLayout) errorDialog.findViewById(R.id.ok_btn);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    errorDialog.dismiss();
                                    finish();
                                }
                            });

                            // Hides the dialog's decor view from accessibility services.
                            errorDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            errorDialog.show();
                            break;

                        default:
                            globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryDetailActivity.this, map.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    getLogTag();
                    Log.getStackTraceString(e);
                }
                // Reached after the switch or the catch, so the loading dialog closes whichever
                // path ran.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                // A login timeout only closes the loading dialog; no message is shown here.
                loadingDialog.dismiss();
            }
        });
    }

}
