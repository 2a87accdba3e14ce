/*
 * Adapts a list of bill maps into payment rows. Each row shows a masked account name with an
 * optional nickname, an amount, a status and a selection checkbox whose state is written back into
 * that row's map. getView reads keys such as name, customNo, totalAmount, rtnCode, status and
 * isChecked, and rtnCode decides which controls appear. Tapping a row's bill zone hands its map to
 * the hosting PaymentV3Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentListAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	/**
	 * Each element is cast to HashMap in getView, so every entry must be a map.
	 */
	public ArrayList items;
	public Context context;
	/**
	 * Holds only the holder from the most recent getView call.
	 */
	public ViewHolder holder;
	public GlobalVariable globalVariable;

	public PaymentListAdapter(Context c, ArrayList items) {

		this.items = items;
		this.context = c;
		inflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position is swallowed here and yields null.
		Object item = null;
		try {
			item = items.get(position);
		} catch (Exception e) {

		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		globalVariable = (GlobalVariable)context.getApplicationContext();
		holder = new ViewHolder();
		final HashMap item;
		// A new view stores a fresh holder as its tag, while a recycled view reuses its holder.
		// The child views are looked up again in both cases.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_payment_list_v3, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
		holder.feeText = (TextView) convertView.findViewById(R.id.fee_text);
		holder.powerNoText = (TextView) convertView.findViewById(R.id.powerNo_text);
		holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
		holder.statusCheckBox = (CheckBox) convertView.findViewById(R.id.status_checkbox);
		holder.billZone = (LinearLayout) convertView.findViewById(R.id.bill_zone);
		holder.indexLayout = (LinearLayout) convertView.findViewById(R.id.index_layout);

		holder.nameText.setText(((HashMap)items.get(position)).get("name").toString());

		// The context is cast to Activity, so the adapter must be built with one. When the custom
		// name is empty, it falls back to the row's name.
		String customName = InputValidator.getElectricNameByNumber(((HashMap)items.get(position)).get("customNo").toString(), (Activity)context);
		String customNo = InputValidator.getElectricNickname( ((HashMap)items.get(position)).get("customNo").toString(), (Activity)context);

		String name = "";

		if(customName.length() == 0){
			customName = ((HashMap)items.get(position)).get("name").toString();
		}

		customName = globalVariable.maskMiddle(customName);
		// With a nickname of Home, the text is the masked name followed by (Home). An empty
		// nickname adds nothing.
		name = customName + ((customNo.length() == 0)?"":("(" + customNo + ")"));

		holder.nameText.setText(name);

		holder.feeText.setText(((HashMap) items.get(position)).get("totalAmountText").toString() + "元");

		//金額為零則不顯示
		if ("0".equals(((HashMap)items.get(position)).get("totalAmount").toString())) {
			holder.feeText.setVisibility(View.GONE);
		} else {
			holder.feeText.setVisibility(View.VISIBLE);
		}

		//rtnCode 為 -2 或 -3 時不顯示金額
		String rtnCode = String.valueOf(((HashMap)items.get(position)).get("rtnCode"));
		// String.valueOf turns a missing rtnCode into the text null, which matches none of the
		// codes.
		if("-2".equals(rtnCode) || "-3".equals(rtnCode)){
			holder.feeText.setVisibility(View.GONE);
			holder.indexLayout.setVisibility(View.GONE);
		} else {
			holder.indexLayout.setVisibility(View.VISIBLE);
		}

		holder.statusText.setText(((HashMap)items.get(position)).get("status").toString());
		// Both branches set the same grey. Only a row outside this status with rtnCode -2 or -3
		// turns green.
		if ("未繳".equals(((HashMap) items.get(position)).get("status").toString())) {
			// 未繳
			holder.statusText.setTextColor(context.getResources().getColor(R.color.text_666666));
		} else {
			holder.statusText.setTextColor(context.getResources().getColor(R.color.text_666666));
			if ("-2".equals(rtnCode) || "-3".equals(rtnCode)){
				holder.statusText.setTextColor(context.getResources().getColor(R.color.default_green));
			}
		}

		holder.billZone.setTag("" + position);
		holder.powerNoText.setText(((HashMap) items.get(position)).get("customNoText").toString());


		item = (HashMap) items.get(position);
		// CheckBox 預設未勾選
		boolean checked = false;
		// A missing isChecked leaves the box unchecked. A present value must be a Boolean, or the
		// cast fails.
		if(((HashMap)items.get(position)).get("isChecked")!=null) {
			checked = (boolean)((HashMap)items.get(position)).get("isChecked");
		}
		((CheckBox)holder.statusCheckBox).setChecked(checked);

		// This block runs after the earlier rtnCode block, so the index layout ends up visible
		// only for rtnCode 0 or -1.
		if ("0".equals(rtnCode) || "-1".equals(rtnCode)){//不可繳費的電號，check消失
			holder.statusCheckBox.setVisibility(View.VISIBLE);
			holder.statusCheckBox.setContentDescription("電號:"+ item.get("customNo").toString()+"電費選取方塊");
			holder.statusCheckBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			holder.indexLayout.setVisibility(View.VISIBLE);
		}else{
			holder.statusCheckBox.setVisibility(View.INVISIBLE);
			holder.indexLayout.setVisibility(View.GONE);
			holder.statusCheckBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		// A new listener per bind captures this row's map. Toggling stores isChecked there, and
		// the next getView restores it after the view is recycled.
		holder.statusCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 將目前checkBox的狀態改為isChecked並且儲存在ArrayList
				CheckBox cb = (CheckBox) v;// 強製類型轉換
				boolean isChecked = cb.isChecked();// 取得checkBox被按過後的狀態(是否已被勾選)
				item.put("isChecked", isChecked);
			}
		});
		holder.billZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is read through the static accessors at click time. The context must be
				// a PaymentV3Activity, or the cast throws.
				HashMap mainBill = (HashMap)getItems(PaymentListAdapter.this).get(position);
				((PaymentV3Activity)getContext(PaymentListAdapter.this)).openBillDetail(mainBill);
			}
		});
		return convertView;
	}

	/**
	 * Per-row view references, kept as the inflated view's tag.
	 */
	public class ViewHolder {
		public TextView nameText;
		public TextView feeText;
		public TextView powerNoText;
		public TextView statusText;
		public CheckBox statusCheckBox;
		public LinearLayout billZone;
		//指標表圖像
		public LinearLayout indexLayout;
	}

	/**
	 * Static accessors used by the click listeners.
	 */
	public static Context getContext(PaymentListAdapter adapter) {
		return adapter.context;
	}
	public static ArrayList getItems(PaymentListAdapter adapter) {
		return adapter.items;
	}
}
