/*
 * Collects customer numbers for an outage report and hands them to a confirmation screen. Numbers
 * come from a stored list of electric accounts picked in a searchable dialog, or from one number
 * typed, scanned or read from a photo. Each pick is looked up through applyCase/blackout/info and
 * its work or outage entries are drawn as views. On send, the input is checked, a bill lookup
 * runs, and accounts with two or more bills trigger a warning dialog before
 * ApplyBlackoutConfirmActivity starts. The electricList maps and their isChecked flags are shared
 * by the picker, lookup and send paths, and declare must run in onCreateView before any handler
 * because it sets globalVariable, progress_dialog and every view field.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyBlackoutENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import androidx.core.app.ActivityCompat;

/**
 * Serves as the click listener for the buttons wired in declare, and as the TextWatcher of the
 * customer-number field, where only afterTextChanged does any work.
 */
public class ApplyBlackoutCustFragment extends Fragment implements OnClickListener, TextWatcher {

	public static final int DEFAULT_CODE = 0;
	private static final String TAG = "ApplyBlackoutCustFragment";
	public LinearLayout close_btn;
	public LinearLayout send_btn;
	public ImageView back_btn;
	public View single_zone;
	public LinearLayout picker_btn;
	public LinearLayout enumber_ListView;
	public ImageView scan_btn;
	public EditText customNo_editText;
	/**
	 * Raw list of HashMaps read from ExtendedDataHolder under "electricList"; code here reads the
	 * keys electricNumber, electricName, nickname, electricAddr and isChecked. Every reader casts
	 * isChecked to Boolean and unboxes it, so each map must carry that key, which declare ensures
	 * by setting it to false on all entries.
	 */
	public ArrayList electricList = new ArrayList();
	/**
	 * Backing list of the picker dialog's adapter. It holds the same map objects as electricList,
	 * not copies, so an isChecked change made through a dialog row is seen by doCheckInfo and
	 * toblackoutNotifiy.
	 */
	public ArrayList data = new ArrayList();
	/**
	 * Rebuilt by toblackoutNotifiy from the checked entries and later read by toNextFragment to
	 * build the confirmation rows. The send params hold these list objects themselves, so they
	 * must not be cleared again before the bundle is built.
	 */
	public List<String> customNoList = new ArrayList<String>();
	public ArrayList<HashMap<String, Object>> customAddrList = new ArrayList<HashMap<String, Object>>();
	public MyBlackoutENumberDialogAdapter adapter;
	public TextView title_textView;
	public TextInputLayout til_customNo;
	public TextView note_textView;
	public View cust_View;
	public GlobalVariable globalVariable;
	/**
	 * Shown before each network call and dismissed in every response and timeout callback,
	 * including after a caught exception.
	 */
	public Dialog progress_dialog;
	private final static int REQUEST_CAMERA = 1;
	private final static int REQUEST_SD = 1;
	/**
	 * Request codes exposed through the static getters and matched in onActivityResult to tell a
	 * gallery pick from a camera scan.
	 */
	private static int REQ_SEL_PHOTO_SCAN = 1001; /* 選取(照片)條碼請求碼 */

	/**
	 * Overwritten in declare with globalVariable.getWebLink(..., "117"). The clickable note span
	 * reads this field when tapped, not when it is built, so the tap uses the replaced value.
	 */
	public String webUrl_117 = "https://www.power-utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";

	private static int REQ_SHOT_SCAN = 1002; /* 拍攝條碼請求碼 */
	public ExtendedDataHolder extras;


	/**
	 * Runs after every edit. An input of exactly 11 characters triggers a single-number lookup,
	 * and anything else hides the single-number result area. For example, typing the 11th digit
	 * starts a request, and deleting one digit hides the area again.
	 */
	private void check_edit (){
		if(!ApplyFormHelper.textEquals(customNo_editText,"") &&
				ApplyFormHelper.textLength(customNo_editText) == 11){
			// This local list shadows the electricList field, so the stored account list is not
			// touched by a typed number.
			ArrayList<String> electricList = new ArrayList<String>();
			electricList.add(customNo_editText.getText().toString());
			// Passing true routes the response to doAddSingleView rather than to one row per
			// checked account.
			toGetInfo(electricList, true);
		}else{
			single_zone.setVisibility(View.GONE);

		}
	}

