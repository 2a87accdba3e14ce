/*
 * Shows a list of online application links fetched from the server, plus an info dialog whose
 * highlighted text opens a web page. onCreate sets up a full-screen layout and calls declare,
 * which binds the views and starts getLink. getLink posts to common/webLink/apply with the stored
 * access token while a loading dialog is shown. On success the returned list replaces linkList,
 * and addLinks rebuilds service_View with one tappable row per entry. onClick handles the back and
 * info buttons, plus fixed link buttons that open either in ApplyLinkWebActivity or in an external
 * viewer, depending on openType.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyLinkActivity extends BasicActivity implements View.OnClickListener {
    public static final int defaultCode = 0;
    private static final String TAG = ApplyLinkActivity.class.getSimpleName();

    //畫面與參數
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    /**
     * Decides how the fixed link buttons open. A value of 0 routes through toWebFragment to the
     * in-app web screen; any other value, including the initial 1, hands the URL to the system
     * with ACTION_VIEW.
     */
    public int openType = 1;//開啟類型，0=APP開啟，1=網頁開啟

    /**
     * Replaced wholesale by the server's data list after a successful getLink. addLinks casts each
     * element to HashMap and needs "name" and "link" keys; a missing key makes toString throw.
     */
    public ArrayList<Map<String, Object>> linkList = new ArrayList<Map<String, Object>>();//連結列表

    //元件
    public ImageView back_btn;

    public TextView title_textView;
    public LinearLayout service_View;

    public ImageView info_btn;
    public LinearLayout link_btn1;
    public LinearLayout link_btn2;
    public LinearLayout link_btn3;
    public LinearLayout link_btn4;
    public LinearLayout link_btn5;
    public LinearLayout link_btn6;
    public LinearLayout link_btn7;

    /**
     * Only a default, because onCreate overwrites it with the link stored under key "119".
     * Concatenating with "" turns a null result into the text "null" rather than a null reference.
     */
    public String webUrl_119 = "https://service.example/newnas/nawp090.aspx";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_link);
        // declare must follow setContentView because it looks views up by id. It also fires the
        // link request, so that request is already in flight when onCreate returns.
        declare();
        globalVariable.logFunctionEvent(ApplyLinkActivity.this, "Y", "申辦", "申辦-其他");

        webUrl_119 = "" + globalVariable.getWebLink(ApplyLinkActivity.this, "119");
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // Handle item selection
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                // The span offsets below index into this exact string, so any edit to the text
                // means recomputing them.
                String text1 = "其他類項目將連結至本公司官網線上申辦系統，申請成功後，可透過官網線上查詢或於app之「我的案件」綁定案件，查詢該案件進度。";
                SpannableStringBuilder ssb = ScreenSnippets.newSpannableBuilder(text1);
                // Tapping the span opens webUrl_119 externally. updateDrawState keeps the default
                // link styling from super and then only recolours the text.
                ClickableSpan clickableSpan1 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent start119Web = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_119));
                        startActivity(start119Web);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                };
                // The clickable span covers characters 30 to 35 and the size span covers 41 to 44,
                // since end offsets are exclusive. The builder must hold at least 45 characters or
                // setSpan throws.
                ssb.setSpan(clickableSpan1, 30, 36, 33);
                ssb.setSpan(new RelativeSizeSpan(1.1f), 41, 45, 33);
                SpannableString spSpan = new SpannableString(ssb);

                AlertDialog.Builder mbuilder = new AlertDialog.Builder(ApplyLinkActivity.this, R.style.errorDialog_v2);
                // The dialog is shown before its custom view is set, and it is not cancelable. It
                // therefore closes through the ok button's dismiss rather than through back
                // presses or outside taps.
                final AlertDialog dialog = mbuilder.create();//產生dialog
                dialog.setCancelable(false);
                dialog.show();
                View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, dialogView, R.id.msg_textView);//內容
                msg_textView.setText(spSpan);
                // Without LinkMovementMethod the TextView would not deliver taps to the
                // ClickableSpan.
                msg_textView.setMovementMethod(LinkMovementMethod.getInstance());
                LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                break;
            // Every fixed button below follows the same pattern. With openType 0 the label becomes
            // the web screen's title; otherwise the system chooses a viewer for the URL.
            case R.id.link_btn1: //恢復用電
                if (openType == 0) {
                    toWebFragment("恢復用電", "https://service.example/newnas/nawp2d1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp2d1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn2://暫停全部用電
                if (openType == 0) {
                    toWebFragment("暫停全部用電", "https://service.example/newnas/nawp2f1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp2f1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn3://暫停部分用電
                if (openType == 0) {
                    toWebFragment("暫停部分用電", "https://service.example/newnas/nawp2g1Rwd.aspx?r=2071060661");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp2g1Rwd.aspx?r=2071060661"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn4://廢止用電
                if (openType == 0) {
                    toWebFragment("廢止用電", "https://service.example/newnas/nawp2e1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp2e1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn5://用電證明
                if (openType == 0) {
                    toWebFragment("用電證明", "https://service.example/newnas/nawp2s1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp2s1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn6://加裝防護線管
                if (openType == 0) {
                    toWebFragment("加裝防護線管", "https://service.example/newnas/nawp3g1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp3g1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn7://分租套房節能輔導措施
                if (openType == 0) {
                    toWebFragment("分租套房節能輔導措施", "https://service.example/newnas/nawp3m1Rwd.aspx?r=1808257783");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/newnas/nawp3m1Rwd.aspx?r=1808257783"));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void declare() {
        // The application object must be a GlobalVariable or a subclass of it, or this cast throws
        // ClassCastException.
        globalVariable = (GlobalVariable) getApplicationContext();

        //產生loading
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        //元件
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        title_textView = (TextView) findViewById(R.id.title_textView);
        // This is the container that addLinks clears and refills.
        service_View = (LinearLayout) findViewById(R.id.service_View);

        //打入口_ApplyLinkActivity_api
        getLink();
    }

    //取得連結
    private void getLink() {
        //顯示loading
        Map<String, Object> requestApi_Map = ScreenSnippets.showThenNewParams(progress_dialog);//網路請求的的參數
        // The request is asynchronous, so its callbacks arrive after declare and onCreate have
        // returned. Both callbacks close the loading dialog shown just above.
        RequestTask asyncTask = new RequestTask();//宣告
        String token = globalVariable.getStringPreference("access_token", ApplyLinkActivity.this);

        asyncTask.execute("POST", "common/webLink/apply", token,
                requestApi_Map, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> jsonData) {
                        try {
                            // A code other than 1 shows the server's message. A missing code, a
                            // non-Integer code or a missing message throws instead, and the catch
                            // shows a generic error.
                            if ((Integer) jsonData.get("code") != 1) {//一般失敗
                                globalVariable.showSimpleErrorDialog(ApplyLinkActivity.this, jsonData.get("message").toString());
                            } else {//成功
                                // This unchecked cast trusts the response shape. A non-ArrayList
                                // value throws here, and a null value makes addLinks throw on
                                // size(); both errors land in the catch.
                                linkList = (ArrayList<Map<String, Object>>) jsonData.get("data");

                                addLinks();
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(ApplyLinkActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // The dismiss sits after the try so that the loading dialog closes on
                        // success, on server failure and on exceptions alike.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> jsonData) {
                        // On login timeout only the dialog closes; linkList and the rows stay as
                        // they were.
                        progress_dialog.dismiss();
                    }
                });
    }

    /*加入連結*/
    public void addLinks() {
        // Clearing first means repeated calls replace the rows instead of appending duplicates.
        service_View.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < linkList.size(); i++) {
            // The element is held in a final local so each row's listener captures its own map.
            // With two entries, each of the two rows opens its own link.
            final HashMap<String, Object> linkData = (HashMap<String, Object>) linkList.get(i);
            //設定item
            final View looks = inflater.inflate(R.layout.layout_more_link_item, null);
            TextView postFixed_textView = (TextView) looks.findViewById(R.id.link_textView);
            postFixed_textView.setText(linkData.get("name").toString());
            postFixed_textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //連結至的外部網頁並開啟
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkData.get("link").toString()));
                    startActivity(intent);
                }
            });
            service_View.addView(looks);
        }
    }

    /***畫面導轉***/
    //網頁
    public void toWebFragment(String title, String url) {
        // The extras keys "title" and "url" must match what ApplyLinkWebActivity reads when it
        // starts.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent webActivity;
        webActivity = new Intent(ApplyLinkActivity.this, ApplyLinkWebActivity.class);
        webActivity.putExtras(bundle);
        startActivity(webActivity);
    }

}
