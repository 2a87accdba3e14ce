/*
 * Shows the user's cases from the "api/mycase/list/v3" endpoint and lets them filter by status,
 * search by keyword, sort by field and direction, and delete cases in an edit mode. onCreate calls
 * declare, which binds the header views and calls declare2; declare2 binds the rest, builds the
 * adapter over the shared data list and makes the first request. Each response replaces caseList,
 * and showData, showDataByKeyword or updateData then refill data from it; the adapter and the row
 * click handler both read data. Deletion posts the chosen sysIds to "api/mycase/delete" and, on
 * success, toggles edit mode and reloads the list. A row tap opens one of three detail screens,
 * picked from apitName and applNo.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import android.support.v4.media.MediaDialogUtil;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyCasesV2Adapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The activity is its own click listener; onClick dispatches by view id to every button wired up
 * in declare and declare2.
 */
public class CaseV2Activity extends BasicActivity implements View.OnClickListener {

    static {
        ZERO_INDEX = 0;
        TAG = "CaseV2Activity";
    }

    public static final int ZERO_INDEX;
    private static final String TAG;
    /**
     * Filled from the "applyNo" intent extra. showData opens the matching case once and then
     * resets this to "", so later refreshes do not open it again.
     */
    public String applyNo = "";
    /**
     * Index into both status_array and statusCodes. Index 0 means no status filter.
     */
    public int choosedStatus = 0;
    public Bundle bundle;
    public MyCasesV2Adapter adapter;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Map<String, Object> ret;
    /**
     * Rows currently shown. After declare2 this same list object is handed to the adapter and the
     * row click listener, so it is cleared and refilled in place; assigning a new list would leave
     * the adapter showing the old one.
     */
    public ArrayList data = new ArrayList<Object>();
    /**
     * Full, unfiltered result of the last list request. The status filter and the keyword search
     * both rebuild data from it.
     */
    public ArrayList<Map<String, Object>> caseList = new ArrayList<Map<String, Object>>();
    /**
     * Set to false when the server returns an empty case list.
     */
    public boolean can_add = true;
    /**
     * Flipped by edit_btn and passed on to the adapter.
     */
    public boolean isEditMode = false;

    public TextView edit_btn;
    public TextView edit_mode_btn1;
    public TextView edit_mode_btn2;
    public LinearLayout edit_mode_zone;
    public LinearLayout nodata_zone;

    public TextView title_textView;
    public TextView search_btn;
    public ListView case_ListView;
    public EditText search_editText;
    public LinearLayout picker_btn;
    public LinearLayout order_btn;
    public LinearLayout add_btn;

    public TextView order_textView;
    public TextView asc_textView;
    public TextView asc2_textView;
    private String[] orderByKey;
    private String[] orderByCode;
    private String[] ascKey;
    private String[] ascCode;

    public ImageView back_btn;
    public LinearLayout more_btn;
    public LinearLayout member_btn;
    public LinearLayout info_btn;
    public LinearLayout asc_btn;
    public LinearLayout asc_btn2;
    public LinearLayout home_btn;

    public ImageView loading;
    public View footView;

    /**
     * True until the first onResume, so that first resume skips a refresh; declare2 has already
     * sent the initial request.
     */
    public boolean isInit = true;
    /**
     * Index into orderByKey and orderByCode; the default 0 sends orderBy "1".
     */
    public int choosedOrderBy = 0;
    /**
     * Index into ascKey and ascCode. asc_btn sets 1, which sends asc "2"; asc_btn2 sets 0, which
     * sends asc "1".
     */
    public int choosedAsc = 1;

    // Status filter titles; each entry matches the step codes at the same index in statusCodes
    private static String[] status_array = new String[] { "\u5168\u90e8", "\u53d7\u7406\u4e2d", "\u5f85\u7e73\u8cbb", "\u5f85\u6539\u5584", "\u5f85\u5831\u7ae3", "\u5df2\u53d6\u6d88", "\u5df2\u5b8c\u6210" };
    /**
     * Each entry is a comma-joined list of step codes, tested with String.contains against a row's
     * stepNo. For example, stepNo "07" passes index 3 because "02,07,10,17" contains "07". The
     * "all" entry is never tested, because showData skips the check when index 0 is chosen.
     */
    private static String[] statusCodes = new String[] {
            "all",
            "00,01,02,03,04,05,06,07,08,09,10,17,19,20",
            "05",
            "02,07,10,17",
            "08",
            "12,13,14,15,16,18",
            "11"
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before declare, because declare2 takes applyNo from this bundle.
        bundle = this.getIntent().getExtras();

        // A window feature must be requested before setContentView; Android throws if content has
        // already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_case_v2);

        declare();

        globalVariable.logFunctionEvent(this, "Y", "\u6211\u7684\u6848\u4ef6", "\u6211\u7684\u6848\u4ef6-\u9996\u9801");
    }

