/*
 * Shows one gold-task-2 row per HashMap. Each row mixes text copied from the map with a status
 * read from its pointText value. That status picks one of two areas: a prize area with an icon for
 * failed or still-calculating records, or a point area for everything else, with the status9 text
 * shown only for compensation records. As in the other adapters, getView reuses a recycled row's
 * tagged holder or tags a new row, and finds every view again so the holder matches the row being
 * bound.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardPointGoldTask2PointListAdapter extends BaseAdapter {
	private static final String TAG = "RewardPointGoldTask2PointListAdapter";
	private LayoutInflater inflater;
	private viewHolder holder;

	private ArrayList data;
	private Context c;
	private Double screenInches;

	private GlobalVariable globalVariable;


	public class viewHolder {
		public LinearLayout prize_zone;
		public LinearLayout point_zone;
		public TextView title_textView; 			// 專案名稱
		public TextView prizeText_textView; 		// 目標
		public TextView custNo_textView; 			/* 電號	*/
		public TextView basePower_textView; 		// 基準用電
		public TextView actullyPower_textView; 		// 實際用電
		public TextView reducePower_textView; 		// 節電度數
		public TextView rewardPoint_textView; 		// 獲得點數
		public ImageView prize_imageView;			//獎品圖片
		public TextView status9_textView;
	}

	public RewardPointGoldTask2PointListAdapter(Context context, ArrayList list) {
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
			// A bad position is caught and gives null.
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

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.layout_point_goldtask2_point_list_item, null);
			convertView.setTag(this.holder);

		} else {
			holder = (viewHolder) convertView.getTag();
		}

		holder.prize_zone = (LinearLayout) convertView.findViewById(R.id.prize_zone);
		holder.point_zone = (LinearLayout) convertView.findViewById(R.id.point_zone);
		holder.title_textView = (TextView) convertView.findViewById(R.id.title_textView);
		holder.custNo_textView = (TextView) convertView.findViewById(R.id.custNo_textView);
		holder.prizeText_textView = (TextView) convertView.findViewById(R.id.prizeText_textView);
		holder.basePower_textView = (TextView) convertView.findViewById(R.id.basePower_textView);
		holder.actullyPower_textView = (TextView) convertView.findViewById(R.id.actullyPower_textView);
		holder.reducePower_textView = (TextView) convertView.findViewById(R.id.reducePower_textView);
		holder.rewardPoint_textView = (TextView) convertView.findViewById(R.id.rewardPoint_textView);
		holder.prize_imageView = (ImageView) convertView.findViewById(R.id.prize_imageView);
		holder.status9_textView = (TextView) convertView.findViewById(R.id.status9_textView);

		// The status is read before anything is written; a row without pointText throws
		// NullPointerException here.
		String status = ((HashMap<?, ?>) data.get(position)).get("pointText").toString();


		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "title", holder.title_textView);
		// Adds the "電號：" label before the value, so electricNumber 123 shows "電號：123".
		holder.custNo_textView.setText(new StringBuilder().append("電號：").append(((HashMap<?, ?>) data.get(position)).get("electricNumber").toString()).toString());
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "pointText", holder.prizeText_textView);
		// Appending to an empty string leaves only the value's toString, so basePower,
		// actullyPower and reducePower appear unformatted. Each key must be present.
		holder.basePower_textView.setText(new StringBuilder().append("").append(((HashMap<?, ?>) data.get(position)).get("basePower").toString()).toString());
		holder.actullyPower_textView.setText(new StringBuilder().append("").append(((HashMap<?, ?>) data.get(position)).get("actullyPower").toString()).toString());
		holder.reducePower_textView.setText(new StringBuilder().append("").append(((HashMap<?, ?>) data.get(position)).get("reducePower").toString()).toString());
		// The point text starts as pointText; only the compensation branch below replaces it with
		// goldPoint.
		holder.rewardPoint_textView.setText(((HashMap<?, ?>) data.get(position)).get("pointText").toString());

		// The checks run in order and use contains. So a pointText holding both "失敗" (failed) and
		// "計算中" (calculating) takes this branch. "計算中" on its own shows the prize area with the
		// calculating icon and hides the point area.
		if(status.contains("失敗")){
			holder.prize_zone.setVisibility(View.VISIBLE);
			holder.point_zone.setVisibility(View.GONE);
			holder.prize_imageView.setImageResource(R.drawable.icon_gold_fail);
		}else if(status.contains("計算中")){
			holder.prize_zone.setVisibility(View.VISIBLE);
			holder.point_zone.setVisibility(View.GONE);
			holder.prize_imageView.setImageResource(R.drawable.icon_gold_cals);
		} else if(status.contains("異常補償")) {
			ScreenSnippets.setTextFromMap((HashMap) data.get(position), "goldPoint", holder.rewardPoint_textView);
			holder.prize_zone.setVisibility(View.GONE);
			holder.point_zone.setVisibility(View.VISIBLE);
			holder.status9_textView.setVisibility(View.VISIBLE);
		} else {
			holder.prize_zone.setVisibility(View.GONE);
			holder.point_zone.setVisibility(View.VISIBLE);
			holder.status9_textView.setVisibility(View.GONE);
		}

		return convertView;
	}

}
