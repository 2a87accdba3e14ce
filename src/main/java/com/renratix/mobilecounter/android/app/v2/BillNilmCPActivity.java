/*
 * Displays one customer's monthly electricity report from a map handed over in the launching
 * intent's extras: the month's usage against similar households, drawn as two houses whose heights
 * follow the two kWh values, the top-using appliance's icon, numbered tips, and tappable offer
 * images. onCreate records the screen size, then declare reads customNo and dataResultMap and
 * fills the three sections through setMonthlyData, setknowledgeList and setDiscountList. getData
 * can fetch the same kind of map from the member/nilm/getData endpoint and refill the sections
 * through the static forwarders. Tapping an offer shows a QR code dialog or opens its link, and
 * verifyStep1 copies form answers into dataResultMap before passing it on to
 * BillNilmQuestionnaireStep2Activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click listener; onClick dispatches on the view id to the info dialog,
 * back navigation and the questionnaire check.
 */
public class BillNilmCPActivity extends BasicActivity implements View.OnClickListener {
    public static final int DEBUG_LEVEL = 0;
    private final static String TAG = "BillNilmCPActivity";

    /**
     * Extras of the launching intent; declare reads customNo and dataResultMap from it, so the
     * activity must be started with extras or declare throws NullPointerException.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    /**
     * Report map with keys monthlyData, knowledgeList, discountList and, for verifyStep1,
     * step1List; it is replaced on a successful getData response and forwarded whole to the next
     * screen.
     */
    public HashMap<String, Object> dataResultMap;
    public Dialog progress_dialog;
    public String customNo;
    public ImageView back_btn, info_btn;
    public ArrayList data = new ArrayList<>();
    public TextView title_textView;

    public FrameLayout send_btn;
    public EditText people_editText, email_editText;
    public TextInputLayout til_people, til_mail;
    public LinearLayout checkbox_layout;

    /**
     * Screen size in pixels from the default display, filled in onCreate and later used to size
     * the QR code bitmap.
     */
    public int width_pixel = 0;
    public int height_pixel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView on the lines below; Android
        // throws if they are requested after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//設置window 全屏

        setContentView(R.layout.activity_bill_nilm_cp);

        bundle = this.getIntent().getExtras();

        // Display.getSize reports the usable area of the default display, so these values are
        // known before any view has been laid out.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        width_pixel = outSize.x;
        height_pixel = outSize.y;

