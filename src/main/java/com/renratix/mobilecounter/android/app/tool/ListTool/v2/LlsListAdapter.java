/*
 * Fills a ListView with AMI lifestyle entries, each a HashMap holding "date", "lifestyle",
 * "message", "isZone1Visible" and "isZone2Visible", using layout_ami_lls_item rows. mmMap turns
 * two-digit month codes and single-digit lifestyle levels into Chinese labels. Each level from 0
 * to 4 also selects its own set of colour and drawable resources. Tapping zone1 passes that row's
 * map to BillAmiTab6Fragment.setLifeViewData. Rows are reused through the convertView tag, but
 * every view is looked up again on each getView call.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BillAmiTab6Fragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * AMI 生活型態列表
 */

public class LlsListAdapter extends BaseAdapter {

    private static final String TAG = LlsListAdapter.class.getSimpleName();

    private ArrayList data;
    private Context context;
    private LayoutInflater inflater;

    private Double screenInches;

    /**
     * Shared across calls and replaced at the start of each getView, so it only describes the row
     * being bound.
     */
    private viewHolder holder;
    /**
     * Receives the data map of a row whose zone1 is tapped.
     */
    private BillAmiTab6Fragment billAmiTab6Fragment;

    //Class 實體
    private GlobalVariable globalVariable;

    /**
     * One lookup for two kinds of keys: months as "01" to "12" and lifestyle levels as "0" to "4".
     * Month keys are two digits, so they never collide with level keys.
     */
    private HashMap<String, String> mmMap = new HashMap<String, String>();

