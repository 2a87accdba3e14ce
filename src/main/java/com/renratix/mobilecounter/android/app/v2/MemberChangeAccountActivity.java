/*
 * Lets a member move their account to a new mobile number. A tap on send_btn first runs the checks
 * in onClick: no field may be empty and the password must follow checkMyPword.
 * doTransferMemberMember then checks both number formats and that the numbers differ, and POSTs
 * member/transferMember with the password encrypted by AndroidDesUtil. On a reply code of 1, the
 * reply's hint, both numbers and the encrypted password go to GetOTPV3Activity and this screen
 * finishes; otherwise the server message is shown. declare() runs after setContentView so the
 * views exist and globalVariable is set before any callback uses it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.v3.GetOTPV3Activity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 會員中心-變更帳號
 */
public class MemberChangeAccountActivity extends BasicActivity implements
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = MemberChangeAccountActivity.class
			.getSimpleName();
	/**
	 * The simple class name is also sent as the "type" extra to GetOTPV3Activity, marking which
	 * flow produced the request.
	 */
	public static String getActivityTag() {
		return TAG;
	}
	
	// 圖片元件
	public ImageView back_btn;

	public Dialog progress_dialog;

	// 輸入框元件
	public EditText phone_number_editText, password_editText, new_phone_number_editText;

	public GlobalVariable globalVariable;

	// 版面元件
	public LinearLayout send_btn, root_layout;

	public TextInputLayout til_phone_number,
			til_password,
			til_new_phone_number;

	private void declare() {

		// 取得全域變數
		globalVariable = (GlobalVariable) getApplicationContext();

		// 宣告進度條
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

		// 畫面最外圍版面
		root_layout = (LinearLayout) findViewById(R.id.root_layout);
		root_layout.setOnTouchListener(this);

		// 返回鍵
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		// 取得資料
		phone_number_editText = (EditText) findViewById(R.id.phone_number_editText);
		password_editText = (EditText) findViewById(R.id.password_editText);
		new_phone_number_editText = (EditText) findViewById(R.id.new_phone_number_editText);

		til_phone_number = (TextInputLayout) findViewById(R.id.til_phone_number);
		til_password = (TextInputLayout) findViewById(R.id.til_password);
		til_new_phone_number = (TextInputLayout) findViewById(R.id.til_new_phone_number);


		// 發送按鈕
		send_btn = (LinearLayout) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);

		// For an active login the old number is filled from the encrypted "mmMyKey" preference,
		// disabled and its end icon hidden; otherwise the user types it.
		if (globalVariable.isActive) {

			phone_number_editText
					.setText(globalVariable.getEncryptedPreference(
							"mmMyKey", this, true));
			phone_number_editText.setEnabled(false);
			til_phone_number.setEndIconVisible(false);
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隱藏標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定隱藏狀態列
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_change_account_v2);

		declare();
	}

	private void doTransferMemberMember() {



		// Each failed check puts its error on that field's TextInputLayout and returns before the
		// parameter map is built, so no request is sent.
		if (!ApplyFormHelper.isPhoneFormatValid(phone_number_editText)) {
			globalVariable.showInputErrorWithFocus(til_phone_number,
					"舊帳號(手機號碼）行動電話格式錯誤");
			return;
		}

		if (!ApplyFormHelper.isPhoneFormatValid(new_phone_number_editText)) {
			globalVariable.showInputErrorWithFocus(til_new_phone_number,
					"新帳號(手機號碼）行動電話格式錯誤");
			return;
		}

		// Compares the raw text of both fields, so entering the same number twice is rejected here
		// even though both entries passed the format checks.
		if (new_phone_number_editText.getText().toString().equals(phone_number_editText.getText().toString())) {
			globalVariable.showInputErrorWithFocus(til_new_phone_number,
					"新帳號與原帳號相符，請重新輸入。");
			return;
		}

		// .execute(method,api name, parameters)
		HashMap<String, Object> parms_map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

		ApplyFormHelper.putText(phone_number_editText, parms_map,"userID");

		// In this request the password is sent only as AndroidDesUtil output, while both numbers
		// go as typed.
		parms_map.put("password", AndroidDesUtil.encrypt(
				password_editText.getText().toString(), this));

		parms_map.put("newUserID", new_phone_number_editText.getText().toString());
		// 執行POST傳遞
		RequestTask rt = new RequestTask();
		// Arguments are HTTP method, API path, the stored access token, the parameters, an
		// application context and the handler; both handler methods dismiss progress_dialog.
		rt.execute("POST", "member/transferMember",
				globalVariable.getStringPreference("access_token",this),
				parms_map, getApplicationContext(),
				new RequestTaskHandler() {

					@Override
					public void loginTimeOut(Map<String, Object> result) {

						progress_dialog.dismiss();
					}

					@Override
					public void onPostExecute(Map<String, Object> result) {

						getActivityTag();
						result.toString();

						try {
							// 有異常
							if((Integer)result.get("code") != 1) {
								globalVariable.showSimpleErrorDialog(MemberChangeAccountActivity.this,
										result.get("message").toString());

							} else {
								Map<String, Object> data = (Map<String, Object>) result.get("data");

								String hint = String.valueOf(data.get("hint"));

								// The password is encrypted again from the field when the reply
								// arrives, so the OTP screen gets the same text as the request as
								// long as the field is unchanged.
								startActivity(new Intent(MemberChangeAccountActivity.this, GetOTPV3Activity.class)
										.putExtra("userID",phone_number_editText.getText().toString())
										.putExtra("password", AndroidDesUtil.encrypt(password_editText.getText()
												.toString(),MemberChangeAccountActivity.this))
										.putExtra("newUserID",new_phone_number_editText.getText().toString())
										.putExtra("hint",hint)
										.putExtra("type",getActivityTag()));
			    				// Finishing removes this form from the back stack, so leaving the
			    				// OTP screen does not come back to it.
			    				finish();
							}
						} catch (Exception e) {
							globalVariable.showSimpleErrorDialog(MemberChangeAccountActivity.this,
									getResources().getString(
											R.string.system_alert_dialog_error_title));
						}// catch (Exception e)
						// Runs after either branch and after a caught exception, so the dialog is
						// dismissed on every reply that reaches onPostExecute.
						progress_dialog.dismiss();
					}// onPostExecute
				});

	}// end of doTransferMemberMember

	public void onClick(View v) {

		    switch (v.getId()) {


			case R.id.send_btn:

				// Empty fields are reported in one dialog before any per-field check, so the
				// password rule below never runs on empty text.
				if (ApplyFormHelper.equalsText(phone_number_editText, "") ||
						ApplyFormHelper.equalsText(password_editText, "") ||
						ApplyFormHelper.equalsText(new_phone_number_editText, "")) {
						globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.insert_error));
						return;
				}

				// A rule failure clears only the password field; both numbers stay as entered.
				if(!checkMyPword(password_editText.getText().toString())) {
					globalVariable.showSimpleErrorDialog(this,
							getResources().getString(R.string.pass_rule));
					password_editText.setText("");
					return;
				}

				doTransferMemberMember();

				break;

		case R.id.back_btn:
			finish();
			break;

			default:
				break;
		}// switch (v.getId())
	}

	@Override
	public void onResume() {
		super.onResume();

		// Points globalVariable.activityContext at this screen each time it resumes.
		globalVariable.activityContext = this;
	}

	/**
	 * The lookaheads allow only printable ASCII without space, forbid any non-word character
	 * (leaving letters, digits and underscore), and require at least one letter and one digit in 8
	 * to 12 characters: "abc12345" passes, "abcdefgh" fails for lack of a digit, "abc1234!" fails
	 * on the '!'.
	 */
	private boolean checkMyPword(String account) {

		boolean pattern = Pattern.matches("^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$", account);

		return pattern;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.root_layout:
			globalVariable.hideKeyboard(v);// 若點選的是背景主佈局,就收起鍵盤
			break;
		default:
			break;
		}// end of switch (v.getId())
		// Returning false leaves the touch unconsumed, so the layout's normal touch handling still
		// runs after the keyboard is hidden.
		return false;
	}


}
