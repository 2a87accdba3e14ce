/*
 * Shows one application note in three tabs: the "explanation" HTML in a WebView, the steps parsed
 * from the "flow" JSON in a list, and the "tip" HTML in the same WebView. All content comes from a
 * HashMap passed as the "data" extra and read once in declare(). Tab clicks only swap title
 * colours and underlines and choose which of the WebView or the list is visible. declare() ends by
 * clicking the first tab, so the explanation shows when the page opens.
 * BasicActivity.toApplyNoteItemFragment starts this page with type "applyCase/note".
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.ApplyNoteFlowV2Adapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNoteItemActivity extends BasicActivity implements View.OnClickListener {

    private final static String TAG = "ApplyNoteItemActivity";

    public Dialog progress_dialog;

    public GlobalVariable globalVariable;

    public Bundle bundle;

    /**
     * Note fields taken from the intent: explanation, flow and tip, plus applyName when the type
     * is applyCase/needToKnow; each key that is read must be present, since toString is called on
     * its value.
     */
    public HashMap<String, Object> dataMap;

    public ImageView back_btn;

    public TextView title_textView;

    public RelativeLayout type_btn1;
    public RelativeLayout type_btn2;
    public RelativeLayout type_btn3;

    public TextView title1_textView;
    public TextView title2_textView;
    public TextView title3_textView;

    public View underline_view1;
    public View underline_view2;
    public View underline_view3;

    public ListView flow_ListView;

    public WebView webView;

    /**
     * Adapter over the flow step strings; it is built only when the flow JSON parses.
     */
    public ApplyNoteFlowV2Adapter adapter;

    // DEVELOP LOCALE FUNCTION AREA
    // ------------------------------------------------------------- //
    // 1. SET LIST
    public void setList(ArrayList list){

        // Each call builds a new adapter and replaces the list's current one.
        adapter = new ApplyNoteFlowV2Adapter(ApplyNoteItemActivity.this, list);
        flow_ListView.setAdapter(adapter);
        // Rows accept taps, but the listener does nothing.
        flow_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    // ------------------------------------------------------------- //
    // 2. Declare
    private void declare() {

        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(ApplyNoteItemActivity.this, progress_dialog);

        // Requires extras holding a HashMap under "data"; a missing bundle fails here, and a
        // missing key fails at the first field read.
        dataMap = (HashMap<String, Object>) bundle.getSerializable("data");

        title_textView = (TextView) findViewById(R.id.title_textView);
        String intentType = bundle.getString("type");
        // The constant comes first in equals, so a missing "type" extra takes the else branch and
        // uses the "title" extra.
        if("applyCase/needToKnow".equals(intentType)) {
            title_textView.setText(dataMap.get("applyName").toString());
        }
        else {
            title_textView.setText(bundle.getString("title"));
        }


        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);

        // listView
        flow_ListView = (ListView) findViewById(R.id.flow_ListView);
        // Parses flow as a JSON object with a "Steps" array; e.g. {"Steps":["A","B"]} yields the
        // list [A, B] in order.
        ArrayList list = new ArrayList();
        try {
            JSONObject obj = new JSONObject(dataMap.get("flow").toString());
            JSONArray arr = obj.getJSONArray("Steps");
            for (int num = 0; num < arr.length(); num++) {
                list.add(arr.getString(num));
            }
            setList(list);
            int len = arr.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        type_btn1 = (RelativeLayout) findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = (RelativeLayout) findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = (RelativeLayout) findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        title1_textView = (TextView) findViewById(R.id.title1_textView);
        title2_textView = (TextView) findViewById(R.id.title2_textView);
        title3_textView = (TextView) findViewById(R.id.title3_textView);

        // All tab views are found before the default tab click below, because that click's handler
        // styles every one of them.
        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);

        // default display
        type_btn1.performClick();
    }

    // ONCLICK
    // ------------------------------------------------------------- //
    @Override
    public void onClick(View v) {
        // Each tab case gives its own title the highlight colour and its underline the selected
        // drawable, and resets the other two.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.type_btn1: {
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                webView.setVisibility(View.VISIBLE);
                // The HTML is Base64-encoded and loaded with encoding "base64", so characters such
                // as '#' or '%' in the markup reach the WebView unchanged rather than being read
                // as URL syntax.
                String encodeValue = Base64.encodeToString(dataMap.get("explanation").toString().getBytes(), Base64.DEFAULT);
                webView.loadData(encodeValue, "text/html; charset=UTF-8", "base64");
                flow_ListView.setVisibility(View.GONE);
            }
            break;

            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                // The flow tab reuses the list built in declare(); nothing is reloaded here.
                webView.setVisibility(View.GONE);
                flow_ListView.setVisibility(View.VISIBLE);
                break;
            case R.id.type_btn3: {
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);

                webView.setVisibility(View.VISIBLE);
                // Uses the same Base64 loading as the first tab but reads the "tip" field; the
                // page is reloaded each time the tab is clicked.
                String encodeValue = Base64.encodeToString(dataMap.get("tip").toString().getBytes(), Base64.DEFAULT);
                webView.loadData(encodeValue, "text/html; charset=UTF-8", "base64");
                flow_ListView.setVisibility(View.GONE);
            }
            break;

        }
    }

    // ACTIVITY
    // ------------------------------------------------------------- //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Extras are read before declare(), which depends on them.
        bundle = this.getIntent().getExtras();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_apply_note_item);

        declare();
    }


}
