/*
 * Lets the user register a case with the server, either by typing it in or by scanning a QR code.
 * initViews binds the widgets to this activity as click, touch and text listener, so onClick
 * dispatches on view id. The send button checks the name and, depending on the checked radio
 * button, either the area code plus 8-character number or the net type plus an 8- or 10-character
 * number, then submitCase posts to api/mycase/create. A scan comes back through onActivityResult
 * to handleScanResult, which parses the query parameters and posts to the same endpoint through
 * createCaseFromQr. The picker dialogs store the chosen index in areaCodeIndex or netTypeIndex,
 * which the pickers and submitCase read back.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;

/**
 * Registers itself as the click, touch and text listener of its own views, so the callbacks below
 * tell sources apart by view id instead of using separate listener objects.
 */
public class CaseAddV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher
{
	public static final String TAG = "CaseAddV3Activity";
	public GlobalVariable globalVariable;
	public Dialog loadingDialog;
	public Bundle extras;

	public LinearLayout closeBtn,sendBtn;
	public ImageView backBtn,addScanBtn;
	public Button areaCodeBtn,netTypeBtn;
	public EditText nameEditText, areaCodeEditText,fmNoEditText,netTypeEditText,netNoEditText;
	public TextView titleView;
	public View rootView;
	public TextInputLayout nameLayout, areaCodeLayout,fmNoLayout,netTypeLayout,netNoLayout;
	public RadioGroup caseTypeGroup;

	/**
	 * Filled by showAreaCodePicker from string array resources and null until that picker first
	 * opens; areaCodeKeys are the labels shown, areaCodeValues the codes written into the field at
	 * the same index.
	 */
	public String[] areaCodeKeys,areaCodeValues;
	/**
	 * Parallel arrays: the picker shows netTypeNames and submitCase sends netTypeCodes at the same
	 * netTypeIndex, e.g. index 1 shows the APP entry and sends "A". Both must keep the same
	 * length.
	 */
	public static String[] netTypeNames={"網路申請(N)","APP申請(A)"},netTypeCodes={"N","A"};
	/**
	 * Indexes of the last confirmed picker choices; both start at 0, so each picker first opens on
	 * its first entry.
	 */
	public int areaCodeIndex,netTypeIndex=0;

	/**
	 * Matched in onActivityResult to recognise the scanner's result.
	 */
	public static int SCAN_REQUEST_CODE=1002;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		setContentView(R.layout.activity_case_add_v3);
		// initViews also assigns globalVariable, so it must run before the logging call below.
		initViews();
		globalVariable.logFunctionEvent(CaseAddV3Activity.this,"Y","我的案件","我的案件-新增案件");
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		v.toString();
		switch (v.getId())
		{
			case R.id.add_scan_btn:
				startScan();
				break;
			case R.id.close_btn:
				// Closing reuses the back button's handler, which finishes the activity.
				backBtn.performClick();
				break;
			case R.id.send_btn:

				// Each check shows its error on the matching TextInputLayout and returns, so only
				// the first failing field is reported and nothing is sent.
				if (nameEditText.getText().toString().matches("")){
					globalVariable.showInputError(nameLayout,"請輸入戶名資料");
					return;
				}else if(!InputValidator.isLetterOrChinese(nameEditText.getText().toString())){
					globalVariable.showInputError(nameLayout,"戶名需為中英文字");
					return;
				}

				// Stays "A" when neither radio button id matches; initViews checks the area-code
				// button, so one is normally set.
				String caseTypeCode="A";
				switch (caseTypeGroup.getCheckedRadioButtonId()){
					case R.id.areaCode_rb:
						caseTypeCode="A";
						break;
					case R.id.netCode_rb:
						caseTypeCode="N";
						break;
				}
				// Area-code cases need a non-empty area code and a number of exactly 8 characters;
				// e.g. a 7-character number stops here with the prompt message.
				if("A".equals(caseTypeCode)){
					if (areaCodeEditText.getText().toString().matches("")){
						globalVariable.showInputError(areaCodeLayout,"請輸入案件號碼");
						return;
					}else {
						if(fmNoEditText.getText().toString().matches("")){
							globalVariable.showInputError(fmNoLayout,"請輸入案件號碼");
							return;
						}
						if(fmNoEditText.getText().toString().length() !=8){
							globalVariable.showInputError(fmNoLayout,"請輸入案件號碼");
							return;
						}
					}
				}else if("N".equals(caseTypeCode)){
					// Net cases need a net type chosen from the picker and a number of 8 or 10
					// characters; e.g. 9 characters fails with the length message.
					if (netTypeEditText.getText().toString().matches("")){
						globalVariable.showInputError(netTypeLayout,"請輸入案件號碼");
						return;
					}else {
						if(netNoEditText.getText().toString().matches("")){
							globalVariable.showInputError(netNoLayout,"請輸入案件號碼");
							return;
						}
						if(netNoEditText.getText().toString().length() !=8 && netNoEditText.getText().toString().length() != 10 ){
							globalVariable.showInputError(netNoLayout,"長度需為8碼或10碼");
							return;
						}
					}
				}
				// Reached only after every check above has passed.
				submitCase();
				break;
			case R.id.back_btn:
				finish();
				break;
			// Switching type enables the number fields of the chosen type and disables those of
			// the other.
			case R.id.areaCode_rb:
				areaCodeEditText.setEnabled(true);
				fmNoEditText.setEnabled(true);
				netNoEditText.setEnabled(false);
				break;
			case R.id.netCode_rb:
				areaCodeEditText.setEnabled(false);
				fmNoEditText.setEnabled(false);
				netNoEditText.setEnabled(true);
				// Opens the net-type picker as soon as this mode is chosen.
				if(caseTypeGroup.getCheckedRadioButtonId() == R.id.netCode_rb){
					showNetTypePicker();
				}
				break;
			case R.id.netType_btn:
				if(caseTypeGroup.getCheckedRadioButtonId() == R.id.netCode_rb){
					showNetTypePicker();
				}
				break;
			case R.id.areaCode_btn:
				showAreaCodePicker();
				break;


		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (v.getId())
		{
			// Touching the background hides the soft keyboard; returning false leaves the touch
			// unconsumed for other handlers.
			case R.id.root_layout:
				globalVariable.hideKeyboard(v);
				break;
		}
		return false;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Only areaCodeEditText registers this watcher, so every edit there runs the auto-advance
		// check.
		onAreaCodeChanged();

	}

