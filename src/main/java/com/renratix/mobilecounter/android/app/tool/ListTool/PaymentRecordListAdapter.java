/*
 * Shows payment records as a list of three-column rows, one per map in the data list. Each row's
 * layout is picked by the R.bool.isV2 resource, and in that case the first two columns are swapped
 * and the amount gets a "$ " prefix.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool;

import android.content.Context;
import android.support.v4.media.MediaDialogUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 繳費紀錄ListAdapter
 */
public class PaymentRecordListAdapter extends BaseAdapter {

    private static final String TAG = "PaymentRecordListAdapter";

    /**
     * The inflater is built once from the constructor's context and reused for every new row.
     */
    private LayoutInflater inflater; //資料轉成view用的Inflater物件

    /**
     * Each element is expected to be a map holding payDateText, feeTypeText and amountText.
     */
    private ArrayList data; //存放資料的ArrayList物件

    private GlobalVariable globalVariable; //用來存取全域變數

    private Double screenInches; //螢幕吋數

    private Context context;

    //ListAdapter建構式(帶入要顯示的資料)
    public PaymentRecordListAdapter(Context context, ArrayList data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    //存放項目中各TextView的holder
    public class viewHolder {
        public TextView fee1_text, //第一欄費用
                        fee2_text, //第二欄費用
                        fee3_text; //第三欄費用
    }

    /**
     * The holder of the row being bound; getView reassigns it on each call, so its value only
     * matters during that call.
     */
    private viewHolder holder; //存放fee1_text, fee2_text, fee3_text 的 TextView
                                                     //以便用來套用資料的值

    //取得listView顯示的項目個數 (overwrite BaseAdapter)
    @Override
    public int getCount() {
        return data.size();
    }

    //根據資料的position位置表示取得的List某一個項目(假如資料有五個, position則為0, 1, 2, 3, 4)
    @Override
    public Object getItem(int position) {
        try {
            // An index outside the list makes get throw, and the catch turns that into null
            // instead of an exception.
            return data.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    //取得該資料在資料結構中的index
    @Override
    public long getItemId(int position) {
        return position;
    }

    //創造ListView的新項目 (overwrite BaseAdapter)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //類別轉型application資料
        globalVariable=(GlobalVariable)context.getApplicationContext();

        //穿傳遞holder參數
        holder=new viewHolder();

        //若convertview為null則initialize holder, 並把Layout list傳遞給convertView
        if(convertView == null)  {
            //以不同的ListViewLayout顯示於螢幕上
            convertView = inflater.inflate((context.getResources().getBoolean(R.bool.isV2))?R.layout.layout_payment_record_list_v2:R.layout.layout_payment_record_list, null);
            //設置convertView為holder
            convertView.setTag(holder);
        } else {
            //若之前holder已經執行過，則把找尋到的存在的convertView，再把他交給holder
            holder = (viewHolder) convertView.getTag();
        }

        //把資料内容存入Map对象内
        HashMap<String, String> item = (HashMap) data.get(position);
        //把現有convertView(現有的Layout)bind給holder
        holder.fee1_text = (TextView)convertView.findViewById(R.id.fee1_text);
        holder.fee2_text = (TextView)convertView.findViewById(R.id.fee2_text);
        holder.fee3_text = (TextView)convertView.findViewById(R.id.fee3_text);

        //把資料寫入holder內
        MediaDialogUtil.setMapText(item, "payDateText", holder.fee1_text);
        // The default order writes date, fee type and amount into columns one to three. The three
        // views are looked up again on every bind, so the holder kept in the view tag only carries
        // them between calls.
        MediaDialogUtil.setMapText(item, "feeTypeText", holder.fee2_text);
        MediaDialogUtil.setMapText(item, "amountText", holder.fee3_text);

        //V2時
        if(context.getResources().getBoolean(R.bool.isV2)){
            //寫入改動
            MediaDialogUtil.setMapText(item, "feeTypeText", holder.fee1_text);
            // On V2 the first two columns are overwritten with fee type then date, undoing the
            // default order written just above.
            MediaDialogUtil.setMapText(item, "payDateText", holder.fee2_text);
            // Column three gets the amount with a "$ " prefix, so "1,200" shows as "$ 1,200".
            holder.fee3_text.setText(MediaDialogUtil.newStringBuilder("$ ").append(item.get("amountText").toString()).toString());
        }

        //回傳更新完的layout
        return convertView;
    }
}
