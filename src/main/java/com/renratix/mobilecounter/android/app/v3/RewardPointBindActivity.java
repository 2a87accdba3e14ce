/*
 * Collects a bill number for the electric number passed in by the launching intent, typed by hand
 * or filled in from a scan, and sends it in a bind request. onCreate reads the electric number and
 * token from the intent extras and posts an info request. The submit click checks the bill-number
 * length and posts the bind request. RewardPointBindCallback handles both replies, with a
 * different mode value for each. Scan results arrive through onActivityResult, either from the
 * camera or from a decoded album image, and go through handleScanResult. It checks them against
 * electricNumber and latestPeriod before filling the input field.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;

import api.ApiParamHelper;
import common.AppHelper;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;

public class RewardPointBindActivity extends BaseActivity implements View.OnClickListener {

    public Bundle intentExtras;
    public GlobalVariable globalVariable;
    public Dialog progressDialog;

    public static final int DEFAULT_FLAG = 0;

    public TextInputLayout inputLayout;
    public EditText invoiceNumberInput;
    public TextView statusText;

    /**
     * Set from the intent extras in onCreate; both requests send it, and handleScanResult requires
     * the first 11 scanned characters to equal it.
     */
    public String electricNumber = "";
    public String tppipToken = "";
    public String billNo = "";
    /**
     * handleScanResult sets scannedPeriod from the last 5 characters of a scan; latestPeriod is
     * sent as the bind request's period and must equal scannedPeriod for a scan to be accepted,
     * and no method of this class assigns it although the field is public.
     */
    public String scannedPeriod= "";
    public String latestPeriod= "";



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_reward_point_bind);
        intentExtras = getIntent().getExtras();
        AndroidBug5497Workaround.assistActivity(this);
        globalVariable = (GlobalVariable) getApplicationContext();
        // The field is still null when passed in, and the returned dialog is stored back;
        // prepareParams then receives this same dialog for every request the activity sends.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        TextView titleId = (TextView) findViewById(R.id.title);
        LinearLayout headerContainer = (LinearLayout) findViewById(R.id.header_container);
        globalVariable.attachTouchListenerRecursive(headerContainer);

        inputLayout = (TextInputLayout) findViewById(R.id.titt_invoice_number);

        ImageView bt_title_back = (ImageView) findViewById(R.id.btn_back);
        bt_title_back.setOnClickListener(this);

        ImageView imagVwTag = (ImageView) findViewById(R.id.imageView_mobile_invoice_info_tag2);
        imagVwTag.setOnClickListener(this);

        ImageView btnScanQrcode = (ImageView) findViewById(R.id.btn_scan_qrcode);
        btnScanQrcode.setOnClickListener(this);

        LinearLayout submit = (LinearLayout)findViewById(R.id.qrcode_detail_save);
        submit.setOnClickListener(this);

        TextView forgetElectricInvoice = (TextView)findViewById(R.id.text_electric_forget_reward_point_hint);
        forgetElectricInvoice.setOnClickListener(this);

        invoiceNumberInput = (EditText) findViewById(R.id.editText_invoice_number);
        statusText = (TextView)findViewById(R.id.textView_electric_invoice_list_status);

        // Both extras are read before the request below, because the info request sends
        // electricNumber and the bind request later sends both values.
        electricNumber  = intentExtras.getString("electricNumber");
        tppipToken = intentExtras.getString("tppipToken");


        // Mode 0 on the callback marks this as the info request, distinct from mode 1 used by the
        // bind request in onClick.
        HashMap params = AppHelper.prepareParams(progressDialog);
        ApiParamHelper.putAndCreateRequest(params,"electricNumber",electricNumber)
                .execute("POST",
                    "member/tppip/elec/info",
                    globalVariable.getStringPreference("access_token", this),
                    params,
                    getApplicationContext(),
                    new RewardPointBindCallback(this,0)
                    );
    }

    @Override
    public void onClick(View view) {
       switch (view.getId()){

           case R.id.btn_back:
               RewardPointBindActivity.this.finish();
               break;
           case R.id.text_electric_forget_reward_point_hint:
               showLayoutDialog(R.layout.layout_dialog_electric_forget_reward_point_hint);
               break;
           case R.id.imageView_mobile_invoice_info_tag2:
               showLayoutDialog(R.layout.layout_dialog_electric_qr_code_hint);
               break;
           case R.id.btn_scan_qrcode:
               // A centered, non-cancelable chooser: the camera and album slots each get a
               // RewardPointBindDialogListener, with modes 1 and 2, while cancel only closes
               // through DialogButtonListener.
               final Dialog selZoomOutputMethDialog = new Dialog(this, R.style.dialog);
               // Hide the title bar of Dialog
               selZoomOutputMethDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
               selZoomOutputMethDialog.setCancelable(false);
               selZoomOutputMethDialog.setContentView(R.layout.fragment_3_included_photo_album_select);
               // playout Layout of the dialog to the screen center
               Window window = selZoomOutputMethDialog.getWindow();
               WindowManager.LayoutParams windowlp = window.getAttributes();
               windowlp.gravity = Gravity.CENTER;
               window.setAttributes(windowlp);
               int width = GlobalVariable.getDisplayWidth(this);

                  // The dialog is as wide as the display minus the pixel value dpToPx returns for
                  // 40 dp, with height following its content.
                  window.setLayout(width - globalVariable.dpToPx(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT);



               FrameLayout camera = (FrameLayout) selZoomOutputMethDialog.findViewById(R.id.camera);
               FrameLayout selPhoAlb = (FrameLayout) selZoomOutputMethDialog.findViewById(R.id.photo_album);
               FrameLayout selZoomCancel = (FrameLayout) selZoomOutputMethDialog.findViewById(R.id.zoom_cancel);
               TextView tv = (TextView)selZoomOutputMethDialog.findViewById(R.id.textView_camera_title);
               TextView tv2 = (TextView)selZoomOutputMethDialog.findViewById(R.id.textView_photo_album_title);
               // Relabels the shared photo-picker layout for scanning: the camera slot becomes
               // direct scanning and the album slot becomes QR-code recognition from an image.
               tv.setText("直接掃瞄");
               tv2.setText("QrCode識別");
               camera.setOnClickListener(new RewardPointBindDialogListener(this,selZoomOutputMethDialog,1));
               selPhoAlb.setOnClickListener(new RewardPointBindDialogListener(this,selZoomOutputMethDialog,2));
               selZoomCancel.setOnClickListener(new DialogButtonListener(selZoomOutputMethDialog,13));

               selZoomOutputMethDialog.show();

               // Checked after show(), so on a device without a camera the camera option is
               // removed from the already visible dialog, leaving album and cancel.
               boolean hasCameraFlag = RewardPointBindActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
               if(!hasCameraFlag)
                   camera.setVisibility(View.GONE);
               break;
           case R.id.qrcode_detail_save:
               // Accepts only 14 or 16 characters, the two bill-number lengths handleScanResult
               // produces from 30- or 32-character scans; any other length shows the error on the
               // input layout and sends nothing.
               if(((ApiParamHelper.textLength(invoiceNumberInput) != 14  ) && (ApiParamHelper.textLength(invoiceNumberInput) != 16))){
                   globalVariable.showInputError(inputLayout,"格式錯誤");
               }
               else{

                   // The bind request carries token, billNo taken from the input field, period
                   // from latestPeriod, and electricNumber; the field text is sent rather than the
                   // billNo member, so a typed or edited value wins over the last scan.
                   HashMap params2 = AppHelper.prepareParams(progressDialog);
                   params2.put("token",tppipToken);
                   ApiParamHelper.putText(invoiceNumberInput,params2,"billNo");
                   params2.put("period",latestPeriod);
                   ApiParamHelper.putAndCreateRequest(params2,"electricNumber",electricNumber)
                           .execute("POST",
                            "member/tppip/bindElectric",
                            globalVariable.getStringPreference("access_token", this),
                            params2,
                            getApplicationContext(),
                            new RewardPointBindCallback(this,1)
                           );
               }
               break;

       }

    }

    /**
     * Shows the hint2 layout with the same centering and width rule as the other dialogs; its
     * confirm button passes the dialog to RewardPointBindDialogListener with mode 0, which decides
     * what follows.
     */
    public final void showHintDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        // Hide the title bar of Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_dialog_electric_reward_point_hint2);

        // playout Layout of the dialog to the screen center
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowlp = window.getAttributes();

        windowlp.gravity = Gravity.CENTER;
        window.setAttributes(windowlp);
        int width = GlobalVariable.getDisplayWidth(this);

       window.setLayout(width - globalVariable.dpToPx(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT);



        FrameLayout confirm = (FrameLayout) dialog.findViewById(R.id.alert_left_btn);
        confirm.setOnClickListener(new RewardPointBindDialogListener(this,dialog,0));
        dialog.show();
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image: its Uri is resolved to a file and loaded with 512 by 512 bounds, then
        // decoded as a QR code.
        if (requestCode == 1001) {   // 相簿
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();  // fetch the full Uri of the photo.
                if (uri != null) {
                    Uri uris[] = new Uri[]{uri};
                    // Only the first resolved file is used, since a single Uri is passed in.
                    Bitmap bmp = ImageTool.getBitmapByViewSize(UriTool.getFilesFromUris(this,uris, true)[0].getPath(),512,512);
                    int imgSize = bmp.getWidth();
                    // A null decode result shows the recognition-failure dialog instead of calling
                    // handleScanResult.
                    String result = InputValidator.decodeQrCode(bmp);
                    if(result != null)
                        handleScanResult(result);
                    else
                        globalVariable.showSimpleErrorDialog(this ,"無法識別");
                }
            }
        }
        else if (requestCode == 1002)  // 二維碼
        {
            // The scanner activity's text comes back under the rawResult extra and goes straight
            // to handleScanResult.
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String result = extras.getString("rawResult");
                handleScanResult(result);
            }
        }

    }

    // Scan data: 11-digit electric number, then the bill number, then a 5-digit period
    public final void handleScanResult(String result){

        // Only 30 or 32 characters are accepted: 11 for the electric number, a 14- or 16-character
        // bill number and a 5-character period.
        if((result.length() != 30) && (result.length() != 32)){ // length error
            globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,"格式錯誤");
        }else{
            String tempElectric = result.substring(0,11);
            if(!electricNumber.equals(tempElectric)){
                globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,"非本電號單據，請重新確認");
            }
            else{
                // For a 30-character scan, characters 0-10 are the electric number, 11-24 the bill
                // number and 25-29 the period; a 32-character scan gives a 16-character bill
                // number the same way.
                String billNoTemp = result.substring(11,result.length());
                scannedPeriod = billNoTemp.substring(billNoTemp.length()-5,billNoTemp.length());
                billNo = billNoTemp.substring(0,billNoTemp.length()-5);
                // billNo and scannedPeriod are stored before this check, so they keep the scanned
                // values even when the period mismatch rejects the scan and the input field is
                // left unchanged.
                if(!latestPeriod.equals(scannedPeriod))
                    globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this, "掃描資料非最新一期帳單年月！");
                else{
                    invoiceNumberInput.setText(billNo);
                }
            }
        }

    }


    /**
     * Generic centered dialog for any layout that contains a LinearLayout with id ok, whose click
     * closes it through DialogButtonListener.
     */
    public final void showLayoutDialog(int targetId){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        // Hide the title bar of Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(targetId);

        // playout Layout of the dialog to the screen center
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowlp = window.getAttributes();

        windowlp.gravity = Gravity.CENTER;
        window.setAttributes(windowlp);
        int width = GlobalVariable.getDisplayWidth(this);

        window.setLayout(width - globalVariable.dpToPx(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT);


        LinearLayout confirm = (LinearLayout) dialog.findViewById(R.id.ok);
        confirm.setOnClickListener(new DialogButtonListener(dialog,12));
        dialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled; a grant does nothing more here, while a denial or a
        // cancelled request with empty results shows the camera-setting hint.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // Camera permission denied: show the setting hint
                    final AlertDialog dialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme).create();
                    // The dialog is shown before its content is set; AppHelper.attachAndFind
                    // receives the dialog and the inflated layout, and its result is used as the
                    // message TextView.
                    dialog.setCancelable(false);
                    dialog.show();
                    final LayoutInflater inflater = getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.dialog_hint_message, null);
                    TextView messageView = (TextView) AppHelper.attachAndFind(dialog,
                            dialogLayout, R.id.textView_message);
                    messageView.setText(getResources().getString(R.string.camera_setting_hint));
                    LinearLayout alertLeftBtn = (LinearLayout) dialogLayout
                            .findViewById(R.id.alert_left_btn);
                    TextView alertLeftBtnText = (TextView) dialogLayout
                            .findViewById(R.id.alert_left_btntext);
                    alertLeftBtnText.setText(getResources().getString(R.string.confirm));
                    alertLeftBtn.setOnClickListener(new DialogButtonListener(
                            dialog,19));



                }

            }
        }
    }


}
