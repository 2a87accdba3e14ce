/*
 * Shows one product's details from the string extras that the list screen supplies, and lets the
 * user redeem it after confirming. onCreate stores the extras, and initViews fills the titles,
 * balances and point costs, then calls loadItemImage. loadItemImage looks up the product image in
 * an image catalog kept in preferences. The send button opens showConfirmDialog, whose OK button
 * calls redeemProduct. That method posts the product id and shows the server's message.
 * intentExtras, globalVariable and progressDialog are the only state the methods share.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class RewardPointExchangeProExchangeDetailActivity extends BaseActivity implements OnClickListener {
	public static final String logTag = RewardPointExchangeProExchangeDetailActivity
			.class.getSimpleName();
	public Dialog progressDialog;
	public GlobalVariable globalVariable;
	public Bundle intentExtras;
	public ImageView backButton, infoButton, itemImage;
	public TextView goldPointTextView, silverPointTextView, silverTextView, goldTextView, title1TextView, title2TextView, title3TextView;
	public FrameLayout sendButton;

	/**
	 * Initialized UI components
	 */
	private void initViews() {
		// Must happen before the progress dialog, preferences and logging are used.
		globalVariable = (GlobalVariable) getApplicationContext();
		progressDialog = globalVariable.createProgressDialog(this, progressDialog);
		// initialized back button
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		// initialized information button
        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
		// initialized send button
		sendButton = (FrameLayout) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);

		// point info
		goldPointTextView = (TextView) findViewById(R.id.goldPoint_textView);
		silverPointTextView = (TextView) findViewById(R.id.silverPoint_textView);
		silverTextView = (TextView) findViewById(R.id.silver_textView);
		goldTextView = (TextView) findViewById(R.id.gold_textView);
		title1TextView = (TextView) findViewById(R.id.title1_textView);
		title2TextView = (TextView) findViewById(R.id.title2_textView);
		title3TextView = (TextView) findViewById(R.id.title3_textView);
		itemImage = (ImageView) findViewById(R.id.item_image);

		// Concatenating with "" turns a missing extra into the text "null" instead of throwing.
		title1TextView.setText("" + intentExtras.getString("name"));
		title2TextView.setText("" + intentExtras.getString("countersTotal"));
		// The date range is shown as start~end; a missing date appears as "null".
		title3TextView.setText(intentExtras.getString("startDate")+"~"+intentExtras.getString("endDate"));
		silverPointTextView.setText(intentExtras.getString("silverPoint").toString());
		goldPointTextView.setText(intentExtras.getString("goldPoint").toString());
		// The balance extras arrive as strings from the list screen and must parse as longs for
		// formatCount.
		silverPointTextView.setText(InputValidator.formatCount(Long.valueOf(intentExtras.getString("silverPoint").toString())));
		goldPointTextView.setText(InputValidator.formatCount(Long.valueOf(intentExtras.getString("goldPoint").toString())));

		// The per-item point costs "silver" and "gold" must be present, because toString() on a
		// missing extra throws.
		silverTextView.setText(intentExtras.getString("silver").toString());
		goldTextView.setText(intentExtras.getString("gold").toString());

		// Runs last so that itemImage is already bound.
		loadItemImage();
	}

    /**
     * load image
     */
    private void loadItemImage() {
        try {
            // The preference holds a JSON array, turned into a list of maps keyed by a type
            // folder. Each value maps model names to base64 image strings.
            String pointImage = globalVariable.getStringPreference("pointImage", this);
            ArrayList pointImageList = (ArrayList) RequestTask.toList(new JSONArray(pointImage.toString()));
            // imgUrl is read as "type/model"; for example, "a/b" looks up catalog key "a" and then
            // entry "b".
            String imgUrl = "" + intentExtras.get("imgUrl");
            // An imgUrl without "/" has no element at index 1, so the lookup below throws and the
            // catch leaves the default background.
            if(imgUrl.split("/").length > 0) {
				String imgTypFolder = imgUrl.split("/")[0];
				String imgModalFolder = imgUrl.split("/")[1];
				// Every catalog entry is checked, and a later match replaces an earlier
				// background.
				for (int i = 0; i < pointImageList.size(); i++) {
					Map pointImageMap = (Map) pointImageList.get(i);
					if (pointImageMap.containsKey(imgTypFolder)) {
						Map folder = (Map) pointImageMap.get(imgTypFolder);
						if (folder.containsKey(imgModalFolder)) {
							String imgStr = "" + folder.get(imgModalFolder);
							if (imgStr.length() > 0) {
								// Strips a PNG or JPEG data URI prefix, when there is one, before
								// base64 decoding.
								byte[] decodedString = Base64.decode(imgStr.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
								// decodeByteArray returns null when the bytes are not a decodable
								// image.
								Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								itemImage.setBackgroundDrawable(new BitmapDrawable(decodedByte));
							}
						}
					}
				}
			}


        } catch (Exception e) {
            // Any failure, such as a missing preference or bad JSON, just leaves the image unset.
            Log.getStackTraceString(e);
        }
    }

    /**
     * Redeem the product
     */
	private void redeemProduct() {
		// Logged on each confirmed redeem attempt, before the request is sent.
		globalVariable.logFunctionEvent(this, "Y",
				"電力即點", "電力即點-點數兌換-商品兌換");

		// 顯示ProgressDialog
		progressDialog.show();
		// API參數
		HashMap<String, Object> params = new HashMap<>();
		// The "id" extra is the item's id field, converted to a string by the list screen.
		params.put("productId", intentExtras.getString("id"));
		// 執行API Request
		RequestTask apiRequest = new RequestTask();
		apiRequest.execute(
                "POST",
                "tppip/proExchange/redeem",
				globalVariable.getStringPreference("access_token",
						this), params, getApplicationContext(), new RequestTaskHandler() {
			@Override
			public void onPostExecute(Map response) {
				// Both response codes show the server's message in the same dialog. The screen
				// stays open and the balances shown are not refreshed.
				try {
					// 取得Response物件
					int code = (int) response.get("code");
					// 處理Response
					if (code == 10000) {
                        globalVariable.showSimpleErrorDialog(
								RewardPointExchangeProExchangeDetailActivity.this,
								response.get("message").toString());
					} else {
                        globalVariable.showSimpleErrorDialog(
								RewardPointExchangeProExchangeDetailActivity.this,
								response.get("message").toString());
					}
				} catch (Exception e) {
					// Handled Exception
					globalVariable.showSimpleErrorDialog(
							RewardPointExchangeProExchangeDetailActivity.this,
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

	@Override
	public void onClick(View view) {
		// The send button only opens the confirmation; redeeming happens from that dialog's OK
		// button.
		switch (view.getId()) {
		case R.id.info_btn:
            showInfoDialog();
            break;
		case R.id.back_btn:
            RewardPointExchangeProExchangeDetailActivity.this.finish();
            break;
			case R.id.send_btn:
                showConfirmDialog();
                break;
		}
	}

	/**
	 * Set the layout, initialize the views and log the page view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initViews looks up its views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward_point_exchange_proexchange_detail);
		// Get Intent extras
		intentExtras = getIntent().getExtras();
		// Initialized UI components
		initViews();
		// Placed after initViews because globalVariable is assigned there.
		globalVariable.logFunctionEvent(this, "Y",
				"節電挑戰活動", "節電挑戰活動-商品兌換明細");
	}// end of onCreate method

	@Override
	public void onResume() {
		super.onResume();
	}

	public void showConfirmDialog() {
        // 建立與設定訊息視窗
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_exchange_confirm_dialog);
        // 設定訊息視窗外觀
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(windowLayoutParams);
        window.setLayout(
                GlobalVariable.getDisplayWidth(this)
                        - globalVariable.dpToPx(this, 40),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 設定訊息內文與點擊事件
        LinearLayout closeButton = (LinearLayout) dialog
                .findViewById(R.id.close_btn);
        // The shared confirm layout is given a visible cancel button here.
        closeButton.setVisibility(View.VISIBLE);
		LinearLayout okButton = (LinearLayout) dialog
				.findViewById(R.id.ok_btn);
		TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title2TextView = (TextView) dialog.findViewById(R.id.title2_textView);
        title1TextView.setText("確認兌換");
		// A cost of "0" counts as none, so the phrase names only the nonzero point types. For
		// example, gold "5" with silver "0" gives "5金點", and gold "5" with silver "30" gives
		// "5金點及30銀點".
		String silverpoint = "";
		String goldpoint = "";
		String point;
		// The "silver" and "gold" extras must exist, because equals is called on them directly.
		if(intentExtras.getString("silver").equals("0")) {
			silverpoint = "";
		} else {
			silverpoint = intentExtras.getString("silver");
		}
		if(intentExtras.getString("gold").equals("0")) {
			goldpoint = "";
		} else {
			goldpoint = intentExtras.getString("gold");
		}
		if(!"".equals(silverpoint) && !"".equals(goldpoint)) {
			point = goldpoint + "金點及" + silverpoint + "銀點";
		} else {
			if(!"".equals(silverpoint)) {
				point = silverpoint + "銀點";
			} else if(!"".equals(goldpoint)) {
				point = goldpoint + "金點";
			} else {
				// When both costs are "0", the point phrase is empty.
				point = "";
			}
		}
        // Combines the point phrase and the product name into the confirmation question.
        title2TextView.setText("您是否要以"+point+"兌換「"+intentExtras.getString("name") + "」");
        // 設定按鈕點擊事件
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                dialog.dismiss();
            }
        });
		// The dialog closes before the request starts, so only the progress dialog shows during
		// redeem.
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View paramAnonymousView) {
				dialog.dismiss();
				redeemProduct();
			}
		});
        // 顯示訊息視窗
        dialog.show();
    }

    /**
     * show information dialog
     */
    public void showInfoDialog() {
        // 建立與設定訊息視窗
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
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
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.utility.example/mapp-2019/web/terms.html"));
                RewardPointExchangeProExchangeDetailActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        };
        // Character offsets into the appended text, with the end exclusive. If the text changes,
        // these must be updated, and they must stay within its length.
        spannableStringBuilder.setSpan(clickableSpan, 14, 26,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString string = new SpannableString(spannableStringBuilder);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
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
        // Only dismisses the dialog, just as the close button does.
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                dialog.dismiss();
            }
        });
        // 顯示訊息視窗
        dialog.show();
    }
}
