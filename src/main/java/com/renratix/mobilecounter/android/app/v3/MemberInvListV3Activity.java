/*
 * Shows a member's carrier invoices grouped into three periods, with one tab per period. On
 * creation, initViews binds the views, attaches an empty adapter over invList and calls
 * fetchInvoices, which posts the stored phone key with the access token to api/mybill/invList. A
 * successful response fills periodData. showPeriods then labels the tabs and sets the scan link,
 * and a simulated click on the third tab displays the first period. Each tab click copies one
 * period's invoice list into invList, the list the adapter reads.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.DisplayUtil;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MemberInvListAdapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class MemberInvListV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "MemberInvListV3Activity";

    public static String getTag() {
        return MemberInvListV3Activity.TAG;
    }

    public GlobalVariable globalVariable;

    public Dialog loadingDialog;

    public Bundle extras;

    public TextView scanBtn;
    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;

    public View underlineView1;
    public View underlineView2;
    public View underlineView3;

    public RelativeLayout typeBtn1,typeBtn2,typeBtn3;;

    public LinearLayout noDataZone;

    public ImageView backBtn,infoBtn;

    /**
     * Initial target of the scan button. showPeriods replaces it with the third entry's link
     * before it attaches the scan button's click listener, so a scan click opens the period link
     * rather than this one.
     */
    public String invoiceUrl="https://invoice.etax.nat.gov.tw/";

    public ListView invListView;

    /**
     * Backing list shared with the adapter built in setupListView. showInvoicesByTab clears and
     * refills this same instance, so assigning a new list to the field would detach it from the
     * list view.
     */
    public ArrayList invList = new ArrayList();

    /**
     * Stays null until a code-1 response with non-null data arrives; until then a tab shows no
     * invoices.
     */
    public ArrayList periodData;

    public MemberInvListAdapter adapter;

    private void initViews () {
        // The application object is cast to GlobalVariable, which supplies the dialogs,
        // preferences and error display used across this screen.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        backBtn=findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        infoBtn=findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        typeBtn1=findViewById(R.id.type_btn1);
        typeBtn1.setOnClickListener(this);

        typeBtn2=findViewById(R.id.type_btn2);
        typeBtn2.setOnClickListener(this);

        typeBtn3=findViewById(R.id.type_btn3);
        typeBtn3.setOnClickListener(this);

        title1TextView=findViewById(R.id.title1_textView);
        title2TextView=findViewById(R.id.title2_textView);
        title3TextView=findViewById(R.id.title3_textView);

        underlineView1=findViewById(R.id.underline_view1);
        underlineView2=findViewById(R.id.underline_view2);
        underlineView3=findViewById(R.id.underline_view3);

        scanBtn=findViewById(R.id.scan_btn);
        scanBtn.setTextSize(DisplayUtil.scaleTextSize(this,14));
        invListView=findViewById(R.id.inv_ListView);
        noDataZone=findViewById(R.id.nodata_zone);
        // The adapter must exist before fetchInvoices runs, because the response handler ends in
        // showInvoicesByTab, which calls notifyDataSetChanged on it.
        setupListView(invList);

        fetchInvoices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                // The info button reuses the error dialog helper to show a fixed explanatory
                // message.
                globalVariable.showSimpleErrorDialog(this, "發票專區是將付款紀錄中，屬「載具號碼」者自動對獎，並顯示近三期發票對獎結果。");

                break;
            case R.id.scan_btn:
                // Opens the current invoiceUrl in whatever app handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(invoiceUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                break;
            // Each tab case colors its own title green, marks its own underline as selected and
            // resets the other two before showing its period. Tab order is reversed against
            // periodData, so type_btn1 shows index 2 and type_btn3 shows index 0.
            case R.id.type_btn1:
                title1TextView.setTextColor(getResources().getColor(R.color.default_green));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView1.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);

                showInvoicesByTab(2);
                break;
            case R.id.type_btn2:
                title2TextView.setTextColor(getResources().getColor(R.color.default_green));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView2.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView3.setBackgroundResource(R.drawable.pager_unselected_v03);

                showInvoicesByTab(1);
                break;
            case R.id.type_btn3:
                title3TextView.setTextColor(getResources().getColor(R.color.default_green));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));

                underlineView3.setBackgroundResource(R.drawable.pager_selected_v03);
                underlineView2.setBackgroundResource(R.drawable.pager_unselected_v03);
                underlineView1.setBackgroundResource(R.drawable.pager_unselected_v03);

                showInvoicesByTab(0);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_inv_v3);
        extras = getIntent().getExtras();

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    public final void fetchInvoices () {
        // Both callbacks dismiss this dialog, so each response path closes it.
        loadingDialog.show();

        Map params = new HashMap();

        // The phone key is read through the encrypted preference helper and sent as phoneNo, while
        // the token comes from the plain access_token preference.
        params.put("phoneNo",globalVariable.getEncryptedPreference("mmMyKey",this,true));
        RequestTask request = new RequestTask();
        request.execute("POST", "api/mybill/invList", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map returnData) {
                try {

                    // A non-integer code, or a missing data or message entry, throws here or below
                    // and lands in the catch, which shows the generic error title instead.
                    int statusCode = (int) returnData.get("code");

                    switch (statusCode) {
                        case 1:
                            // A data value whose string form is "null" leaves periodData, the
                            // titles and the list unchanged and shows nothing further.
                            if (!returnData.get("data").toString().equals("null")) {
                                periodData = (ArrayList) returnData.get("data");
                                showPeriods();
                                // performClick runs the third tab's onClick case, which both
                                // highlights that tab and shows periodData index 0. Example: for
                                // data [A, B, C], the titles read C, B, A and A's invoices appear.
                                typeBtn3.performClick();
                            }
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(MemberInvListV3Activity.this, returnData.get("message").toString());

                            break;
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(MemberInvListV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Reached after both the switch and the catch, so the dialog closes on success, on
                // server errors and on exceptions alike.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map returnData) {
                // A login timeout only closes the dialog, and the list stays as it was.
                loadingDialog.dismiss();
            }
        });
    }

    public void setupListView (ArrayList list) {
        // Builds a new adapter over the given list and installs it on the list view.
        adapter =  new MemberInvListAdapter(this, list);
        invListView.setAdapter(adapter);

        invListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            }

        });
    }

    /**
     * Expects periodData to hold at least index+1 maps, each with an "invList" list; an empty list
     * shows the no-data zone instead of rows. Before periodData is loaded it does nothing.
     */
    public void showInvoicesByTab (int index) {
        if (periodData == null) {
            return;
        }
        HashMap map = (HashMap) periodData.get(index);
        ArrayList invListData = (ArrayList) map.get("invList");

        // An empty period makes the no-data zone visible but still clears the rows, so the
        // previous tab's invoices disappear.
        noDataZone.setVisibility(invListData.size()==0?View.VISIBLE:View.GONE);

        invList.clear();
        invList.addAll(invListData);
        adapter.notifyDataSetChanged();
    }

    // The first tab shows the last entry of the period data, the third tab the first.
    public void showPeriods () {
        // Needs at least three entries, because indexes 0 to 2 are read directly. Fewer entries
        // throw IndexOutOfBoundsException inside the response handler's try, which then shows the
        // generic error.
        HashMap
                map1 = (HashMap) periodData.get(2),
                map2 = (HashMap) periodData.get(1),
                map3 = (HashMap) periodData.get(0);

        title1TextView.setText(map1.get("period").toString());
        title2TextView.setText(map2.get("period").toString());
        title3TextView.setText(map3.get("period").toString());

        // Only the third entry's link is kept, so the scan button opens the same link whichever
        // tab is selected.
        invoiceUrl=map1.get("link").toString();

        // Attaching the listener here means scan clicks do nothing until the period data and its
        // link are loaded.
        scanBtn.setOnClickListener(this);
    }
}