        declare();
    }

    /** 宣告元件 */
    private void declare() {
        // Requires the application class to be GlobalVariable, otherwise this cast throws
        // ClassCastException. Dialogs, dpToPx, preferences and QR code helpers used throughout all
        // come from this object.
        globalVariable = (GlobalVariable)getApplicationContext();

        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        LinearLayout root1_layout = findViewById(R.id.root1_layout);
        final LinearLayout data2_layout = findViewById(R.id.data2_layout);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        customNo = bundle.getString("customNo");

        // Posted so the block runs after the first layout pass, when root1_layout has a real
        // measured width; read before then it would be 0 and both heights below would collapse to
        // 0.
        root1_layout.post(new Runnable() {
            public void run() {
                int height = root1_layout.getMeasuredHeight();
                int width = root1_layout.getMeasuredWidth();

                // Both heights scale with the width at fixed ratios, with integer division
                // truncating. For a 1080 px wide layout, root1_layout gets 1080 * 431 / 360 = 1293
                // px and data2_layout gets 1080 * 103 / 360 = 309 px.
                height = width * 431 / 360;
                LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) root1_layout.getLayoutParams();
                linearParams.height = height;
                root1_layout.setLayoutParams(linearParams);

                height = width * 103 / 360;
                linearParams =(LinearLayout.LayoutParams) data2_layout.getLayoutParams();
                linearParams.height = height;
                // Bottom padding of 30dp, converted to pixels for the current screen density.
                data2_layout.setPadding(0, 0, 0, globalVariable.dpToPx(BillNilmCPActivity.this, 30));
                data2_layout.setLayoutParams(linearParams);
            }
        });


        // The two lists may be absent, since setknowledgeList and setDiscountList hide their
        // section when given null, but setMonthlyData reads monthlyData directly and needs it
        // present.
        dataResultMap = (HashMap<String, Object>) bundle.getSerializable("dataResultMap");
        HashMap<String, Object> monthlyData = (HashMap<String, Object>) dataResultMap.get("monthlyData");
        ArrayList knowledgeList = (ArrayList) dataResultMap.get("knowledgeList");
        ArrayList discountList = (ArrayList) dataResultMap.get("discountList");

        setMonthlyData(monthlyData);
        setknowledgeList(knowledgeList);
        setDiscountList(discountList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends customNo as electricNumber together with the stored access token, and on the response
     * refills all three sections from the returned map. The progress dialog shown here is
     * dismissed on every path of the handler, including login timeout.
     */
    private void getData() {
        progress_dialog.show();
        final HashMap<String, Object> sendData = new HashMap<>();

        sendData.put("electricNumber", customNo);

        // Token read from preferences under access_token and passed to RequestTask along with the
        // body.
        String userToken = globalVariable.getStringPreference("access_token", this);
        RequestTaskHandler taskHandler = new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                try {
                    int code = (int) data.get("code");

                    // Code 1 means success; any other code shows the response's message field. A
                    // data value whose text is "null" leaves the screen as it is.
                    if (code == 1) {
                        if (!data.get("data").toString().equals("null")) {
                            dataResultMap = (HashMap<String, Object>) data.get("data");
                            HashMap<String, Object> monthlyData = (HashMap<String, Object>) dataResultMap.get("monthlyData");
                            ArrayList knowledgeList = (ArrayList) dataResultMap.get("knowledgeList");
                            ArrayList discountList = (ArrayList) dataResultMap.get("discountList");

                            setMonthlyData(BillNilmCPActivity.this, monthlyData);
                            setknowledgeList(BillNilmCPActivity.this, knowledgeList);
                            setDiscountList(BillNilmCPActivity.this, discountList);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(BillNilmCPActivity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(BillNilmCPActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }
        };

        // Method, endpoint path, token, body, context and handler are passed positionally to
        // RequestTask, whose callbacks receive the response map.
        new RequestTask().execute("POST", "member/nilm/getData", userToken, sendData, getApplicationContext(), taskHandler);
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.info_btn:
                // Non-cancelable, so only ok_btn closes this dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                // show() comes before setContentView on the window so the custom layout replaces
                // the one AlertDialog builds when it is first shown.
                alertDialog.show();

                View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                alertDialog.getWindow().setContentView(dialog_view);
                TextView title_textView = dialog_view.findViewById(R.id.title_textView);
                TextView msg_textView = dialog_view.findViewById(R.id.msg_textView);
                TextView ok_textView = dialog_view.findViewById(R.id.ok_textView);


                title_textView.setVisibility(View.VISIBLE);
                title_textView.setText("近似用戶");
                msg_textView.setText("與您的家庭有相似用電習慣及家戶特徵(如人口組成、家用電器種類等)之用戶！");
                ok_textView.setText("我知道了");

                LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                verifyStep1();
                break;
        }
    }

    /**
     * Checks the questionnaire's first step in order: a nonempty people count, then an email that
     * is optional but must pass InputValidator.isValidEmail when given, then at least one ticked
     * household checkbox. The first failure shows its message and returns, so nothing is
     * forwarded.
     */
    private void verifyStep1() {
        if (ApplyFormHelper.textLength(people_editText) == 0 ) {
            globalVariable.showInputErrorWithFocus(til_people, "家庭人口總數不可為空");
            return;
        }

        if (ApplyFormHelper.isEmpty(email_editText) == false) {
            if (!InputValidator.isValidEmail(email_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_mail, "Email格式錯誤");
                return;
            }
        }
        ApplyFormHelper.putText(email_editText, dataResultMap, "email");

        boolean select = false;
        // Each step1List entry gets an answer. quesId "1" takes the typed people count; every
        // other entry is matched to a checkbox tagged quesId@subId, so quesId 2 with subId 3 looks
        // up tag "2@3" and answers Y or N.
        ArrayList step1List = (ArrayList) dataResultMap.get("step1List");
        for (Object o : step1List) {
            Map step1Content = (Map) o;
            String quesId = step1Content.get("quesId").toString();
            String subId = step1Content.get("subId").toString();
            if (quesId.equals("1")) {
                step1Content.put("answer", people_editText.getText().toString());
            } else {
                CheckBox temp = checkbox_layout.findViewWithTag(quesId + "@" + subId);
                step1Content.put("answer", temp.isChecked() ? "Y" : "N");

                if (temp.isChecked()) {
                    select = true;
                }
            }
        }

        // The people count entry never sets select; only a ticked checkbox does.
        if (select == false) {
            globalVariable.showSimpleErrorDialog(this, "請選擇家庭人口組成");
            return;
        }

        dataResultMap.toString();

        // A new Bundle, separate from the field of the same name, carries the updated map to step
        // 2.
        Bundle bundle = new Bundle();
        bundle.putSerializable("dataResultMap", dataResultMap);

        Intent itent = new Intent(this, BillNilmQuestionnaireStep2Activity.class);
        itent.putExtras(bundle);
        startActivity(itent);
    }

    /**
     * Adds one numbered row per entry, labelled 1., 2. and so on, showing the entry's description;
     * a null or empty list hides the whole knowledge section.
     */
    private void setknowledgeList(ArrayList<Map<String, Object>> knowledgeList) {
        LinearLayout knowledge_layout = (LinearLayout) findViewById(R.id.knowledge_layout);

        if (knowledgeList == null || knowledgeList.size() == 0) {
            knowledge_layout.setVisibility(View.GONE);
        } else {
            LinearLayout note_layout = (LinearLayout)findViewById(R.id.knowledge_note_layout);
            for (int i = 0; i < knowledgeList.size(); i++) {
                Map element = (Map) knowledgeList.get(i);

                View inflate_view =  LayoutInflater.from(this).inflate(R.layout.layout_nilm_knowledge, null);
                TextView title1_textView = (TextView) inflate_view.findViewById(R.id.title1_textView);
                TextView title2_textView = (TextView) inflate_view.findViewById(R.id.title2_textView);

                title1_textView.setText((i + 1) + ".");
                title2_textView.setText(element.get("description").toString());
                note_layout.addView(inflate_view);
            }
        }

    }

    /**
     * Fills the usage texts, colours the comparison hint, sizes the two houses and picks the
     * appliance icon. Every key read here with toString() must be present in monthlyData, or
     * NullPointerException is thrown.
     */
    private void setMonthlyData(Map<String, Object> monthlyData) {

        TextView time1_TextView = (TextView) findViewById(R.id.time1_TextView);
        TextView time2_TextView = (TextView) findViewById(R.id.time2_TextView);
        TextView kwh_TextView = (TextView) findViewById(R.id.kwh_TextView);
        TextView compareHint_TextView = (TextView) findViewById(R.id.compareHint_TextView);
        TextView compareHint2_TextView = (TextView) findViewById(R.id.compareHint2_TextView);

        time1_TextView.setText(monthlyData.get("yearMonthText").toString());
        time2_TextView.setText(monthlyData.get("monthText").toString() + "月家庭用電量");
        kwh_TextView.setText(monthlyData.get("accumKwh").toString());
        compareHint_TextView.setText(monthlyData.get("compareHint").toString());
        String rangeString = monthlyData.get("type").toString();
        // A type of "1" shows the hint in green-blue; any other value shows it in watermelon red.
        compareHint_TextView.setTextColor("1".equals(rangeString) ? getResources().getColor(R.color.text_greenBlue) : getResources().getColor(R.color.text_watermelon));

        TextView highestApp_TextView = (TextView) findViewById(R.id.highestApp_TextView);
        TextView highestAppKwh_TextView = (TextView) findViewById(R.id.highestAppKwh_TextView);
        TextView appKwhPercentText_TextView = (TextView) findViewById(R.id.appKwhPercentText_TextView);

        highestApp_TextView.setText(monthlyData.get("highestAppText").toString());
        highestAppKwh_TextView.setText(monthlyData.get("highestAppKwh").toString());
        appKwhPercentText_TextView.setText(monthlyData.get("appKwhPercentText").toString());

        TextView accumKwh_TextView = (TextView) findViewById(R.id.accumKwh_TextView);
        TextView neiAccumKwh_TextView = (TextView) findViewById(R.id.neiAccumKwh_TextView);

        accumKwh_TextView.setText(monthlyData.get("accumKwh").toString());
        neiAccumKwh_TextView.setText(monthlyData.get("neiAccumKwh").toString());

        // Chart: each house's height is its share of 240dp, at least 80dp
        View house_head = (View)findViewById(R.id.house_head);
        LinearLayout house_bg = (LinearLayout)findViewById(R.id.house_bg);
        LinearLayout house_bg2 = (LinearLayout)findViewById(R.id.house_bg2);
        LinearLayout house_data_layout = (LinearLayout)findViewById(R.id.house_data_layout);
        LinearLayout house_data_layout2 = (LinearLayout)findViewById(R.id.house_data_layout2);

        // Both values may carry a fraction, such as "12.5". An empty string throws
        // NumberFormatException here.
        double neiAccumKwh =  Double.parseDouble(monthlyData.get("neiAccumKwh").toString());
        double accumKwh =  Double.parseDouble(monthlyData.get("accumKwh").toString());

        double total = neiAccumKwh + accumKwh;

        // The user's house is green only when the neighbour value is strictly larger; a tie counts
        // as red and hides the second hint.
        if (neiAccumKwh > accumKwh) {
            house_bg2.setBackgroundResource(R.drawable.ami_green_house1);
            house_head.setBackgroundResource(R.drawable.ami_green_house_head);
            compareHint2_TextView.setVisibility(View.VISIBLE);
        } else {
            house_bg2.setBackgroundResource(R.drawable.ami_red_house1);
            house_head.setBackgroundResource(R.drawable.ami_red_house_head);
            compareHint2_TextView.setVisibility(View.GONE);
        }

        // Here a missing type is treated as empty, so only an explicit "1" hides the second hint,
        // and it does so even when the house is green.
        rangeString = monthlyData.get("type") == null ? "" : monthlyData.get("type").toString();

        if ("1".equals(rangeString)) {
            compareHint2_TextView.setVisibility(View.GONE);
        }

        // Each house's height is its share of 240dp, computed in pixels. For example, at 3 px/dp,
        // 240dp is 720 px. With neiAccumKwh 300 and accumKwh 100, the neighbour house gets 300 *
        // 720 / 400 = 540 px.
        int newHeight = total == 0 ? 0 : (int) (neiAccumKwh * globalVariable.dpToPx(this, 240) / total);
        // Clamped to 80dp so a small share stays visible. At 3 px/dp with neiAccumKwh 50 and
        // accumKwh 950, the share is 50 * 720 / 1000 = 36 px, raised to 240 px. When both values
        // are 0 the height starts at 0 and also ends at 80dp.
        newHeight = newHeight > globalVariable.dpToPx(this, 80) ? newHeight : globalVariable.dpToPx(this, 80);
        RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) house_bg.getLayoutParams();
        linearParams.height = newHeight;
        house_bg.setLayoutParams(linearParams);

        // The data layout beside each house takes the same height as that house.
        newHeight = newHeight > globalVariable.dpToPx(this, 80) ? newHeight : globalVariable.dpToPx(this, 80);
        linearParams =(RelativeLayout.LayoutParams) house_data_layout.getLayoutParams();
        linearParams.height = newHeight;
        house_data_layout.setLayoutParams(linearParams);

        // Same rule for the user's own house, driven by accumKwh.
        newHeight = total == 0 ? 0 : (int) (accumKwh * globalVariable.dpToPx(this, 240) / total);
        newHeight = newHeight > globalVariable.dpToPx(this, 80) ? newHeight : globalVariable.dpToPx(this, 80);
        linearParams =(RelativeLayout.LayoutParams) house_bg2.getLayoutParams();
        linearParams.height = newHeight;
        house_bg2.setLayoutParams(linearParams);

        newHeight = newHeight > globalVariable.dpToPx(this, 80) ? newHeight : globalVariable.dpToPx(this, 80);
        linearParams =(RelativeLayout.LayoutParams) house_data_layout2.getLayoutParams();
        linearParams.height = newHeight;
        house_data_layout2.setLayoutParams(linearParams);

        String highestApp = monthlyData.get("highestApp").toString();

        ImageView highestApp_Image = (ImageView) findViewById(R.id.highestApp_Image);

        // Known appliance keys ac, kettle, fridge, washer and tv map to their own icons; any other
        // value falls back to icon_nilm_other.
        int img_id = 0;
        if ("ac".equals(highestApp)){
            img_id = R.drawable.icon_nilm_ac;
        } else if ("kettle".equals(highestApp)){
            img_id = R.drawable.icon_nilm_kettle;
        } else if ("fridge".equals(highestApp)){
            img_id = R.drawable.icon_nilm_fridge;
        } else if ("washer".equals(highestApp)){
            img_id = R.drawable.icon_nilm_washer;
        } else if ("tv".equals(highestApp)){
            img_id = R.drawable.icon_nilm_tv;
        } else {
            img_id = R.drawable.icon_nilm_other;
        }

        highestApp_Image.setImageResource(img_id);
    }

    /**
     * Static forwarders let the response handler in getData refill the screen through an explicit
     * activity reference.
     */
    public static void setknowledgeList(BillNilmCPActivity billNilmCPActivity, ArrayList knowledgeList) {
        billNilmCPActivity.setknowledgeList(knowledgeList);
    }

    public static void setMonthlyData(BillNilmCPActivity cloudUpDownActivity, HashMap<String, Object> monthlyData) {
        cloudUpDownActivity.setMonthlyData(monthlyData);
    }

    /**
     * Clears discount_image_layout first, so a repeated call replaces rather than appends the
     * offer images; a null or empty list hides the discount section.
     */
    private void setDiscountList(ArrayList<Map<String, Object>> discountList) {
        LinearLayout discount_layout = (LinearLayout) findViewById(R.id.discount_layout);

        if (discountList == null || discountList.size() == 0) {
            discount_layout.setVisibility(View.GONE);
        } else {
            discount_layout.setVisibility(View.VISIBLE);

            LinearLayout discount_image_layout = (LinearLayout)findViewById(R.id.discount_image_layout);
            discount_image_layout.removeAllViews();

            for (int i = 0; i < discountList.size(); i++) {
                // Final so the click listener below can read this entry when its image is tapped.
                final Map discountData = (Map) discountList.get(i);
                ImageView imageView = new ImageView(this);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String link = discountData.get("link").toString();
                        String qrCode = discountData.get("qrCode").toString();

                        // A non-empty qrCode opens the in-app QR code dialog; only an empty one
                        // sends the link to whichever app handles ACTION_VIEW for that URI.
                        if (!qrCode.equals("")) {
                            showQrcode(qrCode, discountData.get("image").toString());
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        }

                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(globalVariable.dpToPx(this, 130), globalVariable.dpToPx(this, 138));
                params.rightMargin = globalVariable.dpToPx(this, 10);
                imageView.setLayoutParams(params);

                // Glide shows nilm_more while the remote image for this offer loads.
                RequestBuilder imageRequest = Glide.with(this).load(discountData.get("image").toString());
                imageRequest = (RequestBuilder) imageRequest.placeholder(R.drawable.nilm_more);
                imageRequest.into(imageView);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                imageView.setElevation(10);

                imageView.setClipToOutline(false);

                discount_image_layout.addView(imageView);
            }

            // After the offers, one fixed nilm_more tile of the same 130 by 138 dp size and 10dp
            // right margin is appended; it has no click listener.
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(globalVariable.dpToPx(this, 130), globalVariable.dpToPx(this, 138));
            params.rightMargin = globalVariable.dpToPx(this, 10);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.nilm_more);

            discount_image_layout.addView(imageView);

        }
    }

    public static void setDiscountList(BillNilmCPActivity billNilmCPActivity, ArrayList discountList) {
        billNilmCPActivity.setDiscountList(discountList);
    }

    /**
     * Builds a non-cancelable dialog, closed only by close_btn, showing the offer image above a QR
     * code made from qrCode and sized from width_pixel and the screen inches, with the qrcode_logo
     * bitmap passed to overlayBitmap together with it.
     */
    public void showQrcode(String qrCode, String imgUrl) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_nilm_qrcode_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(layoutParams);

        // Width is the screen width less 40dp, leaving 20dp on each side since the window is
        // centered; height follows the content.
        window.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);//設置high、width

        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        ImageView store_image = (ImageView) dialog.findViewById(R.id.store_image);

        RequestBuilder imageRequest = Glide.with(this).load(imgUrl);
        imageRequest = (RequestBuilder) imageRequest.placeholder(R.drawable.mascot_baby_tip);
        imageRequest.into(store_image);

        ImageView qrcode_image = (ImageView) dialog.findViewById(R.id.qrcode_image);

        Bitmap qrCodeBitmap = globalVariable.createScaledQrCode(qrCode, width_pixel, globalVariable.getScreenInches(this));
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo);

        qrcode_image.setImageBitmap(globalVariable.overlayBitmap(logoBitmap, qrCodeBitmap));

        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Shown last, once every view and listener is in place.
        dialog.show();
    }
}
