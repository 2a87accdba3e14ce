/*
 * Shows the member's referral code and invite count, and lets the user copy the code or share it
 * through other apps. declare runs after the layout is set. It fills the count from the cached
 * memberData map and the code from a stored preference. onClick then reads the code back from its
 * text view, so the copied text and the shared text both match what is on screen. The shared
 * GlobalVariable application object supplies the preference, the progress dialog and the keyboard
 * helper.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.Map;

public class MemberCodeShareActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {
    /* 4.全域公共變數 */
    public GlobalVariable globalVariable;		// 程式所使用的共用物件
    public Dialog progress_dialog;				// 進度轉圈

    /* 各Tag */
    private static final String TAG = MemberCodeShareActivity.class.getSimpleName();	// 現在 class 的標籤

    public LinearLayout share_btn;
    public LinearLayout root_layout;
    public TextView shareCode_textView;
    public TextView shareCount_textView;
    public ImageView back_btn;
    public ImageView copy_btn;

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.copy_btn:
                // Puts the code on the system clipboard as plain text under the label "key";
                // nothing is shown to confirm the copy.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("key", shareCode_textView.getText().toString());
                clipboard.setPrimaryClip(clip);
                break;
            case R.id.share_btn:
                // Builds an ACTION_SEND plain-text intent: two promotional paragraphs, a line with
                // the referral code and a download line. It is wrapped in a chooser so the user
                // picks the target app.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        new StringBuilder()
                                .append("快來跟我一起使用「範例APP」吧，電費查繳、用電申請輕鬆搞定，讓你e手掌握用電大小事，累積點數換好康！\n\n")
                                .append("註冊時輸入我的推薦碼，完成註冊後，我們都能領取銀點的獎勵唷！\n\n")
                                .append("我的推薦碼：").append(shareCode_textView.getText().toString()).append("\n")
                                .append("下載連結： http://download.example/app")
                                .toString());
                this.startActivity(Intent.createChooser(shareIntent, "好友推薦碼"));
                break;
            default:
                break;
        }
    }

    /* 12.處理 */  // 宣告
    private void declare(){
        // The application context is cast to GlobalVariable, so that class must be the app's
        // declared Application or the cast fails.
        GlobalVariable gVar = (GlobalVariable) this.getApplicationContext();
        this.globalVariable = gVar;
        this.progress_dialog = globalVariable.createProgressDialog(this, this.progress_dialog);

        // memberData must already be cached in ExtendedDataHolder; a null map throws on the get
        // below.
        Map member = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        shareCount_textView = findViewById(R.id.shareCount_textView);
        // Appending an empty string turns the count into text, so a missing inviteCount key shows
        // as the word null.
        shareCount_textView.setText(member.get("inviteCount")+"");
        shareCode_textView = findViewById(R.id.shareCode_textView);
        shareCode_textView.setText(globalVariable.getStringPreference("personal_invitation_code", this));

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        copy_btn = findViewById(R.id.copy_btn);
        copy_btn.setOnClickListener(this);
        share_btn = findViewById(R.id.share_btn);
        share_btn.setOnClickListener(this);

        root_layout = findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView. declare must follow
        // setContentView because findViewById needs the inflated layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);       		// 隱藏標題欄
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    // 隱藏狀態欄
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_account_code_share);
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared GlobalVariable at the activity now in front; this is refreshed on
        // every resume.
        this.globalVariable.activityContext = this;
    }

    // 監聽觸控事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int touch_layout_id = v.getId();
        switch (touch_layout_id) {
            case R.id.input_layout:
            case R.id.root_layout:
                this.globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so normal handling goes on after the
        // keyboard is hidden.
        return false;
    }
}
