/*
 * Binds a list of HashMap rows to list rows built from layout_questionnaire_list: each row fills
 * two text fields from its map and hides the third. getCount and getItem read the list the
 * constructor was given, not a copy. getView either inflates a new row and tags it with a new
 * holder, or takes the holder from the tag of a reused row, then finds the views and writes the
 * text.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionnaireListAdapter extends BaseAdapter {
	private static final String TAG = "QuestionnaireListAdapter";
	private LayoutInflater inflater;
	private QuestionnaireListAdapter.viewHolder holder;

	private ArrayList data;
	private Context c;
	private Double screenInches;

	private GlobalVariable globalVariable;


	public class viewHolder {
		public TextView fee1_text;
		public TextView fee2_text;
		public TextView fee3_text;

	}

	/**
	 * The caller's list is kept as given, so later changes to it show up the next time the list
	 * view asks for rows.
	 */
	public QuestionnaireListAdapter(Context context, ArrayList list) {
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
		// The application context must be a GlobalVariable, or this cast throws
		// ClassCastException.
		globalVariable = (GlobalVariable) c.getApplicationContext();

		this.holder = new viewHolder();

		// The new holder is kept only when a row is inflated; for a reused row it is replaced by
		// the holder already stored in that row's tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.layout_questionnaire_list, null);
			convertView.setTag(this.holder);

		} else {
			holder = (viewHolder) convertView.getTag();
		}

		HashMap comHashMap;

		comHashMap = (HashMap) data.get(position);

		// The views are looked up again on every call, so the holder points at this row's children
		// whichever branch ran.
		holder.fee1_text = (TextView)convertView.findViewById(R.id.fee1_text);
		holder.fee2_text = (TextView)convertView.findViewById(R.id.fee2_text);
		holder.fee3_text = (TextView)convertView.findViewById(R.id.fee3_text);


		// ScreenSnippets.setTextFromMap is handed the row map, a key and a target view; "subject" and "description" feed
		// the first two text fields.
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "subject", holder.fee1_text);
		ScreenSnippets.setTextFromMap((HashMap) data.get(position), "description", holder.fee2_text);

		// INVISIBLE keeps the third field's space in the row, where GONE would let the other
		// fields take it.
		holder.fee3_text.setVisibility(View.INVISIBLE);

		return convertView;
	}

}
