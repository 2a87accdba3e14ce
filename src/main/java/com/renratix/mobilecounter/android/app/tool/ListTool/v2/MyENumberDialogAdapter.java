/*
 * Turns a list of account maps into rows of a selection dialog, marking the row whose
 * electricNumber equals a remembered selection. The constructor chosen sets that selection
 * (custNo). The first looks it up by index in the "electricList" extra from ExtendedDataHolder;
 * the second takes it directly. For each row, getView fills the name, nickname, address and
 * formatted number, masks the name and address through the application's GlobalVariable, and uses
 * verifiedLevel and ami to decide which badge views are visible.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyENumberDialogAdapter extends BaseAdapter {

    private static final String TAG = MyENumberDialogAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context c;
    private ArrayList data = null;
    private Double screenInches;
    private GlobalVariable globalVariable;
    /**
     * Selected account number; getView gives the check icon to each row whose electricNumber
     * equals this text.
     */
    private String custNo = "";
    private viewHolder holder;

    /**
     * whichStatus is an index into electricList, and -1 means no selection. A -1, a null list or
     * an empty list leaves custNo unchanged. Otherwise the index must lie inside the list, and
     * that entry must be a Map with a non-null "electricNumber".
     */
    public MyENumberDialogAdapter(Context c, ArrayList data, int whichStatus) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
        ArrayList electricList = (ArrayList)
                ExtendedDataHolder.getInstance(c).getExtra("electricList", c);

        if (whichStatus != -1 && electricList != null && electricList.size() > 0) {
            custNo = ((Map) electricList.get(whichStatus)).get("electricNumber").toString();
        }
    }

    /**
     * currentSelect is stored as the selection unchanged; it must not be null, because getView
     * calls equals on custNo.
     */
    public MyENumberDialogAdapter(Context c, ArrayList data, String currentSelect) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
        custNo = currentSelect;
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
        // A new holder is made on every call, and the views are looked up again below, so a
        // recycled row gets its fields refilled either way.
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_enumber_dialog_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.custName_textView = (TextView) convertView.findViewById(R.id.custName_textView);
        holder.nickname_textView = (TextView) convertView.findViewById(R.id.nickname_textView);
        holder.custAddr_textView = (TextView) convertView.findViewById(R.id.custAddr_textView);
        holder.custNo_textView = (TextView) convertView.findViewById(R.id.custNo_textView);
        holder.status_image = (ImageView) convertView.findViewById(R.id.status_image);
        holder.ami_flag = convertView.findViewById(R.id.ami_flag);
        holder.cust_flag_imageView = convertView.findViewById(R.id.cust_flag_imageView);

        holder.cust_flag_textView = convertView.findViewById(R.id.cust_flag_textView);
        holder.auth_layout = convertView.findViewById(R.id.auth_layout);

        // Each row must be a HashMap with non-null "electricNumber", "verifiedLevel" and "ami"
        // values, because toString is called on each of them below.
        HashMap map = ((HashMap) data.get(position));

        ScreenSnippets.setTextFromMap(map, "electricName", holder.custName_textView);

        // Masks after the text is set, so the masking applies to the name just shown.
        globalVariable.maskMiddleTextView(holder.custName_textView);

        ScreenSnippets.setTextFromMap(map, "nickname", holder.nickname_textView);

        ScreenSnippets.setTextFromMap(map, "electricAddr", holder.custAddr_textView);
        globalVariable.maskTextView(holder.custAddr_textView);

        holder.custNo_textView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));

        String verifiedLevel = map.get("verifiedLevel").toString();
        String ami = map.get("ami").toString();

        // Compares the text form, so a Boolean true or the string "true" both show the flag.
        holder.ami_flag.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);

        // Only levels "1" and "9" show the badge. Level "9" gets icon_authority and level "1" gets
        // icon_level9, and both show auth_layout.
        if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
            holder.cust_flag_imageView.setVisibility(View.VISIBLE);
            holder.cust_flag_textView.setVisibility(View.VISIBLE);
            ((TextView) holder.cust_flag_textView).setText(globalVariable.getMemberStatusText(verifiedLevel));


            holder.cust_flag_imageView.setBackgroundResource(verifiedLevel.equals("9") ? R.drawable.icon_authority : R.drawable.icon_level9);
            holder.auth_layout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the badge but keeps its space in the layout. Without a badge,
            // auth_layout is shown only when ami is "true".
            holder.cust_flag_imageView.setVisibility(View.INVISIBLE);
            holder.cust_flag_textView.setVisibility(View.INVISIBLE);
            holder.auth_layout.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);
        }

        final String _custNo = map.get("electricNumber").toString();
        // Example: with custNo "01234" the row whose electricNumber is "01234" gets
        // icon_tip_correct, and every other row gets icon_tip_empty.
        holder.status_image.setBackgroundResource(custNo.equals(_custNo) ? R.drawable.icon_tip_correct : R.drawable.icon_tip_empty);

        return convertView;
    }

    /**
     * Holds the row's child views; getView stores it as the inflated view's tag.
     */
    public class viewHolder {
        public TextView custName_textView;
        public TextView nickname_textView;
        public TextView custAddr_textView;
        public TextView custNo_textView;
        public ImageView status_image;
        public View ami_flag;
        public View cust_flag_imageView;
        public View cust_flag_textView;
        public View auth_layout;
    }
}
