/*
 * Shows the user's gold and silver point balances, passed in by the caller, above a list of
 * products that can be exchanged for points. onCreate sets the layout and stores the intent
 * extras, then initViews reads the balances and starts fetchHolderKey. When that request finishes,
 * whatever its outcome, loadProductList runs and sends the holderKey it got. A successful list
 * response goes to showProductList, which binds the adapter. Tapping an item that is in stock and
 * not yet purchased opens RewardPointExchangeProExchangeDetailActivity, with the item's fields,
 * the holderKey and both balances as string extras.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;
import unnamed.PointExchangeAdapter;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class RewardPointExchangeProExchangeActivity extends BaseActivity implements OnClickListener {
	public static final String logTag = RewardPointExchangeProExchangeActivity
			.class.getSimpleName();
	/**
	 * Created once in initViews and shared by both requests; each request shows it before
	 * executing and dismisses it in its callback.
	 */
	public Dialog progressDialog;
	public GlobalVariable globalVariable;
	public Bundle intentExtras;
	public ImageView backButton, infoButton;
	/**
	 * Starts as an empty string and is replaced only when the holderKey request returns code
	 * 10000. It is then sent with the list request, given to the adapter and passed on to the
	 * detail screen.
	 */
	public String holderKey = "";// holderKey
	/**
	 * Comes from the "mapS" extra. Its "silverPoint" and "goldPoint" values are read both for
	 * display and when starting the detail screen, so both keys must be present.
	 */
	public Map pointsMap;
	public TextView goldPointTextView, silverPointTextView;
	public ListView listView;
	public PointExchangeAdapter productAdapter;
	/**
	 * Raw "data" list from the product list response; the item click handler reads each element as
	 * a HashMap of item fields.
	 */
	public ArrayList productList;

	/**
	 * Initialized UI components
	 */
	private void initViews() {
		// Must run before the progress dialog and preference helpers are used, since every later
		// call goes through this GlobalVariable.
		globalVariable = (GlobalVariable) getApplicationContext();
		progressDialog = globalVariable.createProgressDialog(this, progressDialog);
		// initialized back button
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		// initialized information button
        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		// point info
		goldPointTextView = (TextView) findViewById(R.id.goldPoint_textView);
		silverPointTextView = (TextView) findViewById(R.id.silverPoint_textView);
		// intentExtras has to be assigned before this method runs, which onCreate does. The map's
		// point values must parse as longs for the lines below.
		SerializableMap serializableMap = (SerializableMap) intentExtras.getSerializable("mapS");
        pointsMap = serializableMap.getMap();
		silverPointTextView.setText(pointsMap.get("silverPoint").toString());
		goldPointTextView.setText(pointsMap.get("goldPoint").toString());
		// The raw texts set just above are replaced by InputValidator.formatCount of the parsed
		// value; for example "1200" is parsed to 1200L first. A non-numeric value throws
		// NumberFormatException here.
		silverPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("silverPoint").toString())));
		goldPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("goldPoint").toString())));

		// Loading the product list is chained behind this request rather than started directly.
		fetchHolderKey();
	}

    /**
     * Fetch holderKey, then load the product list
     */
    private void fetchHolderKey() {
        // 顯示ProgressDialog
        progressDialog.show();
        // API參數
        HashMap<String, Object> params = new HashMap<>();
        // 執行API Request
        RequestTask apiRequest = new RequestTask();
        // Sends an empty parameter map, authorised with the access token kept in preferences.
        apiRequest.execute("POST", "tppip/holderKey",
                globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        // Any exception while reading the response, such as a missing code or a
                        // data value that is not a Map, shows the generic error title instead. A
                        // data map without "holderKey" yields the string "null", because of the
                        // string concatenation.
                        try {
                            // 取得Response物件
                            int code = (int) response.get("code");
                            // 處理Response
                            if (code == 10000) {

                                // 取得Response物件
                                Map data = (Map) response.get("data");
                                // holderKey
                                holderKey = "" + data.get("holderKey");
                            } else {
                                globalVariable.showSimpleErrorDialog(
                                        RewardPointExchangeProExchangeActivity.this,
                                        response.get("message").toString());
                            }
                        } catch (Exception e) {
                            // Handled Exception
                            globalVariable.showSimpleErrorDialog(
                                    RewardPointExchangeProExchangeActivity.this,
                                    getResources().getString(R.string.system_alert_dialog_error_title));
                            Log.getStackTraceString(e);
                        }
                        // Runs on every path through onPostExecute, so the list is always
                        // requested once this call completes, even with an empty holderKey.
                        progressDialog.dismiss();
                        loadProductList();
                    }

                    @Override
                    public void loginTimeOut(Map error) {
                        // A login timeout also moves on to the product list, with holderKey left
                        // as it was.
                        progressDialog.dismiss();
                        loadProductList();
                    }
                });
    }

	@Override
	public void onClick(View view) {
		// Only the info and back buttons register this listener, so only those two IDs reach this
		// switch.
		switch (view.getId()) {
		case R.id.info_btn:
			showInfoDialog();
			break;
		case R.id.back_btn:
			RewardPointExchangeProExchangeActivity.this.finish();
			break;
		}
	}

	/**
	 * Set the layout, initialize the views and log the page view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initViews, because its findViewById lookups depend
		// on this layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward_point_exchange_proexchange);
		// Get Intent extras
		intentExtras = getIntent().getExtras();
		// Initialized UI components
		initViews();
		// Placed after initViews because globalVariable is assigned there.
		globalVariable.logFunctionEvent(this, "Y",
				"節電挑戰活動", "節電挑戰活動-商品兌換");
	}// end of onCreate method

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Fetch product list
     */
    public final void loadProductList() {
        // 顯示ProgressDialog
        progressDialog.show();
        // API參數
        HashMap<String, Object> params = new HashMap<>();
        // Holds "" when the holderKey request failed or timed out.
        params.put("holderKey", holderKey);

        // 執行API Request
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute(
                "POST",
                "homeAnnouncement/proExchange/list",
                globalVariable.getStringPreference("access_token",
                        this), params, getApplicationContext(), new RequestTaskHandler() {
			@Override
                    public void onPostExecute(Map response) {
                        try {
                            // 取得Response物件
                            int code = (int) response.get("code");
                            // 處理Response
                            if (code == 10000) {
                                // A data value that is not a list throws ClassCastException, which
                                // the catch below turns into the generic error dialog.
                                productList = (ArrayList) response.get("data");
                                showProductList(productList);
                            } else {
                                globalVariable.showSimpleErrorDialog(
                                        RewardPointExchangeProExchangeActivity.this,
                                        response.get("message").toString());
                            }
                        } catch (Exception e) {
					// Handled Exception
					globalVariable.showSimpleErrorDialog(
							RewardPointExchangeProExchangeActivity.this,
							getResources().getString(
									R.string.system_alert_dialog_error_title));
					Log.getStackTraceString(e);
				}
				// Dismisses on the success, error-code and exception paths alike.
				progressDialog.dismiss();
			}

			@Override
                    public void loginTimeOut(Map error) {
				progressDialog.dismiss();
			}
		});
	}

    /**
     * show product list
     */
    public void showProductList(final ArrayList data) {
        // The adapter receives the same list that the click handler indexes, so position maps
        // directly to an element of data.
        productAdapter = new PointExchangeAdapter(this, data, holderKey);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HashMap<String, Object> itemData = (HashMap) data
                        .get(position);
                // The "purchased" value must be present and Boolean; otherwise unboxing or the
                // cast throws.
                boolean purchased = (Boolean) itemData.get("purchased");
                String countersTotal = "" + itemData.get("countersTotal");
                // Items with a total of 0 or an empty total do nothing when tapped. For example,
                // an Integer 0 becomes "0" and is ignored, but a missing key becomes "null" and
                // falls through to the else branch.
                if ("0".equals(countersTotal) || "".equals(countersTotal)) {

                } else {
                    // Items already purchased do not open the detail screen.
                    if(purchased) {

                    } else {
                        Intent intent = new Intent(RewardPointExchangeProExchangeActivity.this,
                                RewardPointExchangeProExchangeDetailActivity.class);
                        // Every item value is passed as its toString() form; the detail screen
                        // reads keys such as name, id, silver, gold and imgUrl.
                        for (String key : itemData.keySet()) {
                            intent.putExtra(key, itemData.get(key).toString());
                        }
                        // Written after the item keys, so these three extras win over any item
                        // field with the same name.
                        intent.putExtra("holderKey", holderKey);
                        intent.putExtra("silverPoint", pointsMap.get("silverPoint").toString());
                        intent.putExtra("goldPoint", pointsMap.get("goldPoint").toString());
                        RewardPointExchangeProExchangeActivity.this.startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * show information dialog
     */
    public void showInfoDialog() {
        // 建立與設定訊息視窗
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        // Disables the title and outside cancel, so the dialog closes only through its own
        // buttons.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_info_dialog);
        // 設定訊息視窗外觀
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(windowLayoutParams);
        // The width is the display width minus dpToPx(40), and the height wraps the content.
        window.setLayout(
                GlobalVariable.getDisplayWidth(this)
                        - globalVariable.dpToPx(this, 40),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 設定訊息內文與點擊事件
        LinearLayout closeButton = (LinearLayout) dialog
                .findViewById(R.id.close_btn);
        TextView noteTextView = (TextView) dialog.findViewById(R.id.note3_textView);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // 設定訊息內文
        String link = "電力即點專區所有活動均須遵守電力即點APP使用者條款";
        spannableStringBuilder.append(link + "\n");
        // 設定超連結
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the terms page with ACTION_VIEW, leaving it to whatever app handles the
                // URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.utility.example/mapp-2019/web/terms.html"));
                RewardPointExchangeProExchangeActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Applies the link colour on top of the default ClickableSpan styling.
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        };
        // Character offsets into the appended text, with the end exclusive. If the text changes,
        // these must be updated, and they must stay within its length or setSpan throws.
        spannableStringBuilder.setSpan(clickableSpan, 14, 26,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString string = new SpannableString(spannableStringBuilder);
        // Without LinkMovementMethod, taps would not reach the ClickableSpan.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        noteTextView.setText(string);
        // 設定按鈕點擊事件
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                dialog.dismiss();
            }
        });
        // 設定按鈕點擊事件
        FrameLayout sendButton = (FrameLayout) dialog
                .findViewById(R.id.send_btn);
        // Like the close button, this button only dismisses the dialog.
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                dialog.dismiss();
            }
        });
        // 顯示訊息視窗
        dialog.show();
    }
}
