/*
 * Shows one push message. The title, date and body from the intent extras appear at once, then a
 * CDN request by message id replaces them with the server copy and may load an image. If that
 * request returns a code other than 1, or its response cannot be read, the screen falls back to a
 * POST lookup of the same id, which shows an error dialog on failure. Leaving the screen returns
 * to the previous one only when the extras flag a login; otherwise it opens the login screen and
 * finishes.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.RequestBuilder;

public class MsgDetailCDNV3Activity extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "MsgDetailCDNV3Activity";
	
	public GlobalVariable globalVariable;
	public Dialog progressDialog;
	
	//Header v3.x
	public LinearLayout paymentBtn = null;
	public LinearLayout caseBtn = null;
	public TextView title1TextView;
	public TextView title2TextView;
	public TextView title3TextView;
	public TextView titleTextView;
	public ImageView backButton;
	
	//parameters
	public Bundle extras;
	/**
	 * Read from the isLogin extra and false when absent; it decides where both system back and the
	 * back button go.
	 */
	public boolean loggedIn = false;
	
	//推播訊息
	public static void loadPushMessage(MsgDetailCDNV3Activity context) {
		// Static entry that the CDN handler calls to start the fallback request on the instance
		// passed in.
		context.requestPushMessage();
	}
	
	public static String getTag() {
		return TAG;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		globalVariable.activityContext = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail_v3);
		
		initViews();
	}
	
	private void initViews() {
		extras = this.getIntent().getExtras();
		// Extras must be non-null: the key checks and reads below would throw otherwise, and both
		// requests need pid.
		loggedIn = extras.containsKey("isLogin") ? extras.getBoolean("isLogin"): false;
		globalVariable = (GlobalVariable) getApplicationContext();
		progressDialog = globalVariable.createProgressDialog(MsgDetailCDNV3Activity.this, progressDialog);
		//Header v3.x
		titleTextView = (TextView) findViewById(R.id.title_textView);
		title1TextView = (TextView) findViewById(R.id.title1_textView);
		title1TextView.setText(extras.getString("title"));
		title2TextView = (TextView) findViewById(R.id.title2_textView);
		title2TextView.setText(extras.getString("pushDate"));
		title3TextView = (TextView) findViewById(R.id.title3_textView);
		title3TextView.setText(extras.getString("pushContent"));
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(MsgDetailCDNV3Activity.this);
		paymentBtn = (LinearLayout) findViewById(R.id.payment_btn);
		paymentBtn.setVisibility(View.GONE);
		caseBtn = (LinearLayout) findViewById(R.id.case_btn);
		caseBtn.setVisibility(View.GONE);
		
		// The text taken from the extras stays visible until a response replaces it.
		requestCdnAnnouncement();
	}

	//CDN推播Msg, falls back to requestPushMessage on failure
	public final void requestCdnAnnouncement() {
		progressDialog.show();
		
		Map parameters = new HashMap();
		
		// Every "g" is stripped from pid, so "g12" requests .../get/12; the stored access token is
		// sent with it.
		RequestTask api = new RequestTask();
		api.execute(
				"GET", 
				"homeAnnouncement/cdn/groupPush/get/" + extras.getString("pid").replace("g", ""),
				globalVariable.getStringPreference("access_token", MsgDetailCDNV3Activity.this), 
				parameters, 
				getApplicationContext(), 
				new RequestTaskHandler() {

					@Override
					public void onPostExecute(Map response) {
						try {
							Map result = response;
							
							// A missing code makes this cast throw, which lands in the catch and
							// starts the same fallback as a code other than 1.
							int code = ((java.lang.Integer)result.get("code")).intValue();
							
							if(code == 1) {
								//成功
								HashMap data = (HashMap)result.get("data");
								title1TextView.setText(String.valueOf(data.get("pushTitle")));
								title2TextView = (TextView)findViewById(R.id.title2_textView);
								title2TextView.setText(String.valueOf(data.get("pushDate")));
								title3TextView = (TextView)findViewById(R.id.title3_textView);
								title3TextView.setText(String.valueOf(data.get("pushContent")));
								// The image loads only when the key is present and its string is
								// not empty; Glide fills image_view with no placeholder.
								if(data.containsKey("image")) {
									String imageUrl = String.valueOf(data.get("image"));
									if(data.containsKey("image") && !"".equals(imageUrl))
										((RequestBuilder)Glide.with(MsgDetailCDNV3Activity.this).load(imageUrl).placeholder(null)).into((ImageView)findViewById(R.id.image_view));
								}
							}
							else {
								
								MsgDetailCDNV3Activity context = MsgDetailCDNV3Activity.this;
								MsgDetailCDNV3Activity.loadPushMessage(context);
							}
						} catch (Exception e) {
							MsgDetailCDNV3Activity context = MsgDetailCDNV3Activity.this;
							MsgDetailCDNV3Activity.loadPushMessage(context);
							MsgDetailCDNV3Activity.getTag();
							Log.getStackTraceString(e);
						}
						
						progressDialog.dismiss();
					}

					@Override
					public void loginTimeOut(Map response) {
						// A timeout only hides the dialog: no fallback request is made, and the
						// text from the extras stays.
						progressDialog.dismiss();
					}
				}
		);
	}
	
	//推播Msg
	public final void requestPushMessage() {
		progressDialog.show();
		
		Map parameters = new HashMap();
		// The unmodified pid, including any g, is sent here as pushID; unlike the CDN call, an
		// empty string is passed in the token position.
		parameters.put("pushID", extras.getString("pid"));
		
		RequestTask api = new RequestTask();
		api.execute(
				"POST", 
				"push/msg", 
				"", 
				parameters, 
				getApplicationContext(), 
				new RequestTaskHandler() {

					@Override
					public void onPostExecute(Map response) {
						try {
							Map result = response;
							
							int code = ((java.lang.Integer)result.get("code")).intValue();
							
							if(code == 1) {
								//成功
								HashMap data = (HashMap)result.get("data");
								title1TextView.setText(String.valueOf(data.get("pushTitle")));
								title2TextView = (TextView)findViewById(R.id.title2_textView);
								title2TextView.setText(String.valueOf(data.get("pushDate")));
								title3TextView = (TextView)findViewById(R.id.title3_textView);
								title3TextView.setText(String.valueOf(data.get("pushContent")));
								
								if(data.containsKey("image")) {
									String imageUrl = String.valueOf(data.get("image"));
									
									if(data.containsKey("image") && !"".equals(imageUrl)) {
										((RequestBuilder)Glide.with(MsgDetailCDNV3Activity.this).load(imageUrl).placeholder(null)).into((ImageView)findViewById(R.id.image_view));
									}
								}
							}
							else {
								// A code other than 1 shows the server message; if message is
								// absent, toString throws and the catch shows the generic error
								// title instead.
								globalVariable.showSimpleErrorDialog(MsgDetailCDNV3Activity.this, result.get("message").toString());
							}
						} catch (Exception e) {
							MsgDetailCDNV3Activity.getTag();
							Log.getStackTraceString(e);
							globalVariable.showSimpleErrorDialog(MsgDetailCDNV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
						}
						
						progressDialog.dismiss();
					}

					@Override
					public void loginTimeOut(Map response) {
						progressDialog.dismiss();
					}
				}
		);
	}
	
	@Override
	public void onBackPressed() {
		// Without the login flag, back opens the login screen and closes this one instead of
		// returning; the back button in onClick follows the same rule.
		if(loggedIn) {
			super.onBackPressed();
		}
		else {
			Intent intent = new Intent(MsgDetailCDNV3Activity.this, LoginV3Activity.class);
			startActivity(intent);
			this.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				if(loggedIn) {
					finish();
				}
				else {
					Intent intent = new Intent(MsgDetailCDNV3Activity.this, LoginV3Activity.class);
					startActivity(intent);
					this.finish();
				}
				break;
		}
	}
}
