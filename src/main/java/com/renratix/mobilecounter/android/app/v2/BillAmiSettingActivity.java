/*
 * Shows one electricity account and two tabbed forms for usage alerts: a kilowatt threshold and a
 * bill-budget amount. onCreate stores the launch extras in bundle, then declare() binds the views,
 * masks the name and address, copies the account number and current values from the extras, and
 * wires both forms. Each form checks its integer input and calls a static helper that reaches a
 * private method, which posts the value with the stored access token. On result code 1 the
 * matching entry in the shared "electricList" is updated; otherwise the field is reset to the
 * launch value.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener so the two tab buttons and the back button registered in
 * declare() share the single onClick handler at the end of the class.
 */
public class BillAmiSettingActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = BillAmiSettingActivity.class.getSimpleName();
	public GlobalVariable globalVariable;
    public Bundle bundle;
    /**
     * Index of the tab shown on entry; 0 is the kilowatt tab, matching the tab that onClick marks
     * with tabIdx = 0.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Set by onClick to 0 when tab_btn1 is selected or to 1 when tab_btn2 is selected.
     */
    private int tabIdx = DEFAULT_INDEX;
    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView customNo_textView;
	public TextView nickname_textView;
    public TextView tab_textView1;
    public TextView tab_textView2;
    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;
    public ImageView tab_icon1;
	public ImageView tab_icon2;
	public View kw_zone;
	public View money_zone;
	/**
	 * Account number from the "customNo" extra; it is sent as "electricNumber" and is compared
	 * with each cached list entry's "electricNumber" after a successful update.
	 */
	public String customNo;
	/**
	 * Starts as the "notifyLimit" extra and is overwritten with the new value, as a string, after
	 * a successful update.
	 */
	public String notifyLimit;
	public String notifyBillBudget;
    public ImageView back_btn;
	/**
	 * Created in declare(); every request handler dismisses it, both when the request completes
	 * and when the login times out.
	 */
	public Dialog progress_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_ami_setting);

        // Must be read before declare(), because declare() and both form setups read every
        // displayed value from this Bundle.
        bundle = getIntent().getExtras();

        declare();

		globalVariable.logFunctionEvent(this, "Y", "AMI", "AMI-用電提醒");

    }

	/**
	 * Posts the new bill budget for customNo; value is final so the anonymous handler can still
	 * read it when the response arrives.
	 */
	private void updateNotifyBillBudge(final int value){
		HashMap<String, Object> param = new HashMap<>();
		param.put("electricNumber", customNo);
		param.put("value", value);
		android.support.v4.media.ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "member/electric/v2/updateNotifyBillBudge", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler()
		{
			@Override
			public void onPostExecute(Map<String, Object> result)
			{
				try
				{
					// Code 1 means success; the server message is shown in both branches, and
					// casting a missing "code" to int throws, which lands in the catch.
					if((int) result.get("code") == 1)
						{
						globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, result.get("message").toString());
						notifyLimit = value + "";
						ExtendedDataHolder edh = ExtendedDataHolder.getInstance(BillAmiSettingActivity.this);
						// The cached list is changed in place and stored again under the same key;
						// an entry with no "electricNumber" throws on toString and ends in the
						// catch.
						ArrayList<Map> list = (ArrayList<Map>) edh.getExtra("electricList", BillAmiSettingActivity.this);
						for(Map m : list)
						{
							if(customNo.equals(m.get("electricNumber").toString()))
							{
								m.put("notifyBillBudget", value);
								edh.putExtra("electricList", list, BillAmiSettingActivity.this);
							}
						}
					}
					else
						{
						// On failure the field goes back to the "notifyBillBudget" launch extra,
						// not to the last value that was accepted.
						globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, result.get("message").toString());
						((EditText) money_zone.findViewById(R.id.value_editText)).setText(bundle.getString("notifyBillBudget"));
					}

				}
				catch(Exception e)
				{
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
				}

				// Placed after the try/catch so the dialog closes on success, on failure and on
				// any exception.
				progress_dialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map<String, Object> result)
			{
				// On session timeout only the dialog is closed; the entered value stays in the
				// field.
				progress_dialog.dismiss();
			}
		});
	}

    /**
     * Same flow as the budget update, but posts to the limit endpoint, writes "notifyLimit" into
     * the cached entry and resets the kw_zone field on failure.
     */
    private void updateNotifyLimit(final int value){
		HashMap<String, Object> param = new HashMap<>();
		param.put("electricNumber", customNo);
		param.put("value", value);
        android.support.v4.media.ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "member/electric/v2/updateNotifyLimit", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler()
        {
            @Override
            public void onPostExecute(Map<String, Object> result)
            {
                try
                {
                    if((int) result.get("code") == 1)
                    {
						globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, result.get("message").toString());
						notifyLimit = value + "";
						ExtendedDataHolder edh = ExtendedDataHolder.getInstance(BillAmiSettingActivity.this);
						ArrayList<Map> list = (ArrayList<Map>) edh.getExtra("electricList", BillAmiSettingActivity.this);
						for(Map m : list)
						{
							if(customNo.equals(m.get("electricNumber").toString()))
							{
                                m.put("notifyLimit", value);
								edh.putExtra("electricList", list, BillAmiSettingActivity.this);
							}
						}
                    }
                    else
                    {
						globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, result.get("message").toString());
                        ((EditText)kw_zone.findViewById(R.id.value_editText)).setText(bundle.getString("notifyLimit"));
                    }

                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(BillAmiSettingActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result)
            {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Fills the kilowatt form from the "notifyLimit" extra and wires its buttons and numbered
     * notes; kw_zone must already be assigned, which declare() does before calling this.
     */
    public void setUpdateNotifyLimitKw()
    {
		final TextInputLayout til_value = (TextInputLayout)kw_zone.findViewById(R.id.til_value);
		final EditText value_editText = (EditText)kw_zone.findViewById(R.id.value_editText);
        value_editText.setText(bundle.getString("notifyLimit"));

        LinearLayout ok_btn = kw_zone.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checks run in order: empty, parse, upper bound, and each failure shows the same
                // range hint. For example "10000" is sent, "10001" is rejected, and "abc" or a
                // number too large for int fails parsing.
                if(ApplyFormHelper.isEmpty(value_editText, ""))
                {
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~10000");
                    return;
                }

				int value;
				try
				{
					value = Integer.parseInt(value_editText.getText().toString());
				}
				catch(NumberFormatException e)
				{
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~10000");
					return;
				}
				if(value > 10000)
				{
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~10000");
					return;
				}
                // Goes through the static helper so the anonymous listener reaches the private
                // updateNotifyLimit.
                requestLimitUpdate(BillAmiSettingActivity.this, value);
            }
        });

        // Closing finishes the activity without sending anything.
        LinearLayout close_btn = kw_zone.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });


        String[] note = getResources().getStringArray(R.array.ami_updateNotifyLimit_note);

        // i moves to the returned 1-based number, which is the next 0-based array index. For
        // example, i = 0 builds "note1_textView", gets index 1 and draws OrderSpan(1), then sets i
        // = 1. Every array entry therefore needs a matching noteN_textView id inside kw_zone.
        int i = 0;
        while (i < note.length)
        {
            final String content = note[i];
            StringBuilder target = android.support.v4.media.ScreenSnippets.newStringBuilder("note");
            // appends the 1-based note number and suffix, returns that number
            int index = android.support.v4.media.ScreenSnippets.appendNext(i, 1, target, "_textView");
            int resId = getResources().getIdentifier(target.toString(), "id", getPackageName());
            TextView textView = kw_zone.findViewById(resId);
            // The OrderSpan covers the whole note so it is drawn with its number.
            OrderSpan orderSpan = new OrderSpan(index);
            SpannableString spannable = new SpannableString(content);
            spannable.setSpan(orderSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            i = index;
        }
    }

    /**
     * Same setup as the kilowatt form, for the "notifyBillBudget" extra and money_zone, with an
     * upper bound of 9999999, which fits in an int.
     */
    public void setUpdateNotifyLimitMoney()
    {
		final TextInputLayout til_value = (TextInputLayout)money_zone.findViewById(R.id.til_value);
		final EditText value_editText = (EditText)money_zone.findViewById(R.id.value_editText);
        value_editText.setText(bundle.getString("notifyBillBudget"));

        LinearLayout ok_btn = money_zone.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(ApplyFormHelper.isEmpty(value_editText, ""))
                {
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~9999999");
                    return;
                }

				int value;
				try
				{
					value = Integer.parseInt(value_editText.getText().toString());
				}
				catch(NumberFormatException e)
				{
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~9999999");
					return;
				}
				// For example "9999999" is sent and "10000000" shows the range hint.
				if(value > 9999999)
				{
					globalVariable.showInputErrorWithFocus(til_value, "請輸入0~9999999");
					return;
				}

                requestBillBudgetUpdate(BillAmiSettingActivity.this, value);
            }
        });

        LinearLayout close_btn = money_zone.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        String[] note = getResources().getStringArray(R.array.ami_updateNotifyLimit_money_note);

        int i = 0;
        while (i < note.length)
        {
            final String content = note[i];
            StringBuilder target = android.support.v4.media.ScreenSnippets.newStringBuilder("note");
            // appends the 1-based note number and suffix, returns that number
            int index = android.support.v4.media.ScreenSnippets.appendNext(i, 1, target, "_textView");
            int resId = getResources().getIdentifier(target.toString(), "id", getPackageName());
            TextView textView = money_zone.findViewById(resId);
            OrderSpan orderSpan = new OrderSpan(index);
            SpannableString spannable = new SpannableString(content);
            spannable.setSpan(orderSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


            // Only the first note gets a clickable keyword; the keyword text must occur in that
            // note, since indexOf supplies the span bounds.
            if(i == 0)
            {
                final String keyword = "試算電費";
                int start = content.indexOf(keyword);
                int end = start + keyword.length();
                spannable.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Tapping the keyword opens a dialog with three numbered notes
                                // from ami_budge_note, so that array must hold at least three
                                // entries because note[0] to note[2] are read.
                                String[] note = getResources().getStringArray(R.array.ami_budge_note);
                                final androidx.appcompat.app.AlertDialog dialog2 = android.support.v4.media.ScreenSnippets.createAndShow(new androidx.appcompat.app.AlertDialog.Builder(BillAmiSettingActivity.this, R.style.errorDialog_v2), false);

                                View view_ = getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);
                                TextView note1_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(dialog2, view_, R.id.note1_textView);
                                TextView note2_textView = (TextView)view_.findViewById(R.id.note2_textView);
                                TextView note3_textView = (TextView)view_.findViewById(R.id.note3_textView);

                                SpannableStringBuilder note1_spannableStringBuilder = new SpannableStringBuilder();
                                String note1 = note[0];
                                note1_spannableStringBuilder.append(note1);
                                final String keyword_1 = "計費期間為上次抄表日至試算日之前一天";
                                // Each dialog note is numbered 1 to 3 with an extra 10dp converted
                                // to pixels for the device density.
                                OrderSpan orderSpan1 = new OrderSpan(1, ImageTool.dip2px(BillAmiSettingActivity.this, 10));
                                int start_1 = note1.indexOf(keyword_1);
								// Colours only the billing-period sentence inside the first note;
								// the numbering span then covers the whole note.
								note1_spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), start_1, start_1+keyword_1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                note1_spannableStringBuilder.setSpan(orderSpan1, 0, note1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                android.support.v4.media.ScreenSnippets.setText(note1_spannableStringBuilder, note1_textView);


                                String note2 = note[1];
                                SpannableStringBuilder note2_builder = android.support.v4.media.ScreenSnippets.newSpannableBuilder(note2);
                                OrderSpan order2 = new OrderSpan(2, ImageTool.dip2px(BillAmiSettingActivity.this, 10));
                                note2_builder.setSpan(order2, 0, note2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                android.support.v4.media.ScreenSnippets.setText(note2_builder, note2_textView);

                                String note3 = note[2];
                                SpannableStringBuilder note3_builder = android.support.v4.media.ScreenSnippets.newSpannableBuilder(note3);
                                OrderSpan order3 = new OrderSpan(3, ImageTool.dip2px(BillAmiSettingActivity.this, 10));
                                note3_builder.setSpan(order3, 0, note3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.setupNote(note3_builder, note3_textView, view_, R.id.ok_btn);

                                TextView ok_textView = (TextView) view_.findViewById(R.id.ok_textView);
                                // The dialog's single button label; its listener only dismisses
                                // dialog2.
                                ok_textView.setText("我知道了");
                                ok_btn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        dialog2.dismiss();
                                    }
                                });

                            }

                            @Override
                            public void updateDrawState(TextPaint ds)
                            {
                                // super applies the default link styling first, then the colour is
                                // replaced so the keyword matches the other highlighted text.
                                super.updateDrawState(ds);
                                ds.setColor(getResources().getColor(R.color.text_greenBlue));
                            }
                        },
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }



            // Set after all spans are attached, so the first note shows both its number and its
            // link.
            textView.setText(spannable);

            i = index;
        }
    }

    /**
     * Static entry point taking the activity, used by the budget form's listener to call the
     * private update method.
     */
    public static void requestBillBudgetUpdate(BillAmiSettingActivity activity, final int value){
        activity.updateNotifyBillBudge(value);
	}

    /**
     * Static entry point used by the kilowatt form's listener to call the private limit update.
     */
    public static void requestLimitUpdate(BillAmiSettingActivity activity, final int value){
		activity.updateNotifyLimit(value);
	}

    /**
     * Order matters: globalVariable must exist before the progress dialog is created and the views
     * are masked, and kw_zone and money_zone must be found before the two form setups run.
     */
    private void declare()
    {
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        custName_textView = (TextView) findViewById(R.id.custName_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        nickname_textView = (TextView) findViewById(R.id.nickname_textView);

        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("custName"));
        custAddr_textView.setText(bundle.getString("custAddr"));
        nickname_textView.setText(bundle.getString("nickname"));

        // Masking runs after the extras are written, so the masked text is the loaded name and
        // address.
        globalVariable.maskMiddleTextView(custName_textView);
        globalVariable.maskTextView(custAddr_textView);

        tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);

        tab_icon1 = (ImageView) findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) findViewById(R.id.tab_icon2);

        kw_zone = findViewById(R.id.kw_zone);
        money_zone = findViewById(R.id.money_zone);

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

        tab_textView1 = (TextView) findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);

        // These copies are kept apart from the form fields; a failed update resets a field from
        // bundle, not from these.
        customNo = bundle.getString("customNo");
        notifyLimit = bundle.getString("notifyLimit");
        notifyBillBudget = bundle.getString("notifyBillBudget");

        setUpdateNotifyLimitKw();
        setUpdateNotifyLimitMoney();
    }

    /**
     * The lifecycle overrides only call through to Activity; no state is saved or released here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {

        switch (view.getId())
        {
			// Selecting the first tab highlights it, dims the second, and shows kw_zone.
			// money_zone is set INVISIBLE, so it keeps its layout space.
			case R.id.tab_btn1:
				tabIdx = 0;
				tab_textView1.setTextColor(getResources().getColor(R.color.White));
				tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
				tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
				tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
				tab_icon1.setVisibility(View.VISIBLE);
				tab_icon2.setVisibility(View.INVISIBLE);

                kw_zone.setVisibility(View.VISIBLE);
                money_zone.setVisibility(View.INVISIBLE);
                break;

			// Mirror of the first tab: highlights tab 2 and shows money_zone over the hidden
			// kw_zone.
			case R.id.tab_btn2:
				tabIdx = 1;
				tab_textView2.setTextColor(getResources().getColor(R.color.White));
				tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
				tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
				tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
				tab_icon2.setVisibility(View.VISIBLE);
				tab_icon1.setVisibility(View.INVISIBLE);

                kw_zone.setVisibility(View.INVISIBLE);
                money_zone.setVisibility(View.VISIBLE);

                break;
			// Hides the soft keyboard for the clicked view.
			case R.id.send_btn:
				globalVariable.hideKeyboard(view);
				break;

            // The back button closes the screen without sending the current input.
            case R.id.back_btn:
                finish();
                break;

        }

    }
}
