/*
 * Base activity that the app's screens extend. On creation it binds the shared application object
 * and records the screen size; on each resume it applies or clears the window's secure flag,
 * depending on whether screenshots are enabled. Subclasses also get several helpers. One picks a
 * single member-status dialog from an account record and cached member data. Another matches a
 * WebView's SSL certificate against a bundled one and pairs with a blocking error dialog. A third
 * launches the apply-note page. The certificate match and the note launcher read globalVariable,
 * so onCreate must have run before they are called.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyNoteItemV3Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;
import unnamed.ElectricDialogs;
import unnamed.IdHasher;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

@SuppressWarnings({"Convert2Lambda", "Convert2Diamond"})
public abstract class BaseActivity extends AppCompatActivity {

    // Default display, captured in onCreate; its width and height are copied into the shared
    // application object.
    public Display display;
    public GlobalVariable globalVariable;

    // Shows at most one dialog. Level "1" shows the share dialog, and level "0" checks the member
    // name, the hashed ID number and the customer number in turn. Any other level shows nothing.
    // Both json and memberData must hold every key read here, since each value is dereferenced
    // with toString().
    public void checkMemberStatus(Context context, HashMap json) {

        String verifiedLevel =  json.get("verifiedLevel").toString();   //會員狀態
        String idNumberSha = json.get("idNumberSha").toString();   //身分證號
        String customerNumber = json.get("employerId").toString();  //使用戶號
        // Only the account name has its spaces stripped before comparison, so "A B" matches a
        // username of "AB", but not the other way round.
        String electricName = json.get("electricName").toString().replaceAll(" ","");

        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(context);
        // The cast assumes member data was stored in the holder as a Map before this call.
        Map memberData = (Map) preferenceStore.getExtra("memberData",this);
        final String username = memberData.get("username").toString();  //會員名字 真實姓名
        ArrayList empIdList = (ArrayList) memberData.get("empIdList"); //用戶號列表
        final String idNumber = memberData.get("idNumber").toString();   //身分證號

        if(verifiedLevel.equals("1")){
            ElectricDialogs.showShareDialog(context, json);
            return;
        }

        if(verifiedLevel.equals("0")){
            if(username.equals("")){
                ElectricDialogs.showUpdateMemberDialog(context, "會員姓名");
                return;
            }

            if(username.equals(electricName)){
                // With no ID hash on the account, a blank customer number leads to adding an ID
                // number; otherwise it goes straight to the authorization request.
                if(idNumberSha.equals("")){
                    if(customerNumber.equals("")){
                        ElectricDialogs.showIdNumberDialog(context, json ,"add");
                    }else{
                        ElectricDialogs.showApplyAuthDialog(context, json,"");
                    }
                    return;
                }
                try  {
                    // Hashing runs before the blank check below. If it throws, the catch ends the
                    // method with no dialog.
                    String hashedIdNumber = IdHasher.hash(idNumber);

                    if(idNumber.equals("")){
                        ElectricDialogs.showUpdateMemberDialog(context, "身分證字號");
                        return;
                    }
                    // A differing hash asks the user to edit the ID number. A matching hash falls
                    // through, and the method returns without any dialog.
                    if(!idNumberSha.equals(hashedIdNumber)){
                        ElectricDialogs.showIdNumberDialog(context, json ,"edit");
                        return;
                    }

                } catch (Exception exception) {
                    // The stack trace string is built and then discarded, so a failure here ends
                    // the method silently.
                    Log.getStackTraceString(exception);
                }

            }else{
                // When the names differ, a missing customer number leads to the name-change
                // dialog; otherwise it goes to the authorization request.
                if(customerNumber.equals("")){
                    ElectricDialogs.showNameChangeDialog(context, json);
                    return;
                }else{
                    ElectricDialogs.showApplyAuthDialog(context, json, "");
                    return;
                }
            }

        }
    }

    // 比對伺服器憑證與內建憑證的 SHA-256 摘要
    public boolean matchesServerCertificate(SslCertificate sslCert) {
        // The saved-state bundle exposes the server certificate's DER bytes under this key. When
        // they are absent, the method returns false.
        Bundle bundle = SslCertificate.saveState(sslCert);

        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                Certificate ca;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate myCert = cf.generateCertificate(new ByteArrayInputStream(bytes));

                // The "certificate" preference names a raw resource holding the expected
                // certificate. A null name gives id 0, whose openRawResource call throws, so the
                // method returns false through the catch.
                String certStr = globalVariable.getStringPreference("certificate", this);
                int res = certStr != null ? getResources().getIdentifier(certStr, "raw", getPackageName()) : 0;
                InputStream caInput = getResources().openRawResource(res);

                ca = cf.generateCertificate(caInput);

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Both digests cover the whole encoded certificate, not just the public key. A
                // re-issued server certificate with the same key therefore does not match.
                byte[] publicKey1 = md.digest(((X509Certificate) myCert).getEncoded());
                byte[] publicKey2 = md.digest(((X509Certificate) ca).getEncoded());

                return Arrays.equals(publicKey1, publicKey2);
            } catch (Exception e) {
                // Any parsing, lookup or digest failure counts as a mismatch.
                Log.getStackTraceString(e);
            }
        }
        return false;
    }

    public void onMessage(String msg) {
    }

    // Non-cancelable dialog with a single button. Pressing it cancels the pending SSL load and
    // finishes context, which must be an Activity.
    public void showSslErrorDialog(final SslErrorHandler handler, final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2)
                .create();

        dialog.setCancelable(false);

        // show() comes first so that the custom layout set on the window afterwards replaces the
        // content AlertDialog installs when shown.
        dialog.show();
        View v = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        Window w = dialog.getWindow();
        w.setContentView(v);

        ((TextView) v.findViewById(R.id.msg_textView)).setText("不安全的網頁憑證，禁止瀏覽");

        ((LinearLayout) v.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handler.cancel();

                ((Activity) context).finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast to GlobalVariable, so the app's application class must be
        // that type.
        globalVariable = ((GlobalVariable) getApplication());
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        globalVariable.screenWidth = display.getWidth();
        globalVariable.screenHeight = display.getHeight();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a screenshot setting changed elsewhere takes effect when the
        // user returns.
        if(globalVariable.isScreenshotEnabled()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            globalVariable.setSecureFlag(this);
        }
    }

    // 開啟申辦須知頁面
    public void openApplyNote(String noteCode, String title){
        // The note found by code travels as a Serializable extra, so the lookup must return a
        // HashMap; it is passed along with a fixed type tag.
        HashMap applyNote = (HashMap) globalVariable.findNoteByCode(noteCode, this);
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putSerializable("data", applyNote);
        extras.putString("type", "applyCase/note");
        Intent intent = new Intent(this, ApplyNoteItemV3Activity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

}
