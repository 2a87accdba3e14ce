/*
 * Lists the payment records returned by the api/pay/records request and opens a detail screen for
 * a tapped row. onCreateView inflates the layout and calls declare, which binds the views,
 * attaches an adapter over the shared data list through setList, and then starts the request in
 * getPayRecordsData. The request callback refills that same list in place and notifies the
 * adapter, so setList has to run before the fetch starts. A separate button opens the invoice list
 * screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.PaymentRecordListAdapter;
import com.renratix.mobilecounter.android.app.v3.MemberInvListV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberPaymentRecordDetailV3Activity;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import android.support.v4.media.ScreenSnippets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberPaymentRecordFragment extends Fragment implements View.OnClickListener, View.OnTouchListener{
    private static final String TAG = MemberPaymentRecordFragment.class.getSimpleName();
    public static final int zeroValue = 0;

    public View root_View;
    public Dialog progress_dialog;

    public TextView title_textView;
    public ListView record_ListView;
    public FrameLayout invoice_btn;
    public PaymentRecordListAdapter adapter;
    public GlobalVariable globalVariable;
    /**
     * Both the adapter and the item-click listener hold this one list; it starts empty and is only
     * ever filled in place, so a row's position in the list view matches its index here.
     */
    public ArrayList<HashMap<String, String>> data = new ArrayList();

    public void declare(){
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // The dialog is created before the request starts, because getPayRecordsData hands it to
        // the params helper and both callback paths dismiss it.
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        // Looked up in the hosting activity's layout, not in root_View, so it is null if that
        // activity has no view with this id.
        title_textView = (TextView) getActivity().findViewById(R.id.title_textView);
        record_ListView = (ListView) root_View.findViewById(R.id.record_ListView);

        invoice_btn = (FrameLayout) root_View.findViewById(R.id.invoice_btn);
        invoice_btn.setOnClickListener(this);

        // Must come before the fetch: the callback calls adapter.notifyDataSetChanged, and without
        // an adapter that call throws and ends in the generic error dialog.
        setList(data);

        getPayRecordsData();
    }

    private void getPayRecordsData(){
        HashMap<String, String> params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this.getActivity(), true));
        // Both puts use the same key, so the map keeps only this second value, the one passed
        // through AndroidDesUtil.encrypt.
        params.put("phoneNo", AndroidDesUtil.encrypt(globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true), getActivity()));
        RequestTask requestTask = new RequestTask();
        // The arguments are the HTTP method, the path, the stored access token, the params, the
        // application context and the handler that gets the parsed response map.
        requestTask.execute("POST", "api/pay/records", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> rsp) {
                try
                {
                    // Only code 1 counts as success; any other code shows the server's message. A
                    // missing code key makes the int cast throw, which lands in the catch below.
                    if(((int)rsp.get("code") == 1)){
                        // A payload whose text is null leaves the current rows unchanged and shows
                        // no error.
                        if(!rsp.get("data").toString().equals("null")){
                            ArrayList<HashMap<String, String>> dataList = (ArrayList<HashMap<String, String>>) rsp.get("data");
                            int count = zeroValue;
                            // Rows replace those in the same list object the adapter holds, so
                            // notifying the adapter is enough and no new adapter is needed. A
                            // recreated view fetches again and shows each record once.
                            data.clear();
                            data.addAll(dataList);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        globalVariable.showSimpleErrorDialog(getActivity(), rsp.get("message").toString());
                    }
                }catch (Exception e){
                    Log.getStackTraceString(e);
                    // Once the fragment has left its activity no dialog is shown: getResources
                    // would throw.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached after success, server error and caught exception alike, so the dialog
                // closes on every path except loginTimeOut, which closes it itself.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> rsp) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Builds a new adapter on every call; the listener reads from the list passed in, so a tap at
     * position n opens the map the adapter shows at row n.
     */
    public void setList(final ArrayList<HashMap<String, String>> data){
        adapter = new PaymentRecordListAdapter(getActivity(), data);
        record_ListView.setAdapter(adapter);
        record_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap<String, String> dataMap = data.get(position);
                Bundle bundle = new Bundle();
                // The whole row map goes to the detail activity; HashMap is Serializable, so it
                // fits in the Bundle as is.
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(getActivity(), MemberPaymentRecordDetailV3Activity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root_View = inflater.inflate(R.layout.fragment_payment_record_v2, container, false);
        declare();

        globalVariable.logFunctionEvent(getActivity(),"Y","會員專區","會員專區-付款紀錄");
        return root_View;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invoice_btn:
                // Each tap starts a new activity instance; nothing is passed to it.
                Intent intent = new Intent(getActivity(), MemberInvListV3Activity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        switch (id){
        }
        return false;
    }
}
