/*
 * Fills each row of a drag-sortable list from one HashMap record for an electric number. A row
 * shows the formatted number, the rotating-outage group, a masked name and address, a nickname,
 * and a verification status whose look depends on verifiedLevel and applyStatus. onBindViewHolder
 * hands off to bindViewHolder, which styles the views, builds a spoken description for
 * accessibility and attaches click listeners. Every listener captures the row's map, so checkbox
 * state is written back into the adapter's list. The editMode flag switches between checkboxes and
 * drag handles and blocks opening the editor, but only rows bound after setEditMode see the
 * change.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.ENubmerEditV3Activity;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 電號列表 Adapter
 */
public class ElectricListAdapter extends DragItemAdapter {

    public static final String TAG = "rh";

    public Context context;

    public GlobalVariable globalVariable;

    public boolean editMode = false; // 編輯模式

    public boolean dragEnabled; // 是否允許拖曳排序

    public int spanCount;

    /**
     * Every view holder reads spanCount and dragEnabled when it is built. The list must hold
     * HashMap records containing every key that bindViewHolder and getUniqueItemId read.
     */
    public ElectricListAdapter(Context context, ArrayList list, int spanCount, boolean dragEnabled) {
        super();
        this.spanCount = spanCount;
        this.dragEnabled = dragEnabled;
        this.context = context;

        setItemList(list);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public ElectricNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_enumber_list_v03, parent, false);
        return new ElectricNumberViewHolder(view);
    }

    @Override
    public long getUniqueItemId(int index) {
        HashMap map = (HashMap) mItemList.get(index);
        String electricNumber = map.get("electricNumber").toString();
        String verifiedLevel = map.get("verifiedLevel").toString();

        // The id is the electricNumber string parsed as a long. A value that is not a number
        // throws NumberFormatException, and two rows with the same number get the same id.
        return new Long(electricNumber);
    }


    /**
     * The holder is an inner (non-static) class so that its constructor can pass the adapter's
     * spanCount and dragEnabled to the DragItemAdapter holder.
     */
    public class ElectricNumberViewHolder extends DragItemAdapter.ViewHolder {

        public View amiFlagView;
        public TextView custNameView;
        public TextView nicknameView;
        public TextView custAddrView;
        public TextView custNoView;
        public TextView statusView;
        public TextView outageIdView;
        public LinearLayout statusButton;
        public CheckBox statusCheckBox;
        public ImageView dragAreaView;
        public LinearLayout itemLayout;

        public ElectricNumberViewHolder(View itemView) {
            super(itemView,spanCount,dragEnabled);
            custNoView = (itemView.findViewById(R.id.custNo_textView));
            custNameView = (itemView.findViewById(R.id.custName_textView));
            custAddrView = (itemView.findViewById(R.id.custAddr_textView));
            statusView = (itemView.findViewById(R.id.status_textView));
            nicknameView = (itemView.findViewById(R.id.nickname_textView));
            statusCheckBox = (itemView.findViewById(R.id.status_checkbox));
            dragAreaView = (itemView.findViewById(R.id.dragArea_imageView));
            itemLayout = (itemView.findViewById(R.id.item_layout));
            statusButton = (itemView.findViewById(R.id.status_btn));
            outageIdView = (itemView.findViewById(R.id.outageId_textView));
            amiFlagView = itemView.findViewById(R.id.ami_flag);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Reports every long click as handled. Taps are handled by the listeners that
            // bindViewHolder sets on the row's views, not here.
            return true;
        }

        @Override
        public void onItemClicked(View view) {
        }
    }

    public void bindViewHolder(ElectricNumberViewHolder holder, int index) {
        // DragItemAdapter does its own binding first, and then the row's views are filled in.
        super.onBindViewHolder(holder,index);

        final ElectricNumberViewHolder viewHolder = holder;

        // The application context is cast to GlobalVariable on each bind. The click listener below
        // uses this field later for its error dialog.
        globalVariable = (GlobalVariable)context.getApplicationContext(); // GV

        //此holder的list位置
        final int position = index;

        // The anonymous listeners below keep this exact map. Changes such as isChecked therefore
        // land in the adapter's list entry, not in a copy.
        final HashMap map = (HashMap) mItemList.get(position);

        // Each map.get(...).toString() here needs its key to be present. A missing key throws
        // NullPointerException during the bind.
        final String electricNumber = map.get("electricNumber").toString();

        final String verifiedLevel = map.get("verifiedLevel").toString();

        final String nickname = map.get("nickname").toString();

        String addr =   map.get("electricAddr3").toString() +
                        map.get("electricAddr4").toString();

        if (addr.equals("")){ // 如果都為空時
        }

        final String applyStatus = map.get("applyStatus").toString();

        viewHolder.custNoView.setText(InputValidator.formatBarcode(electricNumber));

        // outageId is joined into the text without toString, so a missing value shows as the text
        // "null" instead of throwing.
        viewHolder.outageIdView.setText("輪停組別 "+ map.get("outageId"));

        String ami = map.get("ami").toString();

        if(ami.equals("true") ){ // 如果為ami 電號
            viewHolder.amiFlagView.setVisibility(View.VISIBLE); // 顯示 ami 標籤

        }else{
            viewHolder.amiFlagView.setVisibility(View.GONE); // 隱藏 ami 標籤
        }

        // A level of "-1" shows fixed text in place of the customer name and leaves it unmasked.
        // Every other level shows electricName, passed through maskMiddleTextView.
        if ("-1".equals(verifiedLevel)){ // 如果是已過戶

            viewHolder.custNameView.setText("已過戶"); // custName

            viewHolder.nicknameView.setText("" + nickname); // 別稱

        }else{

            viewHolder.custNameView.setText(map.get("electricName").toString()); // custName

            globalVariable.maskMiddleTextView(viewHolder.custNameView);

            viewHolder.nicknameView.setText("" + nickname); // 別稱
        }

        viewHolder.custAddrView.setText(map.get("electricAddr").toString());

        // Masking runs after setText, so the address is stored in the view already masked. The
        // accessibility text built below reads that masked value.
        globalVariable.maskTextView(viewHolder.custAddrView);


        viewHolder.statusView.setText(globalVariable.getMemberStatusText(verifiedLevel));

        // Rows are recycled, so background, icon and padding are reset before styling. Without
        // this reset, a row last bound as level "0" would keep its button background.
        viewHolder.statusView.setBackground(null);
        viewHolder.statusView.setCompoundDrawables(null,null,null,null);
        viewHolder.statusView.setPadding(0,0,0,0);

        // Level "1" gets green text with a 15dp icon. The status button is hidden from
        // accessibility because there is no action for it.
        if ("1".equals(verifiedLevel)) {
            // textview

            ColorStateList cls = context.getResources().getColorStateList(R.color.default_green);
            viewHolder.statusView.setTextColor(cls);

            Drawable leftDraw = context.getResources().getDrawable(R.drawable.icon_level9_v3);
            leftDraw.setBounds(0, 0, globalVariable.dpToPx(context,15), globalVariable.dpToPx(context,15));
            viewHolder.statusView.setCompoundDrawables(leftDraw,null,null,null);

            viewHolder.statusButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        }else if ("9".equals(verifiedLevel)) {

            // Level "9" uses the same green text, but with a 20dp authority icon.
            ColorStateList cls = context.getResources().getColorStateList(R.color.default_green);
            viewHolder.statusView.setTextColor(cls);

            Drawable leftDraw = context.getResources().getDrawable(R.drawable.icon_authority_v3);
            leftDraw.setBounds(0, 0, globalVariable.dpToPx(context,20), globalVariable.dpToPx(context,20));
            viewHolder.statusView.setCompoundDrawables(leftDraw,null,null,null);

            viewHolder.statusButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        }else if ("0".equals(verifiedLevel)) {

            // Level "0" turns the status into a white "我要認證" button with 5dp padding. It is
            // exposed to accessibility with a description that names the electric number.
            int padding = globalVariable.dpToPx(context,5);

            viewHolder.statusView.setText("我要認證");

            viewHolder.statusButton.setContentDescription("電號"+electricNumber+":前往電號認證按鈕");
            viewHolder.statusView.setPadding(padding,padding,padding,padding);
            viewHolder.statusView.setTextColor(Color.WHITE);
            viewHolder.statusView.setBackgroundResource(R.drawable.icon_unauthority_v3);

            viewHolder.statusButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // When an application is already pending (applyStatus "1"), the button styling is
            // undone. The row shows applyStatusText as plain green text, and the status button's
            // click does nothing for this row.
            if ("1".equals(applyStatus)){

                viewHolder.statusView.setCompoundDrawables(null,null,null,null);
                viewHolder.statusView.setPadding(0,0,0,0);

                ColorStateList cls = context.getResources().getColorStateList(R.color.default_green);
                viewHolder.statusView.setTextColor(cls);

                viewHolder.statusView.setText(map.get("applyStatusText").toString());

                viewHolder.statusView.setBackground(null);
                viewHolder.statusButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

        }else{ // no data or -1

            // Any other level, including "-1" and an empty value, ends up with text_666666 grey
            // status text and no compound drawable.
            viewHolder.statusView.setTextColor(Color.RED);

            Drawable leftDraw = context.getResources().getDrawable(R.drawable.icon_enumber_x);
            leftDraw.setBounds(0, 0, globalVariable.dpToPx(context,15), globalVariable.dpToPx(context,15));

            viewHolder.statusView.setCompoundDrawables(null,null,null,null);

            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.text_666666));
        }

        // Edit mode shows the checkbox and hides the drag handle. Normal mode does the reverse.
        viewHolder.statusCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

        viewHolder.dragAreaView.setVisibility(editMode? View.GONE : View.VISIBLE);

        // set default checkbox state
        boolean checked = map.get("isChecked")!=null ? (Boolean)map.get("isChecked"):false;

        // A record with no isChecked key starts unchecked. When the key is present, its value must
        // be a Boolean or the cast throws.
        viewHolder.statusCheckBox.setChecked(checked);
        viewHolder.statusCheckBox.setContentDescription("電號"+electricNumber+"核取方塊");

        if ("9".equals(verifiedLevel)) {
            viewHolder.statusCheckBox.setEnabled(true);
        }else{
            viewHolder.statusCheckBox.setEnabled(true);
        }

        /**
         * set Listener for checkbox checking states.
         */
        //增加對CheckBox的監聽
        viewHolder.statusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkbox = (CheckBox)view;

                // The new state is stored in the record, not just in the view. A recycled row
                // therefore shows the right tick when it is bound again.
                map.put("isChecked",checkbox.isChecked());
            }
        });

        /**
         * set Listener for actions of clicking status buttons.
         */
        viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Routes to verification only in the same case that showed the "我要認證" button:
                // level "0" with no pending application.
                if ("0".equals(verifiedLevel) && !"1".equals(applyStatus)){
                    ElectricDialogs.routeVerification(context,map);
                }
            }
        });

        /**
         *  電號取得無障礙屬性列表
         */
        StringBuffer stringBuffer = new StringBuffer();
        // The description is built from texts already set on the views, so name and address are
        // read out masked. A status phrase is added only for levels "9" and "1", or for a pending
        // application. For example, a non-AMI level "1" row reads 戶名:…,暱稱:…,地址:…,電號:… followed
        // directly by the status phrase.
        stringBuffer.append(ami.equals("true") ? "此為A.M.I.電號," : ""); // 無障礙播報區域
        stringBuffer.append("戶名:"+ viewHolder.custNameView.getText().toString()+",");
        stringBuffer.append("暱稱:"+ viewHolder.nicknameView.getText().toString()+",");
        stringBuffer.append("地址:"+ viewHolder.custAddrView.getText().toString()+",");
        stringBuffer.append("電號:"+ viewHolder.custNoView.getText().toString());
        if ("9".equals(verifiedLevel) || "1".equals(verifiedLevel)) {
            stringBuffer.append("電號認證狀態為:" + globalVariable.getMemberStatusText(verifiedLevel));
        }

        if ("0".equals(verifiedLevel) && "1".equals(applyStatus)) {
            stringBuffer.append("電號認證狀態為:" + map.get("applyStatusText").toString());
        }

        viewHolder.itemLayout.setContentDescription(stringBuffer.toString());

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In edit mode, tapping a row does nothing. Otherwise the context is cast to
                // Activity, so the adapter must be created with an Activity.
                if (!editMode) {
                    final Activity a = (Activity)context;

                    Intent intent = new Intent(a,ENubmerEditV3Activity.class);

                    intent.putExtra("dataMap", map);

                    // verifiedLevel is read again from the map at click time, not taken from the
                    // value captured during the bind.
                    String verifiedLevel = (String)map.get("verifiedLevel").toString(); // 此電號等級

                    // The whole record is passed as the "dataMap" extra. A level of "-1" shows an
                    // error dialog instead of opening ENubmerEditV3Activity.
                    if (!"-1".equals(verifiedLevel)){ // 已過戶 不進編輯
                        a.startActivity(intent);

                    }else if ("-1".equals(verifiedLevel)){

                        globalVariable.showSimpleErrorDialog(context, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    }
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ElectricNumberViewHolder
        // instances.
        bindViewHolder((ElectricNumberViewHolder) holder, position);
    }
}
