/*
 * Shows the details of one application item across three tabs: an HTML explanation, a list of flow
 * steps and HTML tips. All three come from the serializable "data" map passed in the launching
 * intent. initViews reads that map, sets the title, parses the steps into the list adapter and
 * finally clicks the first tab. From then on, onClick swaps which content view is visible and
 * which tab is highlighted. The map must hold "explanation", "tip" and "flow" values, and
 * "applyName" when the type extra is "applyCase/needToKnow".
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renratix.mobilecounter.android.app.tool.ListTool.v2.ApplyNoteFlowV2Adapter;

public class ApplyNoteItemV3Activity extends BaseActivity implements View.OnClickListener {
    public GlobalVariable globalVariable75;
    public Dialog dialog;

    public Bundle extras;
    /**
     * A raw map read from the "data" extra. Every value is used through toString, so a missing key
     * throws a NullPointerException where it is read.
     */
    public HashMap data;

    public ImageView backButton;
    public TextView titleTextView;
    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;
    public View underlineView1;
    public View underlineView2;
    public View underlineView3;
    public WebView webView;
    public ListView flowListView;

    public RelativeLayout typeBtn1Layout;
    public RelativeLayout typeBtn2Layout;
    public RelativeLayout typeBtn3Layout;

    public ApplyNoteFlowV2Adapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent
        extras = this.getIntent().getExtras();

        setContentView(R.layout.activity_apply_note_item_v3);


        // Invoke initViews
        initViews();
    }

    private void initViews() {
        globalVariable75 = (GlobalVariable) getApplicationContext();

        // Dialog
        dialog = globalVariable75.createProgressDialog(this, dialog);

        // The intent must carry extras with a Serializable HashMap under "data"; otherwise this
        // line or the next read fails.
        data = (HashMap) extras.getSerializable( "data");

        // Title
        titleTextView = (TextView)findViewById(R.id.title_textView);
        // The literal is put first so a missing "type" extra falls through to the "title" extra
        // instead of throwing.
        if("applyCase/needToKnow".equals(extras.getString("type"))) {
            titleTextView.setText(data.get("applyName").toString());
        }else {
            titleTextView.setText(extras.getString("title"));
        }

        // back
        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);


        // webView
        webView = (WebView) findViewById(R.id.webView);
        // flowListView
        flowListView = (ListView) findViewById(R.id.flow_ListView);

        ArrayList<String> list = new ArrayList<>();

        // Loaded Step
        String flowString =  data.get("flow").toString();
        try {
            JSONObject jsonObject = new JSONObject(flowString);
            JSONArray jsonArray = jsonObject.getJSONArray("Steps");

            for(int i=0; i<jsonArray.length(); i++){
                list.add(jsonArray.getString(i));
            }

            // This is reached only when parsing succeeds. If the JSON is malformed, the stack
            // trace is printed, the list view gets no adapter and the flow tab appears empty.
            setupFlowList(list);

            int size = jsonArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }



        //type button1
        typeBtn1Layout = (RelativeLayout) findViewById(R.id.type_btn1);
           typeBtn1Layout.setOnClickListener(this);
        //type button2
        typeBtn2Layout = (RelativeLayout)findViewById(R.id.type_btn2);
           typeBtn2Layout.setOnClickListener(this);
        //type button3
        typeBtn3Layout = (RelativeLayout)findViewById(R.id.type_btn3);
           typeBtn3Layout.setOnClickListener(this);

        //type 1 2 3 underline view
        title1TextView = (TextView) findViewById(R.id.title1_textView);
        title2TextView = (TextView) findViewById(R.id.title2_textView);
        title3TextView = (TextView) findViewById(R.id.title3_textView);
        underlineView1 = (View) findViewById(R.id.underline_view1);
        underlineView2 = (View) findViewById(R.id.underline_view2);
        underlineView3 = (View) findViewById(R.id.underline_view3);


        // default click
        typeBtn1Layout.performClick();
    }

    /**
     * Binds the step strings to the flow ListView through a new adapter, replacing any previous
     * one.
     */
    public void setupFlowList( ArrayList<String> list1) {
        // Initialize the adapter with data
        adapter = new ApplyNoteFlowV2Adapter(this,  list1);
        flowListView.setAdapter(adapter);

        // Set item click listener
        flowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                //return last page.
                finish();
                break;
            }
            case R.id.type_btn1: {

                // Each tab branch colours its own title green and the other two grey, and gives
                // its own underline the selected drawable, so exactly one tab looks active.
                title1TextView.setTextColor(getResources().getColor(R.color.default_green));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView1.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);

                webView.setVisibility(View.VISIBLE);
                // The HTML is Base64-encoded and loaded with the "base64" encoding, so characters
                // such as '#' or '%' in the markup are not read as URL syntax. getBytes uses the
                // platform default charset, which is UTF-8 on Android and matches the declared
                // charset.
                String encodedData = Base64.encodeToString(data.get("explanation").toString().getBytes(), Base64.DEFAULT);
                webView.loadData(encodedData, "text/html; charset=UTF-8", "base64");

                flowListView.setVisibility(View.GONE);
                break;
            }
            case R.id.type_btn2:{
                title2TextView.setTextColor(getResources().getColor(R.color.default_green));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView2.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);

                // The flow tab hides the WebView and shows the step list built earlier by
                // setupFlowList.
                webView.setVisibility(View.GONE);
                flowListView.setVisibility(View.VISIBLE);

                break;
            }
            case R.id.type_btn3:{

                title3TextView.setTextColor(getResources().getColor(R.color.default_green));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView3.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);

                webView.setVisibility(View.VISIBLE);
                // The tip tab reuses the same WebView as the explanation tab and replaces its
                // content with the "tip" HTML.
                String encodedData = Base64.encodeToString(data.get("tip").toString().getBytes(), Base64.DEFAULT);
                webView.loadData(encodedData, "text/html; charset=UTF-8", "base64");

                flowListView.setVisibility(View.GONE);

                break;
            }
            default:
                break;
        }
    }

}
