/*
 * Shows daily-game point records, one layout_point_dailygame_record_list_item row per HashMap in
 * the given list, using the map's reason, rewardPoint, rewardDatetime and rewardDesc values.
 * getView reuses the holder tagged on a recycled row or tags a new row with a new one, then looks
 * up the views and writes the values. The holder field is overwritten on each getView call, so it
 * refers only to the row bound last.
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

public class RewardPointGamePointListAdapter extends BaseAdapter {
	private static final String TAG = "RewardPointGamePointListAdapter";
	private LayoutInflater inflater;
	private viewHolder holder;

	private ArrayList data;
	private Context c;
	private Double screenInches;

	private GlobalVariable globalVariable;


	public class viewHolder {
		public TextView reason_text; 		// 事件類型
		public TextView rewardPoint_text; 	// 點數
		public TextView date_text; 			// 獲得日期
		public TextView rewardDesc_text; 	// 獲得點數描述
		public ImageView point_imageView;
	}

	public RewardPointGamePointListAdapter(Context context, ArrayList list) {
		data = list;
		c = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int itemPostion) {
		// An out-of-range position is caught and answered with null.
		try {
			return data.get(itemPostion);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the index, so an item's id changes when rows are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		globalVariable = (GlobalVariable) c.getApplicationContext();

		this.holder = new viewHolder();

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.layout_point_dailygame_record_list_item, null);
			convertView.setTag(this.holder);

		} else {
			holder = (viewHolder) convertView.getTag();
		}

		HashMap hashMap;
		// Every element must be a HashMap or this cast throws ClassCastException; the calls below
		// fetch the element again rather than using this variable.
		hashMap = (HashMap) data.get(position);

		holder.reason_text = (TextView) convertView.findViewById(R.id.reason_text);
		holder.rewardPoint_text = (TextView) convertView.findViewById(R.id.rewardPoint_text);
		holder.date_text = (TextView) convertView.findViewById(R.id.date_text);
		holder.rewardDesc_text = (TextView) convertView.findViewById(R.id.rewardDesc_text);
		// The image view is looked up but given no image here, so it shows whatever the layout
		// sets.
		holder.point_imageView = (ImageView) convertView.findViewById(R.id.point_imageView);

		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "reason", holder.reason_text);
		// Points are formatted here: the value's toString plus the silver-point suffix, so 30
		// becomes "30  銀點". A row without rewardPoint throws NullPointerException.
		holder.rewardPoint_text.setText(((HashMap<?, ?>) data.get(position)).get("rewardPoint").toString() + "  銀點");
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "rewardDatetime", holder.date_text);
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "rewardDesc", holder.rewardDesc_text);

		return convertView;
	}

}
