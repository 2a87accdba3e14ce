/*
 * Shows one row per application case: the customer name (masked through GlobalVariable), the item
 * name, the application number, the date text and the step status, all taken from the row's
 * HashMap. Rows are read only by position, and nothing on a row reacts to clicks.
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

public class PaymentV2CaseListAdapter extends BaseAdapter {
    private static final String TAG = PaymentV2CaseListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context c;
    private ArrayList data = null;
    private Double screenInches;
    private GlobalVariable globalVariable;

    public PaymentV2CaseListAdapter(Context c, ArrayList data) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when position is outside the list.
        try {
            return data.get(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) c.getApplicationContext();
        // A new holder is made on each call, and all views are looked up again below, so reused
        // rows are refilled in full.
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_payment_case_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
        holder.applDate_text = (TextView) convertView.findViewById(R.id.applDate_text);
        holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
        holder.status_text = (TextView) convertView.findViewById(R.id.status_text);
        holder.applNo_text = (TextView) convertView.findViewById(R.id.applNo_text);
        // "apitName" and "applNoText" must be non-null, because toString is called on each.
        HashMap map = ((HashMap) data.get(position));
        ScreenSnippets.setTextFromMap(map, "custName", holder.name_text);

        // Masks after the text is set, so the masking applies to the name shown for this row.
        globalVariable.maskMiddleTextView(holder.name_text);

        holder.item_text.setText(map.get("apitName").toString());

        String applNo_text = map.get("applNoText").toString();
        holder.applNo_text.setText(applNo_text);
        ScreenSnippets.setTextFromMap(map, "fmDtText", holder.applDate_text);
        ScreenSnippets.setTextFromMap(map, "stepStatus", holder.status_text);
        return convertView;
    }

    /**
     * Shared by all getView calls; each call replaces it with the holder of the row being bound.
     */
    private viewHolder holder;

    public class viewHolder {
        public TextView name_text, applDate_text, item_text, status_text, applNo_text;
    }
}
