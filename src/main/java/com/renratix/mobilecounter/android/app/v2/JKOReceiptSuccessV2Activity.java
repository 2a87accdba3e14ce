/*
 * Shows the outcome of a payment whose order number was saved in preferences under jko_orderNo:
 * onCreate posts that order to api/pay/result and the reply fills the success or failure header
 * and one inflated row per bill detail. Every server call passes an Object[] of method, path,
 * access token, params, application context and a RequestTaskHandler to a request task, and the
 * handler runs with the reply map and checks its "code" entry. A settled row of a qualifying case
 * can request a payment certificate: createPayCert must succeed, setting isCreatePayCertOK, before
 * getPayCert opens the PDF. Back leads to a questionnaire lookup, and onDestroy clears the jko_*
 * preferences this screen read.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class JKOReceiptSuccessV2Activity extends BasicActivity
  implements View.OnClickListener
{
  public static final int defaultCode = 0;
  private static final String TAG = "JKOReceiptSuccessV2Activity";
  public ImageView back_btn;
  public LinearLayout bill_layout;
  /**
   * Filled from the "details" list of the pay/result reply before setBillResultData runs, since
   * that method builds its rows from this field.
   */
  public ArrayList<Map<String, Object>> billsList;
  public LinearLayout cert_btn;
  public TextView content_text1;
  public TextView content_text2;
  public TextView content_text3;
  public TextView content_text4;
  public TextView content_text5;
  public TextView errorMsg_textView;
  public GlobalVariable globalVariable;
  /**
   * True only after a createPayCert reply with code 1 while jko_needPayCert is "Y", or after a
   * successful case-list reply; every new request resets it to false first, so a failed attempt
   * makes the next cert_btn click create the certificate again instead of downloading.
   */
  public boolean isCreatePayCertOK = false;
  public String loadingMsg = "";
  public Dialog progress_dialog;
  public ImageView receipt_fail_image;
  public ImageView receipt_success_image;
  public TextView title_textView;
  public int width_pixel;
  /**
   * Carrier number of the row that enabled cert_btn, kept so a later click can retry createPayCert
   * with the same value.
   */
  public String carrierNo = "";
  public String orderNo = "";

  /**
   * Builds the request from the jko_* preferences, posts it to applyCase/createPayCert and, on
   * success, either starts the download chain (isDownload true, from a click) or only tells the
   * user the certificate can now be downloaded (isDownload false, from building the rows).
   */
  private void createPayCert(String carrierNumber, final boolean isDownload)
  {
    this.isCreatePayCertOK = false;
    HashMap params = new HashMap();
    params.put("orderNo", this.globalVariable.getStringPreference("jko_orderNo", this));
    params.put("applNo", this.globalVariable.getStringPreference("jko_applNo", this));
    params.put("customNo", this.globalVariable.getStringPreference("jko_customNo", this));
    params.put("needPayCert", this.globalVariable.getStringPreference("jko_needPayCert", this));
    params.put("carrierType", this.globalVariable.getStringPreference("jko_carrierType", this));
    params.put("carrierNo", this.globalVariable.getStringPreference("jko_carrierNo", this));
    // Carrier type "0" swaps the stored carrier number for the one passed in, for example the
    // carrierNo of the bill row; other types keep the stored preference value.
    if (this.globalVariable.getStringPreference("jko_carrierType", this).equals("0"))
      params.put("carrierNo", carrierNumber);
    params.put("employerId", this.globalVariable.getStringPreference("jko_bussinessId", this));
    params.toString();
    ScreenSnippets.showThenNewRequest(this.progress_dialog).execute(new Object[] { "POST", "applyCase/createPayCert", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
    {
      public void loginTimeOut(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }

      public void onPostExecute(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
        try
        {
          // A reply without "code" fails the unboxing with a NullPointerException, which the catch
          // below turns into the generic error dialog.
          if (((Integer)result.get("code")).intValue() != 1)
          {
            JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, result.get("message").toString());
            return;
          }
          HashMap data = (HashMap)result.get("data");
          // If the case does not need a certificate, a successful reply does nothing beyond
          // closing the progress dialog, and the flag stays false.
          if (JKOReceiptSuccessV2Activity.this.globalVariable.getStringPreference("jko_needPayCert", JKOReceiptSuccessV2Activity.this).equals("Y"))
          {
            JKOReceiptSuccessV2Activity.this.isCreatePayCertOK = true;
            if (isDownload)
            {
              JKOReceiptSuccessV2Activity.requestPayCert(JKOReceiptSuccessV2Activity.this);
              return;
            }
            JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, "您可立即下載繳費憑證");
            return;
          }
        }
        catch (Exception e)
        {
          JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, JKOReceiptSuccessV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
        }
      }
    } });
  }

  /**
   * Binds the layout views and sets the default reminder text; it must run before any request
   * handler, because setBillResultData writes into these views.
   */
  private void declare()
  {
    this.bill_layout = ((LinearLayout)findViewById(R.id.bill_layout));
    this.title_textView = ((TextView)findViewById(R.id.title_textView));
    this.content_text1 = ((TextView)findViewById(R.id.content_text1));
    this.content_text2 = ((TextView)findViewById(R.id.content_text2));
    this.content_text3 = ((TextView)findViewById(R.id.content_text3));
    this.content_text4 = ((TextView)findViewById(R.id.content_text4));
    this.content_text5 = ((TextView)findViewById(R.id.content_text5));
    this.errorMsg_textView = ((TextView)findViewById(R.id.errorMsg_textView));
    SpannableStringBuilder reminder = ScreenSnippets.newSpannableBuilder("提醒您!此筆交易結果待繳費平台回應，請勿重新操作，交易成功將推播通知。");
    // show part of the reminder in red
    reminder.setSpan(new ForegroundColorSpan(-65536), 18, 24, 33);
    SpannableString reminderText = new SpannableString(reminder);
    this.errorMsg_textView.setText(reminderText);
    this.receipt_success_image = ((ImageView)findViewById(R.id.receipt_success_image));
    this.receipt_fail_image = ((ImageView)findViewById(R.id.receipt_fail_image));
    this.back_btn = ((ImageView)findViewById(R.id.back_btn));
    this.back_btn.setOnClickListener(this);
  }

  /**
   * Posts to api/mycase/list and, on code 1, marks the certificate as created; the progress dialog
   * is dismissed after the try block, so both the success and the error path close it.
   */
  private void getCaseData()
  {
    this.isCreatePayCertOK = false;
    HashMap params = ScreenSnippets.showThenNewParams(this.progress_dialog);
    new RequestTask().execute(new Object[] { "POST", "api/mycase/list", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
    {
      public void loginTimeOut(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }

      public void onPostExecute(Map<String, Object> result)
      {
        try
        {
          if (((Integer)result.get("code")).intValue() != 1)
          {
            JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, result.get("message").toString());
          }
          else
          {
            JKOReceiptSuccessV2Activity.this.isCreatePayCertOK = true;
            if (!result.get("data").toString().equals("null"))
              ((ArrayList)result.get("data")).size();
          }
        }
        catch (Exception e)
        {
          Log.getStackTraceString(e);
          JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, JKOReceiptSuccessV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
        }
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }
    } });
  }

  /**
   * Asks applyCase/getPayCert for the certificate of the stored application and opens
   * <filesDir>/<applNo>.pdf in an external PDF viewer.
   */
  private void getPayCert()
  {
    // Declared final because the reply handler reads applNo back from this map to build the file
    // name.
    final HashMap params = ScreenSnippets.showThenNewParams(this.progress_dialog);
    params.put("applNo", this.globalVariable.getStringPreference("jko_applNo", this));
    params.put("customNo", this.globalVariable.getStringPreference("jko_customNo", this));
    new RequestTask().execute(new Object[] { "POST", "applyCase/getPayCert", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
    {
      public void loginTimeOut(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }

      public void onPostExecute(Map<String, Object> result)
      {
        try
        {
          if (((Integer)result.get("code")).intValue() != 1)
          {
            JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, result.get("message").toString());
          }
          else
          {
            // With applNo "A123" the viewer is pointed at files/A123.pdf inside the app's private
            // storage.
            File certFile = new File(JKOReceiptSuccessV2Activity.this.getFilesDir().getAbsolutePath() + File.separator + String.valueOf(params.get("applNo")) + ".pdf");
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException when the path is outside the provider's configured paths,
            // and that exception lands in the generic error dialog below.
            Uri certUri = FileProvider.getUriForFile(JKOReceiptSuccessV2Activity.this, JKOReceiptSuccessV2Activity.this.getPackageName() + ".fileprovider", certFile);
            Intent viewIntent = new Intent("android.intent.action.VIEW");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            viewIntent.setFlags(268435456);
            // Flag 1 (FLAG_GRANT_READ_URI_PERMISSION) lets the viewer read the content URI.
            viewIntent.addFlags(1);
            viewIntent.setDataAndType(certUri, "application/pdf");
            JKOReceiptSuccessV2Activity.this.startActivity(viewIntent);
          }
        }
        catch (Exception e)
        {
          Log.getStackTraceString(e);
          JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, JKOReceiptSuccessV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
        }
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }
    } });
  }

  /**
   * Runs on every way back out of the screen: it asks /questionnaire/random/1 for a questionnaire,
   * shows it when one is returned, and otherwise calls finishDialogActivities.
   */
  private void getRandom()
  {
    HashMap params = ScreenSnippets.showThenNewParams(this.progress_dialog);
    new RequestTask().execute(new Object[] { "POST", "/questionnaire/random/1", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
    {
      public void loginTimeOut(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }

      public void onPostExecute(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
        try
        {
          if (((Integer)result.get("code")).intValue() == 1)
          {
            Objects.toString(result.get("data"));
            // An empty-string "data" means no questionnaire is pending, so control falls through
            // to finishDialogActivities; any other value is cast to a map, and a reply of the
            // wrong shape throws into the catch, which also finishes.
            if (!"".equals(result.get("data")))
            {
              HashMap questionnaire = (HashMap)result.get("data");
              JKOReceiptSuccessV2Activity.openQuestionnaire(JKOReceiptSuccessV2Activity.this, questionnaire);
              return;
            }
          }
          JKOReceiptSuccessV2Activity.this.globalVariable.finishDialogActivities();
        }
        catch (Exception e)
        {
          JKOReceiptSuccessV2Activity.this.globalVariable.finishDialogActivities();
          Log.getStackTraceString(e);
        }
      }
    } });
  }

  /**
   * Sends the phone number from the encrypted preference, the Android ID and the order number to
   * api/pay/result, then passes the reply's "data" map to setBillResultData.
   */
  private void getbillsResultData()
  {
    HashMap params = new HashMap();
    params.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
    params.put("deviceId", this.globalVariable.getAndroidId());
    params.put("orderNo", this.orderNo);
    ScreenSnippets.showThenNewRequest(this.progress_dialog).execute(new Object[] { "POST", "api/pay/result", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
    {
      public void loginTimeOut(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
      }

      public void onPostExecute(Map<String, Object> result)
      {
        JKOReceiptSuccessV2Activity.this.progress_dialog.dismiss();
        try
        {
          if (((Integer)result.get("code")).intValue() != 1)
          {
            JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, result.get("message").toString());
            return;
          }
          HashMap billData = (HashMap)result.get("data");
          ((Boolean)billData.get("paid")).booleanValue();
          // Must be assigned before showBillResult: a reply without "details" leaves billsList
          // null, the row loop throws, and the catch shows the generic error.
          JKOReceiptSuccessV2Activity.this.billsList = ((ArrayList)billData.get("details"));
          JKOReceiptSuccessV2Activity.showBillResult(JKOReceiptSuccessV2Activity.this, billData);
          return;
        }
        catch (Exception e)
        {
          Log.getStackTraceString(e);
          JKOReceiptSuccessV2Activity.this.globalVariable.showSimpleErrorDialog(JKOReceiptSuccessV2Activity.this, JKOReceiptSuccessV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
        }
      }
    } });
  }

  /**
   * Switches the header, status text, icons and error line between paid and unpaid, fills the
   * summary fields from the reply map, and rebuilds one row per bill in billsList.
   */
  private void setBillResultData(HashMap<String, Object> billData)
  {
    boolean paid = ((Boolean)billData.get("paid")).booleanValue();
    this.title_textView.setText(paid ? "付款成功" : "付款失敗");
    this.content_text5.setText(paid ? "成功" : "失敗");
    // Paid shows "成功" in the indigo color, unpaid shows "失敗" in the watermelon color; a missing
    // "paid" key throws during unboxing.
    this.content_text5.setTextColor(getResources().getColor(paid ? R.color.text_darkIndigo : R.color.text_watermelon));
    // 0 is VISIBLE and 8 is GONE, so exactly one of the two icons shows, and the message line
    // shows only when the payment failed.
    this.receipt_success_image.setVisibility(paid ? 0 : 8);
    this.receipt_fail_image.setVisibility(paid ? 8 : 0);
    this.errorMsg_textView.setVisibility(paid ? 8 : 0);
    ScreenSnippets.setTextFromMap(billData, "msg", this.errorMsg_textView);
    if (!paid)
    {
      // An unpaid result shows its message in red (-65536) and bold (style 1).
      this.errorMsg_textView.setTextColor(-65536);
      this.errorMsg_textView.setTypeface(null, 1);
    }
    ScreenSnippets.setTextFromMap(billData, "orderNo", this.content_text1);
    ScreenSnippets.setTextFromMap(billData, "amount", this.content_text2);
    ScreenSnippets.setTextFromMap(billData, "cardNo", this.content_text3);
    ScreenSnippets.setTextFromMap(billData, "address", this.content_text4);
    // Clears earlier rows so that running this method again does not duplicate them.
    this.bill_layout.removeAllViews();
    for (final Map bill : this.billsList)
    {
      View itemView = LayoutInflater.from(this).inflate(R.layout.layout_payment_result_list_v2, null);
      ((TextView)itemView.findViewById(R.id.fee1_text)).setText(bill.get("item").toString());
      ((TextView)itemView.findViewById(R.id.fee2_text)).setText(bill.get("amountText").toString() + "元");
      TextView carrierTextView = (TextView)itemView.findViewById(R.id.fee3_text);
      carrierTextView.setText(bill.get("carrierNo").toString());
      ImageView carrierImageView = (ImageView)itemView.findViewById(R.id.fee3_image);
      // a 30-character carrier number opens the barcode dialog
      if (bill.get("carrierNo").toString().length() == 30)
      {
        carrierImageView.setVisibility(0);
        carrierTextView.setText("載具號碼");
        carrierTextView.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            JKOReceiptSuccessV2Activity.this.show(bill.get("bar1").toString(), bill.get("bar2").toString(), bill.get("bar3").toString());
          }
        });
      }
      else
      {
        carrierImageView.setVisibility(8);
        // An 8-character number for which the "/" check in containsText passes, such as
        // "/ABC+123", gets the mobile-barcode label; any other number of a length other than 30
        // gets the donation-code label.
        if ((bill.get("carrierNo").toString().length() == 8) && (ApplyFormHelper.containsText(bill, "carrierNo", "/")))
          carrierTextView.setText("手機條碼 " + bill.get("carrierNo").toString());
        else
          carrierTextView.setText("捐贈碼 " + bill.get("carrierNo").toString());
      }
      ((LinearLayout)itemView.findViewById(R.id.info3_zone)).setVisibility(paid ? 0 : 8);
      // The certificate button appears only for a paid row whose item passes the "搬家結算" check
      // while jko_type is "trial" or "trial-case"; cert_btn is looked up in the activity layout,
      // not in the row.
      if ((paid) && (ApplyFormHelper.containsText(bill, "item", "搬家結算")) && (("trial".equals(this.globalVariable.getStringPreference("jko_type", this))) || ("trial-case".equals(this.globalVariable.getStringPreference("jko_type", this)))))
      {
        this.cert_btn = ((LinearLayout)findViewById(R.id.cert_btn));
        this.cert_btn.setOnClickListener(this);
        if (this.globalVariable.getStringPreference("jko_needPayCert", this).equals("Y"))
          this.cert_btn.setVisibility(0);
        this.carrierNo = bill.get("carrierNo").toString();
        // Each qualifying row sends its own createPayCert request with isDownload false, and
        // carrierNo keeps the value of the last such row.
        createPayCert(bill.get("carrierNo").toString(), false);
      }
      this.bill_layout.addView(itemView);
    }
  }

  /**
   * Shows a fixed, non-cancelable questionnaire prompt; sending opens QuestionnaireDetailActivity
   * with the data, and both buttons end with finishDialogActivities.
   */
  private void showQuestionnaireDialog(final HashMap<String, Object> dataMap)
  {
    final GlobalVariable appVariable = (GlobalVariable)getApplicationContext();
    final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
    // Feature 1 is FEATURE_NO_TITLE, gravity 17 centers the window, and the width is the display
    // width minus 40dp with the height set to WRAP_CONTENT (-2).
    dialog.requestWindowFeature(1);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.layout_questionnaire_dialog);
    Window dialogWindow = dialog.getWindow();
    WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
    layoutParams.gravity = 17;
    dialogWindow.setAttributes(layoutParams);
    dialogWindow.setLayout(GlobalVariable.getDisplayWidth(this) - appVariable.dpToPx(this, 40.0F), -2);
    ScreenSnippets.setTextsFromMap(dataMap, "subject", (TextView)dialog.findViewById(R.id.title1_textView), "description", (TextView)dialog.findViewById(R.id.title3_textView));
    TextView sendTextView = (TextView)dialog.findViewById(R.id.send_btn_textView);
    LinearLayout closeButton = (LinearLayout)dialog.findViewById(R.id.close_btn);
    ((LinearLayout)dialog.findViewById(R.id.send_btn)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dialog.dismiss();
        Bundle bundle = new Bundle();
        // The whole map travels as a Serializable under "dataMap", and the loop below also copies
        // each entry as a separate extra under its own key.
        bundle.putSerializable("dataMap", dataMap);
        Intent detailIntent = new Intent(JKOReceiptSuccessV2Activity.this, QuestionnaireDetailActivity.class);
        detailIntent.putExtras(bundle);
        Iterator<String> keyIterator = dataMap.keySet().iterator();
        while (keyIterator.hasNext())
        {
          String key = keyIterator.next();
          ScreenSnippets.putExtraText(dataMap, key, detailIntent, key);
        }
        JKOReceiptSuccessV2Activity.this.startActivity(detailIntent);
        appVariable.finishDialogActivities();
      }
    });
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dialog.dismiss();
        appVariable.finishDialogActivities();
      }
    });
    dialog.show();
  }

  /**
   * Static entry point that the reply handlers call to start the certificate download on the given
   * activity.
   */
  public static void requestPayCert(JKOReceiptSuccessV2Activity activity)
  {
    activity.getPayCert();
  }

  /**
   * Static entry point that the pay/result handler calls to render the reply on the given
   * activity.
   */
  public static void showBillResult(JKOReceiptSuccessV2Activity activity, HashMap billData)
  {
    activity.setBillResultData(billData);
  }

  /**
   * Static entry point that the questionnaire handler calls to show the prompt on the given
   * activity.
   */
  public static void openQuestionnaire(JKOReceiptSuccessV2Activity activity, HashMap dataMap)
  {
    activity.showQuestionnaireDialog(dataMap);
  }

  private void checkApplink() {
    Uri appLinkUri = getIntent().getData();
    Objects.toString(appLinkUri);
    if (appLinkUri != null) {
      appLinkUri.getQuery();
      appLinkUri.toString();
      appLinkUri.toString();
      appLinkUri.getScheme();
      appLinkUri.getHost();
      appLinkUri.getPort();
      appLinkUri.getPath();
      appLinkUri.getPathSegments();
      appLinkUri.getQueryParameter("error_code");
      appLinkUri.getQueryParameter("error_message");
      appLinkUri.getQueryParameter("sp_ticket");
      appLinkUri.getQueryParameter("rtn_val");
    }
  }

  /**
   * Removes the jko_* keys that createPayCert reads, including jko_orderNo, so a later instance
   * finds no order and skips the pay/result request.
   */
  private void removeJkoData()
  {
    this.globalVariable.removePreference("jko_orderNo", this);
    this.globalVariable.removePreference("jko_applNo", this);
    this.globalVariable.removePreference("jko_customNo", this);
    this.globalVariable.removePreference("jko_needPayCert", this);
    this.globalVariable.removePreference("jko_carrierType", this);
    this.globalVariable.removePreference("jko_carrierNo", this);
    this.globalVariable.removePreference("jko_bussinessId", this);
  }

  /**
   * Does not call super.onBackPressed(); leaving the screen depends on getRandom's reply handling.
   */
  public void onBackPressed()
  {
    getRandom();
  }

  /**
   * For cert_btn, an already created certificate is downloaded at once; otherwise createPayCert
   * runs with isDownload true and downloads after a successful reply.
   */
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.back_btn)
    {
      getRandom();
    }
    else if (id == R.id.cert_btn)
    {
      if (this.isCreatePayCertOK)
      {
        getPayCert();
        return;
      }
      createPayCert(this.carrierNo, true);
    }
  }

  /**
   * Order matters here: the progress dialog must exist before any request, and declare() must bind
   * the views before the pay/result reply can fill them.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Feature 1 removes the title bar and flag 1024 is FLAG_FULLSCREEN.
    requestWindowFeature(1);
    getWindow().setFlags(1024, 1024);
    setContentView(R.layout.activity_receipt_success_v2);
    this.globalVariable = ((GlobalVariable)getApplicationContext());
    this.progress_dialog = this.globalVariable.createProgressDialog(this, this.progress_dialog);
    this.width_pixel = this.globalVariable.screenWidth;
    declare();
    this.orderNo = this.globalVariable.getStringPreference("jko_orderNo", this);
    // With a null or empty order number no request is made, and the screen keeps its layout
    // defaults and the reminder text.
    if ((this.orderNo != null) && (!"".equals(this.orderNo)))
      getbillsResultData();
    checkApplink();
  }

  public void onDestroy()
  {
    super.onDestroy();
    removeJkoData();
  }

  public void onResume()
  {
    super.onResume();
    // Registers this activity as the current context and adds it to dialogActivities on every
    // resume; the exit paths in getRandom and the questionnaire dialog call
    // finishDialogActivities.
    this.globalVariable.activityContext = this;
    this.globalVariable.dialogActivities.add(this);
  }

  /**
   * Shows the three parts of a 30-character carrier number as CODE_128 barcodes with captions; the
   * invoice button opens WebActivity with bar2 and bar3 as "code2" and "code3".
   */
  public void show(String bar1, final String bar2, final String bar3)
  {
    final Dialog dialog = new Dialog(this, R.style.selectorDialog);
    dialog.setCancelable(false);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_carrierno_barcode_dialog);
    LinearLayout closeButton = (LinearLayout)dialog.findViewById(R.id.close_btn);
    LinearLayout invoiceButton = (LinearLayout)dialog.findViewById(R.id.invoice_btn);
    TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
    ((TextView)dialog.findViewById(R.id.barcode1_textView)).setText(bar1 + "\n載具類別(6位)");
    ((TextView)dialog.findViewById(R.id.barcode2_textView)).setText(bar2 + "\n年期別(5位)載具流水號(10位)");
    ((TextView)dialog.findViewById(R.id.barcode3_textView)).setText(bar3 + "\n檢核碼(15位)");
    ImageView barcode1Image = (ImageView)dialog.findViewById(R.id.barcode1_image);
    ImageView barcode2Image = (ImageView)dialog.findViewById(R.id.barcode2_image);
    ImageView barcode3Image = (ImageView)dialog.findViewById(R.id.barcode3_image);
    // The first barcode is drawn at 130x50dp, and the second and third at 250x50dp to fit their
    // longer content.
    barcode1Image.setImageBitmap(this.globalVariable.createQrCodeBitmap(bar1, BarcodeFormat.CODE_128, this.globalVariable.dpToPx(this, 130.0F), this.globalVariable.dpToPx(this, 50.0F)));
    barcode2Image.setImageBitmap(this.globalVariable.createQrCodeBitmap(bar2, BarcodeFormat.CODE_128, this.globalVariable.dpToPx(this, 250.0F), this.globalVariable.dpToPx(this, 50.0F)));
    barcode3Image.setImageBitmap(this.globalVariable.createQrCodeBitmap(bar3, BarcodeFormat.CODE_128, this.globalVariable.dpToPx(this, 250.0F), this.globalVariable.dpToPx(this, 50.0F)));
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dialog.dismiss();
      }
    });
    dialog.show();
    invoiceButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dialog.dismiss();
        Intent webIntent = new Intent(JKOReceiptSuccessV2Activity.this, WebActivity.class);
        webIntent.putExtra("title", "載具歸戶");
        webIntent.putExtra("code2", bar2);
        webIntent.putExtra("code3", bar3);
        webIntent.putExtra("url", "https://einvoice.example/einvoice/post1");
        JKOReceiptSuccessV2Activity.this.startActivity(webIntent);
      }
    });
    dialog.show();
  }
}
