/*
 * Binds a list of account maps to rows that show the formatted electricNumber, the electricName
 * and the ebppsNickname. It also keeps an edit-mode flag that callers can set and read. getView
 * does not consult that flag, so changing it alone does not change how rows are drawn.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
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

public class MyEbppsENumberAdapter extends BaseAdapter {

    private static final String TAG = MyEbppsENumberAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context c;
    private ArrayList data = null;
    private Double screenInches;
    private GlobalVariable globalVariable;
    /**
     * Changed only through setEditMode and read only through isEditMode.
     */
    private boolean isEditMode = false;

    public MyEbppsENumberAdapter(Context c, ArrayList data) {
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
        // A new holder is made on each call, and its views are looked up again below, so reused
        // rows are refilled the same way as new ones.
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_ebpps_enumber_list, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.enumber_textView = (TextView) convertView.findViewById(R.id.enumber_textView);
        holder.name_textView = (TextView) convertView.findViewById(R.id.name_textView);
        holder.nickname_textView = (TextView) convertView.findViewById(R.id.nickname_textView);
        // String.valueOf turns a missing key into the text "null" instead of throwing.
        HashMap map = ((HashMap) data.get(position));
        holder.name_textView.setText(String.valueOf(map.get("electricName")));
        holder.enumber_textView.setText(InputValidator.formatBarcode(String.valueOf(map.get("electricNumber"))));
        holder.nickname_textView.setText(String.valueOf(map.get("ebppsNickname")));

        return convertView;
    }

    /**
     * Shared by all getView calls; each call replaces it with the holder of the row being bound.
     */
    private viewHolder holder;

    public class viewHolder {
        public TextView enumber_textView;
        public TextView name_textView;
        public TextView nickname_textView;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }
}
