/*
 * Renders bill history rows from maps of bill fields: billing month, kWh used, total charge and
 * billing period. Paid bills also show the payment method and the collection date. Each row calls
 * toString on "issueYM", "totalKwh", "totalCharge", "billFromAndToDate" and "collDate", so every
 * map needs those keys non-null. The list is held by reference, and rows read it by position.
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
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;

public class BillInfoRecordAdapter extends BaseAdapter {

    private Context c;
    private LayoutInflater inflater;
    private ArrayList data;
    private viewHolder holder;
    private Double screenInches;

    private static final String TAG = "PaymentRecordListAdapter";

    private GlobalVariable globalVariable;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        globalVariable = (GlobalVariable) c.getApplicationContext();

        holder = new viewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(com.renratix.mobilecounter.android.app.R.layout.layout_bill_record_list_v2, null);
            convertView.setTag(holder);

        } else {
            holder = (viewHolder) convertView.getTag();
        }

        // Entries must be HashMaps, or this cast throws.
        HashMap map = (HashMap) data.get(position);

        holder.fee1_text = (TextView) convertView.findViewById(R.id.fee1_text);
        holder.fee12_text = (TextView) convertView.findViewById(R.id.fee12_text);
        holder.fee3_text = (TextView) convertView.findViewById(R.id.fee3_text);
        holder.fee31_text = (TextView) convertView.findViewById(R.id.fee31_text);
        holder.date1_text = (TextView) convertView.findViewById(R.id.date1_text);
        holder.date2_text = (TextView) convertView.findViewById(R.id.date2_text);

        holder.fee1_text.setText(ScreenSnippets.newStringBuilder("帳單月份 ").append(map.get("issueYM").toString()).toString());
        // "度" is the kWh unit label appended to the usage figure.
        holder.fee12_text.setText(map.get("totalKwh").toString() + "度");
        holder.fee3_text.setText("" + map.get("totalCharge").toString());
        holder.date1_text.setText(ScreenSnippets.newStringBuilder("計費期間 ").append(map.get("billFromAndToDate").toString()).append("").toString());

        // The collection date is read and formatted even for unpaid rows, where its view is
        // hidden, so "collDate" must be present on every row.
        String collectDate = map.get("collDate").toString();

        holder.date2_text.setText(ScreenSnippets.newStringBuilder("繳費/銷帳日期 ").append(InputValidator.formatDate(collectDate)).append("").toString());

        // Only hasPaid equal to "C" shows the payment fields. String.valueOf turns a missing key
        // into "null", which simply fails the match instead of throwing.
        if ("C".equals(String.valueOf(map.get("hasPaid")))) {
            holder.fee31_text.setVisibility(View.VISIBLE);
            holder.fee31_text.setText(String.valueOf(map.get("payMethod"))); // 繳款方式
            holder.date2_text.setVisibility(View.VISIBLE);
        } else {
            // Both views are set to GONE explicitly so a recycled row from a paid bill does not
            // keep showing them.
            holder.fee31_text.setVisibility(View.GONE);
            holder.date2_text.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class viewHolder {
        public TextView fee1_text;
        public TextView fee12_text;
        public TextView fee3_text;
        public TextView fee31_text;
        public TextView date1_text;
        public TextView date2_text;
    }


    public BillInfoRecordAdapter(Context c, ArrayList data) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // An index out of range yields null instead of an exception.
        try {
            return data.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
