/*
 * Shows the bills of one customer account passed in the "dataMap" extra, lets the user tick which
 * bills to pay, keeps a running total, and hands the ticked bills to PaymentMethodV2Activity.
 * onCreate reads the extras, declare binds the views and fills the account fields, and setBillData
 * then builds one row per bill, marks every bill map "isChecked" true and picks the notice text.
 * caltotalAmt recomputes the total from those flags after each change. onClick checks the
 * agreement box and the selection before starting the next screen with the flagged maps.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Selection state lives in the bill maps themselves: the "isChecked" key is written into the maps
 * of dataMap's "bills" list, so the dataMap extra sent on also carries these flags.
 */
public class PaymentV2BillDetailActivity extends BasicActivity implements OnClickListener {
	//畫面
	public Dialog progress_dialog;	
	
	public ImageView back_btn;
	public TextView title_textView;
	public TextView customNo_textView;
	public TextView custAddr_textView;
	public TextView custName_textView;
	public LinearLayout payment_btn; 
	
	public LinearLayout bill_layout;
	public LinearLayout fyrpe_info;
	
	public CheckBox status_checkbox;
	public TextView note_title_textView;
	
	//內容
	public TextView tab_textView2;//總計
	
	/**
	 * Sum of "amount" over bills whose "isChecked" is true, rebuilt from zero by caltotalAmt and
	 * sent on as the "totalAmt" extra.
	 */
	public int totalAmt = 0;//選取帳單金額總計
	/**
	 * Set once any bill has type "F" and never reset; when row 0 is built it reflects only the
	 * first bill, because later bills are not read yet.
	 */
	public boolean hasFtype = false;//是否有未復電帳單
	
	//資料
	public Bundle bundle;
	
	public GlobalVariable globalVariable;
	
	public HashMap<String, Object> dataMap;//戶號資訊
	/**
	 * Same list object as dataMap's "bills" entry, not a copy.
	 */
	public ArrayList<Map<String,Object>> billsList;
	