	public void initViews(){
		// The application object is cast to GlobalVariable; every helper call in this class goes
		// through it.
		globalVariable=(GlobalVariable) getApplicationContext();
		// Created once here, shown by both submit methods and dismissed in their callbacks.
		loadingDialog = globalVariable.createProgressDialog(CaseAddV3Activity.this, loadingDialog);
		titleView = findViewById(R.id.title_textView);
		titleView.setText("新增案件");

		backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		rootView = findViewById(R.id.root_layout);
		rootView.setOnTouchListener(this);

		closeBtn=findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(this);
		sendBtn=findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(this);

		addScanBtn=findViewById(R.id.add_scan_btn);
		addScanBtn.setOnClickListener(this);

		nameLayout = findViewById(R.id.til_name);
		areaCodeLayout = findViewById(R.id.til_areaCode);
		fmNoLayout = findViewById(R.id.til_fmNo);
		netNoLayout = findViewById(R.id.til_netNo);
		netTypeLayout = findViewById(R.id.til_netType);

		netTypeBtn=findViewById(R.id.netType_btn);
		netTypeBtn.setOnClickListener(this);
		areaCodeBtn=findViewById(R.id.areaCode_btn);
		areaCodeBtn.setOnClickListener(this);

		nameEditText = findViewById(R.id.name_editText);
		areaCodeEditText = findViewById(R.id.areaCode_editText);
		fmNoEditText = findViewById(R.id.fmNo_editText);
		// Watching the area code lets onAreaCodeChanged move focus on to the number once two
		// characters are in.
		areaCodeEditText.addTextChangedListener(this);

		netTypeEditText = findViewById(R.id.netType_editText);
		netNoEditText = findViewById(R.id.netNo_editText);


		caseTypeGroup=findViewById(R.id.caseType_rg);
		View areaCodeRb=findViewById(R.id.areaCode_rb);
		View netCodeRb=findViewById(R.id.netCode_rb);
		// Both radio buttons send clicks to onClick; only the area-code one is checked at start,
		// making area code the default case type.
		for(final View z : new View[]{areaCodeRb, netCodeRb})
		{
			RadioButton rb;
			z.setOnClickListener(this);
			if(z.getId() == R.id.areaCode_rb)
			{
				rb = (RadioButton) z;
				rb.setChecked(true);
			}
		}
	}
	public final void onAreaCodeChanged()
	{
		String areaCode = areaCodeEditText.getText().toString();
		// E.g. typing the second character moves focus to fmNoEditText; any other length leaves
		// focus where it is.
		if(!areaCode.matches("") && areaCode.length() == 2)
		{
			fmNoEditText.requestFocus();
		}
	}

