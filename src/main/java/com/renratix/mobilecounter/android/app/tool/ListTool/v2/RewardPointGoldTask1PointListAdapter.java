/*
 * Fills gold-task rows from the layout_point_goldtask1_point_list_item layout, one per HashMap in
 * the given list. ScreenSnippets.setTextFromMap writes title, prizeText and goldPoint, while
 * predicted and actual power are formatted here with a label and a unit. Rows are reused through
 * their tag: a new row gets a new holder as its tag, a reused row returns its own, and either way
 * the views are found again before values are written.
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

public class RewardPointGoldTask1PointListAdapter extends BaseAdapter {
	private static final String TAG = "RewardPointGoldTask1PointListAdapter";
	private LayoutInflater inflater;
	private viewHolder holder;

	private ArrayList data;
	private Context c;
	private Double screenInches;

	private GlobalVariable globalVariable;


	public class viewHolder {
		public TextView title_textView;
		public TextView prizeText_textView; 		// 目標
		public TextView perdict_textView; 			// 預測基準
		public TextView actully_textView; 			// 用電度數
		public TextView rewardPoint_textView;
		public ImageView prize_imageView;
	}

	public RewardPointGoldTask1PointListAdapter(Context context, ArrayList list) {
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
		try {
			// Positions outside the list return null instead of throwing.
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
		// The application context has to be a GlobalVariable, or this cast fails with
		// ClassCastException.
		globalVariable = (GlobalVariable) c.getApplicationContext();

		this.holder = new viewHolder();

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.layout_point_goldtask1_point_list_item, null);
			convertView.setTag(this.holder);

		} else {
			// A recycled row brings back its own holder; the fresh one made above is then dropped.
			holder = (viewHolder) convertView.getTag();
		}

		HashMap hashMap;
		// Each element must be a HashMap; the lines below call data.get(position) again instead of
		// using this variable.
		hashMap = (HashMap) data.get(position);

		holder.title_textView = (TextView) convertView.findViewById(R.id.title_textView);
		holder.prizeText_textView = (TextView) convertView.findViewById(R.id.prizeText_textView);
		holder.perdict_textView = (TextView) convertView.findViewById(R.id.perdict_textView);
		holder.actully_textView = (TextView) convertView.findViewById(R.id.actully_textView);
		holder.rewardPoint_textView = (TextView) convertView.findViewById(R.id.rewardPoint_textView);
		// prize_imageView is found but left as the layout defines it.
		holder.prize_imageView = (ImageView) convertView.findViewById(R.id.prize_imageView);

		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "title", holder.title_textView);
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "prizeText", holder.prizeText_textView);
		// The text is "預測  " (predicted), then the value's toString, then " 度" (the unit), so
		// predictPower 120 gives "預測  120 度". A missing key throws NullPointerException.
		holder.perdict_textView.setText(new StringBuilder().append("預測  ").append(((HashMap<?, ?>) data.get(position)).get("predictPower").toString()).append(" 度").toString());
		// Same format with the "實際  " (actual) label, so actullyPower 95 gives "實際  95 度".
		holder.actully_textView.setText(new StringBuilder().append("實際  ").append(((HashMap<?, ?>) data.get(position)).get("actullyPower").toString()).append(" 度").toString());
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "goldPoint", holder.rewardPoint_textView);

		return convertView;
	}

}
