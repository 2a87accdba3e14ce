/*
 * Lists silver or gold point records; which one is set once by the type string given to the
 * constructor. Each HashMap fills one layout_point_dailygame_record_list_item row, and type
 * chooses both the icon and the unit added after the point count. getView reuses a recycled row's
 * tagged holder or tags a new one, then finds the views and writes reason, points, date and
 * description. An edit-mode flag, false by default, can be read and set through its accessors.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardPointRecordAdapter extends BaseAdapter {
	private static final String TAG = "RewardPointRecordAdapter";
	private LayoutInflater inflater;
	private viewHolder holder;

	public boolean isEditMode() {
		return isEditMode;
	}

	public void setEditMode(boolean editMode) {
		isEditMode = editMode;
	}

	private boolean isEditMode = false;

	private ArrayList data;
	private Context c;
	private Double screenInches;
	private String type;

	private GlobalVariable globalVariable;


	public class viewHolder {
		public TextView reason_text; 		// 事件類型
		public TextView rewardPoint_text; 	// 點數
		public TextView date_text; 			// 獲得日期
		public TextView rewardDesc_text; 	// 獲得點數描述
		public ImageView point_imageView;	//點數區分圖片

	}

	/**
	 * type is stored as given. Only the exact string "silver" selects silver; null or any other
	 * value, such as "Silver", gives gold.
	 */
	public RewardPointRecordAdapter(Context context, ArrayList list, String type) {
		data = list;
		c = context;
		this.type = type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int itemPostion) {
		try {
			// Out-of-range positions are caught and answered with null.
			return data.get(itemPostion);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		globalVariable = (GlobalVariable) c.getApplicationContext();

		this.holder = new viewHolder();

		// A new row keeps the fresh holder as its tag; a recycled row replaces it with the holder
		// in its tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.layout_point_dailygame_record_list_item, null);
			convertView.setTag(this.holder);

		} else {
			holder = (viewHolder) convertView.getTag();
		}

		HashMap hashMap;
		hashMap = (HashMap) data.get(position);

		holder.reason_text = (TextView) convertView.findViewById(R.id.reason_text);
		holder.rewardPoint_text = (TextView) convertView.findViewById(R.id.rewardPoint_text);
		holder.date_text = (TextView) convertView.findViewById(R.id.date_text);
		holder.rewardDesc_text = (TextView) convertView.findViewById(R.id.rewardDesc_text);
		holder.point_imageView = (ImageView) convertView.findViewById(R.id.point_imageView);

		// Calling equals on the literal lets a null type simply compare false and fall through to
		// the gold icon.
		holder.point_imageView.setImageResource("silver".equals(type) ? R.drawable.icon_silver_point : R.drawable.icon_gold_point);

		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "reason", holder.reason_text);
		// With type "silver" and rewardPoint 30 this gives "30  銀點"; with any other type it gives
		// "30  金點". A row without rewardPoint throws NullPointerException.
		holder.rewardPoint_text.setText(new StringBuilder().append(((HashMap<?, ?>) data.get(position)).get("rewardPoint").toString()).append("silver".equals(type) ? "  銀點" : "  金點").toString());
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "rewardDatetime", holder.date_text);
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "rewardDesc", holder.rewardDesc_text);

		return convertView;
	}

}
