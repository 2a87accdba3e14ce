/*
 * Shows the payment choices for one or more bills passed in through the launch extras and sends
 * the user on to the screen for the chosen method. initViews reads the "type" extra and decides
 * two things: which data to keep (dataMap, paymentInfo or payList) and which buttons are visible.
 * Each launcher then forwards the same type and the kept data to its follow-up screen. The credit
 * card, QR code and barcode choices first call the server through RequestTask and react in the
 * callback, showing the shared progressDialog while waiting. initViews must run before anything
 * touches globalVariable41, because that is where the field is assigned.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Every registered button and toggle is handled by the single onClick below, which switches on the
 * view id.
 */
public class PaymentMethodV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Filled in onCreate from the default display; screenWidth later sets the pixel size of the
     * generated QR code bitmap.
     */
    public int screenWidth =0;
    public int screenHeight =0;
    public LinearLayout rootLayout;
    public ImageView backButton;

    /**
     * Payment method buttons; their visibility depends on the launch type and, for barcode, on a
     * server reply.
     */
    public RelativeLayout creditCardButton,jkoButton,barcodeButton,qrCodeButton,ipassButton,pipayButton,opayButton;

    public ImageView noteImageView,mobileIndexImage;

    public static final String TAG = PaymentMethodV3Activity.class.getSimpleName();

    public Dialog progressDialog;

    /**
     * The application object cast to GlobalVariable, assigned in initViews; it supplies
     * preferences, dialogs, links, logging and bitmap helpers.
     */
    public GlobalVariable globalVariable41;

    public TextView kioskText;

    public LinearLayout infoLayout,mobileZone,infoButton;

    public ImageView infoIndexImage;

    /**
     * Launch extras; every launcher reads their "type" key again to decide which extras to
     * forward.
     */
    public Bundle extras;

    /**
     * List of bill maps forwarded to follow-up screens for every type except case and trial, and
     * posted as "data" by requestBarcode.
     */
    public ArrayList payList;

    /**
     * dataMap holds the bill data for case, trial and single types; paymentInfo is kept only for
     * the trial types.
     */
    public HashMap dataMap,paymentInfo;

    /**
     * Sent in the QR code request; they keep their empty defaults unless the type is single or a
     * multi list has exactly one entry.
     */
    public String customNo = "" , customName = "";

    /**
     * Default help link; onCreate replaces it with the link stored under key "113", and the QR
     * dialog's clickable text opens it.
     */
    public String helpUrl = "http://www.power.example/tc/page.aspx?mid=131&cid=1622&cchk=d96809a9-b0f8-4e60-91ba-a7216cf7c885";
    /**
     * Replaced in onCreate with the link stored under key "111"; opened in WebActivity by the
     * query button.
     */
    public String einvoiceUrl = "https://einvoice.power.example/einvoice/search_1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_method_v03);

        // getSize reports the display area available to the app, which becomes screenWidth and
        // screenHeight.
        Display displaly = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        displaly.getSize(size);
        screenWidth =size.x;
        screenHeight =size.y;

        // Must precede the link lookups below, since initViews is what assigns globalVariable41.
        initViews();

        //取得網址資料
        helpUrl = "" +globalVariable41.getWebLink(this,"113");
        //取得網址資料
        einvoiceUrl = "" +globalVariable41.getWebLink(this,"111");
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so this activity becomes the current context again and is added to
        // dialogActivities each time it returns to the foreground.
        globalVariable41.activityContext = this;
        globalVariable41.dialogActivities.add(this);
    }

    /**
     * 初始化Views
     */
    private void initViews()
    {
        // The branches below dereference extras directly, so this activity expects to be started
        // with extras that include a "type".
        extras = getIntent().getExtras();

        globalVariable41 = (GlobalVariable) getApplicationContext();
        // Builds the progress dialog shared by all three server requests.
        progressDialog = globalVariable41.createProgressDialog(this, progressDialog);
        rootLayout = findViewById(R.id.root_layout);
        backButton = findViewById(R.id.back_btn);backButton.setOnClickListener(this);
        creditCardButton = findViewById(R.id.creditcard_btn);creditCardButton.setOnClickListener(this);
        jkoButton = findViewById(R.id.jko_btn);jkoButton.setOnClickListener(this);
        opayButton = findViewById(R.id.opay_btn);opayButton.setOnClickListener(this);
        ipassButton = findViewById(R.id.ipass_btn);ipassButton.setOnClickListener(this);
        pipayButton = findViewById(R.id.pipay_btn);pipayButton.setOnClickListener(this);

        // These three method buttons are shown for every launch type.
        ipassButton.setVisibility(View.VISIBLE);
        jkoButton.setVisibility(View.VISIBLE);
        pipayButton.setVisibility(View.VISIBLE);

        barcodeButton = findViewById(R.id.barcode_btn);barcodeButton.setOnClickListener(this);
        // Barcode and QR start hidden; only the single branch and the one-entry multi branch can
        // make them visible.
        barcodeButton.setVisibility(View.GONE);

        qrCodeButton = findViewById(R.id.qrCode_btn);qrCodeButton.setOnClickListener(this);
        qrCodeButton.setVisibility(View.GONE);

        kioskText = findViewById(R.id.kiosk_text);
        // INVISIBLE keeps the text's space in the layout until a branch decides whether to show
        // it.
        kioskText.setVisibility(View.INVISIBLE);

        infoLayout =  findViewById(R.id.info_layout);
        infoLayout.setVisibility(View.VISIBLE);
        infoButton =  findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        infoIndexImage = findViewById(R.id.info_index_image);
        noteImageView = findViewById(R.id.note_imageView);
        String type = extras.getString("type");


        mobileZone = findViewById(R.id.mobile_zone);

        mobileIndexImage = findViewById(R.id.mobile_index_image);
        mobileIndexImage.setOnClickListener(this);

        // Branches on type: "case", "trial" or "trial-case", "single", "prepaid", and anything
        // else (including a missing type) is handled as a multi list.
        if("case".equals(extras.getString("type")))
        {
            infoLayout.setVisibility(View.VISIBLE);
            dataMap = (HashMap)extras.getSerializable("dataMap");//hashMap
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            barcodeButton.setVisibility(View.VISIBLE);
            dataMap = (HashMap)extras.getSerializable("dataMap");//hashMap
            // Only the trial types keep paymentInfo; the launchers forward it together with
            // dataMap.
            paymentInfo = (HashMap)extras.getSerializable("paymentInfo");//hashMap

            barcodeButton.setVisibility(View.GONE);
        }
        else if("single".equals(extras.getString("type")))
        {
            // Single type: totalAmt and the bill list are written into dataMap itself, and that
            // same map becomes the only entry of payList.
            dataMap = (HashMap)extras.getSerializable("dataMap");//hashMap
            ArrayList billsList = (ArrayList) extras.getSerializable("payList");
            // getInt yields 0 when the key is absent; for example totalAmt 1200 ends up as dataMap
            // "totalAmount" 1200 inside payList[0].
            int totalAmt = extras.getInt("totalAmt");

            dataMap.put("totalAmount",totalAmt);
            dataMap.put("bills",billsList);

            payList = new ArrayList();
            payList.add(dataMap);

            //一般單一戶號
            customNo = "" +String.valueOf(dataMap.get("customNo"));
            customName = "" +String.valueOf(dataMap.get("name"));

            // QR payment is offered only when a customer name string is available to send with the
            // request.
            qrCodeButton.setVisibility(View.VISIBLE);
            if(customName==null || "".equals(customName))
                qrCodeButton.setVisibility(View.GONE);
            //先判定資格
            if((boolean)dataMap.get("singleBill"))
            {
                // When the bill allows a single barcode, requestBarcode runs; it hides the button
                // until the server confirms eligibility. Otherwise the kiosk text is shown. The
                // boolean cast requires "singleBill" to be present.
                barcodeButton.setVisibility(View.VISIBLE);
                this.requestBarcode();
            }
            else {
                kioskText.setVisibility(View.VISIBLE);
            }


        }
        else if("prepaid".equals(extras.getString("type")))
        {
            // Prepaid: the list comes straight from the extras, and both the barcode and kiosk
            // texts stay hidden; QR is never offered for this type.
            kioskText.setVisibility(View.GONE);

            payList = (ArrayList) extras.getSerializable("payList");

            barcodeButton.setVisibility(View.GONE);

        }
        else//multi
        {
            payList = (ArrayList) extras.getSerializable("payList");

            // Only a list of exactly one entry gets the single-bill handling; lists of any other
            // size just show the info layout.
            int size = payList.size();

            if(size==1)
            {
                // Mirrors the single branch, but reads the customer from the list entry instead of
                // a dataMap extra.
                HashMap hashMap = (HashMap)payList.get(0);
                customNo = "" + hashMap.get("customNo");
                customName = "" + hashMap.get("name");
                qrCodeButton.setVisibility(View.VISIBLE);

                if(customName==null || "".equals(customName))
                qrCodeButton.setVisibility(View.GONE);
                //先判定資格
                if((boolean)hashMap.get("singleBill"))
                {
                    barcodeButton.setVisibility(View.VISIBLE);
                    this.requestBarcode();
                }
                else
                    kioskText.setVisibility(View.VISIBLE);

            }
            else
            {
                infoLayout.setVisibility(View.VISIBLE);
            }

        }

    }


    /**
     * Forwarding rule shared by every launcher: "type" is always passed. Case passes dataMap as
     * "data"; trial types pass "data" plus "paymentInfo"; every other type passes payList.
     */
    public void startJkoCarrierActivity()
    {
        Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNo4JkoV3Activity.class);
        intent.putExtra("type",extras.getString("type"));

        if("case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
            intent.putExtra("paymentInfo",paymentInfo);
        }
        else//others
        intent.putExtra("payList",payList);

        //prepaid
        if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
        {
            // applNo is added only for prepaid launches that carry it; for example, prepaid with
            // applNo "A1" forwards payList and "A1".
            String applNo = "";
            if(extras.containsKey("applNo"))
            applNo = extras.getString("applNo");
            intent.putExtra("applNo",applNo);
        }
        startActivity(intent);
    }

    /**
     * Applies the same forwarding rule as startJkoCarrierActivity, for the pipay button's carrier
     * screen.
     */
    public void startPiPayCarrierActivity()
    {
        Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNo4PiPayV3Activity.class);
        intent.putExtra("type",extras.getString("type"));
        if("case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
            intent.putExtra("paymentInfo",paymentInfo);
        }
        else//others
        intent.putExtra("payList",payList);

        //prepaid
        if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
        {
            String applNo = "";
            if(extras.containsKey("applNo"))
                applNo = extras.getString("applNo");
            intent.putExtra("applNo",applNo);
        }
        startActivity(intent);
    }

    /**
     * Applies the same forwarding rule, for the opay button's carrier screen.
     */
    public void startOPayCarrierActivity()
    {
        Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNo4OPayV3Activity.class);
        intent.putExtra("type",extras.getString("type"));
        if("case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
            intent.putExtra("paymentInfo",paymentInfo);
        }
        else//others
        intent.putExtra("payList",payList);

        //prepaid
        if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
        {
            String applNo = "";
            if(extras.containsKey("applNo"))
                applNo = extras.getString("applNo");
            intent.putExtra("applNo",applNo);
        }
        startActivity(intent);
    }

    /**
     * Applies the same forwarding rule, for the ipass button's carrier screen.
     */
    public void startIpassCarrierActivity()
    {
        Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNo4IpassV3Activity.class);
        intent.putExtra("type",extras.getString("type"));
        if("case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
            intent.putExtra("paymentInfo",paymentInfo);
        }
        else//others
        intent.putExtra("payList",payList);

        //prepaid
        if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
        {
            String applNo = "";
            if(extras.containsKey("applNo"))
                applNo = extras.getString("applNo");
            intent.putExtra("applNo",applNo);
        }
        startActivity(intent);
    }

    /**
     * Applies the same forwarding rule; reached only from the credit card notice flow in
     * showCreditCardNote, after the server's notice is handled.
     */
    public void startCarrierNoActivity()
    {
        Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNoV3Activity.class);
        intent.putExtra("type",extras.getString("type"));
        if("case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
        }
        else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
        {
            intent.putExtra("data",dataMap);
            intent.putExtra("paymentInfo",paymentInfo);
        }
        else//others
        intent.putExtra("payList",payList);

        //prepaid
        if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
        {
            String applNo = "";
            if(extras.containsKey("applNo"))
                applNo = extras.getString("applNo");
            intent.putExtra("applNo",applNo);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {

        switch (view.getId())
        {
            case R.id.back_btn://回上頁
                finish();
                break;
            case R.id.info_btn://展開
                // Flips the note image between shown and gone; the arrow then points down while
                // the note is hidden and up while it is shown.
                int visibility = noteImageView.getVisibility()==View.GONE?View.VISIBLE:View.GONE;
                noteImageView.setVisibility(visibility);
                infoIndexImage.setImageResource(noteImageView.getVisibility()==View.GONE?
                        R.drawable.icon_tiny_arrow_down_darkgreen_v3:
                        R.drawable.icon_tiny_arrow_up_darkgreen_v3
                        );
                break;
            case R.id.mobile_index_image://展開
                // The same toggle for the mobile zone; it also updates the content description so
                // screen readers announce whether tapping will show or hide the options.
                int mobileVisibility = mobileZone.getVisibility()==View.GONE?View.VISIBLE:View.GONE;
                mobileZone.setVisibility(mobileVisibility);
                mobileIndexImage.setImageResource(mobileZone.getVisibility()==View.GONE?
                        R.drawable.icon_tiny_arrow_down_black_v3: R.drawable.icon_tiny_arrow_up_black_v3);
                mobileIndexImage.setContentDescription((mobileZone.getVisibility()==View.GONE)?"顯示選項":"隱藏選項");
                break;
            case R.id.creditcard_btn://信用卡繳費
                showCreditCardNote();
                break;
            case R.id.barcode_btn://超商條碼繳費
            {
                //載具編號頁面，填資料
                Intent intent = new Intent(PaymentMethodV3Activity.this,PaymentCarrierNo4BarCodeV3Activity.class);
                // The barcode screen receives the same forwarded extras as the launcher methods
                // above, built inline here.
                intent.putExtra("type",extras.getString("type"));
                if("case".equals(extras.getString("type")))
                {
                    intent.putExtra("data",dataMap);
                }
                else if("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type")))
                {
                    intent.putExtra("data",dataMap);
                    intent.putExtra("paymentInfo",paymentInfo);
                }
                else//others
                intent.putExtra("payList",payList);

                //prepaid
                if("prepaid".equals(extras.getString("type"))&& extras.containsKey("applNo"))
                {
                    String applNo = "";
                    if(extras.containsKey("applNo"))
                        applNo = extras.getString("applNo");
                    intent.putExtra("applNo",applNo);
                }
                startActivity(intent);
            }

                break;
            case R.id.jko_btn://街口支付繳費
                //載具編號頁面，填資料
                this.startJkoCarrierActivity();
                break;
            case R.id.pipay_btn://pi錢包繳費
                //載具編號頁面，填資料
                this.startPiPayCarrierActivity();
                break;
            case R.id.opay_btn://opay繳費
                //載具編號頁面，填資料
                this.startOPayCarrierActivity();
                break;
            case R.id.ipass_btn://一卡通繳費
                //載具編號頁面，填資料
                this.startIpassCarrierActivity();
                break;
            case R.id.qrCode_btn://QRCODE繳費
                // The event is logged before the request, so it is recorded even if the request
                // fails.
                globalVariable41.logFunctionEvent(this, "Y", "繳費", "繳費-QR CODE繳費");
            this.requestQrCode();
                break;
            case R.id.query_btn://發票查詢
                // Opens the invoice query page in the in-app WebActivity using the link loaded in
                // onCreate.
                startActivity(new Intent(PaymentMethodV3Activity.this,WebActivity.class)
                        .putExtra("title","發票號碼查詢")
                        .putExtra("url",einvoiceUrl)
                );
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Returning false never consumes the touch, so normal click handling continues.
        view.getId();
        return false;
    }

    /**
     * 顯示信用卡繳費注意事項
     */
    public final void showCreditCardNote()
    {
        // The progress dialog stays up until the callback or loginTimeOut dismisses it; the
        // request posts an empty body with the stored access token.
        progressDialog.show();
        Map postBodyMap = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "announcement/credit-card/note", globalVariable41.getStringPreference("access_token", this),
                postBodyMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap)
            {
                try {
                    // Only code 1 is acted on; any other code just dismisses the progress dialog
                    // with nothing shown.
                    int status_code = (Integer) responseMap.get("code");
                    if (status_code == 1)
                    {

                        // An empty "data" string means there is no notice, so the user goes
                        // straight to the carrier screen.
                        if(!responseMap.get("data").toString().equals(""))
                        {
                            Map dataMap = (Map) responseMap.get("data");

                            final String interrupt = dataMap.get("interrupt").toString();
                            String type = dataMap.get("type").toString();

                            final String content = dataMap.get("content").toString();
                            // Type "L" shows a notice with a server-named confirm button that
                            // opens "link" in a browser; any other type shows a plain notice whose
                            // confirm continues to payment.
                            if ("L".equals(type))
                            {

                                final String submitName = dataMap.get("submitName").toString();
                                final String link = dataMap.get("link").toString();

                                // Not cancelable, so only the dialog's buttons can close it;
                                // show() runs before the window's content is replaced by the
                                // custom layout.
                                final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(PaymentMethodV3Activity.this,R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();
                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                                dialog.getWindow().setContentView(layout);
                                TextView msgTextView = layout.findViewById(R.id.msg_textView);
                                msgTextView.setText(content);

                                LinearLayout openButton = layout.findViewById(R.id.ok_btn);
                                LinearLayout cancelButton = layout.findViewById(R.id.close_btn);
                                TextView cancelTextView = layout.findViewById(R.id.close_textView);

                                //自訂確認按鈕文字
                                TextView okTextView = layout.findViewById(R.id.ok_textView);
                                okTextView.setText(submitName);
                                cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));

                                cancelButton.setVisibility(View.VISIBLE);
                                openButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // interrupt "Y" means confirm only closes the dialog; any
                                        // other value opens the link.
                                        if(!"Y".equals(interrupt))
                                        {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            PaymentMethodV3Activity.this.startActivity(browserIntent);
                                        }
                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            else//告知
                            {
                                // In this plain notice only the confirm button is wired; interrupt
                                // "Y" stops the flow, otherwise confirm starts the carrier screen.
                                final androidx.appcompat.app.AlertDialog  dialog = new androidx.appcompat.app.AlertDialog.Builder(PaymentMethodV3Activity.this,R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();
                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                                dialog.getWindow().setContentView(layout);
                                TextView msgTextView = layout.findViewById(R.id.msg_textView);
                                msgTextView.setText(content);

                                LinearLayout openButton = layout.findViewById(R.id.ok_btn);

                                openButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        if(!"Y".equals(interrupt))
                                        {
                                            startCarrierNoActivity();

                                        }
                                    }
                                });

                            }
                        }
                        else
                        {
                            startCarrierNoActivity();
                        }
                    }
                } catch (Exception e) {
                    // Any missing key or failed cast lands here and is only logged; the progress
                    // dialog is still dismissed below.
                    Log.d(getTag(), Log.getStackTraceString(e));
                }
                // Placed after the try block so it runs on success, on a failure code and after an
                // exception.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap)
            {
                // On login timeout the only local action is hiding the progress dialog.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the customer number and name; a failure code shows the server's message, a success
     * with data carries the qrCodeString shown by showQrCodeDialog.
     */
    public final void requestQrCode()
    {
        progressDialog.show();

        Map postBodyMap = new HashMap();

        postBodyMap.put("customNo",customNo);

        postBodyMap.put("customName",customName);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/mybill/qrCode", globalVariable41.getStringPreference("access_token", this),
                postBodyMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap)
            {
                try {
                    int status_code = (Integer) responseMap.get("code");
                    if (status_code != 1)
                    {
                        globalVariable41.showSimpleErrorDialog(PaymentMethodV3Activity.this, responseMap.get("message").toString());
                    }
                    else
                    {
                        // A "data" value that prints as "null" produces no dialog at all, only the
                        // progress dismissal.
                        if(!responseMap.get("data").toString().equals("null"))
                        {
                            Map dataMap = (Map) responseMap.get("data");

                            String qrCodeString = dataMap.get("qrCodeString").toString();
                            showQrCodeDialog(qrCodeString);
                        }

                    }
                } catch (Exception e) {
                    Log.d(getTag(), Log.getStackTraceString(e));
                    // Parsing problems show a generic system error dialog instead of the server
                    // message.
                    globalVariable41.showSimpleErrorDialog(PaymentMethodV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap)
            {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Asks the server whether the bills in payList can be paid by barcode; it is called from
     * initViews, so it runs during onCreate.
     */
    public final void requestBarcode()
    {
        progressDialog.show();

        Map postBodyMap = new HashMap();

        // Sends the phone number from encrypted preferences and the device id, with blank carrier
        // and business fields, plus payList as "data".
        postBodyMap.put("phoneNo",globalVariable41.getEncryptedPreference("mmMyKey",this,true));
        postBodyMap.put("deviceId",globalVariable41.getAndroidId());
        postBodyMap.put("carrierNo","");
        postBodyMap.put("bussinessId","");

            postBodyMap.put("data",payList);

        // Hidden before the request so the button appears only after the server confirms
        // eligibility.
        barcodeButton.setVisibility(View.GONE);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/pay/show/barcode/v2", globalVariable41.getStringPreference("access_token", this),
                postBodyMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap)
            {
                try {
                    int status_code = (Integer) responseMap.get("code");
                    if (status_code != 1)
                    {
                        globalVariable41.showSimpleErrorDialog(PaymentMethodV3Activity.this, responseMap.get("message").toString());
                    }
                    else
                    {
                        HashMap dataMap = (HashMap) responseMap.get("data");

                        // The server's "result" flag alone decides visibility; true shows the
                        // button and false keeps it hidden.
                        boolean result = (boolean)dataMap.get("result");
                        barcodeButton.setVisibility(result?View.VISIBLE:View.GONE);
                    }
                } catch (Exception e) {
                    Log.d(getTag(), Log.getStackTraceString(e));
                    globalVariable41.showSimpleErrorDialog(PaymentMethodV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap)
            {
                progressDialog.dismiss();
            }
        });
    }

    public void showQrCodeDialog(final String url)
    {
        String httpUrl = url;
        httpUrl=httpUrl.replace("https","http");

        final Dialog dialog = new Dialog(PaymentMethodV3Activity.this,
                R.style.selectorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_qrcode_payment_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The dialog is centred, its width is GlobalVariable's screenWidth minus 40dp, and its
        // height wraps the content.
        window.setLayout(globalVariable41.screenWidth - globalVariable41.dpToPx(this, 40.0F),WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout cancelBtn = dialog.findViewById(R.id.close_btn);
        ImageView qrcodeImageView = dialog.findViewById(R.id.qrcode_image);

        // The QR bitmap is scaled from this activity's screenWidth and the screen size in inches;
        // the logo is then overlaid on it.
        Bitmap bitmap = globalVariable41.createScaledQrCode(httpUrl,screenWidth,globalVariable41.getScreenInches(this));
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo);
        qrcodeImageView.setImageBitmap(globalVariable41.overlayBitmap(icon,bitmap));

        TextView noting2TextView = dialog.findViewById(R.id.note2_textView);
        TextView noting3TextView = dialog.findViewById(R.id.note3_textView);
        String link3String = "可使用本公司合作之行動支付掃描此QR code繳費";

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(link3String);

        // Indices 9 to 13 (end exclusive) cover the four characters for mobile payment; tapping
        // them opens helpUrl in a browser.
        spanBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                PaymentMethodV3Activity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Calling super keeps the default link styling, such as the underline, and only
                // the colour is changed to green.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        OrderSpan numberSpan = null;
        // The marker span covers the whole first note with argument 1; the second note below uses
        // 2.
        numberSpan = new OrderSpan(1);

        // Copying the builder into a SpannableString keeps the clickable span alongside the marker
        // span.
        SpannableString customInfoString2SpannableString = new SpannableString(spanBuilder);
        customInfoString2SpannableString.setSpan(numberSpan,0, spanBuilder.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);//設定點點

        // A LinkMovementMethod must be set on this text view for the clickable span to receive
        // taps.
        noting2TextView.setText(customInfoString2SpannableString);

        //處理超連結樣式
        noting2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        OrderSpan numberSpan2 = null;
        numberSpan2 = new OrderSpan(2);

        // Second note text, marked with OrderSpan(2) across its full length.
        String note3String = "若有任何問題請撥打客服專線5550。";
        SpannableString customInfo3MessageNewsSpannableString = new SpannableString(note3String);
        customInfo3MessageNewsSpannableString.setSpan(numberSpan2,0, note3String.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);//設定點點

        noting3TextView.setText(customInfo3MessageNewsSpannableString);

        // Because the dialog is not cancelable, this close button is the only way to dismiss it.
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 取得此類別別名。
     *
     * @return                  回傳此類別別名。
     */
    public static String getTag()
    {
        // Used as the log tag in the request callbacks' exception handlers.
        return TAG;
    }
}
