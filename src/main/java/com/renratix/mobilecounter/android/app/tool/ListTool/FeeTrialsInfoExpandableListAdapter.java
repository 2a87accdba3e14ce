/*
 * Feeds an expandable list of notes for each plan type. Each group is a plan map from
 * listDataHeader that shows its name, an expand arrow and an icon. Its single child shows two
 * description texts taken from that same group map. In the child, fixed phrases listed in noteAry
 * are colored where they first appear in the second description. The group icon is chosen by plan
 * code for a few codes and otherwise by phrases in the plan name.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool;

import android.content.Context;
import android.support.v4.media.MediaDialogUtil;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * 各電號種類注意事項 - List-Adapter
 */
public class FeeTrialsInfoExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "FeeTrialsInfoExpandableListAdapter";
    //context
    private Context context;
    //表頭
    private List listDataHeader;
    //columns
    public HashMap<String, List<HashMap<String, Object>>> listDataChild;

    /**
    * constructor
    *
    * @param context - context
    * @param listDataHeader - 表頭
    * @param listDataChild - columns
    */
    public FeeTrialsInfoExpandableListAdapter(Context context, List listDataHeader, HashMap<String, List<HashMap<String, Object>>> listDataChild){
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are keyed by the group position as a string, so the first group reads
        // listDataChild.get("0").
        return this.listDataChild.get(""+groupPosition).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, whatever listDataChild holds, and getChildView builds
        // that child from the group's own map.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //取得group資料
        HashMap groupMap = (HashMap) getGroup(groupPosition);
        //沒有可重複使用的view時才建立
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_feerate_info_item_child, null);
        }
        //宣告物件
        TextView contentText1 = (TextView) convertView.findViewById(R.id.content_text1);
        // Both description fields come from the group map: feeTrialDesc fills the first text and
        // feeTrialDesc2 the second.
        TextView contentText2 = (TextView) convertView.findViewById(R.id.content_text2);

        //寫入說明文字
        MediaDialogUtil.setMapTexts(groupMap, "feeTrialDesc", contentText1, "feeTrialDesc2", contentText2);
        //文字加強
        String descStr = groupMap.get("feeTrialDesc2").toString();
        //建立運算子
        SpannableStringBuilder spannableBuilder = MediaDialogUtil.newSpannableBuilder(descStr);
        //處理加強字
        for(int i=0; i<noteAry.length; i++){
            //目標字元位置
            int num = descStr.indexOf(noteAry[i]);
            // Only the first occurrence of each phrase is colored, since indexOf returns the
            // earliest index; an absent phrase gives -1 and is skipped. A longer phrase may
            // contain a shorter one from the same array, and both spans then cover the same
            // characters in the same color.
            if(num >= 0){
                //設定文字顏色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
                // The span covers num up to but not including num plus the phrase length, so a
                // 4-character phrase found at index 10 colors characters 10 to 13. The
                // exclusive-exclusive flag stops the color from spreading to text inserted at
                // either edge.
                spannableBuilder.setSpan(colorSpan, num, num+noteAry[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The builder is handed over together with contentText2 only after every phrase has been
        // checked, so the text is shown with all of its spans at once.
        MediaDialogUtil.setBuilderText(spannableBuilder, contentText2);
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //取得group資料
        HashMap groupMap = (HashMap) getGroup(groupPosition);
        groupMap.toString();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_feerate_info_item, null);
        }
        //取得試算所需資料
        String feeTrialName = groupMap.get("feeTrialName").toString();
        // The code selects the icon for a few plans, and the name selects it for the rest.
        String feeTrialCode = groupMap.get("feeTrialCode").toString();
        //名稱
        TextView contentText1 = (TextView) convertView.findViewById(R.id.content_text1);
        //icon
        ImageView icon1Image = (ImageView) convertView.findViewById(R.id.icon1_image);
        //icon
        ImageView icon2Image = (ImageView) convertView.findViewById(R.id.icon2_image);
        contentText1.setText(feeTrialName);
        //設置 arrow 方向
        icon2Image.setBackgroundResource(isExpanded ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
        //設定對應圖式
        if ("F5-2".equals(feeTrialCode) || "F5-3".equals(feeTrialCode) || "F6-2".equals(feeTrialCode) || "F6-3".equals(feeTrialCode)) {
            // Three groups of codes pick their icon directly; any other code falls through to
            // checks on the plan name.
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_plug);
        } else if ("K5-2".equals(feeTrialCode) || "K5-3".equals(feeTrialCode) || "K6-2".equals(feeTrialCode) || "K6-3".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_shop);
        } else if ("15".equals(feeTrialCode) || "16".equals(feeTrialCode)){
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_idea);
        }
        else {
            //依名稱判斷圖式
            if(feeTrialName.contains("低壓電力") && feeTrialName.contains("需量") && feeTrialName.contains("非時間電價")){
                // The name checks run in order and the first match wins. The phrase tested in the
                // first two branches contains the phrase tested in the next two, so those two
                // branches must stay ahead of the later ones. A name matching none of them leaves
                // the recycled view's icon unchanged.
                icon1Image.setBackgroundResource(R.drawable.icon_low_kw_no_time);
            } else if(feeTrialName.contains("低壓電力") && feeTrialName.contains("裝置") &&feeTrialName.contains("非時間電價")){
                icon1Image.setBackgroundResource(R.drawable.icon_low_kwh_no_time);
            } else if(feeTrialName.contains("低壓電力") && feeTrialName.contains("需量") && feeTrialName.contains("時間電價")){
                icon1Image.setBackgroundResource(R.drawable.icon_low_kw_time);
            } else if(feeTrialName.contains("低壓電力") && feeTrialName.contains("裝置") &&feeTrialName.contains("時間電價")){
                icon1Image.setBackgroundResource(R.drawable.icon_low_kwh_time);
            } else if(feeTrialName.contains("低壓電力") && feeTrialName.contains("電動車")){
                icon1Image.setBackgroundResource(R.drawable.icon_car_time);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //需加強顯示的字串
    public String[] noteAry = {"(營業)", "(非營業)", "(二段式)", "(三段式)",
                                "需量綜合非營業用(非時間電價)",
                                "需量綜合營業用(非時間電價)",
                                "需量電力(非時間電價)",
                                "需量綜合非營業用(二段式)",
                                "需量綜合非營業用(三段式)",
                                "需量綜合營業用(二段式)",
                                "需量綜合營業用(三段式)",
                                "需量電力(二段式)",
                                "需量電力(三段式)",
                                "電動車非營業用",
                                "電動車營業用"
    };
}