    /**
     * Takes row maps, each of which must hold a sysId. It sends their sysIds as a JSON array in
     * sysIdList, together with the phone number from the "mmMyKey" encrypted preference. An empty
     * list shows an error and sends no request.
     */
    private void deleteCaseList(final ArrayList data) {
        if (data.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "\u7121\u5f85\u522a\u6848\u4ef6");
            return;
        }
        final ArrayList<Object> temp = new ArrayList<Object>();
        JSONArray array = new JSONArray();
        for (Object obj : data) {
            HashMap<String, Object> map = (HashMap<String, Object>) obj;
            array.put(map.get("sysId"));
            temp.add(map.get("sysId"));
        }

        HashMap<String, Object> _params = new HashMap<String, Object>();
        _params.put("sysIdList", array);
        _params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));

        // The JSON array string is also passed as the last argument, alongside the params map and
        // the stored access token.
        MediaDialogUtil.createTask(progress_dialog).execute("POST", "api/mycase/delete", globalVariable.getStringPreference("access_token", this), _params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> ret) {
                try {
                    // The server reports success with code 1. If code is missing or not an
                    // Integer, the cast throws and the catch shows the generic error dialog.
                    if ((Integer) ret.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(CaseV2Activity.this, ret.get("message").toString());
                        progress_dialog.dismiss();

                    } else {
                        // On success, the shown rows are cleared and edit_btn is clicked through
                        // the normal handler, which toggles edit mode and resets isChecked. The
                        // list is then reloaded with isUpdate false, so showData rebuilds it.
                        CaseV2Activity.this.data.clear();
                        edit_btn.performClick();
                        progress_dialog.dismiss();
                        getCaseData(false, false);
                    }
                } catch (Exception e) {
                    progress_dialog.dismiss();
                    globalVariable.showSimpleErrorDialog(CaseV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                // A login timeout only closes the progress dialog; the list stays as it was.
                progress_dialog.dismiss();
            }
        }, array.toString());
    }

    /**
     * isUpdate picks an in-place update (updateData) over a full rebuild (showData). isFirst is
     * true only for the request made from declare2; in that case an empty result opens
     * CaseAddActivity.
     */
    private void getCaseData(final boolean isUpdate, final boolean isFirst) {

        HashMap<String, Object> _params = MediaDialogUtil.createParams(progress_dialog);
        _params.put("asc", ascCode[choosedAsc]);

        // Adds the order parameter and returns the request task
        MediaDialogUtil.putParam(_params, "orderBy", orderByCode[choosedOrderBy]).execute("POST", "api/mycase/list/v3", globalVariable.getStringPreference("access_token", this), _params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> ret) {
                try {
                    if ((Integer) ret.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(CaseV2Activity.this, ret.get("message").toString());

                    } else {
                        // When the response data prints as "null", caseList and the shown rows are
                        // left unchanged.
                        if ( ! ret.get("data").toString().equals("null")) {

                            // The cast expects a list of maps. Any other shape throws
                            // ClassCastException, which ends in the generic error dialog.
                            caseList = (ArrayList<Map<String, Object>>) ret.get("data");
                            int size = caseList.size();
                            // An empty result clears the shown rows and shows the no-data area.
                            if (caseList.size() == 0) {
                                data.clear();
                                adapter.notifyDataSetChanged();
                                nodata_zone.setVisibility(View.VISIBLE);
                                can_add = false;
                                if (isFirst)
                                    startActivity(new Intent(CaseV2Activity.this, CaseAddActivity.class));

                            } else if (isUpdate) {
                                updateCaseData(CaseV2Activity.this);

                            } else {
                                showCaseData(CaseV2Activity.this);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CaseV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch, so the dialog closes on success, on a server error
                // and on an exception.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Deletes only the rows whose isChecked is Boolean.TRUE; a missing or null flag counts as
     * unchecked. The user confirms first.
     */
    public void delAction2() {
        // Local list, separate from the data field. The OK listener captures it, so the rows
        // checked at this moment are the ones deleted.
        final ArrayList data = new ArrayList<Object>();
        for (Object obj : this.data) {
            HashMap<String, Object> map = (HashMap<String, Object>) obj;
            boolean isChecked = Boolean.TRUE.equals(map.get("isChecked"));
            if (isChecked) {
                data.add(obj);
            }
        }

        if (data.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "\u7121\u5f85\u522a\u6848\u4ef6");
            return;
        }

        data.toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
        final AlertDialog dialog = builder.create();
        // Not cancelable, so only the two buttons can close the dialog.
        dialog.setCancelable(false);
        dialog.show();

        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        final TextView msg_textView = (TextView) MediaDialogUtil.findDialogView(dialog, view, R.id.msg_textView);
        msg_textView.setText("\u662f\u5426\u522a\u9664");

        final LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
        final LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);

        final TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
        final TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);

        ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));

        // Shows the cancel button so the user can back out of the deletion.
        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                deleteCaseList(data);
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.more_btn:
                startActivity(new Intent(this, MoreActivity.class));
                break;
            case R.id.member_btn:
                startActivity(new Intent(this, MemberSettingActivity.class));
                break;
            case R.id.info_btn:
                startActivity(new Intent(this, BillInfoActivity.class));
                break;
            // Highlights the first direction button, dims the second, sets choosedAsc to 1 (asc
            // "2") and reloads with a full rebuild.
            case R.id.asc_btn:
                asc_textView.setTextColor(getResources().getColor(R.color.White));
                asc2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                asc_btn.setBackgroundResource(R.drawable.icon_case_sort_selected);
                asc_btn2.setBackgroundResource(R.drawable.icon_case_sort_unselected);
                choosedAsc = 1;
                getCaseData(false, false);
                break;
            // Mirror of asc_btn: choosedAsc becomes 0, so asc "1" is sent.
            case R.id.asc_btn2:
                asc2_textView.setTextColor(getResources().getColor(R.color.White));
                asc_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                asc_btn2.setBackgroundResource(R.drawable.icon_case_sort_selected);
                asc_btn.setBackgroundResource(R.drawable.icon_case_sort_unselected);
                choosedAsc = 0;
                getCaseData(false, false);
                break;
            // Calls finishMainActivities on the global, whose mainActivities list onResume adds
            // to, then closes this screen.
            case R.id.home_btn:
                globalVariable.finishMainActivities();
                this.finish();
                break;
            case R.id.picker_btn:
                show();
                break;
            case R.id.search_btn:
                showDataByKeyword();
                break;
            case R.id.add_btn:
                Intent i = new Intent(this, CaseAddActivity.class);
                startActivity(i);
                break;
            // Toggles the edit zone and the adapter's edit mode together. It also clears every
            // shown row's isChecked, whether entering or leaving edit mode.
            case R.id.edit_btn:
                edit_mode_zone.setVisibility(edit_mode_zone.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                isEditMode = !isEditMode;
                adapter.setEditMode(isEditMode);
                setDataVlaue("isChecked", false);
                adapter.notifyDataSetChanged();
                break;
            // Deletes every row in data, which is the currently filtered or searched view, not the
            // whole caseList. All rows are marked checked first, so they show as selected while
            // the confirmation is open.
            case R.id.edit_mode_btn1:
                if (data.size() == 0) {
                    globalVariable.showSimpleErrorDialog(this, "\u7121\u5f85\u522a\u6848\u4ef6");
                    return;
                }
                setDataVlaue("isChecked", true);
                adapter.notifyDataSetChanged();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();

                View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                final TextView msg_textView = (TextView) MediaDialogUtil.findDialogView(dialog, view, R.id.msg_textView);
                msg_textView.setText("\u662f\u5426\u8981\u5168\u90e8\u522a\u9664");

                final LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
                final LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);

                final TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
                final TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);

                ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));

                close_btn.setVisibility(View.VISIBLE);

                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Hands over a copy, so the list being deleted is separate from the data
                        // field that the success handler clears.
                        ArrayList temp = new ArrayList();
                        for (Object obj : data) {
                            temp.add(obj);
                        }

                        deleteCaseList(temp);
                    }
                });

                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.edit_mode_btn2:
                delAction2();
                break;
            case R.id.order_btn:
                showOrderByDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Picker over ascKey. It starts at the current choosedAsc; on OK it stores the picked index,
     * updates the label and reloads.
     */
    public void showAscDialog() {
        final Dialog myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.layout_trans_dialog);

        final TextView ok_btn = (TextView) myDialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) myDialog.findViewById(R.id.title);
        final NumberPicker np = (NumberPicker) myDialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupNumberPicker(ascKey.length, 1, np, 0);
        np.setValue(choosedAsc);
        np.setDisplayedValues(ascKey);
        np.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // bringing up the keyboard.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        title.setText("\u9078\u64c7\u7a2e\u985e");

        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choosedAsc = np.getValue();
                myDialog.dismiss();
                asc_textView.setText(ascKey[choosedAsc]);

                getCaseData(false, false);
            }
        });
        myDialog.show();
    }

    /**
     * Same flow as showAscDialog, but for the sort field. Picked index 0 sends orderBy "1" and
     * index 1 sends "2".
     */
    public void showOrderByDialog() {
        final Dialog myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.layout_trans_dialog);

        final TextView ok_btn = (TextView) myDialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) myDialog.findViewById(R.id.title);
        final NumberPicker np = (NumberPicker) myDialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupNumberPicker(orderByKey.length, 1, np, 0);
        np.setValue(choosedOrderBy);
        np.setDisplayedValues(orderByKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        title.setText("\u9078\u64c7\u7a2e\u985e");

        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choosedOrderBy = np.getValue();
                myDialog.dismiss();
                order_textView.setText(orderByKey[choosedOrderBy]);

                getCaseData(false, false);
            }
        });
        myDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this screen as the current context in the application-wide GlobalVariable.
        globalVariable.activityContext = this;

        globalVariable.mainActivities.add(this);

        // Refresh the list when returning to this screen
        if ( ! isInit) {
            // isUpdate is true here, so if the case count has not changed, rows are refreshed in
            // place and keep their checked state.
            getCaseData(true, false);
        }

        isInit = false;
    }

    /**
     * Binds the header buttons and the no-data area, and attaches the global touch listener to the
     * whole view tree. It then calls declare2 for everything else.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // Created here, before any request, because every request uses this dialog.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        title_textView = (TextView) findViewById(R.id.title_textView);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        home_btn = (LinearLayout) findViewById(R.id.home_btn);
        home_btn.setOnClickListener(this);

        info_btn = (LinearLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        member_btn = (LinearLayout) findViewById(R.id.member_btn);
        member_btn.setOnClickListener(this);

        more_btn = (LinearLayout) findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);

        nodata_zone = (LinearLayout) findViewById(R.id.nodata_zone);

        declare2();
    }

    private void declare2() {
        final String KEY_APPLY_NO = "applyNo";
        if (bundle != null) {
            if (bundle.containsKey(KEY_APPLY_NO)) {
                applyNo = bundle.getString(KEY_APPLY_NO);
            }
        }

        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        // The label and code arrays are filled before any view or request reads them; each label
        // lines up with the code at the same index.
        orderByKey = new String[] { "\u4f9d\u7d81\u5b9a\u65e5\u671f", "\u4f9d\u7533\u8acb\u65e5\u671f" };

        orderByCode = new String[] { "1", "2" };

        ascKey = new String[] { "\u820a\u5230\u65b0", "\u65b0\u5230\u820a" };

        ascCode = new String[] { "1", "2" };

        asc_btn = (LinearLayout) findViewById(R.id.asc_btn);
        asc_btn.setOnClickListener(this);

        asc_btn2 = (LinearLayout) findViewById(R.id.asc_btn2);
        asc_btn2.setOnClickListener(this);

        order_btn = (LinearLayout) findViewById(R.id.order_btn);
        order_btn.setOnClickListener(this);

        order_textView = (TextView) findViewById(R.id.order_textView);
        asc_textView = (TextView) findViewById(R.id.asc_textView);
        asc2_textView = (TextView) findViewById(R.id.asc2_textView);

        // Shows the label of the default sort field, index 0.
        order_textView.setText(orderByKey[choosedOrderBy]);

        edit_mode_zone = (LinearLayout) findViewById(R.id.edit_mode_zone);
        edit_mode_zone = (LinearLayout) findViewById(R.id.edit_mode_zone);
        edit_mode_zone.setOnClickListener(this);

        edit_mode_btn1 = (TextView) findViewById(R.id.edit_mode_btn1);
        edit_mode_btn1.setOnClickListener(this);

        edit_mode_btn2 = (TextView) findViewById(R.id.edit_mode_btn2);
        edit_mode_btn2.setOnClickListener(this);

        add_btn = (LinearLayout) findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        edit_btn = (TextView) findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(this);
        search_btn = (TextView) findViewById(R.id.search_btn);
        search_btn.setOnClickListener(this);
        picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);

        // choosedStatus is still 0 here, so the title shows the first status entry.
        title_textView.setText(status_array[choosedStatus]);

        search_editText = (EditText) findViewById(R.id.search_editText);
        case_ListView = (ListView) findViewById(R.id.case_ListView);

        // Footer view holding a spinner animated through Glide and hidden for now. Because the
        // footer is a list item, list positions past data.size() belong to it.
        footView = getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loading = (ImageView) footView.findViewById(R.id.loading);
        Glide.with(this).load(R.drawable.spin).into(new DrawableImageViewTarget(loading));
        loading.setVisibility(View.GONE);
        case_ListView.addFooterView(footView);

        // The adapter has to exist before getCaseData runs, since the response handler notifies
        // it. That is why setList comes before the first request.
        data = new ArrayList<Object>();

        setList(data);

        getCaseData(false, true);
    }

    /**
     * Static bridge that the request callback calls to rebuild the list; it runs showData on the
     * given instance.
     */
    public static void showCaseData(CaseV2Activity self) {
        self.showData();
    }

    public static void updateCaseData(CaseV2Activity self) {
        self.updateData();
    }

    /**
     * Rebuilds data from caseList, applying the status filter. In the same pass it looks for the
     * row whose applNo equals applyNo.
     */
    private void showData() {
        data.clear();

        HashMap<String, Object> target = new HashMap<String, Object>();
        for (Object obj : caseList) {
            if (obj.equals(null)) {
                continue;
            }

            HashMap<String, Object> data = (HashMap<String, Object>) obj;
            if (choosedStatus == 0) {
                this.data.add(obj);
            } else {
                // The row is kept only if its non-blank stepNo is contained in the chosen code
                // list.
                if (statusCodes[choosedStatus].contains(data.get("stepNo").toString()) && data.get("stepNo").toString().trim().length() > 0) {
                    this.data.add(obj);
                }
            }
            // The applyNo match is checked on every row, including rows the status filter left
            // out, so the case that gets opened may be one that is not shown.
            if (data.get("applNo").toString().equals(applyNo)) {
                target = data;
            }
        }

        adapter.notifyDataSetChanged();
        // Open the case requested through the intent once it is found
        if ( !applyNo.equals("") && target.size() > 0) {
            toDetailFragment(target);
            applyNo = "";
        }

        nodata_zone.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty keyword falls back to the status-filtered view. Otherwise it searches the whole
     * caseList, ignoring choosedStatus. A row is kept if any of custName, apitName, applNoText or
     * stepStatus contains the keyword, case-sensitively. For example, keyword "12" keeps a row
     * whose applNoText contains "12".
     */
    private void showDataByKeyword() {
        String keyword = search_editText.getText().toString();

        if (keyword.equals("")) {
            showData();
        } else {
            data.clear();

            for (Map<String, Object> obj : caseList) {
                HashMap<String, Object> data = (HashMap<String, Object>) obj;
                boolean d1 = data.get("custName").toString().contains(keyword) == true;
                boolean d2 = data.get("apitName").toString().contains(keyword) == true;
                boolean d3 = data.get("applNoText").toString().contains(keyword) == true;
                boolean d4 = data.get("stepStatus").toString().contains(keyword) == true;

                if (d1 || d2 || d3 || d4) {
                    this.data.add(obj);
                }
            }

            adapter.notifyDataSetChanged();

            nodata_zone.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
        }

        // The keyboard is hidden on both paths.
        globalVariable.hideKeyboard(search_editText);
    }

    /**
     * When the server returns as many cases as are shown, each shown row is updated in place by
     * matching sysId. This keeps row objects and their checkbox flags. Any change in count
     * rebuilds the list through showData instead. A missing adapter is left untouched.
     */
    private void updateData() {
        if (adapter != null) {
            // With a status filter or keyword search active, the shown count usually differs from
            // the server count, so the else branch rebuilds with showData.
            if (caseList.size() == adapter.getCount()) {
                for (int x = 0; x < adapter.getCount(); x++) {
                    HashMap<String, Object> data = (HashMap<String, Object>) adapter.getItem(x);
                    for (int y = 0; y < caseList.size(); y++) {
                        HashMap<String, Object> caseData = (HashMap<String, Object>) caseList.get(y);
                        if (data.get("sysId").equals(caseData.get("sysId"))) {
                            // putAll overwrites only the keys the server sends. Keys added on the
                            // client, such as isChecked, survive, and a row with no matching sysId
                            // keeps its old values.
                            data.putAll(caseData);
                        }
                    }
                }

                adapter.notifyDataSetChanged();

            } else {
                showData();
            }
        }
    }

    /**
     * Used by the status dialog to set the screen title for the chosen index.
     */
    public static String[] getStatusArray() {
        return status_array;
    }

    /**
     * Writes the same key and value into every shown row map. Rows hidden by a filter or search
     * are not touched.
     */
    public void setDataVlaue(String key, Object obj) {
        for (Object obj1 : data) {
            HashMap<String, Object> data = (HashMap<String, Object>) obj1;
            data.put(key, obj);
        }
    }

    /**
     * Creates the adapter over the given list and sets a click listener that captures the same
     * list.
     */
    public void setList(final ArrayList data) {
        adapter = new MyCasesV2Adapter(this, data);
        case_ListView.setAdapter(adapter);

        case_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shared data list. A tap on the footer is ignored.
                if (position >= data.size()) {
                    return;
                }
                // The row map itself, not a copy, goes to the detail screen.
                HashMap<String, Object> map = (HashMap<String, Object>) data.get(position);
                toDetailFragment(map);
            }
        });
    }

    /**
     * Builds one map per status, holding "code" and "key". Only "key" is bound to the item text,
     * and a tapped position is used directly as the status index.
     */
    public void show() {
        // The content of each dialog item.
        List<HashMap<String, Object>> dialog_item_list = new ArrayList<HashMap<String, Object>>();
        for (int index = 0; index < status_array.length; index++) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("code", statusCodes[index]);
            map.put("key", status_array[index]);

            dialog_item_list.add(map);
        }

        // Create dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_case_status_dialog);

        // [Event]Click to close dialog.
        final LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Set width and height.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog fills the screen width and takes only the height its content needs.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Create list.
        final ListView listview = (ListView) dialog.findViewById(R.id.number_listView);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, dialog_item_list, R.layout.layout_case_status_dialog_item, new String[] { "key" },
                new int[] { R.id.picker_textView });
        listview.setAdapter(simpleAdapter);

        // [Event]Click item of list.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                // The position matches status_array and statusCodes, because the item list was
                // built from them in the same order.
                choosedStatus = position;

                title_textView.setText(getStatusArray()[choosedStatus]);
                // Rebuilds through showData. This also replaces any keyword search result with the
                // status-filtered view.
                showCaseData(CaseV2Activity.this);
            }
        });

        // Don't forget to show this dialog
        dialog.show();
    }

    /**
     * The first branch needs both a matching apitName and an applNo that starts with "A". The
     * second branch accepts either of two apitName values, and everything else opens
     * CasesDetailActivity. Every branch passes the full row map as the Serializable extra
     * "dataMap".
     */
    public void toDetailFragment(HashMap<String, Object> map) {
        Bundle _bundle;
        Intent intent;
        // toString throws if the row has no apitName or applNo.
        String apitName = map.get("apitName").toString();
        String applNo = map.get("applNo").toString();

        if ("\u642c\u5bb6\u7d50\u7b97".equals(apitName) && applNo.startsWith("A")) {

            _bundle = new Bundle();
            _bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CaseTrialDetailActivity.class);

        } else if ("\u505c\u96fb\u5831\u4fee".equals(apitName) || "\u8a2d\u5099\u7570\u5e38\u5831\u4fee".equals(apitName)) {

            _bundle = new Bundle();
            _bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CaseBlackoutDetailActivity.class);

        } else {

            _bundle = new Bundle();
            _bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CasesDetailActivity.class);
        }

        intent.putExtras(_bundle);
        startActivity(intent);

    }
}