	private static final String TAG = PaymentV2BillDetailActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//全螢幕顯示，隱藏狀態
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_payment_bill_detail);

		bundle = this.getIntent().getExtras();
		
		declare();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shared list is emptied and refilled on each resume, so it holds only this activity
		// while it is in front.
		globalVariable.dialogActivities.clear();
		globalVariable.dialogActivities.add(this);
	}
	
	private void declare() {
		//取得GlobleVariable
		globalVariable = (GlobalVariable)getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(PaymentV2BillDetailActivity.this, progress_dialog);		
		
		// declare needs a "dataMap" extra; without it dataMap is null and the get calls below
		// throw.
		dataMap = (HashMap<String, Object>)bundle.getSerializable("dataMap");//所選戶號戶資
		
		title_textView = (TextView)findViewById(R.id.title_textView);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		
		customNo_textView = (TextView)findViewById(R.id.customNo_textView);
		custAddr_textView = (TextView)findViewById(R.id.custAddr_textView);
		custName_textView = (TextView)findViewById(R.id.custName_textView);
		
		back_btn.setOnClickListener(this);
				
		android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "customNo", customNo_textView);		
		
		// An empty nickname for this customer number falls back to the map's "name" value.
		String eleNickName = InputValidator.getElectricNameByNumber(dataMap.get("customNo").toString(),PaymentV2BillDetailActivity.this);
		
		if (eleNickName.length() != 0){
			custName_textView.setText(eleNickName);				
		}else{
			custName_textView.setText(dataMap.get("name").toString());
		}
		// The mask calls come after each text is set, so they act on the final name and address.
		globalVariable.maskMiddleTextView(custName_textView);
		android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "address", custAddr_textView);
		globalVariable.maskTextView(custAddr_textView);
		
		payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
		payment_btn.setOnClickListener(this);
		
		tab_textView2 = ((TextView) findViewById(R.id.tab_textView2));
		bill_layout = ((LinearLayout) findViewById(R.id.bill_layout));
		fyrpe_info = ((LinearLayout) findViewById(R.id.fyrpe_info));
		
		status_checkbox = findViewById(R.id.status_checkbox_22);
		note_title_textView = ((TextView) findViewById(R.id.note_title_textView));
		
		// Placeholder zero; caltotalAmt at the end of setBillData overwrites it.
		tab_textView2.setText(totalAmt+"");
		
		setBillData();
	}
	
	private void setBillData() {
		
		billsList = (ArrayList<Map<String, Object>>) dataMap.get("bills");
		
		status_checkbox.getVisibility();
		
		// Rows are cleared and the agreement box and note title hidden first; the two-bill and "F"
		// branches below re-show only what they need.
		bill_layout.removeAllViews();
		status_checkbox.setVisibility(View.GONE);
		note_title_textView.setVisibility(View.GONE);
		status_checkbox.getVisibility();
		
		for (int i=0; i<billsList.size(); i++) {
			final Map data = billsList.get(i);
			
			if (android.support.v4.media.ScreenSnippets.textEquals(data, "type", "F")) {
				hasFtype = true;
			}
			
			// Every bill starts selected, matching the setChecked(true) on its row checkbox.
			data.put("isChecked", Boolean.TRUE);
			
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View view = layoutInflater.inflate(R.layout.layout_payment_list_single_v2, null);
			
			// chargeDate needs at least five characters, since substring(3, 5) below throws on a
			// shorter string.
			String chargeDate = data.get("chargeDate").toString();
			StringBuilder chargeDateBuilder = new StringBuilder();
			ApplyFormHelper.appendSegment(chargeDate, 0, 3, chargeDateBuilder, "/");
			((TextView) view.findViewById(R.id.fee1_text)).setText(chargeDateBuilder.append(chargeDate.substring(3, 5)).append("").toString());
			((TextView) view.findViewById(R.id.fee11_text)).setText(data.get("period").toString());
			((TextView) view.findViewById(R.id.fee2_text)).setText(data.get("typeText").toString());
			((TextView) view.findViewById(R.id.fee3_text)).setText(""+data.get("amountText").toString());			
			((TextView) view.findViewById(R.id.fee4_text)).setText(data.get("kwh").toString()+"度");
			((TextView) view.findViewById(R.id.fee5_text)).setText(data.get("payDueDateText").toString());
			((TextView) view.findViewById(R.id.fee6_text)).setText(data.get("agentDueDateText").toString());
			
			LinearLayout info4_zone = (LinearLayout) view.findViewById(R.id.info4_zone);;			
			LinearLayout info5_zone = (LinearLayout) view.findViewById(R.id.info5_zone);;			
			LinearLayout info6_zone = (LinearLayout) view.findViewById(R.id.info6_zone);;			
			
			LinearLayout info_zone = (LinearLayout) view.findViewById(R.id.info_zone);;			
			
			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.status_checkbox);
			// The bill type is kept on the checkbox so the click listener can tell "F" bills
			// apart.
			checkbox.setTag(data.get("type").toString());
			checkbox.setChecked(true);
			
			checkbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					
					// The flag and total change at once, before any dialog, so an unticked "F"
					// bill is already left out of the total while its notice shows.
					data.put("isChecked", cb.isChecked());
					caltotalAmt();
					
					String type = (String)cb.getTag();
					
					// Unticking an "F" bill shows a notice. Cancel re-ticks the box and restores
					// "isChecked" and the total. The agree button only closes the dialog.
					if (!cb.isChecked() && "F".equals(type)) {
						final AlertDialog alertDialog = android.support.v4.media.ScreenSnippets.createAndShow(new AlertDialog.Builder(PaymentV2BillDetailActivity.this, R.style.errorDialog_v2), false);
						View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
						
						TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, dialog_view, R.id.msg_textView);
						msg_textView.setText("1.需復電，請繳接電費。" + "\n" + "2.不需復電，請臨櫃辦理暫停用電。");
						
						final LinearLayout ok_btn = (LinearLayout)dialog_view.findViewById(R.id.ok_btn);
						final LinearLayout close_btn = (LinearLayout)dialog_view.findViewById(R.id.close_btn);
						final TextView close_textView = (TextView)dialog_view.findViewById(R.id.close_textView);
						
						TextView ok_textView = (TextView)dialog_view.findViewById(R.id.ok_textView);
						ok_textView.setText(PaymentV2BillDetailActivity.this.getResources().getString(R.string.app_declare_agree_title));
						close_textView.setText(PaymentV2BillDetailActivity.this.getResources().getString(R.string.dialog_btn_cancel));
						
						//view control
						close_btn.setVisibility(View.VISIBLE);
						//listener
						ok_btn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) {
								alertDialog.dismiss();								
							}							
						});	
						close_btn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) {
								alertDialog.dismiss();
								// setChecked does not fire the click listener, so the flag and
								// total are restored by hand after it.
								checkbox.setChecked(true);
								data.put("isChecked", Boolean.TRUE);
								caltotalAmt();
							}							
						});												
					}
				}
			});
			
			// The first bill is always forced selected and its checkbox disabled, so it cannot be
			// left out.
			if (i == 0) {
				data.put("isChecked", Boolean.TRUE);
				checkbox.setEnabled(false);
				// 需復電
				if (hasFtype) {
					// If the first bill is type "F", its checkbox and the payment button are
					// hidden, so this screen offers no way to pay.
					checkbox.setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.payment_btn)).setVisibility(View.GONE);
				}
			}
			
			bill_layout.addView(view);
		}
		
		// Exactly two bills with no "F" bill show the payment_2_bills notice and the agreement
		// box; any other count without "F" shows neither.
		if (billsList.size() == 2 && !hasFtype) {
			fyrpe_info.setVisibility(View.VISIBLE);
			status_checkbox.setVisibility(View.VISIBLE);
			
			fyrpe_info.removeAllViews();
			String[] lines = getResources().getStringArray(R.array.payment_2_bills);			
			
			// Each string-array line becomes its own TextView with 45dp left and 30dp right
			// margins, numbered by an OrderSpan starting at 1.
			for (int i=0; i<lines.length; i++) {
				TextView TextView = new TextView(this);
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearParams.leftMargin = globalVariable.dpToPx(this, 45);
				linearParams.rightMargin = globalVariable.dpToPx(this, 30);
				linearParams.topMargin = globalVariable.dpToPx(this, 0);
				linearParams.bottomMargin = globalVariable.dpToPx(this, 0);
				
				TextView.setLayoutParams(linearParams);
				
				String message = lines[i];
				OrderSpan os = new OrderSpan(i + 1);
				
				SpannableString styledText = new SpannableString(message);
				styledText.setSpan(os, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				TextView.setText(styledText);
				fyrpe_info.addView(TextView);
			}
		}
		
		if (hasFtype) {
			// With an "F" bill, a single bill uses payment_only_F_bills and hides the agreement
			// box; two or more bills use payment_F_bills and require agreement.
			status_checkbox.setVisibility(billsList.size() == 1 ? View.GONE : View.VISIBLE);
			fyrpe_info.setVisibility(View.VISIBLE);
			note_title_textView.setVisibility(View.GONE);
			fyrpe_info.removeAllViews();
			String[] lines = getResources().getStringArray(billsList.size() == 1 ? R.array.payment_only_F_bills : R.array.payment_F_bills);
			
			for (int i=0; i<lines.length; i++) {
				TextView TextView = new TextView(this);
				// Only in the multi-bill "F" notice is the first line bold.
				if (billsList.size() != 1 && i == 0) {
					TextView.setTypeface(null, android.graphics.Typeface.BOLD);
				}
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearParams.leftMargin = globalVariable.dpToPx(this, 45);
				linearParams.rightMargin = globalVariable.dpToPx(this, 30);
				linearParams.topMargin = globalVariable.dpToPx(this, 0);
				linearParams.bottomMargin = globalVariable.dpToPx(this, 0);
				
				TextView.setLayoutParams(linearParams);
				
				String message = lines[i];
				OrderSpan os = new OrderSpan(i + 1);
				
				SpannableString styledText = new SpannableString(message);
				styledText.setSpan(os, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				TextView.setText(styledText);
				fyrpe_info.addView(TextView);
			}
		}
		status_checkbox.getVisibility();
		
		// Called last so the total matches the flags set in the loop above.
		caltotalAmt();
	}
	
	/**
	 * Each "amount" must parse as an int or parseInt throws; "isChecked" is non-null because
	 * setBillData sets it on every bill. Example: ticked bills of 1200 and 350 give 1550, then
	 * formatted for display.
	 */
	private void caltotalAmt() {
		totalAmt = 0;
		
		for (HashMap bd : (ArrayList<HashMap>) (ArrayList) billsList) {
			if ((Boolean)(bd.get("isChecked"))) {
				totalAmt += Integer.parseInt(bd.get("amount").toString());
			}
		}
		
		tab_textView2.setText(InputValidator.formatThousands(totalAmt+""));
	}
	
	@Override
	public void onClick(View btnObj) {
		int id = btnObj.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.payment_btn) {
			// The agreement box blocks payment only while it is visible; when hidden it is ignored
			// whatever its state.
			if (status_checkbox.getVisibility() == View.VISIBLE && !status_checkbox.isChecked()) {
				globalVariable.showSimpleErrorDialog(PaymentV2BillDetailActivity.this, "尚未同意辦理方式");
				return;
			}
			
			// payList holds the same map objects as billsList, in list order, keeping only those
			// flagged "isChecked".
			ArrayList payList = new ArrayList<>();
			
			for (Object obj : billsList) {
				HashMap bill = (HashMap)obj;
				
				if ((Boolean)bill.get("isChecked")) {
					payList.add(obj);
				}
			}
			
			payList.size();
			
			// Stops with a message when nothing is selected, so the next screen never gets an
			// empty list.
			if (payList.size() == 0) {
				globalVariable.showSimpleErrorDialog(PaymentV2BillDetailActivity.this, "請至少選取一筆");
				return;
			}
			
			Intent intentPayment = new Intent(PaymentV2BillDetailActivity.this, PaymentMethodV2Activity.class);
			
			// totalAmt is the value from the last caltotalAmt call, which matches payList because
			// both read the same flags.
			intentPayment.putExtra("totalAmt", totalAmt);
			intentPayment.putExtra("type", "single");
			intentPayment.putExtra("dataMap", dataMap);
			intentPayment.putExtra("payList", payList);
			
			startActivity(intentPayment);
		}
	}
}
