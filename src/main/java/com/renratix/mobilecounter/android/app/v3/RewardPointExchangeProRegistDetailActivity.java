/*
 * Shows one prize the user can register for, filled entirely from the string extras set by the
 * list screen, and sends the registration request after the user confirms. onCreate stores the
 * extras and runs initViews, which fills the text fields and then loadPointImage, which looks up
 * the item picture in a cached JSON preference by the two parts of "imgUrl". The send button opens
 * showConfirmDialog, whose OK button calls redeemPoints. A successful redeem shows the server
 * message and then finishes this screen. The info button opens the same terms dialog as the list
 * screen.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

import org.json.JSONArray;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class RewardPointExchangeProRegistDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String tag = "RewardPointExchangeProRegistDetailActivity";

    public GlobalVariable globalVariable;

    public ImageView backButton;//上一頁
    public ImageView infoButton;//資訊
    /**
     * silverPointText and goldPointText show the user's own totals. silverText and goldText show
     * what this registration costs.
     */
    public TextView silverPointText, goldPointText, silverText, goldText;
    public FrameLayout sendButton;//送出按鈕
    public TextView titleNameText, countText, dateRangeText, drawDateText, infoText;
    public ImageView itemImage;

    public Bundle extras;
    public Dialog loadingDialog;

    public static String getTag() {
        return tag;
    }

    private void initViews() {

        this.globalVariable = (GlobalVariable) getApplicationContext();
        this.loadingDialog = this.globalVariable.createProgressDialog(this, this.loadingDialog);

        this.backButton = findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.infoButton = findViewById(R.id.info_btn);
        this.infoButton.setOnClickListener(this);
        this.sendButton = findViewById(R.id.send_btn);
        this.sendButton.setOnClickListener(this);

        this.goldPointText = findViewById(R.id.goldPoint_textView);
        this.silverPointText = findViewById(R.id.silverPoint_textView);
        this.silverText = findViewById(R.id.silver_textView);//登記花費
        this.goldText = findViewById(R.id.gold_textView);//登記花費

        this.titleNameText = findViewById(R.id.title1_textView);
        this.countText = findViewById(R.id.title2_textView);
        this.dateRangeText = findViewById(R.id.title3_textView);
        this.drawDateText = findViewById(R.id.title4_textView);
        this.infoText = findViewById(R.id.title5_textView);

        this.itemImage = findViewById(R.id.item_image);
        // Prefixing with "" turns a missing extra into the text "null" instead of throwing.
        this.titleNameText.setText("" + extras.getString("name"));//名稱
        this.countText.setText("" + extras.getString("count"));//份數
        this.dateRangeText.setText(extras.getString("startDate") + "~" + extras.getString("endDate"));//登記日期
        this.drawDateText.setText("" + extras.getString("openDrawDate"));//抽獎日期
        this.infoText.setText("" + extras.getString("info"));//注意事項
        // These two raw values are replaced at once by the formatted ones below. Long.valueOf
        // throws on anything other than an integer string, and nothing here catches it.
        this.silverPointText.setText(extras.getString("silverPoint").toString());
        this.goldPointText.setText(extras.getString("goldPoint").toString());
        this.silverPointText.setText(InputValidator.formatCount(Long.valueOf(extras.getString("silverPoint").toString())));//擁有的回饋點數
        this.goldPointText.setText(InputValidator.formatCount(Long.valueOf(extras.getString("goldPoint").toString())));

        // "silver" and "gold" must be present, because toString on a missing value throws here.
        // showConfirmDialog also compares them to "0".
        this.silverText.setText(extras.getString("silver").toString());//登記花費
        this.goldText.setText(extras.getString("gold").toString());//登記花費

        loadPointImage();
    }

    /**
     * Any exception in the lookup or decoding is caught and logged, and the image view is then
     * left as it was.
     */
    private void loadPointImage() {

        try {
            // The preference is expected to hold a JSON array of objects. RequestTask.toList turns
            // it into a list of maps.
            String pointImage = globalVariable.getStringPreference("pointImage", this);
            JSONArray jsonArr = new JSONArray(pointImage.toString());
            ArrayList images = (ArrayList) RequestTask.toList(jsonArr);
            // Using string concatenation gives "null" for a missing "imgUrl" instead of throwing.
            String path = "" + extras.get("imgUrl");

            // String.split always returns at least one element, so this test always passes. The
            // real guard is the [1] index below.
            if (path.split("/").length > 0) {
                String key1 = path.split("/")[0];
                // For "a/b", key1 is "a" and key2 is "b". A path with no "/" has no element at
                // [1], so this line throws, the catch block logs it, and no image is set.
                String key2 = path.split("/")[1];

                // The loop never breaks, so if several entries match key1 and key2, the last one
                // processed sets the background.
                for (int i = 0; i < images.size(); i++) {
                    Map dataMap = (Map) images.get(i);
                    if (dataMap.containsKey(key1)) {
                        Map map = (Map) dataMap.get(key1);
                        if (map.containsKey(key2)) {
                            String dataStr = "" + map.get(key2);
                            if (dataStr.length() > 0) {
                                // The PNG or JPEG data-URI prefix is stripped so that only the raw
                                // Base64 data is decoded. Base64.decode throws
                                // IllegalArgumentException on malformed input, and the catch block
                                // handles it.
                                String base64Image = dataStr.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
                                byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                                Bitmap btmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                BitmapDrawable drawable = new BitmapDrawable(btmp);
                                this.itemImage.setBackgroundDrawable(drawable);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The send button does not call the API directly. It first asks for confirmation.
            case R.id.send_btn:
                showConfirmDialog();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                showPointInfoDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_exchange_proregist_detail);
        this.extras = getIntent().getExtras();//從上一頁接收的資料
        this.initViews();

        globalVariable.logFunctionEvent(RewardPointExchangeProRegistDetailActivity.this, "Y", "節電挑戰活動", "節電挑戰活動-登記換好禮明細");

    }

    /**
     * Unlike the list screen, nothing is reloaded here, because all content comes from the extras
     * read once in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Called only from the confirm dialog's OK button. It logs the redeem event before it sends
     * the request.
     */
    private void redeemPoints() {//API
        globalVariable.logFunctionEvent(RewardPointExchangeProRegistDetailActivity.this, "Y", "電力即點", "電力即點-點數兌換-登記換好禮");
        loadingDialog.show();

        HashMap<String, Object> map = new HashMap<>();
        // The registration is identified only by the item's "id" extra that the list screen copied
        // from the server data.
        map.put("proRegistId", extras.getString("id"));

        RequestTask ar = new RequestTask();
        ar.execute("POST", "tppip/proRegist/redeem", this.globalVariable.getStringPreference("access_token", RewardPointExchangeProRegistDetailActivity.this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) response.get("code");
                    // Only 10000 means success, matching the list request. Any other code shows
                    // the server message, and the screen stays open.
                    if (code != 10000) {
                        globalVariable.showSimpleErrorDialog(RewardPointExchangeProRegistDetailActivity.this, response.get("message").toString());

                    } else {
                        // On success, the server message is shown in a dialog that cannot be
                        // cancelled, so the user must press OK, which closes this screen.
                        final Dialog errorDialog = new Dialog(RewardPointExchangeProRegistDetailActivity.this,
                                R.style.errorDialog_v2);

                        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errorDialog.setCancelable(false);
                        errorDialog.setContentView(R.layout.layout_new_error_dialog_v3);

                        TextView msg_textView = (TextView) errorDialog.findViewById(R.id.msg_textView);
                        msg_textView.setText(response.get("message").toString());
                        LinearLayout ok_btn = (LinearLayout) errorDialog.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                errorDialog.dismiss();
                                // Finishing here returns the user to the list screen, whose
                                // onResume then reloads the list.
                                finish();
                            }
                        });

                        // Marking the decor view as not important for accessibility hides the
                        // dialog's window frame from accessibility services. The content inside is
                        // set up normally.
                        errorDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        errorDialog.show();

                    }

                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointExchangeProRegistDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.e(RewardPointExchangeProRegistDetailActivity.getTag(), Log.getStackTraceString(e));
                }
                // Reached after the success branch, the error branch and the catch block alike, so
                // the spinner never stays up after a response.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * The cost text is built only from the "silver" and "gold" extras, leaving out any amount
     * equal to "0". The dialog cannot be cancelled by back or an outside tap.
     */
    public void showConfirmDialog() {
        final Dialog dialog = new Dialog(RewardPointExchangeProRegistDetailActivity.this,
                R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_point_exchange_confirm_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;

        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointExchangeProRegistDetailActivity.this)
                - globalVariable.dpToPx(RewardPointExchangeProRegistDetailActivity.this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        //關閉
        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        // The close button is made visible explicitly, so this dialog always offers a cancel path
        // next to OK.
        closeBtn.setVisibility(View.VISIBLE);

        //確定
        LinearLayout okBtn = (LinearLayout) dialog.findViewById(R.id.ok_btn);


        TextView title = (TextView) dialog.findViewById(R.id.title1_textView);
        title.setText("確認登記");

        TextView title2 = (TextView) dialog.findViewById(R.id.title2_textView);
        TextView title3 = (TextView) dialog.findViewById(R.id.title3_textView);

        //登記花費
        String silverPoint = "";
        String goldPoint = "";
        // Both extras must be non-null, or equals throws. For silver "50" and gold "0", only
        // silverPoint is set. The string "00" would not count as zero, because the comparison is
        // on text.
        if (!extras.getString("silver").equals("0")) {
            silverPoint = extras.getString("silver");
        }
        if (!extras.getString("gold").equals("0")) {
            goldPoint = extras.getString("gold");
        }
        String exchangePoint = "";
        // When both amounts are set, gold is listed first, for example gold "3" and silver "50"
        // give "3金點及50銀點". If both are "0", the phrase stays empty.
        if (!"".equals(silverPoint) && !"".equals(goldPoint)) {
            exchangePoint = goldPoint + "金點及" + silverPoint + "銀點";
        } else if (!"".equals(silverPoint)) {
            exchangePoint = silverPoint + "銀點";
        } else if (!"".equals(goldPoint)) {
            exchangePoint = goldPoint + "金點";
        }

        title2.setText("您是否要以" + exchangePoint + "登記「" + extras.getString("name") + "」抽籤");


        //關閉
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //確定
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the request, so the loading dialog shown by
                // redeemPoints is not drawn under it.
                dialog.dismiss();
                redeemPoints();
            }
        });

        dialog.show();
    }

    /**
     * The same terms dialog as on the list screen, with the same layout, width rule and link span.
     */
    public void showPointInfoDialog() {
        final Dialog dialog = new Dialog(RewardPointExchangeProRegistDetailActivity.this,
                R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_point_info_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;

        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointExchangeProRegistDetailActivity.this)
                - globalVariable.dpToPx(RewardPointExchangeProRegistDetailActivity.this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        TextView note3Text = (TextView) dialog.findViewById(R.id.note3_textView);

        SpannableStringBuilder spnb = new SpannableStringBuilder();
        spnb.append("電力即點專區所有活動均須遵守電力即點APP使用者條款\n");
        // The span covers characters 14 to 25, the 12-character terms phrase at the end of the
        // sentence. Editing the text requires changing these offsets.
        int start = 14;
        int end = start + 12;
        spnb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/web/terms.html"));
                RewardPointExchangeProRegistDetailActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(RewardPointExchangeProRegistDetailActivity.this.getResources().getColor(R.color.default_green));

            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString msp = new SpannableString(spnb);

        note3Text.setMovementMethod(LinkMovementMethod.getInstance());//開啟超連結
        note3Text.setText(msp);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The send button only closes the dialog, just as the close button does.
        FrameLayout okBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }
}
