/*
 * Base class that the pages extend for shared window setup and helpers. On create it stores the
 * default display's width and height on the shared application object. On each resume it either
 * clears FLAG_SECURE or calls setSecureFlag, depending on isScreenshotEnabled. Its helpers compare
 * record fields with stored member data to pick a CustUtil dialog, send analytics events, open
 * ApplyNoteItemActivity with a looked-up note, and ask about SSL certificate errors.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import analytics.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BasicActivity extends AppCompatActivity {

    private static final String TAG = "BasicActivity";
    public Display display;
    public GlobalVariable globalVariable;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casting to GlobalVariable requires the manifest's application class to be
        // GlobalVariable.
        globalVariable = (GlobalVariable) getApplication();
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        display = w.getDefaultDisplay();

        // getWidth and getHeight are deprecated, hence the suppression; the values are overwritten
        // each time any page is created.
        globalVariable.screenWidth = display.getWidth();
        globalVariable.screenHeight = display.getHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 依權限決定是否禁止截圖、錄影
        if (globalVariable.isScreenshotEnabled()) {
            // Runs on every resume, so a page that had FLAG_SECURE set earlier allows captures
            // again once the setting permits them.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            globalVariable.setSecureFlag(this);
        }
    }

    /**
     * verifiedLevel, idNumberSha, employerId and electricName must be non-null in hashMap, and
     * memberData must hold username and idNumber, since each is read with toString; a
     * verifiedLevel other than "1" or "0" shows nothing.
     */
    public void checkStatus4Add(Context context, HashMap<String, Object> hashMap) {
        String verifiedLevel = hashMap.get("verifiedLevel").toString();
        String idNumberSha = hashMap.get("idNumberSha").toString();
        String employerId = hashMap.get("employerId").toString();
        // Spaces are removed before the name comparison, so electricName "A B" with username "AB"
        // counts as a match.
        String electricName = hashMap.get("electricName").toString().replaceAll(" ", "");

        Map gloMap = (Map) ExtendedDataHolder.getInstance(context).getExtra("memberData", this);
        String nickName = gloMap.get("username").toString();
        ArrayList empIdList = (ArrayList) gloMap.get("empIdList");
        String idNumber = gloMap.get("idNumber").toString();

        if (verifiedLevel.equals("1")) {
            CustUtil.showAddDialog4Share(context, hashMap);
        } else if (verifiedLevel.equals("0")) {
            /*====================== 會員未有名字 ====================== */
            if (nickName.equals("")) {
                CustUtil.showAddDialog4MemberSetting(context, "會員姓名");
                return;
            }
            // 會員姓名與用電戶名相同
            if (nickName.equals(electricName)) {
                if (!idNumberSha.equals("")) {
                    try {
                        // The member's ID number is hashed before the empty check, and the result
                        // is compared as an exact string with idNumberSha, so letter case matters;
                        // a matching hash shows no dialog, and a hashing failure ends the check
                        // with no dialog.
                        String idNumberSha2 = VerificationUtil.doSha256UpperCase(idNumber);

                        if (idNumber.equals("")) {
                            CustUtil.showAddDialog4MemberSetting(context, "身分證字號");
                            return;
                        } else if (!idNumberSha.equals(idNumberSha2)) {
                            CustUtil.showAddDialog4IdNubmer(context, hashMap, "edit");
                            return;
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                        return;
                    }
                } else {
                    // With no stored hash, an employer id leads to the employer dialog; otherwise
                    // the ID-number dialog opens in "add" mode.
                    if (!employerId.equals("")) {
                        CustUtil.showAddDialog4Emp(context, hashMap, "");
                        return;
                    } else {
                        CustUtil.showAddDialog4IdNubmer(context, hashMap, "add");
                        return;
                    }
                }
            } else {
                // When the names differ, the employer dialog takes priority over the change-name
                // dialog.
                if (!employerId.equals("")) {
                    CustUtil.showAddDialog4Emp(context, hashMap, "");
                    return;
                }

                CustUtil.showAddDialog4ChangeName(context, hashMap);
                return;
            }
        }
    }

    /**
     * Exceptions from tracking are caught, so callers such as the menu's btn5 go on to navigate.
     */
    public void sendEvent(String eventName) {
        EventTracker eventTracker = EventTracker.getInstance(this);
        try {
            eventTracker.track(eventName);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    public void toApplyNoteItemFragment(String applyId, String name) {
        // Looks up the note by applyId through findNoteByCode; because the type is
        // "applyCase/note", ApplyNoteItemActivity titles itself with name rather than applyName.
        final HashMap<String, Object> dataMap = (HashMap<String, Object>) globalVariable.findNoteByCode(applyId, this);
        Bundle tempBundle_1 = new Bundle();
        tempBundle_1.putString("title", name);
        tempBundle_1.putSerializable("data", dataMap);
        tempBundle_1.putString("type", "applyCase/note");
        Intent intent = new Intent(this, ApplyNoteItemActivity.class);
        intent.putExtras(tempBundle_1);
        startActivity(intent);
    }

    public void showSslErrorDialog(SslErrorHandler handler){
        AlertDialog ad = new AlertDialog.Builder(BasicActivity.this, R.style.errorDialog_v2).create();
        // Not cancelable, so the dialog closes only through its two buttons.
        ad.setCancelable(false);
        // show() comes before the window's content is replaced, since the dialog's window is built
        // when it is first shown.
        ad.show();

        View v = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        ad.getWindow().setContentView(v);
        ((TextView)v.findViewById(R.id.msg_textView)).setText("不安全的網頁憑證，是否繼續前往？");
        LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
        LinearLayout cancel_btn = (LinearLayout) v.findViewById(R.id.close_btn);
        TextView cancelTextView = (TextView) v.findViewById(R.id.close_textView);
        TextView okTextView = (TextView) v.findViewById(R.id.ok_textView);
        okTextView.setText("繼續");
        cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        // The close button is made visible so the dialog offers both choices.
        cancel_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
                handler.cancel();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
                handler.cancel();
            }
        });
    }
}
