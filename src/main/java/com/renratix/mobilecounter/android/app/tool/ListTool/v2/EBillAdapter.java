/*
 * Lists electricity accounts for e-bill settings. Each row shows a masked name, a nickname, a
 * formatted account number and a print status, plus send, cancel and switch controls. A tap on a
 * button, or a toggle of the switch by the user, is forwarded as performItemClick on the parent
 * ListView with the row position. The list's item click listener therefore handles every action
 * and tells them apart by the view it receives. All row state comes from string values in each
 * map, and every key read must be present, because toString is called on it.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;

public class EBillAdapter extends BaseAdapter {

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
            convertView = inflater.inflate(com.renratix.mobilecounter.android.app.R.layout.layout_ebill_list_item, null);
            convertView.setTag(holder);

        } else {
            holder = (viewHolder) convertView.getTag();
        }

        HashMap data2 = (HashMap) data.get(position);

        holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
        holder.nickname_textView = (TextView) convertView.findViewById(R.id.nickname_textView);
        holder.custNo_text = (TextView) convertView.findViewById(R.id.custNo_text);
        holder.status_text = (TextView) convertView.findViewById(R.id.status_text);
        holder.send_btn_textView = (TextView) convertView.findViewById(R.id.send_btn_textView);
        holder.cancel_btn_textView = (TextView) convertView.findViewById(R.id.cancel_btn_textView);
        holder.switchButton = (SwitchButton) convertView.findViewById(R.id.switchButton);
        holder.ami_flag = (View) convertView.findViewById(R.id.ami_flag);

        holder.cust_flag_imageView = (View) convertView.findViewById(R.id.cust_flag_imageView);
        holder.cust_flag_textView = (View) convertView.findViewById(R.id.cust_flag_textView);
        holder.auth_layout = (View) convertView.findViewById(R.id.auth_layout);

        ScreenSnippets.setTextFromMap(data2, "electricName", holder.name_text);
        // Masking runs after the text is set because it works on the view's current text.
        globalVariable.maskMiddleTextView(holder.name_text);
        ScreenSnippets.setTextFromMap(data2, "nickname", holder.nickname_textView);
        holder.custNo_text.setText(InputValidator.formatBarcode(data2.get("electricNumber").toString()));
        holder.status_text.setText(data2.get("billPrintStatusText").toString());


        String billPrintStatusText =  data2.get("billPrintStatusText").toString();
        String billPrint = data2.get("billPrint").toString();
        String engBill = data2.get("engBill").toString();
        String billPrintStatus = data2.get("billPrintStatus").toString();

        // When billPrint is "true", only the send button shows and the status text is watermelon.
        // Otherwise the cancel button and the switch show and the status text is green-blue.
        if ("true".equals(billPrint)) {
            holder.send_btn_textView.setVisibility(View.VISIBLE);
            holder.cancel_btn_textView.setVisibility(View.GONE);
            holder.switchButton.setVisibility(View.GONE);
            holder.status_text.setTextColor(c.getResources().getColor(R.color.text_watermelon));
        } else {

            holder.send_btn_textView.setVisibility(View.GONE);
            holder.cancel_btn_textView.setVisibility(View.VISIBLE);
            holder.switchButton.setVisibility(View.VISIBLE);
            holder.status_text.setTextColor(c.getResources().getColor(R.color.text_greenBlue));
        }

        // The switch is the inverse of engBill: "true" leaves it unchecked, and any other value
        // checks it.
        if ("true".equals(engBill)) {
            holder.switchButton.setChecked(false);
        } else {
            holder.switchButton.setChecked(true);
        }

        // billPrintStatus "10" overrides the branch above. It hides all three controls whatever
        // billPrint is.
        if ("10".equals(billPrintStatus)) {
            holder.send_btn_textView.setVisibility(View.GONE);
            holder.cancel_btn_textView.setVisibility(View.GONE);
            holder.switchButton.setVisibility(View.GONE);
            holder.status_text.setTextColor(c.getResources().getColor(R.color.text_watermelon));
        }


        String verifiedLevel = data2.get("verifiedLevel").toString();
        String ami = data2.get("ami").toString();
        holder.ami_flag.setVisibility(View.GONE);

        // Levels "1" and "9" show the badge, its text and the auth layout. Level 9 uses
        // icon_authority and level 1 uses icon_level9. Any other level hides the badge with
        // INVISIBLE, which keeps its space, and hides the auth layout with GONE.
        if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
            holder.cust_flag_imageView.setVisibility(View.VISIBLE);
            holder.cust_flag_textView.setVisibility(View.VISIBLE);
            ((TextView) holder.cust_flag_textView).setText(globalVariable.getMemberStatusText(verifiedLevel));
            if (verifiedLevel.equals("9")) {
                holder.cust_flag_imageView.setBackgroundResource(R.drawable.icon_authority);
            } else {
                holder.cust_flag_imageView.setBackgroundResource(R.drawable.icon_level9);
            }
            holder.auth_layout.setVisibility(View.VISIBLE);
        } else {
            holder.cust_flag_imageView.setVisibility(View.INVISIBLE);
            holder.cust_flag_textView.setVisibility(View.INVISIBLE);
            holder.auth_layout.setVisibility(View.GONE);
        }

        // Listeners are attached again on each bind so that a recycled view reports its current
        // position, not the one from an earlier binding.
        setClickListener(holder.send_btn_textView, position, parent);
        setClickListener(holder.cancel_btn_textView, position, parent);

        // Each bind replaces the previous listener. The setChecked call above runs before this
        // replacement, so it can still fire the old listener.
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {



                // The isPressed guard ignores changes made in code, such as setChecked during
                // binding, so only a real user toggle reaches the list.
                if (!buttonView.isPressed()) {
                    return;
                }

                ((ListView) parent).performItemClick(
                        buttonView,
                        position,
                        0);
            }
        });

        return convertView;
    }

    // 按鈕的點擊邏輯
    private void setClickListener(View v, final int position, final ViewGroup parent) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((ListView) parent).performItemClick(
                        view,
                        position,
                        0);
            }
        });
    }

    public class viewHolder {
        public TextView name_text;
        public TextView nickname_textView;
        public TextView custNo_text;
        public TextView status_text;
        public TextView send_btn_textView;
        public TextView cancel_btn_textView;

        public SwitchButton switchButton;

        public View ami_flag;
        public View cust_flag_imageView; // icon
        public View cust_flag_textView; // TextView
        public View auth_layout;


    }


    public EBillAdapter(Context c, ArrayList data) {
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
