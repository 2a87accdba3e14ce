/*
 * Shows a member's invoice list, where each HashMap row supplies the invoice number, pay date,
 * amount and winning text for a layout_member_int_list_item row. getView fills three of the fields
 * through ScreenSnippets.setTextFromMap. It colours the fourth by comparing "winningText" with a
 * single winning phrase. Views are recycled through the convertView tag, though the widgets are
 * looked up again on every call.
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

/** Member 發票列表
 *
 *   - ArrayList data 以 HashMap key 帶值
 */
public class MemberInvListAdapter extends BaseAdapter {
    private static final String TAG = MemberInvListAdapter.class.getSimpleName();
    private ArrayList data;
    private Context context;
    private LayoutInflater inflater;

    private Double screenInches;

    /**
     * Replaced on every getView call; it only refers to the row currently being bound.
     */
    private viewHolder holder;

    //GlobalVariable 實體
    private GlobalVariable globalVariable;

    public MemberInvListAdapter(Context context, ArrayList Data) {
        data = Data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions return null instead of throwing.
        try {
            return data.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not tied to particular invoices.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) context.getApplicationContext();
        // The new holder is kept only for a freshly inflated view; reused views bring their tagged
        // holder instead.
        holder = new viewHolder();

        if (convertView == null) {
            // Inflating with a null parent means the item root's layout_* attributes are not
            // applied.
            convertView = inflater.inflate(R.layout.layout_member_int_list_item, null);
            convertView.setTag(holder);
        }else {
            holder = (viewHolder)convertView.getTag();
        }

        HashMap adapterItems = (HashMap) data.get(position);

        //依序對應上 ListView各個 Widget ID
        holder.fee1_text = (TextView) convertView.findViewById(R.id.fee1_text);
        holder.fee2_text = (TextView) convertView.findViewById(R.id.fee2_text);
        holder.fee3_text = (TextView) convertView.findViewById(R.id.fee3_text);
        holder.fee4_text = (TextView) convertView.findViewById(R.id.fee4_text);
        holder.fee4_imageView = (ImageView)convertView.findViewById(R.id.fee4_imageView);

        ScreenSnippets.setTextFromMap(adapterItems,"invoiceNumber", holder.fee1_text);
        ScreenSnippets.setTextFromMap(adapterItems,"payDateText", holder.fee2_text);
        ScreenSnippets.setTextFromMap(adapterItems,"amtText", holder.fee3_text);

        //管控中奬之後文字呈現
        holder.fee4_text.setText(adapterItems.get("winningText").toString());
        // Only the winning wording 恭喜中獎 is highlighted; 未中獎 and any other wording stay grey.
        if ("恭喜中獎".equals(adapterItems.get("winningText").toString())){
            holder.fee4_text.setTextColor(context.getResources().getColor(R.color.text_watermelon));
        }else{
            holder.fee4_text.setTextColor(context.getResources().getColor(R.color.text_pinkishGrey));
        }
        // Set on every bind, so every row shows the same dollar icon.
        holder.fee4_imageView.setBackgroundResource(R.drawable.icon_inv_dollar);

        return convertView;
    }

    public class viewHolder {
        public TextView fee1_text;
        public TextView fee2_text;
        public TextView fee3_text;
        public TextView fee4_text;
        public ImageView fee4_imageView;
    }
}
