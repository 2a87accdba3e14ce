/*
 * Shows one row per bill, with the account name, amount, status and power number, plus a selection
 * checkbox. The display name comes from InputValidator lookups by customNo, falling back to the
 * map's "name"; it is masked, and any nickname is added in parentheses. The rtnCode decides what
 * is visible: only "0" and "-1" show the checkbox and the index area. Ticking the checkbox writes
 * "isChecked" back into the row's map, so the choice is restored when the row is rebound. Tapping
 * the bill area passes the map to PaymentV2Activity.toDetailActivity, so the context must be that
 * activity.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.v2.PaymentV2Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentV2BillListAdapter extends BaseAdapter {

    private static final String TAG = PaymentV2BillListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context c;
    private ArrayList data = null;
    private Double screenInches;
    private GlobalVariable globalVariable;

    public PaymentV2BillListAdapter(Context c, ArrayList data) {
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
            convertView = inflater.inflate(R.layout.layout_payment_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
        holder.fee_text = (TextView) convertView.findViewById(R.id.fee_text);
        holder.powerNo_text = (TextView) convertView.findViewById(R.id.powerNo_text);
        holder.status_text = (TextView) convertView.findViewById(R.id.status_text);
        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);
        holder.bill_zone = (LinearLayout) convertView.findViewById(R.id.bill_zone);
        holder.index_layout = (LinearLayout) convertView.findViewById(R.id.index_layout);

        // The text set here is replaced later by the masked name plus nickname.
        ScreenSnippets.setTextFromMap((HashMap) data.get(position), "name", holder.name_text);

        // Both lookups cast the context to Activity and need a non-null "customNo".
        String _name = InputValidator.getElectricNameByNumber(((HashMap) data.get(position)).get("customNo").toString(), (Activity) c);
        String nickName = InputValidator.getElectricNickname(((HashMap) data.get(position)).get("customNo").toString(), (Activity) c);
        // Example: if no account name is found for customNo, the map's own "name" is shown
        // instead, and that value must be non-null.
        if(_name.length()==0) _name = ((HashMap) data.get(position)).get("name").toString();

        _name = globalVariable.maskMiddle(_name);
        // Example: the nickname "Home" becomes "(Home)" and is added after the masked name; an
        // empty nickname adds nothing.
        nickName = (nickName.length()==0)?"":("("+ nickName + ")");
        holder.name_text.setText(new StringBuilder().append(_name).append(nickName).toString());

        // "totalAmountText" must be non-null, and the suffix is added to its text.
        holder.fee_text.setText(((HashMap) data.get(position)).get("totalAmountText").toString() + "元");

        // The fee is hidden when textEquals reports that totalAmount matches "0".
        if (ScreenSnippets.textEquals((HashMap) data.get(position), "totalAmount", "0")) {
            holder.fee_text.setVisibility(View.GONE);
        } else {
            holder.fee_text.setVisibility(View.VISIBLE);
        }

        // String.valueOf turns a missing rtnCode into "null", which takes the non-"0"/"-1" branch
        // further down.
        final String rtnCode = String.valueOf(((HashMap) data.get(position)).get("rtnCode"));
        if ("-2".equals(rtnCode) || "-3".equals(rtnCode)) {
            holder.fee_text.setVisibility(View.GONE);
            holder.index_layout.setVisibility(View.GONE);
        } else {
            holder.index_layout.setVisibility(View.VISIBLE);
        }

        ScreenSnippets.setTextFromMap((HashMap) data.get(position), "status", holder.status_text);

        if (ScreenSnippets.textEquals((HashMap) data.get(position), "status", "未繳")) {
            // Status text that equals the literal compared here is orange. Any other status is
            // warm grey, changed to blue-green for rtnCode "-2" or "-3".
            holder.status_text.setTextColor(c.getResources().getColor(R.color.text_orange));
        } else {
            holder.status_text.setTextColor(c.getResources().getColor(R.color.text_warmGrey));

            if ("-2".equals(rtnCode) || "-3".equals(rtnCode)) {
                holder.status_text.setTextColor(c.getResources().getColor(R.color.text_bluegreen));
            }
        }

        final int _position = position;
        // The row's position is stored as text on the clickable area.
        holder.bill_zone.setTag(position + "");
        ScreenSnippets.setTextFromMap((HashMap) data.get(position), "customNoText", holder.powerNo_text);

        final HashMap map = (HashMap) data.get(position);
        // A missing "isChecked" counts as false; a value that is present must be a Boolean.
        boolean isChecked = ((HashMap) data.get(position)).get("isChecked") != null
                ? ((Boolean) ((HashMap) data.get(position)).get("isChecked")) : false;

        holder.status_checkbox.setChecked(isChecked);

        // Runs after the earlier rtnCode block and so decides the final visibility of
        // index_layout. Example: rtnCode "5" is shown there, but this branch hides it again along
        // with the checkbox.
        if (!"0".equals(rtnCode) && !"-1".equals(rtnCode)) {
            holder.status_checkbox.setVisibility(View.INVISIBLE);
            holder.index_layout.setVisibility(View.GONE);
        } else {
            holder.status_checkbox.setVisibility(View.VISIBLE);
            holder.index_layout.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind, so it always writes into the map of the row
        // being shown.
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox b = (CheckBox) v;
                map.put("isChecked", b.isChecked());
            }
        });

        // Reads the list again at click time with the captured position, so the entry at that
        // index when the tap happens is what gets sent.
        holder.bill_zone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap _map = (HashMap) data.get(_position);

                ((PaymentV2Activity) c).toDetailActivity(_map);
            }
        });
        return convertView;
    }

    /**
     * Shared by all getView calls; each call replaces it with the holder of the row being bound.
     */
    private viewHolder holder;

    public class viewHolder {
        public TextView name_text;
        public TextView fee_text;
        public TextView powerNo_text;
        public LinearLayout bill_zone;
        public TextView status_text;
        public LinearLayout index_layout;
        public CheckBox status_checkbox;
    }
}
