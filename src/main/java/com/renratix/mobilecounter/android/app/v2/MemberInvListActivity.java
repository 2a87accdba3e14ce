/*
 * Shows the member's invoice results as three tabs, each listing one entry of the server's
 * response. onCreate builds the screen, and declare wires the views and attaches the adapter to
 * the shared data list before getInvData posts the request. When the response arrives,
 * showTabTitle labels the tabs and stores the scan link. A click on the third tab then fills the
 * list through showData. Tab buttons map to response entries in reverse order, so tab one shows
 * entry 2 and tab three shows entry 0.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MemberInvListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberInvListActivity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = MemberInvListActivity.class.getSimpleName();
    public ImageView back_btn,info_btn;
    public RelativeLayout type_btn1,type_btn2,type_btn3;
    public TextView title1_textView,title2_textView,title3_textView,title_textView;

    public View underline_view1,underline_view2,underline_view3;
    public Bundle bundle;
    /**
     * Backing list handed to the adapter in setList; showData refills this same instance, so it
     * must never be reassigned or the adapter would keep showing the old list.
     */
    public ArrayList data = new ArrayList();
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public ListView inv_ListView;
    /**
     * Raw "data" array from the response, each entry a map with "period", "invList" and, for entry
     * 2, "link"; stays null until a successful response arrives.
     */
    public ArrayList<Map<String, Object>> dataList;
    public MemberInvListAdapter adapter;
    public String link = "https://invoice.etax.nat.gov.tw/";
    public TextView scan_btn;
    public static final int ZERO = 0;
    public LinearLayout nodata_zone;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_member_inv);
        bundle = getIntent().getExtras();
        // declare looks up views, so it has to run after setContentView has inflated the layout.
        declare();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    //Connection
    private void getInvData() {
        Map<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        String access_token = globalVariable.getStringPreference("access_token", this);
        String path = "api/mybill/invList";
        String request = "POST";
        // The phone number sent as "phoneNo" is read from encrypted preferences under "mmMyKey",
        // and the last argument is passed as true.
        String myKey = globalVariable.getEncryptedPreference("mmMyKey", MemberInvListActivity.this, true);
        ScreenSnippets.putThenNewRequest(params, "phoneNo", myKey)
                .execute(request, path, access_token, params, getApplicationContext(), new RequestTaskHandler() {

                    @SuppressWarnings("unchecked")
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            // A missing "code" throws on unboxing, and a non-Integer throws a
                            // ClassCastException; the catch below turns either into the generic
                            // error dialog.
                            int code = (int)result.get("code");
                            if (code == 1) {
                                String data = result.get("data").toString();
                                // A literal "null" payload leaves dataList unset and the list
                                // empty; only the progress dialog is closed. If "data" is missing
                                // entirely, toString throws and the catch runs.
                                if(data.equals("null")){

                                }else{
                                    dataList = (ArrayList<Map<String, Object>>)result.get("data");
                                    // The tabs are labelled first, then the click on the third tab
                                    // selects entry 0 as the default view and fills the list
                                    // through onClick.
                                    showTabTitle();
                                    type_btn3.performClick();
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(MemberInvListActivity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            // Any failure in the block, such as a bad cast, a missing key or fewer
                            // than three entries in showTabTitle, ends here with the generic error
                            // title instead of a crash.
                            globalVariable.showSimpleErrorDialog(MemberInvListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after the success, error and exception paths alike, so the spinner
                        // always closes once a response is handled.
                        progress_dialog.dismiss();

                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        // On login timeout the dialog is only dismissed; the list stays as it was.
                        progress_dialog.dismiss();
                    }
                });
    }
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        int index = 0;
        switch (viewId) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                globalVariable.showSimpleErrorDialog(this,"發票專區是將付款紀錄中，屬「載具號碼」者自動對獎，並顯示近三期發票對獎結果。");
                break;
            // Each tab recolours all three titles and underlines, so exactly one tab looks
            // selected. It then shows its entry: btn1 → index 2, btn2 → index 1, btn3 → index 0.
            case R.id.type_btn1:
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                index = 2;
                showData(index);
                break;
            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                index = 1;
                showData(index);
                break;
            case R.id.type_btn3:
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                index = 0;
                showData(index);
                break;
            case R.id.scan_btn:
                // The link is replaced in showTabTitle, and this case is reachable only after that
                // method has attached the listener.
                Uri uri = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }

    }
    /**
     * Shows the "invList" of entry i and toggles the empty-state view. A missing "invList" throws
     * on size(); before dataList is loaded it does nothing.
     */
    public void showData(int i){
        if (dataList == null) {
            return;
        }

        Map<String, Object> temp = dataList.get(i);
        ArrayList<Map> inviList = (ArrayList<Map>) temp.get("invList");
        if(inviList.size() == 0){
            nodata_zone.setVisibility(View.VISIBLE);
        }else {
            nodata_zone.setVisibility(View.GONE);
        }
        // Clearing and refilling in place keeps the adapter's reference valid;
        // notifyDataSetChanged then redraws the rows. For example, a tab whose "invList" has 0
        // items shows nodata_zone and an empty list.
        data.clear();
        data.addAll(inviList);
        adapter.notifyDataSetChanged();
    }
    public void showTabTitle(){

        // dataList needs at least three entries; with two, get(2) throws an
        // IndexOutOfBoundsException, which getInvData's catch reports as a generic error.
        Map<String, Object> temp = (HashMap<String, Object>) dataList.get(2);
        ScreenSnippets.setTextFromMap(temp, "period",title1_textView);
        temp = (HashMap<String, Object>) dataList.get(1);
        ScreenSnippets.setTextFromMap(temp, "period",title2_textView);
        temp = (HashMap<String, Object>) dataList.get(0);
        // Unlike the other two titles, this one calls toString directly, so a missing "period" in
        // entry 0 throws.
        title3_textView.setText(temp.get("period").toString());

        // The scan link comes only from entry 2. The scan button gets its listener only after that
        // link is set, so before a successful load it ignores taps.
        link = ((HashMap<String, Object>) dataList.get(2)).get("link").toString();
        scan_btn.setOnClickListener(this);
    }
    private void declare() {
        // The Application object is cast to GlobalVariable, which holds the preference, dialog and
        // keyboard helpers used across the screen.
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
        Map<String, Object> memberData = (Map<String, Object>) extras.getExtra("memberData", this);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        type_btn1 = findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        title1_textView = findViewById(R.id.title1_textView);
        title2_textView = findViewById(R.id.title2_textView);
        title3_textView = findViewById(R.id.title3_textView);

        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);

        scan_btn = findViewById(R.id.scan_btn);
        inv_ListView = findViewById(R.id.inv_ListView);
        nodata_zone = findViewById(R.id.nodata_zone);
        // The adapter must exist before getInvData runs, because the response callback calls
        // showData, which notifies it.
        setList(data);
        getInvData();
    }
    public void setList(ArrayList data){
        // The adapter receives the same list that showData later refills.
        adapter = new MemberInvListAdapter(this,data);
        inv_ListView.setAdapter(adapter);
        inv_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }
}
