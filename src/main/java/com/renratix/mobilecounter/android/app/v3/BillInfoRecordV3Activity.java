/*
 * Lists a customer's past bills. The header shows the number, name, address and nickname from the
 * extras, and loadRecords posts customNo to api/mybill/records, appending the returned records to
 * the records list. setupList hands that same list object to the adapter, so notifyDataSetChanged
 * is enough to show new rows. setupList must therefore run before loadRecords, so the adapter
 * exists when the reply arrives. Tapping a row opens BillInfoRecordDetailV3Activity with the
 * record as "dataMap" plus customNo and all of this screen's extras.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.BillInfoRecordAdapter;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import unnamed.InputValidator;

public class BillInfoRecordV3Activity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Application object cast to GlobalVariable in initViews; used for the progress dialog,
     * preferences, masking and error dialogs.
     */
    public GlobalVariable globalVariable7;
    public Dialog loadingDialog;
    public ListView listView;
    public TextView customNoText, customAddrText, customNameText, nicknameText;

    public ImageView loadingImage;
    public View footerView;
    public ImageView backButton;
    public Bundle intentExtras;

    /**
     * Shared with the adapter by reference; loadRecords appends into it rather than replacing it.
     */
    public ArrayList records = new ArrayList();
    public BillInfoRecordAdapter adapter;
    /**
     * Set to false when the server returns an empty list.
     */
    public boolean hasMore = true;

    /**
     * Stays null when there are no extras. It is both the request key in loadRecords and the value
     * forwarded to the detail screen.
     */
    public String customNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_record_v3);
        intentExtras = getIntent().getExtras();

        initViews();

        globalVariable7.logFunctionEvent(this, "Y", "用電總覽", "用電總覽-帳單歷史資訊-帳單列表");
    }


    private void initViews() {
        globalVariable7 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable7.createProgressDialog(this, loadingDialog);

        // Initial variables
        listView = (ListView) findViewById(R.id.bill_ListView);
        listView.setOnScrollListener(this);

        backButton  = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        if (intentExtras != null) {
            customNo = intentExtras.getString("customNo");
        }

        customNoText = findViewById(R.id.customNo_textView);
        customAddrText = findViewById(R.id.custAddr_textView);
        customNameText = findViewById(R.id.custName_textView);
        nicknameText = findViewById(R.id.nickname_textView);

        customNoText.setText(InputValidator.formatBarcode(intentExtras.getString("electricNumber")));
        customNameText.setText(intentExtras.getString("electricName").toString());
        // The masking helpers run after setText, so they receive views that already hold the full
        // name and address.
        globalVariable7.maskMiddleTextView(customNameText);
        customAddrText.setText(intentExtras.getString("electricAddr").toString());
        globalVariable7.maskTextView(customAddrText);
        nicknameText.setText(intentExtras.getString("nickname").toString());
        nicknameText.setVisibility(View.VISIBLE );

        // For footer view
        footerView = getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingImage = footerView.findViewById(R.id.loading);

        // Glide loads R.drawable.spin into the footer image through a DrawableImageViewTarget.
        DrawableImageViewTarget imageTarget = new DrawableImageViewTarget(loadingImage);
        Glide.with(BillInfoRecordV3Activity.this)
                .load(R.drawable.spin)
                .into(imageTarget);

        // Hidden right after loading. The footer is added to the list before setupList calls
        // setAdapter, which is the order older platform versions require for addFooterView.
        loadingImage.setVisibility(View.GONE);

        // Add footer view to list view
        listView.addFooterView(footerView);

        // 設定list view
        setupList(records);

        // 讀取歷史帳單列表
        loadRecords();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    // Load records
    public final void loadRecords(){
        // Sends only customNo. Each successful reply is appended to records, so calling this again
        // adds another batch rather than replacing the list.
        loadingDialog.show();
        final String access_token = globalVariable7.getStringPreference("access_token", BillInfoRecordV3Activity.this);
        final String requestUrl = "api/mybill/records";

        Map p = new HashMap();
        p.put("customNo", customNo);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", requestUrl, access_token, p, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map r) {
                try {
                    if (((int) r.get("code") == 1)) {
                        // toString throws when data is absent, which lands in the catch and shows
                        // the generic error. A data value whose text is "null" leaves the list
                        // untouched.
                        String jsonData = r.get("data").toString();
                        if(!jsonData.equals("null")) {
                            ArrayList tempRecords = (ArrayList) r.get("data");
                            // An empty list only clears hasMore, and a non-empty one is appended.
                            // The adapter is notified in both cases.
                            if(tempRecords.size() == 0){
                                hasMore = false;
                            }else{
                                records.addAll(tempRecords);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        globalVariable7.showSimpleErrorDialog(BillInfoRecordV3Activity.this, r.get("message").toString());
                    }
                } catch (Exception ex) {
                    globalVariable7.showSimpleErrorDialog(BillInfoRecordV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map r) {
                loadingDialog.dismiss();
            }
        });

    }

    public void setupList(final ArrayList records){

        adapter = new BillInfoRecordAdapter(BillInfoRecordV3Activity.this, records);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes records directly. Each item is expected to be a HashMap, which
                // becomes the detail screen's "dataMap". A tap on the footer row is ignored.
                if (position >= records.size()) {
                    return;
                }
                HashMap temp = (HashMap) records.get(position);

                // Set variables
                Bundle b = new Bundle();
                b.putSerializable("dataMap", temp);
                b.putString("customNo", customNo);
                // putAll runs last, so any incoming extra with the same key overrides dataMap or
                // customNo. It is also the only way billPrint reaches the detail screen.
                b.putAll(intentExtras);

                // Activity transfer
                Intent intent = new Intent(BillInfoRecordV3Activity.this, BillInfoRecordDetailV3Activity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastVisiblePosition = absListView.getLastVisiblePosition() + 1;
            int listCount = absListView.getCount();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
}
