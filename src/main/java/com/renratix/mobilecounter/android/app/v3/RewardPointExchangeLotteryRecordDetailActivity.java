/*
 * Shows a lottery ticket the user already holds, with its details, serial numbers and the current
 * silver and gold point counts. initViews draws the points from the "mapS" SerializableMap extra
 * and the ticket from the "taskItem" extra, then loadPointImage finds the ticket picture in the
 * cached "pointImage" preference. onResume calls loadMainArea, which fetches point data from the
 * server and redraws it through the same showPoints method, so the counts refresh every time the
 * screen returns. The arrow button expands and collapses the serial-number list, and the info
 * button opens a dialog with a clickable terms link.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/*
電力即點
我的抽獎券明細
 */
public class RewardPointExchangeLotteryRecordDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String logTag = RewardPointExchangeLotteryRecordDetailActivity.class.getSimpleName();

    public static String getLogTag() {
        return logTag;
    }

    public GlobalVariable globalVariable;
    public Dialog loadingDialog;

    public ImageView backButton;
    public ImageView infoButton;
    /**
     * Tapping it toggles lotteryNoLayout and swaps the arrow icon in tinyarrowImageView.
     */
    public FrameLayout tinyarrowButton;

    public ImageView lotteryImage;
    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;
    public TextView title4TextView;
    public TextView title5TextView;
    public TextView silverPointTextView;
    public TextView goldPointTextView;
    public LinearLayout lotteryNoLayout;

    /**
     * Holds "silverPoint" and "goldPoint". It starts from the "mapS" extra and is replaced by the
     * "data" map of each successful loadMainArea response.
     */
    public Map pointData;
    /**
     * Ticket map from the "taskItem" extra; loadPointImage reads its "imgUrl", so it must be
     * assigned before that call.
     */
    public Map lotteryItem;
    public ImageView tinyarrowImageView;

    public Bundle extras;

    private void initViews() {
        globalVariable = ((GlobalVariable) getApplicationContext());
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        tinyarrowButton = (FrameLayout) findViewById(R.id.tinyarrow_btn);
        tinyarrowButton.setOnClickListener(this);

        goldPointTextView = (TextView) findViewById(R.id.goldPoint_textView);
        silverPointTextView = (TextView) findViewById(R.id.silverPoint_textView);
        lotteryNoLayout = (LinearLayout) findViewById(R.id.lotteryNo_layout);

        title1TextView = (TextView) findViewById(R.id.title1_textView);
        title2TextView = (TextView) findViewById(R.id.title2_textView);
        title3TextView = (TextView) findViewById(R.id.title3_textView);
        title4TextView = (TextView) findViewById(R.id.title4_textView);
        title5TextView = (TextView) findViewById(R.id.title5_textView);
        lotteryImage = (ImageView) findViewById(R.id.lottery_image);
        tinyarrowImageView = (ImageView) findViewById(R.id.tinyarrow_imageView);

        // The counts from the extra are drawn at once and show only until the onResume refresh
        // replaces them.
        pointData = ((SerializableMap) extras.getSerializable("mapS")).getMap();
        showPoints(pointData);

        lotteryItem = ((SerializableMap) extras.getSerializable("taskItem")).getMap();
        // A null "serialNumber" makes showLotteryNumbers return early, leaving the list empty.
        showLotteryNumbers((ArrayList) lotteryItem.get("serialNumber"));

        title1TextView.setText(lotteryItem.get("title") + "");
        // Builds the held-ticket line from the map's "count" value; a missing count shows as
        // "null".
        title2TextView.setText("持有抽獎券數量：" + lotteryItem.get("count") + "張");
        title3TextView.setText(lotteryItem.get("startDate") + "~" + lotteryItem.get("endDate"));
        title4TextView.setText(lotteryItem.get("lotteryDate") + "");
        title5TextView.setText(lotteryItem.get("info") + "");

        loadPointImage();
    }

    /*
    更新點數資料
     */
    private void loadMainArea() {
        // The boolean resource isTppipNewApi selects which endpoint path is posted to.
        String api = getResources().getBoolean(R.bool.isTppipNewApi) ? "tppip/mainArea" : "member/tppip/mainArea";

        loadingDialog.show();

        String token = globalVariable.getStringPreference("access_token", this);
        // No body fields are sent; the request carries only the access token.
        Map<String, Object> params = new HashMap<String, Object>();

        new RequestTask().execute("POST", api, token, params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    // A missing or non-Integer "code" throws and falls into the catch, which shows
                    // the generic error title.
                    int code = (int) map.get("code");
                    switch (code) {

                        // Codes 1 and 10000 are handled identically: both replace pointData and
                        // redraw the counts. Any other code shows the server message.
                        case 1:
                            pointData = (Map)map.get("data");
                            showPoints(pointData);
                            break;

                        case 10000:
                            pointData = (Map)map.get("data");
                            showPoints(pointData);
                            break;

                        default:
                            globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryRecordDetailActivity.this, map.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryRecordDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    getLogTag();
                    Log.getStackTraceString(e);
                }
                // Runs after the switch or the catch, so every response closes the loading dialog.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    /*
    更新點數相關控件
     */
    private void showPoints(Map pointData) {
        // The raw values are set and then overwritten by the formatted counts. A missing key or
        // non-numeric value throws: from initViews that fails onCreate, while from loadMainArea
        // the catch shows the error dialog.
        silverPointTextView.setText(pointData.get("silverPoint").toString());
        goldPointTextView.setText(pointData.get("goldPoint").toString());
        silverPointTextView.setText(
                InputValidator.formatCount(
                        Long.valueOf(pointData.get("silverPoint").toString())
                )
        );
        goldPointTextView.setText(
                InputValidator.formatCount(
                        Long.valueOf(pointData.get("goldPoint").toString())
                )
        );
    }

    /*
    查詢抽獎券頭貼
     */
    private void loadPointImage() {
        // Same cached-image lookup as the detail screen's loadPointImage, keyed by lotteryItem's
        // "type/id" imgUrl and drawn into lotteryImage. Bad JSON, an imgUrl without a "/" or bad
        // base64 end in the catch, and the image stays unchanged.
        try {
            JSONArray list;
            String responce = globalVariable.getStringPreference("pointImage", this);

            // 取得快取資料->清單
            list = new JSONArray(responce.toString());
            List<Map> pointImageList = (ArrayList) RequestTask.toList((JSONArray) list);

            String imgUrl = "" + lotteryItem.get("imgUrl");

            int i;
            if (imgUrl.split("/").length > 0) {
                String type = imgUrl.split("/")[0];
                String id = imgUrl.split("/")[1];

                // Scans every entry without stopping, so the last matching entry's image wins.
                for (i = 0; i < pointImageList.size(); i++) {
                    Map map = pointImageList.get(i);
                    if (map.containsKey(type)) {
                        Map map2 = (Map) map.get(type);
                        if (map2.containsKey(id)) {
                            String imageSrc = "" + map2.get(id);
                            if(imageSrc.length() > 0) {
                                imageSrc = imageSrc.replace("data:image/png;base64,", "");
                                imageSrc = imageSrc.replace("data:image/jpeg;base64,", "");

                                byte[] decodedString = Base64.decode(imageSrc, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                lotteryImage.setBackgroundDrawable(new BitmapDrawable(decodedByte));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /*
    更新該張票卷序號
     */
    private void showLotteryNumbers(ArrayList data) {
        if(data == null) {
            return;
        }
        final int size = data.size();
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        lotteryNoLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i=0; i < size; i++) {
            View view = inflater.inflate(R.layout.layout_point_exchange_lottery_no_item, null);
            TextView title = (TextView) view.findViewById(R.id.title_textView);
            ImageView copyButton = (ImageView) view.findViewById(R.id.copy_btn);
            ImageView lineImage = (ImageView) view.findViewById(R.id.line);
            // Every row except the last gets a divider line. With three numbers, rows 0 and 1 show
            // the line and row 2 hides it.
            lineImage.setVisibility(i != (size - 1) ? View.VISIBLE : View.GONE);

            // Each element is cast to CharSequence, so a non-string element throws
            // ClassCastException.
            title.setText((CharSequence)data.get(i));

            lotteryNoLayout.addView(view);
        }
        // The list always starts collapsed; only the arrow button in onClick reveals it.
        lotteryNoLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.info_btn) {
            showInfoDialog();
        } else if (id == R.id.tinyarrow_btn) {
            // The icon is chosen from the visibility before the toggle on the next line, so this
            // order matters. A hidden list gets the up arrow as it opens, and a visible list gets
            // the down arrow as it closes.
            tinyarrowImageView.setImageResource(lotteryNoLayout.getVisibility() == View.GONE ? R.drawable.point_exchange_tinyarrow_up : R.drawable.point_exchange_tinyarrow_down);
            lotteryNoLayout.setVisibility(lotteryNoLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_exchange_lottery_record_detail);
        extras = getIntent().getExtras();
        initViews();
        globalVariable.logFunctionEvent(this, "Y", "節電挑戰活動", "節電挑戰活動-首頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so the counts from the extra are
        // replaced as soon as the response arrives.
        loadMainArea();
    }

    public void showInfoDialog() {
        // Uses the same centered, non-cancellable window setup as a 40dp-narrower-than-screen
        // dialog.
        final Dialog infoDialog = new Dialog(RewardPointExchangeLotteryRecordDetailActivity.this, R.style.selectorDialog_v3);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setCancelable(false);
        infoDialog.setContentView(R.layout.layout_point_info_dialog);

        Window window = infoDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout closeButton = (LinearLayout) infoDialog.findViewById(R.id.close_btn);

        TextView note3 = (TextView) infoDialog.findViewById(R.id.note3_textView);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("電力即點專區所有活動均須遵守電力即點APP使用者條款\n");
        // Makes characters 14 up to (not including) 26 of the appended sentence clickable. A click
        // opens the terms page with ACTION_VIEW, and the span is drawn in default_green.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/mapp-2019/web/tppip.html")));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 14, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //電力即點使用者條款

        Spannable spanText = new SpannableString(ssb);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
        // the text is coloured but does nothing when tapped.
        note3.setMovementMethod(LinkMovementMethod.getInstance());
        note3.setText(spanText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                infoDialog.dismiss();
            }
        });

        // The send button and the close button both just dismiss the dialog.
        FrameLayout okButton = (FrameLayout) infoDialog.findViewById(R.id.send_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                infoDialog.dismiss();
            }
        });
        infoDialog.show();
    }

}
