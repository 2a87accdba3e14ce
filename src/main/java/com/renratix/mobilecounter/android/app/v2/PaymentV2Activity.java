/*
 * Hosts the payment screen: a header with back and info buttons sits above three tabs, and each
 * tab swaps a different fragment into one container. onCreate keeps the launch extras in bundle,
 * binds the views in declare, then lets setIndex pick the first tab from those extras. Tapping a
 * tab recolors the tab titles and underlines and replaces the container's fragment. A new intent
 * relaunches the activity with selected extras, and toDetailActivity opens a bill detail page for
 * accepted result codes.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.HashMap;
import java.util.Objects;

public class PaymentV2Activity extends BasicActivity implements View.OnClickListener{
	private final static String TAG = PaymentV2Activity.class.getSimpleName();
	public GlobalVariable globalVariable;
	public Dialog progress_dialog;
	//header
	public ImageView back_btn,info_btn;
	public TextView title_textView;
	//type
	public RelativeLayout type_btn1,type_btn2,type_btn3;
	public TextView title1_textView,title2_textView,title3_textView;
	public View underline_view1,underline_view2,underline_view3;
	//fragment
	public Fragment currentFragment;
	public FragmentManager manager;
	public FragmentTransaction transaction;
	
	public Bundle bundle;
	
	private void declare(){
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		
		back_btn = (ImageView)this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		info_btn = (ImageView)this.findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
		
		type_btn1 = (RelativeLayout)this.findViewById(R.id.type_btn1);
		type_btn1.setOnClickListener(this);
		type_btn2 = (RelativeLayout)this.findViewById(R.id.type_btn2);
		type_btn2.setOnClickListener(this);
		type_btn3 = (RelativeLayout)this.findViewById(R.id.type_btn3);
		type_btn3.setOnClickListener(this);
		
		title1_textView = (TextView)this.findViewById(R.id.title1_textView);
		title2_textView = (TextView)this.findViewById(R.id.title2_textView);
		title3_textView = (TextView)this.findViewById(R.id.title3_textView);
		underline_view1 = (View)this.findViewById(R.id.underline_view1);
		underline_view2 = (View)this.findViewById(R.id.underline_view2);
		underline_view3 = (View)this.findViewById(R.id.underline_view3);
		
		currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		manager = getFragmentManager();
		Objects.toString(currentFragment);
	}
	
	/**
	 * Runs only on a fresh start; when savedInstanceState is non-null, the fragment manager
	 * restores the previous fragment itself. Keys are checked in order, so extras holding both
	 * toCase and toPrepaid open the third tab. performClick goes through onClick, so declare must
	 * already have set the click listeners and the manager. With no extras, or none of these keys,
	 * toPayment4Bills loads the bill fragment.
	 */
	private void setIndex(Bundle savedInstanceState){
		if(savedInstanceState == null){
			Bundle extras = this.getIntent().getExtras();
			if (extras != null && extras.containsKey("toCase")) {// 進件查詢
				extras.remove("toCase");// 刪除key值
				type_btn3.performClick();
			} else if (extras != null && extras.containsKey("toPrepaid")) {
				extras.remove("toPrepaid");// 刪除key值
				type_btn2.performClick();
			} else if (extras != null && extras.containsKey("toTrial")) {

			} else {
				toPayment4Bills();
			}
		}			
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全螢幕
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_payment_v2);
		bundle = this.getIntent().getExtras();
		// bundle is assigned before setIndex runs, because both toPayment4Bills and the third
		// tab's case read it.
		declare();
		setIndex(savedInstanceState);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
			case R.id.home_btn:
				this.finish();
				break;
			case R.id.info_btn:
				// The note dialog builds its text from the first two entries of the payment_note
				// array. Each entry gets an OrderSpan with order 1 or 2 and a 10 dp value
				// converted to pixels, and the third note view is hidden.
				String[] notes = getResources().getStringArray(R.array.payment_note);
				final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
				// Because the dialog is not cancelable, the back key or an outside touch won't
				// close it; only the OK button's dismiss does.
				dialog.setCancelable(false);
				// The dialog is shown before its content view is set; the ScreenSnippets.setDialogContentThenFind call that follows
				// works on this already-shown dialog.
				dialog.show();
				View view = getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);
				TextView note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, view, R.id.note1_textView);
				TextView note2_textView = (TextView) view.findViewById(R.id.note2_textView);
				TextView note3_textView = (TextView) view.findViewById(R.id.note3_textView);
				note3_textView.setVisibility(View.GONE);
				SpannableStringBuilder note1 = new SpannableStringBuilder();
				note1.append(notes[0]);
				note1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10)), 0, notes[0].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				ScreenSnippets.setText(note1, note1_textView);

				SpannableStringBuilder note2 = ScreenSnippets.newSpannableBuilder(notes[1]);
				note2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10)), 0, notes[1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				note2_textView.setText(new SpannableString(note2));
				note2_textView.setTypeface(null, Typeface.BOLD);

				LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
			// Each tab case follows the same pattern. It highlights its own title and underline,
			// greys out the other two, then replaces the container's fragment under a fixed tag
			// with a fresh instance, so tapping the current tab again recreates its fragment.
			case R.id.type_btn1:
				title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
				title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
				underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
				underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
				
				// A new transaction is begun on each tap, because a committed transaction can't be
				// committed again.
				transaction = manager.beginTransaction();
				Fragment paymentV2BillFragment = new PaymentV2BillFragment();
				transaction.replace(R.id.fragment_container, paymentV2BillFragment, "paymentV2BillFragment");
				transaction.commit();
				break;
			case R.id.type_btn2:
				title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
				title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
				underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
				underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
				
				transaction = manager.beginTransaction();
				Fragment paymentV2PrePaidStartFragment = new PaymentV2PrePaidStartFragment();
				transaction.replace(R.id.fragment_container, paymentV2PrePaidStartFragment, "paymentV2PrePaidStartFragment");
				transaction.commit();
				break;
			case R.id.type_btn3:
				title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
				title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
				underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
				underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
				underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);

				transaction = manager.beginTransaction();
				Fragment  paymentV2CasesListFragment = new PaymentV2CasesListFragment();
				// The cases list always gets an arguments bundle, which stays empty unless the
				// launch extras carried a non-null applyNo string.
				Bundle paymentBundle = new Bundle();
				if (bundle != null && bundle.getString("applyNo") != null){
					paymentBundle.putString("applyNo", bundle.getString("applyNo"));
				}
				paymentV2CasesListFragment.setArguments(paymentBundle);
				transaction.replace(R.id.fragment_container, paymentV2CasesListFragment, "paymentV2CasesListFragment");
				transaction.commit();
				break;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Objects.toString(intent);
		super.onNewIntent(intent);
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			Intent intent1 = new Intent(PaymentV2Activity.this, PaymentV2Activity.class);
			if(bundle!=null && bundle.containsKey("customNo")){
				intent1.putExtra("customNo", bundle.getString("customNo"));
			}
			if(bundle!=null && bundle.containsKey("type")){
				intent1.putExtra("type", bundle.getString("type"));
			}
			if (bundle != null && bundle.containsKey("enableMask")) {
				intent1.putExtra("enableMask", bundle.getBoolean("enableMask"));
			}
			startActivity(intent1);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first leaves this activity as the list's only entry after each resume.
		globalVariable.dialogActivities.clear();
		globalVariable.dialogActivities.add(this);
	}

	/**
	 * Opens the bill detail page only for result code "0" or "-1". String.valueOf makes an Integer
	 * 0 and a String "0" match alike, while a missing rtnCode becomes "null" and opens nothing.
	 * The whole map is passed on as the serializable dataMap extra.
	 */
	public void toDetailActivity(HashMap<String, Object> mapData){
		String message = mapData.get("hintMsg").toString();
		String rtnCode = String.valueOf(mapData.get("rtnCode"));
		if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("dataMap", mapData);
			Intent intent = new Intent(PaymentV2Activity.this, PaymentV2BillDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Loads the bill fragment, attaching arguments only when the launch extras hold a non-null
	 * customNo. In that case type falls back to "ori" when absent, so extras {customNo} give
	 * arguments {customNo, type=ori}. enableMask is copied only if its key exists.
	 */
	public void toPayment4Bills(){

		Fragment paymentV2BillFragment = new PaymentV2BillFragment();
		if(bundle!=null && bundle.getString("customNo") != null){
			Bundle paymentBundle = new Bundle();
			String customNo = bundle.getString("customNo");
			paymentBundle.putString("customNo", bundle.getString("customNo"));
			paymentBundle.putString("type", bundle.getString("type") != null ? bundle.getString("type") : "ori");
			if(bundle.containsKey("enableMask")){
				paymentBundle.putBoolean("enableMask",bundle.getBoolean("enableMask"));
			}
			paymentV2BillFragment.setArguments(paymentBundle);
		}
		manager = getFragmentManager();
		transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, paymentV2BillFragment, "paymentV2BillFragment");
		transaction.commit();
	}
}
