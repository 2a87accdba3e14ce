/*
 * Binds a draggable list of electricity-number records, each a HashMap keyed by strings such as
 * "electricNumber" and "verifiedLevel", into rows of layout_enumber_list_v3. The list is handed to
 * DragItemAdapter through setItemList and read back through mItemList, so row order and each row's
 * "isChecked" flag live in those shared maps. onBindViewHolder fills the texts, masks the name and
 * address through GlobalVariable, styles the status cell by verifiedLevel, and attaches the click
 * handlers. setEditMode switches between checkboxes and drag handles on rows bound after the
 * change. Item taps open ENubmerEditActivity, so the context must be an Activity.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.v2.ENubmerEditActivity;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 電號設定列表
 * 可拖拉
 */

public class ENumberListV2Adapter
        extends DragItemAdapter<HashMap, ENumberListV2Adapter.ViewHolder> {

    private static final String TAG = ENumberListV2Adapter.class.getSimpleName();
    /**
     * Used for resources, for reaching the application object, and cast to Activity when an item
     * is tapped.
     */
    private Context context;
    //GlobalVariable 實體
    private GlobalVariable globalVariable;
    //是否在編輯模式
    private boolean isEditMode = false;

    /**
     * Read by the inner ViewHolder constructor, along with mGrabHandleId, and passed into
     * DragItemAdapter.ViewHolder.
     */
    private boolean mDragOnLongPress;

    //抓取區ID
    private int mGrabHandleId;


    /**
     * Constructor
     */
    public ENumberListV2Adapter(Context context,ArrayList data, int grabHandleId, boolean dragOnLongPress) {
        // Both drag settings must be stored before any ViewHolder is created, because the inner
        // class reads them in its constructor.
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.context = context;
        // Hands the list to DragItemAdapter; every later lookup in this class goes through
        // mItemList.
        setItemList(data);
    }

    @Override
    public long getUniqueItemId(int position) {
        //以電號作為項目唯一ID
        HashMap itemData = mItemList.get(position);
        // Each item must hold non-null "electricNumber" and "verifiedLevel", since toString is
        // called on both.
        String TDNP    = itemData.get("electricNumber").toString();
        String verifiedLevel    = itemData.get("verifiedLevel").toString();

        // Parses the number as a decimal Long: "0012345" gives 12345, so numbers that differ only
        // in leading zeros share an id, and a non-numeric value throws NumberFormatException.
        return new Long(TDNP);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_enumber_list_v3, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Requires the application class to be GlobalVariable, otherwise the cast throws
        // ClassCastException.
        globalVariable = (GlobalVariable) context.getApplicationContext();

        final HashMap  adapterItems    = mItemList.get(position);

        final String electricNumber = adapterItems.get("electricNumber").toString();
        final String verifiedLevel = adapterItems.get("verifiedLevel").toString();
        final String nickname = adapterItems.get("nickname").toString();
        // Only one of _mi3 and ap keeps its value: an empty nickname blanks ap, and any other
        // nickname blanks _mi3.
        String _mi3 = adapterItems.get("electricAddr3").toString();
        String ap    = adapterItems.get("electricAddr4").toString();
        if (nickname.equals("")){
            ap = "";
        }else{
            _mi3 ="";
        }

        final String applyStatus = adapterItems.get("applyStatus").toString();

        holder.custNo_textView.setText(InputValidator.formatBarcode(electricNumber));
        // String.valueOf turns a missing "outageId" into the text "null" instead of throwing.
        holder.outageId_textView.setText("輪停組別 "+String.valueOf(adapterItems.get("outageId")));
        String _ame = adapterItems.get("ami").toString();
        // Compared as a string, so both a Boolean true and the text "true" show the flag.
        if (_ame.equals("true")) {
            holder.ami_flag.setVisibility(View.VISIBLE);
        }else {
            holder.ami_flag.setVisibility(View.GONE);
        }

        // A transferred number ("-1") shows a fixed label instead of the masked customer name.
        if ("-1".equals(verifiedLevel)) {
            holder.custName_textView.setText("已過戶");
            holder.nickname_textView.setText(""+nickname); //客戶稱呼
        }else {

            ScreenSnippets.setTextFromMap(adapterItems, "electricName", holder.custName_textView);
            globalVariable.maskMiddleTextView(holder.custName_textView);
            holder.nickname_textView.setText(""+nickname); //客戶稱呼

        }

        ScreenSnippets.setTextFromMap(adapterItems, "electricAddr", holder.custAddr_textView);
        globalVariable.maskTextView(holder.custAddr_textView);


        // Clears background, icons and padding first because holders are recycled; without this
        // reset a row could keep the badge of the row it last showed.
        holder.status_textView.setText(globalVariable.getMemberStatusText(verifiedLevel));
        holder.status_textView.setBackground(null);
        holder.status_textView.setCompoundDrawables(null, null, null, null);
        holder.status_textView.setPadding(0, 0, 0, 0);

        //-1:已過戶 0:未認證
        if ("1".equals(verifiedLevel)) {
            // Verified level "1" gets a 15dp icon on the left of the status text.
            int fixLength = 15;
            ColorStateList csl = context.getResources().getColorStateList(R.color.text_hospitalGreen);
            holder.status_textView.setTextColor(csl);

            Drawable d = context.getResources().getDrawable(R.drawable.icon_level9);
            d.setBounds(0, 0, globalVariable.dpToPx(context, fixLength), globalVariable.dpToPx(context, fixLength));
            holder.status_textView.setCompoundDrawables(d, null, null, null);

        }
        else if ("9".equals(verifiedLevel)) {
            // Level "9" uses a larger, 20dp icon.
            int fixLength = 20;
            ColorStateList csl = context.getResources().getColorStateList(R.color.text_greenBlue);
            holder.status_textView.setTextColor(csl);

            Drawable d = context.getResources().getDrawable(R.drawable.icon_authority);
            d.setBounds(0, 0, globalVariable.dpToPx(context, fixLength), globalVariable.dpToPx(context, fixLength));
            holder.status_textView.setCompoundDrawables(d, null, null, null);

        }
        else if ("0".equals(verifiedLevel)) {
            // Level "0" turns the status text into a padded white-on-background button prompting
            // verification.
            int fixPadding = 5;
            holder.status_textView.setText("我要認證");
            int paddingSize = globalVariable.dpToPx(context, fixPadding);
            holder.status_textView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            holder.status_textView.setTextColor(Color.WHITE); //文字
            holder.status_textView.setBackgroundResource(R.drawable.icon_unauthority);

            // 已暫存申請：改為顯示申請狀態文字
            if ("1".equals(applyStatus)) {//暫存
                // A saved application overrides the button look: padding, icon and background are
                // cleared and the text comes from "applyStatusText".
                holder.status_textView.setCompoundDrawables(null, null, null, null);

                holder.status_textView.setPadding(0,0,0,0);
                ColorStateList csl = context.getResources().getColorStateList(R.color.text_greenBlue);
                holder.status_textView.setTextColor(csl);

                //合約狀態文字
                ScreenSnippets.setTextFromMap(adapterItems, "applyStatusText", holder.status_textView);

                holder.status_textView.setBackground(null);
            }

        }


        else {

            // Any other level, including "-1", ends up with pinkish-grey text and no compound
            // icon, since the colour at 180 replaces red and null drawables are set.
            holder.status_textView.setTextColor(Color.RED);
            int fixLength = 15;
            Drawable d = context.getResources().getDrawable(R.drawable.icon_enumber_x);
            d.setBounds(0, 0, globalVariable.dpToPx(context, fixLength), globalVariable.dpToPx(context, fixLength));

            holder.status_textView.setCompoundDrawables(null, null, null, null);
            holder.status_textView.setTextColor(context.getResources().getColor(R.color.text_pinkishGrey));
        }

        // 如果為【編輯模式】，顯示select box 隱藏 拉動按鈕
        holder.status_checkbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // The drag handle and the checkbox never show together: edit mode shows the checkbox, and
        // normal mode shows the handle.
        holder.dragArea_imageView.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

        // 判定是否為選中

        boolean isChecked = adapterItems.get("isChecked") != null ?  (boolean) adapterItems.get("isChecked") : (boolean) false;
        holder.status_checkbox.setChecked(isChecked);



        // Level "9" rows are never selectable: they are forced unchecked and disabled, and false
        // is written back into the map so the stored selection matches.
        if ("9".equals(verifiedLevel)) {
            holder.status_checkbox.setChecked(false);
            holder.status_checkbox.setEnabled(false);
            adapterItems.put("isChecked", false);
            // INVISIBLE in edit mode keeps the checkbox's space so this row stays aligned with
            // selectable rows.
            holder.status_checkbox.setVisibility(isEditMode? View.INVISIBLE : View.GONE);

        } else {
            // Re-enables the box, since a recycled holder may come from a disabled level "9" row.
            holder.status_checkbox.setEnabled(true);
        }



        // select box 事件
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                boolean isChecked = cb.isChecked();
                // Writes the state into the item map, so the selection survives scrolling and
                // rebinding.
                adapterItems.put("isChecked", cb.isChecked());
            }
        });

        // 認證內容
        holder.status_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 未認證且未暫存時，進入認證流程
                if("1".equals(applyStatus) || "9".equals(verifiedLevel))
                {
                    // 已暫存或權狀客戶不處理
                }
                else if ("0".equals(verifiedLevel)) {
                    // Reached only for level "0" without a saved application ("applyStatus" not
                    // "1").
                    CustUtil.checkStatus(context,adapterItems);

                }
            }
        });

        // 項目點擊事件

        holder.item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 編輯模式 不開啟
                if (!isEditMode) {
                        // isEditMode is read at click time, so toggling the mode affects taps even
                        // before rows rebind.
                        Activity activity = (Activity) context;
                        Intent intent = new Intent(activity, ENubmerEditActivity.class);
                        intent.putExtra("dataMap", adapterItems);

                        // Re-reads the level from the map at click time rather than using the
                        // value captured during binding.
                        String verifiedLevel = adapterItems.get("verifiedLevel").toString();
                        // 非已過戶才開啟編輯頁
                        if (!"-1".equals(verifiedLevel)) {
                            activity.startActivity(intent);
                        } else {

                            // 已過戶
                            if ("-1".equals(verifiedLevel)) {
                                // A transferred number shows an error dialog instead of opening
                                // the edit page.
                                globalVariable.showSimpleErrorDialog(context, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                            }
                        }
                }
            }
        });
    }

    /**
     * [get function]
     * 取得是否在編輯中
     */
    public boolean isEditMode() {
        return this.isEditMode;
    }

    /**
     * [set function]
     * 設定是否在編輯模式
     */
    public void setEditMode(boolean isEditMode) {
        // Only stores the flag; visible rows change their checkbox and handle when they are bound
        // again.
        this.isEditMode = isEditMode;
    }

    /**
     * Non-static inner class, so its constructor can read the outer adapter's drag settings.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView custNo_textView;
        public TextView custName_textView;
        public TextView custAddr_textView;
        public TextView status_textView;
        public TextView nickname_textView;
        public TextView outageId_textView;
        public ImageView dragArea_imageView;
        public View ami_flag;
        public CheckBox status_checkbox;
        public LinearLayout status_btn;
        public LinearLayout item_layout;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            custNo_textView = itemView.findViewById(R.id.custNo_textView);
            custName_textView = itemView.findViewById(R.id.custName_textView);
            custAddr_textView = itemView.findViewById(R.id.custAddr_textView);
            status_textView = itemView.findViewById(R.id.status_textView);
            nickname_textView = itemView.findViewById(R.id.nickname_textView);
            status_checkbox = itemView.findViewById(R.id.status_checkbox);
            dragArea_imageView = itemView.findViewById(R.id.dragArea_imageView);
            item_layout = itemView.findViewById(R.id.item_layout);
            status_btn = itemView.findViewById(R.id.status_btn);
            outageId_textView = itemView.findViewById(R.id.outageId_textView);
            ami_flag = itemView.findViewById(R.id.ami_flag);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Reports every long click as handled.
            return true;
        }



    }

}
