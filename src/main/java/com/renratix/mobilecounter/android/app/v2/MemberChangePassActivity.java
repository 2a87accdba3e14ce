/*
 * Lets a logged-in member set a new password that is confirmed by OTP. A tap on get_otp_btn runs
 * onClick's checks in order: the old password must equal the stored "mmMypword" value, both new
 * entries must pass checkMyPword, and the two must match. getOTP then POSTs member/resetPassword
 * with both new entries encrypted by AndroidDesUtil. On code 1 it opens GetOTPV3Activity with the
 * stored "mmMyKey" account, both encrypted entries, the reply's hint and this class's tag, then
 * finishes. MaxTextLengthFilter caps the new password at 12 characters as it is typed and warns
 * through the shared toast field.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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

public class MemberChangePassActivity extends BasicActivity implements
		View.OnClickListener, View.OnTouchListener {

	public Dialog progress_dialog;
	public GlobalVariable globalVariable;

	public TextInputLayout til_password,
			til_new_password,
			til_new_password_again;


	/* Layout Variables */
	public LinearLayout root_layout, get_otp_btn;
	public EditText password_editText, new_password_editText, new_password_again_editText;

	public ImageView back_btn;

	public Bundle bundle;

	/**
	 * Set by MaxTextLengthFilter's constructor and reused for every over-length input, so no new
	 * toast is built per keystroke.
	 */
	private Toast toast = null;

	private void declare() {

		// 取得全域變數
		globalVariable = (GlobalVariable) getApplicationContext();

		// 檢查網路
		globalVariable.isNetworkUnavailable(this);

		// 宣告進度條
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

		// 返回鍵
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		bundle = getIntent().getExtras();
		password_editText = (EditText) findViewById(R.id.password_editText);
		new_password_editText = (EditText) findViewById(R.id.new_password_editText);
		new_password_again_editText = (EditText) findViewById(R.id.new_password_again_editText);

		til_password = (TextInputLayout) findViewById(R.id.til_password);
		til_new_password = (TextInputLayout) findViewById(R.id.til_new_password);
		til_new_password_again = (TextInputLayout) findViewById(R.id.til_new_password_again);

		// 取得驗證碼按鈕
		get_otp_btn = (LinearLayout) findViewById(R.id.get_otp_btn);
		get_otp_btn.setOnClickListener(this);

		// 畫面最外圍版面
		root_layout = (LinearLayout) findViewById(R.id.root_layout);
		root_layout.setOnTouchListener(this);

		// setFilters replaces any filters from the layout; 13 becomes a 12-character limit inside
		// the filter, matching the upper bound of checkMyPword, while the repeat field gets no
		// such filter.
		new_password_editText.setFilters(new InputFilter[]{new MaxTextLengthFilter(13)});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隱藏標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定隱藏狀態列
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_member_edit_pass);

		declare();
	}

	private static final String TAG = MemberChangePassActivity.class
			.getSimpleName();

	public static String getActivityTag() {
		return TAG;
	}


	private boolean checkInvoice(String str) {
		boolean pattern = Pattern.matches("[a-zA-z0-9]{8,10}", str);
		return pattern;
	}

	private boolean checkMyKey(String account) {

		boolean pattern = Pattern.matches(
				"^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[A-Za-z]).{6,20}$", account);
		return pattern;
	}

	private boolean checkMyPword(String account) {

		boolean pattern = Pattern.matches(
				"^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$", account);
		return pattern;
	}

	private void getOTP() {

		// .execute(method,api name, parameters)
		HashMap<String, Object> parms_map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

		// Both new entries are sent encrypted; the old password is not part of this request,
		// having been compared locally in onClick.
		parms_map.put("password", AndroidDesUtil.encrypt(new_password_editText
				.getText().toString(), this));
		parms_map.put("checkPassword", AndroidDesUtil.encrypt(new_password_again_editText
				.getText().toString(), this));

		// 執行POST傳遞
		RequestTask rt = new RequestTask();
		rt.execute("POST", "member/resetPassword",
				globalVariable.getStringPreference("access_token",this),
				parms_map, getApplicationContext(),
				new RequestTaskHandler() {

					@Override
					public void loginTimeOut(Map<String, Object> result) {

						progress_dialog.dismiss();
					}


					@Override
					public void onPostExecute(Map<String, Object> result) {
						try {

							// 有異常
							if((Integer)result.get("code") != 1) {
								globalVariable.showSimpleErrorDialog(MemberChangePassActivity.this,
										result.get("message").toString());
							} else {

								Map<String, Object> data = (Map<String, Object>) result.get("data");

								String hint = String.valueOf(data.get("hint"));

								// userID comes from the "mmMyKey" preference rather than a field,
								// because this screen has no account input.
								startActivity(new Intent(MemberChangePassActivity.this, GetOTPV3Activity.class)
										.putExtra("userID", globalVariable.getEncryptedPreference("mmMyKey",
												MemberChangePassActivity.this,true))
										.putExtra("password", AndroidDesUtil.encrypt(new_password_editText.getText()
												.toString(),MemberChangePassActivity.this))
										.putExtra("checkPassword", AndroidDesUtil.encrypt(new_password_again_editText.getText()
												.toString(),MemberChangePassActivity.this))
										.putExtra("hint",hint)
										.putExtra("type", getActivityTag()));
								finish();
							}


						} catch (Exception e) {
							e.printStackTrace();
							globalVariable.showSimpleErrorDialog(MemberChangePassActivity.this,
									getResources().getString(
											R.string.system_alert_dialog_error_title));
						}// catch (Exception e)
						// Dismisses on both outcomes and after a caught exception.
						progress_dialog.dismiss();
					}// onPostExecute
				});
	}// end of getOTP

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_btn:
			finish();
			break;


		case R.id.get_otp_btn:

			String old_password = new_password_editText.getText().toString();
			String old_password0 =globalVariable.getEncryptedPreference("mmMypword",
					this, true);

			// Checked first, so a wrong old password is reported even when the new entries would
			// also fail.
			if(!ApplyFormHelper.textEquals(password_editText, old_password0)) {
				globalVariable.showInputErrorWithFocus(til_password, "舊密碼不正確");

				return;
			}


			// Each new entry is checked against the rule on its own, so the error lands under
			// whichever field breaks it; the match test comes last and reports under the repeat
			// field.
			if(!checkMyPword(new_password_editText.getText().toString())) {
				globalVariable.showInputErrorWithFocus(til_new_password, getResources().getString(R.string.pass_rule));

				return;
			}

			if(!checkMyPword(new_password_again_editText.getText().toString())) {
				globalVariable.showInputErrorWithFocus(til_new_password_again,
						getResources().getString(R.string.pass_rule));

				return;
			}

			if(!new_password_editText.getText().toString().equals(new_password_again_editText.getText().toString())) {
				globalVariable.showInputErrorWithFocus(til_new_password_again,
						getResources().getString(R.string.pword_not_match));

				return;
			}

			getOTP();
			break;

		default:
			break;
		}// switch (v.getId())
	}

	@Override
	public void onResume() {
		super.onResume();

		globalVariable.activityContext = this;
	}

	/**
	 * Masks all but the first two characters: "abc123" displays as "ab****", while length and
	 * subSequence still answer from the real text.
	 */
	public class ChangeInputTransformationMethod extends
			PasswordTransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		public class PasswordCharSequence implements CharSequence {

			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source;
			}

			public char charAt(int index) {

				if (index < 2) {
					return mSource.charAt(index);
				} else {
					return '*';
				}
			}

			public int length() {
				return mSource.length();
			}

			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end);
			}
		}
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
		// Returning false leaves the event to the layout's default handling after the keyboard is
		// hidden.
		return false;
	}

	/**
	 * Limits the field to max - 1 characters and trims input that would overflow instead of
	 * rejecting the whole edit, showing the toast whenever anything is cut.
	 */
	public class MaxTextLengthFilter implements InputFilter
	{
		private int mMaxLength;

		public MaxTextLengthFilter(int max)
		{
			mMaxLength = max - 1;
			// Building a filter overwrites the activity's toast field; that one toast is then
			// shown for every over-length entry.
			toast = Toast.makeText(MemberChangePassActivity.this, "密碼長度限8-12位數字及英文組合，請重新輸入", 1000);
			toast.setGravity(Gravity.CENTER, 0, 0);// 顯示於中央
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
								   int dstart, int dend)
		{
			// keep is the room left once the replaced span is removed: with 11 characters present
			// and 3 typed at the cursor, keep = 12 - (11 - 0) = 1, so the toast shows and only the
			// first of the three is inserted.
			int keep = mMaxLength - (dest.length() - (dend - dstart));
			int inputLen = end - start;

			if (keep < inputLen)
			{
				toast.show();
			}

			// With 12 characters present and nothing selected, keep = 0 and the insertion becomes
			// empty text; a negative keep is handled the same way.
			if (keep <= 0)
			{
				return "";

			}
			else if (keep >= (end - start))
			{
				// null tells the framework to accept the source unchanged; selecting 2 of 12
				// characters and typing 2 gives keep = 12 - 10 = 2, which fits.
				return null; // keep original
			}
			else
			{
				return source.subSequence(start, start + keep);
			}
		}
	}

}
