/*
 * Binds a list of application case entries, each a string-keyed map, to rows with applicant name,
 * item, application number, date and a status text coloured by step code. The applicant name is
 * passed through GlobalVariable.maskMiddleTextView after being set. In edit mode each row also
 * shows a checkbox whose clicks write isChecked back into the entry, so the caller reads the
 * selection from the list it passed in.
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

import java.util.ArrayList;
import java.util.HashMap;

public class MyCasesV2Adapter extends BaseAdapter {
    private static final String TAG = MyCasesV2Adapter.class.getSimpleName();

    private ArrayList data;

    private boolean isEditMode = false;

    private Context context = null;
    private LayoutInflater inflater;
    private viewHolder holder;
    private Double screenInches;
    private GlobalVariable globalVariable;

    public class viewHolder {
        public TextView name_text;
        public TextView item_text;
        public TextView applNo_text;
        public TextView status_text;
        public TextView date_text;
        public CheckBox status_checkbox;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position is caught here and yields null instead of an exception.
        try{
            return this.data.get(position);
        }catch (Exception e){

        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The application context must be a GlobalVariable; it is needed below for masking the
        // name.
        globalVariable = (GlobalVariable) this.context.getApplicationContext();
        // New holders are tagged only on freshly inflated rows; recycled rows reuse theirs, and
        // all views are looked up again either way.
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_case_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
        holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
        holder.applNo_text = (TextView) convertView.findViewById(R.id.applNo_text);
        holder.date_text = (TextView) convertView.findViewById(R.id.date_text);
        holder.status_text = (TextView) convertView.findViewById(R.id.status_text);
        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);

        final HashMap map = (HashMap<String, Object>) this.data.get(position);

        holder.name_text.setText(((HashMap) this.data.get(position)).get("custName").toString());
        // maskMiddleTextView runs on the name view after its text is set, so it acts on the displayed
        // name.
        globalVariable.maskMiddleTextView(holder.name_text);

        holder.item_text.setText(((HashMap) this.data.get(position)).get("apitName").toString());

        String applNo = map.get("applNoText").toString();
        holder.applNo_text.setText(applNo);

        holder.date_text.setText(((HashMap) this.data.get(position)).get("fmDtText").toString());
        holder.status_text.setText(((HashMap) this.data.get(position)).get("stepStatus").toString());


        // Read at bind time, so a setEditMode change shows only on rows bound afterwards.
        holder.status_checkbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        // A missing isChecked counts as unchecked; restoring it from the entry stops a recycled
        // row from showing a previous case's tick.
        boolean isChecked = ((HashMap) this.data.get(position)).get("isChecked") != null ? (Boolean) ((HashMap) this.data.get(position)).get("isChecked") : false;
        holder.status_checkbox.setChecked(isChecked);

        // A click listener does not fire for the setChecked call above, so only user clicks write
        // into the entry.
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                CheckBox checkBox = (CheckBox) v;
                map.put("isChecked", checkBox.isChecked());

            }
        });


        // The colour comes from stepNo, not from the displayed stepStatus text, and is set on
        // every bind so a recycled row never keeps an old colour; e.g. "11" gives text_greenBlue,
        // "13" gives text_watermelon, and "17" or "10" falls to text_pinkishGrey.
        String statusCode = map.get("stepNo").toString();
        if (statusCode.equals("11")) {
            holder.status_text.setTextColor(context.getResources().getColor(R.color.text_greenBlue));
        } else if (statusCode.equals("05") || statusCode.equals("12") || statusCode.equals("13") || statusCode.equals("14") || statusCode.equals("15") || statusCode.equals("16") || statusCode.equals("18")) {
            holder.status_text.setTextColor(context.getResources().getColor(R.color.text_watermelon));
        } else {
            holder.status_text.setTextColor(context.getResources().getColor(R.color.text_pinkishGrey));
        }


        return convertView;
    }


    public MyCasesV2Adapter(Context context, ArrayList data) {
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Only stores the flag; rows change when the list next calls getView.
     */
    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }


}