	public final void startScan() {
		// Without camera permission this only requests it; the scanner is not launched in this
		// call.
		if(globalVariable.hasCameraPermission())
		{
			// The type extra tells ScanV3Activity which flow it serves; the scanned text comes
			// back as the rawResult extra.
			startActivityForResult(new Intent(this, ScanV3Activity.class).putExtra("type","case_scan_return"), SCAN_REQUEST_CODE);
		}
		else
		{
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// 案件二維條碼掃描
		if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// Only a successful result for SCAN_REQUEST_CODE gets here.
			final Bundle bundle = intent.getExtras();
			String s = bundle.getString("rawResult");
			handleScanResult(s);
		}
	}

	/**
	 * Accepts only URLs containing the expected page path; anything else gets the format-error
	 * dialog.
	 */
	public void handleScanResult(String url)
	{
		//戶名：custname
		//行政區：dist
		//案件號碼：cpsno
		if(url.contains("service.example/newnas/nawp090qr.aspx"))
		{

			try
			{
				// The whole URL is decoded once before the prefix is stripped, and each name and
				// value is decoded again below.
				url = URLDecoder.decode(url,"UTF-8");
				String syntax = "https://service.example/newnas/nawp090qr.aspx?";
				// Removing the fixed prefix leaves just the query string, e.g.
				// custname=A&dist=01&cpsno=12345678, which splits into three pairs.
				url = url.replace(syntax,"");

				String[] parameters = url.split("&");
				Map<String,String> scanResultData = new HashMap<>();
				for(String parameter : parameters)
				{
					// A pair with no = makes indexOf return -1 and substring throw; the catch
					// below absorbs it, so no case is created.
					int indexOfEqual = parameter.indexOf("=");
					String paraName = URLDecoder.decode(parameter.substring(0,indexOfEqual),"UTF-8");
					String paraValue = URLDecoder.decode(parameter.substring(indexOfEqual + 1),"UTF-8");
					scanResultData.put(paraName,paraValue);
				}

				// Keys missing from the QR leave these null, and they are passed on unchanged.
				String custname = scanResultData.get("custname");
				String areaCode = scanResultData.get("dist");
				String fmNo = scanResultData.get("cpsno");
				createCaseFromQr(custname,areaCode,fmNo);
			}
			catch(Exception e) {}
			return;
		}
		else
		{
			globalVariable.showSimpleErrorDialog(CaseAddV3Activity.this, "QR code格式錯誤，請掃描有「範例公司官網(進度查詢)」字樣之QR Code，詳見掃描範例。");
		}


	}
	/**
	 * Reads the same radio state as the checks in onClick and sends the unused type's fields as
	 * empty strings, so every request carries all four case fields.
	 */
	public final void submitCase() {
		String caseTypeCode="A";
		switch (caseTypeGroup.getCheckedRadioButtonId()){
			case R.id.areaCode_rb:
				caseTypeCode="A";
				break;
			case R.id.netCode_rb:
				caseTypeCode="N";
				break;
		}
		// Shown before the request; both callbacks below dismiss it.
		loadingDialog.show();
		Map<String, String> postParam=new HashMap<String,String>();
		// phoneNo comes from an encrypted preference and deviceId from the Android id.
		postParam.put("phoneNo",globalVariable.getEncryptedPreference("mmMyKey", this, true));
		postParam.put("deviceId",globalVariable.getAndroidId());
		postParam.put("custName",nameEditText.getText().toString());
		if("A".equals(caseTypeCode)){
			postParam.put("areaCode",areaCodeEditText.getText().toString());
			postParam.put("fmNo",fmNoEditText.getText().toString());
			postParam.put("netType","");
			postParam.put("netNO","");
		}else if("N".equals(caseTypeCode)){
			postParam.put("areaCode","");
			postParam.put("fmNo","");
			// netTypeIndex is the last value confirmed in the picker, or 0 if it was never
			// confirmed, which sends "N".
			postParam.put("netType",netTypeCodes[netTypeIndex]);
			postParam.put("netNO",netNoEditText.getText().toString());
		}

		// The stored access_token goes with the request; the handler covers a normal response and
		// a login timeout, and each path dismisses the loading dialog.
		new RequestTask().execute("POST", "api/mycase/create", globalVariable.getStringPreference("access_token", this), postParam, getApplicationContext(), new RequestTaskHandler()
		{
			@Override
			public void onPostExecute(Map response)
			{
				try
				{
					// A code of 1 means success and closes the screen; any other code shows the
					// server's message, and a missing or non-Integer code throws into the catch,
					// which shows the generic error.
					int returnCode = (Integer) response.get("code");
					if(returnCode == 1)
					{
						finish();
					}
					else
					{
						globalVariable.showSimpleErrorDialog(CaseAddV3Activity.this, response.get("message").toString());
					}
				}
				catch (Exception e)
				{
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(CaseAddV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
				}
				loadingDialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map response)
			{
				loadingDialog.dismiss();
			}
		});
	}
	/**
	 * Posts the QR fields as an area-code case, without the phoneNo that submitCase sends, and
	 * opens CaseV3Activity on success instead of finishing.
	 */
	public final void createCaseFromQr(final String custname,final String areaCode,final String fmNo) {
		loadingDialog.show();
		Map<String, String> postParam=new HashMap<String,String>();
		postParam.put("deviceId",globalVariable.getAndroidId());
		postParam.put("custName",custname);
		postParam.put("areaCode",areaCode);
		postParam.put("fmNo",fmNo);
		postParam.put("netType","");
		postParam.put("netNO","");

		new RequestTask().execute("POST", "api/mycase/create", globalVariable.getStringPreference("access_token", this), postParam, getApplicationContext(), new RequestTaskHandler()
		{
			@Override
			public void onPostExecute(Map response)
			{
				try
				{
					int returnCode = (Integer) response.get("code");
					if(returnCode == 1)
					{
						Bundle bundle=new Bundle();
						// applyNo joins both parts, e.g. area 01 and number 12345678 give
						// 0112345678.
						bundle.putString("applyNo", areaCode + fmNo);
						Intent intent = new Intent(CaseAddV3Activity.this, CaseV3Activity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					else
					{
						globalVariable.showSimpleErrorDialog(CaseAddV3Activity.this, response.get("message").toString());
					}
				}
				catch (Exception e)
				{
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(CaseAddV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
				}
				loadingDialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map response)
			{
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Builds a new dialog on each call, with a NumberPicker over netTypeNames that starts at the
	 * last confirmed index.
	 */
	public void showNetTypePicker() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_trans_dialog_v3);

		TextView okBtn = dialog.findViewById(R.id.ok_btn);
		TextView title = dialog.findViewById(R.id.title);
		title.setText("請選擇");

		final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
		numberPicker.setMaxValue(netTypeNames.length - 1);
		numberPicker.setMinValue(0);
		numberPicker.setValue(netTypeIndex);
		numberPicker.setDisplayedValues(netTypeNames);
		numberPicker.setWrapSelectorWheel(true);
		// Blocking descendant focus keeps the picker's inner text field from taking focus and
		// opening the keyboard.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only OK commits; closing the dialog any other way keeps the previous index and
				// field text.
				netTypeIndex = numberPicker.getValue();
				netTypeEditText.setText(getNetTypeNames()[netTypeIndex]);

				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void showAreaCodePicker() {
		// Reloaded from resources on every open; both arrays must have the same length so that an
		// index picked from the keys is valid in the values.
		areaCodeKeys=getResources().getStringArray(R.array.areaCodeKey);
		areaCodeValues = getResources().getStringArray(R.array.areaCodeValue);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_trans_dialog_v3);

		TextView okBtn = dialog.findViewById(R.id.ok_btn);
		TextView title = dialog.findViewById(R.id.title);
		title.setText("請選擇");

		final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
		numberPicker.setMaxValue(areaCodeKeys.length - 1);
		numberPicker.setMinValue(0);
		numberPicker.setValue(areaCodeIndex);
		numberPicker.setDisplayedValues(areaCodeKeys);
		numberPicker.setWrapSelectorWheel(true);
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				areaCodeIndex = numberPicker.getValue();
				dialog.dismiss();
				// Setting the text fires afterTextChanged, so a two-character code also moves
				// focus to the number field.
				areaCodeEditText.setText(getAreaCodeValues(CaseAddV3Activity.this)[areaCodeIndex]);

			}
		});
		dialog.show();
	}
	/**
	 * Reads the instance's array from a static method; returns null before showAreaCodePicker has
	 * run.
	 */
	public static String[] getAreaCodeValues(CaseAddV3Activity activity) {
		return activity.areaCodeValues;
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Returns the shared static array itself, so a caller that changes it also changes what the
	 * picker shows.
	 */
	public static String[] getNetTypeNames() {
		return netTypeNames;
	}
}
