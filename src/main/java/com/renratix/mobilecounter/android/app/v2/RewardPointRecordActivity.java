/*
 * Shows reward point records in two tabs, silver and gold, from two lists passed as serializable
 * extras instead of being fetched. declare wires the views, reads both lists and shows the silver
 * list first. Each tab click restyles both tabs, stores the choice in tabType and calls setList,
 * which builds a new adapter for the chosen list along with its type name.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointRecordAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RewardPointRecordActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "RewardPointRecordActivity";
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    public ImageView back_btn;
    public TextView title_textView;
    public ListView point_ListView;//列表
    public RewardPointRecordAdapter adapter;
    /**
     * Both lists are read once from the extras in declare and not changed afterwards; a missing
     * extra leaves its field null.
     */
    public ArrayList<Map<String, Object>> silverPointList, goldPointList;
    public FrameLayout tab_btn1, tab_btn2;
    public ImageView tab_icon1, tab_icon2;
    public TextView tab_textView1, tab_textView2;

    /**
     * 0 while the silver list is shown, 1 while the gold list is shown; the initial 0 matches the
     * silver list that declare displays first.
     */
    public int tabType = 0;//目前選擇的分頁

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reward_point_record);// 設定畫面
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        point_ListView = (ListView) findViewById(R.id.point_ListView);

        tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);

        tab_textView1 = (TextView) findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);


        tab_icon1 = (ImageView) findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) findViewById(R.id.tab_icon2);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        // The casts require ArrayList instances in the extras; the element types are not checked
        // at this point.
        silverPointList = (ArrayList<Map<String, Object>>) bundle.getSerializable("silverPointList");
        goldPointList = (ArrayList<Map<String, Object>>) bundle.getSerializable("goldPointList");
        // The first display matches tab 1 without running its click branch, so the tab styling at
        // start comes from the layout itself.
        setList(silverPointList, "silver");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tab 1 gets the hospitalgreen shape, white text and a visible icon while tab 2
            // reverts to the white shape, warmGrey text and a hidden icon; the tab 2 case mirrors
            // this. INVISIBLE keeps the hidden icon's space, so the tab sizes do not change.
            case R.id.tab_btn1:
                tabType = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                setList(silverPointList, "silver");
                break;
            case R.id.tab_btn2:
                tabType = 1;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                setList(goldPointList, "gold");
                break;
            case R.id.back_btn:
                finish();
                break;
        }

    }

    /**
     * 第一次設置List   可以更新
     */
    public void setList(ArrayList data, String pointType) {


        // A new adapter replaces the old one on every tab switch; pointType is passed as "silver"
        // or "gold" to match the list being shown.
        adapter = new RewardPointRecordAdapter(this, data, pointType);

        point_ListView.setAdapter(adapter);
        // The handler reads the tapped row's map from the list given to setList; the anonymous
        // class can capture data because the parameter is never reassigned.
        point_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //取出相對應的index的資料
                HashMap<String, Object> getMap = (HashMap<String, Object>) data.get(position);
            }
        });
    }
}
