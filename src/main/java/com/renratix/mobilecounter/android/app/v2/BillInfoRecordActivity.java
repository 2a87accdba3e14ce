/*
 * Shows the bill history list for one electricity account. onCreate keeps the launching Intent's
 * extras, and declare fills the header from them, adds a footer spinner row and an empty adapter,
 * then posts one request for the records. The response handler appends the returned rows to the
 * same data list the adapter was built on, so notifyDataSetChanged is enough to show them. Tapping
 * a row sends that row's map, the account number and every original extra to
 * BillInfoRecordDetailActivity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.BillInfoRecordAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillInfoRecordActivity extends BasicActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = BillInfoRecordActivity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public Bundle bundle;
    public String customNo;

    public TextView title_textView;
    public TextView customNo_textView;
    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView nickname_textView;

    public ListView bill_ListView;
    public ImageView back_btn;

    public BillInfoRecordAdapter adapter;
    public ArrayList data = new ArrayList();

    public ImageView loading;
    public View footView;
    public boolean can_add = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_record_v2);

        // Kept as a field because declare reads the header values from it and the item click
        // handler copies all of it into the detail screen's extras.
        bundle = this.getIntent().getExtras();

        declare();

        // Send FireBase Analytics DATA
        globalVariable.logFunctionEvent(this, "Y", "用電總覽", "用電總覽-帳單歷史資訊-帳單列表");
    }

    private void declare() {

        // The application object is cast to GlobalVariable, so the manifest's application class
        // must be that type or this cast throws.
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        bill_ListView = (ListView) findViewById(R.id.bill_ListView);

        /*
         * set Buttons
         */
        bill_ListView.setOnScrollListener(this);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        // customNo is set only when extras exist; it becomes the request parameter in
        // getBillRecord and is forwarded to the detail screen.
        if (bundle != null) {
            customNo = bundle.getString("customNo");
        }

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        nickname_textView = (TextView) findViewById(R.id.nickname_textView);
        // Each header value is set before its mask call, and the mask calls receive only the view,
        // not the string.
        customNo_textView.setText(InputValidator.formatBarcode(bundle.getString("electricNumber")));
        custName_textView.setText(bundle.getString("electricName").toString());
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("electricAddr").toString());
        globalVariable.maskTextView(custAddr_textView);
        nickname_textView.setText(bundle.getString("nickname").toString());
        nickname_textView.setVisibility(View.VISIBLE);


        int loadingResId = R.drawable.spin;
        // The footer is a real list row placed after the data rows, which is why the click handler
        // has to ignore positions at or past data.size().
        footView = this.getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loading = (ImageView) footView.findViewById(R.id.loading);
        // The DrawableImageViewTarget wrapper around the footer spinner image is the load target, so the spin drawable
        // is rendered into that ImageView rather than set directly.
        DrawableImageViewTarget target = new DrawableImageViewTarget(loading);
        Glide.with(this).load(loadingResId).into(target);
        // The spinner starts hidden even though its image load has already been started.
        loading.setVisibility(View.GONE);
        bill_ListView.addFooterView(footView);

        // The adapter wraps this same data list object, so rows appended by the response handler
        // show up without building a new adapter.
        setList(data);

        // The request starts only after the adapter exists, because the response handler calls
        // adapter.notifyDataSetChanged.
        getBillRecord();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                this.finish();
                break;
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            view.getLastVisiblePosition();
            view.getCount();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Each call builds a new adapter and a new click listener, and the listener indexes the list
     * passed in here, not necessarily the data field.
     */
    public void setList(final ArrayList data) {
        adapter = new BillInfoRecordAdapter(BillInfoRecordActivity.this, data);
        bill_ListView.setAdapter(adapter);
        bill_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes straight from the list, so a tap on the footer row (position
                // equal to data.size()) is ignored rather than indexing past the end of data.
                if (position >= data.size()) {
                    return;
                }
                // Rows must be HashMap<String, Object>; the map goes in as a Serializable so the
                // detail screen can read it back with getSerializable("dataMap").
                HashMap<String, Object> tempData = (HashMap<String, Object>) data.get(position);

                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", tempData);
                bundle.putString("customNo", customNo);
                // putAll runs last, so any key in the original extras, including customNo,
                // replaces the value put just above.
                bundle.putAll(BillInfoRecordActivity.this.bundle);

                Intent intent = new Intent(BillInfoRecordActivity.this, BillInfoRecordDetailActivity.class);
                intent.putExtras(bundle);
                BillInfoRecordActivity.this.startActivity(intent);
            }
        });
    }

    private void getBillRecord() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        android.support.v4.media.ScreenSnippets.putThenNewRequest(params, "customNo", customNo).execute("POST", "api/mybill/records",
                globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            // Code 1 means success and any other code shows the server's message.
                            // A missing code fails the unboxing, and the catch then shows the
                            // generic error title.
                            int code = ((Integer) result.get("code")).intValue();
                            if (code == 1) {
                                // A data value whose text is "null" leaves the list untouched. A
                                // missing data key throws on toString and ends in the generic
                                // error.
                                if (!result.get("data").toString().equals("null")) {
                                    ArrayList tempList = (ArrayList) result.get("data");
                                    // An empty page clears can_add and adds nothing. A page of 12
                                    // rows grows data by 12, and the adapter is told to redraw in
                                    // both cases.
                                    if (tempList.size() == 0) {
                                        can_add = false;
                                    } else {
                                        data.addAll(tempList);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(BillInfoRecordActivity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(BillInfoRecordActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // The dismiss sits after the try/catch, so the dialog closes on success,
                        // on an error code and on an exception alike.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }
}
