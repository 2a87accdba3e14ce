/*
 * Shows electricity bills for a set of account numbers and lets the user choose which ones to pay.
 * onCreateView inflates the layout and calls declare, which binds views, reads the "customNo" and
 * "type" arguments, attaches an empty adapter and calls getbillsData. That method builds the list
 * of numbers, posts it to the bill list API, and splits the reply: one highlighted bill fills the
 * top views and the others go into the ListView's data list. onClick reads this shared state to
 * open details, toggle selections or collect chosen bills, which checkBussinessIdMap either
 * rejects or passes to the payment-method screen; onResume reloads when the held electric list's
 * size has changed.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.PaymentV2BillListAdapter;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentV2BillFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = PaymentV2BillFragment.class.getSimpleName();
	public static final int DEFAULT_CODE =0;
	public GlobalVariable globalVariable;
	/**
	 * Holds every bill map from the last successful reply, the highlighted one included; the data
	 * field below is the adapter's backing list and holds only the bills not shown in the top
	 * zone.
	 */
	public ArrayList<Map<String, Object>> billsList = new ArrayList<Map<String, Object>>();
	public ArrayList data = new ArrayList();
	public Dialog progress_dialog;
	public View root_View;
	public TextView powerNo_text, name_text, fee_text, status_text, title_textView;
	public ListView fee_ListView;
	public LinearLayout nodata_zone, fee1_zone, bill_zone1, payment_btn, add_btn, index_layout;
	public CheckBox status_checkbox, bill_checkbox;
	public PaymentV2BillListAdapter adapter;
	/**
	 * When type is "scan", the shared electric list is skipped and every reply row counts as
	 * first.
	 */
	public String customNo, type;  // customNo: 指定清單中的顯示的資料
	/**
	 * Snapshot of the "electricList" extra taken at the last load; ckeckElectricList compares its
	 * size to the current extra.
	 */
	public ArrayList initElectricList = new ArrayList();
	/**
	 * customNoList is what gets sent to the server; oriCustomNoList records every held number,
	 * whatever its verifiedLevel.
	 */
	public List<String> customNoList = new ArrayList();
	public List<String> oriCustomNoList = new ArrayList();
	public int customSize = 0;

	public PaymentV2BillFragment() {}

	/**
	 * 宣告
	 *
	 */
	public void declare() {
		globalVariable = (GlobalVariable) getActivity().getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

		// The title and info button belong to the activity's layout, so they are looked up through
		// getActivity() rather than root_View.
		title_textView = (TextView) getActivity().findViewById(R.id.title_textView);
		View view = getActivity().findViewById(R.id.info_btn);
		view.setVisibility(View.VISIBLE);

		name_text = (TextView) root_View.findViewById(R.id.name_text);
		fee_text = (TextView) root_View.findViewById(R.id.fee_text);
		powerNo_text = (TextView) root_View.findViewById(R.id.powerNo_text);
		status_text = (TextView) root_View.findViewById(R.id.status_text);
		index_layout = (LinearLayout) root_View.findViewById(R.id.index_layout);
		status_checkbox = (CheckBox) root_View.findViewById(R.id.status_checkbox);
		bill_checkbox = (CheckBox) root_View.findViewById(R.id.bill_checkbox);
		bill_checkbox.setOnClickListener(this);
		nodata_zone = (LinearLayout)root_View.findViewById(R.id.nodata_zone);

		// Without arguments, customNo and type stay null, so the load treats this as a non-scan
		// request with no preferred number, and the first reply row gets highlighted.
		if (getArguments()!=null) {
			customNo = getArguments().getString("customNo");
			type = getArguments().getString("type");
		}
		bill_zone1 = (LinearLayout) root_View.findViewById(R.id.bill_zone1);
		bill_zone1.setOnClickListener(this);
		payment_btn = (LinearLayout) root_View.findViewById(R.id.payment_btn);
		payment_btn.setOnClickListener(this);
		add_btn = (LinearLayout) root_View.findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		fee_ListView = (ListView) root_View.findViewById(R.id.fee_ListView);
		fee1_zone = (LinearLayout) root_View.findViewById(R.id.fee1_zone);
		// An empty adapter is attached before the request so that adapter and data are non-null if
		// onClick runs before the reply arrives.
		data = new ArrayList();
		setList(data);
		getbillsData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		root_View = inflater.inflate(R.layout.fragment_payment_bill_v2, container, false);
		// root_View must already be set, because declare finds its views inside it.
		declare();
		globalVariable.logFunctionEvent(getActivity(), "Y", "繳費", "繳費-電費");
		return root_View;
	}

	/**
	 * 取得清單內容資料
	 */
	private void getbillsData() {

		// Both lists are rebuilt on each call, so a reload from onResume does not pile up numbers
		// from earlier loads.
		customNoList = new ArrayList();
		oriCustomNoList = new ArrayList();
		if(customNo != null)
			customNoList.add(customNo);

		if(!"scan".equals(type)) {
			ExtendedDataHolder holder = ExtendedDataHolder.getInstance(getActivity());
			if(holder.hasExtra("electricList")) {
				initElectricList = (ArrayList) holder.getExtra("electricList", getActivity());
				int initCount = initElectricList.size();
			}
	
			// Example: customNo "A" with held entries A (level "1"), B (level "-1") and C (level
			// "1") gives customNoList [A, C] and oriCustomNoList [A, B, C]. If the holder has no
			// extra, the previous initElectricList is reused.
			for (int i = 0; i < initElectricList.size(); i++) {
				Map itemMap = (Map) initElectricList.get(i);
				String electricNumber = itemMap.get("electricNumber").toString();
				String verifiedLevel = itemMap.get("verifiedLevel").toString();
				if(!customNoList.contains(electricNumber) && !verifiedLevel.equals("-1"))
					customNoList.add(electricNumber);
				if(!oriCustomNoList.contains(electricNumber))
					oriCustomNoList.add(electricNumber);
			}
		}

		Map<String, Object> map = new HashMap<>();
		map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
		map.put("deviceId", globalVariable.getAndroidId());
		map.put("customNoList", customNoList);
		// enableMask is sent only for a scan of an 11-character number whose arguments carry that
		// key; a scan is assumed to always have customNo set.
		if("scan".equals(type) && 11 == customNo.length()) {
			Bundle bundle = getArguments();
			if(bundle.containsKey("enableMask")) {
				map.put("enableMask", true);
			}
		}

		// With no numbers, no request is made and billsList is emptied, so the bill_zone1 and
		// payment_btn handlers find nothing to use.
		if (customNoList.size() == 0){
			nodata_zone.setVisibility(View.VISIBLE);
			billsList = new ArrayList<Map<String, Object>>();
			return;
		}else
			nodata_zone.setVisibility(View.GONE);

		ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "api/mybill/multi/cust/list",
				globalVariable.getStringPreference("access_token",getActivity()),
				map,
				getActivity().getApplicationContext(),
				new RequestTaskHandler() {
					@Override
					public void loginTimeOut(Map<String, Object> map) {
						progress_dialog.dismiss();
					}

					@Override
					public void onPostExecute(Map<String, Object> map) {
						try {
							// A code of 1 means success; a "null" data value leaves the screen as
							// it was.
							if ((int) map.get("code") == 1) {
								if (!map.get("data").toString().equals("null")) {
									// A fresh list and adapter replace the old rows before
									// refilling.
									data = new ArrayList();
									setList(data);
									billsList = (ArrayList) map.get("data");
									int billSize = billsList.size();
									fee1_zone.setVisibility(billsList.size() > 0 ? View.VISIBLE: View.GONE);

									if (billsList.size() == 1)
										status_checkbox.setChecked(true);

									for (int i = 0; i < billsList.size(); i++) {
										Map itemMap = (Map) billsList.get(i);

										// Every row starts unchecked; bill_checkbox and the list
										// adapter may change the flag later, and payment_btn reads
										// it.
										itemMap.put("isChecked", false);

										// 查詢命令為清單內指定查詢,有customNo單筆資料,並為列表中要顯示的customNo資料
										boolean isMatch = (customNo == null || !customNo.equals(itemMap.get("customNo").toString())) ? false : true;

										// For a scan, every row is "first", so each one overwrites
										// the top views in turn, the last row stays shown and data
										// stays empty.
										boolean isFirst = ((customNo == null && i == 0) || "scan".equals(type)) ? true : false;

										// 判斷是否為指定顯示的customNo或未指定customNo時的第一筆資料
										if (isMatch || isFirst) {
											String status = itemMap.get("status").toString();
											String rtnCode = String.valueOf(itemMap.get("rtnCode"));
											// rtnCode "0" or "-1" is the payable case: the top
											// checkbox is shown and pre-checked.
											if("0".equals(rtnCode) || "-1".equals(rtnCode)) {	// 繳款提示
												status_checkbox.setVisibility(View.VISIBLE);
												status_checkbox.setChecked(true);
											} else {
												status_checkbox.setVisibility(View.INVISIBLE);
												status_checkbox.setChecked(false);
											}

											name_text.setText(itemMap.get("name").toString());
											String nickName = InputValidator.getElectricNickname(itemMap.get("customNo").toString(), getActivity());
											String electricName = InputValidator.getElectricNameByNumber(itemMap.get("customNo").toString(), getActivity());
											// Falls back to the server's name when no local name
											// exists; either way the name is masked before
											// display.
											if(electricName.length()==0)
												electricName = itemMap.get("name").toString();
											electricName = globalVariable.maskMiddle(electricName);
											name_text.setText(electricName+(nickName.length()==0?"":"("+nickName+")"));

											fee_text.setText(itemMap.get("totalAmountText").toString() + "元");
											if("0".equals(itemMap.get("totalAmount").toString()))
												fee_text.setVisibility(View.INVISIBLE);
											else
												fee_text.setVisibility(View.VISIBLE);

											status_text.setText(itemMap.get("status").toString());

											powerNo_text.setText(itemMap.get("customNoText").toString());
											// The tag keeps the raw customNo; the bill_zone1 and
											// payment_btn handlers use it to find the highlighted
											// bill in billsList.
											powerNo_text.setTag(itemMap.get("customNo").toString());

											if ("未繳".equals(status))
												status_text.setTextColor(getResources().getColor(R.color.text_orange));
											else {
												status_text.setTextColor(getResources().getColor(R.color.text_warmGrey));
												if ("-2".equals(rtnCode) || "-3".equals(rtnCode))
													status_text.setTextColor(getResources().getColor(R.color.text_bluegreen));
											}

											if ("-2".equals(rtnCode) || "-3".equals(rtnCode)) {
												fee_text.setVisibility(View.GONE);
												index_layout.setVisibility(View.GONE);
											} else {
												index_layout.setVisibility(View.VISIBLE);
											}

											// This block runs last, so index_layout ends up
											// visible only for rtnCode "0" or "-1", whatever the
											// block above set.
											if ("0".equals(rtnCode) || "-1".equals(rtnCode))
												index_layout.setVisibility(View.VISIBLE);
											else
												index_layout.setVisibility(View.GONE);
										}else{
											data.add(itemMap);
										}
									}
									adapter.notifyDataSetChanged();

								}
							}else {
								// Once detached here, the payment listener is not reattached by
								// later reloads; only declare sets it.
								payment_btn.setOnClickListener(null);
								globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
							}
						} catch (Exception e) {
							Log.getStackTraceString(e);
							// Errors such as a missing key or a failed cast show a generic dialog
							// only while the fragment is still attached.
							if (isAdded()) {
								globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
							}
						}
						// Runs after the success, failure and exception paths alike.
						progress_dialog.dismiss();
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Scan-type screens never reload on resume.
		if(!"scan".equals(type))
			ckeckElectricList();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		Bundle bundle = null;
		switch (v.getId()) {
			case R.id.add_btn: //新增電號
				intent = new Intent(getActivity(), PaymentV2QuickActivity.class);
				break;
			case R.id.send_textView: // 送出繳款
				payment_btn.performClick();

				return;
			case R.id.bill_checkbox:
				// The top checkbox follows the master checkbox only while it is visible, that is,
				// only when the top bill is payable.
				if(status_checkbox.getVisibility()==View.VISIBLE)
					status_checkbox.setChecked(bill_checkbox.isChecked());

				// Only payable rows change; the others keep their current isChecked value.
				for (Map itemMap : (ArrayList<Map>) data) {
					String rtnCode = String.valueOf(itemMap.get("rtnCode"));
					if("0".equals(rtnCode) || "-1".equals(rtnCode)) {	// 繳款提示
						itemMap.put("isChecked", bill_checkbox.isChecked());
					}

				}

				adapter.notifyDataSetChanged();

				return;
			case R.id.bill_zone1:
				if (billsList == null || billsList.size() <= 0)
					return;
				// If several bills share the tag, the last one wins; if none matches, the empty
				// map has no "bills" key and the method returns.
				Map m = new HashMap();
				for (int i = 0; i < billsList.size(); i++) {
					Map itemMap = (Map) billsList.get(i);
					if (itemMap.get("customNo").toString().equals(powerNo_text.getTag()))
						m = itemMap;
				}
				if (!m.containsKey("bills"))
					return;
				String rtnCode = m.get("rtnCode").toString();
				// Only a payable bill opens the detail screen, which receives the whole bill map
				// as a Serializable.
				if("0".equals(rtnCode) || "-1".equals(rtnCode)) {	// 繳款提示
					bundle = new Bundle();
					bundle.putSerializable("dataMap", (Serializable) m);
					intent = new Intent(getActivity(), PaymentV2BillDetailActivity.class);
					intent.putExtras(bundle);
				}else
					return;
				break;
			case R.id.payment_btn:
				// 繳款內容為外層勾選之電號內容,再加上列表有勾選的電號內容,只要其中有勾選就繳款
				ArrayList billsLists = new ArrayList();
				// Casting isChecked to boolean relies on the flag set for every row during the
				// load.
				Iterator it = data.iterator();
				while(it.hasNext()) {
					Map itemMap = (Map) it.next();
					if((boolean)itemMap.get("isChecked")==true)
						billsLists.add(itemMap);
				}

				int dataSize = billsLists.size();
				// The top bill is added only if its checkbox is checked and its hintMsg is empty.
				for (int i = 0; i < billsList.size(); i++) {
					Map itemMap = (Map) billsList.get(i);
					String hintMsg = itemMap.get("hintMsg").toString();
					if(itemMap.get("customNo").toString().equals(powerNo_text.getTag()) && status_checkbox.isChecked() && hintMsg.equals("")) {
						itemMap.toString();
						billsLists.add(itemMap);
					}
				}

				dataSize = billsLists.size();

				if(billsLists.size()==0){
					globalVariable.showSimpleErrorDialog(getActivity(), "尚未選擇任何電號");
					return;
				}

				checkBussinessIdMap(billsLists);
				return;
			default:
				return;
		}
		startActivity(intent);
	}

	/**
	 * Collects bussinessId values under keys: "-1" for any blank ID, "1" for the first non-blank
	 * ID, and "2" for one that differs from it. Examples: ["", "123"] gives two keys and the
	 * warning; ["123", "456"] gives two keys; ["123", "123"] or [""] gives one key and goes on to
	 * payment.
	 */
	private void checkBussinessIdMap(ArrayList dataList) {
		Map map = new HashMap();
		for (int i = 0; i < dataList.size(); i++) {
			Map itemMap = (Map) dataList.get(i);
			String bussinessId = itemMap.get("bussinessId").toString();
			if(bussinessId.equals(""))
				map.put("-1", "1");
			else
			if(map.containsKey("1") && !((String)map.get("1")).equals(bussinessId))
				map.put("2", bussinessId);
			else
				map.put("1", bussinessId);
		}

		// Two or more keys mean the selection mixes invoice IDs, so a non-cancelable dialog is
		// shown whose OK button only dismisses it, leaving the selection as it was; otherwise the
		// list is passed on as "payList".
		if(map.size()>=2) {
			SpannableStringBuilder spannableString = new SpannableStringBuilder("提醒您!\n因您選取繳費之電號所設統編不同，為免發票統編有誤，請重新選擇或分批繳費。");
			ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
			alertDialogBuilder.setCancelable(false);
			final AlertDialog dialog = alertDialogBuilder.create();
			View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
			dialog.setView(dialogView);
			dialog.show();
			TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
			msg_textView.setText(spannableString);
			LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}else
			startActivity(new Intent(getActivity(), PaymentMethodV2Activity.class).putExtra("payList", dataList));
	}

	// 利用ListTool產生清單
	public void setList(ArrayList data) {
		// A new adapter is created on every call; callers assign the data field first so that
		// onClick and the adapter share the same list.
		adapter = new PaymentV2BillListAdapter(getActivity(), data);
		fee_ListView.setAdapter(adapter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {

		}
		// Returning false leaves every touch event unconsumed.
		return false;
	}

	/**
	 * Compares sizes only: going from 3 held entries to 4 triggers a reload, but swapping one
	 * entry for another of the same count does not. A missing extra counts as an empty list.
	 */
	private void ckeckElectricList() {
		// 檢查是否從背景回來
		ArrayList electricList = new ArrayList();
		ExtendedDataHolder holder = ExtendedDataHolder.getInstance(getActivity());
		if(holder.hasExtra("electricList"))
			electricList = (ArrayList) holder.getExtra("electricList", getActivity());

		int size = electricList.size();
		int initSize = initElectricList.size();
		if(electricList.size() != initElectricList.size()) {
			String curStr = oriCustomNoList.toString();
			int curSize = electricList.size();
			int oriSize = initElectricList.size();
			data = new ArrayList();
			setList(data);
			getbillsData();
		}
	}

}
