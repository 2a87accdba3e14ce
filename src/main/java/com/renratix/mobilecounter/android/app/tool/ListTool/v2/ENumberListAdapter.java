/*
 * Lists electricity numbers with the account number, name, address, nickname and verification
 * status. In edit mode each row also shows a selection checkbox. A user tap on a checkbox stores
 * the state in that row's map under "isChecked", so the caller reads selections from the list it
 * passed in. setEditMode only changes a flag, which takes effect when rows are next bound. Rows at
 * level "9" cannot be selected, and their stored state is forced to false.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.media.ScreenSnippets;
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

public class ENumberListAdapter extends BaseAdapter {

    private Context c;
    private LayoutInflater inflater;
    private ArrayList data;
    private viewHolder holder;
    private Double screenInches;

    private static final String TAG = ENumberListAdapter.class.getSimpleName();

    private GlobalVariable globalVariable;

    /**
     * This flag starts false, so the checkboxes stay hidden until edit mode is turned on.
     */
    private boolean isEditMode = false;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
        globalVariable = (GlobalVariable) c.getApplicationContext();

        holder = new viewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_enumber_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.custNo_textView = (TextView) convertView.findViewById(R.id.custNo_textView);
        holder.custName_textView = (TextView) convertView.findViewById(R.id.custName_textView);
        holder.custAddr_textView = (TextView) convertView.findViewById(R.id.custAddr_textView);
        holder.status_textView = (TextView) convertView.findViewById(R.id.status_textView);
        holder.nickname_textView = (TextView) convertView.findViewById(R.id.nickname_textView);
        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);

        // The map is final so the checkbox listener writes into this row's own map.
        final HashMap map = (HashMap) data.get(position);
        String custNo  = map.get("electricNumber").toString();
        String custStatus = map.get("verifiedLevel").toString();
        String nickName = map.get("nickname").toString();
        String addr_1_addr_2 = map.get("electricAddr3").toString();
        String addr_3 = map.get("electricAddr4").toString();

        nickName.equals("");


        holder.custNo_textView.setText(InputValidator.formatBarcode(custNo));

        // Status "-1" shows the fixed text "已過戶" in place of the account name.
        if ("-1".equals(custStatus)) {
            holder.custName_textView.setText("已過戶");
            holder.nickname_textView.setText("" + nickName);
        } else {
            ScreenSnippets.setTextFromMap((HashMap)data.get(position), "electricName", holder.custName_textView);
            holder.nickname_textView.setText("" + nickName);
        }

        ScreenSnippets.setTextFromMap(map, "electricAddr", holder.custAddr_textView);

        // Background, drawables and padding are reset first because a recycled view may still
        // carry the styling of another status.
        holder.status_textView.setText(globalVariable.getMemberStatusText(custStatus));
        holder.status_textView.setBackground(null);
        holder.status_textView.setCompoundDrawables(null, null, null, null);
        holder.status_textView.setPadding(0, 0, 0, 0);

        // Level "1" shows green text with a 15 dp icon_level9 on the left. setBounds is required
        // because setCompoundDrawables uses the drawable's own bounds.
        if ("1".equals(custStatus)) {

            ColorStateList csl = c.getResources().getColorStateList(R.color.text_hospitalGreen);
            holder.status_textView.setTextColor(csl);

            Drawable img = c.getResources().getDrawable(R.drawable.icon_level9);

            img.setBounds(0, 0, globalVariable.dpToPx(c,15), globalVariable.dpToPx(c,15));

            holder.status_textView.setCompoundDrawables(img, null, null, null);

        } else if ("9".equals(custStatus)) {
            ColorStateList csl = c.getResources().getColorStateList(R.color.text_greenBlue);
            holder.status_textView.setTextColor(csl);

            Drawable img = c.getResources().getDrawable(R.drawable.icon_authority);

            img.setBounds(0, 0, globalVariable.dpToPx(c,20), globalVariable.dpToPx(c,20));

            holder.status_textView.setCompoundDrawables(img, null, null, null);
        } else if ("0".equals(custStatus)) { // 0 為未授權電號
            // Level "0" replaces the status text with "我要認證", styled as a button: 5 dp padding,
            // white text and an icon_unauthority background.
            int padding = globalVariable.dpToPx(c,5);
            holder.status_textView.setText("我要認證");
            holder.status_textView.setPadding(padding, padding, padding, padding);
            holder.status_textView.setTextColor(Color.WHITE);
            holder.status_textView.setBackgroundResource(R.drawable.icon_unauthority);
        } else {
            // Any other status ends up in pinkish-grey text with no icon, because the compound
            // drawables are cleared.
            holder.status_textView.setTextColor(Color.RED);
            Drawable img = c.getResources().getDrawable(R.drawable.icon_enumber_x);
            img.setBounds(0, 0, globalVariable.dpToPx(c,15), globalVariable.dpToPx(c,15));
            holder.status_textView.setCompoundDrawables(null, null, null, null);
            holder.status_textView.setTextColor(c.getResources().getColor(R.color.text_pinkishGrey));
        }

        // The checkbox shows only in edit mode.
        holder.status_checkbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // A missing "isChecked" counts as false. A value that is present must be a Boolean, or
        // this cast throws.
        boolean isChecked = (((HashMap)data.get(position)).get("isChecked") != null) ? (Boolean)((HashMap)data.get(position)).get("isChecked") : false;
        holder.status_checkbox.setChecked(isChecked);

        // Level "9" rows are forced to unchecked, and false is written back to the map. In edit
        // mode INVISIBLE keeps the checkbox column aligned with the other rows.
        if ("9".equals(custStatus)){
            holder.status_checkbox.setChecked(false);
            holder.status_checkbox.setEnabled(false);
            ((HashMap)data.get(position)).put("isChecked", false);
            holder.status_checkbox.setVisibility(isEditMode ? View.INVISIBLE : View.GONE);
        }else{
            // The checkbox is enabled again because a recycled view may have been disabled by a
            // level "9" row.
            holder.status_checkbox.setEnabled(true);
        }

        // A click listener fires only on user taps, so the setChecked calls during binding never
        // write into the map.
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox)view;
                map.put("isChecked", cb.isChecked());
            }
        });

        return convertView;
    }

    public class viewHolder {
        public TextView custNo_textView;
        public TextView custName_textView;
        public TextView custAddr_textView;
        public TextView status_textView;
        public TextView nickname_textView;
        public CheckBox status_checkbox;
    }

    public ENumberListAdapter(Context c, ArrayList data) {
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


    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Only the flag is changed here. Rows pick up the new visibility the next time getView binds
     * them.
     */
    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

}
