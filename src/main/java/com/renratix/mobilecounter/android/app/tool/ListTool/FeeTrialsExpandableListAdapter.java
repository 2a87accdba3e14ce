/*
 * Feeds an expandable list that compares electricity fee plans. Each group is a plan map taken
 * from listDataHeader, and each group's children come from listDataChild under the group position
 * written as a string. dataObj supplies the billing periods under "bill" and the cheapest plan
 * under "theBest". getGroupView and getChildView both branch on how many entries "bill" holds:
 * with one period a child draws its own formulas, while with several periods getChildViewYear
 * redraws every period for the group's plan code and getGroupView sums that plan's charge across
 * periods. Views handed back by the list may be recycled, so the child paths set visibility and
 * contents again on every call.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool;

import android.content.Context;
import android.support.v4.media.MediaDialogUtil;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 電號試算-費率公式-List-Adapter
 */
public class FeeTrialsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the plan group maps (read by getGroup), the child lists keyed by position string, and
     * the shared result map whose "bill" and "theBest" entries both row builders read.
     */
    private static final String TAG = "FeeTrialsExpandableListAdapter";
    //context
    private Context context;
    //表頭
    private List listDataHeader;
    //columns
    public HashMap<String, List<HashMap<String, Object>>> listDataChild;

    //儲存資料
    public Map<String, Object> dataObj;

    /**
     * constructor
     *
     * @param context        - context
     * @param listDataHeader - 表頭
     * @param listDataChild  - columns
     * @param dataObj        - 資料
     */
    public FeeTrialsExpandableListAdapter(Context context, List listDataHeader, HashMap<String, List<HashMap<String, Object>>> listDataChild, Map<String, Object> dataObj) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.dataObj = dataObj;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are keyed by the group position turned into a string, so group 2 reads
        // listDataChild.get("2"); the map needs a key for every group position.
        return this.listDataChild.get("" + groupPosition).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of that group's list, so a group holding an empty list shows
        // no children.
        return this.listDataChild.get("" + groupPosition).size();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The number of billing periods decides the layout: more than one entry in "bill" hands
        // the whole child over to getChildViewYear, which inflates a different layout file.
        ArrayList<HashMap<String, Object>> billArray = (ArrayList<HashMap<String, Object>>) dataObj.get("bill");
        //多期時改用多期顯示
        if(billArray.size() > 1){
            return getChildViewYear(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        //取得chrild資料
        HashMap childMap = (HashMap) getChild(groupPosition, childPosition);
        childMap.toString();
        //取得group資料
        HashMap headerMap = (HashMap) getGroup(groupPosition);
        //沒有可重複使用的view時才建立
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new child view is inflated only when the list offers no recycled one; otherwise
            // the recycled view is rewritten below.
            convertView = infalInflater.inflate(R.layout.layout_feerate_formulas_child, null);
        }
        //linear layout => 第二次以後
        LinearLayout lineLayout = (LinearLayout) convertView.findViewById(R.id.line_layout);
        //linear layout => 第二次以後
        LinearLayout infoLayout = (LinearLayout) convertView.findViewById(R.id.info_layout);
        //kwh_layout
        LinearLayout kwhLayout = (LinearLayout) convertView.findViewById(R.id.kwh_layout);
        //fee_layout
        LinearLayout feeLayout = (LinearLayout) convertView.findViewById(R.id.fee_layout);

        //宣告view
        TextView periodTextView = (TextView) convertView.findViewById(R.id.period_textView);
        // content_text1 receives the formula block, while content_text2 is hidden further down in
        // this single-period layout.
        TextView contentText1 = (TextView) convertView.findViewById(R.id.content_text1);
        TextView contentText2 = (TextView) convertView.findViewById(R.id.content_text2);

        //公式組
        ArrayList<HashMap<String, Object>> formulas = (ArrayList<HashMap<String, Object>>) childMap.get("formulas");
        //公式組字串
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        // Builds one text block in which each formula adds a grey item-name line followed by
        // "formula=chrg". The index check keeps the block from ending in an empty line, so two
        // formulas give exactly four lines: name1, f1=c1, name2, f2=c2.
        for(int i=0; i<formulas.size(); i++){
            //項目名稱
            HashMap formulasObj = formulas.get(i);
            String feeItem = formulasObj.get("feeItemName").toString() + "\n";
            //顯示
            SpannableString feeItemString = new SpannableString(feeItem);
            // The grey span covers the whole item name including its trailing newline; the formula
            // line is appended without a span, so it keeps the view's default color.
            feeItemString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_coolGrey)), 0, feeItemString.length(), 0);
            spannableBuilder.append(feeItemString);
            //公式=費用
            SpannableString formulaString = new SpannableString(formulasObj.get("formula").toString() + "=" + formulasObj.get("chrg").toString());
            spannableBuilder.append(formulaString);
            //không hiển thị "\n" tại vị trí cuối
            if(i != formulas.size()-1)
                spannableBuilder.append("\n");
        }
        //期間
        Map powerPeriodObj = (Map) childMap.get("powerPeriod");
        // The period label is "start~end", read from the child's own powerPeriod map.
        periodTextView.setText(powerPeriodObj.get("start").toString() + "~" + powerPeriodObj.get("end").toString());

        contentText1.setText(spannableBuilder, TextView.BufferType.SPANNABLE);
        contentText2.setVisibility(View.GONE);
        //顯示處理(重複顯示用電量文字:只在父層第一筆顯示)
        if(childPosition == 0){
            //寫入用電度數
            ((TextView) convertView.findViewById(R.id.kwh_textView)).setText(MediaDialogUtil.newStringBuilder("").append(headerMap.get("totalKwh").toString()).toString());
            // Only the first child of a group shows the group's totalKwh, the divider line and the
            // kwh section, so the usage total appears once per group.
            infoLayout.setVisibility(View.VISIBLE);
            lineLayout.setVisibility(View.VISIBLE);
            //第一個有用電比例，第二個沒比例
            kwhLayout.setVisibility(View.VISIBLE);
        } else {
            // Later children hide the divider and kwh sections. Both branches set all three
            // visibilities because a recycled view may come from a row of the other kind.
            infoLayout.setVisibility(View.VISIBLE);
            lineLayout.setVisibility(View.GONE);
            kwhLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Builds the multi-period child: one row per billing period showing this group's plan charge
     * and usage in that period, plus the summed usage. The output depends only on groupPosition
     * and dataObj, so every child of a group draws the same rows.
     */
    public View getChildViewYear(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
        //定義變數
        LinearLayout feeLayout;
        TextView kwhTextView;

        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each bill entry is one billing period and carries its own feeTrials list and
        // powerPeriod.
        ArrayList<Map<String, Object>> billArray = (ArrayList<Map<String, Object>>) dataObj.get("bill");

        HashMap groupHashMap = (HashMap) getGroup(groupPosition);
        // Periods are matched to this group by plan code, not by index, because each period lists
        // its plans separately.
        String feeTrialCode = groupHashMap.get("feeTrialCode").toString();

        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.layout_feerate_formulas_child_year, null);
        }

        kwhTextView = ((TextView) convertView.findViewById(R.id.kwh_textView));
        feeLayout = (LinearLayout) convertView.findViewById(R.id.fee_layout);
        // The fee container is emptied first because a recycled view still holds the rows from its
        // last use; without this, rows would pile up on every redraw.
        feeLayout.removeAllViews();

        // Running total of whole kWh over the periods where the plan is found. Each period's value
        // is parsed as a double and cast to int, dropping the fraction, so "120.6" and "80.5" add
        // up to 200.
        int totalKwh = 0;
        //多期度數
        for (int i = 0; i < billArray.size(); i++) {

            // Each period gets a freshly inflated row, so its texts, visibilities and listeners
            // start from the layout defaults.
            View itemView = infalInflater.inflate(R.layout.layout_feerate_formulas_child_year_item, null);

            TextView title1TextView = (TextView) itemView.findViewById(R.id.title1_textView);
            TextView title3_textView = (TextView) itemView.findViewById(R.id.title3_textView);

            TextView content1TextView = (TextView) itemView.findViewById(R.id.content1_textView);
            TextView content2TextView = (TextView) itemView.findViewById(R.id.content2_textView);
            TextView content3_textView = (TextView) itemView.findViewById(R.id.content3_textView);

            TextView fee_textView = (TextView) itemView.findViewById(R.id.fee_textView);
            final ImageView infoIndexImage = (ImageView) itemView.findViewById(R.id.info_index_image2);

            //費率組資料
            Map billObj = billArray.get(i);
            //此期 依照順序取得
            ArrayList<Map<String, Object>> feeTrialsArrays = (ArrayList<Map<String, Object>>) billObj.get("feeTrials");
            Map feeTrialsObj = null;
            // Searches this period's plans for the group's code; the first match fills the charge,
            // the period usage and the dark text color, then stops the search. If no entry
            // matches, feeTrialsObj stays null. Every entry scanned must still carry a totalChrg
            // value, since it is read before the comparison.
            for (int j = 0; j < feeTrialsArrays.size(); j++) {
                Map tempObj = feeTrialsArrays.get(j);
                String code = tempObj.get("feeTrialCode").toString();
                String totalChrg = tempObj.get("totalChrg").toString();
                if (feeTrialCode.equals(code)) {
                    //取得
                    feeTrialsObj = tempObj;
                    //顯示費用
                    content1TextView.setText(totalChrg + "元");
                    content1TextView.setTextColor(context.getResources().getColor(R.color.text_dark));
                    content3_textView.setText(feeTrialsObj.get("totalKwh").toString() + "度");
                    break;
                }
            }
            //正確取得
            if (feeTrialsObj != null) {
                //此期度數
                totalKwh += (int) Double.valueOf(feeTrialsObj.get("totalKwh").toString()).doubleValue();

                // Each calculation is one rate interval inside the period, with its own
                // powerPeriod and formulas list.
                ArrayList<HashMap<String, Object>> calculations = (ArrayList<HashMap<String, Object>>) feeTrialsObj.get("calculations");
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
                for (int j = 0; j < calculations.size(); j++) {
                    //欲取得的物件
                    HashMap calculationsObj = calculations.get(j);
                    //期間
                    Map powerPeriodObj = (Map) calculationsObj.get("powerPeriod");
                    // A heading is built for every interval but appended only when the period has
                    // two or more intervals, so a single-interval period shows just its formulas.
                    // The heading number is j itself, so the first interval is numbered 0.
                    String powerPeriodText = "計費區間" + (j + 0) + ":" + powerPeriodObj.get("start").toString() + "~" + powerPeriodObj.get("end").toString() + "\n";

                    SpannableString spannableString = new SpannableString(powerPeriodText);
                    if (calculations.size() > 1)
                        spannableBuilder.append(spannableString);
                    //==========顯示處理==========
                    //==公式
                    ArrayList<HashMap<String, Object>> formulas = (ArrayList<HashMap<String, Object>>) calculationsObj.get("formulas");
                    // The formulas are laid out exactly as in the single-period view: a grey name
                    // line, then "formula=chrg", with no newline after the last one.
                    for (int k = 0; k < formulas.size(); k++) {
                        //項目名稱
                        HashMap formulasObj = formulas.get(k);
                        String feeItem = formulasObj.get("feeItemName").toString() + "\n";
                        //顯示
                        SpannableString feeItemString = new SpannableString(feeItem);
                        feeItemString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_coolGrey)), 0, feeItemString.length(), 0);
                        spannableBuilder.append(feeItemString);
                        //公式=費用
                        SpannableString formulaString = new SpannableString(formulasObj.get("formula").toString() + "=" + formulasObj.get("chrg").toString());
                        spannableBuilder.append(formulaString);
                        //không hiển thị "\n" tại vị trí cuối
                        if (k != formulas.size() - 1) spannableBuilder.append("\n");
                    }

                    // Intervals are separated by one blank line, and none follows the last
                    // interval.
                    if (j != calculations.size() - 1)
                        spannableBuilder.append("\n\n");
                }
                // The formula text is filled in but starts hidden together with the third
                // title/content pair, leaving the info icon as the only way to reveal them.
                fee_textView.setText(spannableBuilder, TextView.BufferType.SPANNABLE);
                //顯示
                fee_textView.setVisibility(View.GONE);
                title3_textView.setVisibility(View.GONE);
                content3_textView.setVisibility(View.GONE);
                infoIndexImage.setVisibility(View.VISIBLE);
                //點擊切換公式顯示
                infoIndexImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The arrow is chosen from the visibility before the toggle: a hidden
                        // formula text is about to open, so the up arrow shows. All three views
                        // flip together and start hidden, so they stay in step.
                        infoIndexImage.setImageResource(fee_textView.getVisibility() == View.GONE ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
                        fee_textView.setVisibility(fee_textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        content3_textView.setVisibility(content3_textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        title3_textView.setVisibility(title3_textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            } else {
                //顯示不知道
                fee_textView.setText("");
                // With no entry for the plan in this period, the row shows a fixed notice in the
                // warning color, hides the icon while keeping its space, and drops any click
                // listener. That period's kWh is left out of the total.
                fee_textView.setVisibility(View.GONE);
                infoIndexImage.setVisibility(View.INVISIBLE);
                content1TextView.setText("因相關用電資訊不足，暫不提供服務");
                content1TextView.setTextColor(context.getResources().getColor(R.color.text_watermelon));
                infoIndexImage.setOnClickListener(null);
            }
            // The period number is 1-based (i + 1), and the usage dates come from the bill's own
            // powerPeriod, whether or not the plan was found.
            Map powerPeriodObj = (Map) billObj.get("powerPeriod");
            //設置期別
            title1TextView.setText("第" + (i + 1) + "期");
            //設置度數期間
            content2TextView.setText(powerPeriodObj.get("start").toString() + "~" + powerPeriodObj.get("end").toString());
            //添加
            feeLayout.addView(itemView);
        }
        //寫入總計度數
        kwhTextView.setText(totalKwh+"");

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

    /**
     * Draws the plan header: name, expand arrow, a current-plan marker, a best-plan badge, a
     * category icon and the total charge, with the total summed across periods when there are
     * several.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //取得group資料
        HashMap groupMap = (HashMap) getGroup(groupPosition);
        groupMap.toString();
        //沒有可重複使用的view時才建立
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_feerate_formulas_item, null);
        }
        //目前方案
        TextView contentText0 = (TextView) convertView.findViewById(R.id.content_text0);
        //費率代碼
        TextView contentText1 = (TextView) convertView.findViewById(R.id.content_text1);
        //總金額
        TextView contentText2 = (TextView) convertView.findViewById(R.id.content_text2);
        //icon
        ImageView icon1Image = (ImageView) convertView.findViewById(R.id.icon1_image);
        //icon
        ImageView icon2Image = (ImageView) convertView.findViewById(R.id.icon2_image);
        //最優惠方案
        LinearLayout bestLayout = (LinearLayout) convertView.findViewById(R.id.best_layout);
        //取得試算所需資料
        String feeTrialName = groupMap.get("feeTrialName").toString();
        // The plan code drives the best-plan comparison, the icon choice and the per-period charge
        // lookup.
        String feeTrialCode = groupMap.get("feeTrialCode").toString();

        contentText1.setText(feeTrialName);
        //設置 arrow 方向
        icon2Image.setBackgroundResource(isExpanded ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);

        //取得bill資料
        ArrayList<HashMap<String, Object>> billArray = (ArrayList<HashMap<String, Object>>) dataObj.get("bill");
        //取得最佳化資訊
        Map theBestObj = (Map) dataObj.get("theBest");

        //目前方案
        Map billObj = billArray.get(0);
        // An empty-string currentUsedIndex means there is no current plan and becomes -1, which
        // matches no group; otherwise the value must be an Integer. Only the first bill entry is
        // consulted.
        int currentIndex = billObj.get("currentUsedIndex").equals("") ? -1 : (Integer) billObj.get("currentUsedIndex");
        //僅顯示一個，故固定
        if(currentIndex == groupPosition) contentText0.setVisibility(View.VISIBLE);
        else contentText0.setVisibility(View.GONE);
        //最優惠方案
        if(!feeTrialCode.equals(theBestObj.get("feeTrialCode").toString())){
            // The badge appears on every group whose code equals theBest's feeTrialCode.
            bestLayout.setVisibility(View.GONE);
        } else {
            bestLayout.setVisibility(View.VISIBLE);
        }

        //設定對應圖式
        if ("F5-2".equals(feeTrialCode) || "F5-3".equals(feeTrialCode) || "F6-2".equals(feeTrialCode) || "F6-3".equals(feeTrialCode)) {
            // Icons follow fixed code lists. A code outside all of the lists sets no background,
            // so a recycled header keeps whatever icon it showed before.
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_plug);
        } else if ("K5-2".equals(feeTrialCode) || "K5-3".equals(feeTrialCode) || "K6-2".equals(feeTrialCode) || "K6-3".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_shop);
        } else if ("15".equals(feeTrialCode) || "16".equals(feeTrialCode)){
            icon1Image.setBackgroundResource(R.drawable.ami_feerate_idea);
        } else if ("C5".equals(feeTrialCode) || "C6".equals(feeTrialCode) || "D5".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.icon_low_kw_no_time);
        } else if ("45".equals(feeTrialCode) || "46".equals(feeTrialCode) || "75".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.icon_low_kwh_no_time);
        } else if ("C5-2".equals(feeTrialCode) || "C5-3".equals(feeTrialCode) || "C6-2".equals(feeTrialCode) || "C6-3".equals(feeTrialCode)
                || "D5-2".equals(feeTrialCode) || "D5-3".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.icon_low_kw_time);
        } else if ("45-2".equals(feeTrialCode) || "46-2".equals(feeTrialCode) || "75-2".equals(feeTrialCode)){
            icon1Image.setBackgroundResource(R.drawable.icon_low_kwh_time);
        } else if ("M5".equals(feeTrialCode) || "M6".equals(feeTrialCode)) {
            icon1Image.setBackgroundResource(R.drawable.icon_car_time);
        }
        //依資料取得費用
        contentText2.setText("" + groupMap.get("totalChrg").toString());

        //依金額長度設定大小
        int length = groupMap.get("totalChrg").toString().length();
        //如果有歸戶資料，則金額會改變
        if(billArray.size() > 1) {
            // With several periods, the charge shown is replaced by this plan's charges summed
            // over all periods, each truncated to whole units, so "500.7" and "300.2" give 800.
            // Only the first matching entry counts per period, and a period lacking the code adds
            // nothing.
            String ftCode = groupMap.get("feeTrialCode").toString();
            //歸戶金額
            int totalChrg = 0;
            for(int i=0; i<billArray.size(); i++) {
                //此一期資料
                Map periodObj = billArray.get(i);
                //取得此一期費率組資料
                ArrayList<Map<String, Object>> feeTrialsArrays = (ArrayList<Map<String, Object>>) periodObj.get("feeTrials");
                //依費率，取得費用
                for (Map tempObj : feeTrialsArrays) {
                    boolean isFTCode = MediaDialogUtil.mapValueEquals(tempObj, "feeTrialCode", ftCode);
                    //合併
                    if(isFTCode) {
                        totalChrg += (int) Double.valueOf(tempObj.get("totalChrg").toString()).doubleValue();
                        break;
                    }
                }
            }
            String totalChrgText = MediaDialogUtil.concatNumber(totalChrg, "");
            contentText2.setText("" + totalChrgText);
            // The length used for sizing is then taken from the formatted sum. Six or more
            // characters drop the font from 26sp to 22sp, so "99999" stays at 26sp and "100000"
            // gets 22sp.
            length = totalChrgText.length();
        }
        //設定長度字體大小
        contentText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, length >= 6 ? 22 : 26);

        return convertView;
    }

    /**
     * Ids are bare positions, not tied to the data, so they cannot identify a row once the lists
     * change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child reports itself selectable, so taps on child rows are delivered to the list.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
