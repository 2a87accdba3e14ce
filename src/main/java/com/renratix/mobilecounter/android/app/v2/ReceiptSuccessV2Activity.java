/*
 * Shows the result of one payment order whose number arrives in the intent extras. onCreate binds
 * the views in declare, then getbillsResultData posts to the pay-result endpoint. Its handler
 * stores the bill details in billsList and fills the screen through setBillResultData, which adds
 * one row per bill. For a paid settlement bill in a trial flow, that method also loads the extra
 * data and params maps and calls createPayCert. The cert button then downloads through getPayCert
 * or creates the certificate first, depending on isCreatePayCertOK. Back navigation runs
 * getRandom, which either offers a questionnaire or closes the registered dialog activities.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

public class ReceiptSuccessV2Activity extends BasicActivity implements View.OnClickListener {
	
	
	
	private static final String TAG = ReceiptSuccessV2Activity.class.getSimpleName();
	
	public ImageView back_btn,receipt_success_image,receipt_fail_image;
	public TextView title_textView,content_text1,content_text2,content_text3,content_text4,content_text5,errorMsg_textView;
	
	public GlobalVariable globalVariable;
	public Bundle bundle;
	public LinearLayout bill_layout;
	/**
	 * Both maps come from the "data" and "params" extras, and they are assigned only inside
	 * setBillResultData when a qualifying paid bill is found. createPayCert and getPayCert read
	 * them, so those calls depend on that branch having run.
	 */
	public HashMap<String,Object> paramsMap,dataMap;
	/**
	 * Assigned by the pay-result handler just before setBillResultData runs, because that method
	 * iterates it with no null check.
	 */
	public ArrayList<Map<String,Object>> billsList;
	public int width_pixel;
	/**
	 * Carrier number of the last qualifying bill, kept so the cert button can call createPayCert
	 * again with the same value.
	 */
	public String carrierNo = "";
	
	
	/**
	 * Created once in onCreate, and each request handler below dismisses it when its response or
	 * login timeout arrives.
	 */
	public Dialog progress_dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_receipt_success_v2);
		
		// The application object must be a GlobalVariable, otherwise this cast throws and the
		// screen cannot start.
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		width_pixel = globalVariable.screenWidth;
		/*
		 * ****DECLARE PART****
		 * */
		declare();
		
		/*
		 * ****CONNECT PART****
		 * */
		getbillsResultData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume sets this activity as the current context and adds it to the list that
		// finishDialogActivities later closes.
		globalVariable.activityContext = this;
		globalVariable.dialogActivities.add(this);
	}
	
	private void declare() {
		// Extras read in this class are orderNo, type, and the serializable "data" and "params"
		// maps.
		bundle = getIntent().getExtras();
		bill_layout = (LinearLayout)findViewById(R.id.bill_layout);
		title_textView = (TextView)findViewById(R.id.title_textView);
		content_text1 = (TextView)findViewById(R.id.content_text1);
		content_text2 = (TextView)findViewById(R.id.content_text2);
		content_text3 = (TextView)findViewById(R.id.content_text3);
		content_text4 = (TextView)findViewById(R.id.content_text4);
		content_text5 = (TextView)findViewById(R.id.content_text5);
		errorMsg_textView = (TextView)findViewById(R.id.errorMsg_textView);
		
		SpannableStringBuilder builder = MediaDialogUtil.spannableBuilder("\u63d0\u9192\u60a8!\u6b64\u7b46\u4ea4\u6613\u7d50\u679c\u5f85\u7e73\u8cbb\u5e73\u53f0\u56de\u61c9\uff0c\u8acb\u52ff\u91cd\u65b0\u64cd\u4f5c\uff0c\u4ea4\u6613\u6210\u529f\u5c07\u63a8\u64ad\u901a\u77e5\u3002");
		ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		// The offsets are character positions in the text above, with the end exclusive, so
		// characters 18 to 23 turn red. Any change to the text must move these bounds too.
		builder.setSpan( redSpan , 18, 24 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		// Wraps the builder in a SpannableString, which keeps the colour span set above.
		SpannableString ss = new SpannableString(builder);
		errorMsg_textView.setText(ss);
		
		receipt_success_image = (ImageView)findViewById(R.id.receipt_success_image);
		receipt_fail_image = (ImageView)findViewById(R.id.receipt_fail_image);
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		// Both the back button and the cert button route through onClick below.
		back_btn.setOnClickListener(this);
	}
	
	/**
	 * Asks the server for a questionnaire when the user leaves. A non-1 code, an empty data value
	 * or any exception ends all registered dialog activities. A data map opens the questionnaire
	 * dialog instead. A login timeout only dismisses the progress dialog and leaves the screen
	 * open.
	 */
	private void getRandom(){
		
		
		HashMap<String,Object> params = MediaDialogUtil.showProgressParams(progress_dialog);
		
		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", "/questionnaire/random/1", globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(), new RequestTaskHandler() {
					
					@Override
					public void onPostExecute(Map<String, Object> data) {
						progress_dialog.dismiss();
						try {
							// The cast unboxes the code as an Integer, so a missing or non-integer
							// code throws and falls into the catch below, which also finishes the
							// activities.
							if((int)data.get("code") != 1){
								globalVariable.finishDialogActivities();
							}else{
								// The server sends an empty string rather than a map when there is
								// no questionnaire to show.
								if(!"".equals(data.get("data"))){
									@SuppressWarnings("unchecked")
									HashMap<String,Object> dataMap = (HashMap<String,Object>)data.get("data");
									openQuestionnaire(ReceiptSuccessV2Activity.this, dataMap);
								}else{
									globalVariable.finishDialogActivities();
								}
							}
								
						} catch (Exception e) {
							globalVariable.finishDialogActivities();
							Log.getStackTraceString(e);
						}
						
						
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> data) {
						progress_dialog.dismiss();
					}
	 		
				});
	}
	/**
	 * Clears isCreatePayCertOK first, so the cert button keeps retrying creation until a response
	 * confirms it. The request merges the order number, fields from dataMap (with custNo sent as
	 * customNo), and the carrier fields from paramsMap.
	 */
	private void createPayCert(final String billCarrierNo, final boolean isDownLoad){
		isCreatePayCertOK = false;
		HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("orderNo", bundle.getString("orderNo"));
		ApplyFormHelper.copyString(dataMap, "applNo", params, "applNo");
		ApplyFormHelper.copyString(dataMap, "custNo", params, "customNo");
		ApplyFormHelper.copyString(dataMap, "needPayCert", params, "needPayCert");
		ApplyFormHelper.copyString(paramsMap, "carrierType", params, "carrierType");
		ApplyFormHelper.copyString(paramsMap, "carrierNo", params, "carrierNo");
		// For carrier type "0", the bill's own carrier replaces the one copied above. For example,
		// if paramsMap holds type "0" and carrier X while the bill carries Y, the request sends Y.
		if(paramsMap.get("carrierType").toString().equals("0")){
			params.put("carrierNo",billCarrierNo);
		}
		// paramsMap must hold the "bussinessId" key as spelled here. If it is missing, toString
		// throws before any request is sent.
		params.put("employerId", paramsMap.get("bussinessId").toString());
		
		RequestTask requestTask = MediaDialogUtil.showProgressRequestTask(progress_dialog);
		requestTask.execute("POST", "applyCase/createPayCert", globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(), new RequestTaskHandler() {
					
					@Override
					public void onPostExecute(Map<String, Object> data) {
						progress_dialog.dismiss();
						try {
							if((int)data.get("code") == 1){
								@SuppressWarnings("unchecked")
    							HashMap<String,Object> dataMap = (HashMap<String,Object>)data.get("data");
								// The flag is set only when the code is 1 and the activity's
								// dataMap field, not the response map, says "Y". isDownLoad then
								// chooses between downloading at once and showing a notice that
								// the download is ready.
								if(ReceiptSuccessV2Activity.this.dataMap.get("needPayCert").toString().equals("Y")){
									isCreatePayCertOK = true;
									if(isDownLoad){
										requestPayCert(ReceiptSuccessV2Activity.this);
									}else{
										globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,"您可立即下載繳費憑證");
									}
								}
							}else{
								globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,data.get("message").toString());
							}
								
						} catch (Exception e) {
							globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
						}
						
						
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> data) {
						progress_dialog.dismiss();
					}
	 		
				});
	}
	
	
	/**
	 * Posts applNo and customNo. On success it opens a PDF from app storage through a content URI.
	 * The progress dialog is dismissed after either outcome, since the dismiss sits after the try
	 * block.
	 */
	private void getPayCert(){
		
		HashMap<String,Object> params = MediaDialogUtil.showProgressParams(progress_dialog);
		ApplyFormHelper.copyString(dataMap, "applNo", params, "applNo");
		params.put("customNo", dataMap.get("custNo").toString());
		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", "applyCase/getPayCert", globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(), new RequestTaskHandler() {
					
					@Override
					public void onPostExecute(Map<String, Object> data) {
						try {
							if((int)data.get("code") == 1){
								// The file name comes from the request's applNo. For example,
								// applNo "A1" gives <filesDir>/A1.pdf.
								String fileName = getFilesDir().getAbsolutePath() + File.separator + params.get("applNo") + ".pdf";
								File pdfFile = new File(fileName);
								// The authority must match the package name plus ".fileprovider"
								// declared for the provider, and the file must lie under a path
								// that provider exposes.
								Uri uri = FileProvider.getUriForFile(ReceiptSuccessV2Activity.this, getPackageName()+".fileprovider", pdfFile);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// NEW_TASK lets the external viewer start in its own task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                // The content URI must carry a read grant, or the PDF viewer
				                // cannot open the file.
				                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setDataAndType(uri, "application/pdf");
								startActivity(intent);
							}else{
								globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,data.get("message").toString());
							}
								
						} catch (Exception e) {
							Log.getStackTraceString(e);
							globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
						}
						progress_dialog.dismiss();
						
						
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> data) {
						progress_dialog.dismiss();
					}
	 		
				});
	}
	/**
	 * Fetches the case list and marks isCreatePayCertOK true on any code-1 response. The returned
	 * list is cast but otherwise not used here.
	 */
	private void getCaseData() {
		isCreatePayCertOK = false;
		HashMap<String,Object> params = MediaDialogUtil.showProgressParams(progress_dialog);
		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", "api/mycase/list", globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(), new RequestTaskHandler() {
					
					@Override
					public void onPostExecute(Map<String, Object> data) {
						try {
							if((int)data.get("code") == 1){
								isCreatePayCertOK = true;
								// The server's null data arrives as a value whose text is "null",
								// so it is compared as a string.
								if(!data.get("data").toString().equals("null")){
									@SuppressWarnings("unchecked")
									ArrayList<Map<String, Object>> dataMap = (ArrayList<Map<String, Object>>)data.get("data");
									dataMap.size();
								}
							}else{
								globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,data.get("message").toString());
							}
								
						} catch (Exception e) {
							Log.getStackTraceString(e);
							globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
						}
						progress_dialog.dismiss();
						
						
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> data) {
						progress_dialog.dismiss();
					}
	 		
				});
	}
    /**
     * True after a confirmed certificate creation or a successful case-list call. onClick reads it
     * to decide whether the cert button downloads directly or creates first.
     */
    public boolean isCreatePayCertOK = false;
    public String loadingMsg = "";
    
	/**
	 * Sends the stored phone number (read through the encrypted-preference helper), the device id
	 * and the order number. Any failure ends in an error dialog and leaves the screen in its
	 * layout defaults.
	 */
	private void getbillsResultData() {

		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
		params.put("deviceId", globalVariable.getAndroidId());
		params.put("orderNo", bundle.getString("orderNo"));
		RequestTask requestTask = MediaDialogUtil.showProgressRequestTask(progress_dialog);
		requestTask.execute("POST", "api/pay/result", globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(), new RequestTaskHandler() {
					
					@Override
					public void onPostExecute(Map<String, Object> data) {
						progress_dialog.dismiss();
						try {
							if((int)data.get("code") == 1){
								@SuppressWarnings("unchecked")
								HashMap<String, Object> dataMap = (HashMap<String, Object>)data.get("data");
								// The "paid" value must be a Boolean, otherwise the cast throws
								// and the generic error dialog is shown.
								boolean p = (boolean)dataMap.get("paid");
								// This must be set before applyBillResult, because
								// setBillResultData loops over it.
								billsList = (ArrayList<Map<String, Object>>) dataMap.get("details");
								applyBillResult(ReceiptSuccessV2Activity.this, dataMap);
							}else{
								globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,data.get("message").toString());
							}
								
						} catch (Exception e) {
							Log.getStackTraceString(e);
							globalVariable.showSimpleErrorDialog(ReceiptSuccessV2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
						}
						 
						
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> data) {
						progress_dialog.dismiss();
					}
	 		
				});
	}
	
	/**
	 * Fills the header from the result map, then rebuilds one row per bill. The paid flag drives
	 * the title, the status colour, which image shows, whether the error line is visible, and
	 * whether each row's info3 zone appears.
	 */
	private void setBillResultData(final HashMap<String, Object> data){
		
		boolean isPaid = (boolean)data.get("paid");
		title_textView.setText(isPaid ? "付款成功" : "付款失敗");
        content_text5.setText(isPaid ? "成功" : "失敗");
        // When the server supplies payResultText, it replaces the success or failure word. If that
        // text is empty, the title is cleared as well.
        if ( data.containsKey("payResultText" ) ){
            content_text5.setText( data.get("payResultText" ).toString() );
            if ( "".equals( data.get("payResultText" ).toString() ) ){
                title_textView.setText("");
            }
        }
		content_text5.setTextColor(getResources().getColor(isPaid ? R.color.text_darkIndigo : R.color.text_watermelon));
		receipt_success_image.setVisibility(isPaid ? View.VISIBLE : View.GONE);
		receipt_fail_image.setVisibility(isPaid ? View.GONE : View.VISIBLE);
		errorMsg_textView.setVisibility(isPaid ? View.GONE : View.VISIBLE);
		MediaDialogUtil.setMapText(data, "msg", errorMsg_textView);
		if(!isPaid){
			errorMsg_textView.setTextColor(Color.RED);
			errorMsg_textView.setTypeface(null, Typeface.BOLD);
		}
		
		MediaDialogUtil.setMapText(data, "orderNo", content_text1);
		MediaDialogUtil.setMapText(data, "amount", content_text2);
		MediaDialogUtil.setMapText(data, "cardNo", content_text3);
		MediaDialogUtil.setMapText(data, "address", content_text4);
		
		
		// Clearing first keeps repeated calls from stacking duplicate rows.
		bill_layout.removeAllViews();
		for(final Map<String, Object> s : billsList){

			View auto = LayoutInflater.from(this).inflate(R.layout.layout_payment_result_list_v2, null);
        	TextView fee_text1 = (TextView) auto.findViewById(R.id.fee1_text);
        	TextView fee_text2 = (TextView) auto.findViewById(R.id.fee2_text);
        	final TextView fee_text3 = (TextView) auto.findViewById(R.id.fee3_text);
			final ImageView fee_image3 = (ImageView) auto.findViewById(R.id.fee3_image);

        	fee_text1.setText(s.get("item").toString());
        	fee_text2.setText(s.get("amountText").toString()+"元");
        	fee_text3.setText(s.get("carrierNo").toString());
        	// A 30-character carrier shows a fixed label and a barcode icon, and tapping it opens
        	// the three-part barcode dialog. Other carriers show their number after a prefix. For
        	// example, an 8-character "/ABC1234" gets the first prefix, while "12345" gets the
        	// donation-code prefix.
        	if(s.get("carrierNo").toString().length()==30){
        		fee_image3.setVisibility(View.VISIBLE);
        		fee_text3.setText("載具號碼");
        		fee_text3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						show(s.get("bar1").toString(),s.get("bar2").toString(),s.get("bar3").toString());
					}
				});
			}else{
        		fee_image3.setVisibility(View.GONE);
				if(s.get("carrierNo").toString().length()==8 && ApplyFormHelper.valueContains(s,"carrierNo","/")){
					fee_text3.setText("手機條碼 " + s.get("carrierNo").toString());
				}else{
					fee_text3.setText("捐贈碼 " + s.get("carrierNo").toString());
				}
			}

			LinearLayout info3_zone = (LinearLayout) auto.findViewById(R.id.info3_zone);
			info3_zone.setVisibility(isPaid?View.VISIBLE:View.GONE);
			// Runs only for a paid row whose item contains the settlement label, when the extra
			// type is "trial" or "trial-case". Every matching row reloads both maps and sends its
			// own createPayCert request, and carrierNo ends up holding the last matching row's
			// value.
			if(isPaid && ApplyFormHelper.valueContains(s, "item", "搬家結算") && ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type")))){
				cert_btn = (LinearLayout)findViewById(R.id.cert_btn);
				cert_btn.setOnClickListener(this);
                dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
                paramsMap = (HashMap<String, Object>) bundle.getSerializable("params");
				// The cert button is revealed only when needPayCert is "Y". createPayCert is still
				// called for other values, but its handler sets the ready flag only for "Y".
				if(dataMap.get("needPayCert").toString().equals("Y")) {
					cert_btn.setVisibility(View.VISIBLE);
				}
				carrierNo = s.get("carrierNo").toString();
				createPayCert(s.get("carrierNo").toString(), false);
			}

			bill_layout.addView(auto);
        	
		}
		
	}
	public LinearLayout cert_btn;
	/**
	 * Shows the three carrier segments as text and as CODE_128 images, 130x50 dp for the first and
	 * 250x50 dp for the others. The dialog is not cancelable, so it closes only through its close
	 * or invoice button.
	 */
	public void show(String bar1, String bar2, String bar3) {
		final Dialog dialog = new Dialog(ReceiptSuccessV2Activity.this, R.style.selectorDialog);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_carrierno_barcode_dialog);
		LinearLayout close_btn = (LinearLayout)dialog.findViewById(R.id.close_btn);
		LinearLayout invoice_btn = (LinearLayout)dialog.findViewById(R.id.invoice_btn);
		TextView title = ((TextView) dialog.findViewById(R.id.title));
		TextView barcode1_textView = ((TextView) dialog.findViewById(R.id.barcode1_textView));
		barcode1_textView.setText(bar1+"\n載具類別(6位)");
		TextView barcode2_textView = ((TextView) dialog.findViewById(R.id.barcode2_textView));
		barcode2_textView.setText(bar2+"\n年期別(5位)載具流水號(10位)");
		TextView barcode3_textView = ((TextView) dialog.findViewById(R.id.barcode3_textView));
		barcode3_textView.setText(bar3+"\n檢核碼(15位)");
		ImageView barcode1_image = ((ImageView) dialog.findViewById(R.id.barcode1_image));
		ImageView barcode2_image = ((ImageView) dialog.findViewById(R.id.barcode2_image));
		ImageView barcode3_image = ((ImageView) dialog.findViewById(R.id.barcode3_image));
		barcode1_image.setImageBitmap(globalVariable.createQrCodeBitmap(bar1, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 130), globalVariable.dpToPx(this, 50)));
		barcode2_image.setImageBitmap(globalVariable.createQrCodeBitmap(bar2, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250), globalVariable.dpToPx(this, 50)));
		barcode3_image.setImageBitmap(globalVariable.createQrCodeBitmap(bar3, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250), globalVariable.dpToPx(this, 50)));
		// 关闭按钮的点击事件
		close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		// The invoice button passes the second and third segments to WebActivity as code2 and
		// code3, together with a title and the page URL.
		invoice_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ReceiptSuccessV2Activity.this, WebActivity.class)
						.putExtra("title", "載具歸戶")
						.putExtra("code2", bar2)
						.putExtra("code3", bar3)
						.putExtra("url", "https://einvoice.example/einvoice/post1");
				startActivity(intent);
			}
		});
		dialog.show();
	}
	public static final int ZERO = 0;
    /**
     * The dialog is not cancelable, so the user must press send or close, and both buttons end the
     * registered dialog activities. Send first opens the questionnaire detail screen with the data
     * map.
     */
    private void showQuestionnaireDialog(final HashMap<String, Object> dataMap) {
		
		// This is the same application object as the field, re-read into a final local so the
		// click listeners can capture it.
		final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
		final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去標題要放在setContentView前面
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_questionnaire_dialog);
		
		Window window = dialog.getWindow();
		LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;//設定 Dialog 的位置(置中)
		window.setAttributes(lp);
		// The width is the display width minus 40 dp. For example, a 1080 px display at density 3
		// gives 1080 - 120 = 960 px.
		window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), LayoutParams.WRAP_CONTENT);
		TextView title1_textView = (TextView) dialog.findViewById(R.id.title1_textView);
		MediaDialogUtil.setMapTexts(dataMap, "subject", title1_textView,"description",(TextView)dialog.findViewById(R.id.title3_textView));
		TextView send_btn_textView = (TextView) dialog.findViewById(R.id.send_btn_textView);
		LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
		
		LinearLayout send_btn = (LinearLayout) dialog.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putSerializable("dataMap", dataMap);
				
				Intent intent = new Intent(ReceiptSuccessV2Activity.this, QuestionnaireDetailActivity.class);
				intent.putExtras(bundle);
				// Besides the serialized map, every entry is also copied into the intent as its
				// own extra under the same key.
				for (String key : dataMap.keySet()) {
					MediaDialogUtil.putMapExtra(dataMap, key, intent, key);
				}
				ReceiptSuccessV2Activity.this.startActivity(intent);
				// Finishing after startActivity closes this screen and the other registered ones,
				// so the detail screen is what remains.
				globalVariable.finishDialogActivities();
			}
		});
		
		close_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				globalVariable.finishDialogActivities();
			}
		});
		dialog.show();
		
	}
	
	
	@Override
	public void onBackPressed() {
		getRandom();
	}

    /**
     * These static helpers forward to the private instance methods and are called from the
     * anonymous request handlers through ReceiptSuccessV2Activity.this.
     */
    public static void requestPayCert(ReceiptSuccessV2Activity receiptSuccessV2Activity) { receiptSuccessV2Activity.getPayCert(); }

    public static void applyBillResult(ReceiptSuccessV2Activity receiptSuccessV2Activity, HashMap map) { receiptSuccessV2Activity.setBillResultData( map); }

    public static void openQuestionnaire(ReceiptSuccessV2Activity receiptSuccessV2Activity, HashMap map) { receiptSuccessV2Activity.showQuestionnaireDialog( map); }

	@Override
	public void onClick(View view) {
		String type = bundle.getString("type");
		switch (view.getId()) {
			case R.id.back_btn:
				getRandom();
				break;

			case R.id.cert_btn:
				// When a certificate is already confirmed, the button downloads it at once.
				// Otherwise it creates the certificate with the download flag set, and a
				// successful create then calls requestPayCert.
				if(isCreatePayCertOK){
					getPayCert();
				}else{
					createPayCert(carrierNo,true);
				}
				break;

			default:
				break;
		}
		
	}
}