	/**
	 * Builds one row for a checked account from the lookup response. It matches response rows
	 * whose customNo equals the account's electricNumber, shows their work entries, and falls back
	 * to the omsInfo block when there are none. It is called per checked account from toGetInfo,
	 * so any exception thrown here is caught there and shown as the generic error.
	 */
	private void doAddCustView(final HashMap<String,Object> electric,ArrayList<Map<String,Object>> data){
		final View v =getActivity().getLayoutInflater().inflate(R.layout.layout_apply_blackout_cust_item_view_v2, null);
		final View line_layout = v.findViewById(R.id.line_layout);
		final LinearLayout info_layout = (LinearLayout) v.findViewById(R.id.info_layout);
		final LinearLayout info_top_layou = (LinearLayout) v.findViewById(R.id.info_top_layout);
		info_layout.removeAllViews();

		ArrayList info = new ArrayList<Object>();
		String electricNumber = electric.get("electricNumber").toString();
		//取對應資料(同號電號)
		for(int i = 0 ; i< data.size() ; i++){
			Map m =data.get(i);
			if(android.support.v4.media.ScreenSnippets.textEquals(m,"customNo",electricNumber)){
				if(!m.get("infoList").equals("")){
					info = (ArrayList) m.get("infoList");
				}
			}
		}

		//逐筆加入info
		for(int i = 0 ; i< info.size() ; i++){
			final Map m =(Map) info.get(i);

			final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
			final TextView content1_textView = (TextView) layout.findViewById(R.id.content1_textView);
			final TextView content11_textView = (TextView) layout.findViewById(R.id.content11_textView);
			final TextView content2_textView = (TextView) layout.findViewById(R.id.content2_textView);
			final String contentText = m.get("startDatetimeText").toString() + "\n" + m.get("endDatetimeText").toString();
			content1_textView.setText(m.get("workId").toString());
			content11_textView.setText(m.get("workDesc").toString());
			content2_textView.setText(contentText);
			info_layout.addView(layout);
		}

		// info為空時隱藏上方區塊，改以omsInfo顯示
		if (info.size() == 0){
			info_top_layou.setVisibility(View.GONE);
			info_layout.setVisibility(View.GONE);
			line_layout.setVisibility(View.VISIBLE);
			note_textView.setVisibility(View.GONE);
			HashMap omsInfo = null;
			for(int i = 0 ; i< data.size() ; i++){
				Map<String,Object> m =data.get(i);
				if(android.support.v4.media.ScreenSnippets.textEquals(m,"customNo",electricNumber)){
					omsInfo = (HashMap) m.get("omsInfo");
				}
			}

			// A missing omsInfo counts as no result; otherwise the result key must hold a Boolean.
			boolean flag = false;
			if(omsInfo == null){
				flag = false;
			}else{
				flag = (boolean) omsInfo.get("result");
			}

			if(flag){
				String type = omsInfo.get("type").toString();
				final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
				LinearLayout content11_zone = (LinearLayout) layout.findViewById(R.id.content11_zone);
				content11_zone.setVisibility(View.GONE);
				// 斷電資訊標頭文字
				final TextView title1_textView = (TextView) layout.findViewById(R.id.title1_textView);
				final TextView title2_textView = (TextView) layout.findViewById(R.id.title2_textView);
				final TextView content1_textView = (TextView) layout.findViewById(R.id.content1_textView);
				final TextView content2_textView = (TextView) layout.findViewById(R.id.content2_textView);
				// 斷電資訊類型名稱
				final TextView info_textView = (TextView) v.findViewById(R.id.info_textView);
				info_textView.setText(omsInfo.get("typeName").toString());
				// Type "E" shows a report time and a status name. Every other type shows a start
				// and an end time, so it needs endDatetime instead of statusName.
				if(type.equals("E")){
					title1_textView.setText("接獲通報時間");
					title2_textView.setText("處理情形");

					content1_textView.setText(omsInfo.get("startDatetime").toString());
					content2_textView.setText(omsInfo.get("statusName").toString());
				}else{
					title1_textView.setText("開始時間");
					title2_textView.setText("結束時間");
					content1_textView.setText(omsInfo.get("startDatetime").toString());
					content2_textView.setText(omsInfo.get("endDatetime").toString());
				}

				// Adding the single omsInfo entry reverses the defaults set above: header and list
				// visible, separator hidden, and the note stays hidden because it belongs only to
				// work entries.
				info_layout.addView(layout);
				info_top_layou.setVisibility(View.VISIBLE);
				line_layout.setVisibility(View.GONE);
				info_layout.setVisibility(View.VISIBLE);
				note_textView.setVisibility(View.GONE);
				final ImageView info_index_image2 = (ImageView) v.findViewById(R.id.info_index_image2);
				// The arrow icon mirrors the list's visibility: up when the list is expanded, down
				// when collapsed. The click handler below flips both together.
				info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
						R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
				info_index_image2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE? View.GONE:View.VISIBLE);
						info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
								R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
					}
				});
			}
		}
		else{
			// Work entries exist: the list starts expanded and the shared note link is made
			// visible.
			line_layout.setVisibility(View.GONE);
			info_layout.setVisibility(View.VISIBLE);
			note_textView.setVisibility(View.VISIBLE);
			final ImageView info_index_image2 = (ImageView) v.findViewById(R.id.info_index_image2);//展開小icon
			info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
					R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
			info_index_image2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE? View.GONE:View.VISIBLE);
					info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
							R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
				}
			});
		}
		TextView name_textView = (TextView) v.findViewById(R.id.name_textView);
		name_textView.setText(electric.get("electricName").toString());
		ImageView del_btn = (ImageView) v.findViewById(R.id.del_btn);
		// Deleting a row also unchecks its account, so the next doCheckInfo or send no longer
		// includes it.
		del_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				enumber_ListView.removeView(v);
				electric.put("isChecked", false);
			}
		});
		enumber_ListView.addView(v);
	}

	/**
	 * Fills the fixed single_zone for a typed or scanned number. It uses only the first response
	 * row's customNo as the key. An empty response hides the zone and returns.
	 */
	private void doAddSingleView(ArrayList<Map<String,Object>> data){
		if(data.size() ==0){
			single_zone.setVisibility(View.GONE);
			return;
		}

		final LinearLayout info_layout = (LinearLayout) single_zone.findViewById(R.id.info_layout);
		info_layout.removeAllViews();

		ArrayList info = new ArrayList<Object>();
		String electricNumber = data.get(0).get("customNo").toString();
		//取對應資料(同號電號)
		for(int i = 0 ; i< data.size() ; i++){
			Map m =data.get(i);
			if(android.support.v4.media.ScreenSnippets.textEquals(m,"customNo",electricNumber)){
				if(!m.get("infoList").equals("")){
					info = (ArrayList) m.get("infoList");
				}
			}
		}

		//逐筆加入info
		for(int i = 0 ; i< info.size() ; i++){
			final Map m =(Map) info.get(i);

			final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
			final TextView content1_textView = (TextView) layout.findViewById(R.id.content1_textView);
			final TextView content11_textView = (TextView) layout.findViewById(R.id.content11_textView);
			final TextView content2_textView = (TextView) layout.findViewById(R.id.content2_textView);
			final String contentText = m.get("startDatetimeText").toString() + "\n" + m.get("endDatetimeText").toString();
			content1_textView.setText(m.get("workId").toString());
			content11_textView.setText(m.get("workDesc").toString());
			content2_textView.setText(contentText);
			info_layout.addView(layout);
		}

		// No work entries: the zone stays hidden unless omsInfo.result is true. Here the first row
		// must carry omsInfo with a Boolean result, or the cast or unboxing throws and toGetInfo's
		// catch shows the generic error.
		if(info.size() == 0){
			single_zone.setVisibility(View.GONE);
			note_textView.setVisibility(View.GONE);
			HashMap omsInfo = (HashMap) data.get(0).get("omsInfo");
			boolean flag = (boolean) omsInfo.get("result");

			// A false result leaves both single_zone and the note hidden.
			if(!flag){
				return;
			}
			String type = omsInfo.get("type").toString();
			single_zone.setVisibility(View.VISIBLE);
			final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
			LinearLayout content11_zone = (LinearLayout) layout.findViewById(R.id.content11_zone);
			content11_zone.setVisibility(View.GONE);
			// 斷電資訊標頭文字
			final TextView title1_textView = (TextView) layout.findViewById(R.id.title1_textView);
			final TextView title2_textView = (TextView) layout.findViewById(R.id.title2_textView);
			final TextView content1_textView = (TextView) layout.findViewById(R.id.content1_textView);
			final TextView content2_textView = (TextView) layout.findViewById(R.id.content2_textView);
			// 斷電資訊類型名稱
			final TextView info_textView = (TextView) single_zone.findViewById(R.id.info_textView);
			info_textView.setText(omsInfo.get("typeName").toString());
			if(type.equals("E")){
				title1_textView.setText("接獲通報時間");
				title2_textView.setText("處理情形");
				content1_textView.setText(omsInfo.get("startDatetime").toString());
				content2_textView.setText(omsInfo.get("statusName").toString());
			}else{
				title1_textView.setText("開始時間");
				title2_textView.setText("結束時間");
				content1_textView.setText(omsInfo.get("startDatetime").toString());
				content2_textView.setText(omsInfo.get("endDatetime").toString());
			}

			info_layout.addView(layout);
			info_layout.setVisibility(View.VISIBLE);
			final ImageView info_index_image2 = (ImageView) single_zone.findViewById(R.id.info_index_image2);
			info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
					R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
			info_index_image2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE? View.GONE:View.VISIBLE);
					info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
							R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
				}
			});
		}
		else{
			// Work entries exist, so the zone, its list and the note link are all shown, expanded.
			single_zone.setVisibility(View.VISIBLE);
			info_layout.setVisibility(View.VISIBLE);
			note_textView.setVisibility(View.VISIBLE);
			final ImageView info_index_image2 = (ImageView) single_zone.findViewById(R.id.info_index_image2);
			info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
					R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
			info_index_image2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE? View.GONE:View.VISIBLE);
					info_index_image2.setImageResource(info_layout.getVisibility() == View.VISIBLE?
							R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
				}
			});
		}
	}

	/**
	 * Shown when the picker is tapped with an empty account list. It offers to open
	 * ENubmerAddActivity or to close the dialog.
	 */
	private void toAddCustNo() {
		final AlertDialog dialog = android.support.v4.media.ScreenSnippets.createAndShow(
				new AlertDialog.Builder(
						getActivity(), R.style.errorDialog_v2), false);

		LayoutInflater inflator = getActivity().getLayoutInflater();
		final View mView = inflator.inflate(R.layout.layout_new_error_dialog, null);
		
		final TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(dialog, mView, R.id.msg_textView);
		msg_textView.setText("貴用戶尚未綁定電號，建議您可至電號管理設定綁定電號後，可提供更多服務。" );
		LinearLayout ok_btn = (LinearLayout) mView.findViewById(R.id.ok_btn);
		LinearLayout close_btn = (LinearLayout) mView.findViewById(R.id.close_btn);
		TextView close_textView = (TextView) mView.findViewById(R.id.close_textView);
		final TextView ok_textView = (TextView) mView.findViewById(R.id.ok_textView);
		ok_textView.setText("綁定電號");
		close_textView.setText("下次再說");
		close_btn.setVisibility(View.VISIBLE);

		final Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
		// The width is the screen width minus globalVariable.dpToPx(..., 40). For a width of 1080
		// and a dpToPx result of 120, the dialog is 960 wide, and its height wraps its content.
		int dialogWith = CustUtil.getWitdth(getActivity()) - (globalVariable.dpToPx(getActivity(), 40));
		window.setLayout(dialogWith, WindowManager.LayoutParams.WRAP_CONTENT);

		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), ENubmerAddActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing ENubmerAddActivity in the task and
				// removes the activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(intent);
			}
		});

		close_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Handles send. It gathers checked accounts, validates the typed number, builds the request
	 * params and passes them to toCheckBill.
	 */
	private void toblackoutNotifiy(){
		ArrayList selected = new ArrayList<HashMap<String,Object>>();
		for(HashMap<String,Object> electric : ((ArrayList<HashMap<String,Object>>)electricList)){
			if((Boolean)electric.get("isChecked")){
				selected.add(electric);
			}
		}		
		
		// The two checks run in order. With nothing checked and an empty field, the first error
		// shows. A typed value of any length other than 0 or 11 fails the second check even when
		// accounts are checked. With 3 checked and an empty field, both checks pass.
		if(selected.size() == 0 &&
				ApplyFormHelper.textLength(customNo_editText) == 0){
			globalVariable.showSimpleErrorDialog(getActivity(),"請至少選取一筆電號或自行輸入電號");
			return;
		}
		
		if(ApplyFormHelper.textLength(customNo_editText) != 0 &&
				ApplyFormHelper.textLength(customNo_editText) != 11){
			globalVariable.showSimpleErrorDialog(getActivity(),"電號輸入錯誤");
			return;
		}
		
		int selectedCount = selected.size();
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",getActivity(),true));
		params.put("deviceId",globalVariable.getAndroidId());
		final JSONArray customNJSONArray = new JSONArray();
		// The shared lists are cleared before refilling so a repeated send does not carry over
		// earlier selections.
		customNoList.clear();
		customAddrList.clear();
		for(HashMap<String,Object> electric : ((ArrayList<HashMap<String,Object>>)selected)){
			customNJSONArray.put(electric.get("electricNumber").toString());
			customNoList.add(electric.get("electricNumber").toString());

			HashMap<String, Object> custInfo = new HashMap<>();
			custInfo.put("customNo", electric.get("electricNumber").toString());
			custInfo.put("customAddr", electric.get("electricAddr").toString());
			customAddrList.add(custInfo);
		}
		
		// A typed number is kept apart from customNoList as tempCustomNo. toCheckBill puts it
		// first in the bill query, and toNextFragment adds it as the last confirmation row,
		// without an address.
		if(ApplyFormHelper.textLength(customNo_editText) == 11){
			customNJSONArray.put(customNo_editText.getText().toString());
			ApplyFormHelper.putText(customNo_editText, params, "tempCustomNo");
		}
		params.put("customNoList",customNoList);
		params.put("customAddrList", customAddrList);
		params.put("notifyType", "E");

		// The bill lookup decides whether the multi-bill warning appears before the confirmation
		// screen.
		toCheckBill(customNoList, params);
	}
	public static int getSelPhotoRequestCode() {
		return REQ_SEL_PHOTO_SCAN;
	}

	/**
	 * Sets up all shared fields and views. globalVariable is assigned first because the progress
	 * dialog and later calls depend on it, and cust_View must already be inflated.
	 */
	private void declare() {
		globalVariable = (GlobalVariable)getActivity().getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
		LinearLayout root_layout = (LinearLayout) cust_View.findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);
		extras = ExtendedDataHolder.getInstance(getActivity());

		single_zone = cust_View.findViewById(R.id.single_zone);
		// The single-number area never shows an account name, so its name row is hidden once here.
		this.single_zone.findViewById(R.id.name_layout).setVisibility(View.GONE);
		
		close_btn = (LinearLayout) cust_View.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
		send_btn = (LinearLayout) cust_View.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		picker_btn = (LinearLayout) cust_View.findViewById(R.id.picker_btn);
		picker_btn.setOnClickListener(this);
		scan_btn = (ImageView) cust_View.findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(this);
		
		enumber_ListView = (LinearLayout) cust_View.findViewById(R.id.enumber_ListView);
		customNo_editText = (EditText) cust_View.findViewById(R.id.customNo_editText);
		customNo_editText.addTextChangedListener(this);
		til_customNo = (TextInputLayout) cust_View.findViewById(R.id.til_customNo);

		// A loaded list has every isChecked reset to false, so the picker starts with nothing
		// selected and the unboxing reads elsewhere find the key present.
		if(extras.hasExtra("electricList")) {
			electricList = (ArrayList) extras.getExtra("electricList", getActivity());
			setDataVlaue("isChecked", false);
		}
		
		note_textView = (TextView) cust_View.findViewById(R.id.note_textView);
		String description = "註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢";
		SpannableString spannableString = new SpannableString(description);
		// The clickable range spans character offsets 12 up to 27 (end exclusive) of the
		// description. Editing the description text requires moving these offsets too.
		// LinkMovementMethod is what makes the span receive taps.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) {
				Intent urlIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(webUrl_117));
				startActivity(urlIntent);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.text_greenBlue));
			}
		}, 12, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		note_textView.setMovementMethod(LinkMovementMethod.getInstance());
		note_textView.setText(spannableString);
		note_textView.setVisibility(View.GONE);
		// Runs after the span is built. This works because the span's onClick reads the field when
		// tapped.
		webUrl_117 = "" + globalVariable.getWebLink(getActivity(),"117");
		
	}

	/**
	 * Single-argument variant: inflates the older row layout holding only the name and a delete
	 * button, which unchecks the account the same way as the richer row.
	 */
	private void doAddCustView(final HashMap electric){
		final View v =getActivity().getLayoutInflater().inflate(R.layout.layout_apply_blackout_cust_item_view, null);
		
		TextView name_textView = (TextView) v.findViewById(R.id.name_textView);
		name_textView.setText(electric.get("electricName").toString());
		ImageView del_btn = (ImageView) v.findViewById(R.id.del_btn);
		del_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				enumber_ListView.removeView(v);
				electric.put("isChecked", false);
			}			
		});

		enumber_ListView.addView(v);
	}


	/**
	 * Collects the numbers of all checked accounts and runs a multi-number lookup. An empty
	 * selection still sends a request with an empty list.
	 */
	private void doCheckInfo(){
		ArrayList electricNumberList = new ArrayList();
		for(HashMap electric : ((ArrayList<HashMap>)electricList)){		
			String electricNumber = (String)electric.get("electricNumber");		
			if((Boolean)electric.get("isChecked")){
				electricNumberList.add(electricNumber);
			}		
		}

		toGetInfo(electricNumberList, false);
	}

	public static int getShotScanRequestCode() {
		return REQ_SHOT_SCAN;
	}

	/**
	 * Opens a chooser with camera scan, gallery pick and cancel. Each action closes the dialog
	 * first.
	 */
	@SuppressLint("NewApi")
	private void initScanDialog(String flag) {
		final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog_v3);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_photo_dialog);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
		int dialogWith = CustUtil.getWitdth(getActivity()) - (globalVariable.dpToPx(getActivity(), 40));
		window.setLayout(dialogWith, WindowManager.LayoutParams.WRAP_CONTENT);

		FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
		FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
		FrameLayout photo_btn3 = (FrameLayout) dialog.findViewById(R.id.cancel_button);
		TextView photo1_btn_text = (TextView) dialog.findViewById(R.id.photo1_text);
		photo1_btn_text.setText("直接掃瞄");
		TextView title3_textView = (TextView) dialog.findViewById(R.id.title3_textView);
		title3_textView.setText("QrCode識別");

		photo_btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// 1. 從相機產生
				if (globalVariable.hasCameraPermission()) {
					startActivityForResult(
							new Intent(getActivity(), ScanActivity.class).putExtra("type", "return"),
							getShotScanRequestCode());
				}else{
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
				}
			}
		});

		photo_btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// 2. 從相簿選取
				if (globalVariable.hasStoragePermission()) {
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					// The picker intent is launched only when ApplyFormHelper.countActivities
					// reports a positive count, so with no matching app the tap does nothing.
					int num = ApplyFormHelper.countActivities(Intent.ACTION_PICK, uri, "image/*", getActivity().getPackageManager(),REQUEST_SD);
					if (num > 0) {
						Intent intent = ApplyFormHelper.createChooser(Intent.ACTION_PICK, uri, "image/*", "選取照片");
						startActivityForResult(intent, getSelPhotoRequestCode());
					}
				}else{
					// Below API 33 (TIRAMISU) the legacy READ_EXTERNAL_STORAGE permission is
					// requested, and from 33 on READ_MEDIA_IMAGES. After a grant, the user has to
					// tap again, because nothing here retries the pick.
					String requestStorage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)?
							Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;

					ActivityCompat.requestPermissions(getActivity(), new String[]{requestStorage}, REQUEST_SD);
				}
			}
		});

		photo_btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {dialog.dismiss();}
		});

		dialog.show();
		// The camera option is hidden after show when the device reports no camera feature.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			photo_btn1.setVisibility(View.GONE);
	}

	/**
	 * Each edit ends up in check_edit, including text set by handleDecode.
	 */
	public void afterTextChanged(Editable arg0) {
		check_edit();
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Turns either request result into one raw string for handleDecode. Cancelled results, unknown
	 * request codes and a null gallery Uri all return without any message.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String rawResult = "";

		if (requestCode == getSelPhotoRequestCode()) {
			// 判斷是否成功
			if (resultCode != getActivity().RESULT_OK) {
				return;
			}
			// 處理圖片
			Uri uri = data.getData();
			if (uri == null)
				return;
			// The picked Uri is resolved to a file path, and the bitmap is loaded through
			// ImageTool with 512 by 512 passed as the view size before decoding.
			String imgPath = UriTool.getFilesFromUris(getActivity(), new Uri[]{uri}, true)[0].getPath();
			Bitmap bmp = ImageTool.getBitmapByViewSize(imgPath, 512, 512);
			int width = bmp.getWidth();
			rawResult = InputValidator.decodeQrCode(bmp);

			// A null decode result means no code was read, so an error dialog replaces the lookup.
			if (rawResult == null) {
				globalVariable.showSimpleErrorDialog(getActivity(), "無法識別");
				return;
			}
		}else if (requestCode == getShotScanRequestCode()) {
			if (resultCode == getActivity().RESULT_OK) {
				Bundle extras = data.getExtras();
				// ScanActivity, started with type "return", hands its result back under the
				// "rawResult" extra.
				rawResult = extras.getString("rawResult");
			}else {
				return;
			}
		}else {
			return;
		}
		handleDecode(rawResult);
	}

	/**
	 * Takes the text after the last '?' as the number. Only lengths 64 or 11 are accepted and sent
	 * to the bill lookup, and a single returned customNo is placed in the input field.
	 */
	public void handleDecode(String data) {
		// Without a '?', index is -1, so start is 0 and the whole string is used. For
		// "x?a=1?12345678901", source is "12345678901" (length 11) and passes the check.
		int index = data.lastIndexOf('?');
		int start = index + 1;
		int end = data.length();
		String source = data.substring(start, end);
		int len = source.length();

		if (len != 64 && len != 11) {
			globalVariable.showSimpleErrorDialog(getActivity(), "格式錯誤");
			return;
		}
		
		HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
		ArrayList customNoList = new ArrayList();
		customNoList.add(source);
		params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",getActivity(),true));
		params.put("deviceId",globalVariable.getAndroidId());
		params.put("customNoList", customNoList);
		// The bill list endpoint is used here only to turn the scanned value into a customer
		// number.
		String url = "api/mybill/multi/cust/list";
		RequestTask task = new RequestTask();
		task.execute("POST",url,
						globalVariable.getStringPreference("access_token", getActivity()),
						params,getActivity().getApplicationContext(),
							new RequestTaskHandler(){
				public void onPostExecute(Map<String, Object> map) {
					try {
						int code = (int) map.get("code");
						if(code == 1){
							if(!map.get("data").toString().equals("null")){

								ArrayList data = (ArrayList)map.get("data");
								// Only an exactly-one-row answer fills the field. setText then
								// fires afterTextChanged, which starts the single-number outage
								// lookup when the value has 11 characters.
								if(data.size() == 1){
									String customNo = ((Map)data.get(0)).get("customNo").toString();
									customNo_editText.setText(customNo);
								}
							}
						}else{
							globalVariable.showSimpleErrorDialog(getActivity(),map.get("message").toString());
						}
					}catch (Exception e) {
						Log.getStackTraceString(e);
						if (isAdded()) {
							globalVariable.showSimpleErrorDialog(getActivity(),
									getResources().getString(R.string.system_alert_dialog_error_title));
						}
					}
					progress_dialog.dismiss();
				}
				public void loginTimeOut(Map<String,Object> map){
					progress_dialog.dismiss();
				}				
			});
	}
	
	public void onClick(View view) {
		switch(view.getId()){
			// Closing is delegated to the hosting activity's back_btn, so that activity's layout
			// must contain it.
			case R.id.close_btn:
				((ImageView) getActivity().findViewById(R.id.back_btn)).performClick();
				break;
			case R.id.picker_btn:
				// An empty account list offers to bind one instead of opening an empty picker.
				if(electricList.size()==0){

					toAddCustNo();
				}else{
					show();
				}
				break;
			case R.id.scan_btn:
				String flag = "";
				initScanDialog(flag);
				break;
			case R.id.send_btn:
				toblackoutNotifiy();
				break;
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated before declare because declare finds every view inside cust_View.
		cust_View = inflater.inflate(R.layout.fragment_apply_blackout_cust, container, false);
		declare();
		globalVariable.logFunctionEvent(getActivity(),"Y","報修", "報修-停電-電號報修");

		return cust_View;
	}

	public void onDestroyView() {
		super.onDestroyView();

	}

	public void onResume(){
		super.onResume();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Writes the same value under the key into every map in electricList. Here it is used to reset
	 * isChecked to false.
	 */
	public void setDataVlaue(String key,Object value){
		for(HashMap electric : (ArrayList<HashMap>)electricList){
			electric.put(key, value);
		}
	}
	
	/**
	 * Opens the account picker dialog. data starts as the full list, the search button refilters
	 * it, and confirming clears the drawn rows and reloads info for all checked accounts.
	 */
	public void show(){
		
		// data gets the same map references as electricList, so checks made on dialog rows land on
		// the stored entries.
		data.clear();
		data.addAll(electricList);
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_blackout_enumber_dialog);
		
		TextView add_textview = (TextView) dialog.findViewById(R.id.add_textview);
		add_textview.setText("確認送出");
		TextView image_textview = (TextView) dialog.findViewById(R.id.image_textview);
		image_textview.setVisibility(View.INVISIBLE);
		
		final TextInputLayout til_search = (TextInputLayout)dialog.findViewById(R.id.til_search);
		final EditText search_editText = (EditText) dialog.findViewById(R.id.search_editText);
		TextView search_btn = (TextView) dialog.findViewById(R.id.search_btn);
		// Refilters data from electricList. An account matches when the keyword is a substring of
		// its name, nickname, address or number. The check is case-sensitive. Each map must have
		// all four keys, or toString throws.
		search_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				data.clear();
				for(HashMap electric : (ArrayList<HashMap>)electricList){
					String electricName = electric.get("electricName").toString();
					String nickname = electric.get("nickname").toString();
					String electricAddr = electric.get("electricAddr").toString();
					String electricNumber = electric.get("electricNumber").toString();
					
					String keyword = search_editText.getText().toString();
					
					boolean isName = electricName.contains(keyword);
					boolean isNickname = nickname.contains(keyword);
					boolean isAddr = electricAddr.contains(keyword);
					boolean isNumber = electricNumber.contains(keyword);
					
					boolean flag =isName || isNickname ||isAddr || isNumber;
					
					// An empty keyword matches every account. For keyword "567", an account
					// numbered "01234567890" matches by number even when its name does not.
					flag = (keyword.length() == 0)?true:flag;
					if(flag){
						data.add(electric);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		FrameLayout add_btn = (FrameLayout) dialog.findViewById(R.id.add_btn);
		add_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Old rows are removed before doCheckInfo so the response redraws exactly the
				// accounts checked now.
				enumber_ListView.removeAllViews();
				doCheckInfo();
				dialog.dismiss();
			}
		});
		
		LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();		
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		ListView number_listView = (ListView) dialog.findViewById(R.id.number_listView);		
		// A new adapter over the shared data list is built each time the dialog opens. The search
		// handler refreshes it through the adapter field.
		adapter = new MyBlackoutENumberDialogAdapter(getActivity(), data);
		number_listView.setAdapter(adapter);
		
		dialog.show();
	}
	
	/**
	 * Posts customNos to applyCase/blackout/info and draws the result. When flag is true, the
	 * response goes to the single-number area. Otherwise one row is drawn per checked account,
	 * each matched against the same response.
	 */
	public void toGetInfo(List<String> customNos, final boolean flag){
		final List<String> customNoList0 = new ArrayList<String>();
		// The caller's list is copied so later changes to it do not alter the request.
		customNoList0.addAll(customNos);
		progress_dialog.show();

		HashMap params = new HashMap();
		params.put("customNoList", customNoList0);
		new RequestTask()
				.execute("POST", "applyCase/blackout/info",
						globalVariable.getStringPreference("access_token", getActivity()),
						params, getActivity().getApplicationContext(),
						new RequestTaskHandler() {
							public void onPostExecute(Map<String, Object> map) {
								try {
									int code = (int) map.get("code");
									if (code == 1) {
										// The response is skipped when data renders as the string
										// "null". A code other than 1 is ignored silently here,
										// unlike in the bill lookups.
										if (!map.get("data").toString().equals("null")) {
											ArrayList data = (ArrayList) map.get("data");
											if (flag) {
												addSingleItem(ApplyBlackoutCustFragment.this, data);
											} else {
												for (HashMap electric : (ArrayList<HashMap>) electricList) {
													if ((Boolean) electric.get("isChecked")) {
														addCustItem(ApplyBlackoutCustFragment.this, electric, data);
													}
												}
											}
										}
									}
								} catch (Exception e) {
									Log.getStackTraceString(e);
									if (isAdded()) {
										globalVariable.showSimpleErrorDialog(getActivity(),
												getResources().getString(R.string.system_alert_dialog_error_title));
									}
								}
								// Dismissal comes after the try/catch, so the spinner closes
								// whether drawing succeeded or threw.
								progress_dialog.dismiss();
							}

							public void loginTimeOut(Map<String, Object> map) {
								progress_dialog.dismiss();
							}
						});
	}

	/**
	 * Static bridges that forward to the private row builders and to doCheckInfo for a given
	 * fragment instance.
	 */
	public static void addCustItem(ApplyBlackoutCustFragment context, HashMap p1,ArrayList data ){
		context.doAddCustView(p1,data);
	}
	public static void addSingleItem(ApplyBlackoutCustFragment context, ArrayList data ){
		context.doAddSingleView(data);
	}
	public static void runCheckInfo(ApplyBlackoutCustFragment context){
		context.doCheckInfo();
	}

	/**
	 * Queries bills for the typed number (first, if present) followed by the selected ones. Any
	 * customer with two or more bills under rtnCode "0" or "-1" triggers the warning dialog.
	 * Otherwise it goes straight to the confirmation screen with the send params.
	 */
	public void toCheckBill(List<String> customNos, HashMap<String,Object> params){
		final List<String> customNoList0 = new ArrayList<String>();
		if(params.containsKey("tempCustomNo")){
			customNoList0.add(params.get("tempCustomNo").toString());
		}
		customNoList0.addAll(customNos);

		HashMap p = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
		p.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",getActivity(),true));
		p.put("deviceId",globalVariable.getAndroidId());
		p.put("customNoList", customNoList0);
		String url = "api/mybill/multi/cust/list";
		RequestTask task = new RequestTask();
		// The request uses its own map p, while the original send params are kept aside for the
		// confirmation step.
		final HashMap<String,Object> apiParams = params;
		task.execute("POST",url,
						globalVariable.getStringPreference("access_token", getActivity()),
						p,getActivity().getApplicationContext(),
							new RequestTaskHandler(){
				public void onPostExecute(Map<String, Object> map) {
					try {
						int code = (int) map.get("code");
						if(code == 1){
							List<String> moreThan2BillCustomList = new ArrayList<String>();
							if(!map.get("data").toString().equals("null")){
								ArrayList data = (ArrayList)map.get("data");
								for(Map dataItem : (ArrayList<Map>)data){
									// rtnCode is compared as text, so a numeric 0 and a string "0"
									// are handled alike. Code "1" and any other value skip the
									// bill count.
									String rtnCode = String.valueOf(dataItem.get("rtnCode"));
									switch (rtnCode) {
										case "0":
										case "-1":
											ArrayList bills = (ArrayList)dataItem.get("bills");
											int billCount = bills.size();
											// For example, a row with 3 bills is listed, and a row
											// with 1 bill is not. Each listed row needs a
											// customNo.
											if(billCount >= 2){
												moreThan2BillCustomList.add(dataItem.get("customNo").toString());
											}
											break;
										case "1":
											break;
										default:
											break;
								  }
							  }
							}
							
							// One listed customer is enough to show the warning dialog instead of
							// continuing directly.
							if(moreThan2BillCustomList.size() > 0 ){
								showNextFragmentDialog(apiParams,
										"applyCase/blackout/notifiy",
										"停電通報", moreThan2BillCustomList);
							}else{
								toNextFragment(apiParams,"applyCase/blackout/notifiy","停電通報");
							}
						}else{
							globalVariable.showSimpleErrorDialog(getActivity(),map.get("message").toString());
						}
					}catch (Exception e) {
						Log.getStackTraceString(e);
						if (isAdded()) {
							globalVariable.showSimpleErrorDialog(getActivity(),
									getResources().getString(R.string.system_alert_dialog_error_title));
						}
					}
					progress_dialog.dismiss();
				}
				public void loginTimeOut(Map<String,Object> map){
					progress_dialog.dismiss();
				}
			});
	}
	
	/**
	 * Packs the params and numbered confirmation rows into a Bundle and starts
	 * ApplyBlackoutConfirmActivity. Rows come from customAddrList, so toblackoutNotifiy must have
	 * filled it for these same params.
	 */
	public void toNextFragment(HashMap<String,Object> params, String apiName, String itemName){
		Bundle bundle = new Bundle();
		bundle.putString("type", "cust");
		bundle.putSerializable("params", params);
		bundle.putString("apiName", apiName);
		bundle.putString("itemName", itemName);

		// Keys are numbered from 1 by appending index, so "title2" + 1 becomes "title21". A tenth
		// row's "title" + 10 is "title10", which is not confused with "title2"-based keys only
		// because those keys carry the extra digit.
		int index = 1;
		for(HashMap custInfo : customAddrList){
			bundle.putString("title" + index, "申請項目");
			bundle.putString("value" + index, "停電報修");
			bundle.putString("title2" + index, "電號");
			bundle.putString("value2" + index, custInfo.get("customNo").toString());
			bundle.putString("title3" + index, "用電地址");
			bundle.putString("value3" + index, custInfo.get("customAddr").toString());
			index++;
		}

		// The typed number becomes the last row and has no address keys.
		if(params.containsKey("tempCustomNo")){
			bundle.putString("title" + index, "申請項目");
			bundle.putString("value" + index, "停電報修");
			bundle.putString("title2" + index, "電號");
			bundle.putString("value2" + index, params.get("tempCustomNo").toString());
			index++;
		}
		// confirmCount is one past the last row index. Two selected accounts plus a typed one give
		// rows 1, 2 and 3, and confirmCount 4.
		bundle.putInt("confirmCount",index);
		Intent intent = new Intent(getActivity(), ApplyBlackoutConfirmActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Lists the multi-bill customers and lets the user continue to confirmation or call customer
	 * service. The top close icon only dismisses.
	 */
	public void showNextFragmentDialog(final HashMap<String,Object> params, final String apiName, final String transactionId, final List<String> moreThan2BillCustomList){
		StringBuffer sb = new StringBuffer();
		sb.append("經查電號：");
		// Numbers are joined with a full-width comma and no trailing separator. ["A","B"] gives
		// "A，B".
		for(int i = 0 ; i < moreThan2BillCustomList.size() ; i++){
			sb.append(moreThan2BillCustomList.get(i));
			if(i != moreThan2BillCustomList.size() - 1){
				sb.append("，");
			}
		}
		sb.append("有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認");
		final String alertMessage = sb.toString();

		final AlertDialog dialog = android.support.v4.media.ScreenSnippets.createAndShow(
				new AlertDialog.Builder(
						getActivity(), R.style.errorDialog_v2), false);

		LayoutInflater inflator = getActivity().getLayoutInflater();
		final View mView = inflator.inflate(R.layout.layout_blackout_error_dialog, null);
		
		final TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(dialog, mView, R.id.msg_textView);
		msg_textView.setText(alertMessage);

		LinearLayout ok_btn = (LinearLayout) mView.findViewById(R.id.ok_btn);
		LinearLayout close_btn = (LinearLayout) mView.findViewById(R.id.close_btn);
		TextView close_textView = (TextView) mView.findViewById(R.id.close_textView);
		final TextView ok_textView = (TextView) mView.findViewById(R.id.ok_textView);
		ok_textView.setText("繼續報修");
		close_textView.setText("撥打客服");
		close_btn.setVisibility(View.VISIBLE);
		// This close icon dismisses without continuing, unlike the two labelled buttons.
		ImageButton btn_close = (ImageButton) mView.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
		int dialogWith = CustUtil.getWitdth(getActivity()) - (globalVariable.dpToPx(getActivity(), 40));
		window.setLayout(dialogWith, WindowManager.LayoutParams.WRAP_CONTENT);

		// Continuing uses the original send params passed in, not the bill-query map.
		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				toNextFragment(params,"applyCase/blackout/notifiy","停電通報");
			}
		});

		// The button labelled for calling dismisses the dialog and passes a fixed number to
		// InputValidator.dialPhone, and the report is not continued.
		close_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				InputValidator.dialPhone(getActivity(), "1234");
			}
		});
	}


}