    public LlsListAdapter(Context context, ArrayList data, BillAmiTab6Fragment billAmiTab6Fragment) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.billAmiTab6Fragment = billAmiTab6Fragment;
        mmMap.put("01","一月");
        mmMap.put("02","二月");
        mmMap.put("03","三月");
        mmMap.put("04","四月");
        mmMap.put("05","五月");
        mmMap.put("06","六月");
        mmMap.put("07","七月");
        mmMap.put("08","八月");
        mmMap.put("09","九月");
        mmMap.put("10","十月");
        mmMap.put("11","十一月");
        mmMap.put("12","十二月");
        mmMap.put("0","資料分析中");
        mmMap.put("1","異於平常");
        mmMap.put("2","需要注意");
        mmMap.put("3","大致正常");
        mmMap.put("4","狀況良好");
    }

    /**
     * Throws NullPointerException if the adapter was built with a null list.
     */
    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        // Out-of-range positions return null instead of throwing.
        try {
            return data.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    public long getItemId(int i) {
        // The position serves as the id, so ids follow list order rather than the entries
        // themselves.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) context.getApplicationContext();
        // A fresh holder is tagged only onto a newly inflated view; on reuse it is replaced by the
        // tagged holder and discarded.
        holder = new viewHolder();

        if (convertView == null) {
            // Inflating with a null parent means the root's layout_* attributes from the item XML
            // are not applied.
            convertView = inflater.inflate(R.layout.layout_ami_lls_item, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder)convertView.getTag();
        }

        HashMap adapterItems = (HashMap) data.get(position);

        // Unboxing casts: a missing flag throws NullPointerException and a non-Boolean throws
        // ClassCastException.
        boolean isZone1Visible = (boolean)adapterItems.get("isZone1Visible");
        boolean isZone2Visible = (boolean)adapterItems.get("isZone2Visible");

        // Lookups run on every call, so the tag saves only the holder object, not the findViewById
        // work.
        holder.status_bar_view = (LinearLayout) convertView.findViewById(R.id.status_bar_view);
        holder.zone1 = convertView.findViewById(R.id.zone1);
        holder.zone2 = convertView.findViewById(R.id.zone2);
        holder.time1_textView = (TextView) convertView.findViewById(R.id.time1_textView);
        holder.time2_textView = (TextView) convertView.findViewById(R.id.time2_textView);
        holder.time3_textView = (TextView) convertView.findViewById(R.id.time3_textView);
        holder.time4_textView = (TextView) convertView.findViewById(R.id.time4_textView);
        holder.status_textView = (TextView) convertView.findViewById(R.id.status_textView);
        holder.title1_textView = (TextView) convertView.findViewById(R.id.title1_textView);
        holder.title2_textView = (TextView) convertView.findViewById(R.id.title2_textView);
        holder.title3_textView = (TextView) convertView.findViewById(R.id.title3_textView);
        holder.status_imageView = (ImageView) convertView.findViewById(R.id.status_imageView);
        holder.status_linebar_imageView = (ImageView) convertView.findViewById(R.id.status_linebar_imageView);
        holder.baby_imageView = (ImageView) convertView.findViewById(R.id.baby_imageView);

        holder.zone1.setVisibility(isZone1Visible ? View.VISIBLE : View.GONE);
        holder.zone2.setVisibility(isZone2Visible ? View.VISIBLE: View.GONE);
        // The listener fetches data.get(position) when tapped, so it sends whatever map sits at
        // that index at click time.
        holder.zone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap map = (HashMap) data.get(position);
                billAmiTab6Fragment.setLifeViewData(map);
            }
        });

        //年-月-日
        String date = adapterItems.get("date").toString();

        //0.資料分析中; 1.異於平常; 2.需要注意; 3.大致正常; 4.狀況良好
        String lifestyle = adapterItems.get("lifestyle").toString();

        String message = adapterItems.get("message").toString();

        // An unknown level yields null from mmMap, which shows as blank text.
        holder.status_textView.setText(mmMap.get(lifestyle));
        holder.title2_textView.setText(mmMap.get(lifestyle));
        holder.title3_textView.setText(message);

        // Expects "year-MM-dd" with a zero-padded month: "xxxx-07-05" gives "七月" and "05". An
        // unpadded "1" would pick up the level label "異於平常", and fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String mm = date.split("-")[1];
        String dd = date.split("-")[2];

        holder.time1_textView.setText(mmMap.get(mm));
        holder.time3_textView.setText(mmMap.get(mm));
        // The day is shown as written, so "05" keeps its leading zero.
        holder.time2_textView.setText(dd);
        holder.time4_textView.setText(dd);

        // Each level 0 to 4 sets the same five things: title colour, bar shape, bold line, round
        // marker and baby image.
        if ("0".equals(lifestyle)) {
            holder.title2_textView.setTextColor(context.getResources().getColor(R.color.text_gunmetal));
            holder.status_bar_view.setBackgroundResource(R.drawable.ami_tab6_lls_bar_shape0);
            holder.status_linebar_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_line_bold_shape0);
            holder.status_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_round0);
            holder.baby_imageView.setImageResource(R.drawable.ami_tab6_lls_baby0);
        } else if ("1".equals(lifestyle)) {
            holder.title2_textView.setTextColor(context.getResources().getColor(R.color.text_watermelon));
            holder.status_bar_view.setBackgroundResource(R.drawable.ami_tab6_lls_bar_shape1);
            holder.status_linebar_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_line_bold_shape1);
            holder.status_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_round1);
            holder.baby_imageView.setImageResource(R.drawable.ami_tab6_lls_baby1);
        } else if ("2".equals(lifestyle)) {
                holder.title2_textView.setTextColor(context.getResources().getColor(R.color.text_uglyYellow));
                holder.status_bar_view.setBackgroundResource(R.drawable.ami_tab6_lls_bar_shape2);
                holder.status_linebar_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_line_bold_shape2);
                holder.status_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_round2);
            holder.baby_imageView.setImageResource(R.drawable.ami_tab6_lls_baby2);

        } else if ("3".equals(lifestyle)) {
                holder.title2_textView.setTextColor(context.getResources().getColor(R.color.text_azure));
                holder.status_bar_view.setBackgroundResource(R.drawable.ami_tab6_lls_bar_shape3);
                holder.status_linebar_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_line_bold_shape3);
                holder.status_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_round3);
            holder.baby_imageView.setImageResource(R.drawable.ami_tab6_lls_baby3);
        } else if ("4".equals(lifestyle)) {
            holder.title2_textView.setTextColor(context.getResources().getColor(R.color.text_greenBlue));
            holder.status_bar_view.setBackgroundResource(R.drawable.ami_tab6_lls_bar_shape4);
            holder.status_linebar_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_line_bold_shape4);
            holder.status_imageView.setBackgroundResource(R.drawable.ami_tab6_lls_round4);
            holder.baby_imageView.setImageResource(R.drawable.ami_tab6_lls_baby4);
        }else {
            // An unknown level returns without restyling, so a recycled row keeps the colours and
            // images of the entry it showed before.
            return convertView;
        }

        return convertView;
    }

    /**
     * Plain container for one row's widgets, filled on every getView call.
     */
    public class viewHolder {
        public LinearLayout status_bar_view;
        public View zone1;
        public View zone2;
        public ImageView status_imageView;
        public ImageView status_linebar_imageView;

        public TextView time1_textView;
        public TextView time2_textView;
        public TextView time3_textView;
        public TextView time4_textView;
        public TextView status_textView;
        public TextView title1_textView;
        public TextView title2_textView;
        public TextView title3_textView;
        public ImageView baby_imageView;

    }
}
