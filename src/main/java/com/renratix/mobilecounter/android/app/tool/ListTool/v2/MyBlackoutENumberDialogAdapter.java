/*
 * Binds a list of electricity account entries, each a string-keyed map, to checkbox rows showing
 * name, nickname, address and a formatted account number. Each checkbox click writes isChecked
 * back into its entry, so the caller learns the selection by reading the same list it passed in,
 * and every bind restores the checkbox from the entry.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;

public class MyBlackoutENumberDialogAdapter extends BaseAdapter {
    private static final String TAG = MyBlackoutENumberDialogAdapter.class.getSimpleName();

    private ArrayList data;

    private Context context = null;
    private LayoutInflater inflater;
    private viewHolder holder;
    private Double screenInches;
    private GlobalVariable globalVariable;

    public class viewHolder {
        public TextView custName_textView;
        public TextView nickname_textView;
        public TextView custAddr_textView;
        public TextView custNo_textView;

        public CheckBox status_checkbox;
    }


    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when entries are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) this.context.getApplicationContext();
        // New holders are tagged only on freshly inflated rows; recycled rows reuse theirs, and
        // every view is looked up again either way.
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_blackout_enumber_dialog_list, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.custName_textView = (TextView) convertView.findViewById(R.id.custName_textView);
        holder.nickname_textView = (TextView) convertView.findViewById(R.id.nickname_textView);
        holder.custAddr_textView = (TextView) convertView.findViewById(R.id.custAddr_textView);
        holder.custNo_textView = (TextView) convertView.findViewById(R.id.custNo_textView);

        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);

        // Captured by the click listener below; because the listener is replaced on each bind, a
        // recycled row updates the entry it currently shows.
        final HashMap map = (HashMap<String, Object>) this.data.get(position);

        // Each entry must hold electricName, nickname, electricAddr and electricNumber; a missing
        // one makes toString throw.
        holder.custName_textView.setText(((HashMap) this.data.get(position)).get("electricName").toString());
        holder.nickname_textView.setText(((HashMap) this.data.get(position)).get("nickname").toString());
        holder.custAddr_textView.setText(((HashMap) this.data.get(position)).get("electricAddr").toString());
        // The account number is formatted through InputValidator.formatBarcode before display.
        holder.custNo_textView.setText(InputValidator.formatBarcode(((HashMap) this.data.get(position)).get("electricNumber").toString()));

        // A missing isChecked counts as false; any other non-Boolean value would fail the cast.
        boolean isChecked = ((HashMap) this.data.get(position)).get("isChecked") != null ? (Boolean) ((HashMap) this.data.get(position)).get("isChecked") : false;
        holder.status_checkbox.setChecked(isChecked);
        // Clicks, not check-state changes, are observed, so the setChecked call above never writes
        // back into the entry.
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                map.put("isChecked", checkBox.isChecked());
            }
        });

        return convertView;
    }


    public MyBlackoutENumberDialogAdapter(Context context, ArrayList data) {
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


}
